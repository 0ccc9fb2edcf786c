package com.aldario.app;

import static com.aldario.app.AppHarness.app;
import static com.aldario.app.AppHarness.bridge;
import static com.aldario.app.AppHarness.dispatched;
import static com.aldario.app.AppHarness.launch;
import static com.aldario.app.AppHarness.url;
import static com.aldario.app.AppHarness.versionUrl;
import static com.aldario.app.AppHarness.waitFor;
import static com.aldario.app.AppHarness.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebResourceRequest;

import com.aldario.app.bridge.MlzgBridge;
import com.aldario.app.h5.H5Store;
import com.aldario.app.update.UpdateReminder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PNG_BASE64 =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
    }

    @After
    public void tearDown() {
        harness.server.stop();
    }

    @Test
    public void startSeedsTheOfflineSiteAndShowsIt() {
        MainActivity activity = launch();

        assertEquals(versionUrl("1.0.0"), url(activity));
        assertEquals("1.0.0", new H5Store(activity).getActiveVersion());
        assertTrue(bridge(activity) instanceof MlzgBridge);
        View splash = activity.findViewById(R.id.splash_overlay);
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), url(activity));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void startWithABrokenActiveVersionShowsAWorkingOne() throws Exception {
        launch();
        File newer = AppHarness.staged("1.0.1", true);
        assertTrue(new H5Store(app()).commitVersion("1.0.1", newer));
        assertTrue(new File(app().getFilesDir(), "h5/versions/1.0.1/index.html").delete());

        MainActivity restarted = launch();

        assertEquals(versionUrl("1.0.0"), url(restarted));
        assertTrue(new File(app().getFilesDir(), "h5/versions/1.0.0/index.html").exists());
    }

    @Test
    public void mainFrameLoadErrorRollsBackToLastGood() throws Exception {
        new H5Store(app()).ensureSeeded();
        assertTrue(new H5Store(app()).commitVersion("1.0.1", AppHarness.staged("1.0.1", true)));
        MainActivity activity = launch();
        assertEquals(versionUrl("1.0.1"), url(activity));

        shadowOf(webView(activity)).getWebViewClient().onReceivedError(webView(activity), request(false), null);
        assertEquals(versionUrl("1.0.1"), url(activity));

        shadowOf(webView(activity)).getWebViewClient().onReceivedError(webView(activity), request(true), null);
        assertEquals(versionUrl("1.0.0"), url(activity));
        assertEquals("1.0.0", new H5Store(app()).getActiveVersion());
    }

    @Test
    public void appInfoReportsShellAndWebVersions() throws Exception {
        JSONObject info = new JSONObject(bridge(launch()).getAppInfo());

        assertEquals("android", info.getString("platform"));
        assertEquals("1.0.0", info.getString("shellVersionName"));
        assertEquals(1, info.getInt("shellVersionCode"));
        assertEquals("1.0.0", info.getString("webVersion"));
        assertFalse(info.getBoolean("hasUpdate"));
    }

    @Test
    public void openExternalStartsABrowserOnlyForHttpUrls() throws Exception {
        MainActivity activity = launch();
        MlzgBridge bridge = bridge(activity);

        bridge.openExternal("https://example.com/page", "ok");
        assertTrue(dispatched(activity, "ok").getBoolean("success"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/page"), browser.getData());

        String[][] refused = {{"", "地址为空"}, {"example.com", "地址缺少协议"}, {"ftp://x", "仅支持 http/https"}};
        for (String[] c : refused) {
            bridge.openExternal(c[0], "bad" + c[1]);
            JSONObject result = dispatched(activity, "bad" + c[1]);
            assertFalse(result.getBoolean("success"));
            assertEquals(c[1], result.getString("message"));
        }
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveImageToAlbumWritesMediaStoreEntries() throws Exception {
        MainActivity activity = launch();
        MlzgBridge bridge = bridge(activity);
        File img = new File(harness.dataDir, "img/qr.png");
        img.getParentFile().mkdirs();
        Files.write(img.toPath(), android.util.Base64.decode(PNG_BASE64, 0));

        bridge.saveImageToAlbum(PNG_BASE64, "qr.png", "b64");
        assertTrue(dispatched(activity, "b64").getBoolean("success"));
        bridge.saveImageToAlbum("data:image/jpeg;base64," + PNG_BASE64, "photo", "data");
        assertTrue(dispatched(activity, "data").getBoolean("success"));
        bridge.saveImageToAlbum(harness.base + "/files/img/qr.png", "from web.png", "http");
        assertTrue(dispatched(activity, "http").getBoolean("success"));

        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(3, inserts.size());
        String[][] expected = {{"qr.png", "image/png"}, {"photo.png", "image/jpeg"}, {"from_web.png", "image/png"}};
        for (int i = 0; i < 3; i++) {
            ContentValues values = inserts.get(i).getContentValues();
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(i).getUri());
            assertEquals(expected[i][0], values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
            assertEquals(expected[i][1], values.getAsString(MediaStore.Images.Media.MIME_TYPE));
            assertEquals("Pictures/Mlzg", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        }

        bridge.saveImageToAlbum("", "x.png", "empty");
        assertEquals("图片数据为空", dispatched(activity, "empty").getString("message"));
        bridge.saveImageToAlbum("data:image/png;base64,", "x.png", "undecodable");
        assertEquals("图片解码失败", dispatched(activity, "undecodable").getString("message"));
    }

    @Test
    public void foregroundRechecksApkAndH5AtMostEveryFourHours() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launchController();
        harness.release("apk", "2", new byte[] {1, 2, 3}, "versionName=1.1.0\n");
        harness.release("h5", "1.0.1", AppHarness.h5Zip("new"), "");

        controller.pause().resume();
        AppHarness.settle();
        assertFalse(UpdateReminder.hasApkPending(app()) || UpdateReminder.hasH5Pending(app()));

        long fiveHoursAgo = System.currentTimeMillis() - 5 * 60 * 60 * 1000L;
        app().getSharedPreferences("native_app_update", 0).edit()
                .putLong("apk_last_check", fiveHoursAgo).putLong("h5_last_check", fiveHoursAgo).commit();
        controller.pause().resume();
        waitFor(() -> UpdateReminder.hasApkPending(app()) && UpdateReminder.hasH5Pending(app()));
        assertEquals("1.1.0", UpdateReminder.pendingApkVersion(app()));
        assertEquals("1.0.1", UpdateReminder.pendingH5Version(app()));
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("file:///index.html"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
