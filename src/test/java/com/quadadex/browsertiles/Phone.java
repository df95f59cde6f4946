/*
 * Plays the phone around each test and gives tests helpers to drive it. before() installs a
 * browser package with its own uid and links the app's /data/data path to Robolectric's data
 * folder. It rebuilds cards.db with a twelve-card JSON row and one more row, and starts the icon
 * server once per JVM; after() removes the browser folder and the link. launch and launchAccepted
 * start the app through its launcher intent. tile, title and dialog read its screen, and settle
 * waits for background tasks and what they post.
 */
package com.quadadex.browsertiles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the phone around each test: the stock browser's package and its cards.db, the app's data
 * folder under /data/data, the icon service, and the launcher that starts the app.
 */
class Phone extends ExternalResource {
    static final File BROWSER_DB = new File("/data/data/com.android.browser/databases/cards.db");
    static final Path APP_LINK = Paths.get("/data/data/com.quadadex.browsertiles");
    /**
     * TilesTest expects a saved cards.db to keep this uid and this version.
     */
    static final int BROWSER_UID = 10042, BROWSER_VERSION = 21;

    @Override
    protected void before() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.android.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.uid = BROWSER_UID;
        shadowOf(app.getPackageManager()).installPackage(browser);

        // createSymbolicLink fails if the link exists, so one left by an earlier run is deleted
        // first. The link lets paths under /data/data/com.quadadex.browsertiles reach the folder
        // Robolectric gives the app.
        Files.deleteIfExists(APP_LINK);
        Files.createDirectories(APP_LINK.getParent());
        Files.createSymbolicLink(APP_LINK, Paths.get(app.getApplicationInfo().dataDir));

        // Gives each test a new cards.db, whatever an earlier test saved into it.
        tearDownBrowser();
        BROWSER_DB.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(BROWSER_DB, null);
        db.execSQL("CREATE TABLE card_datas (position INTEGER, data TEXT)");
        db.execSQL("INSERT INTO card_datas VALUES (0, ?)", new Object[]{cards().toString()});
        // The only row besides position 0, which the DatabaseVersionGetter test reads.
        db.execSQL("INSERT INTO card_datas VALUES (5, 'row five')");
        db.setVersion(BROWSER_VERSION);
        db.close();
        // start() sets http.proxyPort, so later tests in the same JVM reuse the first server; a
        // proxy set from outside also skips it.
        if (System.getProperty("http.proxyPort") == null)
            icons.IconService.start();
    }

    @Override
    protected void after() {
        try {
            tearDownBrowser();
            Files.deleteIfExists(APP_LINK);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void tearDownBrowser() throws IOException {
        Path dir = Paths.get("/data/data/com.android.browser");
        if (Files.exists(dir))
            try (Stream<Path> all = Files.walk(dir)) {
                // Reverse order puts each path before its parent, e.g. databases/cards.db before
                // databases, so folders are empty when deleted; failed deletes are ignored.
                all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
    }

    /** The twelve cards that the browser holds at first. */
    static JSONArray cards() throws Exception {
        JSONArray cards = new JSONArray();
        for (int i = 0; i < 12; i++)
            cards.put(new JSONObject().put("href", "https://site" + i + ".example/")
                    .put("img_url", "https://img.example/" + i + ".png").put("title", "Site " + i));
        return cards;
    }

    static JSONArray browserCards() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(BROWSER_DB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return new JSONArray(android.database.DatabaseUtils.stringForQuery(db,
                    "SELECT data FROM card_datas WHERE position = 0", null));
        } finally {
            db.close();
        }
    }

    /** Starts the app's launcher activity, as the home screen does. */
    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is whatever the manifest marks as launcher; asSubclass throws if it is not a
        // MainActivity.
        Class<? extends MainActivity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Launches the app and accepts the warning with its own Accept button. */
    static MainActivity launchAccepted() throws Exception {
        MainActivity activity = launch();
        dialog("Alert!").getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        return activity;
    }

    /** Tile i of the activity's grid. */
    static View tile(MainActivity activity, int i) {
        TableLayout table = activity.findViewById(R.id.table_layout);
        // Were COLUMNS 4, tile 9 would be row 9 / 4 = 2, column 9 % 4 = 1.
        return ((TableRow) table.getChildAt(i / MainActivity.COLUMNS)).getChildAt(i % MainActivity.COLUMNS);
    }

    /** The title that tile i shows. */
    static String title(MainActivity activity, int i) {
        return ((TextView) tile(activity, i).findViewById(R.id.title)).getText().toString();
    }

    /** The shown AlertDialog with that title, or null. */
    static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The shown-dialogs list keeps closed dialogs until ShadowDialog.reset, so only
            // showing ones count, and the first match in the list is returned.
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView t = d.findViewById(R.id.alertTitle);
                if (title.equals(t.getText().toString())) return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Lets the shell and the downloads finish, and the main thread handle what they posted. */
    static void settle() throws Exception {
        // Each round runs the main thread's queue, then waits on a no-op put on AsyncTask's serial
        // executor. That executor runs tasks one at a time in order, so once the no-op is done
        // every task queued before it has finished. Three rounds cover results that start further
        // tasks, up to that depth; get throws after 60 seconds.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            FutureTask<Void> mark = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(mark);
            mark.get(60, TimeUnit.SECONDS);
        }
        // Delivers what the last round's tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
