/*
 * Exposes native features to the page in a WebView through @JavascriptInterface methods: APK and
 * H5 update checks, opening links in an external browser, saving images to the album, and reading
 * update-badge and app-version data. The asynchronous methods take a callbackId and answer later
 * through dispatch, which runs window.__mlzgNativeDispatch(callbackId, json) on the WebView's
 * thread. getUpdateBadge and getAppInfo instead return their JSON directly. The page's Activity
 * and WebView are held weakly and checked before each use, while long-running work uses the
 * application context.
 */
package com.aldario.app.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.aldario.app.h5.H5Store;
import com.aldario.app.h5.H5UpdatePresenter;
import com.aldario.app.update.AppUpdateChecker;
import com.aldario.app.update.AppUpdateManager;
import com.aldario.app.update.UpdateDialogQueue;
import com.aldario.app.update.UpdateReminder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MlzgBridge {

    public static final String NAME = "MlzgNative";

    /**
     * Weak references keep the bridge from holding a closed page in memory; a null result means
     * the page is gone.
     */
    private final WeakReference<Activity> activityRef;
    private final WeakReference<WebView> webViewRef;
    /**
     * Application context for singletons and background threads, which may outlive the Activity.
     */
    private final Context appCtx;

    public MlzgBridge(Activity activity, WebView webView) {
        this.appCtx = activity.getApplicationContext();
        this.activityRef = new WeakReference<>(activity);
        this.webViewRef = new WeakReference<>(webView);
    }

    /**
     * Options JSON may carry silent, prompt and apiBases; apiBases entries are trimmed and blank
     * or null ones dropped, e.g. [" x ", "", null] becomes ["x"], and a list with nothing left
     * becomes null. The reply reports success and hasUpdate as true only when the result map holds
     * Boolean.TRUE, plus the message when present.
     */
    @JavascriptInterface
    public void checkUpdate(String optionsJson, String callbackId) {
        boolean silent = false;
        String prompt = null;
        List<String> apiBases = null;
        try {
            if (optionsJson != null && !optionsJson.trim().isEmpty()) {
                JSONObject options = new JSONObject(optionsJson);
                silent = options.optBoolean("silent", false);
                prompt = options.optString("prompt", null);
                Object rawApiBases = options.opt("apiBases");
                if (rawApiBases instanceof JSONArray) {
                    JSONArray arr = (JSONArray) rawApiBases;
                    apiBases = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        String item = arr.optString(i, null);
                        if (item != null && !item.trim().isEmpty()) {
                            apiBases.add(item.trim());
                        }
                    }
                    if (apiBases.isEmpty()) {
                        apiBases = null;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        UpdateReminder.PromptMode promptMode = UpdateReminder.parsePrompt(prompt, silent);
        // dispatch posts to the WebView itself, so this callback may run on any thread.
        AppUpdateManager.getInstance().checkUpdate(appCtx, promptMode, apiBases, result -> {
            JSONObject payload = new JSONObject();
            try {
                payload.put("success", Boolean.TRUE.equals(result.get("success")));
                payload.put("hasUpdate", Boolean.TRUE.equals(result.get("hasUpdate")));
                Object message = result.get("message");
                if (message != null) {
                    payload.put("message", String.valueOf(message));
                }
            } catch (Exception ignored) {
            }
            dispatch(callbackId, payload.toString());
        });
    }

    /**
     * Options are read exactly as in checkUpdate. The presenter needs a live Activity and runs on
     * the UI thread, so with no page the callback gets success false, hasUpdate false and a
     * message at once. The reply also carries blockedByMinShell.
     */
    @JavascriptInterface
    public void checkH5Update(String optionsJson, String callbackId) {
        boolean silent = false;
        String prompt = null;
        List<String> apiBases = null;
        try {
            if (optionsJson != null && !optionsJson.trim().isEmpty()) {
                JSONObject options = new JSONObject(optionsJson);
                silent = options.optBoolean("silent", false);
                prompt = options.optString("prompt", null);
                Object rawApiBases = options.opt("apiBases");
                if (rawApiBases instanceof JSONArray) {
                    JSONArray arr = (JSONArray) rawApiBases;
                    apiBases = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        String item = arr.optString(i, null);
                        if (item != null && !item.trim().isEmpty()) {
                            apiBases.add(item.trim());
                        }
                    }
                    if (apiBases.isEmpty()) {
                        apiBases = null;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        UpdateReminder.PromptMode promptMode = UpdateReminder.parsePrompt(prompt, silent);
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            JSONObject fail = new JSONObject();
            try {
                fail.put("success", false);
                fail.put("hasUpdate", false);
                fail.put("message", "页面不可用");
            } catch (Exception ignored) {
            }
            dispatch(callbackId, fail.toString());
            return;
        }

        // The lambda below needs an effectively final copy because apiBases is reassigned during
        // parsing.
        final List<String> finalApiBases = apiBases;
        activity.runOnUiThread(() -> H5UpdatePresenter.check(
                activity,
                promptMode,
                remote -> UpdateDialogQueue.get().dispatchForceRemote(remote),
                finalApiBases,
                (success, hasUpdate, message, blockedByShell) -> {
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("success", success);
                        payload.put("hasUpdate", hasUpdate);
                        payload.put("blockedByMinShell", blockedByShell);
                        if (message != null) {
                            payload.put("message", message);
                        }
                    } catch (Exception ignored) {
                    }
                    dispatch(callbackId, payload.toString());
                }
        ));
    }

    /**
     * Checks run in order: non-empty, parseable, has a scheme, scheme http or https ignoring case
     * ("HTTPS" passes), then a live page. The first failing check replies with success false and a
     * message and stops.
     */
    @JavascriptInterface
    public void openExternal(String url, String callbackId) {
        JSONObject payload = new JSONObject();
        String normalized = url == null ? "" : url.trim();
        if (normalized.isEmpty()) {
            putFail(payload, "地址为空");
            dispatch(callbackId, payload.toString());
            return;
        }

        Uri uri;
        try {
            uri = Uri.parse(normalized);
        } catch (Exception e) {
            putFail(payload, "地址无效");
            dispatch(callbackId, payload.toString());
            return;
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            putFail(payload, "地址缺少协议");
            dispatch(callbackId, payload.toString());
            return;
        }
        String lower = scheme.toLowerCase();
        if (!"http".equals(lower) && !"https".equals(lower)) {
            putFail(payload, "仅支持 http/https");
            dispatch(callbackId, payload.toString());
            return;
        }

        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            putFail(payload, "页面不可用");
            dispatch(callbackId, payload.toString());
            return;
        }

        // startActivity runs on the UI thread; BROWSABLE limits matching to activities that accept
        // browsable links, and ActivityNotFoundException means no such app is installed.
        activity.runOnUiThread(() -> {
            JSONObject result = new JSONObject();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                result.put("success", true);
            } catch (ActivityNotFoundException e) {
                putFail(result, "未找到可打开的浏览器");
            } catch (Exception e) {
                putFail(result, e.getMessage() != null ? e.getMessage() : "打开失败");
            }
            dispatch(callbackId, result.toString());
        });
    }

    /**
     * Runs on a new thread named mlzg-save-album because the save may download and write files;
     * any exception message is passed to the page, with a generic text when it has none.
     */
    @JavascriptInterface
    public void saveImageToAlbum(String imageData, String fileName, String callbackId) {
        new Thread(() -> {
            JSONObject payload = new JSONObject();
            try {
                AlbumSaver.save(appCtx, imageData, fileName);
                payload.put("success", true);
            } catch (Exception e) {
                try {
                    payload.put("success", false);
                    payload.put("message", e.getMessage() != null ? e.getMessage() : "保存失败");
                } catch (Exception ignored) {
                }
            }
            dispatch(callbackId, payload.toString());
        }, "mlzg-save-album").start();
    }

    @JavascriptInterface
    public String getUpdateBadge() {
        return badgeJson().toString();
    }

    @JavascriptInterface
    public String getAppInfo() {
        // Starts from the badge fields and adds shell data; the "webVersion" key is overwritten
        // here with the active H5 version, replacing the pending version badgeJson put there. An
        // exception stops further fields but still returns what was set.
        JSONObject payload = badgeJson();
        try {
            payload.put("platform", "android");
            payload.put("shell", true);
            payload.put("shellVersionName", AppUpdateChecker.getNativeVersionName(appCtx));
            payload.put("shellVersionCode", AppUpdateChecker.getNativeVersionCode(appCtx));
            H5Store h5Store = new H5Store(appCtx);
            payload.put("webVersion", h5Store.getActiveVersion());
        } catch (Exception ignored) {
        }
        return payload.toString();
    }

    /**
     * hasUpdate is true when either an APK or an H5 update is pending; an exception leaves only
     * the fields set so far.
     */
    private JSONObject badgeJson() {
        JSONObject payload = new JSONObject();
        try {
            boolean hasApk = UpdateReminder.hasApkPending(appCtx);
            boolean hasH5 = UpdateReminder.hasH5Pending(appCtx);
            payload.put("hasUpdate", hasApk || hasH5);
            payload.put("hasApkUpdate", hasApk);
            payload.put("hasH5Update", hasH5);
            payload.put("apkVersion", UpdateReminder.pendingApkVersion(appCtx));
            payload.put("webVersion", UpdateReminder.pendingH5Version(appCtx));
            payload.put("h5BlockedByMinShell", UpdateReminder.isH5BlockedByMinShell(appCtx));
        } catch (Exception ignored) {
        }
        return payload;
    }

    /**
     * The message is omitted when null, so the page sees only success false.
     */
    private static void putFail(JSONObject payload, String message) {
        try {
            payload.put("success", false);
            if (message != null) {
                payload.put("message", message);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Replies are dropped when the WebView has been collected or no callbackId was given. The
     * script checks that the page defined __mlzgNativeDispatch, so a page without it does not
     * raise an error. The payload arrives as a string literal, not an object, so the page must
     * parse it. Posting moves evaluateJavascript onto the WebView's thread, as WebView calls
     * require.
     */
    private void dispatch(String callbackId, String payloadJson) {
        WebView webView = webViewRef.get();
        if (webView == null || callbackId == null) {
            return;
        }
        final String script =
                "javascript:window.__mlzgNativeDispatch && window.__mlzgNativeDispatch("
                        + jsString(callbackId) + "," + jsString(payloadJson) + ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    // Quotes a value as a single-quoted JS string literal
    private static String jsString(String value) {
        if (value == null) {
            return "''";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Escapes backslash, single quote, CR and LF so the value stays one literal, e.g.
            // a'b\c becomes 'a\'b\\c'; a raw line break would end the literal and break the
            // script.
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
            }
        }
        sb.append("'");
        return sb.toString();
    }
}
