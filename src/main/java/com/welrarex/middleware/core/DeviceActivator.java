/*
 * Runs device binding, activation and unbinding against the server through UploadApi, and routes
 * replies to its requests into one requestListener that branches on the ActionType. When an
 * operation has no token, it first requests one with a matching TOKEN_ action. On success the
 * listener stores the token in TokenStore and repeats the original operation, which is why the
 * activation code and contact details are kept between calls. An accepted unbind is followed by a
 * bind request tagged DEVICE_UNBIND. Outcomes reach the Callback as integer codes.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.welrarex.middleware.ActionType;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.bean.OsTokenResult;
import com.welrarex.middleware.network.ErrorInfo;
import com.welrarex.middleware.network.ResultListener;
import com.welrarex.middleware.network.UploadApi;
import com.welrarex.middleware.storage.TokenStore;
import com.welrarex.middleware.utils.CodecUtil;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.TimeUtil;

import java.util.Map;

public class DeviceActivator {
    private final String deviceSerial;
    /**
     * Kept so that a token request made by activate can resume activation with the same code.
     */
    private String activationCode;
    private final String vid;
    private final String pid;
    private final String appVersion;
    private Callback callback;

    /**
     * The listener calls these methods without a null check, so setCallback must come before any
     * request completes.
     */
    public interface Callback {
        /**
         * 绑定结果
         * @param result
         */
        void onBindResult(int result);

        /**
         * 解绑结果
         */
        void onUnbindDevice(boolean success, int exceptionCode);
    }

    public DeviceActivator(Context context, String deviceSerial, String vid, String pid) {
        this.deviceSerial = deviceSerial;
        this.vid = vid;
        this.pid = pid;
        this.appVersion = readAppVersion(context);
    }

    /**
     * Falls back to the fixed string 3.1.4 when the package name is empty or the package info
     * lookup fails.
     */
    private String readAppVersion(Context context) {
        String packName = context.getPackageName();
        if (!TextUtils.isEmpty(packName)) {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return "3.1.4";
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * With no token, requests one under TOKEN_DEVICE; the listener stores it and calls back here
     * with it, so a bind takes one or two round trips.
     */
    public void bindDevice(String token) {
        if (token != null) {
            UploadApi.bindDevice(token, deviceSerial, appVersion, vid, pid, ActionType.DEVICE, requestListener);
        } else {
            UploadApi.requestToken(deviceSerial, ActionType.TOKEN_DEVICE, requestListener);
        }
    }

    /**
     * Passes no listener, so no result of this bind reaches the callback.
     */
    public void bindDeviceWithStoredToken() {
        UploadApi.bindDevice(TokenStore.getString("TOKEN"), deviceSerial, appVersion, vid, pid, ActionType.DEVICE, null);
    }
    public String getPid(){
        return pid;
    }
    public String getAppVersion(){
        return appVersion;
    }
    /**
     * Store, person and phone are saved before any request because the TOKEN_ACTIVATION path reads
     * them back from TokenStore, defaulting to empty strings. UploadApi.activate takes the phone
     * before the person.
     */
    public void activate(String code, String store, String person, String contactTel, String token) {
        activationCode = code;
        TokenStore.putString("STORE_NAME", store);
        TokenStore.putString("USER_NAME", person);
        TokenStore.putString("PHONE_NUMBER", contactTel);
        if (token != null) {
            UploadApi.activate(
                    token,
                    deviceSerial,
                    activationCode,
                    store,
                    contactTel,
                    person,
                    requestListener);
        } else {
            UploadApi.requestToken(deviceSerial, ActionType.TOKEN_ACTIVATION, requestListener);
        }
    }

    /**
     * Unlike bind and activate, this reads the token from TokenStore itself; when none exists, the
     * TOKEN_UNBIND reply stores one and calls this method again.
     */
    public void unbindDevice() {
        String token = TokenStore.getString("TOKEN");
        if(token == null){
            UploadApi.requestToken(deviceSerial,ActionType.TOKEN_UNBIND,requestListener);
        }else{
            UploadApi.getInstance().send(String.format("%sjb?token=%s", UploadApi.getBaseUrl(), token),requestListener,ActionType.UNBIND);
        }
    }

    /**
     * One listener serves every request made with it; its behaviour depends only on the ActionType
     * passed back, and onSuccess ignores the extras map.
     */
    private final ResultListener<String> requestListener = new ResultListener<String>() {
        public void handleSuccess(String result, ActionType action) {
            // 响应内容含有令牌，日志只记录长度
            LogcatManager.printLogcat("%s - %s", action, result == null ? null : result.length() + " chars");
            switch (action) {
                case TOKEN_DEVICE:
                case TOKEN_ACTIVATION:
                case TOKEN_UNBIND:
                    OsTokenResult tokenResult = JsonUtil.fromJson(result, OsTokenResult.class);
                    // A failed TOKEN_ACTIVATION clears the token but reports nothing to the
                    // callback.
                    if (tokenResult == null || !tokenResult.ok) {
                        TokenStore.remove("TOKEN");
                        if (action == ActionType.TOKEN_DEVICE) {
                            callback.onBindResult(2);
                        } else if (action == ActionType.TOKEN_UNBIND) {
                            callback.onUnbindDevice(false, 12);
                        }
                    } else {
                        // Also records when the token was obtained, then repeats the operation
                        // that asked for it.
                        TokenStore.putString("TOKEN", tokenResult.token);
                        TokenStore.putLong("TOKEN_TIME", TimeUtil.getCurrentDateMillis());
                        if (action == ActionType.TOKEN_ACTIVATION) {
                            activate(activationCode,
                                    TokenStore.getString("STORE_NAME", ""),
                                    TokenStore.getString("USER_NAME", ""),
                                    TokenStore.getString("PHONE_NUMBER", ""),
                                    tokenResult.token);
                        } else if (action == ActionType.TOKEN_DEVICE) {
                            bindDevice(tokenResult.token);
                        } else {
                            unbindDevice();
                        }
                    }
                    break;
                // Reports the unbind as done, then falls through, so the same reply is also
                // handled as a bind answer and onBindResult fires too.
                case DEVICE_UNBIND:
                    callback.onUnbindDevice(true, 0);
                    // 继续按设备结果处理
                case DEVICE:
                    OsDeviceResult deviceResult = JsonUtil.fromJson(result, OsDeviceResult.class);
                    if (deviceResult == null || deviceResult.data == null) {
                        TokenStore.remove("TOKEN");
                        callback.onBindResult(3);
                    } else {
                        // Only code 200 is checked; any other code reports 0 without caching the
                        // result or touching the expiry.
                        if(TextUtils.equals("200",deviceResult.data.code)){
                            // The token is used only when the device clock has reached the server
                            // date. For example, a server_date one hour ahead of local time clears
                            // the expiry and reports 1.
                            if(!TextUtils.isEmpty(deviceResult.data.token) && System.currentTimeMillis() >= TimeUtil.toMillis(deviceResult.data.server_date)){
                                // The upper-cased token goes through CodecUtil.toBytes and is
                                // Base64-encoded without line breaks before OSNN receives it.
                                String temp = Base64.encodeToString(CodecUtil.toBytes(deviceResult.data.token.toUpperCase()),Base64.NO_WRAP);
                                OSNN.setExpireTime(temp);
                                // An expiry already in the past reports 1; otherwise the result is
                                // cached and 0 is reported.
                                if(OSNN.getExpireTime() < System.currentTimeMillis()){
                                    callback.onBindResult(1);
                                    return;
                                }else{
                                    DeviceCache.getInstance().save(deviceResult);
                                }
                            }else{
                                OSNN.clearExpireTime();
                                callback.onBindResult(1);
                                return;
                            }
                        }
                        callback.onBindResult(0);
                    }
                    break;
                case ACTIVATION:
                    OsBaseResult activationResult = JsonUtil.fromJson(result, OsBaseResult.class);
                    // On failure the token is dropped and 7 is reported; on success, activation is
                    // followed by a bind with the stored token.
                    if (activationResult == null || !activationResult.ok) {
                        TokenStore.remove("TOKEN");
                        callback.onBindResult(7);
                    } else {
                        bindDevice(TokenStore.getString("TOKEN"));
                    }
                    break;
                case UNBIND:
                    OsBaseResult unbindResult = JsonUtil.fromJson(result, OsBaseResult.class);
                    // A refused unbind reports code 5; an accepted one sends a bind request tagged
                    // DEVICE_UNBIND, whose answer completes the unbind.
                    if(unbindResult == null || !unbindResult.ok){
                        callback.onUnbindDevice(false, 5);
                    }else{
                        UploadApi.bindDevice(TokenStore.getString("TOKEN"),deviceSerial, appVersion, vid, pid, ActionType.DEVICE_UNBIND,requestListener);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSuccess(String result, ActionType action, Map extras) {
            handleSuccess(result, action);
        }

        @Override
        public void onFailure(String url, ActionType action, ErrorInfo e) {
            // 地址中的令牌不写入日志
            LogcatManager.printLogcat("url=%s, action=%s, err=%s",
                    url == null ? null : url.replaceAll("token=[^&]*", "token=***"), action, e);
            // On a network error, token or device requests clear the token and report 4. A failed
            // activation still attempts a bind, UNBIND and TOKEN_UNBIND report (false, 4), and
            // DEVICE_UNBIND, sent once the server has accepted the unbind, reports (true, 0).
            switch (action) {
                case TOKEN_ACTIVATION:
                case TOKEN_DEVICE:
                case DEVICE:
                    TokenStore.remove("TOKEN");
                    callback.onBindResult(4);
                    break;
                // The stored token may be null here, in which case bindDevice first requests a new
                // token.
                case ACTIVATION:
                    bindDevice(TokenStore.getString("TOKEN"));
                    break;
                case UNBIND:
                case TOKEN_UNBIND:
                    callback.onUnbindDevice(false, 4);
                    break;
                case DEVICE_UNBIND:
                    callback.onUnbindDevice(true, 0);
                    break;
                default:
                    break;
            }
        }
    };
}
