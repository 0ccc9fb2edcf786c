/*
 * Stores update-check state for two channels, the native APK and the H5 bundle, in one app-private
 * SharedPreferences file, and decides whether an update prompt should appear. Each channel keeps a
 * pending flag and version, the time of its last check, and a dismissal record made of a version
 * and a day; H5 also keeps a flag for being blocked by the minimum shell version. Callers record
 * check results and dismissals through the mark methods, then combine the dismissed-today checks
 * with parsePrompt and shouldPrompt to decide on the dialog. All writes use apply(), so they are
 * saved asynchronously.
 */
package com.aldario.app.update;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 更新弹窗策略与「今日忽略」记忆，以及 APK / H5 待更新状态的持久化。 */
public final class UpdateReminder {

    /**
     * AUTO honours a same-day dismissal, NEVER suppresses the prompt and ALWAYS shows it, unless
     * shouldPrompt is forced.
     */
    public enum PromptMode {
        AUTO,
        NEVER,
        ALWAYS
    }

    /**
     * Four hours: 4 * 60 * 60 * 1000 = 14,400,000 ms; the long suffix keeps the product in long
     * arithmetic.
     */
    public static final long FOREGROUND_RECHECK_MS = 4 * 60 * 60 * 1000L;

    private static final String PREF_APK_DISMISS_DAY = "apk_dismiss_day";
    private static final String PREF_APK_DISMISS_VER = "apk_dismiss_ver";
    private static final String PREF_APK_PENDING = "apk_pending";
    private static final String PREF_APK_PENDING_VER = "apk_pending_ver";
    private static final String PREF_APK_LAST_CHECK = "apk_last_check";
    private static final String PREF_H5_DISMISS_DAY = "h5_dismiss_day";
    private static final String PREF_H5_DISMISS_VER = "h5_dismiss_ver";
    private static final String PREF_H5_PENDING = "h5_pending";
    private static final String PREF_H5_PENDING_VER = "h5_pending_ver";
    private static final String PREF_H5_LAST_CHECK = "h5_last_check";
    private static final String PREF_H5_BLOCKED = "h5_blocked_min_shell";

    private UpdateReminder() {}

    /**
     * Precedence is force, then mode, and only AUTO looks at dismissedToday; for example NEVER
     * with force true still returns true.
     */
    public static boolean shouldPrompt(PromptMode mode, boolean force, boolean dismissedToday) {
        if (force) {
            return true;
        }
        if (mode == PromptMode.ALWAYS) {
            return true;
        }
        if (mode == PromptMode.NEVER) {
            return false;
        }
        return !dismissedToday;
    }

    public static PromptMode parsePrompt(String prompt, boolean silent) {
        if (prompt != null) {
            // Trimming and lowercasing with Locale.ROOT lets " Always " match regardless of the
            // device locale.
            String p = prompt.trim().toLowerCase(Locale.ROOT);
            if ("always".equals(p)) {
                return PromptMode.ALWAYS;
            }
            if ("auto".equals(p)) {
                return PromptMode.AUTO;
            }
            if ("never".equals(p)) {
                return PromptMode.NEVER;
            }
        }
        // Null or unrecognized values fall back to NEVER when silent is true, ALWAYS otherwise.
        return silent ? PromptMode.NEVER : PromptMode.ALWAYS;
    }

