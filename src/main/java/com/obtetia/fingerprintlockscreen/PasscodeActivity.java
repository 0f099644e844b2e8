/*
 * A four-digit passcode keypad for a lock screen, driven by three mode flags: choose, confirm and
 * verify. Each tap goes from OnDigitClickListener into choosePasscode, which stores the digit for
 * the current mode through is4Digits and acts only on the fourth digit. Choose leads to confirm. A
 * matching confirm is written to the private "passcode" preferences and switches to verify mode,
 * and a mismatch returns to choose. In verify mode a match finishes the activity, and misses are
 * counted toward the alarm. Buttons stay disabled while each feedback animation runs, and sounds
 * are posted to the handler and played from a SoundPool.
 */
package com.obtetia.fingerprintlockscreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtetia.fingerprintlockscreen.util.Constants;
import com.obtetia.fingerprintlockscreen.util.SoundAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Activity to handle passcode. User creates a four digit passcode by entering it twice and if
 * both entries match, the passcode is saved. If they don't match the activity again asks user to
 * choose a passcode. Once saved, the passcode is used to verify the user.
 *
 * Alarm is set when the number of failed attempts reaches the configured alarm count.
 */
public class PasscodeActivity extends LockScreenAbstractActivity {

    /**
     * All ten digit buttons and backButton must be non-null before setEnabledButtons changes
     * anything, so calls made before onCreate finds them have no effect.
     */
    private Button no0Button, no1Button, no2Button, no3Button, no4Button,
            no5Button, no6Button, no7Button, no8Button, no9Button;
    private ImageButton backButton;

    /**
     * Mode flags: choosePasscode and confirmPasscode are never both true, and verifyPasscode is
     * set only once a passcode is stored.
     */
    private boolean choosePasscode = false;
    private boolean confirmPasscode = false;

    /**
     * Index of the next dot and array slot to fill, kept in 0..3 and wrapped back to 0 after the
     * fourth digit.
     */
    private int digitCount = 0;
    /**
     * Unset slots hold -1, which no tapped digit (0..9) can equal. A saved slot read back as -1
     * therefore never verifies.
     */
    private final int[] digitsSavedPasscode = {-1, -1, -1, -1};
    private final int[] digitsTouchedOnChoose = {-1, -1, -1, -1};
    private final int[] digitsTouchedOnConfirm = {-1, -1, -1, -1};
    private final int[] digitsTouchedOnVerify = {-1, -1, -1, -1};
    private final ImageView[] dotViews = new ImageView[4];
    /**
     * Set when the confirm entry differs from the choose entry, and read at the end of the confirm
     * animation to restart at the choose step.
     */
    private boolean noMatchPasscode = false;

    private RelativeLayout layout;
    // to display different message like "choose passcode" etc.
    private TextView messageView;

    /**
     * The file holds "isPasscodeSet" and "code0" to "code3", one int per digit.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Consecutive wrong verifications, held only in this instance; reset on success or when the
     * alarm fires.
     */
    private int failedAttempts;

    private Vibrator vibrator;
    private SoundPool soundPool;

    private Handler handler;

    /**
     * Becomes true on the first load-complete callback for any of the three samples; until then
     * the sound runnables play nothing.
     */
    private boolean loaded;
    private int soundGranted;
    private int soundDenied;
    private int soundScanning;

    /**
     * Posted to handler so playback runs as a separate message; the granted and denied runnables
     * are removed again when the animation ends.
     */
    private final Runnable soundDeniedRunnable = new DeniedSoundRunnable();
    private final Runnable soundGrantedRunnable = new GrantedSoundRunnable();
    private final Runnable soundScanningRunnable = new ScanningSoundRunnable();

    private boolean verifyPasscode = false;

