/*
 * Client-side helpers that write, read, update and delete activity and day records through the
 * ContentResolver. Alongside them sit the URIs, table names, column names and projection maps
 * shared with DbContentProvider. Inserts and day updates use the item URIs, deletes use the list
 * URIs, and day-record lookups, updates and all deletes key on the epoch time column. The two read
 * helpers return a cursor already on its first row, or null, and the caller must close it.
 */
package mps.mps_bike.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class DbContract {
    /**
     * Identity projection maps handed to SQLiteQueryBuilder for matched URIs. Building them reads
     * the column arrays in Records, which Records' own static initialization fills first.
     */
    public static final ProjectionMap activeRecordProjection = ProjectionMap.newBuilder()
            .addColumns(Records.activeRecordColumns)
            .build();

    public static final ProjectionMap dayRecordProjection = ProjectionMap.newBuilder()
            .addColumns(Records.dayRecordColumns)
            .build();

    public static final class Records {
        /**
         * Deletes every active record whose epoch time equals the argument and returns the
         * provider's count. The long travels as a string argument, and the column's integer
         * affinity turns '1500' back into 1500 for the comparison.
         */
        public static int deleteActiveRecord(Context context, long epochTime) {
            ContentResolver resolver = context.getContentResolver();

            return resolver.delete(activeRecordUri, Columns.EPOCH_TIME + "=?",
                    new String[]{epochTime + ""});
        }

        /**
         * The plain dayrecord URI has no match code; the provider's fallback deletes the rows and
         * returns their count.
         */
        public static int deleteDayRecord(Context context, long epochTime) {
            ContentResolver resolver = context.getContentResolver();

            return resolver.delete(dayRecordUri, Columns.EPOCH_TIME + "=?",
                    new String[]{epochTime + ""});
        }

        /**
         * Sorting by epoch time ascending puts the earliest record first, and the cursor is
         * returned on that row. With no rows, the cursor is closed here and null is returned.
         * Column indexes follow activeRecordColumns rather than the table order, so calories is
         * index 3 and average speed index 4.
         */
        public static Cursor getFirstActiveRecord(Context context) {
            ContentResolver resolver = context.getContentResolver();

            Cursor cursor = resolver.query(activeRecordUri,
                    activeRecordColumns,
                    null,
                    null,
                    Columns.EPOCH_TIME + " ASC");

            if (cursor != null) {
                if (cursor.getCount() != 0)
                {
                    if (cursor.moveToFirst()) {
                        return cursor;
                    }
                }
                cursor.close();
            }
            return null;
        }

        public static Cursor getDayRecord(Context context, long epochTime) {
            ContentResolver resolver = context.getContentResolver();

            // The epoch time is put into the selection as a quoted literal instead of a bound
            // argument. The column's integer affinity still compares it as a number.
            Cursor cursor = resolver.query(dayRecordItemUri,
                    dayRecordColumns,
                    Columns.EPOCH_TIME + " = '" + epochTime + "'",
                    null,
                    null);

            if (cursor != null) {
                if (cursor.getCount() >0)
                {
                    if (cursor.moveToFirst()) {
                        return cursor;
                    }
                }
                cursor.close();
            }
            return null;
        }

        /**
         * Negative epoch times are dropped without a call. A null path breaks the NOT NULL column,
         * so the provider returns null, which this method ignores.
         */
        public static void insertActiveRecord(Context context, long epochTime, long activeTime,
                                              float totalDistance, float averageSpeed, float maxSpeed,
                                              int calories, int powerUsage, String path) {
            if (epochTime < 0)
            {
                return;
            }

            ContentValues contentValues = new ContentValues();

            contentValues.put(DbContract.Records.Columns.EPOCH_TIME, epochTime);
            contentValues.put(DbContract.Records.Columns.ACTIVE_TIME, activeTime);
            contentValues.put(DbContract.Records.Columns.TOTAL_DISTANCE, totalDistance);
            contentValues.put(DbContract.Records.Columns.AVERAGE_SPEED, averageSpeed);
            contentValues.put(DbContract.Records.Columns.MAX_SPEED, maxSpeed);
            contentValues.put(DbContract.Records.Columns.CALORIES, calories);
            contentValues.put(DbContract.Records.Columns.POWER_USAGE, powerUsage);
            contentValues.put(DbContract.Records.Columns.PATH_SEGMENTS, path);

            ContentResolver resolver = context.getContentResolver();
            resolver.insert(activeRecordItemUri, contentValues);
        }

        /**
         * Uses the same guard as insertActiveRecord. Inserting the same epoch time twice stores
         * two rows, since the table has no unique key.
         */
        public static void insertDayRecord(Context context, long epochTime, float totalDistance,
                                           int activityCounts) {
            if (epochTime < 0)
            {
                return;
            }

            ContentValues contentValues = new ContentValues();

            contentValues.put(DbContract.Records.Columns.EPOCH_TIME, epochTime);
            contentValues.put(DbContract.Records.Columns.TOTAL_DISTANCE, totalDistance);
            contentValues.put(DbContract.Records.Columns.ACTIVITY_COUNTS, activityCounts);

            ContentResolver resolver = context.getContentResolver();
            resolver.insert(dayRecordItemUri, contentValues);
        }

        /**
         * Overwrites distance and activity count on rows with this epoch time and returns how many
         * changed. For a negative time it returns 0 without calling the provider.
         */
        public static int updateDayRecord(Context context, long epochTime, float totalDistance,
                                           int activityCounts) {
            if (epochTime < 0)
            {
                return 0;
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put(DbContract.Records.Columns.TOTAL_DISTANCE, totalDistance);
            contentValues.put(DbContract.Records.Columns.ACTIVITY_COUNTS, activityCounts);

            ContentResolver resolver = context.getContentResolver();
            return resolver.update(dayRecordItemUri, contentValues, Columns.EPOCH_TIME + "=?",
                    new String[]{epochTime + ""});
        }

        public static final Uri activeRecordUri = Uri.parse("content://" +
                DbContentProvider.AUTHORITY + "/" + DbContract.Records.ACTIVE_RECORDS);
        public static final Uri activeRecordItemUri = Uri.parse("content://" +
                DbContentProvider.AUTHORITY + "/" + DbContract.Records.ACTIVE_RECORDS_ITEM);

        /**
         * The bare dayrecord path has no match code, so only the provider's tableFor fallback
         * accepts it.
         */
        public static final Uri dayRecordUri = Uri.parse("content://" +
                DbContentProvider.AUTHORITY + "/" + DbContract.Records.DAY_RECORDS);
        public static final Uri dayRecordItemUri = Uri.parse("content://" +
                DbContentProvider.AUTHORITY + "/" + DbContract.Records.DAY_RECORDS_ITEM);

        /**
         * The list paths double as table names, while the _item paths exist only in URIs.
         */
        static final String ACTIVE_RECORDS = "activerecord";
        static final String DAY_RECORDS = "dayrecord";
        static final String ACTIVE_RECORDS_ITEM = "activerecord_item";
        static final String DAY_RECORDS_ITEM = "dayrecord_item";

        /**
         * Both suffixes are identical, so item and list types differ only by the provider's
         * prefix.
         */
        static final String MIME_DIR_SUFFIX = ".mps.mps_bike.db.activedata";
        static final String MIME_ITEM_SUFFIX = ".mps.mps_bike.db.activedata";

        static final class Columns {

            // Columns
            public static final String EPOCH_TIME = "epochtime";
            public static final String ACTIVE_TIME = "activetime";
            public static final String TOTAL_DISTANCE = "distance";
            public static final String AVERAGE_SPEED = "avgspeed";
            public static final String MAX_SPEED = "maxspeed";
            public static final String CALORIES = "calories";
            public static final String POWER_USAGE = "powerusage";
            public static final String PATH_SEGMENTS = "path";
            public static final String ACTIVITY_COUNTS = "activitycounts";
        }

        /**
         * This order sets the cursor's column indexes in getFirstActiveRecord and differs from the
         * CREATE TABLE order.
         */
        private static final String[] activeRecordColumns = {
                DbContract.Records.Columns.EPOCH_TIME,
                DbContract.Records.Columns.ACTIVE_TIME,
                DbContract.Records.Columns.TOTAL_DISTANCE,
                DbContract.Records.Columns.CALORIES,
                DbContract.Records.Columns.AVERAGE_SPEED,
                DbContract.Records.Columns.MAX_SPEED,
                DbContract.Records.Columns.POWER_USAGE,
                DbContract.Records.Columns.PATH_SEGMENTS};
        /**
         * Sets getDayRecord's cursor indexes: epoch time 0, distance 1, activity counts 2.
         */
        private static final String[] dayRecordColumns = {
                DbContract.Records.Columns.EPOCH_TIME,
                DbContract.Records.Columns.TOTAL_DISTANCE,
                DbContract.Records.Columns.ACTIVITY_COUNTS};

    }

}
