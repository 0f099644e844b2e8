/*
 * Tests how a lock screen holds the device: it disables the keyguard and adds an overlay window
 * that passes touches through, then removes the overlay and sends the user home when stopped or
 * when a call rings. The keyguard stays disabled after a stop; only an intent with the kill extra
 * enables it again. A shadow of KeyguardLock records disabling locks so keyguard state can be
 * read.
 */
package com.obtetia.fingerprintlockscreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockScreenHoldTest.KeyguardLockByToken.class)
public class LockScreenHoldTest {

    /** As on a device: the keyguard stays disabled while any lock that disabled it has not re-enabled it. */
    @Implements(KeyguardManager.KeyguardLock.class)
    public static class KeyguardLockByToken {
        /**
         * Keyed by lock object rather than counted, so disabling twice with one lock needs only
         * one re-enable.
         */
        static final Set<KeyguardLockByToken> disabling = new HashSet<>();

        @Implementation
        protected void disableKeyguard() {
            disabling.add(this);
        }

        @Implementation
        protected void reenableKeyguard() {
            disabling.remove(this);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    // The app keeps its keyguard lock for the whole process; each test here starts a new process,
    // so that lock is made with this class's shadow and is not left to the other tests.
    @Before
    @After
    public void newProcess() {
        // Emptying the set also makes keyguardEnabled report true, so each test starts with the
        // keyguard enabled.
        KeyguardLockByToken.disabling.clear();
        ReflectionHelpers.setStaticField(LockScreenAbstractActivity.class, "keyguardLock", null);
    }

    /**
     * Finds the window whose type is TYPE_APPLICATION_OVERLAY, or null when none is added, which
     * is how a released hold is detected. Matching only that type ties these tests to an SDK level
     * where LockScreenUtils chooses it.
     */
    private static View overlay(Activity activity) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        for (View view : windowManager.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    private static boolean keyguardEnabled() {
        return KeyguardLockByToken.disabling.isEmpty();
    }

    private static boolean homeStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call for the same
        // start returns false.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started != null && started.hasCategory(Intent.CATEGORY_HOME);
    }

    @Test
    public void lockScreenFromTheReceiverHoldsAnOverlayUntilItStops() {
        ActivityController<PasscodeActivity> controller = Robolectric.buildActivity(PasscodeActivity.class, new Intent()).setup();
        PasscodeActivity activity = controller.get();
        // setup runs the whole cycle from create to resume, so by this point the keyguard is
        // disabled and the overlay added.
        assertFalse(keyguardEnabled());
        View overlay = overlay(activity);
        assertNotNull(overlay);
        int flags = ((WindowManager.LayoutParams) overlay.getLayoutParams()).flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertFalse(homeStarted(activity));

        // Leaving the screen through pause and stop removes the overlay and starts the home
        // screen.
        controller.pause().stop();
        assertNull(overlay(activity));
        assertTrue(homeStarted(activity));
    }

    @Test
    public void ringingCallReleasesTheHold() {
        FingerprintActivity activity = Robolectric.buildActivity(FingerprintActivity.class, new Intent()).setup().get();
        assertNotNull(overlay(activity));
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The checks follow with no looper idle, so the activity must react to the ringing state
        // within this call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0");
        assertNull(overlay(activity));
        assertTrue(homeStarted(activity));
    }

    @Test
    public void previewAndKillHoldNothingAndKillReenablesTheKeyguard() {
        // The menu preview adds no overlay. A real lock screen that is stopped still leaves the
        // keyguard disabled, and an intent with the kill extra enables it again without adding an
        // overlay.
        PasscodeActivity preview = Robolectric.buildActivity(PasscodeActivity.class,
                new Intent().putExtra("from_menu_screen", true)).setup().get();
        assertNull(overlay(preview));
        Robolectric.buildActivity(PasscodeActivity.class, new Intent()).setup().pause().stop();
        assertFalse(keyguardEnabled());
        PasscodeActivity killed = Robolectric.buildActivity(PasscodeActivity.class, new Intent().putExtra("kill", 1)).setup().get();
        assertTrue(keyguardEnabled());
        assertNull(overlay(killed));
    }
}
