/*
 * Wraps a UDP socket bound to a system-chosen local port, and connects it to a peer on a
 * background thread so that packets are sent only once connected. disconnect and reconnect set
 * flags that update applies after running the base update. A reconnect rebinds the same local port
 * and, if a peer connection had been made, connects to that peer again.
 */
package com.Brivitro.Dual;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class DirectAsyncDatagramSocket	extends 	AsyncDatagramSocket
								implements	IAsyncDirectSocketInterface
{	
	volatile boolean	_shouldReconnect		= false;
	volatile boolean	_shouldDisconnect		= false;
	Thread		_socketConnectionThread	= null;

	/**
	 * This initializer runs after the super constructor and creates _socket. The field holds -1 if
	 * creating the socket failed.
	 */
	private int		_socketPort			= initDirectSocket();
	
	private volatile boolean _isConnectedToHost  = false;
	
	public DirectAsyncDatagramSocket(IAsyncDatagramSocketDelegate delegate)
	{
		super(delegate);
	}

	public int initDirectSocket()
	{
		try
		{
			_socket = new MulticastSocket();
			_socket.setSoTimeout(1000);
			return _socket.getLocalPort();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * Always returns false. The first call stores the target and starts the connect thread, and
	 * calls made while that thread reference exists change nothing.
	 */
	public boolean connectToHost(int targetPort, String targetIP)
	{
		if (_isConnectedToHost == true)
		{
			//already connected
			return false;
		}
		
		//If the connection thread already exists we ignore this new call
		if (_socketConnectionThread == null)
		{
			_connectionPort 	= targetPort;
			_connectionAddress 	= targetIP;
		
			_socketConnectionThread = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						if (_socket != null)
						{
							//This is a potentially blocking operation, so it runs on its own thread
							int port				= _connectionPort;
							String address			= _connectionAddress;
							_socket.connect(InetAddress.getByName(address), port);
							//If this never returns, cleanup() interrupts this thread and closes the socket
						}
								
						// The thread reference is cleared only on success; after an exception it
						// stays set, so later connectToHost calls start nothing.
						_isConnectedToHost = true;
						_socketConnectionThread = null;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			_socketConnectionThread.start();
		}
		//Returns false because the result is not known yet; isConnectedToHost() reports it later
		return false;
	}
	
	public boolean isConnectedToHost()
	{
		return _isConnectedToHost;
	}
	
	public int getPort()
	{
		return _socketPort;
	}
	
	public int getConnectionPort()
	{
		return _connectionPort;
	}
	
	public String getConnectionAddress()
	{
		return _connectionAddress;
	}
	
	/**
	 * A packet built without an address goes to the connected peer. The method returns true even
	 * when nothing was sent because no connection exists yet.
	 */
	public boolean send(byte[] buffer, int bufferSize) throws IOException
	{		
		if (_isDisconnected)
		{
			return false;
		}

		if (_isConnectedToHost == true)
		{	
			DatagramPacket packet = new DatagramPacket(buffer, bufferSize);
			_socket.send(packet);
		}
		return true;
	}

	public void disconnect(boolean force)
	{
		_shouldDisconnect = true;
	}
	
	public void reconnect()
	{
		_shouldReconnect = true;
	}
	
	public void update()
	{	
		super.update();
		// connectToHost can start a new connect attempt here because a successful earlier connect
		// has already cleared the thread reference.
		if (_shouldReconnect == true)
		{
			_shouldReconnect = false;
			if (_isDisconnected == true)
			{
				try
				{
					_socket = new MulticastSocket(_socketPort);
					_socket.setSoTimeout(1000);
					
					if (_isConnectedToHost == true)
					{
						_isConnectedToHost = false;
						connectToHost(_connectionPort, _connectionAddress);
					}
					
					_isDisconnected = false;
				}
				catch (Exception e)
				{
		    		e.printStackTrace();
				}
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
	
	/**
	 * Only interrupts the connect thread; everything else is left to the base cleanup.
	 */
	public void cleanup()
	{				
		if (_socketConnectionThread != null)
		{					
			_socketConnectionThread.interrupt();
			_socketConnectionThread = null;
		}
		super.cleanup();
	}
}
