/*
 * Runs UDP receiving and sending for the app through one shared UdpSocketCommunicate. getInstance
 * lazily creates the single instance. startUdpReceive binds the receive port and starts a
 * background thread that loops on blocking receives. It posts each payload as a Handler message,
 * so the listener runs on the Handler's thread rather than the receive thread. Outgoing UdpData is
 * queued on a single-thread executor, so the caller never waits on the network and packets go out
 * one at a time in submission order.
 */
package cn.com.beldelix.udp.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.com.beldelix.udp.listener.OnUdpReceiveListener;
import cn.com.beldelix.udp.udp.UdpData;
import cn.com.beldelix.udp.udp.UdpSocketCommunicate;
import cn.com.beldelix.udp.utils.HexUtils;
import cn.com.beldelix.udp.utils.UdpLog;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpManager
{
    private static final String TAG = "UdpManager";

    /** 回调处理消息 **/
    private static final int HANDLER_RECEIVE_RESULT = 1;

    /**
     * Lazily created singleton; volatile so the reference written under the class lock is seen by
     * other threads.
     */
    private static volatile UdpManager mUdpManager = null;

    /**
     * Replaced on each startUdpReceive call and read on the Handler thread when a packet arrives;
     * while null, received data is dropped.
     */
    private OnUdpReceiveListener mOnUdpReceiveListener = null;

    private UdpSocketCommunicate mUdpSocketCommunicate = null;

    /**
     * Set once the port is bound and never cleared, so it stops a second receive loop from
     * starting.
     */
    private ReceiveThread mReceiveThread = null;

    /**
     * One worker thread, so queued sends run strictly one after another in the order submitted.
     */
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();

    private Context mContext = null;

    private UdpManager(Context context)
    {
        // Keeps the application context so the long-lived singleton does not hold on to an
        // activity.
        mContext = context.getApplicationContext();
        mUdpSocketCommunicate = new UdpSocketCommunicate(mContext);
    }

    public static synchronized UdpManager getInstance(Context context)
    {
        synchronized (UdpManager.class)
        {
            // Only the first caller's context is used; later calls return the existing instance
            // whatever context they pass.
            if (mUdpManager == null)
            {
                mUdpManager = new UdpManager(context.getApplicationContext());
            }
        }
        return mUdpManager;
    }

    /**
     * Each call replaces the listener. Only the first call that binds the port starts the receive
     * thread; later calls keep it and its port. If binding fails, the error is printed and no
     * thread starts.
     */
    public void startUdpReceive(int receivePort, OnUdpReceiveListener onUdpReceiveListener) {
        try {
            mOnUdpReceiveListener = onUdpReceiveListener;
            // The order matters: bind is tried only while no thread exists, because binding an
            // already bound DatagramSocket throws.
            if (mReceiveThread != null || !mUdpSocketCommunicate.bindReceivePort(receivePort)) {
                return;
            }
            mReceiveThread = new ReceiveThread();
            mReceiveThread.setName("AcceptThread");
            mReceiveThread.start();

            UdpLog.e(TAG, "start udp receive , port->"+receivePort);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ReceiveThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();
            try
            {
                UdpLog.e(TAG, "ReceiveThread run");
                // Loops until receiveUdpData throws. Receive I/O errors become a null result
                // inside UdpSocketCommunicate, so only other exceptions end the loop.
                while (true)
                {
                    receiveUdpData();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Runs once the loop has ended by exception; after the pause and log the thread
                // exits and nothing restarts it.
                threadSleep(1 * 1000);
                UdpLog.e(TAG, "ReceiveThread stop");
            }
        }
    }

    private void threadSleep(long time)
    {
        try
        {
            // An interrupt is printed and swallowed, so the sleep can end early and the interrupt
            // flag stays cleared.
            Thread.sleep(time);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no communicator or sending throws; otherwise it passes on the
     * communicator's result, which is false for a null address or null data.
     */
    private boolean sendUpdData(InetAddress inetAddress, int port, byte[] data)
    {
        if (mUdpSocketCommunicate == null)
        {
            return false;
        }
        try
        {
            UdpLog.e(TAG, "sendUpdData :"+inetAddress.getHostAddress());
            return mUdpSocketCommunicate.sendUdpDatagramPacket(inetAddress, port, data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized void sendUpdData(UdpData udpMessage)
    {
        // Returns at once; the send runs later on the executor thread and its success result is
        // discarded.
        mSingleThreadExecutor.execute(new SendThread(udpMessage));
    }

    private class SendThread implements Runnable
    {
        private UdpData mUdpData = null;

        public SendThread(UdpData udpData)
        {
            mUdpData = udpData;
        }

        @Override
        public void run()
        {
            try
            {
                UdpLog.e(TAG, "SendThread run");
                // A null UdpData is skipped here; a null address or null data inside it is
                // rejected by the communicator.
                if(mUdpData != null)
                {
                    sendUpdData(mUdpData.inetAddress, mUdpData.port, mUdpData.data);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                UdpLog.e(TAG, "SendThread stop");
            }
        }
    }

    private void receiveUdpData() throws Exception
    {
        // Blocks until a datagram arrives; null means the socket is missing or an I/O error
        // occurred, and that pass is skipped.
        byte[] data = mUdpSocketCommunicate.receiveDatagramPacket();
        if (data != null)
        {
            UdpLog.e(TAG,"accept udp data :"+HexUtils.bytesToHex(data));
            // The array travels as msg.obj. It is a new copy for each packet, so later receives do
            // not overwrite it before the listener reads it.
            mHandler.obtainMessage(HANDLER_RECEIVE_RESULT, data).sendToTarget();
        }
    }

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that constructs the
     * singleton, which must have one; listener callbacks run on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case HANDLER_RECEIVE_RESULT:/**接收UDP数据 **/
                {
                    if (mOnUdpReceiveListener != null)
                    {
                        mOnUdpReceiveListener.onReceiveResult((byte[]) msg.obj);
                    }
                }
                break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });
}
