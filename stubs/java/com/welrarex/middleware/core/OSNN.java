// Stand-in for the vendor's native engine OSNN, which reads the licence expiry from the server's token.
// It keeps the token but has no key to read it: getExpireTime() is 0, so every licence counts as expired.
package com.welrarex.middleware.core;

public class OSNN {
    private static String expireToken;

    public static void setExpireTime(String token) {
        expireToken = token;
    }

    /**
     * The expiry in ms; always 0 here, as no token can be read without the engine's key.
     */
    public static long getExpireTime() {
        return 0;
    }

    public static void clearExpireTime() {
        expireToken = null;
    }
}
