/*
 * Wraps an SQLite file "binu.db" with one table, usage, that holds queued JSON text records under
 * an auto-assigned id. saveUsage appends one record. readUsage returns every record in query order
 * and can delete each row as it is read, which drains the queue. A schema version change drops the
 * table, so any stored records are lost.
 */
package app.session.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class UsageDatabase extends SQLiteOpenHelper {
    public UsageDatabase(Context context) {
        super(context, "binu.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "id integer primary key" is SQLite's rowid alias, so ids are assigned automatically on
        // insert.
        db.execSQL("create table usage (id integer primary key, data text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS usage");
        onCreate(db);
    }

    public boolean saveUsage(String jsonRecord) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("data", jsonRecord);
        db.insert("usage", null, contentValues);
        // Returns true whatever insert reports.
        return true;
    }

    public ArrayList<String> readUsage(boolean deleteOnRead) {
        ArrayList<String> list = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from usage", null);
        // On an empty table the cursor is already after the last row, so the loop is skipped and
        // an empty list is returned.
        res.moveToFirst();

        while (!res.isAfterLast()) {
            list.add(res.getString(res.getColumnIndex("data")));
            if (deleteOnRead) {
                int id = res.getInt(res.getColumnIndex("id"));
                // Rows are deleted one at a time by id as they are read, so only rows already read
                // are removed.
                this.getWritableDatabase().delete("usage", "id = ? ", new String[]{Integer.toString(id)});
            }
            res.moveToNext();
        }

        res.close();

        return list;
    }
}
