/*
 * Callback for received datagrams: sender IP address plus a buffer and its valid length.
 */
package com.Brivitro.Dual;

public interface IAsyncDatagramSocketDelegate {
    public void didReceiveData(String remoteIpAddr, byte[] data, int dataLength);
}
