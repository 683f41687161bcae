/*
 * Keeps process-wide Bluetooth socket state: a list of sockets waiting to be claimed, one socket
 * marked as connected, and the device address a connection is being made to. One lazily created
 * instance is shared by the read-manager thread, which probes the list, and by
 * DirectConnectionObject, which takes a socket from it. The list is guarded by its own monitor,
 * while the connected socket and address are guarded by the instance monitor.
 */
package com.Brivitro.Dual;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class BluetoothSocketManager
{
	static private volatile BluetoothSocketManager _instance = null;

	/**
	 * Socket handed to the next Bluetooth DirectConnectionObject, which sets it back to null once
	 * taken; the read manager never drops this socket after a failed probe.
	 */
	private BluetoothSocket			_connectedSocket = null;
	private ArrayList<BluetoothSocket>	_socketList = new ArrayList<BluetoothSocket>();
	private String				_connectingAddress = null;
	
	/**
	 * Double-checked lazy creation. The inner test stops two threads that both saw null from each
	 * building an instance, and the volatile field hands on only a fully built one.
	 */
	static public BluetoothSocketManager getInstance()
	{
		if (_instance == null)
		{
			synchronized (BluetoothSocketManager.class)
			{
				if (_instance == null)
				{
					_instance = new BluetoothSocketManager();
				}
			}
		}
		return _instance;
	}
	
	protected BluetoothSocketManager()
	{
	}
	
	/**
	 * Returns the live list, not a copy, so any caller that iterates it must synchronize on the
	 * list, as the read manager and DirectConnectionObject do.
	 */
	public synchronized ArrayList<BluetoothSocket> getSocketList()
	{
		return _socketList;
	}
	
	public synchronized void setConnectingAddress(String address)
	{
		_connectingAddress = address;
	}
	
	public synchronized String getConnectingAddress()
	{
		return _connectingAddress;
	}
	
	public synchronized void setConnectedSocket(BluetoothSocket socket)
	{
		Log.d("SEBA", "BluetoothSocketManager setConnectedSocket() 1");
		_connectedSocket = socket;
		Log.d("SEBA", "BluetoothSocketManager setConnectedSocket() 4");
	}
	
	public synchronized BluetoothSocket getConnectedSocket()
	{
		Log.d("SEBA", "BluetoothSocketManager getConnectedSocket() 1" + _connectedSocket);
		return _connectedSocket;
	}
	
	/**
	 * Locks only the list, as the read manager's probe pass does, so it cannot interleave with that
	 * pass. List users may take this object's lock inside the list lock, never the other way round.
	 */
	public void addSocket(BluetoothSocket socket)
	{
		synchronized (_socketList)
		{
			try
			{
				Log.d("SEBA", "BluetoothSocketManager Z23 addSocket() " + socket);
				_socketList.add(socket);
			}
			catch (Exception ex)
			{
				try
				{
		    		Log.d("SEBA", "[SOCKET] BSM addSocket error - close:" + socket);
		    		socket.close();
				}
				catch (Exception ex1)
				{
		    		Log.d("SEBA", "[SOCKET] BSM addSocket error - close:" + socket);
				}
				Log.d("SEBA", "ADD SOCKET BULLSHIT EX:" + ex);
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The nested removeSocket call takes the same list lock again, which Java monitors allow. The
	 * socket is out of the list before close runs, so a failing close still leaves it removed.
	 */
	public void closeAndRemoveSocket(BluetoothSocket socket)
	{
		synchronized (_socketList)
		{
			try
			{
				removeSocket(socket);
	    		Log.d("SEBA", "[SOCKET] BSM closeRemove close:" + socket);
				socket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void removeSocket(BluetoothSocket socket)
	{
		synchronized (_socketList)
		{
			try
			{
				Log.d("SEBA", "BluetoothSocketManager Z23 removeSocket() " + socket);
				_socketList.remove(socket);
			}
			catch (Exception ex)
			{
				Log.d("SEBA", "REMOVE SOCKET BULLSHIT EX:" + ex);
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The size is read under the list lock, so the count matches the sockets logged just before
	 * it.
	 */
	public int getOpenSocketCount()
	{
		synchronized (_socketList)
		{
			Log.d("SEBA", "BluetoothSocketManager Z23 removeSocket() " + _socketList.size());
			for (BluetoothSocket socket : _socketList)
			{
				Log.d("SEBA", "BluetoothSocketManager Z23 socket:" + socket);
			}
			return _socketList.size();
		}
	}
	
	/**
	 * A close that throws is logged, and the loop moves on to the rest. The connected socket and
	 * the connecting address are left as they are.
	 */
	public void reset()
	{
		synchronized (_socketList)
		{
			for (BluetoothSocket socket : _socketList)
			{
				try
				{
					Log.d("SEBA", "[SOCKET] BSM reset - close:" + socket);
					socket.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				Log.d("SEBA", "BluetoothSocketManager Z23 socket:" + socket);
			}
			_socketList.clear();
		}
	}
}
