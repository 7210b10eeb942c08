package mps.mps_bike.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.maps.android.PolyUtil;

import diagnostic.DiagnosticFragment;
import diagnostic.FirmwareUpdateFragment;
import diagnostic.PackParamsFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import mps.mps_bike.R;
import mps.mps_bike.common.AlarmInitReceiver;
import mps.mps_bike.common.BaseFragment;
import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.common.BikeProtocol.DataType;
import mps.mps_bike.common.BikeUtils;
import mps.mps_bike.common.MqttBatchPublisher;
import mps.mps_bike.common.RideStats;
import mps.mps_bike.common.TypefaceCache;
import mps.mps_bike.common.Units;
import mps.mps_bike.db.DbContract;
import mps.mps_bike.db.FirmwareManager;

public class MainActivity extends FragmentActivity implements LocationListener{

    /**
     * The connection states are compared with < and >= throughout, so their numeric order matters:
     * anything below BLE_STATE_CONNECTED counts as no link.
     */
    private static final int BLE_STATE_DISCONNECTED =  0;
    private static final int BLE_STATE_CONNECTED = 2;
    private static final int BLE_STATE_SERVICE_DISCOVERED = 3;

    /**
     * Passed to DataCallback.onState with caseType 0 when the GATT link connects and 1 when
     * closeService tears the link down.
     */
    public static final int UIDATA_STATE_BT_TYPE = 105;
    /**
     * The one message code cmdHandler acts on; each tick removes any pending message with this
     * code before posting its successor, so only one poll tick is ever queued.
     */
    private static final int UIDATA_STATE_POLL_BT = 106;

    /**
     * Request codes that onActivityResult tells apart; REQUEST_LOCATION_SETTINGS is shared by the
     * system location settings screen and the settings resolution dialog started in
     * onLocationSettingsFailed.
     */
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int REQUEST_SELECT_DEVICE = 4;
    private static final int REQUEST_LOCATION_SETTINGS = 5;

    /**
     * Used by both permission requests, in onCreate and in requestPermissionsAndBind, so
     * onRequestPermissionsResult cannot tell which of them answered.
     */
    private static final int BLE_PERMISSION_REQUEST_CODE = 1001;
    /**
     * Extra poll ticks allowed without any incoming data, on top of one per scheduled command:
     * cmdTotal = cmdOrderCount + 5 sets the countdown in bleDataRetry.
     */
    private static final int TARGET_BLE_DATA_RETRY = 5;

    /**
     * Charge reminder delays used in onStop: 90 days after the last stop when soc is above 25,
     * otherwise 30 days; the reminder then repeats every 30 days.
     */
    private static final long millisecond3months = TimeUnit.DAYS.toMillis(90);
    private static final long millisecond1months = TimeUnit.DAYS.toMillis(30);

    final MainFragment mainFragment = new MainFragment();
    final ActivitiesFragment activitiesFragment = new ActivitiesFragment();
    final RecordFragment recordFragment = new RecordFragment();
    final DashboardFragment dashboardFragment = new DashboardFragment();
    final SettingsFragment settingsFragment = new SettingsFragment();
    final ProfileFragment profileFragment = new ProfileFragment();
    DiagnosticFragment diagnosticFragment = null;
    FirmwareUpdateFragment firmwareUpdateFragment = null;
    PackParamsFragment paramsFragment = null;
    /**
     * switchFragment maps actions 0 to 5 onto this array by position, while actions 11, 12 and 13
     * use the fragments created lazily above.
     */
    final BaseFragment[] pageFragments = {
            dashboardFragment, null, activitiesFragment, settingsFragment, recordFragment, profileFragment};
    /**
     * currentFragment is the one shown; previousFragment is the one onBackPressed makes current
     * when the back stack holds more than one entry.
     */
    BaseFragment currentFragment;
    BaseFragment previousFragment;

    private BluetoothAdapter bluetoothAdapter = null;
    private UartService uartService = null;
    private BluetoothDevice bluetoothDevice = null;
    private String deviceName = null;
    private int bleState = BLE_STATE_DISCONNECTED;
    /**
     * -1 means the link has already been closed, and closeService returns at once on -1; the GATT
     * connected broadcast sets it to 0, which tells the poll handler that a link that was up has
     * now been lost.
     */
    private int bleConnectRetry = -1;
    /**
     * Countdown of poll ticks without incoming data: every data notification resets it to
     * cmdTotal, each tick in the service-discovered state decrements it, and when it reaches 0 the
     * link is disconnected.
     */
    private int bleDataRetry = -1;
    /**
     * Column positions in the day-record cursor, looked up on the first update in enableRecord and
     * reused after that.
     */
    private int activityCountIndex = -1;
    private int distanceIndex = -1;

    /**
     * Incremented into arg1 of every poll message that cmdHandler posts for itself.
     */
    private int sendCount;

    /**
     * Used as the weight factor in the calorie estimate of saveRecord; onCreate replaces the
     * default with the stored profile value, and setWeight can change it later.
     */
    private int weight = 60;
    /**
     * -1 until a status frame (opcode 7) arrives after each connect; onStop schedules the charge
     * reminder only once a reading exists.
     */
    private int soc = -1;

    /**
     * Period in milliseconds for each command index, filled by setCmdList; a negative value leaves
     * that command out of the schedule, and sendCmd raises values of 170 or less to 180.
     */
    private final int[] cmdCycles = new int[BikeProtocol.commandList.size()];
    /**
     * One flag per DataType position, copied from setDataCallback; extractValues delivers a
     * decoded type only when its flag is set.
     */
    private final boolean[] dataTypeEnabled = new boolean[DataType.values().length];
    private boolean recording = false;
    private boolean fullscreen = false;
    private boolean warningEnabled = false;
    private boolean manualMode = false;
    private boolean suspended = false;

    private String dataDirPath;
    /**
     * The single RideStats object that saveRecord overwrites and onBackPressed resets when the
     * user leaves the record page.
     */
    private final RideStats recordData = new RideStats();
    /**
     * The PendingIntent returned by the last scheduleRepeatingAlarm call, handed back on the next
     * call.
     */
    private PendingIntent remindIntent = null;

    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private LocationSettingsRequest settingsRequest;
    private SettingsClient settingsClient;

    private LocationManager locationManager;

    /**
     * The same threshold in two units, read from string resources: ActiveTimeTask compares raw fix
     * speeds in m/s, and onLocationChanged compares km/h values.
     */
    private float minActiveSpeedKmh;
    private float minActiveSpeedMs;
    /**
     * Positions of accepted moving fixes for the current ride; created by the first
     * enableRecord(true) and encoded as a polyline when the ride is saved.
     */
    private List<LatLng> routePoints;
    /**
     * Distances in kilometres, since Location.distanceTo returns metres and every use divides by
     * 1000; tripDistance covers the current ride only.
     */
    private float totalMileage;
    private float todayMileage;
    private float tripDistance;
    private float maxSpeed;
    /**
     * The last fix that was added to the route; its speed is overwritten by each later accepted
     * fix so that ActiveTimeTask sees the current speed.
     */
    private Location lastLocation;
    /**
     * Minimum number of route points a ride needs before enableRecord adds its distance to the
     * mileage and stores it.
     */
    private int minPathSize;
    private String deviceAddress;
    /**
     * segmentActive turns true when a moving fix is added and false when a later fix reports any
     * speed; segmentStart then holds that later fix, so a moving fix that was never added can
     * still be closed off when recording stops.
     */
    private boolean segmentActive = false;
    private Location segmentStart = null;
    /**
     * Wall-clock start of the ride in milliseconds, set by requestLocationListen; 0 means no ride
     * has started, which onBackPressed checks.
     */
    private long startTime;
    /**
     * Seconds in which the speed was at or above the threshold, counted by ActiveTimeTask and
     * stored as the ride duration.
     */
    private int activeTime;
    /**
     * Local midnight of the current day in milliseconds, the key for day records and for the daily
     * mileage rollover.
     */
    private long todayInMs;
    /**
     * soc when recording began; the ride's energy use is startSoc - soc.
     */
    private int startSoc;
    private Timer activeTimer;
    private Dialog outOfRangeDialog;

