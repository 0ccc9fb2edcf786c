/*
 * Runs the APK update flow. checkUpdate queries the service on a background thread, records the
 * outcome with UpdateReminder and, when prompting is allowed, posts the ApkInfo to
 * UpdateDialogQueue on the main thread. The queue later calls showDialog. The dialog's confirm
 * button downloads on another thread, checks the size and MD5, and then opens the system installer
 * through FileProvider. One applying flag in the singleton is shared by every dialog, so only one
 * download runs at a time and the cancel button is ignored while it runs.
 */
package com.aldario.app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.aldario.app.R;
import com.aldario.app.h5.H5UpdateManager;
import com.aldario.app.h5.H5UpdatePresenter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * APK 更新：检查（{@link AppUpdateChecker}）→ 记录待更新状态（{@link UpdateReminder}）→
 * 经 {@link UpdateDialogQueue} 弹窗 → 下载 + MD5 校验 → 通过 FileProvider 拉起系统安装。
 */
public final class AppUpdateManager {

    private static final String TAG = "AppUpdateManager";
    private static final AppUpdateManager INSTANCE = new AppUpdateManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the confirm click and cleared on the main thread once the download thread's outcome
     * has been handled.
     */
    private final AtomicBoolean applying = new AtomicBoolean(false);

    /** 检查结果：success / hasUpdate / message。 */
    public interface Callback {
        void onResult(Map<String, Object> result);
    }

    private AppUpdateManager() {}

    public static AppUpdateManager getInstance() {
        return INSTANCE;
    }

