/*
 * Renders bytes as upper-case hex text by looking each nibble up in a sixteen-character table.
 */
package cn.com.beldelix.udp.utils;

/**
 * Hex text of received datagrams, for the log.
 */
public class HexUtils
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits for each byte, with nothing between them.
     */
    public static String bytesToHex(byte[] bytes)
    {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // The mask drops sign bits: byte 0xA5 (-91) shifts to -6, masks to 10, giving A.
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }
}