    /**
     * The callback gets the caller's own Bundle objects: each is cleared and refilled before every
     * onData call, so one Bundle object is reused for every value of its type.
     */
    private DataCallback dataCallback;
    private Bundle[] dataBundles;

    /**
     * True between onPause and onResume; when the link is lost it picks a notification instead of
     * the in-app dialog.
     */
    private boolean paused;
    /**
     * While recording, sample slots are filled from the data: 0 volts and 1 amps in thousandths, 2
     * soc, 4 temperature times 10, 6 and 7 latitude and longitude in millionths, 8 km/h and 9 trip
     * distance in tenths of a kilometre.
     */
    MqttBatchPublisher dataRecorder;

    /**
     * A partial wake lock taken in onCreate and released in onDestroy, so the CPU keeps running
     * while the activity exists.
     */
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    private ConnectivityGuard locationHelper = null;

    /**
     * Reassembly state for frames split over several notifications: cmdStream collects the chunks,
     * frameRemaining counts the bytes still expected, and pendingFrame holds a complete frame
     * awaiting its CRC check.
     */
    ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
    int frameRemaining = 0;
    byte[] pendingFrame = null;

    /**
     * Number of connect attempts made by pollUart; at 10 the UART service is closed and the count
     * starts over.
     */
    private int queryCount = 0;
    /**
     * pollRunnable is handed to the scanner with every startScan, and addressListener receives
     * scanned addresses; onPause detaches the listener and onResume attaches it again.
     */
    Runnable pollRunnable = this::pollUart;
    BleScanner.DeviceFoundListener addressListener = this::setDeviceAddress;
    private BleScanner bleHelper = new BleScanner(this, addressListener);

    /**
     * cmdOrder lists, in ascending order, the command indexes that have a non-negative cycle;
     * cmdSentTime is indexed by position in that list and holds the ms offset from cmdStartTime of
     * the last send, so now - cmdStartTime - cmdSentTime[i] is the time since command cmdOrder[i]
     * was last sent.
     */
    private final int[] cmdOrder = new int[BikeProtocol.commandList.size()];
    private int cmdOrderCount = 0;
    private int cmdIndex;
    private int cmdTotal;
    private long cmdStartTime = 0;
    private final int[] cmdSentTime = new int[BikeProtocol.commandList.size()];
    private long lastSendTime = 0;

    /**
     * lastLocationTime is the time of the last accepted fix; accuracyThreshold in metres drops to
     * 10 after each accepted fix and is relaxed by onLocationChanged when fixes stop being
     * accepted.
     */
    private long lastLocationTime = 0;
    private int accuracyThreshold = 100;

    /**
     * Counts active seconds for the current ride; requestLocationListen schedules it at a fixed
     * 1000 ms rate on a daemon Timer, and stopLocationUpdates cancels it.
     */
    public class ActiveTimeTask extends TimerTask {
        @Override
        public void run() {
            // Runs once a second on the Timer's own thread, which hands the tick to the main
            // thread: the fields below are changed there.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(this);
                return;
            }
            // No fix has been added yet in this ride, so there is no speed to judge.
            if (lastLocation == null) {
                return;
            }

