/*
 * Test helper. Each instance starts an update server over a new temporary release folder and saves
 * it as the last working API base, so a launched activity's cold-start checks reach it. Static
 * helpers launch MainActivity, pump the main looper while polling conditions, recover bridge
 * callbacks from the JavaScript last evaluated in the WebView, and inspect dialogs and toasts.
 * release, corrupt, h5Zip and staged write the files that the server or H5Store read.
 */
package com.aldario.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldario.app.bridge.MlzgBridge;
import com.aldario.app.h5.H5Store;
import com.aldario.app.update.AppUpdateConfig;
import com.aldario.app.update.UpdateReminder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.UpdateServer;

/** The update server stand-in on a fresh release folder, the launcher start, and page-side calls. */
public final class AppHarness {

    public final File dataDir;
    public final UpdateServer server;
    public final String base;

    public AppHarness() throws IOException {
        dataDir = Files.createTempDirectory("update-data").toFile();
        server = UpdateServer.start(dataDir, 0);
        // The port that is actually in use is read back from the server.
        base = "http://127.0.0.1:" + server.port();
        // The cold-start checks ask the last working base first: this server.
        AppUpdateConfig.saveLastWorkingApiBase(app(), base);
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity as the launcher does and waits for its cold-start checks. */
    public static MainActivity launch() {
        return launchController().get();
    }

    public static ActivityController<MainActivity> launchController() {
        // Removing the stored H5 check time makes the launch run a fresh H5 check. The code then
        // waits for shouldRecheckH5 to turn false as the sign that this check has been recorded.
        app().getSharedPreferences("native_app_update", 0).edit().remove("h5_last_check").commit();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup runs the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> !UpdateReminder.shouldRecheckH5(app()));
        settle();
        return controller;
    }

    /** Waits until no update check or download thread is left running. */
    public static void settle() {
        // Matches thread names that begin with apk-update- or h5-update-, such as apk-update-check
        // and apk-update-download.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().matches("(h5|apk)-update-.*")));
    }

    public static void waitFor(BooleanSupplier done) {
        // Allows 15 seconds. Each pass idles the main looper so posted callbacks run, then sleeps
        // for 10 ms before polling again.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A condition still false after the deadline fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    public static MlzgBridge bridge(MainActivity activity) {
        return (MlzgBridge) shadowOf(webView(activity)).getJavascriptInterface(MlzgBridge.NAME);
    }

    /** The payload that the bridge handed to window.__mlzgNativeDispatch for this callback id. */
    public static JSONObject dispatched(MainActivity activity, String callbackId) throws Exception {
        String prefix = "window.__mlzgNativeDispatch('" + callbackId + "','";
        waitFor(() -> String.valueOf(shadowOf(webView(activity)).getLastEvaluatedJavascript()).contains(prefix));
        settle();
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        // The payload sits between the prefix and the last two characters, which are the closing
        // quote and parenthesis. Its \' and \\ escapes are then undone, so
        // ...('cb2','{"a":"it\'s"}') yields {"a":"it's"}.
        String payload = js.substring(js.indexOf(prefix) + prefix.length(), js.length() - 2);
        return new JSONObject(payload.replace("\\'", "'").replace("\\\\", "\\"));
    }

    /** The page's update check (APK or H5), pointed at this server. */
    public JSONObject check(MainActivity activity, boolean apk, String prompt, String callbackId) throws Exception {
        // Passes this server as the only manual base, which resolveApiBases tries first.
        String options = "{\"prompt\":\"" + prompt + "\",\"apiBases\":[\"" + base + "\"]}";
        if (apk) {
            bridge(activity).checkUpdate(options, callbackId);
        } else {
            bridge(activity).checkH5Update(options, callbackId);
        }
        return dispatched(activity, callbackId);
    }

    public static String url(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    public static String versionUrl(String version) {
        return "file://" + new File(app().getFilesDir(), "h5/versions/" + version + "/index.html").getAbsolutePath();
    }

    public static AlertDialog dialog() {
        // Returns the most recently created dialog, whether or not it is still showing.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    public static void click(AlertDialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Fails unless the view had a click listener, then idles so any posted work runs.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String waitForToast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** An H5 package (index.html + static/) written as a zip. */
    public static byte[] h5Zip(String title) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(("<html><body>" + title + "</body></html>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("static/app.js"));
            zip.write("console.log(1);".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Puts a release in the server's folder: kind "h5" (zip) or "apk", with its properties. */
    public File release(String kind, String name, byte[] bytes, String properties) throws IOException {
        File dir = new File(dataDir, kind);
        dir.mkdirs();
        // Writes the package as <name>.zip or <name>.apk, with <name>.properties beside it.
        File pkg = new File(dir, name + (kind.equals("h5") ? ".zip" : ".apk"));
        Files.write(pkg.toPath(), bytes);
        Files.write(new File(dir, name + ".properties").toPath(), properties.getBytes(StandardCharsets.UTF_8));
        return pkg;
    }

    /** A version laid out in H5Store's staging folder, ready for commitVersion. */
    public static File staged(String version, boolean withStatic) throws IOException {
        // A staging directory from H5Store holding an index.html whose text is the version; the
        // static folder is optional.
        File dir = new H5Store(app()).newStagingDir(version);
        if (withStatic) {
            new File(dir, "static").mkdirs();
        }
        Files.write(new File(dir, "index.html").toPath(), version.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** Same size, other bytes: the MD5 no longer matches what the check announced. */
    public static void corrupt(File pkg) throws IOException {
        byte[] bytes = Files.readAllBytes(pkg.toPath());
        // XOR with a nonzero mask always changes the middle byte, so the length stays the same
        // while the content differs.
        bytes[bytes.length / 2] ^= 0x5A;
        Files.write(pkg.toPath(), bytes);
    }
}
