/*
 * Hosts the app shell: it makes sure the offline H5 bundle is seeded, loads that bundle's
 * index.html into a WebView that has a JS bridge, and starts update checks. onCreate loads the
 * active version, or the last-good version when there is no active one. A main-frame load error
 * rolls back to last-good again. The cold-start APK check runs first, and only its callback sets
 * coldStartChecked and starts the H5 check, so onResume skips its APK recheck until the cold start
 * is done. Update dialogs go through UpdateDialogQueue, which is attached in onCreate and detached
 * in onDestroy.
 */
package com.aldario.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldario.app.bridge.MlzgBridge;
import com.aldario.app.h5.H5Store;
import com.aldario.app.h5.H5UpdatePresenter;
import com.aldario.app.update.AppUpdateManager;
import com.aldario.app.update.UpdateDialogQueue;
import com.aldario.app.update.UpdateReminder;

import java.io.File;

/** 壳入口：播种离线 H5、WebView 加载 index.html、注册 JS 桥、冷启动与回前台的更新检查。 */
public class MainActivity extends Activity implements H5UpdatePresenter.Host {

    private static final String TAG = "MainActivity";

    private H5Store h5Store;
    private WebView webView;
    /**
     * Becomes true only inside the cold-start APK check callback, which is posted to the main
     * thread whether the check succeeded or failed.
     */
    private boolean coldStartChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 离开启动主题
        setTheme(R.style.Theme_MlzgShell);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.web_view);
        View splash = findViewById(R.id.splash_overlay);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        webView.addJavascriptInterface(new MlzgBridge(this, webView), MlzgBridge.NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                splash.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources such as images or scripts are ignored; only the main
                // document triggers a rollback.
                if (!request.isForMainFrame()) return;
                Log.w(TAG, "主页面加载失败: " + request.getUrl() + "，回滚到 lastGood");
                // rollbackToLastGood can return null, and then load only logs and leaves the
                // current page as it is.
                load(h5Store.rollbackToLastGood());
            }
        });

        // h5Store is assigned before the first load call, so onReceivedError can always use it.
        h5Store = new H5Store(this);
        h5Store.ensureSeeded();
        File dir = h5Store.getActiveDir();
        // A null active directory falls back to last-good, and load then handles the case where
        // neither exists.
        load(dir != null ? dir : h5Store.rollbackToLastGood());

        // Attaching before the check starts means an APK offer posted back from the check thread
        // already has a host to show on.
        UpdateDialogQueue.get().attach(this);
        // 冷启动检查：先 APK，再 H5，弹窗按此顺序排队
        AppUpdateManager.getInstance().checkUpdate(this, UpdateReminder.PromptMode.AUTO, null, result -> {
            coldStartChecked = true;
            H5UpdatePresenter.checkAndPrompt(this, this);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PromptMode.NEVER mainly refreshes the stored update state; whether a dialog still
        // appears is left to UpdateReminder.shouldPrompt.
        if (coldStartChecked && UpdateReminder.shouldRecheckApk(this)) {
            AppUpdateManager.getInstance().checkUpdate(this, UpdateReminder.PromptMode.NEVER, null, null);
        }
        H5UpdatePresenter.checkOnForeground(this, this);
    }

    @Override
    protected void onDestroy() {
        UpdateDialogQueue.get().detach(this);
        super.onDestroy();
    }

    @Override
    public void onForceRemote(String url) {
        // The queue can call this outside the UI thread, but the WebView may only be touched on
        // the UI thread.
        runOnUiThread(() -> webView.loadUrl(url));
    }

    private void load(File dir) {
        if (dir == null) {
            Log.e(TAG, "无可用的 H5 版本");
            return;
        }
        webView.loadUrl(Uri.fromFile(new File(dir, "index.html")).toString());
    }
}
