package com.aldario.app;

import static com.aldario.app.AppHarness.app;
import static com.aldario.app.AppHarness.bridge;
import static com.aldario.app.AppHarness.click;
import static com.aldario.app.AppHarness.dialog;
import static com.aldario.app.AppHarness.h5Zip;
import static com.aldario.app.AppHarness.launch;
import static com.aldario.app.AppHarness.text;
import static com.aldario.app.AppHarness.url;
import static com.aldario.app.AppHarness.versionUrl;
import static com.aldario.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.aldario.app.h5.H5Store;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H5UpdateTest {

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
        return harness.check(activity, false, prompt, callbackId);
    }

    @Test
    public void foundUpdateIsDownloadedCommittedAndRelaunched() throws Exception {
        harness.release("h5", "1.0.1", h5Zip("1.0.1"), "updateDesc=修复已知问题\n");

        JSONObject result = check("always", "cb1");
        assertTrue(result.getBoolean("success"));
        assertTrue(result.getBoolean("hasUpdate"));
        assertFalse(result.getBoolean("blockedByMinShell"));

        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新资源包", text(dialog, R.id.update_title));
        String message = text(dialog, R.id.update_message);
        assertTrue(message, message.contains("版本号：1.0.1") && message.contains("B\n")
                && message.contains("修复已知问题"));

        click(dialog, R.id.update_ok);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_progress).getVisibility());
        waitFor(activity::isFinishing);

        H5Store.State state = new H5Store(app()).loadState();
        assertEquals("1.0.1", state.activeVersion);
        assertEquals("1.0.0", state.lastGoodVersion);
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        assertEquals(versionUrl("1.0.1"), url(restarted));
    }

    @Test
    public void noNewerReleaseIsNoUpdate() throws Exception {
        harness.release("h5", "1.0.0", h5Zip("same"), "");

        JSONObject result = check("always", "same");
        assertTrue(result.getBoolean("success"));
        assertFalse(result.getBoolean("hasUpdate"));
    }

    @Test
    public void releaseNeedingANewerShellIsBlocked() throws Exception {
        harness.release("h5", "1.0.2", h5Zip("1.0.2"), "minShellVersion=9.0.0\n");

        JSONObject result = check("auto", "blocked");
        assertTrue(result.getBoolean("success"));
        assertFalse(result.getBoolean("hasUpdate"));
        assertTrue(result.getBoolean("blockedByMinShell"));
        assertTrue(new JSONObject(bridge(activity).getUpdateBadge()).getBoolean("h5BlockedByMinShell"));
    }

    @Test
    public void forceRemoteLoadsTheRemoteSite() throws Exception {
        String remote = harness.base + "/files/remote/index.html";
        harness.release("h5", "1.0.3", h5Zip("1.0.3"), "forceRemote=true\nwebUrl=" + remote + "\n");

        JSONObject result = check("auto", "remote");
        assertTrue(result.getBoolean("success"));
        assertEquals(remote, url(activity));
    }

    @Test
    public void packageWithWrongMd5PutsTheDialogBack() throws Exception {
        File pkg = harness.release("h5", "1.0.1", h5Zip("1.0.1"), "");
        check("always", "bad");
        AppHarness.corrupt(pkg);

        AlertDialog dialog = dialog();
        click(dialog, R.id.update_ok);
        assertEquals("资源包更新失败：MD5 校验失败", AppHarness.waitForToast());

        assertTrue(dialog.findViewById(R.id.update_ok).isEnabled());
        assertEquals("立即更新", text(dialog, R.id.update_ok));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_cancel).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.update_progress).getVisibility());
        assertEquals("1.0.0", new H5Store(app()).getActiveVersion());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void laterIsNotOfferedAgainToday() throws Exception {
        harness.release("h5", "1.0.1", h5Zip("1.0.1"), "");
        check("always", "first");
        AlertDialog first = dialog();
        click(first, R.id.update_cancel);
        assertFalse(first.isShowing());

        JSONObject again = check("auto", "again");
        assertTrue(again.getBoolean("hasUpdate"));
        assertSame(first, dialog());
    }

    @Test
    public void unreachableServerChangesNothing() throws Exception {
        harness.release("h5", "1.0.1", h5Zip("1.0.1"), "");
        harness.server.stop();

        JSONObject result = check("always", "down");
        assertFalse(result.getBoolean("hasUpdate"));
        assertEquals("1.0.0", new H5Store(app()).getActiveVersion());
    }

    @Test
    public void coldStartQueuesTheApkDialogBeforeTheH5One() throws Exception {
        harness.release("apk", "2", new byte[] {1, 2, 3}, "versionName=1.1.0\n");
        harness.release("h5", "1.0.1", h5Zip("1.0.1"), "");

        launch();
        AlertDialog apk = dialog();
        assertEquals("发现新版本", text(apk, R.id.update_title));
        click(apk, R.id.update_cancel);
        AlertDialog h5 = dialog();
        assertNotSame(apk, h5);
        assertEquals("发现新资源包", text(h5, R.id.update_title));
    }
}
