/*
 * Opens cards.db at version 1 without creating any schema, and reports the version that the file
 * actually carries. When the stored version differs from 1, SQLiteOpenHelper calls onUpgrade or
 * onDowngrade. Both record the stored version in actualVersion. getActVersion returns that value
 * unless the row at position 0 holds a fixed marker. Callers need the card_datas table to exist
 * already.
 */
package com.quadadex.browsertiles;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseVersionGetter extends SQLiteOpenHelper{
    Context context;
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "cards.db";
    int actualVersion = DATABASE_VERSION;



    public DatabaseVersionGetter(Context cont) {
        super(cont, DATABASE_NAME, null, DATABASE_VERSION);
        context = cont;
    }


    public void onCreate(SQLiteDatabase dtb){
        //Here it will not create anything

    }

    /**
     * Recording oldVersion instead of migrating lets DatabaseWorker reopen the file at that same
     * version later, so no schema change is ever run.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        actualVersion = oldVersion;
    }
    //Returns the database version
    public int getActVersion() {
        // Opening the database here is what fires onUpgrade or onDowngrade, so actualVersion is
        // set before the return reads it. For example, a file stored at version 3 yields 3.
        SQLiteDatabase db = this.getReadableDatabase();
        String quer = "SELECT data FROM card_datas WHERE position = 0";

        Cursor cursor = db.rawQuery(quer, null);

        cursor.moveToFirst();
        String ans = cursor.getString(0);
        cursor.close();
        db.close();
        // If data equals the fixed string, 21 is returned whatever the stored version is.
        return "hui".equals(ans) ? 21 : actualVersion;
    }
    /**
     * Returns column 0 of the first row whose position is not 0. If no such row exists, getString
     * on the empty cursor throws.
     */
    public String getFirstColumnOfOtherRow(){
        SQLiteDatabase db = this.getReadableDatabase();
        String quer = "SELECT * FROM card_datas WHERE position != 0";

        Cursor cursor = db.rawQuery(quer, null);

        cursor.moveToFirst();
        String ans = cursor.getString(0);
        cursor.close();
        db.close();
        return ans;
    }

    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        actualVersion = oldVersion;
    }
}