    /**
     * A null version is stored as an empty string, and the last-check time is stamped on every
     * result.
     */
    public static void markApkResult(Context ctx, boolean pending, String version) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        e.putBoolean(PREF_APK_PENDING, pending);
        e.putString(PREF_APK_PENDING_VER, version != null ? version : "");
        e.putLong(PREF_APK_LAST_CHECK, System.currentTimeMillis());
        // A result that is not pending erases the dismissal record, so if the same version later
        // becomes pending again, AUTO mode prompts even on the same day.
        if (!pending) {
            e.remove(PREF_APK_DISMISS_VER);
            e.remove(PREF_APK_DISMISS_DAY);
        }
        e.apply();
    }

    /**
     * Dismissing also sets the pending flag and version, so hasApkPending is true afterwards even
     * without a recorded result.
     */
    public static void markApkDismissed(Context ctx, String version) {
        prefs(ctx)
                .edit()
                .putBoolean(PREF_APK_PENDING, true)
                .putString(PREF_APK_PENDING_VER, version != null ? version : "")
                .putString(PREF_APK_DISMISS_VER, version != null ? version : "")
                .putString(PREF_APK_DISMISS_DAY, today())
                .apply();
    }

    public static boolean isApkDismissedToday(Context ctx, String version) {
        return isDismissedToday(ctx, PREF_APK_DISMISS_VER, PREF_APK_DISMISS_DAY, version);
    }

    public static boolean shouldRecheckApk(Context ctx) {
        return shouldRecheck(ctx, PREF_APK_LAST_CHECK);
    }

    public static void markH5Result(Context ctx, boolean pending, String version) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        e.putBoolean(PREF_H5_PENDING, pending);
        e.putString(PREF_H5_PENDING_VER, version != null ? version : "");
        e.putLong(PREF_H5_LAST_CHECK, System.currentTimeMillis());
        if (!pending) {
            e.remove(PREF_H5_DISMISS_VER);
            e.remove(PREF_H5_DISMISS_DAY);
        }
        // A pending H5 result clears the blocked flag, while markH5Blocked(true) clears pending;
        // whichever of the two ran last decides which flag is set.
        if (pending) {
            e.putBoolean(PREF_H5_BLOCKED, false);
        }
        e.apply();
    }

    /** 记录 H5 是否因最低壳版本不满足而被阻止；被阻止时同时清除 H5 pending 标记。 */
    public static void markH5Blocked(Context ctx, boolean blocked) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        e.putBoolean(PREF_H5_BLOCKED, blocked);
        if (blocked) {
            e.putBoolean(PREF_H5_PENDING, false);
        }
        e.apply();
    }

    public static boolean isH5BlockedByMinShell(Context ctx) {
        return prefs(ctx).getBoolean(PREF_H5_BLOCKED, false);
    }

    public static boolean hasApkPending(Context ctx) {
        return prefs(ctx).getBoolean(PREF_APK_PENDING, false);
    }

    public static boolean hasH5Pending(Context ctx) {
        return prefs(ctx).getBoolean(PREF_H5_PENDING, false);
    }

    public static String pendingApkVersion(Context ctx) {
        return prefs(ctx).getString(PREF_APK_PENDING_VER, "");
    }

    public static String pendingH5Version(Context ctx) {
        return prefs(ctx).getString(PREF_H5_PENDING_VER, "");
    }

    public static void markH5Dismissed(Context ctx, String version) {
        prefs(ctx)
                .edit()
                .putBoolean(PREF_H5_PENDING, true)
                .putString(PREF_H5_PENDING_VER, version != null ? version : "")
                .putString(PREF_H5_DISMISS_VER, version != null ? version : "")
                .putString(PREF_H5_DISMISS_DAY, today())
                .apply();
    }

    public static boolean isH5DismissedToday(Context ctx, String version) {
        return isDismissedToday(ctx, PREF_H5_DISMISS_VER, PREF_H5_DISMISS_DAY, version);
    }

    public static boolean shouldRecheckH5(Context ctx) {
        return shouldRecheck(ctx, PREF_H5_LAST_CHECK);
    }

    public static boolean hasAnyPending(Context ctx) {
        SharedPreferences p = prefs(ctx);
        return p.getBoolean(PREF_APK_PENDING, false) || p.getBoolean(PREF_H5_PENDING, false);
    }

    /**
     * A null or empty version never counts as dismissed, so an empty stored version cannot match.
     * Both values must match: dismissing version 2.1 hides only 2.1, and only until today()
     * returns a new day string.
     */
    private static boolean isDismissedToday(Context ctx, String verKey, String dayKey, String version) {
        if (version == null || version.isEmpty()) {
            return false;
        }
        SharedPreferences p = prefs(ctx);
        return version.equals(p.getString(verKey, ""))
                && today().equals(p.getString(dayKey, ""));
    }

    private static boolean shouldRecheck(Context ctx, String prefKey) {
        long last = prefs(ctx).getLong(prefKey, 0);
        // The default of 0 means never checked, so a check is due. Otherwise, 3 hours after the
        // last check gives 10,800,000 < 14,400,000, which is false, and at 4 hours or more it is
        // true. If the clock moves backwards the difference is negative, so no check is due.
        return last <= 0 || System.currentTimeMillis() - last >= FOREGROUND_RECHECK_MS;
    }

    private static String today() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default time zone, so the day rolls over at local midnight.
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
    }

    private static SharedPreferences prefs(Context ctx) {
        // Going through the application context means any Context, such as an Activity, reaches
        // the same preferences file.
        return ctx.getApplicationContext().getSharedPreferences("native_app_update", Context.MODE_PRIVATE);
    }
}
