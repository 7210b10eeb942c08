/*
 * Exercises the records ContentProvider through the app's ContentResolver, both through the
 * DbContract.Records helpers and through raw URIs under DbContentProvider's authority. The first
 * test covers insert, query, update and delete of active and day records. It also checks the MIME
 * types and the fallback that maps a URI's first path segment to a table. The second test shows
 * that rows with negative times are not stored by the helpers, and that fallback updates and
 * deletes still report their row counts.
 */
package mps.mps_bike.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mps.mps_bike.db.DbContract.Records;

/** The records provider as other callers reach it: the manifest's DbContentProvider behind a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class RecordsProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private static final String ROOT = "content://" + DbContentProvider.AUTHORITY + "/";

    /**
     * Reads the row count and closes the cursor in every case, so the assertions leave no cursor
     * open.
     */
    private static int count(Cursor cursor) {
        try (Cursor c = cursor) {
            return c.getCount();
        }
    }

    @Test
    public void recordsAreStoredQueriedUpdatedAndDeleted() {
        Records.insertActiveRecord(context, 2000, 600, 5.5f, 20f, 31f, 120, 40, "abc");
        Records.insertActiveRecord(context, 1000, 300, 2.5f, 18f, 25f, 60, 20, "xyz");
        // The record at 2000 was inserted first, but the first record is the one at 1000, so the
        // order is by time, not by insertion. The cursor is read without moveToFirst, so it comes
        // back already positioned.
        try (Cursor first = Records.getFirstActiveRecord(context)) {
            assertArrayEquals(new String[] {"epochtime", "activetime", "distance", "calories", "avgspeed",
                    "maxspeed", "powerusage", "path"}, first.getColumnNames());
            assertEquals(1000, first.getLong(0));
            assertEquals("xyz", first.getString(first.getColumnIndex("path")));
        }
        // A projection that names anything but a known column, such as an SQL function, is refused
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(Records.activeRecordUri,
                new String[] {"epochtime", "sqlite_version()"}, null, null, null));

        Records.insertDayRecord(context, 86400000L, 8f, 2);
        assertEquals(1, Records.updateDayRecord(context, 86400000L, 10.5f, 3));
        try (Cursor day = Records.getDayRecord(context, 86400000L)) {
            assertEquals(10.5f, day.getFloat(day.getColumnIndex("distance")), 0);
            assertEquals(3, day.getInt(day.getColumnIndex("activitycounts")));
        }
        // A day with no row gives null rather than an empty cursor.
        assertNull(Records.getDayRecord(context, 1));
        // Deletes by epochtime and returns the number of rows removed, here the single row at
        // 1000.
        assertEquals(1, Records.deleteActiveRecord(context, 1000));
        try (Cursor first = Records.getFirstActiveRecord(context)) {
            assertEquals(2000, first.getLong(0));
        }

        String dir = "vnd.android.cursor.dir/vnd.android.mps.mps_bike.db.activedata";
        String item = "vnd.android.cursor.item/vnd.android.mps.mps_bike.db.activedata";
        assertEquals(dir, resolver.getType(Records.activeRecordUri));
        assertEquals(item, resolver.getType(Records.activeRecordItemUri));
        // Day records share the activedata item type.
        assertEquals(item, resolver.getType(Records.dayRecordItemUri));

        // fallback by table name: any other URI whose first segment is a table
        ContentValues values = new ContentValues();
        values.put("epochtime", 172800000L);
        values.put("distance", 1f);
        values.put("activitycounts", 1);
        // Inserting at the bare table URI returns that URI with the new row id, which is 2 because
        // one day row already exists.
        assertEquals(Uri.parse(ROOT + "dayrecord/2"), resolver.insert(Uri.parse(ROOT + "dayrecord"), values));
        // The fallback ignores the second segment, "any", so both day rows come back.
        assertEquals(2, count(resolver.query(Uri.parse(ROOT + "dayrecord/any"), null, null, null, null)));
        values.put("activitycounts", 5);
        assertEquals(1, resolver.update(Uri.parse(ROOT + "dayrecord"), values, "epochtime=?",
                new String[] {"172800000"}));
        Uri unknown = Uri.parse(ROOT + "users");
        // A first segment that names no table fails for every operation, getType included.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, values));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
    }

    @Test
    public void negativeTimesAreDroppedAndFallbackBranchesKeepTheirResults() {
        // Neither -1 nor a negative day is stored through the helpers, so the queries below see no
        // rows.
        Records.insertActiveRecord(context, -1, 600, 5.5f, 20f, 31f, 120, 40, "abc");
        Records.insertDayRecord(context, -86400000L, 8f, 2);
        assertNull(Records.getFirstActiveRecord(context));
        assertEquals(0, count(resolver.query(Uri.parse(ROOT + "dayrecord"), null, null, null, null)));

        ContentValues values = new ContentValues();
        values.put("epochtime", -86400000L);
        values.put("distance", 8f);
        values.put("activitycounts", 2);
        // Inserted through the day item URI, the negative day is stored. The helper's update
        // reports 0 rows for it, while its delete removes 1 and leaves the table empty.
        resolver.insert(Records.dayRecordItemUri, values);
        assertEquals(0, Records.updateDayRecord(context, -86400000L, 1f, 1));
        assertEquals(1, Records.deleteDayRecord(context, -86400000L));
        assertEquals(0, count(resolver.query(Uri.parse(ROOT + "dayrecord"), null, null, null, null)));

        Records.insertActiveRecord(context, 1000, 300, 2.5f, 18f, 25f, 60, 20, "xyz");
        values.clear();
        values.put("distance", 9f);
        // An update on the item URI with no selection changes the one active row and reports 1.
        assertEquals(1, resolver.update(Records.activeRecordItemUri, values, null, null));
    }
}
