/*
 * Checks the ride history list against rides written straight into the database through
 * DbContract.Records, with image files for some rides in the data directory. start() builds three
 * rides around yesterday's midnight and opens the list through the main screen's history icon.
 * row() and open() reach rows by adapter position and open their summaries, read through RideTest.
 * The tests read headers, distances, backgrounds and summaries from the rows, and jump through a
 * long list to see headers shown where rows are reached. They also delete rides to check the
 * database, the files and the day totals together.
 */
package mps.mps_bike;

import static mps.mps_bike.AppHost.text;
import static mps.mps_bike.RideTest.summary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.db.DbContract;
import mps.mps_bike.main.MainActivity;

/** The activity list: rides grouped by day, their summaries, and deleting them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {
    /**
     * Set by start() or by the test itself; row() and image() work on this activity's views and
     * data directory.
     */
    private MainActivity a;
    // rides at 23:59 two days ago, and at 00:01 and 00:30 the next day, a day's record each
    private long first, second, third, day1, day2;

    /**
     * Statics are cleared before a test and again after it, so nothing of this setup reaches the
     * next test.
     */
    @Before
    @After
    public void fresh() {
        AppHost.freshProcess();
    }

    /** The app with three stored rides (weight 50 kg each, one hour active at 10.9, 11 and 21 km/h). */
    private void start() throws Exception {
        // Unpaired, so the app does not link and the tests look only at stored data.
        AppHost.pack(false);
        a = AppHost.start().get();
        // Gives the data directory's file system block figures, so storage queries on it return
        // numbers.
        ShadowStatFs.registerStats(a.getDataDirPath(), 100000, 100000, 100000);
        RideTest.offline(a);
        // The midnight of an hour before today's midnight is yesterday's midnight, and day1 is the
        // midnight before that. So first falls at 23:59 on day1, and second and third fall on
        // day2.
        day2 = RideTest.midnight(RideTest.midnight(System.currentTimeMillis()) - 3600000L);
        day1 = RideTest.midnight(day2 - 3600000L);
        first = day2 - 60000;
        second = day2 + 60000;
        third = day2 + 30 * 60000;
        // Six points 0.001 degrees of latitude apart form one encoded path shared by all rides.
        List<LatLng> route = new ArrayList<>();
        for (int i = 0; i < 6; i++) route.add(new LatLng(25 + i * 0.001, 121.5));
        String path = PolyUtil.encode(route);
        // After the 3600 s, the floats read back as distance in km, then average and top speed in
        // km/h, then weight 50 kg and 5 % power used. The summary checks show this: 10 km becomes
        // 6.21 mile and 20 km/h becomes 12.4 mph.
        DbContract.Records.insertActiveRecord(a, first, 3600, 10f, 10.9f, 20f, 50, 5, path);
        DbContract.Records.insertActiveRecord(a, second, 3600, 11f, 11f, 22f, 50, 6, path);
        DbContract.Records.insertActiveRecord(a, third, 3600, 21f, 21f, 30f, 50, 7, path);
        // Day totals match the rides: day1 has 10 km from one ride, and day2 has 32 km from its 11
        // km and 21 km rides.
        DbContract.Records.insertDayRecord(a, day1, 10f, 1);
        DbContract.Records.insertDayRecord(a, day2, 32f, 2);
        // first has only a null.png image, second has both kinds and third has none. The list
        // shows which file it uses, and delete must remove both of second's files.
        image(first + "null.png");
        image(second + ".png");
        image(second + "null.png");
        // Icon 2 opens the history list.
        RideTest.tap(a, 2);
    }

    private File image(String name) throws Exception {
        File f = new File(a.getDataDirPath(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private View row(int position) {
        RecyclerView list = a.findViewById(R.id.history_list);
        // Returns null for a position that is not laid out, so rows are read only where the list
        // shows them.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void open(int position) throws Exception {
        row(position).findViewById(R.id.content).performClick();
        // 300 ms lets the summary open before its views are read.
        AppHost.run(300);
    }

    @Test
    public void listGroupsRidesByDayAndOpensTheirSummaries() throws Exception {
        // unit_switch 1 gives imperial units, hence the miles and mph below; start() leaves
        // preferences as they are.
        RuntimeEnvironment.getApplication().getSharedPreferences("main.MainActivity", 0).edit()
                .putInt("unit_switch", 1).commit();
        start();
        // a header with the day's distance where the day changes, across midnight
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.date_title).getVisibility());
        assertEquals(BikeProtocol.dayHeaderFormat.format(day1), text(row(0), R.id.date));
        // Day1's 10 km is 6.21 mile. Row 1 starts day2, so it carries 32 km, or 19.88 mile, and
        // row 2 on the same day has no header.
        assertEquals("6.21 mile", text(row(0), R.id.acc_distance));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.date_title).getVisibility());
        assertEquals(BikeProtocol.dayHeaderFormat.format(day2), text(row(1), R.id.date));
        assertEquals("19.88 mile", text(row(1), R.id.acc_distance));
        assertEquals(View.GONE, row(2).findViewById(R.id.date_title).getVisibility());
        // each ride's image behind it; a ride without one gets the plain picture
        assertEquals(7, ((BitmapDrawable) row(0).findViewById(R.id.content).getBackground()).getBitmap().getWidth());
        assertEquals(R.drawable.activity_111,
                shadowOf(row(2).findViewById(R.id.content).getBackground()).getCreatedFromResId());

        // calories: 4.0, 6.8 and 10.0 kcal per kg and hour below 11, from 11 and from 21 km/h
        open(0);
        View s = summary(a);
        assertEquals(BikeProtocol.rideTitleFormat.format(first), text(s, R.id.record_title));
        assertEquals("6.21 mile", text(s, R.id.distance_value));
        assertEquals("01:00:00", text(s, R.id.active_time_value));
        assertEquals("5 %", text(s, R.id.power_used_value));
        // Worked through: 4.0 × 50 kg × 1 h gives 200 kcal at 10.9 km/h, while 11 km/h gives 6.8 ×
        // 50 = 340 and 21 km/h gives 10.0 × 50 = 500.
        assertEquals("200 kcal", text(s, R.id.calories_value));
        // 10.9 km/h shows as 6.8 mph and 20 km/h as 12.4 mph.
        assertEquals("6.8 mph", text(s, R.id.avg_speed_value));
        assertEquals("12.4 mph", text(s, R.id.max_speed_value));
        RideTest.leave(a);
        open(1);
        assertEquals("340 kcal", text(summary(a), R.id.calories_value));
        RideTest.leave(a);
        // The third ride had no image, so this file can only come from opening its summary.
        File routeImage = new File(a.getDataDirPath(), third + "null.png");
        assertFalse(routeImage.exists());
        open(2);
        assertEquals("500 kcal", text(summary(a), R.id.calories_value));
        // its saved route is drawn into its image, with no network
        assertTrue(routeImage.exists());
        RideTest.leave(a);
        assertTrue(row(0).isShown());
    }

    @Test
    public void rowsPassedOverByAJumpShowTheirDayWhenReached() throws Exception {
        AppHost.pack(false);
        a = AppHost.start().get();
        // Yesterday's midnight again, so all 40 rides, a minute apart, fall on one day.
        long day = RideTest.midnight(RideTest.midnight(System.currentTimeMillis()) - 3600000L);
        String path = PolyUtil.encode(Arrays.asList(new LatLng(25, 121.5), new LatLng(25.001, 121.5)));
        // Forty rides of 1 km each, matched by the day record's 40 km and 40 rides.
        for (int i = 0; i < 40; i++) DbContract.Records.insertActiveRecord(a, day + i * 60000, 60, 1f, 10f, 20f, 50, 1, path);
        DbContract.Records.insertDayRecord(a, day, 40f, 40);
        RideTest.tap(a, 2);
        RecyclerView list = a.findViewById(R.id.history_list);
        // Jumping to the end and then back to 20 passes over the rows in between. Row 21 and row 0
        // must still get the right header once they are shown.
        list.scrollToPosition(39);
        AppHost.run(300);
        list.scrollToPosition(20);
        AppHost.run(300);
        // one day: only the first row shows its header
        assertEquals(View.GONE, row(21).findViewById(R.id.date_title).getVisibility());
        list.scrollToPosition(0);
        AppHost.run(300);
        assertEquals(BikeProtocol.dayHeaderFormat.format(day), text(row(0), R.id.date));
        // No unit preference is set in this test, so km is shown.
        assertEquals("40.00 km", text(row(0), R.id.acc_distance));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheRideItsImagesAndItsShareOfTheDay() throws Exception {
        start();
        row(1).findViewById(R.id.delete).performClick();
        // The delete button only asks, so the count is still 3 before the dialog's OK.
        assertEquals(3, DbContract.Records.getFirstActiveRecord(a).getCount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        // The cursor is read without moving it, so it starts on the oldest ride; first and third
        // remain in time order.
        Cursor rides = DbContract.Records.getFirstActiveRecord(a);
        assertEquals(2, rides.getCount());
        assertEquals(first, rides.getLong(rides.getColumnIndex("epochtime")));
        rides.moveToNext();
        assertEquals(third, rides.getLong(rides.getColumnIndex("epochtime")));
        assertFalse(new File(a.getDataDirPath(), second + ".png").exists());
        assertFalse(new File(a.getDataDirPath(), second + "null.png").exists());
        Cursor day = DbContract.Records.getDayRecord(a, day2);
        // day2 loses second's 11 km (32 - 11 = 21), and its ride count drops from 2 to 1.
        assertEquals(21f, day.getFloat(day.getColumnIndex("distance")), 1e-4f);
        assertEquals(1, day.getInt(day.getColumnIndex("activitycounts")));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.history_list)).getAdapter().getItemCount());
        // Row 1 is now third, which starts day2, so its header shows the reduced total.
        assertEquals("21.00 km", text(row(1), R.id.acc_distance));

        // the day's last ride takes the day's record with it
        row(1).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        // Returns null rather than an empty cursor once the day has no record.
        assertNull(DbContract.Records.getDayRecord(a, day2));
        assertEquals(1, DbContract.Records.getFirstActiveRecord(a).getCount());
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.history_list)).getAdapter().getItemCount());
    }
}
