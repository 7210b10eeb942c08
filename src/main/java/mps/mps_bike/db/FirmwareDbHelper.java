/*
 * Opens a second SQLite file holding one row per online firmware package: its type, version string
 * and download link. One shared instance is kept, built from the application context. Any schema
 * upgrade drops the table with its rows and recreates it empty.
 */
package mps.mps_bike.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class FirmwareDbHelper extends SQLiteOpenHelper{

    static final String DB_NAME = "mpsdata.db";
    static final String TABLE_FW_ONLINE = "pack_fw_online";
    static final String FW_ID = "_id";
    static final String FW_TYPE = "type";
    static final String FW_VERSION = "version";
    static final String FW_LINK = "link";

    private static FirmwareDbHelper instance;

    private FirmwareDbHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    /**
     * Synchronized so two first calls cannot build two helpers.
     */
    public synchronized static FirmwareDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FirmwareDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The column order _id, type, version, link matters, because FirmwareManager.findFirmware
     * reads its full-row cursor by indexes 1 to 3.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_FW_ONLINE + " (" +
                FW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                FW_TYPE + " TEXT NOT NULL, " +
                FW_VERSION + " TEXT NOT NULL, " +
                FW_LINK + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FW_ONLINE);
        onCreate(db);
    }
}
