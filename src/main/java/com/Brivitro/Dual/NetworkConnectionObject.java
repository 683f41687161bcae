/*
 * Passes each datagram from the socket delegate callback to native code, together with the native
 * object address given at construction.
 */
package com.Brivitro.Dual;

public class NetworkConnectionObject implements IAsyncDatagramSocketDelegate
{
    /**
     * Native address that identifies the receiving native object on each call.
     */
    private long    _cppPointer;

    public NetworkConnectionObject(long ptr)
    {
        _cppPointer = ptr;
    }

    @Override
    public void didReceiveData(String ipAddress, byte[] data, int dataLength)
    {
        // Delegates to the native overload of the same name, adding the stored pointer as the
        // first argument.
        this.didReceiveData(_cppPointer, ipAddress, data, dataLength);
    }

    public native void didReceiveData(long cppPointer, String ipAddress, byte[] data, int dataLength);
}
