/*
 * Wraps the app's SQLite database for inverters and their readings, with inserts, queries, updates
 * and deletes on an inverters table and an inverter data table. open() must be called first, since
 * it creates the DatabaseHelper and the writable database every other method uses; close()
 * releases it. Queries return cursors already moved to their first row, and callers read and close
 * them. Readings are keyed by inverter_id and acc_id, and two methods work only with the row that
 * has the highest _id per key.
 */
package com.brivivia.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {

    /**
     * Both stay null until open(); any data method called before it throws a NullPointerException.
     */
    private DatabaseHelper dbHelper;

    private Context context;

    private SQLiteDatabase database;

    public DBManager(Context c) {
        context = c;
    }

    /**
     * Each call builds a new helper; returning this allows new DBManager(c).open() in one
     * expression.
     */
    public DBManager open() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Stores the row with the caller's _id. SQLiteDatabase.insert returns -1 on a failed insert,
     * and that result is dropped here.
     */
    public void insertInverter(String _id, String inverter_name, String inverter_device_id) {
        ContentValues contentValue = new ContentValues();
        contentValue.put("_id", _id);
        contentValue.put("inverter_name", inverter_name);
        contentValue.put("inverter_device_id", inverter_device_id);
        database.insert(DatabaseHelper.TABLE_INVERTERS, null, contentValue);
    }

    /**
     * Leaves _id out of the row, so the table supplies it.
     */
    public void insertInverter(String inverter_name, String inverter_device_id) {
        ContentValues contentValue = new ContentValues();
        contentValue.put("inverter_name", inverter_name);
        contentValue.put("inverter_device_id", inverter_device_id);
        database.insert(DatabaseHelper.TABLE_INVERTERS, null, contentValue);
    }

    /**
     * Each call appends one reading. Older readings for the same inverter and acc_id stay until
     * deleteInvertersLimitedData runs.
     */
    public void insertInverterData(String inverter_id, String acc_id, String value, String created_date) {
        ContentValues contentValue = new ContentValues();
        contentValue.put("inverter_id", inverter_id);
        contentValue.put("acc_id", acc_id);
        contentValue.put("value", value);
        contentValue.put("created_date", created_date);
        database.insert(DatabaseHelper.TABLE_INVERTERS_DATA, null, contentValue);
    }

    public Cursor fetchAllInvertersData() {
        String[] columns = new String[]{"_id", "inverter_id",
                "acc_id", "value",
                "created_date"};
        Cursor cursor = database.query(DatabaseHelper.TABLE_INVERTERS_DATA, columns, null, null, null, null,
                null);
        if (cursor != null) {
            // moveToFirst returns false on an empty result and leaves the cursor before any row,
            // so callers should check the row count before reading.
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns, for one inverter, the row with the highest _id in each acc_id group. With rows _id
     * 4 and 9 for acc_id 2 and _id 6 for acc_id 3, rows 9 and 6 come back.
     */
    public Cursor fetchSingleInverterDataLatest(String inverter_id) {
        String query = "select * from " + Constants.DB_TABLE_INVERTERS_DATA + " where inverter_id=" + inverter_id +
                " and _id in (Select MAX(_id) from " + Constants.DB_TABLE_INVERTERS_DATA +
                " where inverter_id=" + inverter_id + " group by acc_id)";

        Cursor cursor = database.rawQuery(query, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Across all inverters, deletes every reading except the one with the highest _id per
     * inverter_id and acc_id pair. With _id 5 and 9 for inverter 1, acc_id 3, row 5 is removed.
     */
    public void deleteInvertersLimitedData() {
        database.execSQL("DELETE FROM " + Constants.DB_TABLE_INVERTERS_DATA + " where _id NOT IN (select _id from " +
                Constants.DB_TABLE_INVERTERS_DATA + " where _id in (Select MAX(_id) from " + Constants.DB_TABLE_INVERTERS_DATA + "  group by inverter_id, acc_id))");
    }

    /**
     * Empties the data table; the inverter rows are kept.
     */
    public void deleteInvertersData() {
        database.delete(DatabaseHelper.TABLE_INVERTERS_DATA, null, null);
    }

    /**
     * Returns at most 500 readings, newest created_date first; the order follows how SQLite
     * compares the stored created_date values.
     */
    public Cursor fetchInvertersDataByLimit() {
        String[] columns = new String[]{"_id", "inverter_id",
                "acc_id", "value",
                "created_date"};
        Cursor cursor = database.query(DatabaseHelper.TABLE_INVERTERS_DATA, columns, null, null, null, null,
                "created_date DESC", "500");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns all readings of one inverter, in table order.
     */
    public Cursor fetchInverterData(String inverter_id) {
        String[] columns = new String[]{"_id", "inverter_id", "acc_id",
                "value", "created_date", "inverter_ip"};
        Cursor cursor = database.query(DatabaseHelper.TABLE_INVERTERS_DATA, columns, "inverter_id = " + inverter_id, null, null, null,
                null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns only the newest reading, by created_date, for one inverter and acc_id pair.
     */
    public Cursor fetchInverterData(String inverter_id, String acc_id) {
        String[] columns = new String[]{"_id", "inverter_id", "acc_id",
                "value", "created_date"};
        Cursor cursor = database.query(DatabaseHelper.TABLE_INVERTERS_DATA, columns, "inverter_id = " + inverter_id + " and acc_id=" + acc_id, null, null, null,
                "created_date DESC", "1");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor fetchInverter(String id) {
        String[] columns = new String[]{"_id",
                "inverter_name", "inverter_device_id",
                "inverter_ip"};
        Cursor cursor = database.query(DatabaseHelper.TABLE_INVERTERS, columns,
                "_id = " + id, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns every inverter with its file sync flags and dates, in table order.
     */
    public Cursor fetchInverters() {
        String[] columns = new String[]{"_id",
                "inverter_name", "inverter_device_id",
                "inverter_ip", "IS_FILE_DOWNLOADED",
                "IS_FILE_UPLOADED",
                "FILE_UPLOADED_DATE",
                "FILE_DOWNLOADED_DATE"};
        Cursor cursor = database.query(DatabaseHelper.TABLE_INVERTERS, columns,
                null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Runs two updates. The first sets name and device id on row _id, and its row count is
     * returned. The second makes the part of device_id after the dot the _id of each row holding
     * that device id: for 0000123.00000045 the _id becomes 45. A device_id without a dot throws
     * after the first update is already written.
     */
    public int updateInverter(long _id, String title, String device_id) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("inverter_name", title);
        contentValues.put("inverter_device_id", device_id);
        int i = database.update(DatabaseHelper.TABLE_INVERTERS, contentValues, "_id = " + _id, null);
        // the record id becomes the part of the device id after the dot
        contentValues.put("_id", Integer.valueOf(device_id.split("\\.")[1]));
        // Only _id is left in the values, so the second update changes no other column.
        contentValues.remove("inverter_device_id");
        contentValues.remove("inverter_name");
        database.update(DatabaseHelper.TABLE_INVERTERS, contentValues, "inverter_device_id = ?", new String[]{device_id});
        return i;
    }

    /**
     * Sets connection status, IP and time on one inverter row and returns how many rows changed, 0
     * if no row has that _id.
     */
    public int updateInverterDeviceStatusBySlaveId(String _id, String inverter_connection_status, String inverter_connection_time, String inverter_ip) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("inverter_conn_status", inverter_connection_status);
        contentValues.put("inverter_ip", inverter_ip);
        contentValues.put("inverter_conn_time", inverter_connection_time);
        int i = database.update(DatabaseHelper.TABLE_INVERTERS, contentValues,
                "_id = " + _id, null);

        return i;
    }

    public int updateInverterStatus(String _id, String inverter_status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("inverter_status", inverter_status);
        int i = database.update(DatabaseHelper.TABLE_INVERTERS, contentValues,
                "_id = " + _id, null);

        return i;
    }

    /**
     * Records upload state only; the download fields keep their values.
     */
    public int updateInverterFileUploadDate(int inverter_id, String inverter_is_file_uploaded, String inverter_file_uploaded_date) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("IS_FILE_UPLOADED", inverter_is_file_uploaded);
        contentValues.put("FILE_UPLOADED_DATE", inverter_file_uploaded_date);
        int i = database.update(DatabaseHelper.TABLE_INVERTERS, contentValues,
                "_id = " + inverter_id, null);
        return i;
    }

    /**
     * Writes upload and download state together in a single update.
     */
    public int updateInverterFileDownloadDate(int inverter_id, String inverter_is_file_downloaded, String inverter_is_file_uploaded, String inverter_file_uploaded_date, String inverter_file_downloaded_date) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("IS_FILE_UPLOADED", inverter_is_file_uploaded);
        contentValues.put("FILE_UPLOADED_DATE", inverter_file_uploaded_date);
        contentValues.put("IS_FILE_DOWNLOADED", inverter_is_file_downloaded);
        contentValues.put("FILE_DOWNLOADED_DATE", inverter_file_downloaded_date);
        int i = database.update(DatabaseHelper.TABLE_INVERTERS, contentValues,
                "_id = " + inverter_id, null);
        return i;
    }

    /**
     * Removes only the inverter row; this method does not touch the data table.
     */
    public void deleteInverter(long _id) {
        database.delete(DatabaseHelper.TABLE_INVERTERS, "_id="
                + _id, null);
    }

    /**
     * Closing the helper closes the database opened by open(), so open() must be called again
     * before further use.
     */
    public void close() {
        dbHelper.close();
    }

}
