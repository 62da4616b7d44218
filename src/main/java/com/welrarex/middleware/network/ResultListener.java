package com.welrarex.middleware.network;

import com.welrarex.middleware.ActionType;

import java.util.Map;

/**
 * Hears one server request's reply, on OkHttp's thread.
 */
public interface ResultListener<T> {
    void onSuccess(T result, ActionType action, Map<String, String> extras);

    /**
     * e holds the HTTP code, or -1 when no reply arrived.
     */
    void onFailure(String url, ActionType action, ErrorInfo e);
}