    public void checkUpdate(Context context, UpdateReminder.PromptMode mode, List<String> apiBases,
                            Callback callback) {
        // Uses the application context so the background thread holds no Activity.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            Map<String, Object> result = new HashMap<>();
            try {
                AppUpdateChecker.ApkInfo info = AppUpdateChecker.fetchLatest(app, apiBases);
                // An update needs a strictly greater versionCode and a download URL. With version
                // code 1 installed, a server code of 2 is an update, while 1 is not.
                boolean hasUpdate = info.versionCode > AppUpdateChecker.getNativeVersionCode(app)
                        && !TextUtils.isEmpty(info.apkUrl);
                // Stored on every successful check. The version name is cleared when there is no
                // update, so the badge state follows the latest answer.
                UpdateReminder.markApkResult(app, hasUpdate, hasUpdate ? info.versionName : null);
                if (hasUpdate && UpdateReminder.shouldPrompt(mode, info.force,
                        UpdateReminder.isApkDismissedToday(app, info.versionName))) {
                    mainHandler.post(() -> UpdateDialogQueue.get().offerApk(info));
                }
                result.put("success", true);
                result.put("hasUpdate", hasUpdate);
            } catch (Exception e) {
                Log.e(TAG, "checkUpdate failed", e);
                result.put("success", false);
                result.put("hasUpdate", false);
                // Falls back to a default message when the exception carries none.
                result.put("message", e.getMessage() != null ? e.getMessage() : "检查更新失败");
            }
            // The callback receives both success and failure results, on the main thread.
            if (callback != null) {
                mainHandler.post(() -> callback.onResult(result));
            }
        }, "apk-update-check").start();
    }

    /** 展示 APK 更新弹窗；弹窗关闭后回调 onClosed。强制更新不可关闭。 */
    void showDialog(Activity activity, AppUpdateChecker.ApkInfo info, Runnable onClosed) {
        // Each message line appears only when its field is present; for example, a size of 0 adds
        // no size line.
        StringBuilder message = new StringBuilder();
        if (!TextUtils.isEmpty(info.versionName)) {
            message.append("版本号：").append(info.versionName).append("\n");
        }
        if (info.size > 0) {
            message.append("文件大小：").append(H5UpdatePresenter.formatSize(info.size)).append("\n");
        }
        if (!TextUtils.isEmpty(info.updateDesc)) {
            message.append("\n更新内容：\n").append(info.updateDesc);
        }

        View root = LayoutInflater.from(activity).inflate(R.layout.dialog_app_update, null);
        TextView titleTv = root.findViewById(R.id.update_title);
        TextView messageTv = root.findViewById(R.id.update_message);
        ProgressBar progressBar = root.findViewById(R.id.update_progress);
        TextView percentTv = root.findViewById(R.id.update_percent);
        Button cancelButton = root.findViewById(R.id.update_cancel);
        Button okButton = root.findViewById(R.id.update_ok);

        titleTv.setText(info.force ? R.string.apk_update_force_title : R.string.apk_update_title);
        messageTv.setText(message.toString());

        // A single reset runnable restores the idle state, both for the first show and after a
        // forced install or a failed download.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(root).create();
        Runnable reset = () -> {
            okButton.setEnabled(true);
            okButton.setText(R.string.apk_update_now);
            progressBar.setVisibility(View.GONE);
            percentTv.setVisibility(View.GONE);
            // A forced update hides cancel and cannot be closed with back or an outside tap.
            cancelButton.setVisibility(info.force ? View.GONE : View.VISIBLE);
            dialog.setCancelable(!info.force);
            dialog.setCanceledOnTouchOutside(!info.force);
        };
        reset.run();

        cancelButton.setOnClickListener(v -> {
            // Cancel does nothing while any download is running.
            if (applying.get()) return;
            UpdateReminder.markApkDismissed(activity, info.versionName);
            dialog.dismiss();
        });
        // A back press or outside tap also records the put-off. Every dismissal, including the
        // programmatic one after install, runs onClosed so the queue can show the next dialog.
        dialog.setOnCancelListener(d -> UpdateReminder.markApkDismissed(activity, info.versionName));
        dialog.setOnDismissListener(d -> onClosed.run());

        okButton.setOnClickListener(v -> {
            // A second tap, or a tap in another dialog during a download, fails the compareAndSet
            // and returns.
            if (!applying.compareAndSet(false, true)) return;
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            percentTv.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            okButton.setEnabled(false);
            okButton.setText(activity.getString(R.string.apk_update_downloading, 0));
            new Thread(() -> {
                try {
                    File apk = download(activity, info, progressBar, percentTv, okButton);
                    mainHandler.post(() -> {
                        // Cleared before the isFinishing check, so a closed Activity cannot leave
                        // the flag stuck at true and block later downloads.
                        applying.set(false);
                        if (activity.isFinishing()) return;
                        okButton.setText(R.string.apk_update_installing);
                        progressBar.setProgress(100);
                        // An install failure only shows a toast; the dialog is still reset or
                        // dismissed below.
                        try {
                            install(activity, apk);
                        } catch (Exception e) {
                            Log.e(TAG, "install failed", e);
                            Toast.makeText(activity.getApplicationContext(), "无法打开安装程序",
                                    Toast.LENGTH_LONG).show();
                        }
                        // 强制更新：弹窗保留，用户未完成安装时可再次点击
                        if (info.force) {
                            reset.run();
                        } else {
                            // Dismissing a non-forced dialog fires onClosed, which lets the queue
                            // move on.
                            dialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "download failed", e);
                    mainHandler.post(() -> {
                        applying.set(false);
                        if (activity.isFinishing()) return;
                        // Restores the idle buttons so the user can retry the download.
                        reset.run();
                        Toast.makeText(activity.getApplicationContext(),
                                "更新失败：" + (e.getMessage() == null ? "" : e.getMessage()),
                                Toast.LENGTH_LONG).show();
                    });
                }
            }, "apk-update-download").start();
        });

        dialog.show();
    }

    /** 下载到 cache/apk/（apk_file_paths 中的目录），校验大小与 MD5。 */
    private File download(Activity activity, AppUpdateChecker.ApkInfo info, ProgressBar progressBar,
                          TextView percentTv, Button okButton) throws Exception {
        File apk = new File(new File(activity.getCacheDir(), "apk"), "update.apk");
        // Only onProgress is used. The value returned here is compared with the announced MD5
        // below.
        String actualMd5 = H5UpdateManager.downloadTo(info.apkUrl, apk, info.size,
                new H5UpdateManager.ApplyListener() {
                    @Override
                    public void onProgress(int percent, long downloaded, long total) {
                        if (activity.isFinishing()) return;
                        progressBar.setProgress(percent);
                        okButton.setText(activity.getString(R.string.apk_update_downloading, percent));
                        percentTv.setText(H5UpdatePresenter.formatSize(downloaded) + " / "
                                + H5UpdatePresenter.formatSize(total));
                    }

                    @Override
                    public void onUpdated(String version) {}

                    @Override
                    public void onError(String msg) {}
                });
        // Checked only when a size was announced. A mismatched file is deleted before the throw so
        // it can never reach the installer.
        if (info.size > 0 && apk.length() != info.size) {
            apk.delete();
            throw new Exception("安装包大小校验失败");
        }
        // Compared case-insensitively and skipped when no MD5 was announced.
        if (!TextUtils.isEmpty(info.md5) && !info.md5.equalsIgnoreCase(actualMd5)) {
            apk.delete();
            throw new Exception("MD5 校验失败");
        }
        return apk;
    }

    private static void install(Activity activity, File apk) {
        // The authority has to match the provider declared by the package, built from the package
        // name plus ".fileprovider".
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