            // The speed comes from the last accepted fix, not just the last added one, so a rider
            // who has stopped stops adding seconds even though the route stays unchanged.
            if (lastLocation.getSpeed() >= minActiveSpeedMs) {
                Log.d("MainActivity", "now " + lastLocation.getSpeed());
                activeTime++;
                if (dataCallback != null) {
                    Bundle b = dataBundles[DataType.ATIME.getValue()];
                    b.putInt("activetime", activeTime);
                    dataCallback.onData(DataType.ATIME, b);
                }
            }else {
                Log.d("MainActivity", "now " + lastLocation.getSpeed());
            }
        }
    }

    /**
     * Used instead of the dialog when the activity is paused; the poll handler turns the screen on
     * first if it is off.
     */
    private void showOutOfRangeWarning() {
        BikeUtils.showNotification(this, 0, R.string.warning,
                R.string.bt_out_of_range, R.drawable.ic_lock_white);
    }

    /**
     * Starts the link setup: with permissions granted, PERMISSION_GRANTED is 0, so a sum other
     * than 0 means at least one location permission is missing and both are requested. Binding
     * does not wait for the answer; BIND_AUTO_CREATE starts UartService, onServiceConnected then
     * starts the scan, and the receiver is registered for the UART broadcasts.
     */
    private void requestPermissionsAndBind() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int location_allow = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            location_allow += checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (location_allow != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};
                requestPermissions(permissions, BLE_PERMISSION_REQUEST_CODE);
            }
        }
        final Intent uart = new Intent(this, UartService.class);
        bindService(uart, serviceConnection, BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(uartReceiver, createUartFilter());
    }

    /**
     * Ends a ride's sensing: called from enableRecord(false) and from onDestroy, it removes the
     * fused location callback and cancels the active-time timer.
     */
    private void stopLocationUpdates() {
        locationClient.removeLocationUpdates(locationCallback);
        if (activeTimer != null) {
            activeTimer.cancel();
            activeTimer = null;
        }
    }

    /**
     * Turns the screen on briefly: ACQUIRE_CAUSES_WAKEUP wakes it on acquire, and ON_AFTER_RELEASE
     * keeps it lit for a moment after the immediate release; the 10 s timeout bounds the lock if
     * release were skipped.
     */
    private void wakeUp() {
        Log.d("MainActivity", "wakeUp");
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                "mps:wakelocktag");
        wakeLock.acquire(10000);
        wakeLock.release();
    }

    /**
     * Reads locationRequest, so it has to run after createLocationRequest, as onCreate does.
     */
    private void buildLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    /**
     * The poll loop, built on the looper of the thread that constructs the activity (its main
     * thread). Each UIDATA_STATE_POLL_BT message handles one tick and posts the next one, either
     * after 1500 ms or after the wait until the next due command.
     */
    private final Handler cmdHandler = new Handler(Looper.myLooper()) {

        @Override
        public void handleMessage(Message msg) {

            // In manual mode a tick is dropped without posting a successor, so the loop stays
            // stopped until a later sendCmd posts a new message.
            if (manualMode) {
                return;
            }

            switch (msg.what) {
                case UIDATA_STATE_POLL_BT:
                    // Dropping pending duplicates keeps one tick in flight even when sendCmd,
                    // called for each good frame, adds a message before the delayed one is due.
                    removeMessages(msg.what);
                    Message next_msg = obtainMessage(msg.what, sendCount++, msg.arg2);

                    // Below the connected state nothing is sent. bleConnectRetry is 0 only after a
                    // link was up and has not been closed since, so this branch warns (if enabled)
                    // once and closes; closeService sets -1, so later ticks only reschedule.
                    if (bleState < BLE_STATE_CONNECTED) {
                        if (bleConnectRetry == 0) {
                            // With warnings enabled, the dialog is shown while the activity is in
                            // the foreground; in the background the screen is woken if it is off
                            // and a notification is posted.
                            if (warningEnabled) {
                                if (!paused) {
                                    outOfRangeDialog.show();
                                }else {
                                    if (! isScreenOn()) {
                                        wakeUp();
                                    }
                                    showOutOfRangeWarning();
                                }
                            }

                            Log.w("MainActivity", "handler, mBLEConnectRetry is 0, closeService.");
                            closeService();
                        }
                    } else {
                        switch (bleState) {
                            // Connected, but no data has arrived yet: the poll command is resent
                            // every 1.5 s until the first data notification moves the state to
                            // service-discovered.
                            case BLE_STATE_CONNECTED:
                                sendBytes(BikeProtocol.pollCommand);
                                break;
                            case BLE_STATE_SERVICE_DISCOVERED:
                                // Decremented before the check, so with cmdTotal 7 the link is
                                // dropped on the seventh tick in a row without incoming data.
                                bleDataRetry--;
                                if (bleDataRetry != 0) {
                                    lastSendTime = System.currentTimeMillis();
                                    // Starting value of the search for the shortest wait; with no
                                    // scheduled commands it is never lowered, so such a tick waits
                                    // 59999 ms.
                                    int minDelay = 59999;
                                    int minProcIndex = cmdIndex;
                                    int i;
                                    // Scans from cmdIndex to the end of the list, without
                                    // wrapping, and sends only the first due command. Example:
                                    // cycle 1000, last send 600 ms ago, gives realCycle 600, not
                                    // due, wait 400; at 1000 ms or more the command is sent.
                                    for (i = cmdIndex; i < cmdOrderCount; i++) {
                                        int realCycle = (int) (lastSendTime - cmdStartTime - cmdSentTime[i]);
                                        if (realCycle < cmdCycles[cmdOrder[i]]) {
                                            int diffDelay = cmdCycles[cmdOrder[i]] - realCycle;
                                            if (diffDelay < minDelay) {
                                                minDelay = diffDelay;
                                                minProcIndex = i;
                                            }
                                            continue;
                                        }

                                        uartService.writeRxCharacteristic(BikeProtocol.commandList.get(cmdOrder[i]));
                                        // Before this line cmdSentTime[i] + realCycle equals now -
                                        // cmdStartTime, so the slot now records the time of this
                                        // send, and the next interval is measured from it.
                                        cmdSentTime[i] += realCycle;
                                        // Moves the scan start one position on, wrapping to 0
                                        // after the last entry, so commands take turns when
                                        // several are due at once.
                                        cmdIndex = ((cmdIndex + 1) < cmdOrderCount) ? (cmdIndex + 1) : 0;
                                        break;
                                    }
                                    // The scan reached the end without sending, so the tick waits
                                    // exactly until the nearest command is due and the next scan
                                    // starts at that command's position.
                                    if (i == cmdOrderCount) {
                                        // no command is due yet, wait for the nearest one
                                        if (0 == cmdOrderCount) {
                                            // With an empty schedule (setCmdList given null or an
                                            // array that is too long), command 0 is sent on every
                                            // tick.
                                            uartService.writeRxCharacteristic(BikeProtocol.commandList.get(0));
                                        }
                                        cmdIndex = minProcIndex;
                                        Log.d("MainActivity", "send delay " + cmdStartTime + " " + cmdSentTime[0] + " " + minDelay);
                                        sendMessageDelayed(next_msg, minDelay);
                                        return;
                                    }
                                }else {
                                    // The countdown ran out without data: the link is dropped, and
                                    // the resulting GATT disconnected broadcast lowers bleState.
                                    bleDataRetry = -1;
                                    uartService.disconnect();
                                    Log.w("MainActivity", "handler, mBLEDataRequireRetry is 0, disconnect bt service.");
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    Log.i("MainActivity", "handler end, ble status:"+ bleState);
                    sendMessageDelayed(next_msg, 1500);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Queues one immediate poll tick. The index is only range-checked and used to clamp its own
     * cycle (for example 150 becomes 180); the handler decides which command is actually sent.
     * Returns false without posting when the index is outside commandList.
     */
    private boolean sendCmd(int index) {
        if (index < BikeProtocol.commandList.size() && index >= 0) {
            if (cmdCycles[index] <= 170) {
                Log.w("MainActivity", "sendCmdMessage, CmdCycles is too short, reassign : " + cmdCycles[index]);
                cmdCycles[index] = 180;
            }
            Message next_msg = cmdHandler.obtainMessage(
                    UIDATA_STATE_POLL_BT, index, cmdCycles[index]);

            cmdHandler.sendMessage(next_msg);
            Log.w("MainActivity", "sendCmdMessage, send the message : " + index);
        }else {
            Log.w("MainActivity", "sendCmdMessage, cmdOrder error : " + index);
            return false;
        }
        return true;
    }

    /**
     * Stores the address the scanner reports; pollUart connects to it, and the GATT broadcasts
     * test it for null.
     */
    private void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    /**
     * Each call makes one connect attempt to the last reported address; after 10 attempts the UART
     * service is closed and the count restarts.
     */
    private void pollUart() {
        if (uartService == null) {
            return;
        }

        if (queryCount >= 10) {
            queryCount = 0;
            uartService.close();
            return;
        }

        queryCount++;
        uartService.connect(deviceAddress);
    }

    /**
     * Bridges the bound UartService to the activity: on connect it takes the service through its
     * binder, initializes Bluetooth (finishing the activity when that fails) and starts scanning
     * with pollRunnable.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            uartService = ((UartService.UartBinder) rawBinder).getService();
            Log.d("MainActivity", "onServiceConnected mService= " + uartService);
            if (!uartService.initialize()) {
                Log.e("MainActivity", "Unable to initialize Bluetooth");
                finish();
            }

            bleHelper.startScan(pollRunnable);
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // The service went away, so scanning stops and the link is told to disconnect.
            BleScanner.stopScan();
            uartService.disconnect();
            Log.w("MainActivity", "onServiceDisconnected");
        }
    };

    /**
     * Receives the UART service's local broadcasts; it is registered in requestPermissionsAndBind
     * and unregistered in onDestroy. Each action moves bleState, and data chunks are reassembled
     * into frames here.
     */
    private final BroadcastReceiver uartReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED":
                    Log.d("MainActivity", "ACTION_GATT_CONNECTED");

                    // A connect without a scanned address did not come from this activity's scan
                    // flow and is ignored.
                    if (deviceAddress == null) {
                        Log.d("MainActivity", "BLEReceiver, legacy connected ??");
                        return;
                    }
                    BleScanner.stopScan();

                    // soc is cleared so that onStop waits for a fresh reading from this device,
                    // and bleConnectRetry 0 arms the lost-link handling of the poll handler.
                    bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                    deviceName = bluetoothDevice.getName();
                    soc = -1;
                    bleState = BLE_STATE_CONNECTED;
                    bleConnectRetry = 0;

                    if (dataCallback != null) {
                        dataCallback.onState(UIDATA_STATE_BT_TYPE, 0);
                    }

                    break;
                case "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED":
                    Log.d("MainActivity", "UART_DISCONNECT_MSG, "+ bleState
                            +", "+ deviceAddress);

                    // A disconnect while not connected changes nothing.
                    if (bleState < BLE_STATE_CONNECTED) {
                        break;
                    }

                    // The address was cleared (see unpairDevice), so the link is torn down and
                    // scanning restarts.
                    if (deviceAddress == null) {
                        Log.w("MainActivity", "closeService");
                        closeService();
                    }

                    // Dropping to disconnected lets the next poll tick, with bleConnectRetry still
                    // 0, warn about the lost link and close it.
                    if (bleState >= BLE_STATE_CONNECTED) {
                        bleState = BLE_STATE_DISCONNECTED;
                    }
                    break;
                case "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED":

                    // Data notifications begin only after TX notification is enabled; until then
                    // the handler keeps sending the poll command.
                    uartService.enableTxNotification();
                    break;
                case "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE":

                    final byte[] data = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");

                    if (data == null || data.length == 0) {
                        break;
                    }

                    // Frames are only assembled while a command schedule exists; without one a
                    // chunk still counts as a sign of life below.
                    if (cmdOrderCount != 0) {
                        // a response may arrive split over several notifications
                        if (BikeUtils.isValidHeader(data)) {
                            // The little-endian length at offset 4 decides the case. If it is
                            // smaller than this chunk, the chunk is a whole frame; otherwise 4 +
                            // length bytes are expected. Example: length 200 with a 20-byte first
                            // chunk sets 204, leaving 184 after this chunk.
                            int lenExternal = BikeUtils.readIntLE(data , 4);
                            if (lenExternal < data.length) {
                                pendingFrame = data;
                                frameRemaining = 0;
                            }else {
                                frameRemaining = 4 + lenExternal;
                                cmdStream.reset();
                                pendingFrame = null;
                            }
                        }

                        // Only an exact count of 0 completes the frame; a chunk that drives the
                        // count below 0 leaves the frame incomplete until the next header resets
                        // it.
                        if (frameRemaining > 0) {
                            try {
                                cmdStream.write(data);
                                frameRemaining -= data.length;
                                if (frameRemaining == 0) {
                                    cmdStream.flush();
                                    pendingFrame = cmdStream.toByteArray();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    // Closing a ByteArrayOutputStream has no effect, so the stream
                                    // keeps collecting the next chunk.
                                    cmdStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // A frame is decoded only when its CRC matches, and each good frame fires
                        // the next poll tick at once instead of waiting for the delayed one.
                        if (pendingFrame != null && BikeUtils.verifyCrc(pendingFrame)) {
                            extractValues(pendingFrame);
                            if (! manualMode) {
                                sendCmd(cmdOrder[0]);
                            }
                        }
                        // A frame is handled once; a chunk without a header must not repeat it.
                        pendingFrame = null;
                    }

                    // Any incoming chunk refreshes the countdown of ticks without data and marks
                    // the link as able to take scheduled commands.
                    bleDataRetry = cmdTotal;
                    bleState = BLE_STATE_SERVICE_DISCOVERED;

                    break;
                // The device lacks the UART service, so the link is closed and scanning restarts.
                case "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART":
                    Log.d("MainActivity", "Rec cb: DEVICE_DOES_NOT_SUPPORT_UART, closeService");
                    bleState = BLE_STATE_DISCONNECTED;
                    closeService();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Decodes one verified frame: byte 9 picks the result class and byte 8 the opcode, and the
     * values sit at fixed offsets. Nothing is decoded without a callback; types 23, 25 and 29 use
     * the DataType value minus 30 as the index for both the flag and the bundle.
     */
    private void extractValues(final byte[] response) {
        if (dataCallback == null) {
            Log.w("MainActivity", "extractValuesFromCmd, mUIDataHandleCallback is null in " + currentFragment);
            return;
        }

        Bundle b;
        switch (response[9]) {
            case 0:
                switch (response[8]) {
                    case 7:
                        // Single bytes read as signed Java bytes; the 4-byte value at offset 10 is
                        // read little-endian.
                        int temperature = response[14];
                        soc = response[16];
                        int soh = response[17];
                        int workstate = ByteBuffer.wrap(response, 10, 4).order(
                                ByteOrder.LITTLE_ENDIAN).getInt();
                        Log.d("MainActivity","temper1 : " + temperature + " soc : " + soc + " workstate : " + workstate);
                        if (recording) {
                            // Samples go to the recorder only during a ride, whether or not the UI
                            // asked for this type.
                            dataRecorder.setSample(2, soc);
                            dataRecorder.setSample(4, temperature * 10);
                        }
                        if (dataTypeEnabled[DataType.SOC.getValue()]) {
                            b = dataBundles[DataType.SOC.getValue()];
                            b.clear();
                            b.putInt("soc", soc);
                            b.putInt("soh", soh);
                            b.putInt("workstate", workstate);
                            b.putInt("temperature", temperature);
                            dataCallback.onData(DataType.SOC, b);
                        }
                        break;
                    case 9:
                        // Two little-endian floats divided by 1000; for example a raw 52000.0 at
                        // offset 10 gives 52.0.
                        float voltage = ByteBuffer.wrap(response, 10, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat() / 1000;
                        float amperage = ByteBuffer.wrap(response, 14, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat() / 1000;
                        Log.d("MainActivity","V : " + voltage + " A : " + amperage);
                        // The sign of the current is dropped, so the power handed on in watt is
                        // never negative.
                        amperage = Math.abs(amperage);
                        if (recording) {
                            // Stored back as integer thousandths: 52.0 V becomes 52000.
                            dataRecorder.setSample(0, ((int)(voltage * 1000)));
                            dataRecorder.setSample(1, ((int) (amperage * 1000)));
                        }
                        if (dataTypeEnabled[DataType.V_A.getValue()]) {
                            b = dataBundles[DataType.V_A.getValue()];
                            b.clear();
                            b.putFloat("watt", voltage * amperage);
                            dataCallback.onData(DataType.V_A, b);
                        }
                        break;
                    case 23:
                        if (! dataTypeEnabled[DataType.MEASURE_DATA.getValue() - 30]) {
                            return;
                        }

                        // The first measurement frame after a reset of FirmwareManager
                        // (closeService and unpairDevice both reset it) supplies 10 ASCII bytes
                        // from offset 106 for the version check and is not itself handed on; the
                        // callback gets VERSION_COMPARE with a null bundle.
                        if (FirmwareManager.getInstance(this).getCurrentVersion() == null) {
                            FirmwareManager.getInstance(this).checkVersion(BikeUtils.bytesToAscii(response, 106, 10));
                            dataCallback.onData(DataType.VERSION_COMPARE, null);
                        } else {
                            b = dataBundles[DataType.MEASURE_DATA.getValue() - 30];
                            b.clear();
                            b.putByteArray("measuredata", response);
                            dataCallback.onData(DataType.MEASURE_DATA, b);
                        }
                        break;
                    case 25:
                        if (! dataTypeEnabled[DataType.PARAM_DATA.getValue() - 30]) {
                            return;
                        }

                        b = dataBundles[DataType.PARAM_DATA.getValue() - 30];
                        b.clear();
                        b.putByteArray("paramsdata", response);
                        dataCallback.onData(DataType.PARAM_DATA, b);
                        break;
                    case 29:
                        if (! dataTypeEnabled[DataType.HISTORY_DATA.getValue() - 30]) {
                            return;
                        }
                        b = dataBundles[DataType.HISTORY_DATA.getValue() - 30];
                        b.clear();
                        b.putByteArray("historydata", response);
                        dataCallback.onData(DataType.HISTORY_DATA, b);
                        break;
                    default:
                        // Any other opcode is only logged, together with the two bytes at offsets
                        // 10 and 11.
                        Log.w("MainActivity", "failure op is " + response[8] + ", return code is " + response[10] + " " + response[11]);
                        break;
                }
                break;
            case 1:
                int romchange;
                // Result class 1 always reports ROM_CHANGE in bundle 0: opcode 1 carries a
                // big-endian int at offset 11, opcode 3 a big-endian short at offset 10
                // (sign-extended), and other opcodes send the bundle empty.
                b = dataBundles[0];
                b.clear();
                switch (response[8]) {
                    case 0x01:
                        romchange = ByteBuffer.wrap(response, 11, 4).order(
                                ByteOrder.BIG_ENDIAN).getInt();
                        b.putInt("romchange", romchange);
                        break;
                    case 0x03:
                        romchange = ByteBuffer.wrap(response, 10, 2).order(
                                ByteOrder.BIG_ENDIAN).getShort();
                        b.putInt("romchange", romchange);
                        break;
                    default:
                        break;
                }
                dataCallback.onData(DataType.ROM_CHANGE, b);
                break;
            default:
                break;
        }
    }

    /**
     * Uses isInteractive from API 20 and the older isScreenOn below it.
     */
    private boolean isScreenOn() {
        boolean isInteractive;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isInteractive = powerManager.isInteractive();
        } else {
            isInteractive = powerManager.isScreenOn();
        }

        return isInteractive;
    }

    /**
     * Runs once the location settings check passes and opens the page that requestLocationSettings
     * asked for.
     */
    private void onLocationSettingsOk(int action,
                                      LocationSettingsResponse locationSettingsResponse) {
        Log.i("MainActivity", "All location settings are satisfied.");
        switchFragment(action, true);
    }

    /**
     * RESOLUTION_REQUIRED opens the system dialog, whose answer arrives in onActivityResult under
     * REQUEST_LOCATION_SETTINGS and does not open the page; an unfixable setting only shows a
     * toast, and other codes are ignored.
     */
    private void onLocationSettingsFailed(Exception e) {
        int statusCode = ((ApiException) e).getStatusCode();
        switch (statusCode) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i("MainActivity", "Location settings are not satisfied. Attempting to upgrade location settings ");
                try {
                    // the result comes back in onActivityResult()
                    ((ResolvableApiException) e).startResolutionForResult(MainActivity.this, REQUEST_LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException sie) {
                    Log.i("MainActivity", "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                Log.e("MainActivity", errorMessage);
                Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the location settings against the 2 s high-accuracy request and then opens page
     * action; the Activity overloads tie both listeners to this activity's lifecycle.
     */
    public void requestLocationSettings(int action) {
        settingsClient.checkLocationSettings(settingsRequest)
                .addOnSuccessListener(MainActivity.this, locationSettingsResponse -> onLocationSettingsOk(action, locationSettingsResponse))
                .addOnFailureListener(MainActivity.this, e -> onLocationSettingsFailed(e));
    }

    /**
     * Truncates now to local midnight. If that differs from todayInMs, a new day has begun: the
     * key is updated, todayMileage is reset, and false is returned. Returns true on the same day.
     */
    private boolean checkDateChanged() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        if (cal.getTimeInMillis() != todayInMs) {
            todayInMs = cal.getTimeInMillis();
            todayMileage = 0;
            return false;
        }
        return true;
    }

    /**
     * Fixes every 2 s, and never faster, at high accuracy; this is the request used for updates
     * and for the settings check.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Tears the link down once per connection, since the -1 guard makes later calls return until a
     * connect sets 0 again. It clears the firmware state and the address, closes the service,
     * sends onState case 1 and starts scanning again.
     */
    private void closeService() {
        if (bleConnectRetry == -1) {
            return;
        }
        bleConnectRetry = -1;
        FirmwareManager.getInstance(this).reset();
        deviceAddress = null;
        bluetoothDevice = null;
        uartService.close();
        if (dataCallback != null) {
            dataCallback.onState(UIDATA_STATE_BT_TYPE, 1);
        }
        bleHelper.startScan(pollRunnable);
    }

    /**
     * Receiver of decoded device values and link state; only one is registered at a time, and
     * onData may get a null bundle for VERSION_COMPARE.
     */
    public interface DataCallback {
        void onData(BikeProtocol.DataType type, Bundle bundle);

        void onState(int type, int caseType);
    }

    /**
     * Ignores batches while no ride is recording. It takes the last fix, but uses the one before
     * it when that one has a better accuracy or the last fix has none. Example: last 25 m and
     * previous 8 m gives the previous fix.
     */
    private LocationCallback createLocationCallback() {
        return new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (! recording) {
                    return;
                }
                super.onLocationResult(locationResult);
                Location location = locationResult.getLastLocation();

                final int count = locationResult.getLocations().size();
                if (location.hasAccuracy()) {
                    // prefer the previous fix when it is more accurate
                    if (count > 1 && locationResult.getLocations().get(count - 2).hasAccuracy()
                        && locationResult.getLocations().get(count - 2).getAccuracy() < location.getAccuracy()) {
                        location = locationResult.getLocations().get(count - 2);
                    }
                }else if (count > 1) {
                    location = locationResult.getLocations().get(count - 2);
                }

                MainActivity.this.onLocationChanged(location);
            }

        };
    }

    /**
     * Registers or clears the receiver. Passing the current callback again changes nothing and
     * returns false; a null in any argument clears both callback and bundles. Flags beyond the
     * array length count as false, extra flags are ignored, and a mismatch is logged.
     */
    public boolean setDataCallback(boolean[] dataTypeFlags, DataCallback callback, Bundle[] data) {
        if (callback == dataCallback) {
            return false;
        }

        if (dataTypeFlags != null && callback != null && data != null) {
            if (DataType.values().length < dataTypeFlags.length || dataTypeFlags.length == 0) {
                Log.w("MainActivity", "dataTypeFlags.length is weird : " + dataTypeFlags.length);
            }

            for (int i = 0; i < DataType.values().length; i++) {
                dataTypeEnabled[i]= i < dataTypeFlags.length && dataTypeFlags[i];
            }
            dataCallback = callback;
            dataBundles = data;
        } else {
            dataCallback = null;
            dataBundles = null;
        }

        return true;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * Shows the page for action. With save2backStack the transaction is put on the back stack
     * under the current fragment's title; with no current fragment, actions below 4 count the main
     * page as current. Fragments are added once, tagged by their titles, and hidden or shown after
     * that, so onBackPressed can find them again by tag.
     */
    public void switchFragment(int action, boolean save2backStack) {
        BaseFragment next_fragment = null;
        if (action >= 0 && action <= pageFragments.length - 1) {
            next_fragment = pageFragments[action];
        }else {
            switch (action) {
                case 11:
                    if (diagnosticFragment == null) {
                        diagnosticFragment = new DiagnosticFragment();
                    }
                    next_fragment = diagnosticFragment;
                    break;
                case 12:
                    if (firmwareUpdateFragment == null) {
                        firmwareUpdateFragment = new FirmwareUpdateFragment();
                    }
                    next_fragment = firmwareUpdateFragment;
                    break;
                case 13:
                    if (paramsFragment == null) {
                        paramsFragment = new PackParamsFragment();
                    }
                    next_fragment = paramsFragment;
                    break;
                default:
                    Log.d("MainActivity", "switchFragment, wrong mode: " + action);
                    return;
            }
        }

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();

        if (save2backStack) {
            if (currentFragment == null && action < 4) {
                currentFragment = mainFragment;
            }
            t.addToBackStack(currentFragment.getTitle());
            if (currentFragment == next_fragment) {
                Log.w("MainActivity", "the last switch is fail");
            } else {
                previousFragment = currentFragment;
            }
        }
        if (currentFragment != null) {
            t.hide(currentFragment);
        }
        if (! next_fragment.isAdded()) {
            t.add(R.id.sample_content_fragment, next_fragment, next_fragment.getTitle());
        }
        t.show(next_fragment);
        t.commit();

        currentFragment = next_fragment;
        if (currentFragment == previousFragment) {
            Log.e("MainActivity", "switch fragment fail");
        }
    }

    /**
     * The five UART actions that uartReceiver handles; registering for other actions would leave
     * them unhandled.
     */
    private IntentFilter createUartFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        filter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        return filter;
    }

    /**
     * Returns true when a device still has to be found (no link and no known device), opening the
     * device list if select is set, and also when Bluetooth or location is off, after a toast.
     * Returns false when a link or device already exists; onResume scans only on true.
     */
    public boolean ensureBluetoothReady(boolean select) {
        if (bluetoothAdapter.isEnabled() && locationHelper.isLocationEnabled()) {
            if (bleState < BLE_STATE_CONNECTED && bluetoothDevice == null) {
                if (select) {
                    startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_SELECT_DEVICE);
                }
                return true;
            }
            return false;
        }

        Toast.makeText(this, getString(R.string.no_bt_no_loc), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Any exception from the write, including the one thrown while no service is bound, becomes
     * false.
     */
    public boolean sendBytes(byte[] bytes) {
        try {
            uartService.writeRxCharacteristic(bytes);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rebuilds the schedule from cmdSend, whose entry i is the cycle in ms of command i. Example:
     * {1000, -1, 5000} gives cmdOrder {0, 2}, cmdSentTime {-1000, -5000}, so both are due at once,
     * and cmdTotal 7. A null or too-long array leaves only command 0, with cycle 600000 and no
     * scheduled entries.
     */
    public void setCmdList(int[] cmdSend) {
        Log.d("MainActivity", "setCmdList & removeCallbacksAndMessages " + Arrays.toString(cmdSend));
        cmdHandler.removeCallbacksAndMessages(null);
        cmdOrderCount = 0;
        cmdIndex = 0;
        if (cmdSend == null || BikeProtocol.commandList.size() < cmdSend.length) {
            cmdCycles[0] = 600000;
            sendCmd(0);
        }else {
            for (int i = 0; i < cmdCycles.length; i++) {
                if (i < cmdSend.length) {
                    cmdCycles[i] = cmdSend[i];
                    if (cmdCycles[i] >= 0) {
                        // A negative offset equal to the cycle makes realCycle at least the cycle
                        // on the first tick, so every scheduled command is due right away.
                        cmdSentTime[cmdOrderCount] = -cmdCycles[i];
                        cmdOrder[cmdOrderCount] = i;
                        cmdOrderCount++;
                    }
                } else {
                    cmdCycles[i] = -1;
                }
            }
            sendCmd(cmdOrder[0]);
        }
        // sendCmd only queues the tick, so cmdTotal and cmdStartTime are set before the handler
        // reads them.
        cmdTotal = cmdOrderCount + TARGET_BLE_DATA_RETRY;
        cmdStartTime = System.currentTimeMillis();
    }

    /**
     * Hides the system bars in sticky immersive mode on API 11 and above, and with the window flag
     * below that; the fullscreen field lets onWindowFocusChanged apply it again.
     */
    public void setFullscreen() {
        Log.d("MainActivity", "setFullscreen");
        fullscreen = true;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
            int flags =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Turning manual mode on drops every queued tick; turning it off does not restart the loop,
     * which resumes on the next sendCmd, for example from setCmdList.
     */
    public void setManualMode(boolean manual) {
        if (manual) {
            cmdHandler.removeCallbacksAndMessages(null);
        }
        manualMode = manual;
        Log.d("MainActivity", "manual command mode is " + manualMode);
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Fills the shared RideStats; totalTime is in seconds. The calorie factor index is 0 below 11
     * km/h, 1 from 11 to under 21, and 2 from 21 up; with no time at all, calories are 0.
     */
    public void saveRecord(long startTime, long totalTime, float distance, float avgSpeed, float maxSpeed, int weight, int powerUsage, String path) {
        recordData.setStartTime(startTime);
        recordData.setDuration(totalTime);
        recordData.setDistance(distance);
        recordData.setAvgSpeed(avgSpeed);
        recordData.setMaxSpeed(maxSpeed);
        recordData.setPowerUsage(powerUsage);
        recordData.setPath(path);

        // totalTime is in seconds. Example: 1800 s at 15 km/h picks factor 1, giving
        // calorieFactors[1] × 0.5 × weight.
        if (totalTime > 0) {
            float timeInHour = (float) (totalTime / 3600.0);
            int index = 0;
            if (avgSpeed >= 21) {
                index = 2;
            }else if (avgSpeed >= 11) {
                index = 1;
            }
            recordData.setCalories((int)(BikeProtocol.calorieFactors[index] * timeInHour * weight));
            Log.d("MainActivity", "setRecordDetail, weight is " + weight + " hours is " + timeInHour + " , " + avgSpeed);
        }else {
            recordData.setCalories(0);
        }
    }

    /**
     * Shows the system bars again, and clears the flag that makes onWindowFocusChanged restore
     * fullscreen.
     */
    public void exitFullscreen() {
        Log.d("MainActivity", "exitFullscreen");
        fullscreen = false;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    public boolean isManualMode() {
        return manualMode;
    }

    /**
     * Resolves the app's external files directory once and caches it.
     */
    public String getDataDirPath() {
        if (dataDirPath == null) {
            dataDirPath = getExternalFilesDir(null).toString();
        }
        return dataDirPath;
    }

    /**
     * Null until a device connects, and again after closeService or unpairing clears it.
     */
    public String getDeviceAddress() {
        return (bluetoothDevice == null) ? null : bluetoothDevice.getAddress();
    }

    public int getBleState() {
        return bleState;
    }

    public int getMinPathSize() {
        return minPathSize;
    }

    public RideStats getRecordData() {
        return recordData;
    }

    public List<LatLng> getRoutePoints() {
        return routePoints;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Applies the midnight rollover before returning, so the value can drop to 0 on a new day.
     */
    public float getTodayMileage() {
        if (! checkDateChanged()) {
            Log.d("MainActivity", "the date is changed " + todayInMs);
        }
        return todayMileage;
    }

    public float getTotalMileage() {
        return totalMileage;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Bluetooth refused finishes the activity; if it was enabled but location is off, the system
     * location settings open, and location still off after that also finishes the activity. A
     * device selection needs no handling here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode != Activity.RESULT_OK) {
                    Log.d("MainActivity", "BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();

                    finish();
                } else if (!locationHelper.isLocationEnabled()) {
                    Intent enableLocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(enableLocation, REQUEST_LOCATION_SETTINGS);
                } else {
                    locationHelper.resetDialogState();
                }
                break;
            case REQUEST_LOCATION_SETTINGS:
                if (!locationHelper.isLocationEnabled()) {
                    finish();
                }
                locationHelper.resetDialogState();
                break;
            case REQUEST_SELECT_DEVICE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Log.d("MainActivity", "device selected, and saved mac in DeviceList Activity, will start connect in onResume ScanBTLeCb.startScan");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Leaving the record page throws away the running ride's values if it had started. The back
     * stack count is read before super pops: with one entry the main page becomes current; with
     * more, the old previous fragment becomes current and the new previous is found by the tag of
     * the entry two from the top.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment != null) {
            if (currentFragment == recordFragment) {
                if (startTime != 0) {
                    activeTime = 0;
                    startTime = 0;
                    maxSpeed = 0;
                    tripDistance = 0;
                    lastLocation = null;
                    routePoints.clear();
                }
                recordData.reset();
            }

            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.hide(currentFragment);
            t.commit();
        }

        int count = getSupportFragmentManager().getBackStackEntryCount();

        if (count == 1) {
            currentFragment = mainFragment;
            previousFragment = null;
            Log.d("MainActivity", "back to Main Fragment " + currentFragment.isHidden() + ", " + currentFragment.isVisible());
        }else if (count > 1) {
            currentFragment = previousFragment;
            String tag = getSupportFragmentManager().getBackStackEntryAt(
                    getSupportFragmentManager().getBackStackEntryCount() - 2).getName();
            previousFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        }
        super.onBackPressed();
    }

    /**
     * Needs fine or coarse location permission and a registered callback, and returns false
     * otherwise. It marks the ride start, starts the 1 s active-time timer on a daemon thread, and
     * gets fixes on the calling thread's looper.
     */
    public boolean requestLocationListen() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w("MainActivity", "requestLocationListen, check 'Access Location' Permission fail.");
            return false;
        }
        if (dataCallback != null) {
            lastLocationTime = startTime = System.currentTimeMillis();
            activeTimer = new Timer(true);
            activeTimer.scheduleAtFixedRate(new ActiveTimeTask(), 0, 1000);
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            return true;
        } else {
            Log.w("MainActivity", "requestLocationListen, why the mUIDataHandleCallback is null for location listen??");
        }
        return false;
    }

    /**
     * Setup order matters: the service is bound before the first page is added, the location
     * request is built before its settings request, and stored mileage, day key, units and weight
     * are read from the activity's own preferences, the ones onSaveInstanceState writes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dataRecorder = new MqttBatchPublisher(this);
        dataRecorder.clear();

        // The storage and log permissions are summed the same way as in requestPermissionsAndBind;
        // if any is missing, the location permissions are asked for again in the same request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int location_allow = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            location_allow += checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            location_allow += checkSelfPermission(Manifest.permission.READ_LOGS);
            if (location_allow != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_LOGS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(permissions, BLE_PERMISSION_REQUEST_CODE);
            }
        }

        // Enables the AlarmInitReceiver component at runtime, without killing the app.
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, AlarmInitReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        }

        requestPermissionsAndBind();

        // After recreation the fragment manager restores the fragments itself; only a fresh start
        // adds the main page.
        if (savedInstanceState == null) {
            // Add the fragment on initial activity set up
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();

            t.replace(R.id.sample_content_fragment, mainFragment, mainFragment.getTitle());
            t.commit();
            currentFragment = mainFragment;
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        TypefaceCache.install(getAssets());
        locationHelper = new ConnectivityGuard(this, locationManager);
        minPathSize = getResources().getInteger(R.integer.min_path_size);
        minActiveSpeedMs = Float.parseFloat(getResources().getString(R.string.min_active_speed_m));
        minActiveSpeedKmh = Float.parseFloat(getResources().getString(R.string.min_active_speed_km));

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);
        locationCallback = createLocationCallback();
        createLocationRequest();
        buildLocationSettings();

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            Log.d("MainActivity", ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) ? "here is not  full screen" : "here is full screen");
        });

        outOfRangeDialog = new Dialog(this);
        outOfRangeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        outOfRangeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        outOfRangeDialog.setContentView(R.layout.warning_dlg);
        outOfRangeDialog.findViewById(R.id.close_btn).setOnClickListener(this::dismissDialog);

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        totalMileage = prefs.getFloat("total_mileage", 0);
        todayMileage = prefs.getFloat("today_mileage", 0);
        todayInMs = prefs.getLong("today_in_ms", 0);
        Units.setUnitSystem(prefs.getInt("unit_switch", 0));
        // the weight the profile saved, as ProfileFragment.onStart passes it
        weight = Math.round(prefs.getFloat(getString(R.string.weight), weight));
        powerManager = (PowerManager)  getSystemService(POWER_SERVICE);
        // Held from here until onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mps:PartialWakeLock");
        wakeLock.acquire();

        // Subscribes to a messaging topic and only logs whether it worked.
        FirebaseMessaging.getInstance().subscribeToTopic("battery")
                .addOnCompleteListener(task -> {
                    String msg = "msg subscribed";
                    if (!task.isSuccessful()) {
                        msg = "msg subscrib failede";
                    }
                    Log.d("MainActivity", msg);
                });
    }

    private void dismissDialog(View v) {
        outOfRangeDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Flips whether a lost link warns the user and returns the new setting.
     */
    public boolean toggleWarning() {
        return warningEnabled = !warningEnabled;
    }

    /**
     * With Bluetooth off nothing happens. If a device address is known and a link is up, the
     * firmware state and address are cleared and only a disconnect is requested, returning true;
     * the disconnected broadcast, seeing no address, then calls closeService. Otherwise
     * closeService runs directly.
     */
    public boolean unpairDevice() {
        if (! bluetoothAdapter.isEnabled()) {
            Log.d("MainActivity", "unpairBleDevice - BT not enabled yet");
        } else {
            if (deviceAddress != null) {
                FirmwareManager.getInstance(this).reset();
                deviceAddress = null;

                if (bleState >= BLE_STATE_CONNECTED) {
                    uartService.disconnect();
                    return true;
                }
            }

            Log.w("MainActivity", "unpairBleDevice, before closeService, mBTDeviceAddress is null ? BLEState is " + bleState);
            closeService();
        }

        return false;
    }

    /**
     * Asking for the current state changes nothing and returns true. Starting connects the
     * recorder, notes soc, clears segment state and starts location. Stopping closes the final
     * segment, computes the average speed, flushes the recorder, stops the poll loop, fills
     * RideStats and, for long enough rides, updates mileage and the database.
     */
    public boolean enableRecord(boolean enable) {
        if (recording == enable) {
            return true;
        }
        recording = enable;
        if (recording) {
            dataRecorder.connect(BikeUtils.connectionCallback);
            startSoc = soc;
            segmentStart = null;
            segmentActive = false;
            if (routePoints == null){
                routePoints = new ArrayList<>();
            }

            if (! requestLocationListen()) {
                Log.w("MainActivity", "enableRecord true, check why the requestLocationListen is false, may be the permission check is fail.");
            }
        }else {
            stopLocationUpdates();
            float avgSpeed = 0;
            if (routePoints.size() > 0) {
                if (segmentStart != null && ! segmentActive) {
                    // A moving fix that came after the last route point but was never added is
                    // closed off here: its distance and position are included.
                    tripDistance += segmentStart.distanceTo(lastLocation) / 1000.f;
                    routePoints.add(new LatLng(segmentStart.getLatitude(), segmentStart.getLongitude()));
                }else {
                    segmentStart = lastLocation;
                }

                // Elapsed time to the last fix, in hours, not the active seconds; 6 km in 0.5 h
                // gives 12 km/h.
                float timeInHour = (segmentStart.getTime() - startTime) / (1000 * 3600.f);
                if (tripDistance > 0 && timeInHour > 0) {
                    avgSpeed = tripDistance / timeInHour;
                }
            }

            dataRecorder.sendBatch();
            dataRecorder.disconnect();
            cmdHandler.removeCallbacksAndMessages(null);

            saveRecord(startTime, activeTime, tripDistance,
                            avgSpeed, maxSpeed,
                            weight, startSoc - soc, null);

            // Rides with fewer route points than minPathSize are neither counted nor stored,
            // though RideStats is still filled.
            if (routePoints.size() >= minPathSize) {
                totalMileage += tripDistance;
                todayMileage += tripDistance;
                if (BikeUtils.hasEnoughStorage(dataDirPath, true)) {
                    String path = PolyUtil.encode(routePoints);
                    DbContract.Records.insertActiveRecord(this, startTime, activeTime,
                            tripDistance, avgSpeed, maxSpeed, weight, (startSoc-soc)%101, path);
                    // If a row exists for today it gets this ride's distance added and its count
                    // raised by one; otherwise a new row with this distance and a count of 1 is
                    // inserted.
                    Cursor cursor = DbContract.Records.getDayRecord(this, todayInMs);
                    if (cursor != null) {
                        if (distanceIndex == -1) {
                            activityCountIndex = cursor.getColumnIndex("activitycounts");
                            distanceIndex = cursor.getColumnIndex("distance");
                        }
                        float dist = cursor.getFloat(distanceIndex);
                        dist += tripDistance;
                        int activityCount = cursor.getInt(activityCountIndex);
                        activityCount++;
                        cursor.close();
                        DbContract.Records.updateDayRecord(this, todayInMs, dist, activityCount);
                    }else {
                        DbContract.Records.insertDayRecord(this, todayInMs, tripDistance, 1);
                    }

                } else {
                    Toast.makeText(this, getString(R.string.insufficient_capacity), Toast.LENGTH_LONG).show();
                }
            }
        }

        Log.d("MainActivity", "enableRecord, out");
        return true;
    }

    /**
     * Releases the wake lock, stops the poll loop and any ride sensing, marks the scheduled slots
     * invalid, unregisters the receiver (an error there is only logged), unbinds and stops the
     * service.
     */
    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "onDestroy");
        super.onDestroy();
        wakeLock.release();
        fullscreen = false;
        cmdHandler.removeCallbacksAndMessages(null);
        // A ride still recording stops its location updates and active-time timer here.
        stopLocationUpdates();
        for (int i = 0; i < cmdOrderCount; i++) {
            cmdOrder[i] = -1;
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(uartReceiver);
        } catch (Exception ignore) {
            Log.e("MainActivity", ignore.toString());
        }
        unbindService(serviceConnection);
        if (uartService != null) {
            uartService.stopSelf();
            uartService = null;
        }
    }

    /**
     * Handles one fix from the fused callback. An accepted fix updates speed and time; only fixes
     * at or above the minimum speed add distance and a route point. The speed is reported in km/h
     * for every accepted fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        Location previous_location = lastLocation;

        // Nothing is done when the caller's bundle array has no slot for SPEED_DISTANCE.
        if (dataBundles.length <= DataType.SPEED_DISTANCE.getValue()) {
            return;
        }
        Log.d("MainActivity", "speed is " + location.getSpeed() + " accuracy is " + location.getAccuracy());
        // The limit is relaxed when no fix has been accepted for a while: 6 s gives 30 m and 12 s
        // gives 800 m, while under 5 s the limit stays as it was (10 m after an acceptance).
        int interval = (int) (location.getTime() - lastLocationTime);

        // relax the accuracy limit when no fix was accepted for a while
        if (interval >= 10000) {
            accuracyThreshold = 800;
        }else {
            if (interval >= 5000) {
                accuracyThreshold = 30;
            }
        }

        // Any moving fix after the first clears segmentActive, so the next accepted fast fix can
        // be added, and is kept as segmentStart in case it is the last one.
        if (previous_location != null && location.getSpeed() > 0) {
            segmentActive = false;
            segmentStart = location;
        }

        Log.d("MainActivity", "location accuracy : " + location.getAccuracy());
        if (location.getAccuracy() <= accuracyThreshold) {
            float KPH = location.getSpeed() * 3.6f;
            Log.d("MainActivity", "location speed km/h : " + KPH);
            Bundle b = dataBundles[DataType.SPEED_DISTANCE.getValue()];
            b.clear();
            lastLocationTime = location.getTime();
            // The stored fix takes the new speed, so ActiveTimeTask judges current movement even
            // when this fix is not added.
            if (lastLocation != null) {
                lastLocation.setSpeed(location.getSpeed());
            }
            accuracyThreshold = 10;
            // -1 tells the receiver that this update carries no new distance.
            b.putFloat("distance", -1);

            if (KPH >= minActiveSpeedKmh) {
                if (! segmentActive) {
                    if (previous_location != null) {
                        // Distance from the last added fix, converted from metres; 150 m adds 0.15
                        // km.
                        float distance = location.distanceTo(previous_location) / 1000.f;
                        tripDistance += distance;
                        b.putFloat("distance", tripDistance);
                    }
                    routePoints.add(new LatLng(location.getLatitude(), location.getLongitude()));

                    lastLocation = location;
                    segmentActive = true;
                    segmentStart = null;
                    // Recorder samples are written only when isReady accepts the current time in
                    // seconds.
                    if (dataRecorder.isReady((int)(System.currentTimeMillis() / 1000))) {
                        Log.d("MainActivity", "set the active point to mqtt msg");
                        dataRecorder.setSample(6,
                                (int)(location.getLatitude() * 1000000));
                        dataRecorder.setSample(7,
                                (int)(location.getLongitude() * 1000000));
                        dataRecorder.setSample(8, (int)KPH);
                        dataRecorder.setSample(9,
                                (int)(tripDistance * 10));
                    }
                }

                if (maxSpeed < KPH) {
                    maxSpeed = KPH;
                }
            }
            b.putFloat("speed", KPH);
            dataCallback.onData(DataType.SPEED_DISTANCE, b);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("MainActivity", "onProviderEnabled " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("MainActivity", "onProviderDisabled " + provider);
    }

    /**
     * A provider that is not AVAILABLE is reported as speed -1.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extra) {
        Log.d("MainActivity", "onStatusChanged " + provider + ", status :" + status);

        Bundle b;
        if (dataCallback != null) {
            b = dataBundles[DataType.SPEED_DISTANCE.getValue()];
            b.clear();
            if (status != LocationProvider.AVAILABLE) {
                b.putFloat("speed", -1);
                dataCallback.onData(DataType.SPEED_DISTANCE, b);
            }
        }
    }

    /**
     * Only the first grant result is checked; if it is denied, the activity finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case BLE_PERMISSION_REQUEST_CODE:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                    Log.d("MainActivity", "bt permission is not granted, finish!");
                    finish();
                    break;
            }
        }
    }

    /**
     * Writes the mileage totals and the day key to the preferences that onCreate reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putFloat("total_mileage", totalMileage);
        editor.putFloat("today_mileage", todayMileage);
        editor.putLong("today_in_ms", todayInMs);
        editor.apply();
    }

    /**
     * Focus returning would show the system bars, so fullscreen is applied again when it was on.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        Log.d("MainActivity", "onWindowFocusChanged, hasFocus " + hasFocus + " , " + fullscreen);
        if(hasFocus && fullscreen) {
            setFullscreen();
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStart() {
        Log.d("MainActivity", "onStart");
        super.onStart();
    }

    /**
     * Needs a soc reading since the last connect. Example: soc 40 schedules the first charge
     * reminder 90 days from now and soc 20 schedules it 30 days from now, repeating every 30 days;
     * the device name and first time are stored as well.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("MainActivity", "onStop");

        if (soc != -1) {
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            long time2remind = System.currentTimeMillis();
            if (soc > 25) {
                time2remind += millisecond3months;
            } else {
                time2remind += millisecond1months;
            }

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("device_name", deviceName);
            editor.putLong("first_remind_charge", time2remind);
            editor.apply();
            remindIntent = BikeUtils.scheduleRepeatingAlarm(getApplicationContext(), remindIntent,
                    "mps.mbike.myaction.remindcharge", 2, time2remind, millisecond1months);
        }
    }

    /**
     * When locationHelper.checkAndPrompt() returns true, nothing else is done here. Otherwise the
     * address listener is attached again, and scanning restarts when the service is bound and
     * ensureBluetoothReady(false) reports that a device is still needed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("MainActivity", "onResume");
        paused = false;
        if (locationHelper.checkAndPrompt()) {
            return;
        }

        bleHelper.setListener(addressListener);
        if (uartService == null || ! ensureBluetoothReady(false)) {
            return;
        }
        bleHelper.startScan(pollRunnable);
    }

    /**
     * While paused the scan stops and no addresses are taken in; onResume restores both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MainActivity", "onPause");
        paused = true;
        bleHelper.setListener(null);
        BleScanner.stopScan();
    }
}
