/*
 * Static helpers over one private SharedPreferences file. Each setting is read with a default and
 * written with apply, which updates memory at once and saves to disk in the background.
 */
package com.evlevo.un_unsendit.Data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and the listener's last known state, kept in SharedPreferences.
 */
public class Preferences {
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("ununsend-prefs", Context.MODE_PRIVATE);
    }

    public static void saveServiceStatus(Context context, boolean status) {
        get(context).edit().putBoolean("service_status", status).apply();
    }

    /**
     * Returns 30 until a value has been saved.
     */
    public static int getSettingBackUpDays(Context context) {
        return get(context).getInt("backup_days", 30);
    }

    public static void saveSettingBackUpDays(Context context, int days) {
        get(context).edit().putInt("backup_days", days).apply();
    }

    /**
     * Returns false until a value is saved, so a fresh install starts without the More tab.
     */
    public static boolean getOtherAppsIncluded(Context context) {
        return get(context).getBoolean("other_apps_included", false);
    }

    public static void saveOtherAppsIncluded(Context context, boolean included) {
        get(context).edit().putBoolean("other_apps_included", included).apply();
    }
}
