/*
 * Reads and writes the JSON text kept in the data column of the card_datas row at position 0 of
 * cards.db. Callers pass the version that DatabaseVersionGetter reported, so opening the file
 * triggers no upgrade. The create and upgrade hooks are empty, so the file's contents are never
 * reshaped. Each method closes the connection it opened.
 */
package com.quadadex.browsertiles;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.stericson.RootShell.containers.RootClass;

@RootClass.Candidate
public class DatabaseWorker extends SQLiteOpenHelper{
    Context context;
    private static final String DATABASE_NAME = "cards.db";

    /**
     * The version should match the file's stored one. A lower value leads to onDowngrade, which
     * this class does not override, so SQLiteOpenHelper's default throws.
     */
    public DatabaseWorker(Context cont, int version) {
        super(cont, DATABASE_NAME, null, version);
        context = cont;
    }

    public DatabaseWorker(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public DatabaseWorker(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public void onCreate(SQLiteDatabase dtb){
        //Here it will not create anything
    }
    /**
     * Opens and then closes the connection. Save calls it after setCards so that nothing is held
     * open while the shell copies the file.
     */
    void destroy() {
        SQLiteDatabase db = this.getReadableDatabase();
        db.close();
    }
    public void setCards(String projson) {
        SQLiteDatabase db = this.getReadableDatabase();
        String quer = "UPDATE card_datas SET data=? WHERE position = 0";
        // The JSON is passed as a bound argument, so any quotes inside it need no escaping.
        db.execSQL(quer, new Object[]{projson});
        db.close();
    }

    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    //Getter
    public String getCards() {
        SQLiteDatabase db = this.getReadableDatabase();
        String quer = "SELECT data FROM card_datas WHERE position = 0";
        Cursor cursor = db.rawQuery(quer, null);
        // If no row has position 0, moveToFirst returns false and the getString below throws.
        cursor.moveToFirst();
        String ans = cursor.getString(0);
        cursor.close();
        db.close();
        return ans;
    }
}
