/*
 * Shows live ride data while recording: speed, power and battery gauges on a PanelView, plus
 * temperature, distance, active time, a clock and Bluetooth and GPS status icons. dataListener
 * receives readings from MainActivity and packs each into a Message whose what is the data type's
 * value. handler then applies the messages to the views on the looper of the thread that built the
 * fragment. onResume starts a recording when none has a start time yet, and stopRecording ends it
 * from the stop button, the back-key dialog or repeated charging reports.
 */
package mps.mps_bike.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import mps.mps_bike.R;
import mps.mps_bike.common.BaseFragment;
import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.common.Units;

public class DashboardFragment extends BaseFragment {
    /**
     * Charging reports in a row count it down; recording stops on the one that finds it 0. A
     * report without charging resets it to 3.
     */
    private int chargingCounter;
    /**
     * Set in onCreate; every path below assumes the host is MainActivity.
     */
    MainActivity activity;
    private PanelView panelView;
    private TextView temperatureText;
    private TextView distanceText;
    private TextView timeText;
    private TextView activeTimeText;
    private ImageView btIcon;
    private ImageView gpsIcon;
    /**
     * Handed to MainActivity.setCmdList only when setDataCallback returns true in onCreateView.
     */
    private final int[] cmdCycles = {1500, 170};
    /**
     * The four flags and four bundles are passed, together with dataListener, to
     * MainActivity.setDataCallback.
     */
    final boolean[] dataTypeFlags = {true, true, true, true};
    final Bundle[] dataBundles = {new Bundle(), new Bundle(), new Bundle(), new Bundle()};

    @Override
    public void onAttach(Context context) {
        Log.d("DashboardFragment","onAttach");
        super.onAttach(context);

    }

