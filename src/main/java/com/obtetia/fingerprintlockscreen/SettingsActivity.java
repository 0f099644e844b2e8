/*
 * Builds the settings screen from several preference XML resources inside a layout whose
 * background comes from Constants, and keeps the static Constants fields in step with saved
 * preferences. onCreate styles the status and action bars, then onPostCreate sets the content
 * view, caches the wallpaper and adds the preferences. List entries show their chosen value as a
 * summary through one shared change listener. While resumed, the activity listens for preference
 * changes and may open HelpActivity, and clicking the keys or change-passcode entry opens
 * HelpActivity or PasscodeActivity. Leaving through pause or back reloads Constants from the saved
 * preferences.
 */
package com.obtetia.fingerprintlockscreen;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.obtetia.fingerprintlockscreen.util.Constants;

public class SettingsActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private static final boolean ALWAYS_SIMPLE_PREFS = true;

    /**
     * One shared listener instance serves every preference bound through
     * bindPreferenceSummaryToValue, so it holds no per-preference state.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new SummaryChangeListener();

    /**
     * Turns a new value into the summary text. For a ListPreference the stored value is looked up
     * among its entry values and the matching display entry is shown, so a stored "2" shows the
     * label at the index where "2" sits. An unknown value gives index -1 and clears the summary.
     * Other preferences show the raw string, and returning true lets the new value be saved.
     */
    static class SummaryChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStatusBar();
        setupActionBar();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only the home (up) button gets special handling; every other item goes straight to the
        // superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onMenuItemSelected(featureId, item);
        }
        // navigate up when the home button isn't handled elsewhere
        if (!super.onMenuItemSelected(featureId, item)) {
            NavUtils.navigateUpFromSameTask(this);
        }
        // The home click is reported as consumed whether the superclass or NavUtils handled it.
        return true;
    }

    @SuppressWarnings("deprecation")
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(new SpannableString(actionBar.getTitle()));
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        }
    }

    /**
     * Masks the size bits out of screenLayout and compares them, so xlarge or any larger size
     * class counts.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The wallpaper is fetched only while Constants.wallpaper is null and then kept there for
        // Constants.setBackground to use when the background option is off; later visits reuse the
        // cached drawable.
        if (Constants.wallpaper == null) {
            WallpaperManager wpm = WallpaperManager.getInstance(this);
            Constants.wallpaper = wpm.getDrawable();
        }
        Constants.setBackground(this, (RelativeLayout) findViewById(R.id.settingsLayout));
        setupSimplePreferencesScreen();
    }

    private static boolean isSimplePreferences(Context context) {
        // Because ALWAYS_SIMPLE_PREFS is true, this returns true on every device and the API-level
        // and tablet checks are never reached.
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    private void setupSimplePreferencesScreen() {
        if (!isSimplePreferences(this)) {
            return;
        }
        // Each resource is appended to the same screen, so the order of these calls is the order
        // the sections appear. A preference must be added before findPreference can return it for
        // summary binding or click handling.
        addPreferencesFromResource(R.xml.pref_lock);
        bindPreferenceSummaryToValue(findPreference(Constants.LOCK_STYLE_KEY));
        addPreferencesFromResource(R.xml.pref_help);
        Preference keysPref = findPreference(Constants.KEYS_KEY);
        keysPref.setOnPreferenceClickListener(this);
        addPreferencesFromResource(R.xml.pref_change_passcode);
        Preference changeCode = findPreference(Constants.CHANGE_PASSCODE_KEY);
        changeCode.setOnPreferenceClickListener(this);
        addPreferencesFromResource(R.xml.pref_set_lock);
        addPreferencesFromResource(R.xml.pref_vibrate);
        addPreferencesFromResource(R.xml.pref_sound);
        addPreferencesFromResource(R.xml.pref_background);
        addPreferencesFromResource(R.xml.pref_alarm);
        addPreferencesFromResource(R.xml.pref_alarm_count);
        bindPreferenceSummaryToValue(findPreference(Constants.ALARM_COUNT_KEY));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onIsMultiPane() {
        // With simple preferences always on, this is false, so the screen is not shown as
        // multi-pane.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class LockStylePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_lock);
            bindPreferenceSummaryToValue(findPreference(Constants.LOCK_STYLE_KEY));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class KeysPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_set_lock);
            bindPreferenceSummaryToValue(findPreference(Constants.KEYS_KEY));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SoundPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sound);
            bindPreferenceSummaryToValue(findPreference(Constants.SOUND_KEY));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class VibratePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_vibrate);
            bindPreferenceSummaryToValue(findPreference(Constants.VIBRATE_KEY));
        }
    }

    /**
     * Registers the shared listener, then calls it once with the currently saved string so the
     * summary is correct before any change. An unset key reads as "", which for a list preference
     * matches no entry and leaves the summary empty.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Since && binds tighter than ||, this is true when the lock style changed, or when the
        // set-lock flag changed and is now on.
        boolean onIndexScreen = key.equals(Constants.LOCK_STYLE_KEY) || key.equals(Constants.SET_LOCK_KEY) && sharedPreferences.getBoolean(Constants.SET_LOCK_KEY, true);
        // Style "1" (default "2") is the value that makes OnScreenStartReceiver launch
        // FingerprintActivity; only in that case is HelpActivity opened.
        if (onIndexScreen && sharedPreferences.getString(Constants.LOCK_STYLE_KEY, "2").equals("1")) {
            Intent i = new Intent(this, HelpActivity.class);
            startActivity(i);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(Constants.KEYS_KEY)) {
            Intent i = new Intent(this, HelpActivity.class);
            startActivity(i);

        } else if (preference.getKey().equals(Constants.CHANGE_PASSCODE_KEY)) {
            Intent i = new Intent(this, PasscodeActivity.class);
            // NEW_TASK and CLEAR_TOP are both added, and the boolean extra under
            // CHANGE_PASSCODE_KEY marks this launch as coming from the change-passcode entry.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra(Constants.CHANGE_PASSCODE_KEY, true);
            startActivity(i);
        }
        // Returns false for both handled keys as well as for any other key.
        return false;
    }

    @SuppressWarnings("deprecation")
    private void setupStatusBar() {
        // setStatusBarColor exists only from Lollipop on, and the color is drawn only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // reloads shared preference variables when returning to menu (for main activity lifecycle)
        Constants.initialize(this);
        super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so onSharedPreferenceChanged fires only while
        // this activity is in the foreground.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
        Constants.initialize(this); // reloads shared preference variables when returning to menu (for main activity lifecycle)
    }
}
