/*
 * Lets a preference screen show the support action bar by routing its lifecycle and content view
 * through one AppCompatDelegate, made on first use. The delegate must see onCreate before the
 * platform's own onCreate, and onPostCreate after it.
 */
package com.obtetia.fingerprintlockscreen;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity that gets the support library's action bar through AppCompatDelegate. Its
 * content views go through the delegate, which places them below the bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be installed before any view is inflated, which is why it comes
        // ahead of super.onCreate.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // Made once and kept, so every later call works on the same delegate and the same bar.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
