/*
 * Holds at most one pending APK offer, one pending H5 offer and one pending remote URL until a
 * host Activity is attached. New offers replace older ones that were never shown. showNext prefers
 * the APK offer. The APK dialog's close callback clears showing and calls showNext again, which
 * then brings up any waiting H5 offer. Calls are expected on the main thread, because the fields
 * are plain and unsynchronized.
 */
package com.aldario.app.update;

import android.app.Activity;
import android.util.Log;

import com.aldario.app.h5.H5UpdateManager;
import com.aldario.app.h5.H5UpdatePresenter;

import java.lang.ref.WeakReference;

/**
 * 更新弹窗队列（主线程调用）：等宿主 Activity attach 后再弹，同一时间只弹一个，APK 先于 H5。
 * 远端指令（forceRemote）转交给宿主 {@link H5UpdatePresenter.Host}。
 */
public final class UpdateDialogQueue {

    private static final String TAG = "UpdateDialogQueue";
    private static final UpdateDialogQueue INSTANCE = new UpdateDialogQueue();

    /**
     * A weak reference, so the singleton does not keep a destroyed Activity alive.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private AppUpdateChecker.ApkInfo pendingApk;
    private H5UpdateManager.UpdateInfo pendingH5;
    private String pendingRemote;
    /**
     * Set only for APK dialogs; H5 dialogs are shown without it.
     */
    private boolean showing;

    private UpdateDialogQueue() {}

    public static UpdateDialogQueue get() {
        return INSTANCE;
    }

    /** 宿主就绪：转交挂起的远端指令，并弹出排队中的弹窗。 */
    public void attach(Activity activity) {
        activityRef = new WeakReference<>(activity);
        // 旧 Activity 上的弹窗已随之销毁
        showing = false;
        // A pending remote URL is passed on before any dialog is shown.
        if (pendingRemote != null) {
            String url = pendingRemote;
            pendingRemote = null;
            dispatchForceRemote(url);
        }
        showNext();
    }

    public void detach(Activity activity) {
        // Only the matching Activity is cleared, so an old Activity destroyed after a new one
        // attached leaves the new reference in place.
        if (activityRef.get() == activity) {
            activityRef = new WeakReference<>(null);
        }
    }

    public void offerApk(AppUpdateChecker.ApkInfo info) {
        pendingApk = info;
        showNext();
    }

    public void offerH5(H5UpdateManager.UpdateInfo info) {
        pendingH5 = info;
        showNext();
    }

    public void dispatchForceRemote(String url) {
        Activity activity = activityRef.get();
        // Otherwise the URL is stored, and only the latest one is kept, to be replayed on the next
        // attach.
        if (activity instanceof H5UpdatePresenter.Host && !activity.isFinishing()) {
            ((H5UpdatePresenter.Host) activity).onForceRemote(url);
        } else {
            Log.w(TAG, "宿主未就绪，远端指令挂起: " + url);
            pendingRemote = url;
        }
    }

    private void showNext() {
        Activity activity = activityRef.get();
        // When nothing can be shown yet, the offers stay pending until the next attach or close
        // callback.
        if (showing || activity == null || activity.isFinishing()) {
            return;
        }
        if (pendingApk != null) {
            AppUpdateChecker.ApkInfo info = pendingApk;
            pendingApk = null;
            showing = true;
            AppUpdateManager.getInstance().showDialog(activity, info, () -> {
                showing = false;
                showNext();
            });
        } else if (pendingH5 != null) {
            H5UpdateManager.UpdateInfo info = pendingH5;
            pendingH5 = null;
            // showing stays false here, and no close callback is passed.
            H5UpdatePresenter.showQueuedDialog(activity, info);
        }
    }
}
