/*
 * Checks a remote endpoint for a newer web bundle and installs it. check() runs doCheck on a
 * background thread; doCheck reads the active version, queries API bases until one returns a
 * parseable config, and reports one CheckListener outcome. downloadAndApply() runs doApply on
 * another thread, which streams the zip while hashing it, verifies size and MD5, unpacks into a
 * staging directory and commits through H5Store. Two static flags allow at most one check and one
 * apply at a time, and a check is refused while an apply is running. Listener callbacks are posted
 * to the main looper.
 */
package com.aldario.app.h5;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aldario.app.R;
import com.aldario.app.update.AppUpdateChecker;
import com.aldario.app.update.AppUpdateConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 热更检查与应用。
 * <p>
 * 流程：
 * <ol>
 *     <li><b>原生 APK 版本门禁</b>：shellVersion 取 {@link AppUpdateChecker#getNativeVersionName(Context)}.</li>
 *     <li>{@code GET <check path>?appid=..&platform=android&webVersion=..&shellVersion=..}</li>
 *     <li>{@code forceRemote=true} → 回调 {@code webUrl}</li>
 *     <li>{@code webVersion > 当前} 且 shellVersion 满足 → 下载 zip → 大小/MD5 校验 → 解压 → {@link H5Store#commitVersion}</li>
 * </ol>
 */
public final class H5UpdateManager {

    private static final String TAG = "H5UpdateManager";

    /**
     * Claimed by compareAndSet in check() and cleared in the worker's finally block, so a second
     * check started before the first thread ends gets onError instead of a parallel request.
     */
    private static final AtomicBoolean checking = new AtomicBoolean(false);
    /**
     * Guards downloadAndApply the same way; check() also reads it, so no new check starts while a
     * bundle is downloading or being committed.
     */
    private static final AtomicBoolean applying = new AtomicBoolean(false);

    /**
     * Bound to the main looper so listener callbacks run on the UI thread, even though the work
     * itself runs on the worker threads.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private H5UpdateManager() {}

    /** 是否正在下载/应用热更包。 */
    public static boolean isApplying() {
        return applying.get();
    }

    /**
     * Receives the outcome of one check; only onFound must be implemented, and the other methods
     * default to no-ops. Every call arrives on the main thread through post.
     */
    public interface CheckListener {
        void onFound(@NonNull UpdateInfo info);

        default void onNoUpdate() {}

        default void onBlockedByMinShell(@NonNull UpdateInfo info) {}

        default void onForceRemote(@NonNull String webUrl) {}

        default void onError(@NonNull String msg) {}
    }

    /**
     * onProgress fires only when a total size is known. onInstalling marks the end of the
     * download, before size, MD5 and unzip checks run.
     */
    public interface ApplyListener {
        default void onProgress(int percent, long downloaded, long total) {}

        default void onInstalling(@NonNull String version) {}

        void onUpdated(@NonNull String version);

        void onError(@NonNull String msg);
    }

    /**
     * Filled by parseConfig from the response's data object. Empty strings are stored as null, and
     * size defaults to 0, which turns off the size check in doApply.
     */
    public static final class UpdateInfo {
        @Nullable public String webVersion;
        @Nullable public String webZipUrl;
        @Nullable public String webUrl;
        @Nullable public String md5;
        public long size;
        @Nullable public String minShellVersion;
        public boolean forceRemote;
        @Nullable public String updateDesc;
    }

    /**
     * Passes no manual overrides, so only the API bases resolved from configuration are tried.
     */
    public static void check(@NonNull Context context, @Nullable CheckListener listener) {
        check(context, null, listener);
    }

    public static void check(
            @NonNull Context context,
            @Nullable List<String> manualApiBases,
            @Nullable CheckListener listener) {
        // With no listener nothing could observe the result, so no thread is started at all.
        if (listener == null) {
            return;
        }
        if (applying.get()) {
            post(() -> listener.onError("正在更新中"));
            return;
        }
        // compareAndSet tests and claims the flag in one atomic step, so two concurrent callers
        // cannot both get past this point.
        if (!checking.compareAndSet(false, true)) {
            post(() -> listener.onError("正在检查中"));
            return;
        }
        // The application context is captured so the worker thread keeps no reference to the
        // caller's context.
        final Context app = context.getApplicationContext();
        new Thread(
                        () -> {
                            try {
                                doCheck(app, manualApiBases, listener);
                            } catch (Exception e) {
                                Log.e(TAG, "check failed", e);
                                // Any exception from doCheck becomes onError, falling back to a
                                // generic message when the exception carries none.
                                post(
                                        () ->
                                                listener.onError(
                                                        e.getMessage() != null
                                                                ? e.getMessage()
                                                                : "资源包检查失败"));
                            } finally {
                                // Cleared in finally so a thrown exception cannot leave later
                                // checks locked out.
                                checking.set(false);
                            }
                        },
                        "h5-update-check")
                .start();
    }

    public static void downloadAndApply(
            @NonNull Context context,
            @Nullable UpdateInfo info,
            @NonNull ApplyListener listener) {
        // Input is validated before the flag is claimed, so an invalid info never blocks a later
        // apply.
        if (info == null || TextUtils.isEmpty(info.webZipUrl) || TextUtils.isEmpty(info.webVersion)) {
            post(() -> listener.onError("下载地址无效"));
            return;
        }
        if (!applying.compareAndSet(false, true)) {
            post(() -> listener.onError("正在更新中"));
            return;
        }
        final Context app = context.getApplicationContext();
        new Thread(
                        () -> {
                            try {
                                doApply(app, info, listener);
                            } catch (Exception e) {
                                Log.e(TAG, "downloadAndApply failed", e);
                                post(
                                        () ->
                                                listener.onError(
                                                        e.getMessage() != null
                                                                ? e.getMessage()
                                                                : "资源包更新失败"));
                            } finally {
                                applying.set(false);
                            }
                        },
                        "h5-update-apply")
                .start();
    }

    // ---------------- check ----------------

    private static void doCheck(
            @NonNull Context context,
            @Nullable List<String> manualApiBases,
            @NonNull CheckListener listener) {
        H5Store store = new H5Store(context);
        String currentWeb = store.getActiveVersion();
        String shellVer = AppUpdateChecker.getNativeVersionName(context);

        // null means every API base failed or none returned a usable config; this is reported as
        // no update, not as an error.
        UpdateInfo info = fetchRemoteConfig(context, currentWeb, shellVer, manualApiBases);
        if (info == null) {
            post(listener::onNoUpdate);
            return;
        }

        // forceRemote takes priority over any version comparison, but only when a webUrl is
        // present; without one the flow falls through to the normal checks.
        if (info.forceRemote && !TextUtils.isEmpty(info.webUrl)) {
            post(() -> listener.onForceRemote(info.webUrl));
            return;
        }

        // A positive compareVersions result means the remote version sorts after the active one.
        boolean hasNewWeb =
                info.webVersion != null
                        && H5Store.compareVersions(info.webVersion, currentWeb) > 0;
        // A missing minShellVersion means any native version qualifies.
        boolean shellOk =
                TextUtils.isEmpty(info.minShellVersion)
                        || H5Store.compareVersions(shellVer, info.minShellVersion) >= 0;

        // The shell gate matters only when there is something new to install; an unmet minimum
        // with no newer version ends in onNoUpdate.
        if (hasNewWeb && !shellOk) {
            post(() -> listener.onBlockedByMinShell(info));
            return;
        }

        // A newer version with no zip URL cannot be downloaded, so it also ends in onNoUpdate.
        if (hasNewWeb && !TextUtils.isEmpty(info.webZipUrl)) {
            post(() -> listener.onFound(info));
            return;
        }

        post(listener::onNoUpdate);
    }

    // ---------------- apply ----------------

    private static void doApply(
            @NonNull Context context,
            @NonNull UpdateInfo info,
            @NonNull ApplyListener listener)
            throws Exception {
        // webVersion becomes a file and directory name, so values such as ".." or names containing
        // slashes are rejected before any path is built.
        if (!isSingleNameComponent(info.webVersion)) {
            throw new Exception("版本号无效");
        }
        H5Store store = new H5Store(context);
        File downloadDir = store.getDownloadDir();
        File zipFile = new File(downloadDir, info.webVersion + ".zip");
        // The canonical zip path must still lie inside the download directory; the trailing
        // separator stops a sibling directory whose name only starts with the same prefix from
        // passing.
        String downloadBase = downloadDir.getCanonicalPath() + File.separator;
        if (!zipFile.getCanonicalPath().startsWith(downloadBase)) {
            throw new Exception("版本号无效");
        }
        // The MD5 is computed while downloading, so the file is not read a second time for
        // hashing.
        String actualMd5 = downloadTo(info.webZipUrl, zipFile, info.size, listener);

        post(() -> listener.onInstalling(info.webVersion));

        // Size is checked only when the server sent a positive size; on a mismatch the zip is
        // deleted before the exception is thrown.
        if (info.size > 0 && zipFile.length() != info.size) {
            ZipUtils.deleteRecursively(zipFile);
            throw new Exception("包大小校验失败: expect=" + info.size + " actual=" + zipFile.length());
        }
        // Case is ignored because toHex yields lowercase digits while the server string may use
        // uppercase.
        if (!TextUtils.isEmpty(info.md5)
                && !info.md5.equalsIgnoreCase(actualMd5)) {
            ZipUtils.deleteRecursively(zipFile);
            throw new Exception("MD5 校验失败");
        }

        File stagingDir = store.newStagingDir(info.webVersion);
        try (InputStream in = new FileInputStream(zipFile)) {
            ZipUtils.unzip(in, stagingDir);
        }

        // The bundle must have index.html at the zip root or inside a single top-level folder, and
        // that root must also contain a static directory.
        File indexRoot = locateIndexRoot(stagingDir);
        if (indexRoot == null || !new File(indexRoot, "static").isDirectory()) {
            ZipUtils.deleteRecursively(stagingDir);
            ZipUtils.deleteRecursively(zipFile);
            throw new Exception("热更包目录结构异常（缺少 index.html 或 static）");
        }

        // The downloaded zip is deleted here whether or not commitVersion returns true.
        boolean ok = store.commitVersion(info.webVersion, indexRoot);
        ZipUtils.deleteRecursively(zipFile);
        if (ok) {
            post(() -> listener.onUpdated(info.webVersion));
        } else {
            post(() -> listener.onError("落库失败"));
        }
    }

    /** 解压根目录或其唯一子目录中含 index.html 的即为站点根。 */
    @Nullable
    private static File locateIndexRoot(@NonNull File stagingDir) {
        // Example: a zip holding only dist/index.html plus dist/static yields stagingDir/dist; two
        // top-level entries yield null even if one of them holds index.html.
        if (new File(stagingDir, "index.html").exists()) return stagingDir;
        // listFiles returns null on an I/O error, which is treated like an unrecognised layout.
        File[] children = stagingDir.listFiles();
        if (children != null && children.length == 1 && children[0].isDirectory()) {
            if (new File(children[0], "index.html").exists()) return children[0];
        }
        return null;
    }

    // ---------------- 网络 ----------------

    @Nullable
    private static UpdateInfo fetchRemoteConfig(
            @NonNull Context context,
            @Nullable String currentWeb,
            @Nullable String shellVer,
            @Nullable List<String> manualApiBases) {
        String appId = AppUpdateConfig.getUniAppId(context);
        String path = context.getString(R.string.h5_update_check_path);
        // Bases are tried in the order resolveApiBases returns them; the first one whose response
        // parses is saved as the last working base, and later bases are not contacted.
        for (String base : AppUpdateConfig.resolveApiBases(context, manualApiBases)) {
            try {
                // Null versions are sent as empty parameters rather than the text "null".
                String q =
                        "appid=" + URLEncoder.encode(appId, "UTF-8")
                                + "&platform=android"
                                + "&webVersion=" + URLEncoder.encode(currentWeb != null ? currentWeb : "", "UTF-8")
                                + "&shellVersion=" + URLEncoder.encode(shellVer != null ? shellVer : "", "UTF-8");
                String json = httpGet(base + path + "?" + q);
                UpdateInfo info = parseConfig(json);
                if (info != null) {
                    AppUpdateConfig.saveLastWorkingApiBase(context, base);
                    return info;
                }
            } catch (Exception e) {
                // A failing base is only logged, and the loop moves on to the next one.
                Log.w(TAG, "fetchRemoteConfig base " + base + " failed: " + e.getMessage());
            }
        }
        return null;
    }

    @Nullable
    private static UpdateInfo parseConfig(@NonNull String json) {
        try {
            JSONObject root = new JSONObject(json);
            // A missing code defaults to -1 and is rejected, as is a body without a data object.
            if (root.optInt("code", -1) != 200) return null;
            JSONObject d = root.optJSONObject("data");
            if (d == null) return null;
            UpdateInfo info = new UpdateInfo();
            // optString with a null fallback, followed by emptyToNull, makes a missing key and an
            // empty string both read as null.
            info.webVersion = emptyToNull(d.optString("webVersion", null));
            info.webZipUrl = emptyToNull(d.optString("webZipUrl", null));
            info.webUrl = emptyToNull(d.optString("webUrl", null));
            info.md5 = emptyToNull(d.optString("md5", null));
            info.size = d.optLong("size", 0L);
            info.minShellVersion = emptyToNull(d.optString("minShellVersion", null));
            info.forceRemote = d.optBoolean("forceRemote", false);
            info.updateDesc = emptyToNull(d.optString("updateDesc", null));
            return info;
        } catch (Exception e) {
            Log.w(TAG, "parseConfig failed", e);
            return null;
        }
    }

    /**
     * Reads the whole body as UTF-8 from the input or error stream, but returns it only for status
     * 200; any other status throws after reading. readLine drops line breaks, which a JSON body
     * tolerates.
     */
    public static String httpGet(@NonNull String urlStr) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "MlzgShell/1.0 Android-H5Update");
            int code = conn.getResponseCode();
            BufferedReader reader =
                    new BufferedReader(
                            new InputStreamReader(
                                    code >= 200 && code < 300
                                            ? conn.getInputStream()
                                            : conn.getErrorStream(),
                                    "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            if (code != 200) throw new Exception("HTTP " + code);
            return sb.toString();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 下载到 dest，同时计算 MD5 并回调进度；返回 MD5 十六进制串。 */
    public static String downloadTo(
            @NonNull String urlStr,
            @NonNull File dest,
            long expectedSize,
            @Nullable ApplyListener progress)
            throws Exception {
        // An existing file at dest is removed first so the new download never mixes with an
        // earlier one.
        if (dest.exists()) ZipUtils.deleteRecursively(dest);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(120000);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "MlzgShell/1.0 Android-H5Update");
            int code = conn.getResponseCode();
            if (code != 200) throw new Exception("下载 HTTP " + code);

            // getContentLength returns -1 when the length is unknown; expectedSize is used
            // instead, and if neither is known, total stays -1 and no progress is reported.
            long total = conn.getContentLength();
            if (total <= 0) total = expectedSize > 0 ? expectedSize : -1;

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (InputStream in = conn.getInputStream();
                    FileOutputStream fos = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int n;
                int lastPct = -1;
                while ((n = in.read(buf)) != -1) {
                    md5.update(buf, 0, n);
                    fos.write(buf, 0, n);
                    done += n;
                    if (progress != null && total > 0) {
                        // Capped at 99 so 100 never shows before verification; for example,
                        // 5,000,000 of 8,000,000 bytes gives 62. A callback is posted only when
                        // the percentage changes, so at most 100 posts are made.
                        int pct = (int) Math.min(99, (done * 100) / total);
                        if (pct != lastPct) {
                            lastPct = pct;
                            // Copied into effectively final locals because the lambda runs later
                            // on the main thread.
                            long d = done;
                            long t = total;
                            post(() -> progress.onProgress(pct, d, t));
                        }
                    }
                }
                fos.flush();
            }
            return toHex(md5.digest());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Produces two lowercase hex digits per byte, high nibble first; for example, 0x3F gives "3f".
     * Masking with 0x0F keeps a negative byte's sign bits out of each digit.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
            sb.append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }

    private static String emptyToNull(String v) {
        return TextUtils.isEmpty(v) ? null : v;
    }

    /** 版本号会作为目录/文件名使用，只能是单级名称。 */
    private static boolean isSingleNameComponent(@Nullable String name) {
        // The emptiness test comes first, so the indexOf calls never receive null.
        return !TextUtils.isEmpty(name)
                && !".".equals(name)
                && !"..".equals(name)
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0;
    }

    /**
     * Every listener callback goes through here, so listeners never need to switch threads
     * themselves.
     */
    private static void post(@NonNull Runnable r) {
        mainHandler.post(r);
    }
}
