/*
 * Checks the menu's wiring: the service start issued in onCreate, the screen each button opens,
 * the preview's choice between passcode and fingerprint screens by the stored lock style, the
 * support mail link, and the settings screen's up arrow returning to the menu.
 */
package com.obtetia.fingerprintlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.View;

import com.obtetia.fingerprintlockscreen.service.LockScreenService;
import com.obtetia.fingerprintlockscreen.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent click(MainActivity menu, int id) {
        menu.findViewById(id).performClick();
        // Returns the next queued start and removes it from the queue, so each click is read once.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void menuStartsTheServiceAndEachButtonOpensItsScreen() {
        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(menu);
        // The service start is queued by onCreate, before any button is touched.
        assertEquals(LockScreenService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), click(menu, R.id.settings_button).getComponent().getClassName());
        Intent preview = click(menu, R.id.preview_button);
        // With no stored lock style the preview opens the passcode screen, and the extra marks it
        // as opened from the menu.
        assertEquals(PasscodeActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra(Constants.FROM_MENU_SCREEN, false));
    }

    @Test
    public void previewOpensTheFingerprintScreenForStyleOne() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Constants.LOCK_STYLE_KEY, "1").commit();
        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        assertEquals(FingerprintActivity.class.getName(), click(menu, R.id.preview_button).getComponent().getClassName());
    }

    @Test
    public void contactMailsSupportWithTheAppNameAndPackage() {
        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        // The subject joins the app label with the package name in parentheses, and the body is
        // left empty.
        assertEquals("mailto:support@app.example?subject=Fingerprint Lock Screen (com.obtetia.fingerprintlockscreen)&body=",
                click(menu, R.id.contact_button).getData().toString());
    }

    @Test
    public void settingsUpArrowLeadsToTheMenu() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ArrayList<View> up = new ArrayList<>();
        // The up arrow is found by its content description, so this lookup depends on the English
        // navigate-up label.
        settings.getWindow().getDecorView().findViewsWithText(up, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        assertTrue(settings.isFinishing());
        // NavUtils reads the parent from the activity's manifest meta-data, which must name
        // MainActivity.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(settings));
    }

}
