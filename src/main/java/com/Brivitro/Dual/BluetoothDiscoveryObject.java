/*
 * Finds nearby Bluetooth peers running the same app, connects to one, and reports each step to
 * native code through the `_cppPointer` handle. The constructor starts a delayed setup runnable on
 * its own thread. `setup()` registers a broadcast receiver and asks the user to make the device
 * discoverable, and `setupBluetooth()` then starts discovery, a server socket listener and a
 * socket read manager. Found peers go into `_bluetoothDevices` and, across instances, into the
 * static recent-device list. `connectToHost` and the connector callbacks drive the connection, and
 * `cleanup()` tears everything down and turns later callbacks into no-ops.
 */
package com.Brivitro.Dual;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BluetoothDiscoveryObject {
    private static final int REQUEST_ENABLE_BT = 3;
    private BluetoothAdapter mBtAdapter;
    private AsyncBluetoothServerSocketConnector _asyncBluetoothServerSocketConnector = null;
    /**
     * Peers seen in this session, kept without duplicates by `contains` checks; `findDevice` and
     * `connectToHost` look addresses up here. The list is created in `setup()`, so lookups before
     * setup has run have no list to search.
     */
    private ArrayList<BluetoothDevice> _bluetoothDevices;
    private Thread _bluetoothSocketThread;
    private Thread _bluetoothServerSocketThread;
    private AsyncBluetoothSocketConnector _asyncBluetoothSocketConnector = null;
    /**
     * The same UUID and service name are handed to both the server and the client connector, so
     * both ends of a link must use identical values or the client cannot reach the listener.
     */
    private String MY_UUID = "98313522-aa4e-11e4-89d3-123b93f75cba";
    private String MY_NAME = "DUAL";
    /**
     * Opaque handle supplied by the constructor and passed unchanged as the first argument of
     * every native callback.
     */
    private long _cppPointer;
    /**
     * `setup()` sets this before anything that can throw, so `cleanup()` still cancels discovery,
     * unregisters the receiver and resets sockets after a partly failed setup.
     */
    private boolean _setup = false;
    /**
     * One-time guard so that `setupBluetooth()` creates the server connector and the read manager
     * at most once, even if both `setup()` and an adapter "on" broadcast call it.
     */
    private boolean _setupBluetooth = false;
    private String _name;
    private String _uId;
    private int _colorIndex;
    /**
     * Starts as an empty string, and `connectReleased()` sets it to null, so callers of
     * `getConnectingAddress` can see either value when no connection is in progress.
     */
    private String _connectingAddress = "";
    /**
     * Once `connectToHost` sets this, `startDiscovery` returns immediately; nothing shown here
     * clears it again.
     */
    private boolean _isConnecting = false;
    /**
     * Static, so the last peer linked through `didConnectToHost` or `didAcceptHost` outlives this
     * object and is re-offered by `startDiscovery` in later instances.
     */
    private static BluetoothDevice lastConnectedDevice;
    private BluetoothSocketReadManager _bsrm;
    private DelayedBluetoothSetup _delayedBluetoothSetup = null;
    /**
     * Static and created once by the first constructor, so recent peers carry over between
     * discovery sessions until they expire in `addRecentDevices`.
     */
    private static ArrayList<RecentDevice> recentDevices;
    private final float kRecentDeviceTimeout = 120; //The time out for recent devices to still appear... 2 minutes
    private boolean _showPairedDevices = false;
    private boolean _hasCleanedUp = false;
    /**
     * Implemented natively; each receives the peer's parsed id, name and color plus its Bluetooth
     * address.
     */
    public native void foundHost(long cppPointer, String udid, String name, int color, String address);
    public native void connectedToHost(long cppPointer, String udid, String name, int color, String address);
    public native void acceptedHost(long cppPointer, String udid, String name, int color, String address);
    public native void lostHost(long cppPointer, String udid, String name, int color, String address);

    /**
     * Pairs a device with the time, in seconds as a double, at which it was last seen or
     * connected, so stale peers can be dropped.
     */
    public class RecentDevice {
        private double _time = 0.0;
        public BluetoothDevice btDevice;

        public RecentDevice(BluetoothDevice btDevice) {
            this.btDevice = btDevice;
            this._time = System.currentTimeMillis() / 1000.0;
        }

        public double getTimeSinceRefreshed() {
            // Elapsed seconds since the last refresh; for example, a stamp of 1000.0 read at
            // 1130.5 gives 130.5, which exceeds the 120-second limit.
            return System.currentTimeMillis() / 1000.0 - this._time;
        }

        public void updateTime() {
            this._time = System.currentTimeMillis() / 1000.0;
        }
    }

    /**
     * `nameHash` becomes the color index sent in the adapter name, while `udidHash` is not used;
     * the id instead comes from `MyAndroidUtilities`.
     */
    public BluetoothDiscoveryObject(long cppPointer, String nameForDevice, int nameHash, int udidHash, boolean showPairedDevices) {
        Log.d("BTDISC","BluetoothDiscoveryObject () 1");
        _cppPointer = cppPointer;
        _showPairedDevices = showPairedDevices;
        if (recentDevices == null) {
            recentDevices = new ArrayList<RecentDevice>();
        }
        _name = nameForDevice;
        _uId = MyAndroidUtilities.getPersistantUniqueID();
        _colorIndex = nameHash;
        // Assumes the cocos2d context is the `Dual` activity; the location permission check runs
        // before any Bluetooth work starts.
        Dual ctx = (Dual) Cocos2dxActivity.getContext();
        ctx.checkMyLocationPermission();
        // Setup is deferred to a separate thread through this runnable; `cleanup()` cancels it, so
        // a cleanup that comes early can stop it before it acts.
        this._delayedBluetoothSetup = new DelayedBluetoothSetup(1, this);
        Thread delayThread = new Thread(this._delayedBluetoothSetup);
        delayThread.start();

    }

    public void setup() {
        // Set first so that `cleanup()` knows teardown is needed even if a later step throws.
        this._setup = true;
        Dual ctx = (Dual)Cocos2dxActivity.getContext();
        try {
            Log.d("BTDISC","BluetoothDiscoveryObject () 2");
            _bluetoothDevices = new ArrayList<BluetoothDevice>();
            Log.d("BTDISC","BluetoothDiscoveryObject () 3 GlobalSocket:" + BluetoothSocketManager.getInstance().getConnectedSocket());
            // Clears any socket left connected from an earlier session before new connections are
            // made.
            BluetoothSocketManager.getInstance().setConnectedSocket(null);
            BluetoothSocketManager.getInstance().getOpenSocketCount();
            // The receiver is subscribed to found-device and adapter-state broadcasts only.
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            Log.d("BTDISC", "[BT REG] register: " + mReceiver);
            Cocos2dxActivity.getContext().registerReceiver(mReceiver, filter);
            // Kept separately so that `cleanup()` unregisters exactly what was registered and can
            // clear it to avoid a second unregister.
            _registeredReceiver = mReceiver;
            mBtAdapter = ctx.getDefaultAdapter();
            setAdapterName();
            ctx.setBluetoothDiscoveryObject(this);

            // Android's discoverable request takes its duration in seconds, so this asks for 300
            // seconds of visibility; it is skipped when the device is already connectable and
            // discoverable.
            if (mBtAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                // Ensure this device is discoverable by others
                Log.d("BTDISC","BluetoothDiscoveryObject () 4");
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                Log.d("BTDISC","BluetoothDiscoveryObject () 5");
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                Log.d("BTDISC","BluetoothDiscoveryObject () 6");
                Cocos2dxActivity.getContext().startActivity(discoverableIntent);
                Log.d("BTDISC","BluetoothDiscoveryObject () 7");
            }
            Log.d("BTDISC","SETUP 1");
            // If the adapter is off, setup stops here and the receiver's `STATE_ON` branch calls
            // `setupBluetooth()` once the user turns Bluetooth on.
            if (this.mBtAdapter.isEnabled()) {
                this.setupBluetooth();
            }
            Log.d("BTDISC","SETUP 2");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers every bonded device through `addDevice`, which drops those whose names do not parse
     * as this app's peers.
     */
    private void addPairedDevices() {
        Set<BluetoothDevice> pairedDevices = this.mBtAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                addDevice(device);
            }
        }
    }

    private void addRecentDevices() {
        if (recentDevices != null) {
            Iterator<RecentDevice> recentIterator = recentDevices.iterator();
            while(recentIterator.hasNext()) {
                RecentDevice dev = recentIterator.next();
                // Expired entries are pruned lazily here rather than on a timer: a device
                // refreshed 100 seconds ago is re-offered, while one refreshed 130 seconds ago is
                // removed.
                if (dev.getTimeSinceRefreshed() > kRecentDeviceTimeout) {
                    recentIterator.remove();
                } else {
                    addDevice(dev.btDevice);
                }
            }
        }
    }

    /**
     * There is no break, so every entry matching the device has its time refreshed; a new entry is
     * added only when none matched.
     */
    private void addToRecentDevices(BluetoothDevice device) {
        boolean foundDevice = false;
        for (RecentDevice dev : recentDevices) {
            if (dev.btDevice.equals(device)) {
                dev.updateTime();
                foundDevice = true;
            }
        }
        if (!foundDevice) {
            recentDevices.add(new RecentDevice(device));
        }
    }

    /**
     * Only devices whose names parse into peer parameters are reported, and `foundHost` fires only
     * the first time a device enters `_bluetoothDevices`, so repeat calls just log.
     */
    private void addDevice(BluetoothDevice device) {
        BluetoothDeviceNameParams nameParams = BluetoothDeviceNameParams.getBluetoothDeviceNameParams(device.getName());
        if (nameParams != null) {
                if (!_bluetoothDevices.contains(device)) {
                    Log.d("BTDISC", "BluetoothDiscoveryObject onReceive() 6");
                    foundHost(_cppPointer, nameParams.udid, nameParams.name, nameParams.color, device.getAddress());
                    Log.d("BTDISC", "BluetoothDiscoveryObject onReceive() 7");
                    _bluetoothDevices.add(device);
                }
                Log.d("BTDISC", "BluetoothDiscoveryObject onReceive() 8 FOUND:" + nameParams.name + " : " + nameParams.udid + " : " + nameParams.color);
        }
    }

    /**
     * Runs on the main thread for each registered broadcast and feeds discovery results and
     * adapter state changes back into this object.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BTDISC","BluetoothDiscoveryObject onReceive() 1");
            String action = intent.getAction();
            Log.d("BTDISC","BluetoothDiscoveryObject onReceive() 2");
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.d("BTDISC","BluetoothDiscoveryObject onReceive() 3 ACTION_FOUND");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                try {
                    if (device != null) {
                        Log.d("BTDISC", "BluetoothDiscoveryObject onReceive() 4 Address:" + device.getAddress());
                        String deviceName = device.getName();
                        if (deviceName != null) {
                            Log.d("BTDISC", "BluetoothDiscoveryObject onReceive() 4.5 Name:" + deviceName);
                            BluetoothDeviceNameParams nameParams = BluetoothDeviceNameParams.getBluetoothDeviceNameParams(deviceName);
                            if (nameParams != null) {
                                // Unlike `addDevice`, this reports `foundHost` on every broadcast
                                // for a matching device, even when it is already listed, and also
                                // refreshes its recent-device time.
                                BluetoothDiscoveryObject.this.foundHost(_cppPointer, nameParams.udid, nameParams.name, nameParams.color, device.getAddress());
                                if (!_bluetoothDevices.contains(device)) {
                                    _bluetoothDevices.add(device);
                                }
                                BluetoothDiscoveryObject.this.addToRecentDevices(device);
                            }
                        }
                    } else {
                        Log.d("BTDISC","BluetoothDiscoveryObject onReceive() 8.2 DEVICE NULL");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.d("BTDISC","DISCOVERY STARTED");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d("BTDISC","FINISHED DISCOVERY");
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Missing extras default to `ERROR`, which fails the comparisons below, so nothing
                // is set up.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
                final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,BluetoothAdapter.ERROR);
                Log.d("BTDISC","BluetoothDiscoveryObject onReceive() 10.1 STATE:" + state + " PSTATE:" + prevState);
                // Reacts only to a transition into `STATE_ON` from another state, which is how
                // setup resumes after Bluetooth is switched on.
                if (prevState != BluetoothAdapter.STATE_ON) {
                    if (state == BluetoothAdapter.STATE_ON) {
                        Log.d("BTDISC","BluetoothDiscoveryObject onReceive() 10.2");
                        BluetoothDiscoveryObject.this.setupBluetooth();
                    }
                }
                Log.d("BTDISC","BluetoothDiscoveryObject onReceive() 10.3");
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                // Bond changes are only logged; they do not affect the device lists or
                // connections.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    Log.d("BTDISC","BONDING!!");
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED){
                    Log.d("BTDISC","BONDED!!");
                }

            }
            Log.d("BTDISC","BluetoothDiscoveryObject onReceive() 11");
        }
    };

    /**
     * Restarts discovery and immediately re-offers known peers, so the list is populated before
     * new scan results arrive.
     */
    private void startDiscovery() {
        if (this._isConnecting) {
            return;
        }

        if (mBtAdapter == null) {
            Log.d("BTDISC","BluetoothDiscoveryObject () 8 BluetoothAdapter is null");

        } else {
            try {
                // Any scan in progress is cancelled first; the restart is posted 2000 ms later on
                // the main looper and runs only if the adapter is still present and not already
                // discovering.
                mBtAdapter.cancelDiscovery();
                Log.d("Bluetooth", "Discovery canceled.");
            } catch (Exception e) {
                e.printStackTrace();
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    Log.d("Bluetooth", "Discovery trying to start again.");
                    if (mBtAdapter != null && !mBtAdapter.isDiscovering()) {
                        mBtAdapter.startDiscovery();
                        Log.d("Bluetooth", "Discovery started again.");
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }, 2000);

            // The last connected peer is re-added on each call, so it shows up without waiting for
            // a scan.
            if (lastConnectedDevice != null) {
                addDevice(lastConnectedDevice);
            }
            // Either bonded devices or recent, unexpired peers are offered, never both.
            if (_showPairedDevices) {
                addPairedDevices();
            } else {
                addRecentDevices();
            }


        }
    }

    /**
     * Idempotent through `_setupBluetooth`; it renames the adapter before starting discovery so
     * peers see this device's current identity.
     */
    private void setupBluetooth() {
        if (!this._setupBluetooth) {
                setAdapterName();
                startDiscovery();
                _setupBluetooth = true;
                // The server listener runs on its own thread so that incoming connections can be
                // accepted while discovery and the UI continue.
                _asyncBluetoothServerSocketConnector = new AsyncBluetoothServerSocketConnector(this, mBtAdapter, MY_NAME, MY_UUID);
                Log.d("BTDISC","BluetoothDiscoveryObject () 10");
                _bluetoothServerSocketThread = new Thread(_asyncBluetoothServerSocketConnector);
                _bluetoothServerSocketThread.start();
                Log.d("BTDISC","BluetoothDiscoveryObject () 11");
                // The read manager is stopped in `cleanup()` by clearing its `_shouldRun` flag.
                this._bsrm = new BluetoothSocketReadManager();
                this._bsrm.start();
        }
    }

    public void setAdapterName() {
        try {
            if (mBtAdapter != null) {
                // Builds a colon-separated name, for example "Player:abc:5:2" for color 5; the
                // fixed last field matches the minimum peer version that `connectToHost` accepts.
                String myName = this._name + ":" + this._uId + ":" + Integer.toString(this._colorIndex) + ":2";
                Log.d("BTDISC","BluetoothDiscoveryObject () 9 ID AND NAME: " + myName);
                mBtAdapter.setName(myName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until `setup()` registers the receiver, and reset to null after it is unregistered.
     */
    private BroadcastReceiver _registeredReceiver = null;
    /**
     * Marks the object as cleaned up first, so connector callbacks arriving during or after
     * teardown return early.
     */
    public void cleanup() {
        this._hasCleanedUp = true;
        Dual ctx = (Dual)Cocos2dxActivity.getContext();
        if (ctx != null) {
            ctx.setBluetoothDiscoveryObject(null);
        }
        if (this._bsrm != null) {
            this._bsrm._shouldRun = false;
        }

        if (this._delayedBluetoothSetup != null) {
            this._delayedBluetoothSetup.cancel();
        }
        // Receiver, discovery and socket teardown run only when `setup()` was reached, because
        // before that nothing was registered or started.
        if (this._setup) {
            Log.d("BTDISC", "BluetoothDiscoveryObject cleanup() 2");
            try {
                if (mBtAdapter != null) {
                    Log.d("BTDISC", "BluetoothDiscoveryObject cleanup() 1");
                    mBtAdapter.cancelDiscovery();
                }
                if (_registeredReceiver != null) {
                    Log.d("BTDISC", "[BT REG] un-register: " + _registeredReceiver);
                    // Unregistering a receiver that is not registered throws
                    // `IllegalArgumentException`, which the surrounding catch absorbs.
                    Cocos2dxActivity.getContext().unregisterReceiver(_registeredReceiver);
                    _registeredReceiver = null;
                }
            } catch (Exception e) {
                Log.d("BTDISC", "BluetoothDiscoveryObject cleanup() 2.5");
                e.printStackTrace();
            }
            Log.d("BTDISC", "BluetoothDiscoveryObject cleanup() 3");
            if (_asyncBluetoothServerSocketConnector != null) {
                Log.d("BTDISC", "BluetoothDiscoveryObject cleanup() 3.1");
                _asyncBluetoothServerSocketConnector.cancel();
                _asyncBluetoothServerSocketConnector = null;
                Log.d("BTDISC", "BluetoothDiscoveryObject cleanup() 3.2");
            }
            if (_asyncBluetoothSocketConnector != null) {
                Log.d("BTDISC", "BluetoothDiscoveryObject cleanup() 3.3");
                _asyncBluetoothSocketConnector.cancel();
                _asyncBluetoothSocketConnector = null;
                Log.d("BTDISC", "BluetoothDiscoveryObject cleanup() 3.4");
            }
            Log.d("BTDISC", "BluetoothDiscoveryObject cleanup() 4");
            // Resets the shared socket manager after both connectors are cancelled, so no
            // connector can hand it a new socket afterward.
            BluetoothSocketManager.getInstance().reset();
            Log.d("BTDISC", "BluetoothDiscoveryObject cleanup() 5");
        }
    }

    /**
     * Each call cancels the old client connector and starts a new one against the same device, so
     * attempts continue until a connection succeeds or `cleanup()` has run.
     */
    public void onSocketConnectorFailed(BluetoothDevice device) {
        if (this._hasCleanedUp) {
            return;
        }
        Log.d("BTDISC","FAILED CONNECTING!!");
        if (_asyncBluetoothSocketConnector != null) {
            Log.d("BTDISC","BluetoothDiscoveryObject connectToHost() 5 IN CANCEL PREVIOUS SOCKET");
            _asyncBluetoothSocketConnector.cancel();
            _asyncBluetoothSocketConnector = null;
        }
        Log.d("BTDISC","BluetoothDiscoveryObject connectToHost() 6 AFTER CANCEL PREVIOUS SOCKET");
        _asyncBluetoothSocketConnector = new AsyncBluetoothSocketConnector(this, mBtAdapter, device, MY_UUID);

        _bluetoothSocketThread = new Thread(_asyncBluetoothSocketConnector);
        _bluetoothSocketThread.start();
    }

    /**
     * The peer is stored as last-connected and refreshed in the recent list only if it was
     * discovered this session; the native callback fires either way.
     */
    public void didConnectToHost(String udid, String name, int color, String address) {
        if (this._hasCleanedUp) {
            return;
        }
        BluetoothDevice device = this.findDevice(address);
        if (device != null) {
            lastConnectedDevice = device;
            this.addToRecentDevices(device);
        }


        Log.d("BTDISC", "BluetoothDiscoveryObject didConnectToHost() 1");
        this.connectedToHost(this._cppPointer, udid, name, color, address);
        // The client connector is dropped once connected, and discovery is stopped because
        // scanning is not needed while a link is active.
        if (_asyncBluetoothSocketConnector != null) {
            _asyncBluetoothSocketConnector.cancel();
            _asyncBluetoothSocketConnector = null;
        }
        try {
            this.mBtAdapter.cancelDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors `didConnectToHost` but reports through `acceptedHost`, and likewise cancels any
     * pending client connector and discovery.
     */
    public void didAcceptHost(String udid, String name, int color, String address) {
        if (this._hasCleanedUp) {
            return;
        }
        BluetoothDevice device = this.findDevice(address);
        if (device != null) {
            lastConnectedDevice = device;
            this.addToRecentDevices(device);
        }


        Log.d("BTDISC", "BluetoothDiscoveryObject didAcceptHost() 1");
        this.acceptedHost(this._cppPointer, udid, name, color, address);
        if (_asyncBluetoothSocketConnector != null) {
            _asyncBluetoothSocketConnector.cancel();
            _asyncBluetoothSocketConnector = null;
        }
        try {
            this.mBtAdapter.cancelDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive address match over this session's devices; returns null when the address
     * was never discovered.
     */
    private BluetoothDevice findDevice(String address) {
        for (BluetoothDevice device : this._bluetoothDevices) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Returns false only for a peer whose parsed version is below 2, or when an exception is
     * thrown, for example from a device with a null name. An address not in the list still returns
     * true without connecting.
     */
    public boolean connectToHost(String address) {
        try {
            this.mBtAdapter.cancelDiscovery();

            this._isConnecting = true;
            this._connectingAddress = address;
            // The address is published to the shared socket manager before any connector starts.
            BluetoothSocketManager.getInstance().setConnectingAddress(_connectingAddress);
            Log.d("BTDISC", "CONNECT SET Z1" + address);
            Log.d("BTDISC", "BluetoothDiscoveryObject connectToHost() 1");
            Iterator<BluetoothDevice> deviceIter = this._bluetoothDevices.iterator();
            while (deviceIter.hasNext()) {
                BluetoothDevice device = deviceIter.next();
                if (device.getAddress().equalsIgnoreCase(address)) {
                    BluetoothDeviceNameParams nameParams = BluetoothDeviceNameParams.getBluetoothDeviceNameParams(device.getName());
                    if (nameParams != null) {
                        // A name that fails to parse skips this version check and falls through to
                        // the hash comparison.
                        if (nameParams.version < 2) {
                            // Dual version is below 2.
                            return false;
                        }
                    }
                    // Only the side whose adapter name hashes lower opens the client socket.
                    if (device.getName().hashCode() > mBtAdapter.getName().hashCode()) {
                        Log.d("BTDISC","BluetoothDiscoveryObject connectToHost() 3 FOUND DEVICE CONNECTING SOCKET");
                        // This side will dial out, so its own server listener is stopped. When the
                        // comparison fails, nothing is started and the server listener stays up to
                        // accept the peer.
                        if (_asyncBluetoothServerSocketConnector != null) {
                            Log.d("BTDISC","BluetoothDiscoveryObject cleanup() 3.1");
                            _asyncBluetoothServerSocketConnector.cancel();
                            _asyncBluetoothServerSocketConnector = null;
                            Log.d("BTDISC","BluetoothDiscoveryObject cleanup() 3.2");
                        }
                        Log.d("BTDISC","BluetoothDiscoveryObject connectToHost() 4 BEFORE CANCEL PREVIOUS SOCKET");
                        if (_asyncBluetoothSocketConnector != null) {
                            Log.d("BTDISC","BluetoothDiscoveryObject connectToHost() 5 IN CANCEL PREVIOUS SOCKET");
                            _asyncBluetoothSocketConnector.cancel();
                            _asyncBluetoothSocketConnector = null;
                        }
                        Log.d("BTDISC","BluetoothDiscoveryObject connectToHost() 6 AFTER CANCEL PREVIOUS SOCKET");
                        _asyncBluetoothSocketConnector = new AsyncBluetoothSocketConnector(this, mBtAdapter, device, MY_UUID);
                        _bluetoothSocketThread = new Thread(_asyncBluetoothSocketConnector);
                        _bluetoothSocketThread.start();
                        Log.d("BTDISC", "BluetoothDiscoveryObject connectToHost() 7");

                    }
                    // Stops at the first address match, so at most one connector is started per
                    // call.
                    break;
                }
            }
            Log.d("BTDISC", "BluetoothDiscoveryObject connectToHost() 8");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears the in-progress address here and in the socket manager; `getConnectingAddress`
     * returns null afterward.
     */
    public void connectReleased() {
        Log.d("BTDISC", "CONNECT RELEASED Z1" + this._connectingAddress);
        this._connectingAddress = null;
        BluetoothSocketManager.getInstance().setConnectingAddress(_connectingAddress);
    }

    public String getConnectingAddress() {
        Log.d("BTDISC", "GET CONNECT ADDRESS Z1" + this._connectingAddress);
        return _connectingAddress;
    }

    /**
     * True if any non-null socket held by the socket manager has a remote device with this
     * address, ignoring case.
     */
    public boolean hasConnectedAddress(String address) {
        for (BluetoothSocket gs : BluetoothSocketManager.getInstance().getSocketList()) {
            if (gs != null) {
                if (gs.getRemoteDevice().getAddress().equalsIgnoreCase(address)) {
                    return true;
                }
            }
        }
        return false;
    }
}
