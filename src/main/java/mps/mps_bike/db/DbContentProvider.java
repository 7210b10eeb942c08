/*
 * Serves activity records and day records from one SQLite file through a ContentProvider.
 * UriMatcher codes choose the table for most URIs. Anything unmatched goes to tableFor, which
 * accepts only the two bare table paths, so the plain dayrecord URI works only through that
 * fallback. Every operation first asks the shared DatabaseHelper for a database, so the file is
 * created or opened on the first call. Writes notify the resolver so that cursors registered in
 * query can reload.
 */
package mps.mps_bike.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class DbContentProvider extends ContentProvider {

    private static final String TAG = "DbContentProvider";
    public static final String AUTHORITY = "mps.mps_bike.db.DbContentProvider";

    /**
     * Codes returned by uriMatcher. delete handles only the list code by name, and the bare
     * dayrecord path has no code at all.
     */
    private static final int CODE_ACTIVE_RECORDS = 600;
    private static final int CODE_ACTIVE_RECORDS_ITEM = 700;
    private static final int CODE_DAY_RECORDS_ITEM = 800;

    // MIME types
    private static final String MIME_DIR_PREFIX = "vnd.android.cursor.dir/vnd.android";
    private static final String MIME_ITEM_PREFIX = "vnd.android.cursor.item/vnd.android";

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        uriMatcher.addURI(AUTHORITY, "activerecord", CODE_ACTIVE_RECORDS);
        uriMatcher.addURI(AUTHORITY, "activerecord_item", CODE_ACTIVE_RECORDS_ITEM);
        uriMatcher.addURI(AUTHORITY, "dayrecord_item", CODE_DAY_RECORDS_ITEM);
    }

    /**
     * Built in onCreate. SQLiteOpenHelper caches the database it opens, so the repeated
     * getReadableDatabase and getWritableDatabase calls reuse one open database.
     */
    private DatabaseHelper dbHelper;
    /**
     * Reassigned at the start of query, insert, update and delete before any use, so no method
     * relies on a value left by an earlier call.
     */
    private SQLiteDatabase database;

    // Database version
    private int dbVersion = DatabaseHelper.DATABASE_VERSION_1;


    /**
     * A non-static inner class, because its constructor reads the provider's dbVersion field; it
     * can only be created from a provider instance, as onCreate does.
     */
    protected final class DatabaseHelper extends SQLiteOpenHelper{

        public static final String DATABASE_NAME = "btdata.db";
        /**
         * Reaches SQLiteOpenHelper through dbVersion. onCreate runs for a new file, and onUpgrade
         * runs when the stored version is lower than the requested one.
         */
        private static final int DATABASE_VERSION_1 = 1;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Locks on the helper object itself while both tables are created.
            synchronized (this) {
                createTables(db);
            }
        }

        /**
         * Neither table declares a key, so rows are addressed by SQLite's implicit rowid. That
         * rowid is what insert returns and what the provider appends to the item URI. IF NOT
         * EXISTS lets this rerun on an existing file, which onUpgrade's else branch relies on.
         */
        private void createTables(SQLiteDatabase db) {
            StringBuilder strBuilder = new StringBuilder();
            // Every column is NOT NULL, so a ContentValues missing any of the eight columns, or
            // holding a null, makes SQLiteDatabase.insert return -1.
            strBuilder.append("CREATE TABLE IF NOT EXISTS ").append(DbContract.Records.ACTIVE_RECORDS)
                    .append(" (").append(DbContract.Records.Columns.EPOCH_TIME).append(" BIGINT NOT NULL, ")
                    .append(DbContract.Records.Columns.ACTIVE_TIME).append(" BIGINT NOT NULL, ")
                    .append(DbContract.Records.Columns.TOTAL_DISTANCE).append(" REAL NOT NULL, ")
                    .append(DbContract.Records.Columns.AVERAGE_SPEED).append(" REAL NOT NULL, ")
                    .append(DbContract.Records.Columns.MAX_SPEED).append(" REAL NOT NULL, ")
                    .append(DbContract.Records.Columns.CALORIES).append(" INT NOT NULL, ")
                    .append(DbContract.Records.Columns.POWER_USAGE).append(" INT NOT NULL, ")
                    .append(DbContract.Records.Columns.PATH_SEGMENTS).append(" TEXT NOT NULL").append(");");
            db.execSQL(strBuilder.toString());

            // create day records table
            strBuilder.setLength(0);
            // The setLength(0) above empties the builder, so this statement does not carry the
            // first one's text.
            strBuilder.append("CREATE TABLE IF NOT EXISTS ").append(DbContract.Records.DAY_RECORDS)
                    .append(" (").append(DbContract.Records.Columns.EPOCH_TIME).append(" BIGINT NOT NULL, ")
                    .append(DbContract.Records.Columns.TOTAL_DISTANCE).append(" REAL NOT NULL, ")
                    .append(DbContract.Records.Columns.ACTIVITY_COUNTS).append(" INT NOT NULL").append("); ");
            db.execSQL(strBuilder.toString());

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Keeps the existing tables and rows as they are. Without this override,
            // SQLiteOpenHelper's default onDowngrade throws.
            Log.w(TAG, "onDowngrade do nothing from version " + oldVersion + " to " + newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + " with exsiting data.");
            // Only a target version of 4 takes the step-by-step path. Any other target drops
            // newMemorandum and reruns onCreate, whose IF NOT EXISTS leaves the two record tables
            // and their rows in place.
            if (4 == newVersion)
            {
                switch (oldVersion)
                {
                    // From version 1, both ALTER TABLE statements run inside one transaction and
                    // are committed together.
                    case 1:
                    {
                        db.beginTransaction();
                        final String TABLE_NAME = "newMemorandum";
                        final String REMINDER = "reminder";
                        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + REMINDER + " integer DEFAULT 0");
                        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN type VARCHAR");
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        return;
                    }
                    // Starting from 2 or 3, nothing changes on the way to 4.
                    case 2:
                    case 3:
                        return;
                    // Any other starting version aborts the upgrade with an exception instead of
                    // touching the schema.
                    default:
                        throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
                }
            } else {
                db.execSQL("DROP TABLE IF EXISTS newMemorandum");
                onCreate(db);
            }
        }

    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; no database file is opened until the first query or write.
        dbHelper = new DatabaseHelper(getContext());
        return false;
    }

    /**
     * Fallback routing for URIs the matcher does not handle: the first path segment must be
     * exactly activerecord or dayrecord. For example, .../dayrecord returns dayrecord, while
     * .../dayrecord_item reaching here throws. A URI with no path segment fails inside get(0)
     * before the check.
     */
    private static String tableFor(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (DbContract.Records.ACTIVE_RECORDS.equals(table)
                || DbContract.Records.DAY_RECORDS.equals(table)) {
            return table;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Opened before the branch because both the builder query and the fallback query use it.
        database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // The three matched codes go through SQLiteQueryBuilder with a projection map. Every other
        // URI, in practice the dayrecord list path, goes to tableFor and is queried directly.
        if (uriMatcher.match(uri) == CODE_ACTIVE_RECORDS
                || uriMatcher.match(uri) == CODE_ACTIVE_RECORDS_ITEM
                || uriMatcher.match(uri) == CODE_DAY_RECORDS_ITEM)
        {
            switch(uriMatcher.match(uri))
            {
                case CODE_ACTIVE_RECORDS:
                // The list and item URIs read the same table; the URI does not narrow the rows,
                // only selection does.
                case CODE_ACTIVE_RECORDS_ITEM:
                {
                    // SQL SELECT ... FROM A ...
                    queryBuilder.setTables(DbContract.Records.ACTIVE_RECORDS);
                    // SQL SELECT statement
                    queryBuilder.setProjectionMap(DbContract.activeRecordProjection);
                    break;
                }
                // Each projection map lists every column under its own name, so requested columns
                // keep their names. With a null projection, the builder selects every mapped
                // column.
                case CODE_DAY_RECORDS_ITEM:
                {
                    // SQL SELECT ... FROM A ...
                    queryBuilder.setTables(DbContract.Records.DAY_RECORDS);
                    // SQL SELECT statement
                    queryBuilder.setProjectionMap(DbContract.dayRecordProjection);
                    break;
                }
                default:
                    break;
            }
            // query
            cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            // Ties the cursor to the request URI so notifyChange on it reaches the caller. Cursors
            // from the fallback branch below get no notification URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } else {
            // tableFor throws IllegalArgumentException for unknown paths, so an unknown URI never
            // reaches the database.
            cursor = database.query(tableFor(uri), projection, selection, selectionArgs,
                    null, null, sortOrder);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Both suffixes are the same string, so types differ only by prefix. For example, the list
        // type is vnd.android.cursor.dir/vnd.android.mps.mps_bike.db.activedata. The bare
        // dayrecord URI has no code and throws here.
        switch (uriMatcher.match(uri)){
            case CODE_ACTIVE_RECORDS:
                return MIME_DIR_PREFIX + DbContract.Records.MIME_DIR_SUFFIX;
            case CODE_ACTIVE_RECORDS_ITEM:
                return MIME_ITEM_PREFIX + DbContract.Records.MIME_ITEM_SUFFIX;
            case CODE_DAY_RECORDS_ITEM:
                return MIME_ITEM_PREFIX + DbContract.Records.MIME_ITEM_SUFFIX;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Open the database
        database = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, so the rowId > 0 check below treats a
        // failure as no row.
        long rowId = 0;
        Uri itemUri = null;

        switch (uriMatcher.match(uri)){
            case CODE_ACTIVE_RECORDS_ITEM:
                rowId = database.insert(DbContract.Records.ACTIVE_RECORDS, null, contentValues);
                itemUri = DbContract.Records.activeRecordItemUri;
                break;
            case CODE_DAY_RECORDS_ITEM:
                rowId = database.insert(DbContract.Records.DAY_RECORDS, null, contentValues);
                itemUri = DbContract.Records.dayRecordItemUri;
                break;
            default:
                // The activerecord list URI and the unmatched dayrecord URI fall back to tableFor,
                // and the new row's URI is built on the request URI itself.
                rowId = database.insert(tableFor(uri), null, contentValues);
                itemUri = uri;
                break;
        }
        if (rowId > 0)
        {
            // URI of the inserted row
            Uri rowUri = ContentUris.withAppendedId(itemUri, rowId);
            // notify resolver, and the list URI that cursors of active records watch
            getContext().getContentResolver().notifyChange(rowUri, null);
            // An identity comparison is enough here, because itemUri holds that very static object
            // only when the active-record item case ran. Only then are observers of the list URI
            // also told.
            if (itemUri == DbContract.Records.activeRecordItemUri)
                getContext().getContentResolver().notifyChange(DbContract.Records.activeRecordUri, null);

            return rowUri;
        }

        // Null tells the caller the insert failed; nothing is notified.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // Open the database
        database = dbHelper.getWritableDatabase();
        int count = 0;
        // The item URIs have their own cases; other URIs reach tableFor.
        switch (uriMatcher.match(uri)){
            case CODE_ACTIVE_RECORDS_ITEM:
                count = database.update(DbContract.Records.ACTIVE_RECORDS, contentValues, selection, selectionArgs);
                break;
            case CODE_DAY_RECORDS_ITEM:
                count = database.update(DbContract.Records.DAY_RECORDS, contentValues, selection, selectionArgs);
                break;
            default:
                count = database.update(tableFor(uri), contentValues, selection, selectionArgs);
                break;
        }
        // Observers are notified only when a row changed. For example, updateDayRecord for a day
        // not yet stored gets 0 and nothing is sent.
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Open the database and perform deletion
        database = dbHelper.getWritableDatabase();

        // Only the active-record list URI has its own case. The default sends every other URI to
        // tableFor, which accepts dayrecord and throws for both item URIs.
        int count = 0;
        // The notification is sent for the given URI even when nothing was removed.
        switch (uriMatcher.match(uri)){
            case CODE_ACTIVE_RECORDS:
                count = database.delete(DbContract.Records.ACTIVE_RECORDS, selection, selectionArgs);
                break;
            default:
                count = database.delete(tableFor(uri), selection, selectionArgs);
        }

        // Notify resolver
        getContext().getContentResolver().notifyChange(uri, null);
        // The number of rows SQLiteDatabase.delete removed; a null selection removes every row of
        // the table.
        return count;
    }
}
