/*
 * Drives PasscodeActivity through its digit buttons and the main looper clock to check the
 * passcode flow: choosing and confirming a four-digit code, unlocking only with the code saved as
 * code0 to code3 in the "passcode" preferences, erasing the last digit, the sound and vibration
 * settings, the alarm after failures and changing the code. Messages that show a result for a
 * moment are checked before and after idling one second. A successful unlock finishes the activity
 * and starts the home screen.
 */
package com.obtetia.fingerprintlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetia.fingerprintlockscreen.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {

    /**
     * Indexed by digit, so DIGIT_IDS[7] is the button for 7; type relies on this order.
     */
    private static final int[] DIGIT_IDS = {R.id.no_0_image, R.id.no_1_image, R.id.no_2_image,
            R.id.no_3_image, R.id.no_4_image, R.id.no_5_image, R.id.no_6_image, R.id.no_7_image,
            R.id.no_8_image, R.id.no_9_image};

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each click runs its listener at once; effects on a timer still need idle.
     */
    static void type(Activity activity, int... digits) {
        for (int digit : digits) {
            activity.findViewById(DIGIT_IDS[digit]).performClick();
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static TextView message(Activity activity) {
        return activity.findViewById(R.id.passcode_message_textview);
    }

    private String text(int id) {
        return context.getString(id);
    }

    /**
     * Saves 1 2 3 4 as the code, under the same keys and flag the activity itself writes when a
     * code is chosen.
     */
    private void savePasscode() {
        context.getSharedPreferences("passcode", Context.MODE_PRIVATE).edit().putInt("code0", 1)
                .putInt("code1", 2).putInt("code2", 3).putInt("code3", 4).putBoolean("isPasscodeSet", true).commit();
    }

    private static PasscodeActivity lockScreen() {
        return Robolectric.buildActivity(PasscodeActivity.class, new Intent()).setup().get();
    }

    private static int dotResource(Activity activity, int id) {
        // Reads which drawable resource the dot image was created from, which tells a filled dot
        // from an empty one.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void choosingAPasscodeAsksTwiceAndSavesOnlyAMatch() {
        // No code is saved in a fresh test, so the screen opens asking for one.
        PasscodeActivity activity = lockScreen();
        assertEquals(text(R.string.choose_passcode_string), message(activity).getText().toString());
        type(activity, 1, 2, 3, 4);
        assertEquals(text(R.string.confirm_passcode_string), message(activity).getText().toString());
        // A mismatched confirmation drops the first entry; after one second the screen asks for a
        // new code from the start.
        type(activity, 4, 3, 2, 1);
        assertEquals(text(R.string.no_match_passcode_string), message(activity).getText().toString());
        idle(1000);
        assertEquals(text(R.string.choose_passcode_string), message(activity).getText().toString());

        type(activity, 5, 6, 7, 8);
        // A matching second entry saves the code and shows the saved message in green; one second
        // later the screen is locked and the same code unlocks it.
        type(activity, 5, 6, 7, 8);
        assertEquals(text(R.string.saved_passcode_string), message(activity).getText().toString());
        assertEquals(Color.GREEN, message(activity).getCurrentTextColor());
        SharedPreferences saved = context.getSharedPreferences("passcode", Context.MODE_PRIVATE);
        assertTrue(saved.getBoolean("isPasscodeSet", false));
        // code3 holds the fourth digit, which is 8 for the code 5678.
        assertEquals(8, saved.getInt("code3", -1));
        idle(1000);
        assertEquals(text(R.string.locked_string), message(activity).getText().toString());
        type(activity, 5, 6, 7, 8);
        assertEquals(text(R.string.granted_string), message(activity).getText().toString());
    }

    @Test
    public void onlyTheSavedPasscodeUnlocks() {
        savePasscode();
        PasscodeActivity activity = lockScreen();
        assertEquals(text(R.string.locked_string), message(activity).getText().toString());
        // One wrong digit of four is enough to deny. A second later the message resets, every dot
        // is empty again (dot_4 shown) and the digits take input again.
        type(activity, 1, 2, 3, 5);
        assertEquals(text(R.string.denied_string), message(activity).getText().toString());
        assertEquals(Color.RED, message(activity).getCurrentTextColor());
        idle(1000);
        assertEquals(text(R.string.locked_string), message(activity).getText().toString());
        assertEquals(R.drawable.ic_radio_button_unchecked_white_24dp, dotResource(activity, R.id.dot_4));
        assertTrue(activity.findViewById(R.id.no_1_image).isEnabled());

        type(activity, 1, 2, 3, 4);
        assertEquals(text(R.string.granted_string), message(activity).getText().toString());
        idle(1000);
        assertTrue(activity.isFinishing());
        // The granted message shows for one second before the activity finishes and starts an
        // intent with the home category.
        assertEquals(Intent.CATEGORY_HOME, shadowOf(activity).getNextStartedActivity().getCategories().iterator().next());
    }

    @Test
    public void backButtonClearsTheLastDigit() {
        savePasscode();
        PasscodeActivity activity = lockScreen();
        // 1, then 9, then back leaves only 1 entered: dot 1 filled, dot 2 empty, and 2 3 4 then
        // complete the saved 1234.
        type(activity, 1, 9);
        activity.findViewById(R.id.back_image).performClick();
        assertEquals(R.drawable.ic_radio_button_checked_white_24dp, dotResource(activity, R.id.dot_1));
        assertEquals(R.drawable.ic_radio_button_unchecked_white_24dp, dotResource(activity, R.id.dot_2));
        type(activity, 2, 3, 4);
        assertEquals(text(R.string.granted_string), message(activity).getText().toString());
    }

    @Test
    public void digitsTypedOnAClosedLockScreenDoNotCountOnTheNext() {
        savePasscode();
        ActivityController<PasscodeActivity> first = Robolectric.buildActivity(PasscodeActivity.class, new Intent()).setup();
        // The two stray digits must not carry over; if they did, four taps on the next screen
        // would form 9 9 1 2 instead of 1 2 3 4.
        type(first.get(), 9, 9);
        first.pause().stop().destroy();
        PasscodeActivity next = lockScreen();
        type(next, 1, 2, 3, 4);
        assertEquals(text(R.string.granted_string), message(next).getText().toString());
    }

    // Types a digit and tells whether the scanning sound played. Robolectric's SoundPool reports
    // no load on its own, so the load is reported here.
    private static boolean typingPlaysSound(PasscodeActivity activity) throws Exception {
        // soundPool is private, so reflection reads it; a null field is counted as no sound
        // played.
        Field field = PasscodeActivity.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool soundPool = (SoundPool) field.get(activity);
        if (soundPool != null) {
            shadowOf(soundPool).notifyResourceLoaded(R.raw.sound_scanning, true);
        }
        type(activity, 1);
        // Runs whatever the click posted to the main looper before the pool's playbacks are read.
        shadowOf(Looper.getMainLooper()).idle();
        return soundPool != null && !shadowOf(soundPool).getResourcePlaybacks(R.raw.sound_scanning).isEmpty();
    }

    @Test
    public void soundAndVibrationFollowTheSettings() throws Exception {
        savePasscode();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // With no stored settings, a typed digit plays the sound and vibrates.
        assertTrue(typingPlaysSound(lockScreen()));
        assertTrue(shadowOf(vibrator).isVibrating());

        // Cancelled so the next isVibrating check sees only what the new screen does.
        vibrator.cancel();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Constants.VIBRATE_KEY, false)
                .putBoolean(Constants.SOUND_KEY, false).commit();
        assertFalse(typingPlaysSound(lockScreen()));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    // SoundAlarm times the alarm with System.currentTimeMillis, which follows Robolectric's clock
    // only in an instrumented package.
    @Test
    @Config(instrumentedPackages = "com.obtetia.fingerprintlockscreen.util")
    public void alarmKeepsTheDigitsDisabledForFifteenSeconds() {
        savePasscode();
        // An alarm count of 1 means the first wrong code raises the alarm; the one-second idle
        // after typing lets the denied message pass.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("alarm_checkbox", true)
                .putString(Constants.ALARM_COUNT_KEY, "1").commit();
        PasscodeActivity activity = lockScreen();
        type(activity, 9, 9, 9, 9);
        idle(1000);
        View digit = activity.findViewById(R.id.no_1_image);
        assertFalse(digit.isEnabled());
        assertTrue(Constants.isAlarmOn);
        // Brightness is read now and again after a second; a difference shows the alarm is
        // changing the screen brightness.
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        idle(1000);
        assertNotEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0.01f);

        // By here 16 seconds have passed since the wrong code, beyond the fifteen seconds, so the
        // digits are enabled, the flag is cleared and brightness is back to -1, the window value
        // for no override.
        idle(14000);
        assertTrue(digit.isEnabled());
        assertFalse(Constants.isAlarmOn);
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    @Test
    public void changePasscodeClearsTheSavedOneAndAsksForANewOne() {
        savePasscode();
        // The extra clears the saved flag during creation, so the screen asks for a new code even
        // though 1234 was saved.
        PasscodeActivity activity = Robolectric.buildActivity(PasscodeActivity.class,
                new Intent().putExtra(Constants.CHANGE_PASSCODE_KEY, true)).setup().get();
        assertFalse(context.getSharedPreferences("passcode", Context.MODE_PRIVATE).getBoolean("isPasscodeSet", true));
        assertEquals(text(R.string.choose_passcode_string), message(activity).getText().toString());
    }
}
