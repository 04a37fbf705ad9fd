/*
 * Callback that UdpManager invokes with each received datagram's payload bytes.
 */
package cn.com.beldelix.udp.listener;

/**
 * 接收UDP数据接口
 */
public interface OnUdpReceiveListener
{
    void onReceiveResult(byte[] data);
}
