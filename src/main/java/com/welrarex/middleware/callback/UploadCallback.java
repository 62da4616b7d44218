package com.welrarex.middleware.callback;

import com.welrarex.middleware.ActionType;
import com.welrarex.middleware.core.LogcatManager;
import com.welrarex.middleware.network.ErrorInfo;
import com.welrarex.middleware.network.ResultListener;

import java.io.File;
import java.util.Map;

/**
 * For a picture written only to be uploaded: no PIC row names it, so it is deleted once it is up.
 */
public class UploadCallback implements ResultListener<String> {
    private final String path;

    public UploadCallback(String path) {
        this.path = path;
    }

    @Override
    public void onSuccess(String result, ActionType action, Map<String, String> extras) {
        // The delete result is only logged; if the delete fails, the file stays.
        boolean deleted = new File(path).delete();
        LogcatManager.printLogcat("uploaded %s, deleted=%b", path, deleted);
    }

    @Override
    public void onFailure(String url, ActionType action, ErrorInfo e) {
        // On failure the file is kept on disk.
        LogcatManager.printLogcat("upload %s failed, action=%s, err=%s", path, action, e);
    }
}
