/*
 * Base activity for lock screens. Its window is placed above the system keyguard, and onCreate
 * chooses one of three modes from the launching intent. A kill extra of 1 re-enables the keyguard
 * and releases the home button; the menu-screen flag does the same and also starts
 * LockScreenService; any other launch disables the keyguard, locks the home button through
 * LockScreenUtils, starts the service and listens for call state. Subclasses call doExit once
 * access is granted.
 */
package com.obtetia.fingerprintlockscreen;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.obtetia.fingerprintlockscreen.service.LockScreenService;
import com.obtetia.fingerprintlockscreen.util.Constants;
import com.obtetia.fingerprintlockscreen.util.LockScreenUtils;

public class LockScreenAbstractActivity extends Activity implements
		LockScreenUtils.OnLockStatusChangedListener {

	private LockScreenUtils lockScreenUtils;
	// One lock for the process: only the lock that disabled the keyguard can re-enable it.
	private static KeyguardManager.KeyguardLock keyguardLock;
	private final PhoneStateListener stateListener = new StateListener();

	@Override
	public void onAttachedToWindow() {
		// The keyguard-dialog window type and flags let the window appear over the lock screen and
		// keep the display on. They are set before super.onAttachedToWindow runs.
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		this.getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_FULLSCREEN
								| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onAttachedToWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Constants are initialised before Constants.wallpaper is read. The wallpaper drawable is
		// fetched only while that static field is null, so once per process.
		Constants.initialize(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (Constants.wallpaper == null) {
			WallpaperManager wallpaperManager = WallpaperManager
					.getInstance(this);
			Constants.wallpaper = wallpaperManager.getDrawable();
		}
		lockScreenUtils = new LockScreenUtils();
		if (getIntent() != null && getIntent().hasExtra("kill")
				&& getIntent().getExtras().getInt("kill") == 1) {
			enableKeyguard();
			unlockHomeButton();
		} else if (getIntent() != null
				&& getIntent().hasExtra(Constants.FROM_MENU_SCREEN)
				&& getIntent().getBooleanExtra(Constants.FROM_MENU_SCREEN, false)) {
			enableKeyguard();
			unlockHomeButton();
			startService(new Intent(this, LockScreenService.class));
		} else {
			// An exception at any step ends this block silently and skips the steps after it.
			try {
				disableKeyguard();

				lockHomeButton();

				startService(new Intent(this, LockScreenService.class));

				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				telephonyManager.listen(stateListener,
						PhoneStateListener.LISTEN_CALL_STATE);

			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onLockStatusChanged(boolean isLocked) {
		// Only an unlocked status has an effect; reports of a locked status are ignored.
		if (!isLocked) {
			unlockDevice();
		}
	}

	private void lockHomeButton() {
		lockScreenUtils.lock(this);
	}

	private void unlockHomeButton() {
		lockScreenUtils.unlock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The home button is released whenever the activity stops, so it stays locked only while
		// the activity is visible.
		unlockHomeButton();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Unregisters the listener registered in the default branch of onCreate.
		telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * disableKeyguard and enableKeyguard share the static lock, which ever runs first creates it.
	 */
	private void disableKeyguard() {
		KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardLock == null)
			keyguardLock = km.newKeyguardLock("IN");
		keyguardLock.disableKeyguard();
	}

	private void enableKeyguard() {
		KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardLock == null)
			keyguardLock = km.newKeyguardLock("IN");
		keyguardLock.reenableKeyguard();
	}

	private void unlockDevice() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startActivity(startMain);
	}

	private class StateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				// A ringing call releases the home button; the keyguard state is left unchanged.
				unlockHomeButton();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only the back key is passed on; every other key is swallowed.
		boolean handled = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			// onBackPressed runs only on key release, so one press of back triggers it once.
			if (event.getAction() == KeyEvent.ACTION_UP)
				onBackPressed();

			handled = true;
		}

		return handled;

	}

	/**
	 * Releases the home button before launching the home screen.
	 */
	void doExit() {
		unlockHomeButton();
		unlockDevice();
	}
}
