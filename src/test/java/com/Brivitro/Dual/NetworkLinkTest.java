package com.Brivitro.Dual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.Brivitro.game.NativeGame;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkLinkTest {
    @Before
    public void setUp() {
        // The record is static and outlives a test, so it is emptied first; the exact counts in
        // assertReceived depend on starting from zero.
        NativeGame.clear();
        Robolectric.buildActivity(Dual.class).setup();
    }

    /** Waits for the received payloads, as text, to be exactly these. */
    private static void assertReceived(String... payloads) throws InterruptedException {
        // Waits for at least the expected count, and the equality check below catches extra calls;
        // if Poll gives up after ten seconds, a shortfall fails there too.
        Poll.until(() -> NativeGame.calls("didReceiveData").size() >= payloads.length);
        List<NativeGame.Call> calls = NativeGame.calls("didReceiveData");
        assertEquals(payloads.length, calls.size());
        for (int i = 0; i < payloads.length; i++) {
            // Argument 1 is the sender address and argument 2 the copied payload; callers check
            // argument 0, the receiver's number, themselves.
            assertEquals("127.0.0.1", calls.get(i).args.get(1));
            assertArrayEquals(payloads[i].getBytes(), (byte[]) calls.get(i).args.get(2));
        }
    }

    @Test
    public void directUdpLinkCarriesDatagramsAndSurvivesReconnect() throws Exception {
        DirectConnectionObject a = new DirectConnectionObject(21, false);
        DirectConnectionObject b = new DirectConnectionObject(22, false);
        try {
            // Each end dials the other's port, so both objects must exist before either connects.
            a.connectToHost(b.getPort(), "127.0.0.1");
            b.connectToHost(a.getPort(), "127.0.0.1");
            assertTrue(Poll.until(() -> a.isConnectedToHost() && b.isConnectedToHost()));
            // The end with the higher local port holds priority, so ports 50001 for a and 50000
            // for b give a the priority, and exactly one end has it.
            assertEquals(a.getPort() > b.getPort(), a.hasPriority());
            assertNotEquals(a.hasPriority(), b.hasPriority());

            assertTrue(a.send("hello".getBytes(), 5));
            assertReceived("hello");
            // The call carries 22, b's number, because b received the datagram that a sent.
            assertEquals(22L, NativeGame.calls("didReceiveData").get(0).args.get(0));

            b.disconnect(false);
            Thread.sleep(2000);
            assertFalse(b.send("lost".getBytes(), 4));
            b.reconnect();
            Thread.sleep(200); // the idle loop reopens the socket at once, then dials again
            assertTrue(Poll.until(() -> b.isConnectedToHost()));
            int port = b.getPort();
            assertTrue(b.send("back".getBytes(), 4));
            assertReceived("hello", "back");
            // After the reconnect, b must still be on the port it reopened with.
            assertEquals(port, b.getPort());
        } finally {
            a.cleanup();
            b.cleanup();
        }
    }

    @Test
    public void broadcastLinksShareAPortAndReceiveOnlyWhileEnabled() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system, and the probe is closed before both
        // broadcast links bind that port.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        BroadcastConnectionObject a = new BroadcastConnectionObject(31, port, "127.0.0.1");
        BroadcastConnectionObject b = new BroadcastConnectionObject(32, port, "127.0.0.1");
        try {
            assertTrue(a.send("hi".getBytes(), 2));
            // Both links share the port, yet exactly one call is expected per send.
            assertReceived("hi");

            a.enableReceiving(false);
            b.enableReceiving(false);
            Thread.sleep(2000);
            assertTrue(a.send("later".getBytes(), 5, "127.0.0.1"));
            Thread.sleep(500);
            // Half a second after the send, nothing new is recorded while receiving is off; the
            // datagram only arrives once both links enable receiving again.
            assertReceived("hi");
            a.enableReceiving(true);
            b.enableReceiving(true);
            assertReceived("hi", "later");

            a.disconnect(true);
            Thread.sleep(2000);
            assertFalse(a.send("lost".getBytes(), 4));
            a.reconnect();
            Thread.sleep(1000);
            assertTrue(a.send("again".getBytes(), 5));
            assertReceived("hi", "later", "again");
        } finally {
            a.cleanup();
            b.cleanup();
        }
    }

    @Test
    public void tcpSocketsExchangeFramedMessages() throws Exception {
        AsyncSocket a = new AsyncSocket(new NetworkConnectionObject(41));
        AsyncSocket b = new AsyncSocket(new NetworkConnectionObject(42));
        new Thread(a).start();
        new Thread(b).start();
        try {
            assertTrue(a.connectToHost(b.getPort(), "127.0.0.1"));
            assertTrue(b.connectToHost(a.getPort(), "127.0.0.1"));
            // A second connect to the same peer reports false.
            assertFalse(a.connectToHost(b.getPort(), "127.0.0.1"));

            assertTrue(a.send("ping".getBytes(), 4));
            assertReceived("ping");
            assertTrue(b.send("pong".getBytes(), 4));
            assertReceived("ping", "pong");
            // Calls carry the receiver's number: b (42) gets ping and a (41) gets pong.
            assertEquals(42L, NativeGame.calls("didReceiveData").get(0).args.get(0));
            assertEquals(41L, NativeGame.calls("didReceiveData").get(1).args.get(0));
        } finally {
            a.cleanup();
            b.cleanup();
        }
    }

    @Test
    public void tcpSocketJoinsSplitFramesAndAcceptsAgainAfterAReset() throws Exception {
        AsyncSocket a = new AsyncSocket(new NetworkConnectionObject(43));
        new Thread(a).start();
        try (ServerSocket peer = new ServerSocket(0)) {
            assertTrue(a.connectToHost(peer.getLocalPort(), "127.0.0.1"));
            Socket first = new Socket("127.0.0.1", a.getPort());
            // A frame is a 4-byte little-endian length and then the payload. Here 3,0,0,0
            // announces three bytes, but only 'a' follows before the pause.
            first.getOutputStream().write(new byte[] {3, 0, 0, 0, 'a'});
            Thread.sleep(300);
            // 'b','c' complete the first frame, and the same write carries a whole second frame of
            // length 1, 'd'. Together the two writes check a split frame and two frames in one
            // read, giving abc and then d.
            first.getOutputStream().write(new byte[] {'b', 'c', 1, 0, 0, 0, 'd'});
            assertReceived("abc", "d");

            // Linger 0 makes close send a TCP reset instead of a normal close, and a must still
            // accept the second connection afterwards.
            first.setSoLinger(true, 0);
            first.close();
            try (Socket second = new Socket("127.0.0.1", a.getPort())) {
                second.getOutputStream().write(new byte[] {1, 0, 0, 0, 'e'});
                assertReceived("abc", "d", "e");
            }
        } finally {
            a.cleanup();
        }
    }
}
