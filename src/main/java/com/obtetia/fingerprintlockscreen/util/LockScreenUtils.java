/*
 * Adds and removes one full-screen transparent view through the activity's WindowManager. The
 * overlay field doubles as the held flag, so a second lock or unlock call does nothing. The
 * activity given to lock is kept as the listener.
 */
package com.obtetia.fingerprintlockscreen.util;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Holds an overlay window over the lock screen that keeps the home key from leaving it. The
 * overlay takes neither focus nor touches, so the lock screen's own views still get them.
 */
public class LockScreenUtils {

    private WindowManager windowManager;
    private View overlay;
    private OnLockStatusChangedListener listener;

    public interface OnLockStatusChangedListener {
        void onLockStatusChanged(boolean isLocked);
    }

    // The activity passed here is told through onLockStatusChanged when the hold is released.
    public void lock(Activity activity) {
        if (overlay != null) {
            return;
        }
        // The cast throws ClassCastException if the activity does not implement
        // OnLockStatusChangedListener, and it does so before any window is added.
        listener = (OnLockStatusChangedListener) activity;
        windowManager = activity.getWindowManager();
        // The overlay window type needs Oreo. Older versions use the system error type.
        @SuppressWarnings("deprecation")
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        overlay = new View(activity);
        windowManager.addView(overlay, params);
    }

    // Releases the overlay and tells the activity that it is unlocked. Without a hold it does
    // nothing.
    public void unlock() {
        if (overlay == null) {
            return;
        }
        windowManager.removeView(overlay);
        // Cleared before the listener runs, so a listener that calls lock again adds a new overlay
        // instead of returning early.
        overlay = null;
        listener.onLockStatusChanged(false);
    }
}
