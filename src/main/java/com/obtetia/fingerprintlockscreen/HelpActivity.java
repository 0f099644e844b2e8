/*
 * Inflates activity_help as its whole content; it keeps no state and handles no input.
 */
package com.obtetia.fingerprintlockscreen;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells how the fingerprint lock screen is unlocked.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
