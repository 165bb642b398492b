/*
 * Opens the app's SQLite database. It creates an inverter table and a table of per-inverter
 * readings on first use, and rebuilds both when the schema version rises.
 */
package com.brivivia.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_INVERTERS = Constants.DB_TABLE_INVERTERS;
    public static final String TABLE_INVERTERS_DATA = Constants.DB_TABLE_INVERTERS_DATA;

    /**
     * _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases SQLite's rowid, and the
     * highest id can be handed out again once its row is deleted; the two file flags default to
     * the text '0'.
     */
    private static final String CREATE_TABLE_INVERTERS = "create table " + TABLE_INVERTERS + "("
            + "_id INTEGER PRIMARY KEY, "
            + "inverter_name TEXT, "
            + "inverter_device_id TEXT, "
            + "inverter_ip TEXT, "
            + "inverter_conn_status TEXT, "
            + "inverter_conn_time TEXT, "
            + "inverter_status TEXT, "
            + "IS_FILE_DOWNLOADED TEXT DEFAULT '0', "
            + "IS_FILE_UPLOADED TEXT DEFAULT '0', "
            + "FILE_UPLOADED_DATE TEXT, "
            + "FILE_DOWNLOADED_DATE TEXT);";

    /**
     * AUTOINCREMENT keeps the ids of deleted readings from being reused; inverter_id is plain TEXT
     * with no foreign key, so readings remain after their inverter row is deleted.
     */
    private static final String CREATE_TABLE_INVERTERS_DATA = "create table " + TABLE_INVERTERS_DATA + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "inverter_id TEXT, "
            + "acc_id TEXT, "
            + "value TEXT, "
            + "created_date TEXT, "
            + "inverter_ip TEXT);";

    public DatabaseHelper(Context context) {
        super(context, Constants.DB_NAME, null, Constants.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_INVERTERS);
        db.execSQL(CREATE_TABLE_INVERTERS_DATA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops both tables, with all their rows, before recreating them;
        // nothing is migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INVERTERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INVERTERS_DATA);
        onCreate(db);
    }
}
