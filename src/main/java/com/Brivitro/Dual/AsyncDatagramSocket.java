/*
 * Receives UDP datagrams on a multicast socket in a loop and passes each one, tagged with its
 * sender's address, to an IAsyncDatagramSocketDelegate, skipping packets from this device's own
 * IP. run() loops until cleanup() clears the alive flag and closes the socket. Datagrams are
 * received only once _socket is non-null and receiving is enabled, and the overridable update() is
 * called at the start of each pass.
 */
package com.Brivitro.Dual;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class AsyncDatagramSocket implements Runnable
{
    protected MulticastSocket _socket;
    protected String _connectionAddress = "";
    protected int _connectionPort;
     
    protected boolean _receivingEnabled;
    protected boolean _isDisconnected;
    
    private IAsyncDatagramSocketDelegate _delegate;
    /**
     * volatile so that a cleanup() call made on another thread ends run()'s loop.
     */
    private volatile boolean _isAlive;
    /**
     * Taken once at construction and compared with each sender's address.
     */
    private String _myIPAddress = MyAndroidUtilities.getMyIPAddress();
    
    public AsyncDatagramSocket(IAsyncDatagramSocketDelegate delegate)
    {
        _delegate = delegate;
        _receivingEnabled = true;
        _isDisconnected = false;
        _isAlive = true;
    }
    
    public void cleanup()
    {
        _isAlive = false;
        
        // Closing the socket unblocks a pending receive() with a SocketException, which the loop
        // ignores before it checks _isAlive again.
        if(null != _socket)
        {
            Log.d("SEBA","[SOCKET] ADS cleanup - close:" + _socket);      
            _socket.close();
        }
    }

    @Override
    public void run()
    {
        byte[] socketBuffer = new byte[128];
        DatagramPacket packet = new DatagramPacket(socketBuffer, socketBuffer.length);
        
        while(_isAlive)
        {
            update();
            
            if(null != _socket && _receivingEnabled)
            {
                try
                {
                    // receive() shrinks the packet length to the size of the datagram it got, so
                    // the data and length are reset to the full 128 bytes before each call; longer
                    // datagrams are cut to 128 bytes.
                    packet.setData(socketBuffer);
                    packet.setLength(socketBuffer.length);
                    
                    if (null != _socket)
                    {
                        _socket.receive(packet);
                        
                        String hostAddress = packet.getAddress().getHostAddress();
                      
                        // IPv6 addresses without a scope get the Wi-Fi interface appended
                        if (hostAddress.contains(":"))
                        {
                            // For example fe80::1 becomes fe80::1%wlan0, while an address that
                            // already has a scope is left alone.
                            if (!hostAddress.contains("%"))
                            {
                                hostAddress += "%wlan0";
                            }
                        }
                        
                        // Ignore our own packets
                        if (!hostAddress.equals(_myIPAddress))
                        {
                            _delegate.didReceiveData(hostAddress, packet.getData(), packet.getLength());
                        }
                    }
                }
                catch(SocketException e)
                {
                }
                catch(SocketTimeoutException e)
                {
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch(NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
            
            // Yielding each pass lets other threads run when there is nothing to receive.
            Thread.yield();
        }
        
        if(null != _socket)
        {
          _socket.close();
        }
        
        _socket = null;
    }

    /**
     * Called at the start of each loop pass; it does nothing here and can be overridden.
     */
    public void update() 
    { 
       
    }
}
