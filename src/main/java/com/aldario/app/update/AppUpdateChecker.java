/*
 * Reads the installed shell's version and asks the update service for the newest APK. fetchLatest
 * builds one query from the app id, the platform and the installed version, then tries each base
 * from AppUpdateConfig.resolveApiBases in order. The first base whose reply has code 200 and a
 * data object wins: it is saved as the last working base and its data is copied into an ApkInfo. A
 * failure on a single base is logged and the next base is tried. Only after every base fails does
 * one exception come out.
 */
package com.aldario.app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.aldario.app.h5.H5UpdateManager;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/** 原生壳版本号读取，以及向更新服务查询最新 APK。 */
public final class AppUpdateChecker {

    private static final String TAG = "AppUpdateChecker";

    /** APK 检查接口，与 R.string.h5_update_check_path 同一服务。 */
    public static final String APK_CHECK_PATH = "/api/app/update/check";

    private AppUpdateChecker() {}

    /** 服务端返回的 APK 版本信息。 */
    public static final class ApkInfo {
        /**
         * Compared with getNativeVersionCode by AppUpdateManager; it is 0 when the reply has no
         * versionCode.
         */
        public long versionCode;
        public String versionName;
        public String apkUrl;
        public String md5;
        /**
         * Size in bytes. A value of 0 means unknown, and the download then skips its size check.
         */
        public long size;
        public boolean force;
        public String updateDesc;
    }

    public static String getNativeVersionName(Context ctx) {
        PackageInfo info = packageInfo(ctx);
        return info != null ? info.versionName : null;
    }

    public static long getNativeVersionCode(Context ctx) {
        PackageInfo info = packageInfo(ctx);
        // Returns 0 when package info can't be read, so any positive versionCode from the server
        // counts as newer.
        return info != null ? info.getLongVersionCode() : 0L;
    }

    /**
     * 依次请求候选地址，返回第一个有效应答；全部失败时抛出异常。
     */
    public static ApkInfo fetchLatest(Context ctx, List<String> manualApiBases) throws Exception {
        // String.valueOf turns a null version name into the text "null" before it is encoded.
        String q = "appid=" + URLEncoder.encode(AppUpdateConfig.getUniAppId(ctx), "UTF-8")
                + "&platform=android"
                + "&versionCode=" + getNativeVersionCode(ctx)
                + "&versionName=" + URLEncoder.encode(String.valueOf(getNativeVersionName(ctx)), "UTF-8");
        for (String base : AppUpdateConfig.resolveApiBases(ctx, manualApiBases)) {
            try {
                JSONObject root = new JSONObject(H5UpdateManager.httpGet(base + APK_CHECK_PATH + "?" + q));
                JSONObject d = root.optJSONObject("data");
                // Any other code, or a missing data object, moves on to the next base just like a
                // network error does, and that base is not saved.
                if (root.optInt("code", -1) != 200 || d == null) {
                    continue;
                }
                ApkInfo info = new ApkInfo();
                info.versionCode = d.optLong("versionCode", 0L);
                // Empty strings become null, so callers only have to test for null.
                info.versionName = emptyToNull(d.optString("versionName", null));
                info.apkUrl = emptyToNull(d.optString("apkUrl", null));
                info.md5 = emptyToNull(d.optString("md5", null));
                info.size = d.optLong("size", 0L);
                info.force = d.optBoolean("force", false);
                info.updateDesc = emptyToNull(d.optString("updateDesc", null));
                // Saved only on success, so the next resolveApiBases call lists this base right
                // after the caller-supplied ones.
                AppUpdateConfig.saveLastWorkingApiBase(ctx, base);
                return info;
            } catch (Exception e) {
                Log.w(TAG, "fetchLatest base " + base + " failed: " + e.getMessage());
            }
        }
        // Also reached when resolveApiBases returns no bases at all; this message becomes the
        // check result's "message".
        throw new Exception("无法连接更新服务");
    }

    private static PackageInfo packageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            Log.w(TAG, "getPackageInfo failed", e);
            return null;
        }
    }

    private static String emptyToNull(String v) {
        return TextUtils.isEmpty(v) ? null : v;
    }
}
