/*
 * Runs the main dashboard, which shows battery level, a range estimate, today's and total mileage
 * and link status, and drives a four-item icon bar. MainActivity pushes readings into listener.
 * The listener drops battery readings that change nothing shown and queues the rest as messages
 * for uiHandler. uiHandler applies them to the views and moves state from 0 (reset) to 2 (link up)
 * to 3 (first battery reading seen). The icon bar's click handler reads state, locked and charging
 * to decide whether items 0 and 1 act. dateReceiver and handler message 108 both refresh the
 * mileage totals.
 */
package mps.mps_bike.main;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import mps.mps_bike.R;
import mps.mps_bike.common.BaseFragment;
import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.common.BikeUtils;
import mps.mps_bike.common.HorizontalListView;
import mps.mps_bike.common.Units;

public class MainFragment extends BaseFragment {
    HorizontalListView hListView;
    ImageListAdapter adapter;
    /**
     * Background of the main content; its level is set to each battery percentage the handler
     * applies, so the level-list picks its image from the charge.
     */
    LevelListDrawable levelDrawable;

    private PercentTextView socView;
    private TextView estimateValueText;
    private TextView totalValueText;
    private TextView todayValueText;
    private TextView totalUnitText;
    private TextView todayUnitText;
    private ImageView btIcon;

    MainActivity mainActivity;
    /**
     * Set from MainActivity.toggleWarning() on each lock tap; while true, item 0 keeps its go_d
     * image.
     */
    private boolean locked = false;
    private boolean charging = false;

    /**
     * 0 after resetState, 2 once the link reports up, 3 after the first battery reading in state
     * 2; items 0 and 1 act only in state 3.
     */
    private int state = 0;
    /**
     * -1 means no reading; resetSoc restores it so a later real reading differs and passes the
     * duplicate check in onData.
     */
    private int soc = -1;
    /**
     * -1 means no warning; otherwise the index of the first BikeProtocol.workStateBits entry whose
     * bit is set in the work state, used to index errorTitles and recoverDescriptions.
     */
    private int warningIndex = -1;
    private String [] recoverDescriptions;
    private String [] errorTitles;

    /**
     * Handed to MainActivity.setCmdList whenever this screen re-registers its data callback.
     */
    private int[] cmdCycles = new int[]{800};

    /**
     * Passed with listener and dataBundles to setDataCallback in onCreateView and again in
     * onHiddenChanged.
     */
    final boolean[] dataTypeFlags = {true};
    final Bundle[] dataBundles = { new Bundle()};

    /**
     * Starting icons of the four bar items in position order; only positions 0 and 1 are swapped
     * later through setImageAt.
     */
    private final int [] iconIds = new int[]{
            R.drawable.ic_main_go_d,
            R.drawable.ic_main_lock_d,
            R.drawable.ic_main_history_n,
            R.drawable.ic_main_setting_n
    };

