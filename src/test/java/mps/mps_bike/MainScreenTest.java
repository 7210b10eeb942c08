/*
 * Checks the main screen against the BatteryPack, with and without a link: what the battery gauge
 * draws, the Bluetooth icon, the totals, and the row of four icons. start() builds MainActivity
 * and may wait for Bluetooth state 3. drawn() renders a view onto a legacy shadow canvas and
 * returns its description with each drawn text after a '|', so tests can match icons and numbers
 * in drawing order. The pack's soc, workState and range are changed while the app runs, and the
 * screen is followed with run or until. end() takes the activity down after each test.
 */
package mps.mps_bike;

import static mps.mps_bike.AppHost.tap;
import static mps.mps_bike.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import mps.mps_bike.common.HorizontalListView;
import mps.mps_bike.main.MainActivity;

/** The main screen: start, battery and fault from the pack, and the lock's out-of-range warning. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "mps.mps_bike.main")
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the canvas records what the gauge draws
public class MainScreenTest {
    /**
     * Set by start(), which end() relies on every test calling.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @After
    public void end() {
        main.pause().stop().destroy();
    }

    private void start(boolean link) {
        main = AppHost.start();
        activity = main.get();
        if (link) linked();
    }

    private void linked() {
        // Fails the test when state 3 is not reached within until's 15 s.
        assertTrue(AppHost.until(() -> activity.getBleState() == 3));
    }

    /** The texts and bitmaps the view draws. */
    private String drawn(int id) {
        // 600 by 600 is only the target's size, because the legacy canvas records draw calls,
        // which the text and description come from.
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888));
        activity.findViewById(id).draw(canvas);
        // The description names the bitmaps drawn, such as the charging icon, before the texts are
        // appended.
        StringBuilder text = new StringBuilder(shadowOf(canvas).getDescription());
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            text.append('|').append(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return text.toString();
    }

    private HorizontalListView row() {
        return activity.findViewById(R.id.hlv);
    }

    private void assertIcons(int... ids) {
        // The adapter's items are the drawable ids themselves, in row order, and only as many
        // items as given are checked.
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], row().getAdapter().getItem(i));
    }

    private int btIcon() {
        // The drawable's resource id tells which Bluetooth icon is set.
        return shadowOf(((ImageView) activity.findViewById(R.id.main_bt_ic)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startWithoutPack() {
        AppHost.pack(false);
        start(false);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(drawn(R.id.main_soc).contains(app.getString(R.string.cannot_access_bike)));
        // and again once the gauge is taken off the screen and put back
        View gauge = activity.findViewById(R.id.main_soc);
        ViewGroup parent = (ViewGroup) gauge.getParent();
        int at = parent.indexOfChild(gauge);
        parent.removeView(gauge);
        parent.addView(gauge, at);
        assertTrue(drawn(R.id.main_soc).contains(app.getString(R.string.cannot_access_bike)));
        assertEquals(R.drawable.ic_main_nobt, btIcon());
        for (int id : new int[] {R.id.main_total_value, R.id.main_today_value, R.id.main_total_unit, R.id.main_today_unit}) {
            // Both totals show zero in a decimal form, accepting '.' or ',' as the locale gives,
            // and both units are km.
            assertTrue(text(activity, id).matches("0[.,]00|km"));
        }
        // All four icons are laid out; without a link, go and lock show their _d images.
        assertEquals(4, row().getChildCount());
        assertIcons(R.drawable.ic_main_go_d, R.drawable.ic_main_lock_d, R.drawable.ic_main_history_n,
                R.drawable.ic_main_setting_n);
        // Even without a pack, one bound service connection and a receiver for the date-changed
        // action are set up.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction("mps.mbike.myaction.datechanged")));
    }

    @Test
    public void aReusedIconViewShowsTheImageOfItsNewPosition() {
        AppHost.pack(false);
        start(false);
        // Position 0's view is passed as the recycled one for position 1, so the adapter must set
        // the lock image instead of keeping go's.
        View lock = row().getAdapter().getView(1, row().getChildAt(0), row());
        assertEquals(R.drawable.ic_main_lock_d,
                shadowOf(((ImageView) lock.findViewById(R.id.iv_pic)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void batteryChargingAndFault() {
        BatteryPack pack = AppHost.pack(true);
        pack.soc = 60;
        // Here 0x10 is the charging state, as the charging icon in the drawing shows.
        pack.workState = 0x10;
        start(true);
        // 100 ms lets the pack data be drawn.
        AppHost.run(100);
        // charging: the percent with the charging icon, go disabled
        assertTrue(drawn(R.id.main_soc).matches("(?s).*charging.*\\|60\\|%"));
        // The estimate for the pack's 60 % appears as digits only.
        assertEquals("144", text(activity, R.id.main_estimate_value));
        assertEquals(R.drawable.ic_main_bt, btIcon());
        assertIcons(R.drawable.ic_main_go_d, R.drawable.ic_main_lock_n);
        // a fault bit: the warning on the gauge; charging ended, but locked, so go stays disabled
        tap(activity, 1);
        // 0x2 sets the fault bit without the charging one, and a second lets the app take it in.
        pack.workState = 0x2;
        AppHost.run(1000);
        assertTrue(drawn(R.id.main_soc).endsWith("|60|%|" + activity.getString(R.string.warning)));
        assertIcons(R.drawable.ic_main_go_d, R.drawable.ic_main_lock_o);
        // unlocked: go is enabled again
        tap(activity, 1);
        assertIcons(R.drawable.ic_main_go_n, R.drawable.ic_main_lock_n);
        // Tapping the gauge shows the fault's dialog; for 0x2 its title and content are entry 2 of
        // the type and recover arrays.
        activity.findViewById(R.id.main_soc).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getResources().getStringArray(R.array.packerr_type_array)[2],
                text(dialog.getWindow().getDecorView(), R.id.title));
        assertEquals(activity.getResources().getStringArray(R.array.packerr_recover_array)[2],
                text(dialog.getWindow().getDecorView(), R.id.content));
    }

    @Test
    public void lockWarnsInForeground() {
        BatteryPack pack = AppHost.pack(true);
        pack.linkTimeoutMs = 60000;
        start(false);
        tap(activity, 1);
        linked();
        // the tap before the link did nothing: now the first tap locks, the next unlocks
        tap(activity, 1);
        assertIcons(R.drawable.ic_main_go_d, R.drawable.ic_main_lock_o);
        tap(activity, 1);
        assertIcons(R.drawable.ic_main_go_n, R.drawable.ic_main_lock_n);
        tap(activity, 1);
        // The third tap locks again, so losing the pack raises the warning.
        pack.goOutOfRange();
        // Waits up to 15 s for a dialog that is showing.
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.close_btn).performClick();
        assertFalse(dialog.isShowing());
        // In the foreground, the warning is the dialog alone, with no notification.
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void lockNotifiesWhenPaused() {
        BatteryPack pack = AppHost.pack(true);
        pack.linkTimeoutMs = 60000;
        start(true);
        tap(activity, 1);
        main.pause();
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // With the activity paused and the screen off, the warning becomes a notification and a
        // wake lock tagged mps:wakelocktag is taken.
        shadowOf(power).setIsInteractive(false);
        pack.goOutOfRange();
        assertTrue(AppHost.until(() -> shadowOf(notifications()).getAllNotifications().size() == 1));
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.bt_out_of_range), shadowOf(n).getContentText());
        assertEquals("mps:wakelocktag", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
        // No dialog, or one not showing, so the paused activity warns only through the
        // notification.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // Resumed so end() can pause it again from the resumed state.
        main.resume();
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
