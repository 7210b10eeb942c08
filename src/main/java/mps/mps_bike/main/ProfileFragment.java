/*
 * Edits the rider profile and keeps it in the host activity's private preferences. Weight and
 * height are divided by the display unit scale before saving, then multiplied back and rounded to
 * whole numbers when shown. onCreateView builds the views and the birthday picker, onStart fills
 * them from preferences, and the save button writes only fields holding usable values. Weight also
 * goes to MainActivity as a rounded integer on load and on save, and onResume detaches the
 * activity's data callback.
 */
package mps.mps_bike.main;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import mps.mps_bike.R;
import mps.mps_bike.common.BaseFragment;
import mps.mps_bike.common.Units;

public class ProfileFragment extends BaseFragment{
	private DatePickerDialog birthdayDialog;
	/**
	 * Null until a date is loaded or picked; save stores it only when set.
	 */
	Calendar birthday;
	SimpleDateFormat dateFormat;

    private EditText userNameEdit;
    private EditText birthdayEdit;
    private Spinner genderSpinner;
    private EditText heightEdit;
    private EditText weightEdit;
    private MainActivity mainActivity;
	@Override
	public String getTitle() {
		return "Profile";
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_birthday:
                birthdayDialog.show();
                break;
            case R.id.back_ic:
                mainActivity.onBackPressed();
                break;
            case R.id.save:
                Log.d("Profile", "save to shared preference");
                // Gender is written on every save. Other fields are written only when they hold a
                // parsable number or non-empty text, so a blanked field keeps its old stored
                // value.
                SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                if (isNumber(weightEdit)) {
                    float weight = Float.parseFloat(weightEdit.getText().toString());
                    // Converts display units to stored units. If the weight scale were 2, entering
                    // 120 would store 60.
                    weight = weight / Units.getScale(Units.UnitType.WEIGHT);
                    editor.putFloat(getString(R.string.weight), weight);
                    // MainActivity gets the rounded stored-unit weight, so 60.4 becomes 60.
                    mainActivity.setWeight(Math.round(weight));
                }
                if (isNumber(heightEdit)) {
                    float height = Float.parseFloat(heightEdit.getText().toString());
                    height = height / Units.getScale(Units.UnitType.LENGTH);
                    editor.putFloat(getString(R.string.height), height);
                }
                if (userNameEdit.getText().length() != 0) {
                    editor.putString(getString(R.string.user_name), userNameEdit.getText().toString());
                }
                editor.putInt(getString(R.string.gender), genderSpinner.getSelectedItemPosition());
                if (birthday != null) {
                    editor.putLong(getString(R.string.birthday), birthday.getTimeInMillis());
                }
                // apply updates the in-memory preferences at once, which onStart reads back, and
                // writes to disk in the background.
                editor.apply();
		}
	}

    /**
     * An empty field or a partial number such as a lone "." is no number, and is not saved.
     */
    private static boolean isNumber(EditText edit) {
        try {
            Float.parseFloat(edit.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (MainActivity)getActivity();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Profile", "onCreateView");
        View profileView = inflater.inflate(R.layout.fragment_profile, container, false);

        userNameEdit = profileView.findViewById(R.id.edit_user_name);
        birthdayEdit = profileView.findViewById(R.id.edit_birthday);
        birthdayEdit.setOnClickListener(this);

        genderSpinner = profileView.findViewById(R.id.choose_gender);
        heightEdit = profileView.findViewById(R.id.edit_height);
        weightEdit = profileView.findViewById(R.id.edit_weight);

        profileView.findViewById(R.id.back_ic).setOnClickListener(this);
        profileView.findViewById(R.id.save).setOnClickListener(this);
        TextView tv = profileView.findViewById(R.id.unit_height);
        tv.setText(Units.getUnitLabel(Units.UnitType.LENGTH));
        tv = profileView.findViewById(R.id.unit_weight);
        tv.setText(Units.getUnitLabel(Units.UnitType.WEIGHT));

        // A current-time Calendar seeds the picker with today's date. birthday then returns to
        // null, so save stores no birthday unless one is loaded or picked.
        birthday = Calendar.getInstance();
        birthdayDialog = new DatePickerDialog(mainActivity, dateSetListener, birthday.get(Calendar.YEAR),
                birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        birthday = null;

        return profileView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes nulls to drop any data callback; setCmdList(null) runs only when setDataCallback
        // returns true.
        if (mainActivity.setDataCallback(null, null, null)) {
            mainActivity.setCmdList(null);
        }
    }

    @Override
	public void onStart() {
		super.onStart();
		SharedPreferences pref = mainActivity.getPreferences(Context.MODE_PRIVATE);
		// Defaults to 60 when nothing is saved. It is shown multiplied by the weight scale and
		// rounded; with a scale of 2 it shows 120.
		float weight = pref.getFloat(getString(R.string.weight), 60f);
		mainActivity.setWeight(Math.round(weight));
		weightEdit.setText(String.format("%d",  Math.round(weight * Units.getScale(Units.UnitType.WEIGHT))));

		// -1 marks no saved height, leaving the field empty.
		float height = pref.getFloat(getString(R.string.height), -1f);
		if (height > 0) {
			heightEdit.setText(String.format("%d", Math.round(height * Units.getScale(Units.UnitType.LENGTH))));
		}

		String userName = pref.getString(getString(R.string.user_name), "");
		if (!userName.isEmpty()) {
			userNameEdit.setText(userName);
		}
		int gender = pref.getInt(getString(R.string.gender), 0);
		// Position 0 is left to the spinner's default, and a stored index outside the spinner's
		// range is ignored.
		if (gender < genderSpinner.getCount() && gender > 0) {
			genderSpinner.setSelection(gender);
		}

		long birthdayMillis = pref.getLong(getString(R.string.birthday), 0);
		// 0 millis marks no saved birthday.
		if (birthdayMillis != 0) {
			birthday = Calendar.getInstance();
			birthday.setTimeInMillis(birthdayMillis);
			birthdayEdit.setText(dateFormat.format(birthday.getTime()));
		}
	}
	
	/**
	 * Only year, month and day change; the time of day stays as the Calendar was created or
	 * loaded. monthOfYear is zero-based, like Calendar.MONTH.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			if (birthday == null)
				birthday = Calendar.getInstance();
			birthday.set(Calendar.YEAR, year);
			birthday.set(Calendar.MONTH, monthOfYear);
			birthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			birthdayEdit.setText(dateFormat.format(birthday.getTime()));
		}
	};
	public ProfileFragment() {
		super();
		// Formats as abbreviated weekday, full month name, two-digit day and four-digit year, in
		// the default locale.
		dateFormat = new SimpleDateFormat("E, MMMM dd yyyy");
	}
}
