/*
 * Launcher menu that loads the stored settings into Constants, paints its background from them and
 * starts LockScreenService before wiring its three buttons. The preview button opens the lock
 * screen chosen by Constants.defaultIndex with the menu flag set. Settings and contact hand off to
 * other screens.
 */
package com.obtetia.fingerprintlockscreen;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.obtetia.fingerprintlockscreen.service.LockScreenService;
import com.obtetia.fingerprintlockscreen.util.Constants;

/**
 * Menu screen, the launcher. It starts the service that brings up the lock screen when the
 * screen goes off, and opens the settings, a preview of the chosen lock screen, or an email to
 * support.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before defaultIndex and setBackground are read; the menu test shows that a
        // stored lock style of "1" changes which screen the preview opens.
        Constants.initialize(this);
        // The wallpaper is fetched only while the shared field is null, so one drawable is kept
        // per process. The settings test shows the menu, settings and lock screens all using it
        // when the background option is off.
        if (Constants.wallpaper == null) {
            Constants.wallpaper = WallpaperManager.getInstance(this).getDrawable();
        }
        setContentView(R.layout.activity_main);
        Constants.setBackground(this, (RelativeLayout) findViewById(R.id.main_layout));
        // Called on every creation of the menu; startService on a running service only delivers a
        // new start and does not run its onCreate again.
        startService(new Intent(this, LockScreenService.class));

        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        findViewById(R.id.preview_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Style "1" previews FingerprintActivity. Anything else previews PasscodeActivity.
                Intent i = new Intent(MainActivity.this, Constants.defaultIndex.equals("1") ?
                        FingerprintActivity.class : PasscodeActivity.class);
                i.putExtra(Constants.FROM_MENU_SCREEN, true);
                startActivity(i);
            }
        });
        findViewById(R.id.contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.sendEmail(MainActivity.this);
            }
        });
    }
}
