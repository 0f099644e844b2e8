/*
 * Checks that the first view of the help screen's content frame is a TextView whose text equals
 * the help_text string resource.
 */
package com.obtetia.fingerprintlockscreen;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpTellsHowTheFingerprintScreenUnlocks() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        // android.R.id.content is the frame that setContentView fills, so child 0 is the root of
        // activity_help.
        ViewGroup content = help.findViewById(android.R.id.content);
        assertEquals(help.getString(R.string.help_text), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
