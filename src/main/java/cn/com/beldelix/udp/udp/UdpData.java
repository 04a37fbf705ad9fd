package cn.com.beldelix.udp.udp;

import java.net.InetAddress;

/**
 * UDP数据
 */
public class UdpData {
    /** 发送的目标地址 **/
    public InetAddress inetAddress;
    /** 发送目标端口 **/
    public int port;
    /** 发送数据 **/
    public byte[] data;
}
