/*
 * Sends the middleware's requests to the vendor server through one OkHttpClient, owned by a lazily
 * created singleton. Each static request method encodes its fields with form or a multipart body
 * and calls post. post joins the endpoint to getBaseUrl, adds the token query parameter when a
 * token is given, and hands the request to enqueue. Replies are read on OkHttp's thread. An I/O
 * error or an unreadable body reaches onFailure with code -1, a non-2xx status reaches it with the
 * HTTP code and body, and a 2xx body reaches onSuccess with the request's extras.
 */
package com.welrarex.middleware.network;

import com.welrarex.middleware.ActionType;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The vendor's server API. Every request is asynchronous and its reply reaches the listener on
 * OkHttp's thread: a 2xx reply through onSuccess, anything else through onFailure.
 */
public class UploadApi {
    public static final String DEFAULT_BASE_URL = "https://api.vendor.example/ososapi/index.php/api/sb_app/";
    private static final Map<String, String> NO_EXTRAS = Collections.emptyMap();
    /**
     * Built on the first getInstance call; that method is synchronized so two racing threads
     * cannot each create an instance with its own client.
     */
    private static UploadApi instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized UploadApi getInstance() {
        if (instance == null) {
            instance = new UploadApi();
        }
        return instance;
    }

    /**
     * The system property middleware.api points the library at another server.
     */
    public static String getBaseUrl() {
        // Read on every request, so changing the property redirects every request made after the
        // change. The value must end in a slash, because post joins the endpoint to it by plain
        // concatenation.
        return System.getProperty("middleware.api", DEFAULT_BASE_URL);
    }

    public void send(String url, ResultListener<String> listener, ActionType action) {
        enqueue(new Request.Builder().url(url).build(), listener, action, NO_EXTRAS);
    }

    private void enqueue(Request request, final ResultListener<String> listener, final ActionType action,
                         final Map<String, String> extras) {
        // Taken from the built request, so a failure reports the URL with any token query already
        // on it.
        final String url = request.url().toString();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onFailure(url, action, new ErrorInfo(-1, e.toString()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                // The body is read whole and the response is closed in finally before any listener
                // runs, so the connection is released whether or not the read succeeds.
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    // An unreadable body goes through this callback's own onFailure, so the
                    // listener sees code -1, as it would for a network error.
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                // A null listener, as passed by the four-argument uploadPicture, makes the request
                // fire and forget.
                if (listener == null) {
                    return;
                }
                // isSuccessful covers codes 200 to 299; a 500 reply, for example, reaches
                // onFailure as ErrorInfo(500, body).
                if (response.isSuccessful()) {
                    listener.onSuccess(body, action, extras);
                } else {
                    listener.onFailure(url, action, new ErrorInfo(response.code(), body));
                }
            }
        });
    }

    /**
     * POSTs the form to path on the base URL, with the token as the token query parameter.
     */
    private static void post(String path, String token, RequestBody body, ActionType action,
                             ResultListener<String> listener, Map<String, String> extras) {
        // HttpUrl.get throws IllegalArgumentException when the joined text is not an http or https
        // URL; it throws on the caller's thread, before anything is enqueued.
        HttpUrl.Builder url = HttpUrl.get(getBaseUrl() + path).newBuilder();
        if (token != null) {
            url.addQueryParameter("token", token);
        }
        getInstance().enqueue(new Request.Builder().url(url.build()).post(body).build(), listener, action, extras);
    }

    /**
     * A form of name, value pairs; a null value is left out.
     */
    private static RequestBody form(Object... pairs) {
        FormBody.Builder builder = new FormBody.Builder();
        // Arguments come in pairs, a String name followed by its value, so their count must be
        // even. Values go through String.valueOf, so form("version", 1, "tel", null) encodes just
        // version=1.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                builder.add((String) pairs[i], String.valueOf(pairs[i + 1]));
            }
        }
        return builder.build();
    }

    public static void requestToken(String serial, ActionType action, ResultListener<String> listener) {
        // No token exists yet at this step, so none is put on the query.
        post("token", null, form("serial", serial), action, listener, NO_EXTRAS);
    }

    public static void bindDevice(String token, String serial, String appVersion, String vid, String pid,
                                  ActionType action, ResultListener<String> listener) {
        post("bd", token, form("serial", serial, "appVersion", appVersion, "vid", vid, "pid", pid), action,
                listener, NO_EXTRAS);
    }

    public static void activate(String token, String serial, String code, String store, String tel, String person,
                                ResultListener<String> listener) {
        post("jh", token, form("serial", serial, "code", code, "store", store, "tel", tel, "person", person),
                ActionType.ACTIVATION, listener, NO_EXTRAS);
    }

    /**
     * The TIME extra tells the listener which day the record was for.
     */
    public static void uploadRecord(String token, String time, String serial, int version, String appKey,
                                    String appVersion, int count, int success, ResultListener<String> listener) {
        post("record", token, form("time", time, "serial", serial, "version", version, "appKey", appKey,
                        "appVersion", appVersion, "count", count, "success", success),
                ActionType.RECORD, listener, Collections.singletonMap("TIME", time));
    }

    public static void uploadPicture(String sku, String serial, String path, boolean flag) {
        uploadPicture(sku, serial, path, flag, null);
    }

    /**
     * The picture goes as the multipart part file; no caller's flag changes the request.
     */
    public static void uploadPicture(String sku, String serial, String path, boolean flag,
                                     ResultListener<String> listener) {
        File file = new File(path);
        // RequestBody.create(File) reads the file only when OkHttp writes the request, so the file
        // must stay in place until the upload is sent. The part is labelled image/png whatever the
        // file holds.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("sku", sku).addFormDataPart("serial", serial)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get("image/png")))
                .build();
        post("upload", null, body, ActionType.PICTURE, listener, NO_EXTRAS);
    }
}
