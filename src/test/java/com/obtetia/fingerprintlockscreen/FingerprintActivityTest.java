/*
 * Robolectric tests for FingerprintActivity that drive it with raw touch events and step the main
 * looper by hand to record the messages and colours it shows. They check that a scan is granted
 * only after the message text was touched, that the help button appears only in the menu preview,
 * and that after the set number of failures the alarm disables the fingerpad until the screen is
 * paused.
 */
package com.obtetia.fingerprintlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obtetia.fingerprintlockscreen.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FingerprintActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void touch(View view, int action) {
        // One event at point (1, 1) with both times 0; dispatching it runs the view's touch
        // handling directly, with no looper step needed.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    // Presses and releases the fingerpad, and returns each message shown meanwhile with its colour.
    private static List<String> scan(FingerprintActivity activity) {
        TextView message = activity.findViewById(R.id.message_textview);
        List<String> shown = new ArrayList<>();
        // Paused so that frame callbacks advance only as the loop below idles the looper, keeping
        // each recorded step in order.
        ShadowChoreographer.setPaused(true);
        touch(activity.findViewById(R.id.fingerpad_image), MotionEvent.ACTION_DOWN);
        // 300 steps of 10 ms give 3 seconds of simulated time with the finger held down. A message
        // is recorded only when its text or colour changes, so a steady message counts once.
        for (int step = 0; step < 300; step++) {
            // Colour as unsigned hex, so Color.WHITE (-1) becomes ffffffff and each entry matches
            // the form built by shown.
            String now = message.getText() + " " + Integer.toHexString(message.getCurrentTextColor());
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(now)) {
                shown.add(now);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        touch(activity.findViewById(R.id.fingerpad_image), MotionEvent.ACTION_UP);
        return shown;
    }

    private String shown(int id, int color) {
        return context.getString(id) + " " + Integer.toHexString(color);
    }

    @Test
    public void scanIsDeniedUnlessTheMessageWasTouchedFirst() {
        FingerprintActivity activity = Robolectric.buildActivity(FingerprintActivity.class, new Intent()).setup().get();
        // Without a prior touch on the message, the scan goes scanning in white, denied in red,
        // then back to locked in white, and the activity stays open.
        assertEquals(List.of(shown(R.string.scanning_string, Color.WHITE), shown(R.string.denied_string, Color.RED),
                shown(R.string.locked_string, Color.WHITE)), scan(activity));
        assertFalse(activity.isFinishing());

        // Touching the message first arms the unlock; the second recorded message is then granted
        // in green, and the activity finishes after starting the home screen.
        touch(activity.findViewById(R.id.message_textview), MotionEvent.ACTION_DOWN);
        List<String> granted = scan(activity);
        assertEquals(shown(R.string.granted_string, Color.GREEN), granted.get(1));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void helpButtonShowsOnlyFromTheMenuAndOpensHelp() {
        // Without the menu extra the activity acts as a real lock screen and hides help.
        FingerprintActivity locked = Robolectric.buildActivity(FingerprintActivity.class, new Intent()).setup().get();
        assertEquals(View.INVISIBLE, locked.findViewById(R.id.help_button).getVisibility());

        FingerprintActivity preview = Robolectric.buildActivity(FingerprintActivity.class,
                new Intent().putExtra(Constants.FROM_MENU_SCREEN, true)).setup().get();
        View help = preview.findViewById(R.id.help_button);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmAfterTheSetCountStopsWhenTheScreenIsLeft() {
        // Alarm on with a count of 2: the first failed scan leaves the fingerpad usable and the
        // second raises the alarm.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("alarm_checkbox", true)
                .putString(Constants.ALARM_COUNT_KEY, "2").commit();
        ActivityController<FingerprintActivity> controller = Robolectric.buildActivity(FingerprintActivity.class, new Intent()).setup();
        View fingerpad = controller.get().findViewById(R.id.fingerpad_image);
        scan(controller.get());
        assertTrue(fingerpad.isEnabled());
        scan(controller.get());
        assertFalse(fingerpad.isEnabled());
        assertTrue(Constants.isAlarmOn);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of 0 means the vibration pattern loops from its start until it is
        // cancelled.
        assertEquals(0, shadowOf(vibrator).getRepeat());

        // Pausing is how leaving the screen is simulated here; it must stop the vibration, clear
        // isAlarmOn and enable the fingerpad again.
        controller.pause();
        assertTrue(fingerpad.isEnabled());
        assertFalse(Constants.isAlarmOn);
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