    /**
     * Called when the activity is first created. Loads the UI and sets up the ten digit buttons
     * and the back button.
     *
     * @param savedInstanceState bundle object.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_passcode_screen);

        dotViews[0] = (ImageView) findViewById(R.id.dot_1);
        dotViews[1] = (ImageView) findViewById(R.id.dot_2);
        dotViews[2] = (ImageView) findViewById(R.id.dot_3);
        dotViews[3] = (ImageView) findViewById(R.id.dot_4);

        handler = new Handler();

        // With sound off, soundPool stays null and loaded stays false, so the sound runnables
        // never play.
        if (Constants.isSound) {
            // Up to ten simultaneous streams on the music stream.
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            soundPool.setOnLoadCompleteListener(new SoundLoadListener());

            soundDenied = soundPool.load(this, R.raw.sound_denied, 1);
            soundScanning = soundPool.load(this, R.raw.sound_scanning, 1);
            soundGranted = soundPool.load(this, R.raw.sound_granted, 1);
        }

        if (Constants.isVibrate) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }

        layout = (RelativeLayout) findViewById(R.id.layout_passcode_screen);
        Constants.setBackground(this, layout);

        // show the date
        final TextView dateView = (TextView) findViewById(R.id.date_view);
        // Day, abbreviated month name and four-digit year, in the device's default locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        String currDate = sdf.format(Calendar.getInstance().getTime());
        dateView.setText(currDate);

        messageView = (TextView) findViewById(R.id.passcode_message_textview);
        // Preferences and editor must exist before resetPasscode and initializeScreen use them
        // below.
        preferences = getSharedPreferences("passcode", Context.MODE_PRIVATE);
        editor = preferences.edit();

        final Intent intent = getIntent();
        // A change-passcode request clears the stored flag, so initializeScreen starts in choose
        // mode instead of verify.
        if (intent.getBooleanExtra(Constants.CHANGE_PASSCODE_KEY, false)) {
            resetPasscode();
        }

        // Runs before the buttons are found, so its setEnabledButtons call has no effect here.
        initializeScreen();

        no0Button = (Button) findViewById(R.id.no_0_image);
        no0Button.setOnClickListener(new OnDigitClickListener(0));

        no1Button = (Button) findViewById(R.id.no_1_image);
        no1Button.setOnClickListener(new OnDigitClickListener(1));

        no2Button = (Button) findViewById(R.id.no_2_image);
        no2Button.setOnClickListener(new OnDigitClickListener(2));

        no3Button = (Button) findViewById(R.id.no_3_image);
        no3Button.setOnClickListener(new OnDigitClickListener(3));

        no4Button = (Button) findViewById(R.id.no_4_image);
        no4Button.setOnClickListener(new OnDigitClickListener(4));

        no5Button = (Button) findViewById(R.id.no_5_image);
        no5Button.setOnClickListener(new OnDigitClickListener(5));

        no6Button = (Button) findViewById(R.id.no_6_image);
        no6Button.setOnClickListener(new OnDigitClickListener(6));

        no7Button = (Button) findViewById(R.id.no_7_image);
        no7Button.setOnClickListener(new OnDigitClickListener(7));

        no8Button = (Button) findViewById(R.id.no_8_image);
        no8Button.setOnClickListener(new OnDigitClickListener(8));

        no9Button = (Button) findViewById(R.id.no_9_image);
        no9Button.setOnClickListener(new OnDigitClickListener(9));

        backButton = (ImageButton) findViewById(R.id.back_image);
        // -1 tells the listener this is the back button.
        backButton.setOnClickListener(new OnDigitClickListener(-1));

        setEnabledButtons(true);
    }

    /**
     * Records the entered digit and, once the fourth digit is entered, handles the current step:
     * confirming, choosing or verifying the passcode.
     *
     * @param digit number
     * @param count current count in the passcode
     */
    private void choosePasscode(final int digit, final int count) {
        // is4Digits stores the digit; only the fourth digit of an entry gets past this check.
        if (is4Digits(digit, count)) {
            final AlphaAnimation textAnim = new AlphaAnimation(0.0f, 1.0f);
            // Confirm step: the second entry is compared with the first.
            if (confirmPasscode) {
                if (isPasscodeChecked()) {
                    messageView.setText(getResources().getString(R.string.saved_passcode_string));
                    messageView.setTextColor(Color.GREEN);
                    messageView.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_lock_open_green_a400_48dp, 0, 0);
                    // Persists the code and copies it into digitsSavedPasscode, so verify mode
                    // works without rereading preferences.
                    savePasscode();
                } else {
                    messageView.setText(getResources().getString(R.string.no_match_passcode_string));
                    noMatchPasscode = true;
                }

                vibrate(true);
                // Fades 0 to 1 over 170 ms and repeats 4 times with reverse: five passes, about
                // 850 ms, ending fully visible.
                textAnim.setRepeatMode(Animation.REVERSE);
                textAnim.setDuration(170);
                textAnim.setRepeatCount(4);
                textAnim.setAnimationListener(new ConfirmAnimationListener());
                messageView.startAnimation(textAnim);
                // Confirm is cleared now. ConfirmAnimationListener sets choose or verify only when
                // the animation ends, and the buttons are disabled in between.
                confirmPasscode = false;

            } else if (choosePasscode) {
                resetDotImages();
                messageView.setText(getResources().getString(R.string.confirm_passcode_string));
                confirmPasscode = true;
                choosePasscode = false;
            } else if (verifyPasscode) {
                final boolean isVerified = verifyPasscode();
                if (isVerified) {
                    messageView.setText(getResources().getString(R.string.granted_string));
                    messageView.setTextColor(Color.GREEN);
                    messageView.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_lock_open_green_a400_48dp, 0, 0);
                    // Success clears the miss counter.
                    failedAttempts = 0;
                } else {
                    messageView.setText(getResources().getString(R.string.denied_string));
                    messageView.setTextColor(Color.RED);
                    messageView.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_lock_outline_red_600_48dp, 0, 0);
                    failedAttempts++;

                    // The count is compared as text, so an alarmCount of "3" fires exactly on the
                    // third consecutive miss. The counter then restarts, so the next alarm needs
                    // three more misses.
                    if ((String.valueOf(failedAttempts).equals(Constants.alarmCount)) && Constants.isAlarm) {
                        // Kept in Constants so onPause can cancel it.
                        Constants.soundAlarm = new SoundAlarm(this, layout);
                        Constants.soundAlarm.setAlarm();
                        if (null != messageView) {
                            messageView.setText(getResources().getString(R.string.locked_string));
                            messageView.setTextColor(Color.WHITE);
                            messageView.setCompoundDrawablesWithIntrinsicBounds(0,
                                    R.drawable.ic_lock_outline_red_600_48dp, 0, 0);
                        }
                        failedAttempts = 0;
                    }
                }

