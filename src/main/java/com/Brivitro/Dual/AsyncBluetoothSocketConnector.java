/*
 * Opens an RFCOMM Bluetooth connection to one device on its own thread and hands the result to the
 * shared BluetoothSocketManager and to a BluetoothDiscoveryObject listener. The constructor stops
 * discovery and creates the socket, and start() then runs run(), which blocks in connect(). On
 * success run() registers the socket and, if the manager has no connected socket yet, makes this
 * one it and reports the host; on failure it closes the socket and reports that instead. cancel()
 * may be called from another thread: it drops the listener and closes the socket unless it is the
 * connected one.
 */
package com.Brivitro.Dual;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class AsyncBluetoothSocketConnector extends Thread
{

	/**
	 * Listener for connect results; cancel() sets it to null so later results are not reported,
	 * and run() checks for null before each callback.
	 */
	private BluetoothDiscoveryObject _btDiscovery;
	private final BluetoothSocket _socket;
	private final BluetoothDevice _device;
	private BluetoothAdapter _btAdapter = null;
	
	public AsyncBluetoothSocketConnector(BluetoothDiscoveryObject btDiscovery, BluetoothAdapter btAdapter, BluetoothDevice device, String uuid)
	{
        Log.d("SEBA","AsyncBluetoothSocketConnector () 1");
		BluetoothSocket tmp = null;
		_btDiscovery = btDiscovery;
		_btAdapter = btAdapter;
		_device = device;
		
		try
		{
		    // Discovery is stopped before the socket is made. If either call throws, the exception
		    // is only printed and _socket stays null, which run() then meets as a
		    // NullPointerException from connect().
		    btAdapter.cancelDiscovery();
		    tmp = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}
		
		_socket = tmp;
	}

	public void run()
	{
	    Log.d("SEBA","AsyncBluetoothSocketConnector run() 3");
	    try {
	        // This is a blocking call and will only return on a
	        // successful connection or an exception
	        _socket.connect();
	    }
        catch (IOException e)
        {
            // Unable to connect; close the socket and get out
            if(_socket != null)
            {
                Log.d("SEBA","AsyncBluetoothSocketConnector run() 3 FailedConnect");
                // closeSocket() also removes the socket from the manager's list, and the
                // one-second pause comes before the listener hears of the failure.
                closeSocket();
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
                Log.d("SEBA","AsyncBluetoothSocketConnector run() 5 FailedConnect EX:"+e);
                e.printStackTrace();
                // The listener is read only at this point, so a cancel() made while connect() was
                // blocked suppresses the failure callback.
                if (null != _btDiscovery)
                {
                    _btDiscovery.onSocketConnectorFailed(_device);
                }
            }
            return;
        }
	    catch (NullPointerException e)
        {
            // Reached when the constructor left _socket null; in that case nothing is closed or
            // reported.
            Log.d("SEBA","AsyncBluetoothSocketConnector run() 5_1 NULL EX:"+e);
            e.printStackTrace();
            return;
        }
	    
	    try
        {
            // A device that is not yet bonded gets a half-second pause before its socket is
            // registered; any exception from these queries is printed and ignored.
            if(  null != _socket
                && null != _socket.getRemoteDevice()
                && _socket.getRemoteDevice().getBondState() != BluetoothDevice.BOND_BONDED)
                {
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                }
            else
            {
                Log.d("SEBA","AsyncBluetoothSocketConnector run() 5.5 Bonded");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
		// The socket is registered whether or not it becomes the connected one; the else branch
		// below closes it again, which also removes it from the manager.
		BluetoothSocketManager.getInstance().addSocket(_socket);
		Log.d("SEBA","AsyncBluetoothSocketConnector run() 6");
		
		// Only the first socket to connect becomes the manager's connected socket and is reported;
		// a later one finds it set and is closed.
		if (null == BluetoothSocketManager.getInstance().getConnectedSocket())
		{
		    BluetoothSocketManager.getInstance().setConnectedSocket(_socket);
			Log.d("SEBA","AsyncBluetoothSocketConnector run() 7");
			
			if (null != _btDiscovery)
	        {
	            // Parse the remote device name (null if it has an unexpected format)
	            BluetoothDeviceNameParams params;
	            
	            // The remote name is parsed into udid, name and color; if it does not fit that
	            // format, fixed placeholder values and color 0 are reported along with the real
	            // device address.
	            params = BluetoothDeviceNameParams.getBluetoothDeviceNameParams(_socket.getRemoteDevice().getName());
	            if (null != params)
	            {
	                _btDiscovery.didConnectToHost(params.udid, params.name, params.color, _socket.getRemoteDevice().getAddress());
	            }
	            else
	            {
	                _btDiscovery.didConnectToHost("ABCD", "????", 0, _socket.getRemoteDevice().getAddress());
	            }
	        }
			
			Log.d("SEBA","AsyncBluetoothSocketConnector run() 9");
		}
		else
		{
			Log.d("SEBA","AsyncBluetoothSocketConnector run() 10 Direct Connection In Use Cancel Z35");
			cancelImpl();
			try
		    {
			  Thread.sleep(1000);
		    }
		    catch(InterruptedException e)
		    {
              e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Removes the socket from the manager before closing it. Callers must ensure _socket is
	 * non-null, and both do. An IOException from close() is only logged. It is synchronized on the
	 * same lock as cancelImpl, which calls it while already holding that lock.
	 */
	synchronized private void closeSocket()
	{
	    try
        {
		  Log.d("SEBA","AsyncBluetoothSocketConnector closeSocket() 1");
		  BluetoothSocketManager.getInstance().removeSocket(_socket);
		  Log.d("SEBA","AsyncBluetoothSocketConnector closeSocket() 1.5");
		  
		  Log.d("SEBA", "[SOCKET] BSC closeSocket - close:" + _socket);
		  _socket.close();
          Log.d("SEBA","AsyncBluetoothSocketConnector closeSocket() 2");
        }
        catch (IOException e)
        {
            Log.d("SEBA","AsyncBluetoothSocketConnector closeSocket() 3 EX:"+e);
        }
        Log.d("SEBA","AsyncBluetoothSocketConnector closeSocket() 4");
	}
	
	synchronized private void cancelImpl()
    {
        Log.d("SEBA","AsyncBluetoothSocketConnector cancel() 1");
        if (null != _socket)
        {
            Log.d("SEBA","AsyncBluetoothSocketConnector cancel() 2");
            closeSocket();
            Log.d("SEBA","AsyncBluetoothSocketConnector cancel() 3");
        }
        Log.d("SEBA","AsyncBluetoothSocketConnector cancel() 4");
    }
	
	/**
	 * Clearing the listener first stops run() from reporting after a cancel. Closing a
	 * BluetoothSocket makes a blocked connect() throw, so a pending attempt ends through run()'s
	 * failure path. The close runs on a new thread, so cancel() returns at once. The manager's
	 * connected socket is left open.
	 */
	public void cancel()
	{
	    _btDiscovery = null;
	    Log.d("SEBA","AsyncBluetoothSocketConnector cancel() 1");
	    
	    if (_socket != BluetoothSocketManager.getInstance().getConnectedSocket())
	    {
		    (new Thread(new Runnable()
	        {
	            public void run()
	            {
	                cancelImpl();
	            }
	        })).start();
	    }
	    else
	    {
	        Log.d("SEBA","AsyncBluetoothSocketConnector cancel 4 Socket In Use! Z35");
	    }
	}
}
