package com.welrarex.middleware;

/**
 * Tells the server requests apart in ResultListener.
 */
public enum ActionType {
    /**
     * Each value names one request kind, so a shared listener can tell which call a result belongs
     * to.
     */
    TOKEN_DEVICE, TOKEN_ACTIVATION, TOKEN_UNBIND, DEVICE, DEVICE_UNBIND, ACTIVATION, UNBIND, RECORD, PICTURE
}
