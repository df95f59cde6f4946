/*
 * Shows a 3×4 grid of tiles for the browser's saved sites and uses root shell commands, run by
 * AsyncCommand, to move the browser's cards.db in and out of this app. onCreate gates the work
 * behind an accepted warning. MainActions builds the grid, copies the database and, on a first
 * launch, a backup. When the copy succeeds, onDataDownloaded parses the JSON into crds and
 * onDataEdited fills the tiles. Save writes crds into the local copy and then over the browser's
 * file; Restore copies the backup over it instead. The static fields are shared with
 * CardEditFragment and are valid only after onCreate has run.
 */
package com.quadadex.browsertiles;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.stericson.RootShell.containers.RootClass;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RootClass.Candidate
public class MainActivity extends AppCompatActivity {
    /**
     * A tile's index is i*COLUMNS + j, so row 1, column 2 is index 6. The grid holds ROWS*COLUMNS
     * = 12 tiles.
     */
    static final int COLUMNS = 4, ROWS = 3;
    static TableLayout tableLayout;
    public static String PACKAGE_NAME;
    boolean firstLaunch = true;
    boolean accepted = false;
    DisplayMetrics metrics;
    LayoutInflater inflater;
    /**
     * Refreshed from DatabaseVersionGetter before each DatabaseWorker is opened, so the worker
     * opens the file at its stored version.
     */
    static int databaseVersion;
    static public ArrayList<CardItem> crds;
    /**
     * Gives the static methods a Context for opening the database helpers; it is set at the start
     * of onCreate.
     */
    static Context singleton;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        singleton = this;
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        tableLayout = findViewById(R.id.table_layout);
        final SharedPreferences saved_values = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = saved_values.edit();
        // Defaults to true when the preference has never been stored. The false written just below
        // is saved only by a later commit.
        firstLaunch = saved_values.getBoolean("firstLaunch", true);
        accepted = saved_values.getBoolean("accepted", false);
        editor.putBoolean("firstLaunch", false);

