/*
 * Registration lives in onCreate and removal in onDestroy, so the receiver is active exactly while
 * this service instance exists. onBind returns null, so the service is only started, never bound.
 */
package com.obtetia.fingerprintlockscreen.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.obtetia.fingerprintlockscreen.receiver.OnScreenStartReceiver;

/**
 * Keeps the shared OnScreenStartReceiver registered for screen-off while it runs, so the lock
 * screen comes up each time the screen goes off. Starting it again registers nothing more.
 */
public class LockScreenService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(OnScreenStartReceiver.getRecevier(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        // The same object from getRecevier must be passed, since unregisterReceiver matches the
        // instance that was registered.
        unregisterReceiver(OnScreenStartReceiver.getRecevier());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
