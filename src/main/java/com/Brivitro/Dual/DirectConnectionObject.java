/*
 * Binds a handle to a point-to-point socket running on its own thread. That socket is either an
 * AsyncBluetoothSocket built from a socket claimed from BluetoothSocketManager, or a new
 * DirectAsyncDatagramSocket. Most accessors return -1, an empty string or false when no socket
 * exists, which happens when no Bluetooth socket could be claimed.
 */
package com.Brivitro.Dual;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class DirectConnectionObject	extends NetworkConnectionObject
{
	private IAsyncDirectSocketInterface	_asyncSocket			= null;
	private Thread								_asyncSocketThread		= null;
	
	public DirectConnectionObject(long pHandle, boolean bluetooth)
	{
		super(pHandle);
		
		// Prefers the manager's connected socket. Failing that, it looks in the waiting list for a
		// socket whose remote address matches the connecting address, ignoring case. The chosen
		// socket is removed from the list so the read manager no longer probes it, and the
		// connected slot is cleared so the next object does not claim the same socket.
		if (bluetooth == true)
		{
			BluetoothSocket socket = BluetoothSocketManager.getInstance().getConnectedSocket();
			if (socket == null)
			{
				ArrayList<BluetoothSocket> socketList = BluetoothSocketManager.getInstance().getSocketList();
				synchronized (socketList)
				{
					for (BluetoothSocket checkSocket : socketList)
					{
						// Called inside the list lock, which matches the manager's
						// list-then-instance lock order.
						String targetDeviceAddress = BluetoothSocketManager.getInstance().getConnectingAddress();
						if (checkSocket != null && targetDeviceAddress != null && checkSocket.getRemoteDevice().getAddress().equalsIgnoreCase(targetDeviceAddress) == true)
						{
							socket = checkSocket;
							break;
						}
					}
					if (socket != null)
					{
						BluetoothSocketManager.getInstance().removeSocket(socket);
					}
				}
			}
			
			if (socket != null)
			{
				BluetoothSocketManager.getInstance().removeSocket(socket);
				_asyncSocket = new AsyncBluetoothSocket(socket, this);
				
				BluetoothSocketManager.getInstance().setConnectedSocket(null);
			}
		}
		else
		{
			_asyncSocket = new DirectAsyncDatagramSocket(this);
		}
		// If no Bluetooth socket was claimed, the thread is created with a null Runnable, and
		// running it does nothing.
		_asyncSocketThread = new Thread(_asyncSocket);
		_asyncSocketThread.start();
	}
	
	//Result comes from the underlying socket
	public boolean connectToHost(int targetPort, String targetIP)
	{
		return _asyncSocket.connectToHost(targetPort, targetIP);
	}
	
	public boolean isConnectedToHost()
	{
		//Make sure the Async socket exists
		if (_asyncSocket == null)
		{
			return false;
		}
		
		return _asyncSocket.isConnectedToHost();
	}
	
	public void cleanup()
	{
		Log.d("SEBA", "DIRECT CONNECTION CLEANUP 1");
		if (_asyncSocket != null)
		{
			_asyncSocket.cleanup();
		}
		Log.d("SEBA", "DIRECT CONNECTION CLEANUP 2");
		_asyncSocket = null;
		_asyncSocketThread = null;
		Log.d("SEBA", "DIRECT CONNECTION CLEANUP 3");
	}
	
	public int getPort()
	{
		Log.d("SEBA", "DIRECT CONNECTION GET PORT 1");
		if (_asyncSocket == null)
		{
			return -1;
		}
		return _asyncSocket.getPort();
	}
	
	public int getConnectedPort()
	{
		Log.d("SEBA", "DIRECT CONNECTION GET CPORT 1");
		if (_asyncSocket == null)
		{
			return -1;
		}
		Log.d("SEBA", "DIRECT CONNECTION GET CPORT 2");
		return _asyncSocket.getConnectionPort();
	}
	
	public String getConnectedAddress()
	{
		if (_asyncSocket == null)
		{
			return "";
		}
		return _asyncSocket.getConnectionAddress();
	}
	
	public boolean hasPriority()
	{
		Log.d("SEBA", "DIRECT CONNECTION HAS PRIORITY 1");
		if (_asyncSocket == null)
		{
			return false;
		}
		Log.d("SEBA", "DIRECT CONNECTION HAS PRIORITY 2");
		// Compares the local port with the peer's port; local 50123 against peer 50000 gives true.
		// Equal ports give false.
		return (_asyncSocket.getPort() > _asyncSocket.getConnectionPort());
	}
	
	/**
	 * A null socket raises a NullPointerException, which the general catch turns into false.
	 */
	public boolean send(byte[] buffer, int bufferSize)
	{
		try
		{
			return _asyncSocket.send(buffer, bufferSize);
		}
		catch (IOException e)
		{
			Log.d("SEBA", "DIRECT CONNECTION SEND 3 EX:" + e);
			e.printStackTrace();
			return false;
		}
		catch (Exception e)
		{
			Log.d("SEBA", "DIRECT CONNECTION SEND 4 EX:" + e);
			e.printStackTrace();
			return false;
		}
	}
	
	public void disconnect(boolean force)
	{
		Log.d("SEBA", "DIRECT CONNECTION DISCONNECT 1");
		if (_asyncSocket == null)
		{
			return;
		}
		Log.d("SEBA", "DIRECT CONNECTION DISCONNECT 2");
		_asyncSocket.disconnect(force);
		Log.d("SEBA", "DIRECT CONNECTION DISCONNECT 3");
	}
	
	public void reconnect()
	{
		Log.d("SEBA", "DIRECT CONNECTION RECONNECT 1");
		if (_asyncSocket == null)
		{
			return;
		}
		Log.d("SEBA", "DIRECT CONNECTION RECONNECT 2");
		_asyncSocket.reconnect();
		Log.d("SEBA", "DIRECT CONNECTION RECONNECT 3");
	}
}
