/*
 * Checks that a running LockScreenService reacts to screen-off by starting the lock activity
 * chosen in default shared preferences, that it stops reacting once destroyed, and that a boot
 * broadcast starts the lock screen without the service being built. Preference edits within one
 * test build on each other, so their order matters.
 */
package com.obtetia.fingerprintlockscreen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obtetia.fingerprintlockscreen.FingerprintActivity;
import com.obtetia.fingerprintlockscreen.PasscodeActivity;
import com.obtetia.fingerprintlockscreen.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();

    private Intent broadcast(String action) {
        application.sendBroadcast(new Intent(action));
        // sendBroadcast only queues delivery on the main looper; without idling, no receiver would
        // have run and the next started activity would be null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void screenOffStartsTheChosenLockScreenWhileTheServiceRuns() {
        // The two start commands use different start ids, and the count check below shows a
        // repeated start still leaves exactly one screen-off receiver.
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, shadowOf(application).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
        Intent started = broadcast(Intent.ACTION_SCREEN_OFF);
        // No lock style is stored yet, so the passcode screen is the default.
        assertEquals(PasscodeActivity.class.getName(), started.getComponent().getClassName());
        // The start comes from outside any activity, so it has to carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // commit() writes synchronously, so the service already sees style "1" when the next
        // broadcast is handled.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString(Constants.LOCK_STYLE_KEY, "1").commit();
        assertEquals(FingerprintActivity.class.getName(), broadcast(Intent.ACTION_SCREEN_OFF).getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean(Constants.SET_LOCK_KEY, false).commit();
        // With SET_LOCK_KEY false the receiver starts nothing, so broadcast() returns null.
        assertNull(broadcast(Intent.ACTION_SCREEN_OFF));

        service.destroy();
        // Destroying the service must unregister its receiver, leaving none for screen-off.
        assertEquals(0, shadowOf(application).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
    }

    @Test
    public void bootStartsTheLockScreen() {
        // Preferences start empty in each test, so the default passcode screen is expected here
        // too.
        assertEquals(PasscodeActivity.class.getName(), broadcast(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
    }
}