    @Override
    public String getTitle() {
        return "DashboardFragment";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.active_btn:
                Log.d("DashboardFragment","onClick, record stop button click");
                stopRecording();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    MainActivity.DataCallback dataListener = new MainActivity.DataCallback() {
        float latestWatt = 0;

        @Override
        public void onData(BikeProtocol.DataType dataType, Bundle message) {
            Message msg = handler.obtainMessage(dataType.getValue());
            switch (dataType) {
                case SPEED_DISTANCE:
                    // Speed travels as tenths in an int, e.g. 23.47 becomes 234 and is shown as
                    // 23.4. A negative speed leaves obj null, so the distance text is not touched.
                    msg.arg1 = (int) (message.getFloat("speed") * 10);
                    if (msg.arg1 >= 0) {
                        msg.obj = message.getFloat("distance");
                    } else {
                        msg.obj = null;
                    }
                    break;
                case ATIME:
                    msg.arg1 = message.getInt("activetime");
                    break;
                case V_A:
                    // Power becomes a gauge fraction of 600, e.g. 300 gives 0.5, and anything from
                    // 600 up is held at 1.0.
                    latestWatt = message.getFloat("watt");
                    float ratio;
                    if (latestWatt >= 600) {
                        ratio = 1.0f;
                    } else {
                        ratio = latestWatt / 600;
                    }
                    msg.obj = ratio;
                    break;
                case SOC:
                    // With the counter at 3, the first three charging reports still update the
                    // display, and the fourth stops recording without sending a message. arg1
                    // holds the work state only for this test and is then overwritten with the
                    // temperature.
                    msg.arg1 = message.getInt("workstate");
                    // bit 0x10 of the work state reports charging
                    if ((msg.arg1 & 0x10) != 0x10) {
                        chargingCounter = 3;
                    } else if (chargingCounter-- == 0) {
                        Log.w("DashboardFragment", "handleUIData, charging before stop record ?? ");
                        stopRecording();
                        return;
                    }
                    msg.arg1 = message.getInt("temperature");
                    msg.arg2 = message.getInt("soc");
                    break;
                default:
                    break;
            }
            handler.sendMessage(msg);
        }

        // State changes reuse the handler, with the state type as what; only
        // MainActivity.UIDATA_STATE_BT_TYPE is acted on.
        @Override
        public void onState(int type, int state) {
            Message msg = handler.obtainMessage(type);
            msg.arg1 = state;
            handler.sendMessage(msg);
        }
    };

    /**
     * Bound at construction to the current thread's looper, and relies on the views set in
     * onCreateView. Gauge index 1 takes the SOC, 2 the power fraction and 3 the speed.
     */
    private final Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BikeProtocol.DataType.V_A.getValue()) {
                panelView.setValue((Float) msg.obj, 2, true);
            } else if (msg.what == BikeProtocol.DataType.SOC.getValue()) {

                // A raw temperature of 60 or more is shown in red. Display is scale times raw plus
                // offset for the temperature unit, truncated to int.
                int color = msg.arg1 >= 60 ? Color.RED : getResources().getColor(R.color.Silver);
                temperatureText.setTextColor(color);
                temperatureText.setText((int) (Units.getScale(Units.UnitType.TEMPERATURE) * msg.arg1 + Units.getTemperatureOffset(Units.UnitType.TEMPERATURE)) + Units.getUnitLabel(Units.UnitType.TEMPERATURE));

                panelView.setValue(msg.arg2, 1, true);
            } else if (msg.what == BikeProtocol.DataType.SPEED_DISTANCE.getValue()) {
                float rawSpeed = msg.arg1 / 10.0f;
                float speed = rawSpeed * Units.getScale(Units.UnitType.DISTANCE);

                Log.d("DashboardFragment", "location speed, passed : " + msg.arg1 / 10.0f + " transformed: " + speed);
                panelView.setValue(speed, 3, true);
                // -1 is the sentinel for no speed, before scaling. The GPS icon only changes when
                // the speed leaves or reaches -1.
                if (mPreSpeed != rawSpeed) {
                    if (mPreSpeed == -1) {
                        gpsIcon.setImageResource(R.drawable.ic_dashboard_gps_n);
                    } else if (rawSpeed == -1) {
                        gpsIcon.setImageResource(R.drawable.ic_dashboard_gps_d);
                    }
                    Log.d("DashboardFragment", "Handler, mPreSpeed " + mPreSpeed);
                    mPreSpeed = rawSpeed;
                }
                if (msg.obj != null && (Float) msg.obj >= 0) {
                    distanceText.setText(String.format("%.2f %s", Units.getScale(Units.UnitType.DISTANCE) * (Float) msg.obj, Units.getUnitLabel(Units.UnitType.DISTANCE)));
                }
            } else if (msg.what == BikeProtocol.DataType.ATIME.getValue()) {
                // Active time is given in seconds, e.g. 3725 shows as 01:02:05.
                activeTimeText.setText(String.format("%02d:%02d:%02d", msg.arg1 / 3600, msg.arg1 % 3600 / 60, msg.arg1 % 60));
            } else if (msg.what == MainActivity.UIDATA_STATE_BT_TYPE) {

                // State 0 shows the _n Bluetooth icon. Any other state shows the _d icon, zeroes
                // the power and SOC gauges and blanks the temperature.
                if (msg.arg1 == 0) {
                    btIcon.setImageResource(R.drawable.ic_dashboard_bt_n);
                } else {
                    btIcon.setImageResource(R.drawable.ic_dashboard_bt_d);
                    panelView.setValue(0, 2, true);
                    temperatureText.setText("- " + Units.getUnitLabel(Units.UnitType.TEMPERATURE));
                    panelView.setValue(0, 1, true);
                }
            }
        }
    };

    /**
     * Last raw speed seen by the handler. It is -1 before any reading and after each stop, so the
     * next real reading switches the GPS icon.
     */
    private float mPreSpeed = -1;
    /**
     * Undoes what onResume started: resets the speed sentinel, stops the clock, disables
     * recording, drops keep-screen-on, calls switchFragment(4, false) and leaves fullscreen.
     */
    private void stopRecording() {
        mPreSpeed = -1;
        handler.removeCallbacks(clockRunnable);
        activity.enableRecord(false);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.switchFragment(4,false);
        activity.exitFullscreen();
    }

    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    final Calendar calendar = Calendar.getInstance();
    /**
     * Reschedules itself before showing HH:mm, so it keeps running every 12 seconds until
     * stopRecording removes it from the handler.
     */
    private final Runnable clockRunnable = new Runnable() {

        public void run() {
            handler.postDelayed(this, 12000);
            calendar.setTimeInMillis(System.currentTimeMillis());
            timeText.setText(timeFormat.format(calendar.getTime()));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("DashboardFragment","onCreate");
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("DashboardFragment","onCreateView");

        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        view.findViewById(R.id.active_btn).setOnClickListener(this);
        panelView = view.findViewById(R.id.panelview);
        timeText = view.findViewById(R.id.time_value);
        temperatureText = view.findViewById(R.id.temper_value);
        distanceText = view.findViewById(R.id.distance_value);
        activeTimeText = view.findViewById(R.id.active_time_value);
        btIcon = view.findViewById(R.id.bt_ok_idx);
        gpsIcon = view.findViewById(R.id.gps_ok_idx);

        if (activity.setDataCallback(dataTypeFlags,dataListener,dataBundles)) {
            activity.setCmdList(cmdCycles);
        }
        return view;
    }

    private void onStopConfirmed(DialogInterface di, int which) {
        di.dismiss();
        stopRecording();
    }

    /**
     * Only the release of the back key opens the confirm dialog and consumes the event; other keys
     * return false and pass through. The view only receives keys because onViewCreated makes it
     * focusable and focused.
     */
    private boolean handleBackKey(View view, int keyCode, KeyEvent event) {
        boolean retStatus = false;
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.
                KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.stop_go_to_next_confirm).setPositiveButton(R.string.ok, (di, which) -> onStopConfirmed(di,which))
                .setNegativeButton(R.string.cancel, (di, which) -> di.dismiss());
            AlertDialog dialog = builder.create();
            dialog.show();
            retStatus = true;
        }
        return retStatus;
    }

    @Override
    public void onPause() {
        Log.d("DashboardFragment","onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("DashboardFragment","onResume");
        super.onResume();
        // A start time of 0 means no recording is running yet, so resuming mid-ride neither
        // restarts the recording nor resets the charging counter.
        if (activity.getRecordData().getStartTime() == 0) {
            activity.setFullscreen();
            activity.enableRecord(true);
            chargingCounter = 3;
            handler.post(clockRunnable);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        Log.d("DashboardFragment","onResume "+activity.getRecordData().getStartTime());
    }

    @Override
    public void onStart(){
        Log.d("DashboardFragment","onStart");
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> handleBackKey(v,keyCode,event));
    }
}
