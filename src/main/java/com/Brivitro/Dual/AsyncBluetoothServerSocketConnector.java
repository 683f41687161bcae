/*
 * A thread that accepts incoming Bluetooth RFCOMM connections on a service record made from the
 * given name and UUID. Each accepted socket is added to BluetoothSocketManager and reported to the
 * discovery object through didAcceptHost, with the udid, name and color parsed from the remote
 * device name. The loop ends when accept throws, including when cancel() closes the server socket,
 * or at once if the server socket could not be created.
 */
package com.Brivitro.Dual;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

public class AsyncBluetoothServerSocketConnector extends Thread {
    private BluetoothSocket _socket = null;
    private BluetoothAdapter _btAdapter = null;
    // The local server socket
    private final BluetoothServerSocket _serverSocket;
    private BluetoothDiscoveryObject _btDiscovery;
    private String _myUUID;
    private String _name;
    boolean _running = true;

    public AsyncBluetoothServerSocketConnector (BluetoothDiscoveryObject btDiscovery, BluetoothAdapter adapter, String name, String UUID)  {
        Log.d ("SEBA", "AsyncBluetoothServerSocketConnector () 0");
        _btDiscovery = btDiscovery;

        _btAdapter = adapter;
        BluetoothServerSocket serverSocket = null;

        _myUUID = UUID;
        _name = name;

        // Create a new listening server socket
        try {
            // A malformed UUID string or a listen failure is caught here, leaving the server
            // socket null so that run() exits without accepting.
            serverSocket =  adapter.listenUsingRfcommWithServiceRecord (_name, java.util.UUID.fromString (_myUUID));
            Log.d ("SEBA", "[SOCKET] Server BSM - create:" + serverSocket);
        }
        catch (Exception ex) {
            Log.d ("SEBA", "[SOCKET] Server BSM - error:" + serverSocket);
            ex.printStackTrace ();
        }
        _serverSocket = serverSocket;
    }

    public void run ()  {
        Log.d ("SEBA", "AsyncBluetoothServerSocketConnector run() 1" + _serverSocket);

        // Listen to the server socket until cancelled
        while (_running) {
            BluetoothSocket socket = null;
            // This is a blocking call and will only return on a
            // successful connection or an exception because it is listening
            try {
                if (_serverSocket != null) {
                    // accept() blocks until a device connects or the socket is closed.
                    socket = _serverSocket.accept ();
                    Log.d ("SEBA", "[SOCKET] BSS accept:" + socket);
                    Log.d ("SEBA", "AsyncBluetoothServerSocketConnector run() 2");
                }
                else {
                    // With no server socket there is nothing to listen on
                    break;
                }
            }
            catch (IOException e) {
                //In case we shutdown while waiting..
                Log.d ("SEBA", "[SOCKET] Server Accept Error:" + _serverSocket);
                Log.d ("SEBA", "AsyncBluetoothServerSocketConnector run() 3 EX:" + e);
                e.printStackTrace ();

                if (_btAdapter != null) {
                    _btAdapter.isEnabled ();
                }
                // Any accept failure ends the loop, including the exception caused by cancel()
                // closing the socket.
                break;
            }
            boolean isBonded = false;
            try {
                // If reading the bond state throws, isBonded stays false, which leads to the pause
                // below.
                isBonded = (socket.getRemoteDevice().getBondState() == BluetoothDevice.BOND_BONDED);
            }
            catch (Exception ex) {
                ex.printStackTrace ();
            }
            // Devices that are not bonded get a 500 ms pause before the socket is registered and
            // reported.
            if (socket != null && socket.getRemoteDevice() != null && !isBonded) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace ();
                }
            }
            else {
                Log.d ("SEBA", "AsyncBluetoothServerSocketConnector run() 3.5 Bonded");
            }
            if (socket != null) {
                try {
                    // If a connection was accepted
                    _socket = socket;

                    BluetoothSocketManager.getInstance().addSocket(_socket);
                    Log.d ("SEBA", "AsyncBluetoothServerSocketConnector run() 4");
                    Log.d ("SEBA", "AsyncBluetoothServerSocketConnector run() 5 BT DISCOVERY:" + _btDiscovery);

                    if (_btDiscovery != null) {
                        // If the remote name cannot be parsed, the host is reported with the fixed
                        // udid and name below and color 0.
                        BluetoothDeviceNameParams params = BluetoothDeviceNameParams.getBluetoothDeviceNameParams(_socket.getRemoteDevice ().getName());
                        if (params != null) {
                            _btDiscovery.didAcceptHost (params.udid, params.name, params.color, _socket.getRemoteDevice().getAddress());
                        }
                        else {
                            _btDiscovery.didAcceptHost ("ABCD", "????", 0, _socket.getRemoteDevice ().getAddress ());
                        }
                    }
                    Log.d ("SEBA", "AsyncBluetoothServerSocketConnector run() 7 CONNECTED!");
                } catch (Exception ex) {
                    ex.printStackTrace ();
                }
            }
        }
        Log.d( "SEBA", "SERVER IS SHUT DOWN!!!!!" );
    }

    /**
     * Clearing _btDiscovery stops a connection accepted during shutdown from being reported.
     * Closing the socket wakes a blocked accept(), and a null server socket is caught as
     * NullPointerException.
     */
    public void cancel () {
        _running = false;
        _btDiscovery = null;
        try {
            Log.d ("SEBA", "[SOCKET] Server BSM reset - close:" + _serverSocket);
            _serverSocket.close();
        } catch (IOException e) {
            Log.d( "SEBA", "AsyncBluetoothServerSocketConnector cancelForReals() 1 EX:" + e );
            e.printStackTrace ();
        }
        catch (NullPointerException ex) {
            Log.d ("SEBA", "AsyncBluetoothServerSocketConnector cancelForReals() 2 EX:" + ex);
            ex.printStackTrace();
        }

    }
}
