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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LockScreenHoldTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static View overlay(Activity activity) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        for (View view : windowManager.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    private boolean keyguardEnabled() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return shadowOf(keyguardManager.newKeyguardLock("test")).isEnabled();
    }

    private static boolean homeStarted(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started != null && started.hasCategory(Intent.CATEGORY_HOME);
    }

    @Test
    public void lockScreenFromTheReceiverHoldsAnOverlayUntilItStops() {
        ActivityController<PasscodeActivity> controller = Robolectric.buildActivity(PasscodeActivity.class, new Intent()).setup();
        PasscodeActivity activity = controller.get();
        assertFalse(keyguardEnabled());
        View overlay = overlay(activity);
        assertNotNull(overlay);
        int flags = ((WindowManager.LayoutParams) overlay.getLayoutParams()).flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertFalse(homeStarted(activity));

        controller.pause().stop();
        assertNull(overlay(activity));
        assertTrue(homeStarted(activity));
    }

    @Test
    public void ringingCallReleasesTheHold() {
        FingerprintActivity activity = Robolectric.buildActivity(FingerprintActivity.class, new Intent()).setup().get();
        assertNotNull(overlay(activity));
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0");
        assertNull(overlay(activity));
        assertTrue(homeStarted(activity));
    }

    @Test
    public void previewAndKillHoldNothingAndKillReenablesTheKeyguard() {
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