                vibrate(true);

                textAnim.setRepeatMode(Animation.REVERSE);
                textAnim.setDuration(170);
                textAnim.setRepeatCount(4);
                textAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation animation) {
                        // Input stays off for the whole animation, and the matching result sound
                        // starts with it.
                        setEnabledButtons(false);
                        if (isVerified) {
                            handler.post(soundGrantedRunnable);
                        } else {
                            handler.post(soundDeniedRunnable);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        resetDotImages();
                        // Success closes the activity. Failure clears the attempt, restores the
                        // locked message and re-enables input for the next try.
                        if (isVerified) {
                            handler.removeCallbacks(soundGrantedRunnable);
                            finish();
                            doExit();
                        } else {
                            handler.removeCallbacks(soundDeniedRunnable);
                            messageView.setText(getResources().getString(R.string.locked_string));
                            messageView.setTextColor(Color.WHITE);
                            messageView.setCompoundDrawablesWithIntrinsicBounds(0,
                                    R.drawable.ic_lock_outline_red_600_48dp, 0, 0);
                            for (int i = 0; i < digitsTouchedOnVerify.length; i++) {
                                digitsTouchedOnVerify[i] = -1;
                            }
                            setEnabledButtons(true);
                        }
                    }
                });
                messageView.startAnimation(textAnim);
            }
        }
    }

    /**
     * Ends the confirm step once its animation finishes: a mismatch clears both entry arrays and
     * returns to choose, and a match enters verify mode.
     */
    class ConfirmAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(final Animation animation) {
            setEnabledButtons(false);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {

        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            // The dots are cleared in both cases, because the next entry starts from the first
            // dot.
            resetDotImages();
            if (noMatchPasscode) {
                messageView.setText(getResources().getString(R.string.choose_passcode_string));
                resetDigitArrays();
                choosePasscode = true;
                noMatchPasscode = false;

            } else {
                verifyPasscode = true;
                messageView.setText(getResources().getString(R.string.locked_string));
                messageView.setTextColor(Color.WHITE);
                messageView.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_lock_outline_red_600_48dp, 0, 0);
            }
            setEnabledButtons(true);
        }
    }

    // a negative digit marks the back button, which removes the last entered digit
    class OnDigitClickListener implements View.OnClickListener {
        final int digit;

        OnDigitClickListener(final int theNumber) {
            digit = theNumber;
        }

        @Override
        public void onClick(final View view) {
            // Back moves one slot left and clears its dot; at 0 the index is clamped, so the first
            // dot is cleared again. The stored digit is not erased, and the next tap at that index
            // overwrites it.
            if (digit < 0) {
                digitCount--;
                if (digitCount < 0) {
                    digitCount = 0;
                }
                dotViews[digitCount].setImageResource(R.drawable.ic_radio_button_unchecked_white_24dp);
                vibrate(false);
            } else {
                // The dot is filled at the current index, and the pre-increment index is passed as
                // count. On the fourth tap, count 3 is passed, digitCount becomes 4 and then wraps
                // to 0.
                dotViews[digitCount].setImageResource(R.drawable.ic_radio_button_checked_white_24dp);
                choosePasscode(digit, digitCount++);
                if (digitCount > 3) {
                    digitCount = 0;
                }
            }
        }
    }

    /**
     * Sets loaded regardless of the status or which sample finished.
     */
    class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
        @Override
        public void onLoadComplete(final SoundPool soundPool, final int sampleId, final int status) {
            loaded = true;
        }
    }

    class GrantedSoundRunnable implements Runnable {
        @Override
        public void run() {
            if (loaded) {
                // A loop value of 2 plays the sample three times in total, at full volume and
                // normal rate.
                soundPool.play(soundGranted, 1f, 1f, 1 /*priority*/, 2, 1f);
            }
        }
    }

    class DeniedSoundRunnable implements Runnable {
        @Override
        public void run() {
            if (loaded) {
                soundPool.play(soundDenied, 1f, 1f, 1 /*priority*/, 2, 1f);
            }
        }
    }

    class ScanningSoundRunnable implements Runnable {
        @Override
        public void run() {
            if (loaded) {
                // A loop value of 0 plays the scanning sound once per tap.
                soundPool.play(soundScanning, 1f, 1f, 1 /*priority*/, 0, 1f);
            }
        }
    }

    /**
     * Stores the entered digit for the current step and tells whether the fourth digit has been
     * entered.
     *
     * @param digit number
     * @param count current count in the passcode
     * @return true if the fourth digit was entered, otherwise false
     */
    private boolean is4Digits(final int digit, final int count) {
        // Every tap posts the scanning sound and gives a short buzz, whatever the mode.
        handler.post(soundScanningRunnable);
        vibrate(false);

        // The digit goes into the array for the active mode; with no mode flag set it is dropped.
        if (choosePasscode) {
            digitsTouchedOnChoose[count] = digit;
        } else if (confirmPasscode) {
            digitsTouchedOnConfirm[count] = digit;
        } else if (verifyPasscode) {
            digitsTouchedOnVerify[count] = digit;
        }

        // count 3 is the fourth digit.
        if (count == 3) {
            // In verify mode input is disabled at once, so no fifth tap lands before the result
            // animation starts.
            if (verifyPasscode) {
                setEnabledButtons(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Compares slot by slot and returns false at the first slot that differs from the saved
     * passcode.
     */
    private boolean verifyPasscode() {
        for (int i = 0; i < digitsSavedPasscode.length; i++) {
            if (digitsSavedPasscode[i] != digitsTouchedOnVerify[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Re-run on every resume. It never clears verifyPasscode, so once verify mode starts it stays
     * on for this instance.
     */
    private void initializeScreen() {
        if (preferences != null) {
            final boolean passcodeChecked = preferences.getBoolean("isPasscodeSet", false);
            if (passcodeChecked) {
                verifyPasscode = true;
            }
        }

        // Saved digits are reloaded, and a missing key reads back as -1.
        if (verifyPasscode) {
            messageView.setText(getResources().getString(R.string.locked_string));
            for (int i = 0; i < digitsSavedPasscode.length; i++) {
                digitsSavedPasscode[i] = preferences.getInt("code" + i, -1);
            }
        } else {
            // With no stored passcode, any half-finished confirm is discarded and entry restarts
            // at choose.
            messageView.setText(getResources().getString(R.string.choose_passcode_string));
            confirmPasscode = false;
            choosePasscode = true;
        }

        messageView.setTextColor(Color.WHITE);
        messageView.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.ic_lock_outline_red_600_48dp, 0, 0);
        setEnabledButtons(true);
    }

    /**
     * Compares the chosen passcode with the confirmed one.
     *
     * @return true if both entries match, otherwise false
     */
    private boolean isPasscodeChecked() {
        for (int i = 0; i < digitsTouchedOnChoose.length; i++) {
            if (digitsTouchedOnChoose[i] != digitsTouchedOnConfirm[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the digits entered for both choose and confirm passcode.
     */
    private void resetDigitArrays() {
        // Both arrays are cleared together so a stale first entry can't be compared with a new
        // confirm.
        for (int i = 0; i < digitsTouchedOnChoose.length; i++) {
            digitsTouchedOnChoose[i] = -1;
            digitsTouchedOnConfirm[i] = -1;
        }
    }

    /**
     * true plays four 50 ms pulses with 250 ms gaps after a 0 ms delay, once (-1 means no repeat),
     * about 950 ms in all. false gives one 50 ms buzz per tap.
     */
    private void vibrate(final boolean hasEnded) {
        if (null != vibrator) {
            if (hasEnded) {
                vibrator.vibrate(new long[]{0, 50, 250, 50, 250, 50, 250, 50}, -1);
            } else {
                vibrator.vibrate(50);
            }
        }
    }

    /**
     * Stores the confirmed passcode in shared preference for later verification.
     */
    private void savePasscode() {
        // Each digit is saved under "code" plus its index, 0 to 3.
        for (int i = 0; i < digitsTouchedOnConfirm.length; i++) {
            editor.putInt("code" + i, digitsTouchedOnConfirm[i]);
            digitsSavedPasscode[i] = digitsTouchedOnConfirm[i];
        }
        editor.putBoolean("isPasscodeSet", true);
        // commit writes synchronously, so the flag is stored before the next initializeScreen
        // reads it.
        editor.commit();
    }

    /**
     * Disable or enable all the buttons in the passcode screen.
     *
     * @param enabled true to enable, otherwise false
     */
    private void setEnabledButtons(final boolean enabled) {
        // While the alarm is on, this call changes nothing, and the buttons keep their current
        // state.
        if (!Constants.isAlarmOn) {
            // Guards the call made from initializeScreen in onCreate, before the buttons are
            // looked up.
            if ((null != no0Button) && (null != no1Button) && (null != no2Button)
                    && (null != no3Button) && (null != no4Button) && (null != no5Button)
                    && (null != no6Button) && (null != no7Button) && (null != no8Button)
                    && (null != no9Button) && (null != backButton)) {

                no0Button.setEnabled(enabled);
                no1Button.setEnabled(enabled);
                no2Button.setEnabled(enabled);
                no3Button.setEnabled(enabled);
                no4Button.setEnabled(enabled);
                no5Button.setEnabled(enabled);
                no6Button.setEnabled(enabled);
                no7Button.setEnabled(enabled);
                no8Button.setEnabled(enabled);
                no9Button.setEnabled(enabled);
                backButton.setEnabled(enabled);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stored state is reread each time the activity comes back to the foreground.
        initializeScreen();

        Constants.initialize(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A vibration pattern still running is stopped when the screen leaves the foreground.
        if (null != vibrator) {
            vibrator.cancel();
        }

        // A sounding alarm is cancelled when the activity is paused.
        if (Constants.isAlarm && Constants.soundAlarm != null) {
            Constants.soundAlarm.cancelAlarm();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // soundPool is null when sound was off at creation.
        if (null != soundPool) {
            soundPool.release();
        }
    }

    private void resetDotImages() {
        for (final ImageView imageView : dotViews) {
            imageView.setImageResource(R.drawable.ic_radio_button_unchecked_white_24dp);
        }
    }

    /**
     * Only the flag is cleared and "code0" to "code3" remain stored, but initializeScreen then
     * takes the choose path because the flag is false.
     */
    private void resetPasscode() {
        if (editor != null) {
            editor.putBoolean("isPasscodeSet", false);
            editor.commit();
        }
        choosePasscode = false;
        confirmPasscode = false;
    }
}
