/*
 * Runnable direct socket contract: connect to a host and port, send bytes, disconnect, reconnect,
 * clean up, and report address, port and connection state.
 */
package com.Brivitro.Dual;

import java.io.IOException;

public interface IAsyncDirectSocketInterface extends Runnable {
	public boolean connectToHost(int aPort, String aHost);
  public void disconnect(boolean isClient);
  public void reconnect();
  public void cleanup();
	public String getConnectionAddress();
	public int getConnectionPort();
  public int getPort();
	public boolean isConnectedToHost();
	public boolean send(byte[] aData, int aDataLength) throws IOException;
}
