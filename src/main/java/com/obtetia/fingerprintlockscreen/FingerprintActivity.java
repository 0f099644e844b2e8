/*
 * Shows a simulated fingerprint scanner on the lock screen. Pressing the fingerpad starts a
 * scan-line sweep, and when the sweep ends the result is granted or denied according to the
 * isGranted flag, not according to any fingerprint data. Control runs from FingerpadTouchListener
 * through LongPressRunnable and moveView to MoveAnimationListener, which picks the outcome and
 * starts a blinking text animation. That animation's TextAnimationListener then either exits
 * through doExit or resets the message to locked. Sound, vibration and the alarm are switched by
 * Constants flags. The Handler created in onCreate posts the sound runnables on the UI thread.
 */
package com.obtetia.fingerprintlockscreen;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtetia.fingerprintlockscreen.util.Constants;
import com.obtetia.fingerprintlockscreen.util.SoundAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FingerprintActivity extends LockScreenAbstractActivity {

	private RelativeLayout layout;
	private ImageView lineView;
	private ImageView fingerpadView;
	private TextView messageView;
	private AnimationDrawable fingerpadAnimation;
	/**
	 * Cleared while the result text blinks and set again when the blink ends. MessageTouchListener
	 * sets isGranted only while this is true, so a touch during the result display does not carry
	 * over into the next scan.
	 */
	private boolean isAnimationFinished = true;
	/**
	 * Read once, when the sweep ends, to choose granted or denied. onResume clears it, so every
	 * return to the screen starts out as denied.
	 */
	private boolean isGranted = false;
	private Handler handler;
	private TranslateAnimation anim;
	private AlphaAnimation textAnim;
	private Vibrator vibrator;
	private int soundDenied;
	private int soundScanning;
	/**
	 * Stream id of the last scanning-sound playback, kept so that ACTION_UP can stop it. It
	 * differs from the sample ids held in soundDenied, soundScanning and soundGranted.
	 */
	private int soundScanningId;
	private int soundGranted;
	/**
	 * Set by the first load-complete callback from any of the three samples, so play calls may run
	 * before the other samples have finished loading.
	 */
	private boolean loaded;
	private SoundPool soundPool;
	/**
	 * Denied scans since the last grant or alarm. It is compared as text with
	 * Constants.alarmCount: with alarmCount "3", the third denial in a row sets the alarm and
	 * resets the counter to 0.
	 */
	private int failedAttempts;

	private final Runnable mLongPressedRunnable = new LongPressRunnable();
	private final Runnable soundDeniedRunnable = new DeniedSoundRunnable();
	private final Runnable soundGrantedRunnable = new GrantedSoundRunnable();
	private final Runnable soundScanningRunnable = new ScanningSoundRunnable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fingerprint);

		layout = (RelativeLayout) findViewById(R.id.layout_lock_screen);
		Constants.setBackground(this, layout);

		TextView dateView = (TextView) findViewById(R.id.date_view);
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy",
				Locale.getDefault());
		String dateString = dateFormat.format(Calendar.getInstance().getTime());
		dateView.setText(dateString);

		// The pool allows up to 10 streams. When sound is off, soundPool stays null, and every
		// play, stop and release call checks for that.
		if (Constants.isSound) {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			soundPool.setOnLoadCompleteListener(new SoundLoadListener());
			soundDenied = soundPool.load(this, R.raw.sound_denied, 1);
			soundScanning = soundPool.load(this, R.raw.sound_scanning, 1);
			soundGranted = soundPool.load(this, R.raw.sound_granted, 1);
		}

		// When vibration is off, vibrator stays null, and vibrate and the cancel calls rely on
		// that.
		if (Constants.isVibrate)
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		ImageButton helpButton = (ImageButton) findViewById(R.id.help_button);
		helpButton.setOnClickListener(new HelpClickListener());
		Intent intent = getIntent();
		// The help button is visible only when the launching intent carries FROM_MENU_SCREEN set
		// to true.
		if (intent != null && intent.hasExtra(Constants.FROM_MENU_SCREEN)
				&& intent.getBooleanExtra(Constants.FROM_MENU_SCREEN, false))
			helpButton.setVisibility(View.VISIBLE);
		else
			helpButton.setVisibility(View.INVISIBLE);
		handler = new Handler();

		lineView = (ImageView) findViewById(R.id.line_image);
		lineView.setVisibility(View.INVISIBLE);
		messageView = (TextView) findViewById(R.id.message_textview);
		messageView.setOnTouchListener(new MessageTouchListener());

		fingerpadView = (ImageView) findViewById(R.id.fingerpad_image);
		fingerpadView.setOnTouchListener(new FingerpadTouchListener());
	}

	/**
	 * Each pattern alternates off and on durations in ms and starts with a 0 ms delay. hasEnded
	 * true gives four 50 ms pulses 250 ms apart for the result; false gives four 100 ms pulses 500
	 * ms apart while scanning.
	 */
	private void vibrate(boolean hasEnded) {
		if (vibrator != null)
			if (hasEnded) {
				long[] pattern = { 0, 50, 250, 50, 250, 50, 250, 50 };
				vibrator.vibrate(pattern, -1); // -1 => no repeat
			} else {
				long[] pattern = { 0, 100, 500, 100, 500, 100, 500, 100, 500 };
				vibrator.vibrate(pattern, -1); // -1 => no repeat
			}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Settings are reloaded on every resume, and the message returns to the locked state in
		// case the screen was left in the middle of a result.
		Constants.initialize(this);
		if (messageView != null) {
			messageView
					.setText(getResources().getString(R.string.locked_string));
			messageView.setTextColor(Color.WHITE);
			messageView
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							R.drawable.ic_lock_outline_red_600_48dp,
							0, 0);
		}
		isGranted = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen stops a sounding alarm and any vibration in progress.
		if (Constants.isAlarm && Constants.soundAlarm != null)
			Constants.soundAlarm.cancelAlarm();
		if (vibrator != null)
			vibrator.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (soundPool != null)
			soundPool.release();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Touching the message text while idle marks the next scan as granted.
	class MessageTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isAnimationFinished) {
					isGranted = true;
				}
				break;
			}
			return true;
		}
	}

	class FingerpadTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, final MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Resets the fingerpad to its static image, stops any running result animation and
				// vibration, and then posts the sweep, so the sweep starts on the next handler
				// turn rather than inside the touch event.
				fingerpadView.setImageResource(R.drawable.fingerpad);
				handler.post(mLongPressedRunnable);
				if (fingerpadAnimation != null)
					fingerpadAnimation.stop();
				if (vibrator != null)
					vibrator.cancel();
				vibrate(false);
				messageView.setText(getResources().getString(
						R.string.scanning_string));
				messageView.setTextColor(Color.WHITE);
				messageView
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								R.drawable.ic_lock_outline_white_48dp,
								0, 0);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Lifting or cancelling the touch hides the line, stops the scanning stream and
				// removes sweep and sound posts that have not run yet.
				lineView.setVisibility(View.INVISIBLE);
				if (soundPool != null)
					soundPool.stop(soundScanningId);
				handler.removeCallbacks(mLongPressedRunnable);
				handler.removeCallbacks(soundScanningRunnable);
				if (anim != null) {
					anim.cancel();
					anim.reset();
				}
				break;
			}
			return true;
		}
	}

	class ScanningSoundRunnable implements Runnable {

		@Override
		public void run() {
			if (soundPool != null && loaded) {
				// The arguments are full left and right volume, priority 1, loop 0 (play once) and
				// normal rate.
				soundScanningId = soundPool.play(soundScanning, 1.0f, 1.0f,
						1, 0, 1f);
			}
		}
	}

	class DeniedSoundRunnable implements Runnable {

		@Override
		public void run() {
			if (soundPool != null && loaded) {
				// A loop value of 2 repeats the sample twice, so it plays three times in all.
				soundPool.play(soundDenied, 1.0f, 1.0f, 1, 2, 1f);
			}
		}
	}

	class GrantedSoundRunnable implements Runnable {

		@Override
		public void run() {
			if (soundPool != null && loaded) {
				soundPool.play(soundGranted, 1.0f, 1.0f, 1, 2, 1f);
			}
		}
	}

	class LongPressRunnable implements Runnable {

		@Override
		public void run() {
			moveView(lineView);
		}
	}

	/**
	 * The line moves vertically from -6.7 to +6.7 times its own height, 500 ms per leg. With
	 * repeatCount 3 in REVERSE mode it makes four legs, about 2 s, and the start and each of the
	 * three repeats post the scanning sound. The message fades in with the same timing and stays
	 * fully visible afterwards because of setFillAfter(true).
	 */
	private void moveView(View view) {
		lineView.setVisibility(View.VISIBLE);
		anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -6.7f,
				TranslateAnimation.RELATIVE_TO_SELF, 6.7f);
		anim.setDuration(500);
		anim.setFillAfter(false);
		anim.setRepeatCount(3);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setAnimationListener(new MoveAnimationListener());
		view.startAnimation(anim);

		textAnim = new AlphaAnimation(0.0f, 1.0f);
		textAnim.setDuration(500);
		textAnim.setRepeatMode(Animation.REVERSE);
		textAnim.setRepeatCount(3);
		textAnim.setFillAfter(true);
		messageView.startAnimation(textAnim);
	}

	class MoveAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
			handler.post(soundScanningRunnable);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// When the sweep ends, the fingerpad switches to a one-shot frame animation, the
			// result vibration plays, and isGranted alone decides the message.
			handler.removeCallbacks(soundScanningRunnable);
			lineView.setVisibility(View.INVISIBLE);
			fingerpadView.setImageResource(R.drawable.fingerpad_animation);
			fingerpadAnimation = (AnimationDrawable) fingerpadView
					.getDrawable();
			fingerpadAnimation.setOneShot(true);
			fingerpadAnimation.start();
			vibrate(true);
			if (isGranted) {
				messageView.setText(getResources().getString(
						R.string.granted_string));
				messageView.setTextColor(Color.GREEN);
				messageView
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								R.drawable.ic_lock_open_green_a400_48dp,
								0, 0);
				failedAttempts = 0;
			} else {
				messageView.setText(getResources()
						.getString(R.string.denied_string));
				messageView.setTextColor(Color.RED);
				messageView
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								R.drawable.ic_lock_outline_red_600_48dp,
								0, 0);

				// When Constants.isAlarm is false, this counter keeps rising and is reset only by
				// a grant.
				failedAttempts++;

				if (String.valueOf(failedAttempts).equals(Constants.alarmCount)
						&& Constants.isAlarm) {
					// The new SoundAlarm replaces the one in Constants, and onPause cancels it
					// through that shared field.
					Constants.soundAlarm = new SoundAlarm(
							FingerprintActivity.this, layout);
					Constants.soundAlarm.setAlarm();

					if (messageView != null) {
						messageView.setText(getResources().getString(
								R.string.locked_string));
						messageView.setTextColor(Color.WHITE);
						messageView
								.setCompoundDrawablesWithIntrinsicBounds(
										0,
										R.drawable.ic_lock_outline_red_600_48dp,
										0, 0);
					}

					failedAttempts = 0;
				}
			}
			// textAnim is reused as a quick blink: 170 ms with 4 repeats gives five legs, about
			// 850 ms. The listener is attached only now, so the first fade never triggers the
			// end-of-attempt logic.
			textAnim.cancel();
			textAnim.reset();
			textAnim.setDuration(170);
			textAnim.setRepeatCount(4);
			textAnim.setAnimationListener(new TextAnimationListener());
			messageView.startAnimation(textAnim);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			handler.post(soundScanningRunnable);
		}

		class TextAnimationListener implements Animation.AnimationListener {

			@Override
			public void onAnimationStart(Animation animation) {
				// Clearing the flag blocks MessageTouchListener for the whole blink. The granted
				// or denied sound is chosen from the same isGranted value that picked the message.
				isAnimationFinished = false;
				if (isGranted)
					handler.post(soundGrantedRunnable);
				else
					handler.post(soundDeniedRunnable);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimationFinished = true;
				handler.removeCallbacks(soundDeniedRunnable);
				handler.removeCallbacks(soundGrantedRunnable);
				// A grant finishes this activity and goes home through doExit; a denial returns
				// the message to the locked state, ready for another press.
				if (isGranted) {
					finish();
					doExit();
				} else {
					messageView.setText(getResources().getString(
							R.string.locked_string));
					messageView.setTextColor(Color.WHITE);
					messageView
							.setCompoundDrawablesWithIntrinsicBounds(
									0,
									R.drawable.ic_lock_outline_red_600_48dp,
									0, 0);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		}
	}

	class HelpClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			startActivity(new Intent(FingerprintActivity.this,
					HelpActivity.class));
		}
	}

	class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			// Called once per loaded sample; status is not checked, so loaded becomes true even
			// after a failed load.
			loaded = true;
		}
	}
}
