/*
 * Settings screen that shows the profile name, the paired device address, battery level and
 * health, and a unit system choice; tapping a row opens another screen. It registers uiListener
 * with MainActivity when its view is created and again each time it is shown. The listener turns
 * state and data callbacks into Messages for handler, which is the only place the cached battery
 * values change and the battery views update. refreshView repaints from preferences and
 * MainActivity state on resume and on unhide. The diagnostic row stays hidden until the help row
 * is tapped enough times, and the unlocked state is then saved in preferences.
 */
package mps.mps_bike.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import mps.mps_bike.R;
import mps.mps_bike.common.BaseFragment;
import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.common.BikeUtils;
import mps.mps_bike.common.Units;
import mps.mps_bike.db.FirmwareManager;

public class SettingsFragment extends BaseFragment {

    TextView profileNameView;
    TextView pairedValueView;
    TextView batteryView;
    TextView batteryHealthView;
    TextView changeRomView;
    View diagnosticView;
    View parameterView;
    private MainActivity mainActivity;
    private Button pairButton = null;
    /**
     * Parallel to clickableLevels: the view at index i opens the level at the same index. For
     * example, diagnostic_static at index 6 opens level 11, so both arrays must keep the same
     * length and order.
     */
    private final int[] clickableIds = {
            R.id.profile_profile, R.id.group_static, R.id.maintain_static, R.id.lock_static,
            R.id.find_device_static, R.id.askhelp_notify_static, R.id.diagnostic_static,
            R.id.changerom_static, R.id.parameter_static
    };
    private final int[] clickableLevels = {5, 6, 7, 8, 9, 10, 11, 12, 13};
    /**
     * Counts taps on the help row; 4 means the diagnostic tool is unlocked. onCreateView drops it
     * to 0 when the saved preference says the tool is still locked.
     */
    int clickCount = 4;

