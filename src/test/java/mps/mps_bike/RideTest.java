/*
 * Rides the app end to end under Robolectric with native graphics. The flow is a linked pack, Go
 * on the main screen, GPS fixes pushed through the shadow LocationManager, then stop, the stored
 * record, its summary and the day and total mileage. The static helpers are shared with
 * ProfileTest, and every one that acts on the screen ends in live, which advances wall time and
 * the main looper together. Fixes are timed from getStartTime, so fix and ride only make sense
 * after Go. Stored routes are checked by decoding the polyline, and offline or map images by
 * reading pixels back from the saved PNG.
 */
package mps.mps_bike;

import static mps.mps_bike.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.db.DbContract;
import mps.mps_bike.main.MainActivity;
import mps.mps_bike.main.PanelView;

/** Rides from the main screen's Go: the dashboard, its stops, the stored ride, its summary and the mileage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideTest {
    /**
     * Elapsed-realtime stamp for fixes, in nanoseconds; each fix adds 2.1 s, and it is never
     * reset, so it keeps rising across tests.
     */
    private static long nanos;

    /** Drops what outlives a test's app: the broadcast manager, the scanner's state, the singletons, the units. */
    @Before
    @After
    public void fresh() {
        AppHost.freshProcess();
    }

    /** As AppHost.run, in 1 ms steps: the dashboard's polls mix real and looper time, and 20 ms steps lose its pack data. */
    static void live(long ms) throws InterruptedException {
        // For example, live(300) runs 300 rounds: at least 300 ms of wall time and exactly 300 ms
        // on the main looper.
        for (long t = 0; t < ms; t++) {
            Thread.sleep(1);
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        }
    }

    /** The app with the pack linked and room on its storage. */
    static MainActivity start() {
        MainActivity a = AppHost.start().get();
        // Registered before linking, so the app sees free space from the start.
        ShadowStatFs.registerStats(a.getDataDirPath(), 100000, 100000, 100000);
        AppHost.linked(a);
        return a;
    }

    /** Taps an icon of the main screen's row: 0 go, 1 lock, 2 history, 3 settings. */
    static void tap(MainActivity a, int icon) throws InterruptedException {
        AppHost.tap(a, icon);
        // 300 ms lets the screen switch and its fragment attach before the caller looks for views.
        live(300);
    }

    /** A fix ms after the ride's start, at the given latitude, speed (m/s) and accuracy (m). */
    static void fix(MainActivity a, long ms, double lat, float speed, float accuracy) throws InterruptedException {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        // Longitude is fixed, so the route only moves north.
        l.setLongitude(121.5);
        l.setSpeed(speed);
        l.setAccuracy(accuracy);
        l.setTime(a.getStartTime() + ms);
        // Steps 2.1 s per fix, so every fix is newer than the one before.
        l.setElapsedRealtimeNanos(nanos += 2_100_000_000L);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        live(100);
    }

    /** Go, then n fixes 2 s and 0.00013 degrees north apart at 7 m/s: about 26 km/h. */
    static void ride(MainActivity a, int n) throws InterruptedException {
        tap(a, 0);
        // 0.00013 degrees of latitude is about 14.46 m, covered in 2 s: 7.2 m/s, about 26 km/h. n
        // fixes make n − 1 steps, for example 6 fixes cover about 72 m.
        for (int i = 1; i <= n; i++) fix(a, i * 2000L, 25 + i * 0.00013, 7, 5);
    }

    /** The summary's own view (the dashboard, hidden, holds views of the same ids). */
    static View summary(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("RecordFragment").getView();
    }

    /** Local midnight of the day of ms. */
    static long midnight(long ms) {
        // Uses the default time zone, so the result is local midnight.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The stop button; the summary's way out. */
    static void stop(MainActivity a) throws InterruptedException {
        a.findViewById(R.id.active_btn).performClick();
        live(300);
    }

    static void leave(MainActivity a) throws InterruptedException {
        summary(a).findViewById(R.id.back_ic).performClick();
        live(300);
    }

    static boolean shown(MainActivity a, int id) {
        View v = a.findViewById(id);
        // isShown needs every ancestor visible too, so a view inside a hidden fragment counts as
        // not shown.
        return v != null && v.isShown();
    }

    static int icon(MainActivity a, int id) {
        // The drawable resource that the ImageView's image was created from, so it can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void back(MainActivity a) throws InterruptedException {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Sends both down and up, as a real key press does.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        live(100);
    }

    /** No active network: summaries draw their routes offline. */
    static void offline(MainActivity a) {
        // With null network info, the app finds no active network.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static void answer(int button) throws InterruptedException {
        // 300 ms lets the dialog's choice take effect on the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        live(300);
    }

    @Test
    public void goOpensTheDashboardThatShowsTheRideUntilItStops() throws Exception {
        BatteryPack pack = AppHost.pack(true);
        MainActivity a = start();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // location off: Go asks for the location settings instead
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap(a, 0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // The panel never opens while location is off.
        assertFalse(shown(a, R.id.panelview));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        tap(a, 0);
        // A second of polling gives the dashboard pack data before its values are read.
        live(1000);
        View panel = a.findViewById(R.id.panelview);
        assertTrue(panel.isShown());
        // Before any fix the GPS icon is the _d image; after the fixes below it becomes the _n
        // image.
        assertEquals(R.drawable.ic_dashboard_bt_n, icon(a, R.id.bt_ok_idx));
        assertEquals(R.drawable.ic_dashboard_gps_d, icon(a, R.id.gps_ok_idx));
        // 36.5 V x 2.5 A of 600 W, charge 80 %, 25 degrees
        assertEquals(36.5f * 2.5f / 600, (float) ReflectionHelpers.getField(panel, "fillValue"), 1e-4f);
        assertEquals("80", ReflectionHelpers.getField(panel, "levelText"));
        assertEquals("25\u00B0C", text(a, R.id.temper_value));
        assertEquals(a.getColor(R.color.Silver), ((TextView) a.findViewById(R.id.temper_value)).getCurrentTextColor());
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        String clock = text(a, R.id.time_value);
        // Either the start time's minute or the current one is accepted, in case the minute rolled
        // over in between.
        assertTrue(clock, clock.equals(hhmm.format(a.getStartTime())) || clock.equals(hhmm.format(System.currentTimeMillis())));

        pack.temperature = 60;
        for (int i = 1; i <= 4; i++) fix(a, i * 2000L, 25 + i * 0.00013, 7, 5);
        live(1500);
        assertEquals("25", ReflectionHelpers.getField(panel, "speedText"));
        // Four fixes make three steps of about 14.46 m, 43 m in all, shown as 0.04 km; speed 25
        // comes from 7 m/s, which is 25.2 km/h.
        assertEquals("0.04 km", text(a, R.id.distance_value));
        assertEquals(R.drawable.ic_dashboard_gps_n, icon(a, R.id.gps_ok_idx));
        assertFalse(text(a, R.id.active_time_value).equals("00:00:00"));
        assertEquals("60\u00B0C", text(a, R.id.temper_value));
        // At 60 degrees the temperature text turns red; at 25 it was silver.
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.temper_value)).getCurrentTextColor());

        stop(a);
        assertTrue(shown(a, R.id.record_title));
        leave(a);

        // back asks first: cancel keeps riding, OK stops
        ride(a, 2);
        back(a);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(a, R.id.panelview));
        back(a);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(a, R.id.record_title));
        leave(a);

        // the pack reports charging: the ride stops by itself
        ride(a, 2);
        pack.workState = 0x10;
        live(3000);
        // Still riding 3 s after the charging report.
        assertTrue(shown(a, R.id.panelview));
        live(5000);
        // The ride stopped by itself within the next 5 s.
        assertTrue(shown(a, R.id.record_title));
    }

    @Test
    public void thePanelDrawsAgainOnceReattachedAndItsBarKeepsItsProportionOnANarrowScreen() throws Exception {
        AppHost.pack(true);
        MainActivity a = start();
        tap(a, 0);
        live(1000);
        View panel = a.findViewById(R.id.panelview);
        ViewGroup parent = (ViewGroup) panel.getParent();
        int at = parent.indexOfChild(panel);
        parent.removeView(panel);
        // Removed and put back at the same index, so the panel goes through detach and attach; the
        // draw below must then succeed.
        parent.addView(panel, at);
        panel.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));

        // the bar image is stretched to the screen's width, here half its own
        Bitmap bar = BitmapFactory.decodeResource(a.getResources(), R.drawable.img_power_0);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setWidth(bar.getWidth() / 2);
        panel = new PanelView(a, null);
        // Halving the width halves the height: for example, a 120-pixel-high bar drawn at half its
        // width is 60 high.
        assertEquals(bar.getHeight() / 2, (int) ReflectionHelpers.getField(panel, "bitmapHeight"));
    }

    @Test
    public void stoppingStoresTheRideCountsItsMileageAndShowsItsSummary() throws Exception {
        BatteryPack pack = AppHost.pack(true);
        MainActivity a = start();
        ride(a, 3);
        // The charge falls from the pack's 80 to 77 during the ride, which the summary shows as 3
        // % used.
        pack.soc = 77;
        for (int i = 4; i <= 6; i++) fix(a, i * 2000L, 25 + i * 0.00013, 7, 5);
        live(1500);
        long start = a.getStartTime();
        // Goes offline before stopping, so the summary draws the route into its own image.
        offline(a);
        stop(a);

        Cursor ride = DbContract.Records.getFirstActiveRecord(a);
        assertEquals(1, ride.getCount());
        assertEquals(start, ride.getLong(ride.getColumnIndex("epochtime")));
        // Three fixes and then three more make six points.
        assertEquals(6, PolyUtil.decode(ride.getString(ride.getColumnIndex("path"))).size());
        float distance = ride.getFloat(ride.getColumnIndex("distance"));
        long activeTime = ride.getLong(ride.getColumnIndex("activetime"));
        // Five steps of about 14.46 m make 0.0723 km.
        assertEquals(0.0723f, distance, 0.0005f);
        assertTrue(activeTime > 0);
        Cursor today = DbContract.Records.getDayRecord(a, midnight(start));
        assertEquals(distance, today.getFloat(today.getColumnIndex("distance")), 1e-6f);
        // The ride also counts once toward today's stored day record.
        assertEquals(1, today.getInt(today.getColumnIndex("activitycounts")));

        // the summary; calories from the default 60 kg at the band from 21 km/h
        View summary = summary(a);
        assertEquals(BikeProtocol.rideTitleFormat.format(start), text(summary, R.id.record_title));
        assertEquals("0.07 km", text(summary, R.id.distance_value));
        // Assumes less than a minute of active time, printed as seconds.
        assertEquals(String.format("00:00:%02d", activeTime), text(summary, R.id.active_time_value));
        assertEquals("3 %", text(summary, R.id.power_used_value));
        // For example, 15 s of active time gives 10 × 0.004167 × 60 = 2.5, shown as "2 kcal".
        assertEquals((int) (10f * (float) (activeTime / 3600.0) * 60) + " kcal", text(summary, R.id.calories_value));
        assertEquals("21.6 KM/h", text(summary, R.id.avg_speed_value));
        // The maximum is the fixes' 7 m/s × 3.6.
        assertEquals("25.2 KM/h", text(summary, R.id.max_speed_value));
        // with no network the route is drawn into the ride's image
        live(500);
        // The offline image is named from the start time followed by null.
        byte[] png = Files.readAllBytes(new File(a.getDataDirPath(), start + "null.png").toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // from the first point at the centre, north
        assertEquals(a.getColor(R.color.MediumAquamarine), image.getPixel(image.getWidth() / 2, image.getHeight() / 2 - 3));
        leave(a);
        assertEquals("0.07", text(a, R.id.main_today_value));
        assertEquals("0.07", text(a, R.id.main_total_value));

        // a route under min_path_size (5 points) is neither stored nor counted
        ride(a, 4);
        long shortStart = a.getStartTime();
        stop(a);
        live(200);
        assertTrue(shown(a, R.id.record_title));
        // Still the single record from the first ride.
        assertEquals(1, DbContract.Records.getFirstActiveRecord(a).getCount());
        assertFalse(new File(a.getDataDirPath(), shortStart + "null.png").exists());
        leave(a);
        assertEquals("0.07", text(a, R.id.main_today_value));
        assertEquals("0.07", text(a, R.id.main_total_value));
    }

    @Test
    public void anOfflineRouteThatLeavesPastACornerIsDrawnToTheEdgeItCrosses() throws Exception {
        AppHost.pack(false);
        MainActivity a = AppHost.start().get();
        ShadowStatFs.registerStats(a.getDataDirPath(), 100000, 100000, 100000);
        offline(a);
        // An hour before today's midnight, so the ride falls on the previous day.
        long start = midnight(System.currentTimeMillis()) - 3600000L;
        // the image spans 0.02 degrees either side of the first point: the route leaves past its top right corner
        List<LatLng> route = new ArrayList<>();
        // Each point adds 0.03 of latitude and 0.021 of longitude, a slope of 0.7; the second
        // point already lies past both 0.02 limits.
        for (int i = 0; i < 5; i++) route.add(new LatLng(25 + i * 0.03, 121.5 + i * 0.021));
        DbContract.Records.insertActiveRecord(a, start, 60, 1f, 10f, 20f, 50, 1, PolyUtil.encode(route));
        // Opens history, then the only row, which opens that ride's summary while offline.
        tap(a, 2);
        RecyclerView list = a.findViewById(R.id.history_list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content).performClick();
        live(500);
        byte[] png = Files.readAllBytes(new File(a.getDataDirPath(), start + "null.png").toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // from the centre through the top edge at 0.85 of the width: 0.3 of the way there, below the texts
        assertEquals(a.getColor(R.color.MediumAquamarine),
                image.getPixel(Math.round(0.605f * image.getWidth()), Math.round(0.35f * image.getHeight())));
    }

    @Test
    public void aRidesSummaryOffersItsMapSnapshotToShare() throws Exception {
        AppHost.pack(true);
        MainActivity a = start();
        ride(a, 5);
        long start = a.getStartTime();
        stop(a);
        live(1000);
        View share = summary(a).findViewById(R.id.record_share);
        assertTrue(share.isShown());
        // The map snapshot is named from the start time with .png alone, unlike the offline image.
        File snapshot = new File(a.getDataDirPath(), start + ".png");
        byte[] png = Files.readAllBytes(snapshot.toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // the route runs north from the map's centre; scaling blends it a little with the ground
        int route = a.getColor(R.color.MediumAquamarine), pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2 - 3);
        // Each colour channel may be up to 8 away from the route's colour.
        assertEquals(Color.red(route), Color.red(pixel), 8);
        assertEquals(Color.green(route), Color.green(pixel), 8);
        assertEquals(Color.blue(route), Color.blue(pixel), 8);
        share.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose stream is the snapshot file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(snapshot), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void activeTimeTicksOnTheMainThread() throws Exception {
        AppHost.pack(true);
        MainActivity a = start();
        ride(a, 2);
        // a page's callback, as the pages attach and detach theirs on the main thread
        Set<Thread> ticks = ConcurrentHashMap.newKeySet();
        // Four flags and four bundles, one for each page slot; the callback records only ATIME.
        a.setDataCallback(new boolean[4], new MainActivity.DataCallback() {
            @Override
            public void onData(BikeProtocol.DataType type, Bundle bundle) {
                if (type == BikeProtocol.DataType.ATIME) ticks.add(Thread.currentThread());
            }

            @Override
            public void onState(int type, int state) {
            }
        }, new Bundle[] {new Bundle(), new Bundle(), new Bundle(), new Bundle()});
        live(2500);
        // Equality also proves that ticks arrived, since an empty set would fail.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), ticks);
    }

    @Test
    public void destroyingTheAppMidRideStopsItsFixesAndActiveTime() throws Exception {
        AppHost.pack(true);
        ActivityController<MainActivity> c = AppHost.start();
        MainActivity a = c.get();
        AppHost.linked(a);
        ride(a, 2);
        // With this off, the destroy below unbinds without a service-disconnected callback.
        shadowOf(a.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        c.pause().stop().destroy();
        int points = a.getRoutePoints().size();
        fix(a, 6000, 25.001, 7, 5);
        // A fix after destroy must not extend the route.
        assertEquals(points, a.getRoutePoints().size());
        int seconds = ReflectionHelpers.getField(a, "activeTime");
        live(2500);
        // 2.5 s later the active time has not moved.
        assertEquals(seconds, (int) ReflectionHelpers.getField(a, "activeTime"));
    }

    @Test
    public void fixesLessAccurateThanTheLimitAreDroppedUntilItRelaxes() throws Exception {
        AppHost.pack(true);
        MainActivity a = start();
        tap(a, 0);
        fix(a, 2000, 25.0001, 7, 5);    // within the starting 100 m; the limit becomes 10 m
        fix(a, 4000, 25.0002, 7, 20);   // dropped
        // Gaps count from the last kept fix, first at 2 s and then at 8 s, because the dropped
        // fixes at 4, 12 and 17 s don't restart the count: 6, 9 and 11 s.
        assertEquals(1, a.getRoutePoints().size());
        fix(a, 8000, 25.0003, 7, 20);   // 6 s without a fix: 30 m
        assertEquals(2, a.getRoutePoints().size());
        fix(a, 12000, 25.0004, 7, 500); // dropped
        fix(a, 17000, 25.0005, 7, 500); // 9 s: still 30 m
        assertEquals(2, a.getRoutePoints().size());
        fix(a, 19000, 25.0006, 7, 500); // 11 s: 800 m
        assertEquals(3, a.getRoutePoints().size());
    }

    @Test
    public void mileageSurvivesARestartAndTodaysStartsAgainAtMidnight() throws Exception {
        AppHost.pack(true);
        ActivityController<MainActivity> first = AppHost.start();
        ShadowStatFs.registerStats(first.get().getDataDirPath(), 100000, 100000, 100000);
        AppHost.linked(first.get());
        ride(first.get(), 5);
        stop(first.get());
        leave(first.get());
        // Five fixes make four steps of about 14.46 m, 58 m in all, shown as 0.06.
        assertEquals("0.06", text(first.get(), R.id.main_total_value));
        // the user leaves the app and it is stopped (unbinding reports no disconnection, as on a device)
        shadowOf(first.get().getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        first.pause().saveInstanceState(new Bundle()).stop().destroy();

        MainActivity a = start();
        // A new app instance reads both mileages back from storage.
        assertEquals("0.06", text(a, R.id.main_today_value));
        assertEquals("0.06", text(a, R.id.main_total_value));

        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is expected to be the date-change one.
        ShadowAlarmManager.ScheduledAlarm midnight = shadowOf(am).peekNextScheduledAlarm();
        assertEquals("mps.mbike.myaction.datechanged", shadowOf(midnight.operation).getSavedIntent().getAction());
        long today = midnight(System.currentTimeMillis());
        // Adding 30 h lands within tomorrow even on a 23- or 25-hour day, so its midnight is the
        // next local midnight.
        assertEquals(midnight(today + 30 * 3600000L), midnight.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, midnight.getIntervalMs());
        // the clock passes midnight: the stored day is now yesterday
        ReflectionHelpers.setField(a, "todayInMs", midnight(today - 3600000L));
        shadowOf(am).fireAlarm(midnight);
        ShadowLooper.idleMainLooper();
        // Today's mileage starts again at zero, and the total keeps the ride.
        assertEquals("0.00", text(a, R.id.main_today_value));
        assertEquals("0.06", text(a, R.id.main_total_value));
    }
}
