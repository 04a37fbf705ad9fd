/*
 * Forwards every message to Android's error-level log under the caller's tag.
 */
package cn.com.beldelix.udp.utils;

import android.util.Log;

/**
 * The library's log: each receive and send step goes to Android's error log.
 */
public class UdpLog
{
    public static void e(String tag, String msg)
    {
        Log.e(tag, msg);
    }
}
