/*
 * Drives the manager on loopback: setUp binds the shared receive port once with a static listener
 * that records each datagram and its thread, and tests send from throwaway sockets and turn the
 * main Looper until enough arrive. They then check order, thread, log text and outgoing sends. The
 * recorded lists are cleared for each test, but the binding is not.
 */
package cn.com.beldelix.udp.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.beldelix.udp.listener.OnUdpReceiveListener;
import cn.com.beldelix.udp.udp.UdpData;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The manager's jobs on loopback. Its receive socket binds once per process, so every test here
 * shares one receive port and one listener.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpManagerTest
{
    /**
     * Zero means the receive port is not yet bound; setUp sets it once and never resets it.
     */
    private static int sReceivePort = 0;
    private static final List<byte[]> sReceived = new ArrayList<>();
    private static final List<Thread> sListenerThreads = new ArrayList<>();
    private static final OnUdpReceiveListener sListener = new OnUdpReceiveListener()
    {
        @Override
        public void onReceiveResult(byte[] data)
        {
            sReceived.add(data);
            sListenerThreads.add(Thread.currentThread());
        }
    };

    private UdpManager mUdpManager;

    @Before
    public void setUp() throws Exception
    {
        mUdpManager = UdpManager.getInstance(RuntimeEnvironment.getApplication());
        sReceived.clear();
        sListenerThreads.clear();
        // Binding only on first use keeps every test on the port the manager already holds.
        if (sReceivePort == 0)
        {
            sReceivePort = freePort();
            mUdpManager.startUdpReceive(sReceivePort, sListener);
        }
    }

    /** A UDP port that was free a moment ago. */
    public static int freePort() throws Exception
    {
        // Binding port 0 lets the system pick a free port; the socket closes on return, so another
        // process could take the port before it is used.
        try (DatagramSocket socket = new DatagramSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private void sendToReceivePort(byte[] data) throws Exception
    {
        try (DatagramSocket socket = new DatagramSocket())
        {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), sReceivePort));
        }
    }

    /** Turns the main Looper until the listener has had count datagrams, or five seconds pass. */
    private void awaitReceived(int count) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        // Checking the count before the time lets a fast delivery end the wait early; the assert
        // after the loop fails if the five seconds ran out first.
        while (sReceived.size() < count && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, sReceived.size());
    }

    @Test
    public void receivedDatagramsReachTheListenerInOrderOnTheMainThread() throws Exception
    {
        sendToReceivePort("first".getBytes("UTF-8"));
        sendToReceivePort("2nd".getBytes("UTF-8"));

        awaitReceived(2);
        assertArrayEquals("first".getBytes("UTF-8"), sReceived.get(0));
        assertArrayEquals("2nd".getBytes("UTF-8"), sReceived.get(1));
        assertEquals(Looper.getMainLooper().getThread(), sListenerThreads.get(0));
        assertEquals(sListenerThreads.get(0), sListenerThreads.get(1));
    }

    @Test
    public void startingReceiveAgainReturnsAtOnceWithoutASecondReceiveThread() throws Exception
    {
        // Calling from a separate thread with a join timeout lets the test fail instead of hanging
        // if a second start blocks.
        Thread start = new Thread(() -> mUdpManager.startUdpReceive(sReceivePort, sListener));
        start.start();
        start.join(2000);
        assertFalse(start.isAlive());

        int receiveThreads = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            // Counting by thread name relies on the manager naming its receive thread
            // AcceptThread; exactly one must exist after two starts.
            receiveThreads += thread.getName().equals("AcceptThread") ? 1 : 0;
        }
        assertEquals(1, receiveThreads);
    }

    @Test
    public void eachReceivedDatagramIsLoggedAsHex() throws Exception
    {
        sendToReceivePort(new byte[] {'h', 'i', (byte) 0xA5});

        awaitReceived(1);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UdpManager"))
        {
            // The expected text joins the log prefix to HexUtils output: h is 68, i is 69 and 0xA5
            // stays A5.
            logged |= item.msg.equals("accept udp data :6869A5");
        }
        assertTrue(logged);
    }

    @Test
    public void sendUpdDataDeliversItsBytesFromAnotherPort() throws Exception
    {
        // Binding the target to loopback with a five-second timeout makes a lost send fail the
        // test rather than block it.
        try (DatagramSocket target = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            target.setSoTimeout(5000);
            UdpData udpData = new UdpData();
            udpData.inetAddress = InetAddress.getLoopbackAddress();
            udpData.port = target.getLocalPort();
            udpData.data = "ping".getBytes("UTF-8");

            mUdpManager.sendUpdData(udpData);

            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            target.receive(packet);
            assertEquals("ping", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
            // A different source port shows the send went out on a socket other than the receive
            // one.
            assertNotEquals(sReceivePort, packet.getPort());
        }
    }
}
