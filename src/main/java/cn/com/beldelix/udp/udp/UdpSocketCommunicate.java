/*
 * Wraps two UDP sockets: a receive socket created unbound with address reuse on, so a chosen port
 * can be bound later, and a send socket on an ephemeral port. Receiving reuses one 1024-byte
 * buffer and returns a copy sized to each datagram. Sending wraps the given bytes in a packet for
 * the given address and port. Most failures are printed and reported as null or false instead of
 * being thrown.
 */
package cn.com.beldelix.udp.udp;

import android.content.Context;

import cn.com.beldelix.udp.utils.HexUtils;
import cn.com.beldelix.udp.utils.UdpLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class UdpSocketCommunicate {

    private static final String TAG = "UdpSocketCommunicate";

    private DatagramSocket mReceiveDatagramSocket = null;
    private DatagramSocket mSendDatagramSocket = null;

    /**
     * Reused on every receive; a datagram longer than 1024 bytes is cut to this size by receive.
     */
    private byte[] mReceiveBytes = new byte[1024];

    private Context mContext = null;

    public UdpSocketCommunicate(Context context)
    {
        mContext = context;
        try
        {
            // The null address leaves the socket unbound so setReuseAddress applies before
            // bindReceivePort binds it; if creation fails, the field stays null.
            mReceiveDatagramSocket = new DatagramSocket(null);
            mReceiveDatagramSocket.setReuseAddress(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            // Bound to an ephemeral local port, so outgoing packets carry that port as their
            // source, not the receive port.
            mSendDatagramSocket = new DatagramSocket();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false if the port cannot be bound, for example when another socket holds it.
     */
    public boolean bindReceivePort(int receivePort)
    {
        try
        {
            // A null socket left by a failed constructor also throws here and so yields false.
            mReceiveDatagramSocket.bind(new InetSocketAddress(receivePort));
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public byte[] receiveDatagramPacket()
    {
        if (mReceiveDatagramSocket == null)
        {
            UdpLog.e(TAG, "mReceiveDatagramSocket is null");
            return null;
        }
        Arrays.fill(mReceiveBytes, (byte)0);
        DatagramPacket datagramPacket = new DatagramPacket(mReceiveBytes, mReceiveBytes.length);
        try
        {
            // Blocks until a datagram arrives; getLength() then holds its actual size.
            mReceiveDatagramSocket.receive(datagramPacket);

            // Example: a 5-byte datagram gives getLength() 5, so the returned array holds exactly
            // those 5 bytes rather than the whole 1024-byte buffer.
            ByteArrayBuffer receiveData = new ByteArrayBuffer(datagramPacket.getLength());
            receiveData.append(mReceiveBytes, 0, datagramPacket.getLength());
            byte[] returnData =receiveData.buffer();

            //接收到的数据
            UdpLog.e(TAG, "receive datagram packet is "+ HexUtils.bytesToHex(returnData));
            return returnData;
        }
        catch (IOException e)
        {
            // An I/O failure, such as a closed socket, returns null; the receive loop in
            // UdpManager then simply calls again.
            e.printStackTrace();
        }
        return null;
    }

    public boolean sendUdpDatagramPacket(String inetAddress, int port, byte[] data) throws IOException
    {
        // A failed host lookup throws UnknownHostException to the caller instead of returning
        // false.
        return sendUdpDatagramPacket(InetAddress.getByName(inetAddress), port,data);
    }

    public boolean sendUdpDatagramPacket(InetAddress inetAddress, int port, byte[] data)
    {
        if (inetAddress == null || data == null)
        {
            return false;
        }
        try
        {
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, inetAddress, port);
            // A null send socket throws here and is caught, giving false; true means only that the
            // socket accepted the packet, not that it arrived.
            mSendDatagramSocket.send(datagramPacket);

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

}
