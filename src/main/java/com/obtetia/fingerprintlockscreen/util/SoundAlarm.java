/*
 * Runs a timed alarm on an Activity window: looping sound, repeating vibration and flashing screen
 * brightness, with touch disabled on a layout meanwhile. setAlarm records the start time and posts
 * AlarmRunnable. Its first run starts sound and vibration, and its later runs toggle brightness
 * about once a second. The shared flag Constants.isAlarmOn tells the runnable which phase it is
 * in. cancelAlarm, called by the caller or after 15 seconds, removes pending runs, re-enables the
 * views and restores brightness.
 */
package com.obtetia.fingerprintlockscreen.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.obtetia.fingerprintlockscreen.R;

public class SoundAlarm {

    /**
     * Total alarm duration in milliseconds, checked against alarmStartTime on each run.
     */
    private static final int ALARM_TIME = 15000;
    private final Context context;
    private final Handler alarmHandler;
    private final RelativeLayout layout;
    private final WindowManager.LayoutParams params;
    private final Window window;
    private final Vibrator vibrator;
    private final int delay;
    private PendingIntent sender;
    private AlarmManager am;
    private MediaPlayer mp;
    private boolean hasBrightness;
    private long alarmStartTime;


    private final Runnable alarmRunnable = new AlarmRunnable();

    public SoundAlarm(Context context, RelativeLayout layout) {
        this.context = context;
        this.layout = layout;
        // The context must be an Activity, since the window to flash is taken from it by cast.
        window = ((Activity) context).getWindow();
        params = window.getAttributes();
        delay = 1000; // alarm flash delay duration
        // Reset so that the first AlarmRunnable run takes the start branch.
        Constants.isAlarmOn = false;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        alarmHandler = new Handler();
    }

    private void startAlarm() { // starts alarm sound
        mp = MediaPlayer.create(context, R.raw.sound_alarm);
        if (mp != null) {
            mp.setLooping(true);
            mp.start();
        }
        if (vibrator != null) {
            vibrate();
        }
    }

    private void vibrate() {
        long[] pattern = {150, 150, 150, 150, 150, 150, 150, 150};
        // Repeat index 0 loops the whole pattern until cancel, alternating 150 ms waits with 150
        // ms buzzes.
        vibrator.vibrate(pattern, 0);
    }

    private void stopAlarm() {
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
        // Dropping the override returns to the normal brightness.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(params);
        Constants.isAlarmOn = false;
    }

    public void setAlarm() {
        alarmStartTime = System.currentTimeMillis(); // to keep track of how long alarm has been on
        alarmHandler.post(alarmRunnable);
        if (layout != null) {
            enableViews(false, layout); // disable touch screen sensitivity while alarm is set
        }
    }

    public void cancelAlarm() {
        if (layout != null) {
            enableViews(true, layout); // enable touch sensitivity
        }
        if (alarmHandler != null && alarmRunnable != null) { // cancel alarm if it hasn't already run
            alarmHandler.removeCallbacks(alarmRunnable);
        }
        if (sender != null && am != null) { // cancel future alarm events so that it won't keep repeating
            am.cancel(sender);
        }
        Constants.isAlarmOn = false;
        // stopAlarm then halts vibration and sound, releases the player and clears the brightness
        // override.
        stopAlarm();
    }

    // enable or disable touch events on all child views
    private void enableViews(boolean enable, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                enableViews(enable, (ViewGroup) child);
            } else {
                // Only leaf views are toggled; nested ViewGroups are recursed into but keep their
                // own enabled state.
                if (enable) {
                    child.setEnabled(true);
                } else {
                    child.setEnabled(false);
                }
            }
        }
    }

    class AlarmRunnable implements Runnable {

        @Override
        public void run() {
            if (Constants.isAlarmOn) {
                // Brightness alternates between 0.9 and 0.1 on each tick, and since hasBrightness
                // starts false, the first flash is bright.
                if (hasBrightness) {
                    params.screenBrightness = 0.1f;
                } else {
                    params.screenBrightness = 0.9f;
                }
                hasBrightness = !hasBrightness; // flash on and off
                window.setAttributes(params);
            } else {
                startAlarm();
                Constants.isAlarmOn = true;
            }
            if (alarmHandler != null) {
                // The runnable reposts itself every delay (1000 ms) before the timeout check, so
                // when cancelAlarm runs below, it removes this just-posted run.
                alarmHandler.postDelayed(this, delay);
            }
            // If runs land on whole seconds, the run at 15000 ms continues because 15000 is not
            // greater than 15000, and the run near 16000 ms cancels.
            if (System.currentTimeMillis() - alarmStartTime > ALARM_TIME) { // stops alarm after 15 seconds
                cancelAlarm();
            }
        }
    }
}
