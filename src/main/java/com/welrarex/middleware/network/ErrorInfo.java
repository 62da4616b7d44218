/*
 * Immutable code and message of a failed request. toString gives the text that UploadCallback's
 * failure log prints.
 */
package com.welrarex.middleware.network;

public class ErrorInfo {
    /**
     * The HTTP status, -1 when no reply came.
     */
    public final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorInfo{code=" + code + ", message=" + message + "}";
    }
}
