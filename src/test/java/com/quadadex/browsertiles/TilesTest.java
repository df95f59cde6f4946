/*
 * Drives the app after an accepted warning against Phone's browser. Loading copies and backs up
 * cards.db and shows the titles, and each tile gets its site's icon. The edit dialog changes one
 * card, Save writes into the browser's database keeping its version and owner, and Restore puts
 * the first cards back. open and answer tap a tile and fill its edit dialog, settling so
 * background work is done before asserting.
 */
package com.quadadex.browsertiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import icons.IconService;

@RunWith(RobolectricTestRunner.class)
public class TilesTest {
    MainActivity activity;

    @Rule
    public final Phone phone = new Phone();

    @Before
    public void setUp() throws Exception {
        // The Phone rule runs first, so each test accepts the warning over a fresh browser
        // database.
        activity = Phone.launchAccepted();
    }

    /** Taps tile i and gives back its edit dialog. */
    DialogFragment open(int i) throws Exception {
        Phone.tile(activity, i).performClick();
        Phone.settle();
        // Edit dialogs are tagged with the tile's index; this gives null when none opened.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(Integer.toString(i));
    }

    EditText field(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    /** Types title and url into a tile's edit dialog and presses button. */
    void answer(DialogFragment dialog, String title, String url, int button) throws Exception {
        field(dialog, R.id.titleEditText).setText(title);
        field(dialog, R.id.urlEditText).setText(url);
        dialog.getDialog().findViewById(button).performClick();
        Phone.settle();
        // Both OK and Cancel must close the dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(dialog.getTag()));
    }

    @Test
    public void loadCopiesAndBacksUpTheBrowsersCardsAndShowsTheirTitles() throws Exception {
        Path databases = new File(activity.getApplicationInfo().dataDir, "databases").toPath();
        // The backup is a byte-for-byte copy of the browser's file.
        assertArrayEquals(Files.readAllBytes(Phone.BROWSER_DB.toPath()), Files.readAllBytes(databases.resolve("backup/cards.db")));
        assertEquals(activity.getApplicationInfo().uid, Files.getAttribute(databases.resolve("cards.db"), "unix:uid"));
        // The mask keeps only the permission bits, so the app's working copy must be owned by its
        // uid with mode 0660.
        assertEquals(0660, (int) Files.getAttribute(databases.resolve("cards.db"), "unix:mode") & 0777);
        for (int i = 0; i < 12; i++)
            assertEquals("Site " + i, Phone.title(activity, i));
    }

    @Test
    public void eachTileShowsTheIconServedForItsSite() throws Exception {
        for (int i = 0; i < 12; i++) {
            Bitmap icon = ((BitmapDrawable) ((ImageView) Phone.tile(activity, i).findViewById(R.id.img)).getDrawable()).getBitmap();
            assertEquals(16, icon.getWidth());
            // The server colours an icon by its url parameter, so this colour shows that each
            // tile's request named the card's href.
            assertEquals(IconService.color("https://site" + i + ".example/"), icon.getPixel(8, 8));
        }
    }

    @Test
    public void editChangesOnlyThatCardAndCancelNothing() throws Exception {
        DialogFragment dialog = open(9);
        // Tile 9's dialog opens with the card's current title and href filled in.
        assertEquals("Edit site card", shadowOf(dialog.getDialog()).getTitle());
        assertEquals("Site 9", field(dialog, R.id.titleEditText).getText().toString());
        assertEquals("https://site9.example/", field(dialog, R.id.urlEditText).getText().toString());
        answer(dialog, "Mail", "https://mail.example/", R.id.cancelButton);
        // Cancel leaves tile 9 as it was; OK then changes only tile 9 and the static card list.
        assertEquals("Site 9", Phone.title(activity, 9));
        answer(open(9), "News", "https://news.example/", R.id.okButton);
        for (int i = 0; i < 12; i++)
            assertEquals(i == 9 ? "News" : "Site " + i, Phone.title(activity, i));
        assertEquals("https://news.example/", MainActivity.crds.get(9).getHref());
    }

    @Test
    public void saveWritesTheEditedCardsIntoTheBrowserAtItsVersion() throws Exception {
        answer(open(9), "News", "https://news.example/", R.id.okButton);
        activity.findViewById(R.id.saveButton).performClick();
        Phone.settle();
        JSONArray saved = Phone.browserCards();
        JSONArray first = Phone.cards();
        assertEquals(12, saved.length());
        for (int i = 0; i < 12; i++)
            if (i != 9) assertEquals(first.getJSONObject(i).toString(), saved.getJSONObject(i).toString());
        JSONObject news = saved.getJSONObject(9);
        assertEquals("News", news.getString("title"));
        assertEquals("https://news.example/", news.getString("href"));
        // img_url is rebuilt with the new href as its url parameter.
        assertTrue(news.getString("img_url").contains("url=https://news.example/"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Phone.BROWSER_DB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(Phone.BROWSER_VERSION, db.getVersion());
        db.close();
        // Saving leaves cards.db with the browser's uid, mode 0660 and version.
        assertEquals(Phone.BROWSER_UID, Files.getAttribute(Phone.BROWSER_DB.toPath(), "unix:uid"));
        assertEquals(0660, (int) Files.getAttribute(Phone.BROWSER_DB.toPath(), "unix:mode") & 0777);
    }

    @Test
    public void restorePutsTheFirstSeenCardsBack() throws Exception {
        answer(open(9), "News", "https://news.example/", R.id.okButton);
        activity.findViewById(R.id.saveButton).performClick();
        Phone.settle();
        // Restore after a save brings back the cards first seen, not the saved ones.
        activity.findViewById(R.id.restoreButton).performClick();
        Phone.settle();
        assertEquals(Phone.cards().toString(), Phone.browserCards().toString());
    }

    @Test
    public void secondReaderGivesTheFirstColumnOfTheFirstOtherRow() {
        // "5" is the first column of the position-5 row, the only row besides 0.
        assertEquals("5", new DatabaseVersionGetter(activity).getFirstColumnOfOtherRow());
    }
}
