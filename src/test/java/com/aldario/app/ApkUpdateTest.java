/*
 * Robolectric tests that drive the APK update path through the page bridge against a local update
 * server. They cover these cases: a newer release is offered, downloaded and handed to the
 * installer; an equal release is not an update; a forced release cannot be put off; an unreachable
 * server yields a failure message; a corrupted package is never installed; and a put-off offer
 * does not reappear the same day. Each test gets a fresh harness and a launched activity, and the
 * server is stopped afterwards.
 */
package com.aldario.app;

import static com.aldario.app.AppHarness.bridge;
import static com.aldario.app.AppHarness.click;
import static com.aldario.app.AppHarness.dialog;
import static com.aldario.app.AppHarness.launch;
import static com.aldario.app.AppHarness.text;
import static com.aldario.app.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {

    /**
     * The exact bytes published as the APK, read back later through the installer's content URI.
     */
    private static final byte[] APK = "PK apk bytes served by the stand-in".getBytes();

    private AppHarness harness;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        activity = launch();
    }

    @After
    public void tearDown() {
        harness.server.stop();
    }

    private JSONObject check(String prompt, String callbackId) throws Exception {
        return harness.check(activity, true, prompt, callbackId);
    }

    @Test
    public void newerApkIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // Release 2 is expected to be newer than the installed app, while release 1 in the next
        // test is not.
        harness.release("apk", "2", APK, "versionName=1.1.0\nupdateDesc=体验优化\n");

        JSONObject result = check("always", "cb2");
        assertTrue(result.getBoolean("success"));
        assertTrue(result.getBoolean("hasUpdate"));
        JSONObject badge = new JSONObject(bridge(activity).getUpdateBadge());
        assertTrue(badge.getBoolean("hasApkUpdate"));
        assertEquals("1.1.0", badge.getString("apkVersion"));

        AlertDialog dialog = dialog();
        assertEquals("发现新版本", text(dialog, R.id.update_title));
        assertTrue(text(dialog, R.id.update_message).contains("版本号：1.1.0"));
        click(dialog, R.id.update_ok);
        // The non-forced dialog closes only after install has been called.
        waitFor(() -> !dialog.isShowing());

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI combines the package's ".fileprovider" authority with the cache/apk/update.apk
        // path that download writes to.
        assertEquals("content://com.aldario.app.fileprovider/apk/update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves the installer gets exactly the downloaded
        // bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
    }

    @Test
    public void releaseNoNewerIsNoUpdate() throws Exception {
        harness.release("apk", "1", APK, "versionName=1.0.0\n");

        JSONObject result = check("always", "same");
        assertTrue(result.getBoolean("success"));
        assertFalse(result.getBoolean("hasUpdate"));
        assertFalse(new JSONObject(bridge(activity).getUpdateBadge()).getBoolean("hasApkUpdate"));
    }

    @Test
    public void forcedUpdateCannotBePutOff() throws Exception {
        harness.release("apk", "3", APK, "versionName=2.0.0\nforce=true\n");

        // Even with prompt "never", the forced release still shows its dialog.
        check("never", "force");
        AlertDialog dialog = dialog();
        assertEquals("发现新版本（需更新后才能继续使用）", text(dialog, R.id.update_title));
        assertEquals(View.GONE, dialog.findViewById(R.id.update_cancel).getVisibility());
        // Matches the reset state for a forced update, which is not cancelable.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void serverDownIsAFailureWithAMessage() throws Exception {
        // Every base fails, including the saved last working one, so fetchLatest throws its final
        // message.
        harness.server.stop();

        JSONObject result = check("always", "down");
        assertFalse(result.getBoolean("success"));
        assertEquals("无法连接更新服务", result.getString("message"));
    }

    @Test
    public void apkWithWrongMd5IsNotInstalled() throws Exception {
        File pkg = harness.release("apk", "2", APK, "versionName=1.1.0\n");
        check("always", "md5");
        // Corrupted after the check, so the announced MD5 belongs to the original bytes. The size
        // is unchanged, so only the MD5 check fails.
        AppHarness.corrupt(pkg);

        AlertDialog dialog = dialog();
        click(dialog, R.id.update_ok);
        assertEquals("更新失败：MD5 校验失败", AppHarness.waitForToast());
        // After the failure the dialog stays open with its idle button and no install intent is
        // started.
        assertTrue(dialog.isShowing());
        assertEquals("立即更新", text(dialog, R.id.update_ok));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterIsNotOfferedAgainToday() throws Exception {
        harness.release("apk", "2", APK, "versionName=1.1.0\n");
        check("always", "first");
        AlertDialog first = dialog();
        // Cancel records a put-off for version 1.1.0.
        click(first, R.id.update_cancel);

        // The put-off affects only the prompt; the check still reports the update.
        assertTrue(check("auto", "again").getBoolean("hasUpdate"));
        // No new dialog was created, because the latest one is still the dismissed first dialog.
        assertSame(first, dialog());
        assertFalse(first.isShowing());
    }
}
