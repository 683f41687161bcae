/*
 * Wraps a UDP socket bound to a fixed port, with broadcast enabled, that sends to a default or a
 * given address on that same port. It holds a Wi-Fi multicast lock while receiving is enabled.
 * disconnect and reconnect only set flags, and update applies them, so the socket is closed or
 * rebuilt on whichever thread calls update.
 */
package com.Brivitro.Dual;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BroadcastAsyncDatagramSocket extends AsyncDatagramSocket
{
	/**
	 * Null whenever no lock is held. It is acquired at construction and by enableReceiving(true),
	 * and released by cleanup or enableReceiving(false).
	 */
	private WifiManager.MulticastLock	_discoveryMulticastLock;
	
	volatile boolean	_shouldReconnect = false;
	volatile boolean	_shouldDisconnect = false;
	
	public BroadcastAsyncDatagramSocket(IAsyncDatagramSocketDelegate delegate, int port, String address)
	{
		super(delegate);
		
		_connectionPort 	= port;
		_connectionAddress 	= address;
		
		initBroadcastSocket();
	}
	
	/**
	 * The one-second timeout keeps a blocking receive from waiting more than a second at a time.
	 * If socket creation fails, setBroadcast throws on the null socket and that is caught, and the
	 * multicast lock is still acquired.
	 */
	private void initBroadcastSocket()
	{
		try
		{
			_socket = new MulticastSocket(_connectionPort);
			_socket.setSoTimeout(1000);
		}
		catch (Exception e)
		{
	        e.printStackTrace();
		}
        try 
        {
			_socket.setBroadcast(true);
		}
        catch (SocketException | NullPointerException e)
        {
			e.printStackTrace();
		}
		
        acquireMulticastLock();
	}
	
    private void acquireMulticastLock()
    {
        // Acquires only when no lock is held, so repeated calls never stack acquisitions on the
        // reference-counted lock.
        if (_discoveryMulticastLock == null)
        {
        	WifiManager wifi = (WifiManager) Cocos2dxActivity.getContext().getApplicationContext().getSystemService( Context.WIFI_SERVICE );
            _discoveryMulticastLock = wifi.createMulticastLock("DiscoveryMulticastLock");
            _discoveryMulticastLock.setReferenceCounted(true);
            _discoveryMulticastLock.acquire();
        }	
    }
    
    private void releaseMulticastLock()
    {
        if (_discoveryMulticastLock != null)
        {
            _discoveryMulticastLock.release();
            _discoveryMulticastLock = null;
        }
    }
	
	@Override
	public void cleanup()
	{
		super.cleanup();
		releaseMulticastLock();
	}
	
	public boolean send(byte[] buffer, int bufferSize) throws IOException
	{
		return send(_connectionAddress, buffer, bufferSize);
	}
	
	/**
	 * Returns false when disconnected or when the send throws. A host name that cannot be resolved
	 * raises an exception from getByName, which reaches the caller.
	 */
	public boolean send(String targetIP, byte[] buffer, int bufferSize) throws IOException
	{		
		if (_isDisconnected)
		{
			return false;
		}

		DatagramPacket packet = new DatagramPacket(buffer, bufferSize);
		packet.setAddress(InetAddress.getByName(targetIP));
		packet.setPort(_connectionPort);
		try
		{
			_socket.send(packet);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Acts only when the state changes, so calling it twice with the same value does not acquire
	 * or release a second time.
	 */
	public void enableReceiving(boolean shouldReceive)
	{		
		if (_receivingEnabled == true && shouldReceive == false)
		{
			releaseMulticastLock();
			_receivingEnabled = false;
		}
		else if (_receivingEnabled == false && shouldReceive == true)
		{
			acquireMulticastLock();
			_receivingEnabled = true;
		}
	}
	
	public void disconnect(boolean force)
	{
		_shouldDisconnect = true;
	}
	
	public void reconnect()
	{
		_shouldReconnect = true;
	}
	
	/**
	 * Reconnect is handled before disconnect. If both flags are set before one call, the socket is
	 * rebuilt and then closed again, so it ends up disconnected.
	 */
	public void update()
	{		
		if (_shouldReconnect == true)
		{
			_shouldReconnect = false;
			if (_isDisconnected == true)
			{
				initBroadcastSocket();
				_isDisconnected = false;
			}
		}
		if (_shouldDisconnect == true)
		{
			_shouldDisconnect = false;
			if (_socket != null)
			{
				_socket.close();
				_socket = null;
			}
			
			_isDisconnected = true;
		}
	}
}
