/*
 * Works the settings screen as a user would, tapping list rows by preference key and choosing
 * items from the dialogs they open, then checks summaries, checkbox states and started screens. It
 * also checks that changes reach Constants on pause, and that the background option switches the
 * menu, settings and lock screens between the bg drawable and the wallpaper held in Constants.
 */
package com.obtetia.fingerprintlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtetia.fingerprintlockscreen.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Constants.wallpaper is static and outlives the test, so it is cleared to keep one test's
     * drawable from reaching the next.
     */
    @After
    public void forgetWallpaper() {
        Constants.wallpaper = null;
    }

    // Taps the entry with this key, as a user taps a row of the list.
    private static void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matching by key rather than position keeps taps right if entries move; clicking the
            // row at that index runs the preference's own click, which opens a list dialog or
            // toggles a checkbox.
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        // Lets dialogs and activity starts posted by the click run before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks an item of the list dialog shown last, by zero-based index, then idles so the choice
     * is applied.
     */
    private static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String started(SettingsActivity settings) {
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // Returns null when nothing was started, so a test can assert that a tap opened nothing.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static boolean checked(SettingsActivity settings, String key) {
        return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
    }

    @Test
    public void entriesShowInOrderWithTheDefaultsThatConstantsReads() {
        // Loads the stored defaults into Constants so the screen's first values can be compared
        // with them.
        Constants.initialize(RuntimeEnvironment.getApplication());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        ListAdapter adapter = settings.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Preference) adapter.getItem(i)).getTitle().toString());
        }
        assertEquals(Arrays.asList("Lock style", "Keys", "Change passcode", "Set as lock screen", "Vibrate", "Sound",
                "Background", "Alarm", "Alarm count"), titles);
        // With no stored style the summary reads Passcode.
        assertEquals("Passcode", settings.findPreference(Constants.LOCK_STYLE_KEY).getSummary());
        assertEquals(Constants.defaultIndex, ((ListPreference) settings.findPreference(Constants.LOCK_STYLE_KEY)).getValue());
        assertEquals(Constants.alarmCount, settings.findPreference(Constants.ALARM_COUNT_KEY).getSummary());
        ActionBar bar = settings.getSupportActionBar();
        assertTrue(bar.isShowing());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertEquals(Constants.isSetAsLockScreen, checked(settings, Constants.SET_LOCK_KEY));
        assertEquals(Constants.isVibrate, checked(settings, Constants.VIBRATE_KEY));
        assertEquals(Constants.isSound, checked(settings, Constants.SOUND_KEY));
        assertEquals(Constants.isBackground, checked(settings, Constants.BACKGROUND_KEY));
        assertEquals(Constants.isAlarm, checked(settings, "alarm_checkbox"));

        tap(settings, Constants.ALARM_COUNT_KEY);
        // Index 4 is the fifth choice, whose value is "5". The summary changes at once, but
        // Constants picks up the new count and the vibrate toggle only when the screen is paused.
        choose(4);
        assertEquals("5", settings.findPreference(Constants.ALARM_COUNT_KEY).getSummary());
        tap(settings, Constants.VIBRATE_KEY);
        controller.pause();
        assertEquals("5", Constants.alarmCount);
        assertFalse(Constants.isVibrate);
    }

    @Test
    public void fingerprintStyleKeysAndChangePasscodeOpenTheirScreens() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // While the style is passcode, two taps on Set as lock screen open nothing.
        tap(settings, Constants.SET_LOCK_KEY);
        tap(settings, Constants.SET_LOCK_KEY);
        assertNull(started(settings));

        tap(settings, Constants.LOCK_STYLE_KEY);
        // Choosing index 0 selects Fingerprint and opens help at once. After that, Set as lock
        // screen opens help on every second tap: the first tap here opens nothing and the next one
        // opens help.
        choose(0);
        assertEquals("Fingerprint", settings.findPreference(Constants.LOCK_STYLE_KEY).getSummary());
        assertEquals(HelpActivity.class.getName(), started(settings));
        tap(settings, Constants.SET_LOCK_KEY);
        assertNull(started(settings));
        tap(settings, Constants.SET_LOCK_KEY);
        assertEquals(HelpActivity.class.getName(), started(settings));

        // Keys also opens help, and change passcode opens PasscodeActivity with the change extra,
        // which the passcode tests show clears the saved code.
        tap(settings, Constants.KEYS_KEY);
        assertEquals(HelpActivity.class.getName(), started(settings));
        tap(settings, Constants.CHANGE_PASSCODE_KEY);
        Intent change = shadowOf(settings).getNextStartedActivity();
        assertEquals(PasscodeActivity.class.getName(), change.getComponent().getClassName());
        assertTrue(change.getBooleanExtra(Constants.CHANGE_PASSCODE_KEY, false));
    }

    @Test
    public void backgroundSettingChoosesBetweenTheAppBackgroundAndTheWallpaper() {
        // With default settings the menu and settings screens both use the bg drawable.
        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        View settingsLayout = settings.findViewById(R.id.settingsLayout);
        assertEquals(R.drawable.bg, shadowOf(settingsLayout.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg, shadowOf(menu.findViewById(R.id.main_layout).getBackground()).getCreatedFromResId());

        // A known drawable placed in Constants.wallpaper lets identity checks show it was used
        // directly; MainActivity fetches a wallpaper only while this field is null, so the value
        // set here is kept.
        Drawable wallpaper = new ColorDrawable(0xff102030);
        Constants.wallpaper = wallpaper;
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean(Constants.BACKGROUND_KEY, false).commit();
        // A new menu is built because the background is applied in onCreate.
        menu = Robolectric.setupActivity(MainActivity.class);
        assertEquals(wallpaper, menu.findViewById(R.id.main_layout).getBackground());
        assertEquals(wallpaper, Robolectric.setupActivity(SettingsActivity.class).findViewById(R.id.settingsLayout).getBackground());
        PasscodeActivity lockScreen = Robolectric.buildActivity(PasscodeActivity.class, new Intent()).setup().get();
        assertEquals(wallpaper, lockScreen.findViewById(R.id.layout_passcode_screen).getBackground());
    }
}