        // show returns at once, so the lines after the dialog run before the user chooses. While
        // accepted is false, MainActions waits for the Accept button.
        if (firstLaunch || !accepted) {
            new AlertDialog.Builder(this)
                    .setTitle("Alert!")
                    .setMessage("This app may harm your phone! You use this soft on your own risk. The developer give no guaranties. This app were developed only for phones with Flyme OS")
                    .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            accepted = true;
                            editor.putBoolean("accepted", accepted);
                            editor.commit();
                            MainActions();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            accepted = false;
                            editor.putBoolean("firstLaunch", true);
                            editor.commit();
                            // Commits firstLaunch as true so the warning appears again on the next
                            // start; the uncaught exception then ends the app.
                            throw new RuntimeException("User didn't accepted agreement");
                        }
                    })
                    .show();
        }
        // This commit also saves firstLaunch as false, even while the warning is still unanswered.
        editor.putBoolean("accepted", accepted);
        editor.commit();
        if (accepted)
            MainActions();
    }
    /**
     * Runs after the copy succeeds. The version is read first so the worker opens the file without
     * a schema change. If parsing fails partway, crds keeps the cards read before the failure, and
     * is empty when the JSON is invalid. The tiles are redrawn only when at least one card was
     * read.
     */
    public static void onDataDownloaded(){
        DatabaseVersionGetter dvg = new DatabaseVersionGetter(singleton);
        databaseVersion = dvg.getActVersion();
        dvg.close();
        DatabaseWorker db = new DatabaseWorker(singleton, databaseVersion);
        String cardsJson = db.getCards();
        crds = new ArrayList<CardItem>();
        try {
            JSONArray cards = new JSONArray(cardsJson);
            for (int i=0; i < cards.length(); ++i)
                crds.add(new CardItem(cards.getJSONObject(i)));
        }
        catch (Exception e){}
        if (crds.size()!=0)onDataEdited();
    }
    public static void onDataEdited() {
        // Expects the rows built by MainActions and at least ROWS*COLUMNS cards in crds. Each tile
        // gets its card's title, and its icon is fetched in the background at size 16 from an
        // address built from the href.
        for (int i = 0; i < ROWS; i++) {
            TableRow tableRow = (TableRow) tableLayout.getChildAt(i);
            for (int j = 0; j < COLUMNS; j++) {
                View vw = tableRow.getChildAt(j);
                TextView tv = vw.findViewById(R.id.title);
                tv.setText((crds.get(i * COLUMNS + j).getTitle()));
                ImageView img = vw.findViewById(R.id.img);
                new ImageDownloaderTask(img).execute("http://icons.better-idea.org/icon?url=" + crds.get(i * COLUMNS + j).getHref() + "&size=16");

            }
        }
    }
    /**
     * Returns the browser package's Linux uid, or 0 when that package is not installed. Save and
     * Restore use it to chown the file they write back.
     */
    private int browserUid() {
        try {
            return getPackageManager().getApplicationInfo("com.android.browser", 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
    /**
     * Builds the grid, copies the browser's database and wires up the Save and Restore buttons.
     * Each tile's label holds its index as text. The click handler parses that label and passes it
     * as the fragment tag that CardEditFragment turns back into an index.
     */
    private void MainActions(){
        for (int i = 0; i < ROWS; i++) {
            final TableRow tableRow = new TableRow(this);
            tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            for (int j = 0; j < COLUMNS; j++) {
                View vw = inflater.inflate(R.layout.item, null);
                TextView tv = vw.findViewById(R.id.texti);
                tv.setText(Integer.toString(i * COLUMNS + j));
                vw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final TextView tv = view.findViewById(R.id.texti);
                        // Only a loaded card can be edited.
                        if (crds == null || crds.size() <= Integer.parseInt((String) tv.getText())) return;
                        new CardEditFragment().show(getSupportFragmentManager(), (String)tv.getText());

                    }
                });
                tableRow.addView(vw, j);
            }
            tableLayout.addView(tableRow, i);
        }

        // Kept static so the shell commands in the Save and Restore handlers can build this app's
        // data path.
        PACKAGE_NAME = getApplicationContext().getPackageName();
        final int appUid = getApplicationInfo().uid;
        final int browserUid = browserUid();
        final String DB_DESTINATION = "/data/data/" + PACKAGE_NAME + "/databases";
        final String DB_BASE_DEST = DB_DESTINATION + File.separator + "cards.db";

        //Preparing databases and backups (only if they not exist) folders
        File dbroot = new File(DB_DESTINATION);
        File dbfile = new File(DB_BASE_DEST);
        File dbbackuproot = new File(DB_DESTINATION + File.separator + "backup");
        if (!dbroot.exists())
            dbroot.mkdir();
        if (!dbbackuproot.exists())
            dbbackuproot.mkdir();
        // A launch whose warning was left unanswered, or whose copy failed, took no backup.
        if (!new File(dbbackuproot, "cards.db").exists())
            firstLaunch = true;
        // Removes the previous run's copy before the shell writes a fresh one.
        if (dbfile.exists())
            dbfile.delete();

        // Cancelled in onPostExecute once the shell script finishes.
        final ProgressDialog lastDialog = ProgressDialog.show(this, "Getting your database", "Please wait", true);
        // The backup is taken only on first launch, or later while there is none, so Restore always
        // returns the browser's data as first seen. The chown and chmod let this app open its copy.
        final AsyncCommand ac = new AsyncCommand(this, "cat /data/data/com.android.browser/databases/cards.db > /data/data/" + PACKAGE_NAME + "/databases/cards.db \n"
                + (firstLaunch ? "cat /data/data/com.android.browser/databases/cards.db > /data/data/" + PACKAGE_NAME + "/databases/backup/cards.db \n" : "")
                + "chown " + appUid + ":" + appUid + " /data/data/" + PACKAGE_NAME + "/databases/cards.db \n"
                + "chmod 660 /data/data/" + PACKAGE_NAME + "/databases/cards.db \n"
                + (firstLaunch ? "chmod 600 /data/data/" + PACKAGE_NAME + "/databases/backup/cards.db \n" : "")
        ) {

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                lastDialog.cancel();
                // Exit code 255 is treated as failure. Any other code goes on to load the copied
                // file.
                if (exitCode == 255) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Oh no!")
                            .setMessage("Something gone wrong! Are sure you have root and MEIZU Phone?")

                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                } else {
                    // onPostExecute runs on the UI thread after the script, so the copy is
                    // complete before it is read.
                    onDataDownloaded();
                }
            }
        };
        ac.execute();

        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without crds from a successful load there is nothing to save.
                if (crds == null) {
                    new AlertDialog.Builder(MainActivity.this).setTitle("Oh no!").setMessage("Something gone wrong!").setPositiveButton("Close", null).show();
                    return;
                }
                final ProgressDialog lastDialog = ProgressDialog.show(MainActivity.this, "Saving your database", "Please wait", true);
                JSONArray jsArr = new JSONArray();
                for(int i = 0; i < crds.size(); i++) {
                    try {
                        CardItem card = crds.get(i);
                        JSONObject json = new JSONObject();
                        json.put("href", card.getHref());
                        json.put("img_url", card.getImg_url());
                        json.put("title", card.getTitle());
                        jsArr.put(json);
                    } catch (JSONException fe) {
                        fe.printStackTrace();
                    }

                }
                // org.json writes "/" as "\/". This turns those back, so an href such as "a.com/b"
                // is stored as typed.
                String json = jsArr.toString().replace("\\/", "/");
                // The local copy is written and closed first, so the shell copies a complete file.
                DatabaseVersionGetter dvg = new DatabaseVersionGetter(singleton);
                databaseVersion = dvg.getActVersion();
                dvg.close();
                DatabaseWorker db = new DatabaseWorker(singleton, databaseVersion);
                db.setCards(json);
                db.destroy();
                // Deletes the browser's file, copies this app's edited database in its place and
                // hands ownership to the browser's uid, with mode 660 so the browser can open it.
                AsyncCommand ac = new AsyncCommand(MainActivity.this, "rm /data/data/com.android.browser/databases/cards.db \n" +
                        "cat /data/data/" + MainActivity.PACKAGE_NAME + "/databases/cards.db > /data/data/com.android.browser/databases/cards.db \n" +
                        "chown " + browserUid + ":" + browserUid + " /data/data/com.android.browser/databases/cards.db \n" +
                        "chmod 660 /data/data/com.android.browser/databases/cards.db \n"
                ) {

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        lastDialog.cancel();
                        if (exitCode == 255) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Oh no!")
                                    .setMessage("Something gone wrong!")

                                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    })
                                    .show();
                        }
                    }
                };
                ac.execute();
            }
        });
        Button restoreButton = findViewById(R.id.restoreButton);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ProgressDialog lastDialog = ProgressDialog.show(MainActivity.this, "Restorin your default base", "Please wait", true);
                // Copies the backup taken on a first launch over the browser's file. crds and the
                // tiles are left unchanged, so the grid keeps showing the edited cards until the
                // next load.
                AsyncCommand ac = new AsyncCommand(MainActivity.this, "rm /data/data/com.android.browser/databases/cards.db \n" +
                        "cat /data/data/" + MainActivity.PACKAGE_NAME + "/databases/backup/cards.db > /data/data/com.android.browser/databases/cards.db \n" +
                        "chown " + browserUid + ":" + browserUid + " /data/data/com.android.browser/databases/cards.db \n" +
                        "chmod 660 /data/data/com.android.browser/databases/cards.db \n"
                ) {
                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        lastDialog.cancel();
                        if (exitCode == 255) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Oh no!")
                                    .setMessage("Something gone wrong!")

                                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    })
                                    .show();
                        }
                    }


                };
                ac.execute();
            }
        });
    }
}
