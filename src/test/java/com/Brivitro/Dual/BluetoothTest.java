/*
 * Exercises the Bluetooth multiplayer layer. Discovery turns advertised adapter names of the form
 * name:udid:… into foundHost calls. Pairing accepts incoming peers and connects to a peer whose
 * name hashes higher. DirectConnectionObject sends and reassembles length-prefixed frames, and the
 * socket pool drops sockets it cannot write to. Results are read from NativeGame's recorded calls;
 * much of the work runs on background threads, so tests wait for those calls before asserting.
 * BluetoothSocketManager is a singleton, so tearDown empties it after every test.
 */
package com.Brivitro.Dual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.Brivitro.game.NativeGame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothTest.ShadowRfcommDevice.class)
public class BluetoothTest {
    /** Robolectric hands every device one shared socket without a remote device; a device's own socket is needed here. */
    @Implements(BluetoothDevice.class)
    public static class ShadowRfcommDevice extends ShadowBluetoothDevice {
        /**
         * Robolectric fills this with the device the shadow belongs to, so each device builds a
         * socket bound to itself.
         */
        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            // ShadowBluetoothSocket.create is reached by reflection; the link tests rely on the
            // socket being bound to its device to learn the peer's address.
            return ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                    ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, realDevice));
        }
    }

    private Dual dual;
    private BluetoothAdapter adapter;
    private BluetoothDiscoveryObject discovery;

    @Before
    public void setUp() {
        // NativeGame's call log is static, so each test starts from an empty one.
        NativeGame.clear();
        dual = Robolectric.buildActivity(Dual.class).setup().get();
        adapter = dual.getDefaultAdapter();
    }

    @After
    public void tearDown() {
        if (discovery != null) {
            discovery.cleanup();
        }
        // Without this, a socket from one test would still be the connected socket, or would sit
        // in the pool, in the next test.
        BluetoothSocketManager.getInstance().setConnectedSocket(null);
        BluetoothSocketManager.getInstance().reset();
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void found(BluetoothDevice device) {
        // The ACTION_FOUND receiver runs on the main looper, so the looper is idled before the
        // test reads NativeGame.
        dual.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startDiscovery() throws InterruptedException {
        // The adapter is expected to be renamed to "Me:" plus getPersistantUniqueID() plus ":3:2";
        // the name is awaited before being asserted, and the looper is then idled to run what was
        // posted.
        discovery = new BluetoothDiscoveryObject(9, "Me", 3, 0, false);
        String name = "Me:" + MyAndroidUtilities.getPersistantUniqueID() + ":3:2";
        Poll.until(() -> name.equals(adapter.getName()));
        assertEquals(name, adapter.getName());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The peer stands for the other device, which keeps reading what this one writes. */
    private static void drain(BluetoothSocket socket) {
        // A daemon thread keeps reading the sink until end of stream or an error, so writes made
        // by the code under test do not stall and the reader cannot keep the JVM alive.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                while (sink.read(buffer) >= 0) { }
            } catch (Exception e) {
                // the test is over
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** A peer name of the form "Bob:udid:3:2" whose hash is above or below this adapter's. */
    private String peerName(boolean hashesHigher) {
        // Tries udid 0, 1, 2 and so on, and returns the first name on the requested side of the
        // adapter name's hash; an equal hash counts as not higher.
        for (int udid = 0; ; udid++) {
            String name = "Bob:" + udid + ":3:2";
            if ((name.hashCode() > adapter.getName().hashCode()) == hashesHigher) {
                return name;
            }
        }
    }

    @Test
    public void discoveryReportsParsedHostsOnceTheAdapterIsOn() throws Exception {
        startDiscovery();
        // The discoverable request for 300 seconds is made even before the radio reports that it
        // is on.
        assertTrue(Poll.until(() -> shadowOf(dual).peekNextStartedActivity() != null));
        Intent discoverable = shadowOf(dual).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        dual.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Three seconds of looper time are run, not just the pending tasks, so discovery has
        // started by the time isDiscovering is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(adapter.isDiscovering());

        // Only the structured name is reported: "Bob:1234:3:2" becomes (9L, "1234", "Bob", 3,
        // address), 9 being the id given to BluetoothDiscoveryObject, while "Phone of Ann" is
        // skipped.
        found(device("00:11:22:33:44:55", "Bob:1234:3:2"));
        found(device("00:11:22:33:44:66", "Phone of Ann"));
        List<NativeGame.Call> hosts = NativeGame.calls("foundHost");
        assertEquals(1, hosts.size());
        assertEquals(Arrays.asList(9L, "1234", "Bob", 3, "00:11:22:33:44:55"), hosts.get(0).args);
    }

    @Test
    public void pairingAcceptsAConnectingPeer() throws Exception {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        startDiscovery();

        BluetoothDevice caller = device("00:11:22:33:44:77", "Cat:77:2:2");
        // With the radio already on, the server connector appears; its server socket is reached by
        // reflection and Cat's incoming connection is simulated on it.
        assertTrue(Poll.until(() -> ReflectionHelpers.getField(discovery, "_asyncBluetoothServerSocketConnector") != null));
        Object server = ReflectionHelpers.getField(discovery, "_asyncBluetoothServerSocketConnector");
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(server, "_serverSocket");
        // deviceConnected returns the accepted socket, and draining it plays the peer reading
        // whatever is written to it.
        drain(shadowOf(serverSocket).deviceConnected(caller));
        assertTrue(Poll.until(() -> !NativeGame.calls("acceptedHost").isEmpty()));
        NativeGame.Call accepted = NativeGame.calls("acceptedHost").get(0);
        assertEquals(Arrays.asList(9L, "77", "Cat", 2, "00:11:22:33:44:77"), accepted.args);
    }

    @Test
    public void pairingConnectsToHigherHashedPeersAndRefusesOldOnes() throws Exception {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        startDiscovery();

        // A name with only three fields is refused.
        BluetoothDevice old = device("00:11:22:33:44:88", "Old:88:1");
        found(old);
        assertFalse(discovery.connectToHost(old.getAddress()));

        // Connecting to a higher-hashed peer succeeds and reports connectedToHost with the udid
        // cut from its name.
        String higher = peerName(true);
        BluetoothDevice host = device("00:11:22:33:44:99", higher);
        found(host);
        assertTrue(discovery.connectToHost(host.getAddress()));
        assertTrue(Poll.until(() -> !NativeGame.calls("connectedToHost").isEmpty()));
        NativeGame.Call connected = NativeGame.calls("connectedToHost").get(0);
        drain(BluetoothSocketManager.getInstance().getConnectedSocket());
        assertEquals(Arrays.asList(9L, higher.split(":")[1], "Bob", 3, host.getAddress()), connected.args);
    }

    @Test
    public void bluetoothLinkReadsFramesUpTo255BytesAndWritesTheHeader() throws Exception {
        adapter.setName("Me:1:0:2");
        BluetoothDevice peer = device("00:11:22:33:44:AA", "Bob:1234:3:2");
        BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        BluetoothSocketManager.getInstance().setConnectedSocket(socket);
        DirectConnectionObject link = new DirectConnectionObject(11, true);

        // Two frames back to back: bytes 0–3 give length 3 and bytes 4–6 carry "abc"; bytes 7–10
        // give length 200 and bytes 11–210 carry 'z'. The first 60 bytes hold the whole first
        // frame but only 49 of the second frame's 200 payload bytes, so the second frame must be
        // completed from the next write.
        byte[] frames = new byte[7 + 204];
        frames[0] = 3;
        frames[4] = 'a';
        frames[5] = 'b';
        frames[6] = 'c';
        frames[7] = (byte) 200;
        Arrays.fill(frames, 11, frames.length, (byte) 'z');
        shadowOf(socket).getInputStreamFeeder().write(frames, 0, 60);
        Poll.until(() -> NativeGame.calls("didReceiveData").size() >= 1);
        shadowOf(socket).getInputStreamFeeder().write(frames, 60, frames.length - 60);
        Poll.until(() -> NativeGame.calls("didReceiveData").size() >= 2);
        List<NativeGame.Call> received = NativeGame.calls("didReceiveData");
        assertEquals(2, received.size());
        assertArrayEquals("abc".getBytes(), (byte[]) received.get(0).args.get(2));
        // The fourth argument is the payload length and the second is the sender's address.
        assertEquals(200, received.get(1).args.get(3));
        assertEquals("00:11:22:33:44:AA", received.get(1).args.get(1));

        // Five payload bytes go out as nine: a header with 5 in its first byte and three zeros,
        // then the payload.
        assertTrue(link.send(new byte[] {1, 2, 3, 4, 5}, 5));
        byte[] sent = new byte[9];
        assertEquals(9, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[] {5, 0, 0, 0, 1, 2, 3, 4, 5}, sent);
        assertEquals("Me:1:0:2".hashCode() > "Bob:1234:3:2".hashCode(), link.hasPriority());

        // Once the peer's side is closed, writing fails and send returns false.
        shadowOf(socket).getOutputStreamSink().close();
        assertFalse(link.send(new byte[] {1}, 1));
    }

    @Test
    public void bluetoothLinkToAPeerWhoseNameIsNotYetKnown() throws Exception {
        // The device has no name, yet the link still reports its address after data arrives.
        BluetoothSocket socket = device("00:11:22:33:44:DD", null).createRfcommSocketToServiceRecord(UUID.randomUUID());
        BluetoothSocketManager.getInstance().setConnectedSocket(socket);
        DirectConnectionObject link = new DirectConnectionObject(12, true);

        shadowOf(socket).getInputStreamFeeder().write(new byte[] {1, 0, 0, 0, 'a'});
        assertTrue(Poll.until(() -> NativeGame.calls("didReceiveData").size() == 1));
        assertEquals("00:11:22:33:44:DD", link.getConnectedAddress());
    }

    @Test
    @Config(shadows = ShadowRadioOff.class)
    public void serverConnectorEndsWhenItCannotListen() throws Exception {
        // ShadowRadioOff makes listening throw, so the connector thread must end on its own within
        // two seconds; cancel is called anyway so a thread still retrying does not outlive the
        // test.
        AsyncBluetoothServerSocketConnector server = new AsyncBluetoothServerSocketConnector(null, adapter, "DUAL", UUID.randomUUID().toString());
        server.start();
        server.join(2000);
        boolean spinning = server.isAlive();
        server.cancel();
        assertFalse(spinning);
    }

    /** A Bluetooth radio that is off: listening fails. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowRadioOff extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            throw new IOException("Bluetooth is off");
        }
    }

    @Test
    public void readManagerDropsPooledSocketsThatCannotBeWritten() throws Exception {
        BluetoothSocket live = device("00:11:22:33:44:BB", "Bob:1:1:2").createRfcommSocketToServiceRecord(UUID.randomUUID());
        BluetoothSocket dead = device("00:11:22:33:44:CC", "Bob:2:1:2").createRfcommSocketToServiceRecord(UUID.randomUUID());
        // live has a reader while dead's sink is closed, so only writes to dead fail and the read
        // manager should drop it.
        drain(live);
        shadowOf(dead).getOutputStreamSink().close();
        BluetoothSocketManager.getInstance().addSocket(live);
        BluetoothSocketManager.getInstance().addSocket(dead);

        BluetoothSocketReadManager readManager = new BluetoothSocketReadManager();
        readManager.start();
        Poll.until(() -> !BluetoothSocketManager.getInstance().getSocketList().contains(dead));
        // Clearing _shouldRun and joining lets the manager thread end before the pool is compared.
        readManager._shouldRun = false;
        readManager.join(5000);
        assertEquals(Arrays.asList(live), BluetoothSocketManager.getInstance().getSocketList());

        // While the probe holds the list and asks for the connected socket, another thread adds one.
        BluetoothSocketManager manager = BluetoothSocketManager.getInstance();
        Thread adder = new Thread(() -> manager.addSocket(dead));
        Thread probe = new Thread(() -> {
            synchronized (manager.getSocketList()) {
                adder.start();
                // Spins until adder is blocked on a monitor or has finished; getConnectedSocket
                // then runs with the list still held, so the pair deadlocks if that call waits on
                // a lock adder took first.
                while (adder.getState() != Thread.State.BLOCKED && adder.isAlive()) {
                    Thread.yield();
                }
                manager.getConnectedSocket();
            }
        });
        // As daemons, deadlocked threads cannot keep the JVM alive; the joins give up after five
        // seconds and the final check fails instead.
        probe.setDaemon(true);
        adder.setDaemon(true);
        probe.start();
        probe.join(5000);
        adder.join(5000);
        assertFalse(probe.isAlive() || adder.isAlive());
    }
}
