/*
 * Calls the socket helper without the manager. One test sends to a plain socket by name and by
 * address, and checks that a null address or null data sends nothing. The other binds a receive
 * port and checks how much of each datagram comes back.
 */
package cn.com.beldelix.udp.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.beldelix.udp.manager.UdpManagerTest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The socket helper used directly, on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpSocketCommunicateTest
{
    private final UdpSocketCommunicate mCommunicate = new UdpSocketCommunicate(RuntimeEnvironment.getApplication());

    /**
     * Reads one datagram into a 64-byte buffer and decodes only the received length, so shorter
     * texts carry no trailing zeros.
     */
    private static String receiveText(DatagramSocket socket) throws Exception
    {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
    }

    @Test
    public void sendsByHostNameAndByAddressButNotWithoutAddressOrData() throws Exception
    {
        try (DatagramSocket target = new DatagramSocket(0))
        {
            target.setSoTimeout(5000);
            int port = target.getLocalPort();

            assertTrue(mCommunicate.sendUdpDatagramPacket("localhost", port, "by name".getBytes("UTF-8")));
            assertEquals("by name", receiveText(target));
            assertTrue(mCommunicate.sendUdpDatagramPacket(InetAddress.getLoopbackAddress(), port, "by address".getBytes("UTF-8")));
            assertEquals("by address", receiveText(target));

            // The cast picks the InetAddress overload, since a bare null would match both it and
            // the String one.
            assertFalse(mCommunicate.sendUdpDatagramPacket((InetAddress) null, port, new byte[] {1}));
            assertFalse(mCommunicate.sendUdpDatagramPacket(InetAddress.getLoopbackAddress(), port, null));
            // After the two false returns, a short timeout proves silence: any datagram arriving
            // within 300 ms fails the test.
            target.setSoTimeout(300);
            try
            {
                receiveText(target);
                throw new AssertionError("a datagram was sent");
            }
            catch (SocketTimeoutException expected)
            {
                // nothing was sent
            }
        }
    }

    @Test
    public void bindsOnlyAFreePortAndReceivesExactBytesCutTo1024AndKeepsEarlierArrays() throws Exception
    {
        try (DatagramSocket holder = new DatagramSocket(0))
        {
            // The held port is already bound, so binding it again returns false; a null context is
            // enough for binding.
            assertFalse(new UdpSocketCommunicate(null).bindReceivePort(holder.getLocalPort()));
        }
        int port = UdpManagerTest.freePort();
        assertTrue(mCommunicate.bindReceivePort(port));
        byte[] small = "hello".getBytes("UTF-8");
        // 1500 bytes exceeds the helper's 1024-byte receive size, so the excess must be dropped.
        byte[] large = new byte[1500];
        Arrays.fill(large, (byte) 7);
        try (DatagramSocket sender = new DatagramSocket())
        {
            sender.send(new DatagramPacket(small, small.length, InetAddress.getLoopbackAddress(), port));
            sender.send(new DatagramPacket(large, large.length, InetAddress.getLoopbackAddress(), port));
        }

        byte[] first = mCommunicate.receiveDatagramPacket();
        assertArrayEquals(small, first);
        byte[] second = mCommunicate.receiveDatagramPacket();
        assertArrayEquals(Arrays.copyOf(large, 1024), second);
        // Checking first again after the second receive shows the helper returns a new array each
        // time rather than reusing one buffer.
        assertArrayEquals(small, first);
    }
}
