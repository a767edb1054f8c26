package com.example.zx.ftime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helpers for MainActivity: the first-launch tips, remembered in SharedPreferences, and the
 * pixel to scaled-pixel conversion used for the clock's text size.
 */
public class PreferenceUtils {

    private static final String PREFS_NAME = "ftime";
    private static final String KEY_FIRST_TIME = "firsttime";

    /**
     * Shows the tips on the app's first launch only.
     */
    public static void firstTimeTips(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences.getBoolean(KEY_FIRST_TIME, true)) {
            AlertDialog.Builder tipsDia = new AlertDialog.Builder(context);
            tipsDia.setTitle("提示");
            tipsDia.setMessage("请在系统设置或权限管理中启用悬浮窗口，并确保系统时间正确。\n" +
                    "双击悬浮窗口可打开主界面，更多说明见菜单中的帮助。");
            tipsDia.show();
            preferences.edit().putBoolean(KEY_FIRST_TIME, false).commit();
        }
    }

    /**
     * Converts pixels to scaled pixels, the unit TextView.setTextSize takes.
     */
    public static float px2sp(Context context, float pxValue) {
        return pxValue / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
