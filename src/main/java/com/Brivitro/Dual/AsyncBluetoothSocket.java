package com.Brivitro.Dual;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Wraps one connected BluetoothSocket. run() blocks the calling thread until the stream ends or
 * fails, and hands each parsed message to the delegate keyed by the remote address.
 */
public class AsyncBluetoothSocket implements IAsyncDirectSocketInterface
{
    private IAsyncDatagramSocketDelegate _delegate;

    //Client host or connection to server.
    protected int _connectionPort;
    protected String _connectionAddress;

    protected boolean _isDisconnected = false;
    private boolean _isConnectedToHost = false;
    private boolean _isAlive;
    protected boolean _receivingEnabled = false;

    private int _socketPort;

    private BluetoothSocket mmSocket = null;
    private final OutputStream mmOutStream;
    private final InputStream mmInStream;

    public AsyncBluetoothSocket(BluetoothSocket s, IAsyncDatagramSocketDelegate delegate) {
        Log.d ("SEBA", "AsyncBluetoothSocket () 1");
        _connectionAddress = s.getRemoteDevice ().getAddress ();
        Log.d ("SEBA", "AsyncBluetoothSocket () 2");
        _delegate = delegate;
        mmSocket = s;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the input and output streams, using temp objects
        // because member streams are final
        try {
            tmpIn = s.getInputStream();
            tmpOut = s.getOutputStream();
        } catch (IOException e) {
            Log.d ("SEBA", "AsyncBluetoothSocket () 3 EX:" + e);
            e.printStackTrace ();
        }

        mmInStream = tmpIn;
        mmOutStream = tmpOut;
        Log.d ("SEBA", "AsyncBluetoothSocket () 4");
        Dual ctx = (Dual)Cocos2dxActivity.getContext();
        Log.d ("SEBA", "AsyncBluetoothSocket () 5");
        // The "ports" are hash codes of the local adapter name and the remote device name, not
        // transport ports; a remote name not yet known counts as 0.
        _socketPort = ctx.getDefaultAdapter().getName().hashCode();
        Log.d ("SEBA", "AsyncBluetoothSocket () 6");
        _connectionPort = Objects.hashCode(mmSocket.getRemoteDevice ().getName ());
        Log.d ("SEBA", "AsyncBluetoothSocket () 7");
    }

    // Each message is preceded by a 4-byte header whose first byte holds the message length;
    // a single read may contain several messages.
    public void run()
    {
        byte[] buffer = new byte[1024];  // buffer store for the stream
        int bytes; // bytes returned from read()
        int kept = 0; // bytes of a cut-off message at the front of the buffer

        // Keep listening to the InputStream while connected
        while (true) {
            try {
                bytes = mmInStream.read(buffer, kept, buffer.length - kept);
                if (bytes != -1 ) {
                    bytes += kept;
                    kept = 0;
                    if ( bytes > 0 ) {
                        // The length byte is read unsigned, as AsyncSocket does, so lengths 1..255
                        // are parsed; a zero length stops parsing for this read.
                        int messLength = buffer[0] & 0xFF;
                        ByteBuffer wrapped = ByteBuffer.wrap(buffer,0,bytes);
                        int offset = 0;

                        // Frames are laid out back to back as [len, 3 unused bytes, payload]. For
                        // example, a 15-byte read holding 3- and 4-byte messages has payloads at
                        // 4–6 and 11–14, with the second length read from byte 7.
                        while (messLength > 0 && offset < bytes) {
                            offset = offset + 4;
                            byte[] mess = new byte[messLength];
                            int nextOffset = offset+messLength;
                            // A message cut off at the end of a read moves, header and all, to
                            // the front of the buffer, and the next read completes it.
                            if ( nextOffset > bytes ) {
                                Log.d("SEBA", "BUFFER UNDERFLOW BITCHESS!!");
                                kept = bytes - (offset - 4);
                                System.arraycopy(buffer, offset - 4, buffer, 0, kept);
                                break;
                            }
                            else {
                                wrapped.position ( offset );
                                try {
                                    wrapped.get ( mess, 0, messLength );
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace ();
                                    break;
                                }

                                _delegate.didReceiveData ( mmSocket.getRemoteDevice ().getAddress (), mess, messLength );
                                offset += messLength;
                                // At the exact end of the buffer, messLength keeps its old value,
                                // but offset == bytes ends the loop.
                                if (offset < bytes) {
                                    messLength = buffer[offset] & 0xFF;
                                }
                            }
                        }
                    }
                }
                else {
                    Log.d ("SEBA", "AsyncBluetoothSocket run() socket closed, exiting loop");
                    return;
                }
            } catch (IOException e) {
                Log.d ("SEBA", "AsyncBluetoothSocket run() 8 EX:" + e);
                e.printStackTrace ();
                break;
            }
        }
    }


