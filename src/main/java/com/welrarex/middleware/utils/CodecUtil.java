package com.welrarex.middleware.utils;

public class CodecUtil {
    /**
     * Two hex digits a byte, so "0AFF" becomes {0x0A, 0xFF}.
     */
    public static byte[] toBytes(String hex) {
        // An odd length drops the last digit; a pair that is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