    /**
     * These three arrays are passed unchanged to setDataCallback and setCmdList every time the
     * fragment registers.
     */
    private final int[] cmdCycles = {800};
    final boolean[] dataTypeFlags = {true};
    final Bundle[] dataBundles = {new Bundle()};

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("Settings", "onConfigurationChanged " + newConfig);
    }

    /**
     * Last values shown, with -1 meaning none; onData compares new readings against these to skip
     * unchanged updates.
     */
    private int batteryLevel = -1, batteryHealth = -1;
    /**
     * Records which label the pair button shows, so onClick can tell a pair request from an unpair
     * request.
     */
    private int pairLabelRes = R.string.pair;

    @Override
    public String getTitle() {
        return "Settings";
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Navigation rows return early, so the checks below only ever see the pair, back and help
        // views.
        for (int i = 0; i < clickableIds.length; i++) {
            if (id == clickableIds[i]) {
                mainActivity.switchFragment(clickableLevels[i], true);
                return;
            }
        }
        if (id == R.id.paired_btn) {
            // Pair request: stops any running scan, then calls ensureBluetoothReady with true.
            if (pairLabelRes == R.string.pair) {
                BleScanner.stopScan();
                mainActivity.ensureBluetoothReady(true);
            } else {
                Log.d("Settings", "onClick Unpair");
                if (pairButton != null) {
                    // The button stays disabled until resetBatteryDisplay runs in the unpaired
                    // state and turns it back on. The stored paired device is cleared before
                    // MainActivity unpairs.
                    pairButton.setEnabled(false);
                }
                BikeUtils.savePairedDevice(getContext(), 0, null);
                mainActivity.unpairDevice();
            }
        } else if (id == R.id.back_ic) {
            mainActivity.onBackPressed();
        } else if (id == R.id.group_help) {
            // Taps only count while the tool is locked. Message 107, queued by the first tap,
            // resets the count 2.5 seconds later, so all four taps must land within that window.
            // Each later tap queues another reset and does not cancel the earlier one.
            if (clickCount != 4) {
                clickCount++;
                // One Toast is reused, so repeated taps update its text instead of stacking new
                // toasts.
                if (toast == null) {
                    toast = Toast.makeText(mainActivity, "Click count of diagnostic tool : " + clickCount, Toast.LENGTH_SHORT);
                } else {
                    toast.setText("Click count of diagnostic tool : " + clickCount);
                    toast.setDuration(Toast.LENGTH_SHORT);
                }
                toast.show();
                if (clickCount == 4) {
                    diagnosticView.setVisibility(View.VISIBLE);
                    updateParameterVisibility();
                    // Saves the unlock so onCreateView keeps the diagnostic row visible on later
                    // visits.
                    BikeUtils.setPreferenceBoolean(getActivity(), "diagtool_visible", true);
                } else {
                    Message msg = handler.obtainMessage(107);
                    handler.sendMessageDelayed(msg, 2500);
                }
            }
        }
    }

    Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast to MainActivity, which the rest of this class calls into for navigation, Bluetooth
        // and data registration.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        pairButton = rootView.findViewById(R.id.paired_btn);
        pairButton.setOnClickListener(this);
        pairButton.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.profile_profile).setOnClickListener(this);
        rootView.findViewById(R.id.back_ic).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.title_name)).setText("Settings");
        profileNameView = rootView.findViewById(R.id.profile_value);
        pairedValueView = rootView.findViewById(R.id.paired_value);
        batteryHealthView = rootView.findViewById(R.id.battery_health_value);
        batteryView = rootView.findViewById(R.id.battery_value);
        // These five rows are hidden even though onClick still maps them; changeRomView is hidden
        // the same way further down.
        rootView.findViewById(R.id.group_static).setVisibility(View.GONE);
        rootView.findViewById(R.id.maintain_static).setVisibility(View.GONE);
        rootView.findViewById(R.id.lock_static).setVisibility(View.GONE);
        rootView.findViewById(R.id.find_device_static).setVisibility(View.GONE);
        rootView.findViewById(R.id.askhelp_notify_static).setVisibility(View.GONE);
        rootView.findViewById(R.id.group_help).setOnClickListener(this);
        diagnosticView = rootView.findViewById(R.id.diagnostic_static);
        diagnosticView.setOnClickListener(this);
        changeRomView = rootView.findViewById(R.id.changerom_static);
        changeRomView.setOnClickListener(this);
        parameterView = rootView.findViewById(R.id.parameter_static);
        parameterView.setOnClickListener(this);
        boolean diagtoolVisible = BikeUtils.getPreferenceBoolean(mainActivity, "diagtool_visible", false);
        if (!diagtoolVisible) {
            diagnosticView.setVisibility(View.GONE);
            parameterView.setVisibility(View.GONE);
            clickCount = 0;
        }
        changeRomView.setVisibility(View.GONE);
        RadioGroup unitGroup = rootView.findViewById(R.id.unitSwitch);
        // The radio button's child index is the unit system value, so the layout's child order
        // must match the numbering that Units uses.
        unitGroup.check(unitGroup.getChildAt(Units.getUnitSystem()).getId());
        unitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Maps the checked id back to its child index, which is both applied to Units and
                // saved under unit_switch.
                int index = radioGroup.indexOfChild(radioGroup.findViewById(checkedId));
                Units.setUnitSystem(index);
                BikeUtils.setPreferenceInt(getActivity(), "unit_switch", index);
            }
        });
        // setCmdList is called only when setDataCallback returns true.
        if (mainActivity.setDataCallback(dataTypeFlags, uiListener, dataBundles)) {
            mainActivity.setCmdList(cmdCycles);
        }
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("Settings", "onHiddenChange " + hidden);
        // When the screen becomes visible it repaints, leaves manual mode if MainActivity is in
        // it, and registers its callback again.
        if (!hidden) {
            refreshView();
            if (mainActivity.isManualMode()) {
                mainActivity.setManualMode(false);
            }
            if (mainActivity.setDataCallback(dataTypeFlags, uiListener, dataBundles)) {
                mainActivity.setCmdList(cmdCycles);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Settings", "onResume");
        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    MainActivity.DataCallback uiListener = new MainActivity.DataCallback() {

        @Override
        public void onState(int type, int state) {
            // Passes the state to handler so the view work runs on the handler's looper thread.
            // The message's what field is the state type and arg1 is the state.
            Message msg = handler.obtainMessage(type);
            msg.arg1 = state;
            handler.sendMessage(msg);
        }

        @Override
        public void onData(BikeProtocol.DataType dataType, Bundle data) {
            // The message's what field is the data type's value, which handleMessage compares
            // against SOC and VERSION_COMPARE.
            Message msg = handler.obtainMessage(dataType.getValue());
            boolean send = false;
            switch (dataType) {
                case SOC:
                    int soc = data.getInt("soc");
                    int soh = data.getInt("soh");
                    msg.arg1 = soc;
                    msg.arg2 = soh;
                    // A message is sent only when level or health differ from the cached pair. For
                    // example, cached 80/95 and a new 80/95 send nothing, while 81/95 sends.
                    if ((batteryLevel != soc) || (batteryHealth != soh)) {
                        send = true;
                    }
                    break;
                case VERSION_COMPARE:
                    // A version comparison result is always passed on, so the ROM colour is
                    // recomputed.
                    send = true;
                    break;
                default:
                    Log.w("Settings", "handleUIData : " + dataType);
            }
            if (send) {
                handler.sendMessage(msg);
            }
        }
    };

    private void updateRomColor(boolean newFirmwareAvailable) {
        // Red means newer firmware is available; otherwise the fixed ARGB colour 0xff40e0d0 is
        // used.
        changeRomView.setTextColor(newFirmwareAvailable ? Color.RED : 0xff40e0d0);
    }

    /**
     * Bound to the looper of the thread that creates the fragment, and message handling touches
     * views.
     */
    private final Handler handler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == BikeProtocol.DataType.SOC.getValue()) {
                // The cache is written only here, right as the views change, so onData's change
                // test compares against what is on screen.
                batteryLevel = msg.arg1;
                batteryHealth = msg.arg2;
                batteryView.setText(batteryLevel + " %");
                batteryHealthView.setText(batteryHealth + " %");
            } else if (msg.what == BikeProtocol.DataType.VERSION_COMPARE.getValue()) {
                updateRomColor(FirmwareManager.getInstance(mainActivity).isNewerAvailable());
            } else {
                switch (msg.what) {
                    case MainActivity.UIDATA_STATE_BT_TYPE:
                        // For the Bluetooth state type, 0 shows the Unpair label with the device
                        // address and 1 resets to the pair state; other values are ignored.
                        if (msg.arg1 == 0) {
                            setPairLabel(R.string.unpair, mainActivity.getDeviceAddress());
                        } else if (msg.arg1 == 1) {
                            resetBatteryDisplay();
                        }
                        break;
                    case 107:
                        // reset the diagnostic tool click count unless it is already unlocked
                        if (clickCount != 4) {
                            clickCount = 0;
                        }
                        break;
                    default:
                }
            }
        }
    };

    private void setPairLabel(int labelRes, String address) {
        if (pairButton != null) {
            pairButton.setText(labelRes);
        }
        // The label resource is recorded even when the button is null, so onClick stays in step
        // with it.
        pairLabelRes = labelRes;
        pairedValueView.setText(address);
    }

    private void resetBatteryDisplay() {
        // Returns the screen to the unpaired state: the pair label, address "none" and dashes for
        // both values. The caches go to -1 so the next SOC reading always displays, and the pair
        // button is re-enabled after an unpair tap disabled it.
        setPairLabel(R.string.pair, "none");
        batteryView.setText("-- %");
        batteryHealthView.setText("-- %");
        batteryLevel = -1;
        batteryHealth = -1;
        updateRomColor(false);
        if ((pairButton != null) && !pairButton.isEnabled()) {
            pairButton.setEnabled(true);
        }
    }

    private void updateParameterVisibility() {
        // The parameter row needs both a marker file named show_parameters_item at the external
        // storage root and an unlocked tool. When both hold, it copies the diagnostic row's
        // visibility.
        boolean enabled = new File(Environment.getExternalStorageDirectory(), "show_parameters_item").exists();
        if (!enabled || (clickCount != 4)) {
            parameterView.setVisibility(View.GONE);
        } else {
            parameterView.setVisibility(diagnosticView.getVisibility());
        }
    }

    private void refreshView() {
        SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        // The profile name is read from the activity's private preferences under a key from a
        // string resource; an empty value leaves the current text in place.
        String profileName = prefs.getString(getString(R.string.user_name), "");
        if (!profileName.isEmpty()) {
            profileNameView.setText(profileName);
        }
        // A true result from ensureBluetoothReady(false) shows the unpaired state; otherwise the
        // screen shows the Unpair label, the device address and any cached readings.
        if (mainActivity.ensureBluetoothReady(false)) {
            resetBatteryDisplay();
        } else {
            setPairLabel(R.string.unpair, mainActivity.getDeviceAddress());
            if (batteryLevel != -1) {
                batteryView.setText(batteryLevel + " %");
            }
            if (batteryHealth != -1) {
                batteryHealthView.setText(batteryHealth + " %");
            }
        }
        updateRomColor(FirmwareManager.getInstance(mainActivity).isNewerAvailable());
        updateParameterVisibility();
    }

}
