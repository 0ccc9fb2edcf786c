package com.aldario.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.UpdateServer;

/**
 * Starts the app in its host: Robolectric launches MainActivity from the launcher intent while the
 * update server stand-in answers at the app's default API base (port 8787 on this machine), then
 * prints what the user sees. Not part of the test run; started by: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        UpdateServer server = null;
        try {
            server = UpdateServer.start(new File(System.getProperty("updateData", "stubs/update-server/data")), 8787);
        } catch (BindException e) {
            System.out.println("[start] port 8787 already serves updates; using it");
        }
        try {
            MainActivity activity = AppHarness.launch();
            WebView webView = AppHarness.webView(activity);
            View splash = activity.findViewById(R.id.splash_overlay);
            System.out.println("[start] WebView loads " + AppHarness.url(activity));
            System.out.println("[start] JS bridge " + shadowOf(webView).getJavascriptInterface("MlzgNative"));
            shadowOf(webView).getWebViewClient().onPageFinished(webView, AppHarness.url(activity));
            System.out.println("[start] splash overlay " + (splash.getVisibility() == View.GONE ? "hidden" : "shown"));
            System.out.println("[start] getAppInfo() = " + AppHarness.bridge(activity).getAppInfo());
            AlertDialog dialog = AppHarness.dialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("[start] dialog: " + ((TextView) dialog.findViewById(R.id.update_title)).getText()
                        + "\n" + ((TextView) dialog.findViewById(R.id.update_message)).getText());
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
