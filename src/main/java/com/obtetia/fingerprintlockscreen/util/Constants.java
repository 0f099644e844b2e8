/*
 * Keeps app-wide state in static fields: preference keys, flags loaded from the default shared
 * preferences, the cached wallpaper and the current alarm. initialize must run to bring the flags
 * up to date after settings change. setBackground reads isBackground and wallpaper, so it depends
 * on both having been set first. sendEmail opens a mailto view whose subject names the app and
 * package.
 */
package com.obtetia.fingerprintlockscreen.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.ViewGroup;

import com.obtetia.fingerprintlockscreen.R;

public class Constants {

    public static final boolean IS_GOOGLE = true;
    /**
     * These hold no loaded value until initialize runs, which reads each with a default of true;
     * the receiver also refreshes isSetAsLockScreen.
     */
    public static boolean isVibrate, isSound, isSetAsLockScreen;
    public static boolean isBackground = true;
    /**
     * isAlarm comes from preferences, while isAlarmOn is never stored and is set by SoundAlarm
     * while an alarm runs.
     */
    public static boolean isAlarm, isAlarmOn;
    public static Drawable wallpaper;
    public static SoundAlarm soundAlarm;
    private static final String ALARM_KEY = "alarm_checkbox";
    public static final String VIBRATE_KEY = "vibrate_checkbox",
            SOUND_KEY = "sound_checkbox",
            SET_LOCK_KEY = "set_lock_checkbox",
            LOCK_STYLE_KEY = "lock_style_index",
            FROM_MENU_SCREEN = "from_menu_screen",
            ALARM_COUNT_KEY = "alarm_count_index",
            BACKGROUND_KEY = "background_checkbox",
            KEYS_KEY = "keys_checkbox",
            CHANGE_PASSCODE_KEY = "change_passcode";
    /**
     * Lock style and alarm count are kept as the string values the list preferences store,
     * defaulting to "2" and "3" in initialize.
     */
    public static String defaultIndex, alarmCount;

    // initialize shared preference variables
    public static void initialize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        isVibrate = prefs.getBoolean(VIBRATE_KEY, true);
        isSound = prefs.getBoolean(SOUND_KEY, true);
        isSetAsLockScreen = prefs.getBoolean(SET_LOCK_KEY, true);
        defaultIndex = prefs.getString(LOCK_STYLE_KEY, "2");
        isAlarm = prefs.getBoolean(ALARM_KEY, false);
        alarmCount = prefs.getString(ALARM_COUNT_KEY, "3");
        isBackground = prefs.getBoolean(BACKGROUND_KEY, true);
    }

    public static void sendEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The subject carries the app name with the package in brackets, and the body is left
        // empty.
        String email = "support@app.example?subject=" + context.getResources().getString(R.string.app_name) + " (" + context.getPackageName() + ")&body=";
        intent.setData(Uri.parse("mailto:" + email));
        context.startActivity(intent);
    }

    public static void setBackground(Context context, ViewGroup layout) {
        // When the background option is on (the default), the bundled bg drawable is used;
        // otherwise the cached wallpaper is, which is null unless something such as
        // SettingsActivity.onPostCreate stored it.
        if (Constants.isBackground) {
            ViewCompat.setBackground(layout, ContextCompat.getDrawable(context, R.drawable.bg));
        } else {
            // View.setBackground was added in Jelly Bean, so older releases set the same wallpaper
            // through the deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackgroundDrawable(Constants.wallpaper);
            } else {
                layout.setBackground(Constants.wallpaper);
            }
        }
    }
}
