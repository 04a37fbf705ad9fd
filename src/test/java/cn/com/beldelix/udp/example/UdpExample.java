/*
 * Starts the manager's receive loop with a printing listener, may send one datagram built from
 * system properties, then keeps turning the main Looper so work posted there runs before the test
 * ends.
 */
package cn.com.beldelix.udp.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.beldelix.udp.listener.OnUdpReceiveListener;
import cn.com.beldelix.udp.manager.UdpManager;
import cn.com.beldelix.udp.udp.UdpData;
import cn.com.beldelix.udp.utils.HexUtils;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * An app's use of the library, run under Robolectric: receives on -Dudp.port, prints each datagram,
 * sends -Dudp.text to -Dudp.to=host:port when both are given, and ends after -Dudp.seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpExample
{
    @Test
    public void run() throws Exception
    {
        // Routes Robolectric's captured Android log to standard output so the manager's log lines
        // appear beside the printed datagrams.
        ShadowLog.stream = System.out;
        int port = Integer.getInteger("udp.port", 8888);
        UdpManager udpManager = UdpManager.getInstance(RuntimeEnvironment.getApplication());
        udpManager.startUdpReceive(port, new OnUdpReceiveListener()
        {
            @Override
            public void onReceiveResult(byte[] data)
            {
                // Prints both hex and UTF-8 text, since the received bytes need not be valid text.
                System.out.println("received " + HexUtils.bytesToHex(data) + " \"" + new String(data, StandardCharsets.UTF_8) + "\"");
            }
        });

        String to = System.getProperty("udp.to");
        String text = System.getProperty("udp.text");
        if (to != null && text != null)
        {
            UdpData udpData = new UdpData();
            // Splitting at the last colon lets the host part itself hold colons: localhost:9000
            // gives host localhost and port 9000; a value with no colon throws
            // StringIndexOutOfBoundsException.
            udpData.inetAddress = InetAddress.getByName(to.substring(0, to.lastIndexOf(':')));
            udpData.port = Integer.parseInt(to.substring(to.lastIndexOf(':') + 1));
            udpData.data = text.getBytes(StandardCharsets.UTF_8);
            udpManager.sendUpdData(udpData);
        }

        // Multiplying by 1000L keeps the product in long arithmetic.
        long end = System.currentTimeMillis() + Integer.getInteger("udp.seconds", 10) * 1000L;
        while (System.currentTimeMillis() < end)
        {
            // Idling runs whatever has been posted to the main Looper, such as listener calls; the
            // sleep keeps the loop from spinning.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
