/*
 * Launches the lock screen when the screen turns off or the device finishes booting, provided the
 * set-lock preference is on; it defaults to on. onReceive refreshes Constants.isSetAsLockScreen
 * from saved preferences. startLockScreen then reads the lock style into Constants.defaultIndex
 * and uses it to pick the fingerprint or passcode activity.
 */
package com.obtetia.fingerprintlockscreen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtetia.fingerprintlockscreen.FingerprintActivity;
import com.obtetia.fingerprintlockscreen.PasscodeActivity;
import com.obtetia.fingerprintlockscreen.util.Constants;

public class OnScreenStartReceiver extends BroadcastReceiver {

    private static OnScreenStartReceiver mReceiver = null;
    private SharedPreferences prefs;

    /**
     * Lazily creates one shared instance and returns that same instance on every later call.
     */
    public static OnScreenStartReceiver getRecevier() {
        if (mReceiver == null)
            mReceiver = new OnScreenStartReceiver();
        return mReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String intentString = intent.getAction();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Constants.isSetAsLockScreen = prefs.getBoolean(Constants.SET_LOCK_KEY, true);

        if (Constants.isSetAsLockScreen && (intentString.equals(Intent.ACTION_SCREEN_OFF) || intentString.equals(Intent.ACTION_BOOT_COMPLETED))) {
            startLockScreen(context);
        }
    }

    private void startLockScreen(Context context) {
        Constants.defaultIndex = prefs.getString(Constants.LOCK_STYLE_KEY, "2");
        // Style "1" opens FingerprintActivity; any other value, including the default "2", opens
        // PasscodeActivity.
        Intent i = Constants.defaultIndex.equals("1") ?
                new Intent(context, FingerprintActivity.class) : new Intent(context, PasscodeActivity.class);
        // NEW_TASK is required because a receiver's context is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
