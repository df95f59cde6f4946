/*
 * Checks the first-launch warning. Accept stores the choice and builds the grid, and Cancel throws
 * and leaves the question open. A warning dismissed without a button still lets a later accept and
 * restore work.
 */
package com.quadadex.browsertiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void acceptBuildsTheTilesAndIsNotAskedAgain() throws Exception {
        MainActivity activity = Phone.launchAccepted();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("accepted", false));
        for (int i = 0; i < 12; i++)
            assertEquals(Integer.toString(i), ((TextView) Phone.tile(activity, i).findViewById(R.id.texti)).getText());

        // Clears the record of shown dialogs so the first launch's Alert cannot satisfy the check
        // below.
        ShadowDialog.reset();
        MainActivity again = Phone.launch();
        Phone.settle();
        assertNull(Phone.dialog("Alert!"));
        // A second launch over the same preferences shows no warning and already has the table's
        // three rows.
        assertEquals(3, ((TableLayout) again.findViewById(R.id.table_layout)).getChildCount());
    }

    @Test
    public void cancelEndsTheAppAndAsksAgainNextTime() throws Exception {
        MainActivity activity = Phone.launch();
        AlertDialog alert = Phone.dialog("Alert!");
        assertNotNull(alert);
        // The exception may come from the click or from work that the idle loop runs, so both sit
        // inside the lambda.
        RuntimeException e = assertThrows(RuntimeException.class, () -> {
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertEquals("User didn't accepted agreement", e.getMessage());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // firstLaunch stays true, so the warning is due again, and no row was added to the table.
        assertTrue(prefs.getBoolean("firstLaunch", false));
        assertEquals(0, ((TableLayout) activity.findViewById(R.id.table_layout)).getChildCount());
    }

    @Test
    public void aWarningLeftUnansweredStillLeavesABackupToRestore() throws Exception {
        Phone.launch();
        // cancel() closes the warning as the back key would, pressing neither button.
        Phone.dialog("Alert!").cancel();
        Phone.settle();
        // dialog() skips the closed warning, so the new launch's warning is the one accepted.
        MainActivity activity = Phone.launchAccepted();
        activity.findViewById(R.id.restoreButton).performClick();
        Phone.settle();
        assertEquals(Phone.cards().toString(), Phone.browserCards().toString());
    }
}
