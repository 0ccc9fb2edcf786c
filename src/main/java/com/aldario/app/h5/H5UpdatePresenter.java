/*
 * Runs the UI side of the H5 package update. A check goes to H5UpdateManager.check, and its
 * listener records each outcome through UpdateReminder. For a found update it decides, from the
 * PromptMode and today's dismissal, whether to show the dialog at once (ALWAYS) or queue it in
 * UpdateDialogQueue. The dialog's confirm button starts startApply, which streams progress into
 * the same dialog views and restarts the app on success. The static launchCheckDone flag links the
 * entry points: foreground checks do nothing until checkAndPrompt has run once in this process,
 * and every check branch ends by reporting to the optional ResultCallback.
 */
package com.aldario.app.h5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldario.app.R;
import com.aldario.app.update.UpdateDialogQueue;
import com.aldario.app.update.UpdateReminder;
import com.aldario.app.update.UpdateReminder.PromptMode;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * H5 更新的 UI 入口：
 * <ul>
 *   <li>{@link #checkAndPrompt}：冷启动调用，走 {@link H5UpdateManager#check}，
 *       发现更新时交给 UpdateDialogQueue 排队展示。</li>
 *   <li>{@link #checkOnForeground}：onResume 调用。按照 回到前台再检查一次 规则实现。</li>
 * </ul>
 *
 * <p>本类只负责"提示 + 应用更新"；远端指令
 * 不在这里处理，交给 {@link Host#onForceRemote(String)} 回调由 Activity 负责。</p>
 */
public final class H5UpdatePresenter {

    /** 宿主回调：由 Activity 负责承接远端指令。 */
    public interface Host {
        /** 收到远端指令时回调。 */
        void onForceRemote(String webUrl);
    }

    /** 单次检查结果回调，携带阻塞等中间状态便于调用方判断后续流程。 */
    public interface ResultCallback {
        /**
         * success is false only when the page was unusable or the manager reported an error;
         * hasUpdate is true only from onFound; reason carries the error message or the blocked
         * text; blockedByMinShell is true only from the blocked branch.
         */
        void onResult(boolean success, boolean hasUpdate, String reason, boolean blockedByMinShell);
    }

    /**
     * Static and never cleared by the shown code, so it stays true for the life of the process;
     * relaunch kills the process, so a restarted app starts with false again.
     */
    private static final AtomicBoolean launchCheckDone = new AtomicBoolean(false);

    private H5UpdatePresenter() {}

    /**
     * 冷启动检查入口。标记冷启动检查已完成，之后前台回调才会触发检查。
     */
    public static void checkAndPrompt(Activity activity, Host host) {
        // The flag is set before the check begins, so onResume calls that arrive while this first
        // check is still running can already start a recheck once UpdateReminder allows it.
        launchCheckDone.set(true);
        check(activity, PromptMode.AUTO, host, null, null);
    }

    /**
     * 前台回调入口（onResume）。每次 onResume 都会调用，
     * 但内部会通过 {@link UpdateReminder#shouldRecheckH5} 做节流，
     * 避免用户频繁切后台时反复检查。
     */
    public static void checkOnForeground(Activity activity, Host host) {
        if (activity == null || activity.isFinishing()) return;
        if (!launchCheckDone.get()) return; // 冷启动之前不触发
        if (!UpdateReminder.shouldRecheckH5(activity)) return;
        // Foreground rechecks pass NEVER, so whether a found update is queued is left to
        // UpdateReminder.shouldPrompt, while the result is still recorded through markH5Result.
        check(activity, PromptMode.NEVER, host, null, null);
    }

    /**
     * 不带额外候选列表与结果回调的检查入口。
     */
    public static void check(Activity activity, PromptMode mode, Host host) {
        check(activity, mode, host, null, null);
    }

    public static void check(Activity activity, PromptMode mode, Host host,
                             List<String> extraCandidates, final ResultCallback callback) {
        // An unusable page reports success=false with a reason, and the manager is never called.
        if (activity == null || activity.isFinishing()) {
            invoke(callback, false, false, "页面不可用", false);
            return;
        }
        // A null mode is treated as AUTO, so callers may pass null.
        final PromptMode prompt = mode == null ? PromptMode.AUTO : mode;
        // Only the application context goes to the manager; the listener still captures the
        // activity and uses it for reminders and UI.
        H5UpdateManager.check(activity.getApplicationContext(),
                extraCandidates,
                new H5UpdateManager.CheckListener() {
                    @Override
                    public void onNoUpdate() {
                        // No update clears both the recorded result and the blocked flag, so a
                        // past block does not linger once the check passes.
                        UpdateReminder.markH5Result(activity, false, null);
                        UpdateReminder.markH5Blocked(activity, false);
                        invoke(callback, true, false, null, false);
                    }

                    @Override
                    public void onFound(H5UpdateManager.UpdateInfo info) {
                        // The found version is recorded before the finishing check, so reminder
                        // state is updated even if the page has gone away.
                        UpdateReminder.markH5Result(activity, true, info.webVersion);
                        if (activity.isFinishing()) {
                            invoke(callback, true, true, null, false);
                            return;
                        }
                        boolean dismissedToday = UpdateReminder.isH5DismissedToday(activity, info.webVersion);
                        // The second argument is always false here. For example, under AUTO with
                        // this webVersion already dismissed today, shouldPrompt receives
                        // dismissedToday=true and decides whether to skip; a skipped prompt still
                        // reports hasUpdate=true.
                        if (!UpdateReminder.shouldPrompt(prompt, false, dismissedToday)) {
                            invoke(callback, true, true, null, false);
                            return;
                        }
                        // ALWAYS shows the dialog immediately; every other mode hands the info to
                        // the queue instead.
                        if (prompt == PromptMode.ALWAYS) {
                            // 直接弹窗，不经队列
                            showDialog(activity, info);
                        } else {
                            UpdateDialogQueue.get().offerH5(info);
                        }
                        invoke(callback, true, true, null, false);
                    }

                    @Override
                    public void onForceRemote(String webUrl) {
                        // A remote instruction is recorded as no update. The Host takes priority,
                        // and the queue's dispatchForceRemote is used only when no host was given.
                        UpdateReminder.markH5Result(activity, false, null);
                        if (host != null) {
                            host.onForceRemote(webUrl);
                        } else {
                            UpdateDialogQueue.get().dispatchForceRemote(webUrl);
                        }
                        invoke(callback, true, false, null, false);
                    }

                    @Override
                    public void onBlockedByMinShell(H5UpdateManager.UpdateInfo info) {
                        UpdateReminder.markH5Result(activity, false, null);
                        // A blocked update is stored as no update plus a blocked flag, and
                        // reported as success=true, hasUpdate=false, blockedByMinShell=true.
                        UpdateReminder.markH5Blocked(activity, true);
                        if (prompt == PromptMode.ALWAYS) {
                            Toast.makeText(activity.getApplicationContext(), "请先更新应用", Toast.LENGTH_SHORT).show();
                        }
                        invoke(callback, true, false, "请先更新应用", true);
                    }

                    @Override
                    public void onError(String message) {
                        // 只有 ALWAYS 模式才提示错误，其余场景检查失败静默处理。
                        if (prompt == PromptMode.ALWAYS && message != null && !message.isEmpty()) {
                            Toast.makeText(activity.getApplicationContext(),
                                    message, Toast.LENGTH_SHORT).show();
                        }
                        // Errors always report success=false with the manager's message; the toast
                        // appears only in ALWAYS mode and only for a non-empty message.
                        invoke(callback, false, false, message, false);
                    }
                });
    }

    /**
     * 展示排队中的 H5 更新弹窗。
     */
    public static void showQueuedDialog(Activity activity, H5UpdateManager.UpdateInfo info) {
        // The guard is needed because showDialog reads info fields and inflates views into the
        // activity.
        if (activity == null || activity.isFinishing() || info == null) return;
        showDialog(activity, info);
    }

    private static void showDialog(final Activity activity, final H5UpdateManager.UpdateInfo info) {
        // 复用 dialog_app_update 布局：
        //   - R.id.update_title     弹窗标题
        //   - R.id.update_message   更新详情
        //   - R.id.update_progress  下载进度条
        //   - R.id.update_percent   已下载大小文案
        //   - R.id.update_cancel    取消按钮
        //   - R.id.update_ok        立即更新按钮
        StringBuilder message = new StringBuilder();
        // Example: version "1.2.3" and size 2621440 give a version line and a size line of
        // "2.50MB", followed by the description block; empty fields are simply left out.
        if (info.webVersion != null && !info.webVersion.isEmpty()) {
            message.append("版本号：").append(info.webVersion).append("\n");
        }
        if (info.size > 0) {
            message.append("文件大小：").append(formatSize(info.size)).append("\n");
        }
        if (info.updateDesc != null && !info.updateDesc.isEmpty()) {
            message.append("\n更新内容：\n").append(info.updateDesc);
        }

        // 把自定义布局作为 AlertDialog 的 contentView 展示，便于直接刷新进度条控件。
        final View root = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_app_update, null);
        final TextView titleTv = root.findViewById(R.id.update_title);
        final TextView messageTv = root.findViewById(R.id.update_message);
        final ProgressBar progressBar = root.findViewById(R.id.update_progress);
        final TextView percentTv = root.findViewById(R.id.update_percent);
        final Button cancelButton = root.findViewById(R.id.update_cancel);
        final Button okButton = root.findViewById(R.id.update_ok);

        titleTv.setText(R.string.h5_update_title);
        messageTv.setText(message.toString());

        // The dialog starts cancelable, so back or an outside tap goes through the cancel listener
        // and marks the version dismissed.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(root)
                .setCancelable(true)
                .create();
        dialog.setCanceledOnTouchOutside(true);

        // 稍后再说：标记该版本已被关闭后关闭弹窗。
        cancelButton.setOnClickListener(v -> {
            // While an apply is running, the cancel button does nothing.
            if (H5UpdateManager.isApplying()) return; // 进度条在跑时禁用关闭
            UpdateReminder.markH5Dismissed(activity, info.webVersion);
            dialog.dismiss();
        });
        // dismiss() from the button does not fire OnCancelListener, so dismissal is marked in both
        // places: on the button and on back or outside cancel.
        dialog.setOnCancelListener(d -> UpdateReminder.markH5Dismissed(activity, info.webVersion));

        okButton.setOnClickListener(v -> {
            if (H5UpdateManager.isApplying()) return; // 已经在下载/安装，避免重复触发
            // 切换成 进度条 + 立即更新(下载中: N%) 布局，同时锁死退出手势
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            percentTv.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            okButton.setEnabled(false);
            // apk_update_downloading takes the percent as its format argument, starting from 0.
            okButton.setText(activity.getString(R.string.apk_update_downloading, 0));
            startApply(activity, info, dialog, progressBar, percentTv, okButton, cancelButton);
        });

        dialog.show();
    }

    /** 触发下载 + 安装，根据回调动态刷新进度条/按钮文案，完成后 relaunch 进程。 */
    private static void startApply(final Activity activity,
                                   final H5UpdateManager.UpdateInfo info,
                                   final AlertDialog dialog,
                                   final ProgressBar progressBar,
                                   final TextView percentTv,
                                   final Button okBtn,
                                   final Button cancelBtn) {
        // Each listener method first checks isFinishing, because it may fire after the activity
        // has started finishing and would otherwise touch views of a finished activity.
        H5UpdateManager.downloadAndApply(activity.getApplicationContext(), info,
                new H5UpdateManager.ApplyListener() {
                    @Override
                    public void onProgress(int percent, long downloaded, long total) {
                        if (activity.isFinishing()) return;
                        progressBar.setProgress(percent);
                        okBtn.setText(activity.getString(R.string.apk_update_downloading, percent));
                        if (total > 0) {
                            // Example: downloaded=524288 and total=2097152 show "512.00KB /
                            // 2.00MB"; when total is 0 or less, only the downloaded size is shown.
                            percentTv.setText(formatSize(downloaded) + " / " + formatSize(total));
                        } else {
                            percentTv.setText(formatSize(downloaded));
                        }
                    }

                    @Override
                    public void onInstalling(String version) {
                        if (activity.isFinishing()) return;
                        // Installing pins the bar at 99, so 100 is reached only in onUpdated.
                        progressBar.setProgress(99);
                        okBtn.setText(R.string.h5_update_installing);
                    }

                    @Override
                    public void onUpdated(String newVersion) {
                        if (activity.isFinishing()) return;
                        // The recorded update result is cleared before restarting, because the
                        // applied version is now current.
                        UpdateReminder.markH5Result(activity, false, null);
                        okBtn.setText(R.string.h5_update_restarting);
                        progressBar.setProgress(100);
                        Toast.makeText(activity.getApplicationContext(),
                                R.string.h5_update_restarting, Toast.LENGTH_SHORT).show();
                        // The dialog is dismissed before relaunch because relaunch ends the
                        // process right away.
                        dismissQuietly(dialog);
                        relaunch(activity);
                    }

                    @Override
                    public void onError(String message) {
                        if (activity.isFinishing()) return;
                        // 回滚到未开始下载的起始按钮状态，允许用户重试或稍后再说
                        okBtn.setEnabled(true);
                        okBtn.setText(R.string.apk_update_now);
                        progressBar.setVisibility(View.GONE);
                        progressBar.setProgress(0);
                        percentTv.setVisibility(View.GONE);
                        cancelBtn.setVisibility(View.VISIBLE);
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        Toast.makeText(activity.getApplicationContext(),
                                activity.getString(R.string.h5_update_failed,
                                        message == null ? "" : message),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * 安装完成后拉起新的启动页并结束当前进程。
     */
    private static void relaunch(Activity activity) {
        // If no launch intent exists, only finishAffinity and the process kill run, so the app
        // closes without restarting.
        Intent intent = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            // NEW_TASK with CLEAR_TASK starts the launcher activity in a fresh task that replaces
            // the current stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finishAffinity();
        // Killing the process makes the restart begin from a new process, which also resets static
        // state such as launchCheckDone.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static void dismissQuietly(AlertDialog d) {
        if (d == null) return;
        try {
            // The isShowing check and the swallowed exception let this be called on a dialog that
            // is already gone.
            if (d.isShowing()) d.dismiss();
        } catch (Exception ignored) {
            // 弹窗已不可关闭时直接忽略，避免 crash。
        }
    }

    /**
     * A null callback is allowed; every entry point except the five-argument check passes null.
     */
    private static void invoke(ResultCallback callback, boolean success, boolean hasUpdate, String reason, boolean blockedByMinShell) {
        if (callback != null) {
            callback.onResult(success, hasUpdate, reason, blockedByMinShell);
        }
    }

    /**
     * At 1048576 bytes and above the size is shown in MB, at 1024 and above in KB, both with two
     * decimals, and otherwise in plain bytes. For example, 1536 gives "1.50KB" and 1023 gives
     * "1023B".
     */
    public static String formatSize(long bytes) {
        if (bytes >= 1024 * 1024) {
            return String.format("%.2fMB", bytes / (1024.0 * 1024.0));
        }
        if (bytes >= 1024) {
            return String.format("%.2fKB", bytes / 1024.0);
        }
        return bytes + "B";
    }
}
