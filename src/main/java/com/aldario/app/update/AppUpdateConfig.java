/*
 * Supplies the update service settings: the uni-app id from resources and the ordered list of API
 * bases to try. The last base that answered is remembered in the "native_app_update" preferences
 * file and placed second in that order. Only AppUpdateChecker writes it, and only after a
 * successful reply.
 */
package com.aldario.app.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldario.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 更新服务配置：uni-app id 与候选 API 地址（页面传入 → 上次可用 → 资源内置）。 */
public final class AppUpdateConfig {

    private static final String PREF_LAST_WORKING_BASE = "last_working_api_base";

    private AppUpdateConfig() {}

    public static String getUniAppId(Context ctx) {
        return ctx.getString(R.string.uni_app_id);
    }

    /** 候选地址按顺序去重：调用方传入的、上次可用的、R.array.update_api_bases、R.string.update_api_base。 */
    public static List<String> resolveApiBases(Context ctx, List<String> manualApiBases) {
        List<String> candidates = new ArrayList<>();
        if (manualApiBases != null) {
            candidates.addAll(manualApiBases);
        }
        // Null when nothing has been saved yet; the loop below drops it.
        candidates.add(prefs(ctx).getString(PREF_LAST_WORKING_BASE, null));
        candidates.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.update_api_bases)));
        candidates.add(ctx.getString(R.string.update_api_base));

        List<String> bases = new ArrayList<>();
        for (String base : candidates) {
            String trimmed = base == null ? "" : base.trim();
            if (!trimmed.isEmpty() && !bases.contains(trimmed)) {
                bases.add(trimmed);
            }
        }
        return bases;
    }

    public static void saveLastWorkingApiBase(Context ctx, String base) {
        prefs(ctx).edit().putString(PREF_LAST_WORKING_BASE, base).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        // Uses the application context so every caller reaches the same preferences file.
        return ctx.getApplicationContext().getSharedPreferences("native_app_update", Context.MODE_PRIVATE);
    }
}