    MainActivity.DataCallback listener = new MainActivity.DataCallback() {
        @Override
        public void onData(BikeProtocol.DataType dataType, Bundle data)
        {
            Message msg = uiHandler.obtainMessage(dataType.getValue());
            switch (dataType) {
                case SOC:
                    // Example: a work state of 0x12 sets charging through bit 0x10, and newIndex
                    // becomes the first i whose workStateBits entry shares a bit with 0x12, or
                    // stays -1 if none does.
                    int newIndex = -1;
                    msg.arg1 = data.getInt("soc");
                    msg.arg2 = data.getInt("workstate");
                    // bit 0x10 of the work state marks charging
                    msg.obj = ((msg.arg2 & 0x10) == 0x10);
                    for (int i = 0; i < BikeProtocol.workStateBits.length; ++i) {
                        if ((msg.arg2 & BikeProtocol.workStateBits[i]) != 0) {
                            newIndex = i;
                            break;
                        }
                    }
                    // soc and charging hold what the handler last applied, so a reading equal in
                    // level, charging and warning is only logged, not queued.
                    if ((soc == msg.arg1) && (charging == (Boolean)msg.obj) && (newIndex == warningIndex)) {
                        Log.d("MainFragment", "handleUIData mSoc : " + soc + ", arg1 : " + msg.arg1);
                    } else {
                        // warningIndex is updated here, before the handler runs. handleMessage
                        // and onClick read this new value.
                        warningIndex = newIndex;
                        uiHandler.sendMessage(msg);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onState(int what, int arg1) {
            // Link events are queued unfiltered, with the event code as what; the handler's
            // non-battery branch acts only on UIDATA_STATE_BT_TYPE and 108.
            Message msg = uiHandler.obtainMessage(what);
            msg.arg1 = arg1;
            uiHandler.sendMessage(msg);

        }
    };

    /**
     * Blanks level and estimate only; unlike resetState it leaves the link icon, warning and state
     * untouched.
     */
    private void resetSoc(boolean isCharging) {
        soc = -1;
        socView.setLevel(-1, isCharging, true);
        estimateValueText.setText(R.string.empty_dash);
    }

    /**
     * Clears charging and warningIndex too, so afterwards any battery reading whose level is not
     * -1 passes the duplicate check in onData.
     */
    private void resetState() {
        btIcon.setImageResource(R.drawable.ic_main_nobt);
        charging = false;
        warningIndex = -1;
        socView.setWarning(warningIndex, false);
        resetSoc(charging);
        state = 0;
    }

    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The battery branch is picked by matching what against the SOC data type value;
            // msg.obj then carries the charging flag set in onData.
            if (msg.what == BikeProtocol.DataType.SOC.getValue()) {
                boolean isCharging = (Boolean)msg.obj;
                switch (state) {
                    // First reading after the link came up: the lock item shows lock_o or lock_n,
                    // and go gets go_n only when unlocked and not charging.
                    case 2:
                        state = 3;
                        if (locked) {
                            adapter.setImageAt(1, R.drawable.ic_main_lock_o);
                        } else {
                            adapter.setImageAt(1, R.drawable.ic_main_lock_n);
                            if (!isCharging) {
                                adapter.setImageAt(0, R.drawable.ic_main_go_n);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 3:
                        // charging still holds the previous reading here. A switch into charging
                        // disables go, and a switch out of charging enables it unless locked.
                        if (charging != isCharging) {
                            if (!charging) {
                                adapter.setImageAt(0, R.drawable.ic_main_go_d);
                            } else if (!locked) {
                                adapter.setImageAt(0, R.drawable.ic_main_go_n);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                }
                // charging and soc are stored only after the switch, so case 3 still compares
                // against the previous charging value.
                levelDrawable.setLevel(msg.arg1);
                charging = isCharging;
                soc = msg.arg1;
                socView.setWarning(warningIndex, false);
                socView.setLevel(msg.arg1, charging, true);
                // The estimate scales the percentage to 240 at full and truncates: 50 gives 120,
                // 33 gives 79.2, shown as 79.
                estimateValueText.setText("" + (int)(msg.arg1 * 240f/100f));
            } else {
                switch (msg.what) {
                    case MainActivity.UIDATA_STATE_BT_TYPE:
                        // arg1 0 means the link is up; the handler then waits in state 2 for a
                        // battery reading before touching items 0 and 1. Any other value resets
                        // the screen and puts both items back to their _d images.
                        if (msg.arg1 == 0) {
                            btIcon.setImageResource(R.drawable.ic_main_bt);
                            state = 2;
                        } else {
                            resetState();
                            adapter.setImageAt(1, R.drawable.ic_main_lock_d);
                            adapter.setImageAt(0, R.drawable.ic_main_go_d);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 108:
                        updateTotals();
                        break;
                }
            }
        }
    };

    /**
     * Mileage is scaled by the distance scale and shown with two decimals. The decimal separator
     * follows the default locale.
     */
    private void updateTotals() {
        totalValueText.setText(String.format("%.2f", mainActivity.getTotalMileage()
                * Units.getScale(Units.UnitType.DISTANCE)));
        todayValueText.setText(String.format("%.2f",
                mainActivity.getTodayMileage() *  Units.getScale(Units.UnitType.DISTANCE)));
    }

    @Override
    public String getTitle() {
        return "MainFragment";
    }

    @Override
    public void onAttach(Context context) {
        Log.d("MainFragment", "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // Opens only for a tap on the battery view while a warning is active. Index 0 has no
        // title, so its title view is hidden and only the recovery text shows.
        if (v.getId() == R.id.main_soc && warningIndex >= 0) {
            View dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.battery_warn_dlg, null);
            if (warningIndex > 0) {
                TextView title = dialogView.findViewById(R.id.title);
                title.setText(errorTitles[warningIndex]);
            } else {
                dialogView.findViewById(R.id.title).setVisibility(View.GONE);
            }

            TextView content = dialogView.findViewById(R.id.content);
            content.setText(recoverDescriptions[warningIndex]);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The host must be MainActivity, or the cast fails; every later method relies on
        // mainActivity.
        mainActivity = (MainActivity)getActivity();
		// Builds the next local midnight: at 15:42 the time fields are zeroed to 00:00:00.000 of
		// the same day, then one day is added.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MINUTE, 0);
		tomorrow.set(Calendar.HOUR_OF_DAY, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		tomorrow.add(Calendar.DATE, 1);
        // Registered here and unregistered in onDestroy, so totals keep refreshing while the
        // fragment is hidden.
        mainActivity.registerReceiver(dateReceiver, new IntentFilter("mps.mbike.myaction.datechanged"));
		// The alarm carries the same action the receiver filters on, first at that midnight and
		// then every AlarmManager.INTERVAL_DAY.
		BikeUtils.scheduleRepeatingAlarm(mainActivity, null, "mps.mbike.myaction.datechanged", 1, tomorrow.getTimeInMillis(), AlarmManager.INTERVAL_DAY);
        adapter = new ImageListAdapter(mainActivity, iconIds);
        // Both arrays are indexed by warningIndex when the warning dialog is built.
        recoverDescriptions = getResources().getStringArray(R.array.packerr_recover_array);
        errorTitles = getResources().getStringArray(R.array.packerr_type_array);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MainFragment", "onCreateView");
        View mainView = inflater.inflate(R.layout.fragment_main, container, false);
        // The content background must be a LevelListDrawable, or this cast fails.
        levelDrawable = (LevelListDrawable)(mainView.findViewById(R.id.main_content).getBackground());
        socView = mainView.findViewById(R.id.main_soc);
        // Starts at -1, the same level resetSoc uses when there is no reading.
        socView.setLevel(-1, false, false);
        socView.setOnClickListener(this);
        hListView = mainView.findViewById(R.id.hlv);
        estimateValueText = mainView.findViewById(R.id.main_estimate_value);
        btIcon = mainView.findViewById(R.id.main_bt_ic);
        totalValueText = mainView.findViewById(R.id.main_total_value);
        todayValueText = mainView.findViewById(R.id.main_today_value);
        updateTotals();

        totalUnitText = mainView.findViewById(R.id.main_total_unit);
        totalUnitText.setText(Units.getUnitLabel(Units.UnitType.DISTANCE));
        todayUnitText = mainView.findViewById(R.id.main_today_unit);
        todayUnitText.setText(Units.getUnitLabel(Units.UnitType.DISTANCE));

        // setCmdList runs only when setDataCallback returns true.
        if (mainActivity.setDataCallback(dataTypeFlags, listener, dataBundles)) {
            mainActivity.setCmdList(cmdCycles);
        }
        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainActivity.unregisterReceiver(dateReceiver);
    }

    @Override
    public void onDetach() {
        Log.d("MainFragment", "onDetach");
        super.onDetach();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("MainFragment", "onHiddenChanged " + hidden);
        // On becoming visible, both action items first go back to their _d images. The state read
        // from MainActivity then decides what to restore, under the same rules as the handler's
        // state 2 case.
        if (!hidden) {
            if (adapter == null) {
                adapter = new ImageListAdapter(mainActivity, iconIds);
                Log.d("MainFragment", "onHiddenChanged, hListViewAdapter is null ?? ");
            }
            adapter.setImageAt(0, R.drawable.ic_main_go_d);
            adapter.setImageAt(1, R.drawable.ic_main_lock_d);

            todayUnitText.setText(Units.getUnitLabel(Units.UnitType.DISTANCE));
            totalUnitText.setText(Units.getUnitLabel(Units.UnitType.DISTANCE));

            // Taken from MainActivity because link events may have arrived while another screen
            // held the data callback.
            state = mainActivity.getBleState();
            if (state >= 2) {
                btIcon.setImageResource(R.drawable.ic_main_bt);
                if (state == 3) {
                    if (locked) {
                        adapter.setImageAt(1, R.drawable.ic_main_lock_o);
                    } else {
                        adapter.setImageAt(1, R.drawable.ic_main_lock_n);
                        if (!charging) {
                            adapter.setImageAt(0, R.drawable.ic_main_go_n);
                        }
                    }
                } else {
                    // Linked but no reading yet: blank the level while keeping the link icon.
                    resetSoc(false);
                }
            } else {
                resetState();
            }
            adapter.notifyDataSetChanged();

            // Registers again because another screen may have replaced the callback;
            // ProfileFragment passes nulls.
            if (mainActivity.setDataCallback(dataTypeFlags, listener, dataBundles)) {
                mainActivity.setCmdList(cmdCycles);
            }
            // Totals are refreshed after a ride (position 0) and after settings (3), where the unit may change.
            if (adapter.getSelectedPosition() == 0 || adapter.getSelectedPosition() == 3) {
                updateTotals();
            }
            // Checked on each reveal and on each resume, so the notice can repeat.
            if (!BikeUtils.hasEnoughStorage(mainActivity.getDataDirPath(), true)) {
                Toast.makeText(mainActivity, mainActivity.getString(R.string.insufficient_capacity), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        Log.d("MainFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("MainFragment", "onResume");
        super.onResume();
        if (!BikeUtils.hasEnoughStorage(mainActivity.getDataDirPath(), true)) {
            Toast.makeText(mainActivity, mainActivity.getString(R.string.insufficient_capacity), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        Log.d("MainFragment", "onStart");
        super.onStart();

    }

    @Override
    public void onStop() {
        Log.d("MainFragment", " onStop");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here because hListView exists only after onCreateView.
        hListView.setAdapter(adapter);
        hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is recorded before any check, so even an ignored tap changes
                // getSelectedPosition, which onHiddenChanged reads.
                adapter.setSelectedPosition(position);
                switch (position) {
                    case 1:
                        // Lock acts only in state 3. Locking sets go to go_d; unlocking restores
                        // go_n unless charging.
                        if (state != 3) return;
                        locked = mainActivity.toggleWarning();
                        if (locked) {
                            adapter.setImageAt(position, R.drawable.ic_main_lock_o);
                            adapter.setImageAt(0, R.drawable.ic_main_go_d);
                        } else {
                            adapter.setImageAt(position, R.drawable.ic_main_lock_n);
                            if (!charging) {
                                adapter.setImageAt(0, R.drawable.ic_main_go_n);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 0:
                        // The same three conditions under which item 0 shows go_n.
                        if ((!locked) && (state == 3) && (!charging)) {
                                mainActivity.requestLocationSettings(position);
                        }
                        break;
                    case 3:
                    case 2:
                    default:
                        // Positions 2, 3 and any other position hand navigation to MainActivity.
                        mainActivity.switchFragment(position, true);
                        break;
                }
            }
        });
    }

    BroadcastReceiver dateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes totals when the daily alarm's action arrives.
            if ("mps.mbike.myaction.datechanged".equals(intent.getAction())) {
                updateTotals();
            }
        }
    };
}
