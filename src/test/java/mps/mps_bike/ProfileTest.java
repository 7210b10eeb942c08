/*
 * Fills in the profile reached from Settings and checks that it is saved, shown again in the
 * chosen units, and used for ride calories. Each test starts and ends with AppHost.freshProcess,
 * and the first test also calls it mid-test to stand for a process restart. Screen work goes
 * through RideTest's helpers, whose live steps let fragments settle. The first test saves in
 * imperial units, destroys the app and starts a new one, rides, then reads the stored calories and
 * the reopened profile. The second test checks that "." is dropped for height and weight while the
 * name is kept.
 */
package mps.mps_bike;

import static mps.mps_bike.AppHost.text;
import static mps.mps_bike.RideTest.live;
import static mps.mps_bike.RideTest.summary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import mps.mps_bike.common.Units;
import mps.mps_bike.db.DbContract;
import mps.mps_bike.main.MainActivity;

/** The profile, reached from Settings: saved, shown again in the chosen units, its weight in the calories. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before
    @After
    public void fresh() {
        AppHost.freshProcess();
    }

    /** Settings, then the profile entry; the profile's view. */
    private static View profile(MainActivity a) throws InterruptedException {
        RideTest.tap(a, 3);
        a.findViewById(R.id.profile_profile).performClick();
        // 300 ms lets the profile fragment attach before it is looked up by its tag.
        live(300);
        return a.getSupportFragmentManager().findFragmentByTag("Profile").getView();
    }

    @Test
    public void profileIsSavedShownInImperialUnitsAndItsWeightFeedsTheCalories() throws Exception {
        AppHost.pack(true);
        ActivityController<MainActivity> first = AppHost.start();
        // 100000 blocks total, free and available, giving the app room to store the ride.
        ShadowStatFs.registerStats(first.get().getDataDirPath(), 100000, 100000, 100000);
        AppHost.linked(first.get());
        RideTest.tap(first.get(), 3);
        RadioGroup units = first.get().findViewById(R.id.unitSwitch);
        // The second radio button is imperial, as the inch and lb units below confirm.
        units.getChildAt(1).performClick();
        // Leaves Settings first, because profile() taps into Settings again.
        first.get().onBackPressed();
        View p = profile(first.get());
        assertEquals("inch", text(p, R.id.unit_height));
        assertEquals("lb", text(p, R.id.unit_weight));
        ((EditText) p.findViewById(R.id.edit_user_name)).setText("Ann");
        p.findViewById(R.id.edit_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so 4 is May.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        live(100);
        assertEquals("Thu, May 17 1990", text(p, R.id.edit_birthday));
        ((Spinner) p.findViewById(R.id.choose_gender)).setSelection(1);
        ((EditText) p.findViewById(R.id.edit_height)).setText("70");
        ((EditText) p.findViewById(R.id.edit_weight)).setText("330");
        p.findViewById(R.id.save).performClick();
        live(100);

        // a new process: the units and the weight come back from what was saved
        shadowOf(first.get().getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        first.pause().saveInstanceState(new Bundle()).stop().destroy();
        // Clears the singletons and units, so anything read afterwards must come from what was
        // saved.
        AppHost.freshProcess();
        MainActivity a = RideTest.start();
        // Five fixes at about 26 km/h, then stop, storing one ride.
        RideTest.ride(a, 5);
        RideTest.stop(a);
        Cursor ride = DbContract.Records.getFirstActiveRecord(a);
        // 330 lb is 149.7 kg, about 26 km/h on average: 10 kcal per kg and hour
        assertEquals(150, ride.getInt(ride.getColumnIndex("calories")));
        // For example, 9 s of active time gives 10 × 0.0025 × 150 = 3.75, shown as "3 kcal" after
        // the int cast.
        long activeTime = ride.getLong(ride.getColumnIndex("activetime"));
        assertEquals((int) (10f * (float) (activeTime / 3600.0) * 150) + " kcal",
                text(summary(a), R.id.calories_value));
        RideTest.leave(a);

        p = profile(a);
        assertEquals("Ann", text(p, R.id.edit_user_name));
        assertEquals("Thu, May 17 1990", text(p, R.id.edit_birthday));
        assertEquals(1, ((Spinner) p.findViewById(R.id.choose_gender)).getSelectedItemPosition());
        assertEquals("70", text(p, R.id.edit_height));
        assertEquals("330", text(p, R.id.edit_weight));
        // The imperial choice came back from storage after the restart, not from memory.
        assertEquals(Units.UnitSystem.IMPERIAL, Units.getUnitSystem());
    }

    @Test
    public void aLoneDecimalPointIsNotSavedAndTheRestIs() throws Exception {
        AppHost.pack(true);
        MainActivity a = RideTest.start();
        View p = profile(a);
        ((EditText) p.findViewById(R.id.edit_user_name)).setText("Ann");
        ((EditText) p.findViewById(R.id.edit_height)).setText(".");
        ((EditText) p.findViewById(R.id.edit_weight)).setText(".");
        p.findViewById(R.id.save).performClick();
        // The activity's own preferences, keyed by string resources.
        SharedPreferences saved = a.getPreferences(Context.MODE_PRIVATE);
        assertEquals("Ann", saved.getString(a.getString(R.string.user_name), ""));
        assertFalse(saved.contains(a.getString(R.string.height)));
        assertFalse(saved.contains(a.getString(R.string.weight)));
    }
}
