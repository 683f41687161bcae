/*
 * Ties a BroadcastAsyncDatagramSocket to a handle, starts that socket on its own thread at
 * construction, and forwards send, receive toggling, disconnect and reconnect to it. Both send
 * methods return false when an IOException is thrown.
 */
package com.Brivitro.Dual;

import java.io.IOException;

public class BroadcastConnectionObject extends NetworkConnectionObject
{
	private BroadcastAsyncDatagramSocket	_asyncSocket;
	private Thread							_asyncSocketThread;
	
	public BroadcastConnectionObject(long pHandle, int pTargetPort, String pTargetIP)
	{
		super(pHandle);
		
		_asyncSocket = new BroadcastAsyncDatagramSocket(this, pTargetPort, pTargetIP);
		_asyncSocketThread = new Thread(_asyncSocket);
		_asyncSocketThread.start();
	}
	
	/**
	 * The thread is not joined or interrupted here; only the references are dropped after the
	 * socket's own cleanup.
	 */
	public void cleanup()
	{
    	if (_asyncSocket != null)
    	{
        	_asyncSocket.cleanup();
    	}
		_asyncSocket		= null;
		_asyncSocketThread	= null;
	}
	
	/**
	 * Takes the target address last, while the socket's send takes it first.
	 */
	public boolean send(byte[] buffer, int bufferSize, String targetIP)
	{
    	try
    	{
    		return _asyncSocket.send(targetIP, buffer, bufferSize);
		}
    	catch (IOException e)
    	{
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean send(byte[] buffer, int bufferSize)
	{
    	try
    	{
    		return _asyncSocket.send(buffer, bufferSize);
		}
    	catch (IOException e)
    	{
			e.printStackTrace();
			return false;
		}
	}
	
	public void enableReceiving(boolean shouldReceive)
	{
    	_asyncSocket.enableReceiving(shouldReceive);
	}
	
	public void disconnect(boolean force)
	{
		_asyncSocket.disconnect(force);
	}
	
	public void reconnect()
	{
		_asyncSocket.reconnect();
	}
}
