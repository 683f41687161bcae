/*
 * Runs a two-connection TCP link to one peer: an inbound listener that receives length-prefixed
 * frames and an outbound socket that sends them. The constructor binds the listener to a free
 * port, which getPort() reports, and connectToHost() dials the peer. run() loops until cleanup().
 * It accepts one inbound connection, dials the outbound side again if it was dropped, then reads
 * frames and hands each payload to the delegate. disconnect() closes both sides, and reconnect()
 * reopens them on the same ports.
 */
package com.Brivitro.Dual;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AsyncSocket implements IAsyncDirectSocketInterface
{
    protected ServerSocket _listenerSocket = null;
    protected Socket _incomingSocket = null;
    protected Socket _outgoingSocket = null;
    protected String _connectionAddress;
    protected int _connectionPort;
     
    protected boolean _receivingEnabled;
    protected boolean _isDisconnected;
    
    private IAsyncDatagramSocketDelegate _delegate;
    private boolean _isAlive;
    private int _socketPort;
    /**
     * Set only by a successful connectToHost(). It stays true through disconnect() so that
     * reconnect() and the accept branch in run() know to dial again.
     */
    private boolean _isConnectedToHost;
    /**
     * The largest frame is 4 + 255 = 259 bytes, so a kept partial frame is at most 258 bytes and
     * still leaves at least 254 bytes of room for the next read.
     */
    private byte[] _socketBuffer = new byte[512];
    // Bytes of a cut-off frame kept at the front of _socketBuffer for the next read
    private int _bufferedBytes = 0;
    
    public AsyncSocket(IAsyncDatagramSocketDelegate delegate)
    {
        _delegate = delegate;
        _receivingEnabled = true;
        _isDisconnected = false;
        _isAlive = true;
        _socketPort = initSocket();
        _isConnectedToHost = false;
    }
    
    /**
     * Port 0 lets the system pick a free port. If binding fails, -1 is returned and
     * _listenerSocket stays null, so run() never accepts.
     */
    public int initSocket() 
    {
        int retVal = -1;
        
        try
        {
            _listenerSocket = new ServerSocket(0);
            retVal = _listenerSocket.getLocalPort();
        }
        catch(IOException e)
        {
            Log.d("Seba", "Error: Unable to create socket!");
            e.printStackTrace();
        }
        
        return retVal;
    }

    @Override
    public boolean connectToHost(int port, String address)
    {
        // Only one outbound connection is made; a second call returns false until reconnect()
        // clears the flag. connect() blocks the caller until the connection succeeds or fails.
        if(_isConnectedToHost)
        {
            return false;
        }
        
        try
        {
            _connectionPort = port;
            _connectionAddress = address;
            _outgoingSocket = new Socket();
            _outgoingSocket.connect(new InetSocketAddress(address, port));
            _isConnectedToHost = true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            _outgoingSocket = null;
            return false;
        }
        
        return true;
    }

    public boolean isConnectedToHost()
    {
        return _isConnectedToHost;
    }
    
    @Override
    public int getPort()
    {
        return _socketPort;
    }

    @Override
    public int getConnectionPort()
    {
        return _connectionPort;
    }

    @Override
    public String getConnectionAddress()
    {
        return _connectionAddress;
    }
    
    @Override
    public boolean send(byte[] payload, int length) throws IOException
    {
        // Returns false without sending while disconnected or before connectToHost() has
        // succeeded; a write error is passed to the caller as an IOException.
        if(_isDisconnected)
        {
            return false;
        }
        
        if(!_isConnectedToHost || null == _outgoingSocket)
        {
            return false;        
        }
        // 4-byte header whose first byte holds the payload length
        int headerLength = 4;
        byte[] header = new byte[headerLength];
        // The cast keeps the low 8 bits, which the receiver reads back as 0 to 255. payload must
        // hold exactly length bytes, since put() copies the whole array into a buffer sized for
        // length. For length 5 the frame is 9 bytes: 5, 0, 0, 0, then the payload.
        header[0] = (byte)length;
        ByteBuffer whole = ByteBuffer.allocate(headerLength+length);
        whole.put(header);
        whole.put(payload);
        // The check only logs; the write is attempted anyway.
        if(!_outgoingSocket.isConnected())
        {
            Log.d("Seba","Not Connected When Sending!");
        }
        _outgoingSocket.getOutputStream().write(whole.array(), 0, headerLength+length);
        
        return true;
    }

    public void disconnect()
    {
        disconnect(false);
    }
    
    /**
     * Closes the listener, then the inbound and outbound sockets. Closing the listener makes a
     * blocked accept() in run() throw.
     */
    public void disconnect(boolean graceful)
    {
        if(_listenerSocket != null)
        {
            try
            {
                _listenerSocket.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            
            _listenerSocket = null;
        }
        
        closeIncomingSocket();
        
        if(null != _outgoingSocket)
        {
            try
            {
                _outgoingSocket.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            
            _outgoingSocket = null;
        }
        
        _isDisconnected = true;
    }

    private void closeIncomingSocket()
    {
        if(null != _incomingSocket)
        {
            try
            {
                _incomingSocket.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            
            _incomingSocket = null;
        }
    }

    @Override
    public void reconnect()
    {
        if(_isDisconnected)
        {
            try
            {
                // Rebinds the listener to the port chosen at construction, so getPort() stays
                // accurate; if the bind fails, _listenerSocket stays null.
                _listenerSocket = new ServerSocket(_socketPort);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            
            if(_isConnectedToHost)
            {
                // The flag is cleared first because connectToHost() refuses to run while it is
                // set.
                _isConnectedToHost = false;
                connectToHost(_connectionPort, _connectionAddress);
            }
            
            _isDisconnected = false;
        }
    }
    
    @Override
    public void cleanup()
    {
        // run() checks _isAlive at the top of each pass; disconnect() closing the sockets unblocks
        // a pending accept() or read() so the loop gets there.
        _isAlive = false;
        
        disconnect();
    }
    

    @Override
    public void run()
    {
        while(_isAlive)
        {
            // Waits for the peer's inbound connection. If the outbound side was dropped by the
            // read-error path but had been connected, it is dialed again to the stored address and
            // port.
            if(_incomingSocket == null && _listenerSocket != null)
            {
                try
                {
                    Log.d("Seba", "Accepted");
                    _incomingSocket = _listenerSocket.accept();
                    
                    if(_outgoingSocket == null && !_isDisconnected && _isConnectedToHost)
                    {
                        Log.d("Seba", "Connecting new");
                        _outgoingSocket = new Socket();
                        _outgoingSocket.connect(new InetSocketAddress(_connectionAddress, _connectionPort));
                    }
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    // An accepted socket whose peer could not be dialed back is closed, not leaked.
                    closeIncomingSocket();
                    continue;
                }
            }
            else if(_incomingSocket != null && _receivingEnabled)
            {
                InputStream instream = null; 
                try
                {
                    instream = _incomingSocket.getInputStream();
                }
                catch(IOException e)
                {
                    Log.d("Seba", "Can't get input stream");
                    e.printStackTrace();
                }
                int bytesread = 0;                
                if(null != instream) 
                {
                    try
                    {                        
                        // read() returns -1 at end of stream. An IOException, such as a reset by
                        // the peer, is a disconnect too.
                        bytesread = instream.read(_socketBuffer, _bufferedBytes, _socketBuffer.length - _bufferedBytes);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        Log.d("Seba", "Can't read any data from stream.");
                        bytesread = -1;
                    }
                }
                // A null stream is treated like end of stream and goes to the disconnect branch.
                if( (bytesread >= 0 && null!=instream) )
                    {
                    // Bytes kept from the last read sit at the front of the buffer, so parsing
                    // always starts at index 0 of a buffer holding bytesread bytes in total.
                    bytesread += _bufferedBytes;
                    _bufferedBytes = 0;
                    int count = 0;
                    byte[] payload;                    
                    
                    byte lengthByte = _socketBuffer[0];
                    ByteBuffer wrapped = ByteBuffer.wrap(_socketBuffer, 0, bytesread);
                    // Each pass handles one frame at count: a length byte, three unused header
                    // bytes, then the payload. With frames of 2 and 3 bytes in 13 bytes read, the
                    // first spans 0 to 5 and count becomes 6. The second's length is at index 6
                    // and it ends at 13, so the loop stops. Had only 10 bytes arrived, the check
                    // would see 6 + 4 + 3 = 13 > 10 and keep 4 bytes.
                    while(count < bytesread)
                    {
                        int payloadLength = lengthByte & 0xFF;
                        // A frame cut off by the read moves to the front of the buffer, and the
                        // next read completes it.
                        if(count + 4 + payloadLength > bytesread)
                        {
                            Log.d("Seba", "Incomplete packet in stream.");
                            _bufferedBytes = bytesread - count;
                            System.arraycopy(_socketBuffer, count, _socketBuffer, 0, _bufferedBytes);
                            break;
                        }
                        
                        //allocate payload of the header length
                        payload = new byte[payloadLength];
                        
                        //set actual start
                        count+=4;
                        ((Buffer) wrapped).position(count);
                        wrapped.get(payload, 0, payloadLength);
                        
                        // The sender passed on is the address given to connectToHost(), not the
                        // inbound peer's address.
                        _delegate.didReceiveData(_connectionAddress, payload, payload.length);
                        if(count < bytesread)
                        {
                            //this was a packet and there are more so 
                            //add current length to current
                            count += payloadLength;
                            if(count >= bytesread)
                            {
                                break;
                            }
                            //start new position is read next length
                            lengthByte = _socketBuffer[count];
                        }
                    }
                }
                else
                {
                    Log.d("Seba", "DISCONNECTING WHILE READING!");
                    // Both directions are closed and reset; the accept branch then waits for a new
                    // inbound connection and dials out again.
                    _bufferedBytes = 0;
                    closeIncomingSocket();
                    if(null != _outgoingSocket)
                    {
                        try
                        {
                            _outgoingSocket.close();
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // _isConnectedToHost is left set, which is what lets the accept branch dial
                    // out again.
                    _outgoingSocket = null;
                }
            }
        }
    }
}
