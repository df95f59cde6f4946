/*
 * Checks the app where su cannot start. After Accept, loading shows "Oh no!" and leaves every
 * title empty. Save and Restore each show it again, and a tapped tile opens no edit dialog.
 */
package com.quadadex.browsertiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Runs in a JVM whose PATH holds no su, as on a phone without root (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class NoRootTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void loadSaveAndRestoreSayOhNoAndTilesOpenNoEdit() throws Exception {
        MainActivity activity = Phone.launchAccepted();
        assertNotNull(Phone.dialog("Oh no!"));
        for (int i = 0; i < 12; i++)
            assertEquals("", Phone.title(activity, i));

        for (int button : new int[]{R.id.saveButton, R.id.restoreButton}) {
            // The previous Oh no is closed and the dialog record cleared first, so only a dialog
            // raised by this button can pass.
            Phone.dialog("Oh no!").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Phone.settle();
            ShadowDialog.reset();
            activity.findViewById(button).performClick();
            Phone.settle();
            assertNotNull(Phone.dialog("Oh no!"));
        }

        Phone.tile(activity, 9).performClick();
        Phone.settle();
        // "9" is the tag an edit dialog for tile 9 would carry.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("9"));
    }
}
