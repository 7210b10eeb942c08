/*
 * Sets up and drives the app under Robolectric for the tests. pack() resets process-wide state,
 * turns Bluetooth on, grants permissions, makes UartService bindable and returns the BatteryPack
 * the app will link to. start() then builds MainActivity through its lifecycle. run and until
 * advance the main looper together with real time in 20 ms steps, because the scanner thread and
 * the wall clock do not follow the looper's clock. linked, tap and text read and drive the main
 * screen. Tests call pack, then start, then run or until.
 */
package mps.mps_bike;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import diagnostic.ParsedSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import mps.mps_bike.common.HorizontalListView;
import mps.mps_bike.common.Units;
import mps.mps_bike.db.FirmwareDbHelper;
import mps.mps_bike.db.FirmwareManager;
import mps.mps_bike.main.BleScanner;
import mps.mps_bike.main.MainActivity;
import mps.mps_bike.main.UartService;

/** Starts the app under Robolectric as the platform would, with the battery pack stand-in. */
public final class AppHost {
    /**
     * One address serves both the paired-device preferences and the BatteryPack, so the stored MAC
     * always matches the pack in range.
     */
    public static final String ADDRESS = "C0:FF:EE:00:00:01";

    private AppHost() {
    }

    /** Bluetooth on, permissions granted, UartService bindable, the pack in range; paired if asked. */
    public static BatteryPack pack(boolean paired) {
        // Done first, so nothing left from an earlier test, such as a scan task, runs against this
        // test's application.
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_LOGS);
        // The service is created here and its binder registered for the component, so the app's
        // bindService receives this instance's binder.
        UartService service = Robolectric.buildService(UartService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UartService.class), service.onBind(null));
        if (paired) {
            // These keys go in MainActivity's preferences file. The tests that use pack(false) get
            // no link, because the app has no paired address.
            app.getSharedPreferences("main.MainActivity", 0).edit()
                    .putInt("pack_paired", 1).putString("bt_mac", ADDRESS).commit();
        }
        return new BatteryPack(ADDRESS, "MPS-BAT");
    }

    /** Statics outlive a test's application: each test starts as a new process would. */
    public static void freshProcess() {
        // Each of these keeps its object in a static field named instance, and clearing it keeps
        // the previous test's object out of reach.
        for (Class<?> c : new Class<?>[] {FirmwareManager.class, FirmwareDbHelper.class, ParsedSettings.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The scan runs as a Future on another thread. cancel(true) interrupts it before the
        // fields pointing at it and at the old activity are cleared.
        Future<?> scan = ReflectionHelpers.getStaticField(BleScanner.class, "scanTask");
        if (scan != null) {
            scan.cancel(true);
        }
        for (String name : new String[] {"deviceAddress", "listener", "scanTask", "scanningView", "activity"}) {
            ReflectionHelpers.setStaticField(BleScanner.class, name, null);
        }
        // A primitive field, so it is reset to false rather than null.
        ReflectionHelpers.setStaticField(BleScanner.class, "deviceFound", false);
        // Units hold a static system too, and tests expecting km rely on starting from metric.
        Units.setUnitSystem(Units.UnitSystem.METRIC);
        ((Set<?>) ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "topics")).clear();
    }

    public static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Lets ms pass on the main looper's clock and in real time alike (the scanner's thread, the wall clock). */
    public static void run(long ms) {
        // Runs whole 20 ms steps: 0 gives none and 30 gives two, so up to 20 ms more than ms may
        // pass.
        for (long t = 0; t < ms; t += 20) {
            try {
                // The real sleep lets the scanner thread and the wall clock move; idling only the
                // looper would leave them behind.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs until the condition holds, for at most 15 s. */
    public static boolean until(BooleanSupplier condition) {
        // At most 750 checks, each made on the test thread between steps.
        for (int t = 0; t < 15000 && !condition.getAsBoolean(); t += 20) {
            run(20);
        }
        // Checked once more, so the result is right even when the last step made the condition
        // true.
        return condition.getAsBoolean();
    }

    /** Runs until the main screen shows an estimate from the pack's charge (the scanner's first poll takes 1 s). */
    public static boolean linked(Activity a) {
        // until returns false after 15 s instead of failing, so callers assert on the result where
        // they need it.
        return until(() -> text(a, R.id.main_estimate_value).matches("\\d+"));
    }

    /** Taps an icon of the main screen's row: 0 go, 1 lock, 2 history, 3 settings. */
    public static void tap(Activity a, int icon) {
        // Icons are picked by child index, which equals the adapter position only while all four
        // are laid out from the first.
        HorizontalListView row = a.findViewById(R.id.hlv);
        row.performItemClick(row.getChildAt(icon), icon, icon);
    }

    /** The text of the TextView id under root. */
    public static String text(View root, int id) {
        // The found view is cast, so the id must name a TextView itself, not a row holding one.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Draws the view into target/name. */
    public static File snapshot(View root, String name) throws Exception {
        // The view must be laid out, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist for the
        // stream to open.
        File file = new File(System.getProperty("user.dir"), "target/" + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