    public boolean connectToHost(int hostOrder, String address) {
        if (_isConnectedToHost) {
            return false;
        }
        return true;
    }

    public int getPort()
    {
        return _socketPort;
    }

    public int getConnectionPort() {
        return _connectionPort;
    }

    public String getConnectionAddress()
    {
        return _connectionAddress;
    }

    public boolean send(byte[] myByte, int cb) throws IOException {
        if (!_isDisconnected) {
            try {
                // Only the low 8 bits of cb go into header byte 0, and bytes 1–3 stay zero. For
                // example, cb = 200 is sent as the byte -56, which the reader reads back unsigned.
                // myByte.length must not exceed cb or put() overflows; a shorter array is sent
                // zero-padded.
                int totalSize = cb + 4;
                byte[] header = new byte[4];
                header[0] = (byte) cb;
                ByteBuffer bb = ByteBuffer.allocate(totalSize);
                bb.put(header);
                bb.put(myByte);
                mmOutStream.write(bb.array(), 0, totalSize);
            } catch (IOException e) {
                Log.d ("SEBA", "AsyncBluetoothSocket send() 10 EX:" + e);
                e.printStackTrace ();
                return false;
            }
        }
        else {
            Log.d ("SEBA", "AsyncBluetoothSocket send() 9 DISCONNECTED");
            return false;
        }
        return true;
    }

    public void disconnect() {
        disconnect(false);
    }

    /**
     * With becauseSleep true, the socket stays open and no state changes. Otherwise the socket is
     * unregistered (and cleared as the connected socket if it is this one), then closed, and the
     * caller blocks for one second. Afterwards send() returns false.
     */
    public void disconnect(boolean becauseSleep) {
        if ( !becauseSleep ) {
            Log.d ( "SEBA", "AsyncBluetoothSocket disconnect() 11" );
            if ( mmSocket != null ) {
                try {
                    if (BluetoothSocketManager.getInstance().getConnectedSocket() == mmSocket) {
                        BluetoothSocketManager.getInstance().setConnectedSocket(null);
                    }
                    Log.d ("SEBA", "AsyncBluetoothSocket disconnect() 12");
                    BluetoothSocketManager.getInstance().removeSocket(mmSocket);
                    mmSocket.close();
                    Log.d ("SEBA", "[SOCKET] ABS disconnect - close:" + mmSocket);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    Log.d ("SEBA", "AsyncBluetoothSocket disconnect() 13 CLOSE EX" + e);
                    e.printStackTrace ();
                }
                mmSocket = null;
            }
            _isDisconnected = true;
        }
        else {
            Log.d("SEBA","GOING TO SLEEP!");
        }
    }

    public void cleanup()
    {
        Log.d ("SEBA", "AsyncBluetoothSocket cleanup() 14");
        _isAlive = false;
        disconnect();
    }

    public void reconnect() {
    }

    public boolean isConnectedToHost()
    {
        return true;
    }
}
