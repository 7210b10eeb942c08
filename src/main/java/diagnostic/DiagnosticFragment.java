/*
 * Shows live battery diagnostics across three tabs and tracks the page count of a ROM file picked
 * by the user. onCreateView builds the tabs, binds every widget, builds statusViews and then
 * registers protocolCallback with MainActivity. onData copies a slice of each payload into the
 * shared buffer, parses it into a MeasureRecord or HistoryRecord and posts it to handler, so
 * widget updates run on the handler's looper, and only widgets of currentTab are written. The
 * visible flag is toggled by the combo button, onResume and Bluetooth state, and it gates whether
 * data is parsed at all. ROM_CHANGE stores a result, notifies waiters on filePath and makes the
 * handler redraw the page counter.
 */
package diagnostic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTabHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mps.mps_bike.R;
import mps.mps_bike.common.BaseFragment;
import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.main.MainActivity;

import view.LabelEditText;

public class DiagnosticFragment extends BaseFragment implements TabHost.OnTabChangeListener {
    private MainActivity mainActivity;

    /**
     * Shared scratch area that onData fills before parsing; 150 bytes holds both the 114-byte
     * measure slice and the 106-byte history slice, and each packet overwrites it before its
     * record is built.
     */
    byte[] buffer = new byte[150];


    /**
     * Stores the new visibility and swaps the combo icon; protocolCallback checks the same flag
     * before parsing, so this is the single on/off switch for data handling.
     */
    private void updateComboIcon(boolean visible) {
        this.visible = visible;
        comboButton.setImageDrawable(visible ? visibleIcon : hiddenIcon);
    }


    @Override
    public String getTitle() {
        return "DiagnosticFragment";
    }

    /**
     * Masks for change-only recolouring in handleMessage: flagBits is scratch, while
     * lastAlarmFlags, lastCellBits and statusBits hold the previous record's masks so only views
     * whose bit flipped are repainted.
     */
    int flagBits = 0, statusBits = 0;
    int lastAlarmFlags = 0, lastCellBits = 0;

    /**
     * Handles the picker result with request code 991; only document URIs from the external
     * storage provider whose ID volume is primary are resolved, by joining the path after the
     * colon onto the external storage root.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == Activity.RESULT_OK && requestCode == 991) {
            // The ROM label becomes clickable again for any OK result, before the URI is checked.
            romState.setClickable(true);
            Uri uri = resultData.getData();
            if (DocumentsContract.isDocumentUri(mainActivity, uri) && isExternalStorageUri(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Document IDs have the form volume:relative path, so split[0] is the volume and
                // split[1] the path.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    romState.setLabel(filePath);
                    File file = new File(filePath);
                    // The length is cut into 256-byte pages, rounding up; e.g. 1000 bytes gives 3
                    // full pages and 232 left over, so lastPageBytes is 232 and pageCount 4.
                    lastPageBytes = (int) (file.length() % 256);
                    pageCount = (int) (file.length() / 256);
                    if (lastPageBytes > 0)
                        pageCount += 1;
                    romState.setText(String.format("%d", pageCount));
                }
            }
        }
    }

    /**
     * Matches only the authority of Android's external storage documents provider; any other
     * provider leaves filePath unchanged.
     */
    private static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Bound to the looper of the thread that creates the fragment; msg.what is a DataType value
     * and msg.obj the parsed record.
     */
    private final Handler handler = new Handler(Looper.myLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BikeProtocol.DataType.MEASURE_DATA.getValue()) {
                MeasureRecord record = (MeasureRecord) msg.obj;
                // A null record is dropped without touching any view.
                if (record == null) return;
                // Only widgets of the tab on screen are written; other tabs keep their last values
                // until they are selected and the next packet arrives.
                switch (currentTab) {
                    case "tab1":
                        gain60.setText("" + record.packTime);
                        temperature1.setText("" + record.temperatures[0]);
                        temperature2.setText("" + record.temperatures[1]);
                        current.setText("" + record.current);
                        maxValue.setText("" + record.maxValue);
                        cycleTimes.setText("" + record.cycleTimes);
                        logIndex.setText("" + record.logIndex);
                        firmwareVersion.setText("" + record.firmwareVersion);
                        // FET indicators are repainted only when the alarm mask changes: bit 0
                        // drives the charge FET view and bit 1 the discharge FET view, red when
                        // set and green when clear.
                        if (lastAlarmFlags != record.alarmFlags) {
                            chargeFet.setBackgroundColor((record.alarmFlags & 0x1) != 0 ? Color.RED : Color.GREEN);
                            dischargeFet.setBackgroundColor((record.alarmFlags & 0x2) != 0 ? Color.RED : Color.GREEN);
                            lastAlarmFlags = record.alarmFlags;
                        }
                        break;
                    case "tab2":
                        // timestamp counts seconds, so it is scaled to milliseconds for Date.
                        packTime.setText(BikeProtocol.DATE_FORMAT.format(new Date(1000L * record.timestamp)));
                        Log.d("DiagnosticFragment", record.cellVoltages.length + " " + cellVoltageViews.size());
                        // Walks the 14 bound views; record.cellVoltages is created with 14
                        // entries, so indexes line up.
                        for (int i = 0; i < cellVoltageViews.size(); i++) {
                            cellVoltageViews.get(i).setText("" + record.cellVoltages[i]);
                        }
                        packVoltage.setText("" + record.packVoltage);
                        flagBits = record.cellFlags;
                        // XOR with the previous mask leaves only the changed bits; e.g. previous
                        // 0b0101 and new 0b0110 give 0b0011, so cell 0 turns white, cell 1 red,
                        // and cells 2 and 3 are not touched.
                        lastCellBits ^= flagBits;
                        if (lastCellBits != 0) {
                            // Both masks shift right together so bit i always lines up with cell
                            // view i.
                            for (int i = 0; i < 14; i++) {
                                if ((lastCellBits & 1) != 0)
                                    cellVoltageViews.get(i).setBackgroundColor((flagBits & 1) != 0 ? Color.RED : Color.WHITE);
                                flagBits >>= 1;
                                lastCellBits >>= 1;
                            }
                        }
                        // Reloads the previous mask from the record, since the loop shifted
                        // lastCellBits away.
                        lastCellBits = record.cellFlags;
                        break;
                    case "tab3":
                        overChargeVoltage.setText("" + record.overChargeVoltage);
                        overDischargeVoltage.setText("" + record.overDischargeVoltage);
                        shortCircuit.setText("" + record.shortCircuit);
                        overChargeCurrent.setText("" + record.overChargeCurrent);
                        overDischargeCurrentStage1.setText("" + record.overDischargeCurrent);
                        powerDown.setText("" + record.powerDown);
                        underTempCharge.setText("" + record.underTempCharge);
                        underTempDischarge.setText("" + record.underTempDischarge);
                        overTempCharge.setText("" + record.overTempCharge);
                        overTempDischarge.setText("" + record.overTempDischarge);
                        flagBits = record.statusBits;
                        // Same change-only scheme as the cell flags over the 28 slots of
                        // statusViews: XOR marks flipped bits, then bit i is applied to
                        // statusViews[i].
                        statusBits ^= flagBits;
                        if (statusBits != 0) {
                            // one view per status bit; unused bits have no view
                            for (int i = 0; i < statusViews.length; i++) {
                                if (statusViews[i] != null && (statusBits & 1) != 0) {
                                    // Bits 4, 5, 17, 23 and 26 (chargeCurrent, dischargeCurrent,
                                    // fullCharge, chargerDetected, bleConnected) show green when
                                    // set; every other bound bit shows red when set, and a cleared
                                    // bit goes white.
                                    statusViews[i].setBackgroundColor((i == 4 || i == 5 || i == 17 || i == 0x17 || i == 0x1a) ? ((flagBits & 1) != 0 ? Color.GREEN : Color.WHITE) : ((flagBits & 1) != 0 ? Color.RED : Color.WHITE));
                                }
                                flagBits >>= 1;
                                statusBits >>= 1;
                            }
                        }
                        // Restores this record's mask because the loop shifted statusBits to zero.
                        statusBits = record.statusBits;
                        break;
                    default:
                        // A tab ID other than tab1 to tab3 is only logged.
                        Log.w("DiagnosticFragment", "error tab string : " + currentTab);
                }
            } else if (msg.what == BikeProtocol.DataType.HISTORY_DATA.getValue()) {
                // History only updates the first tab; times are seconds scaled to milliseconds,
                // and start and end voltage share one field as "start → end".
                HistoryRecord hr = (HistoryRecord) msg.obj;
                if ("tab1".equals(currentTab)) {
                    startChargeTime.setText(BikeProtocol.DATE_FORMAT.format(new Date(1000L * hr.startTime)));
                    endChargeTime.setText(BikeProtocol.DATE_FORMAT.format(new Date(1000L * hr.endTime)));
                    startVoltage.setText(hr.startVoltage + " → " + hr.endVoltage);
                }
            } else if (msg.what == BikeProtocol.DataType.ROM_CHANGE.getValue()) {
                // Shows ROM progress as pageCount over totalPages; ROM_CHANGE messages carry no
                // record.
                romState.setText(pageCount + " / " + totalPages);
            }
        }
    };
    private ImageView comboButton;
    private Drawable saveIcon;
    private Drawable visibleIcon;
    private Drawable hiddenIcon;
    /**
     * Indexed by bit number of MeasureRecord.statusBits; null slots are bits with no view, and the
     * array is built in onCreateView after the widgets are bound.
     */
    View[] statusViews;

    /**
     * The back icon defers to the activity; the combo button toggles visible, which pauses or
     * resumes parsing in protocolCallback.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_ic) {
            mainActivity.onBackPressed();
        } else if (id == R.id.diag_combo_btn) {
            updateComboIcon(!this.visible);
        }
    }

    /**
     * When false, protocolCallback drops incoming data before parsing.
     */
    boolean visible = true;
    /**
     * Tab ID of the shown tab, set by onTabChanged and switched on by the handler.
     */
    String currentTab = "tab1";

    /**
     * Widgets are bound and statusViews built before protocolCallback is registered, so records
     * delivered after registration find their views; the command list is set only when
     * setDataCallback reports success.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity = (MainActivity) getActivity();
        View root = inflater.inflate(R.layout.fragment_diagnostic, container, false);
        FragmentTabHost tabHost = root.findViewById(R.id.tabHost);
        tabHost.setup(mainActivity, getChildFragmentManager(), android.R.id.tabcontent);
        tabHost.setCurrentTab(0);
        TabHost.TabSpec tab1 = tabHost.newTabSpec("tab1");
        tab1.setContent(R.id.currenttab);
        tab1.setIndicator(getString(R.string.title_current));
        tabHost.addTab(tab1);
        TabHost.TabSpec tab2 = tabHost.newTabSpec("tab2");
        tab2.setContent(R.id.cellvoltab);
        tab2.setIndicator(getString(R.string.title_cellvol));
        tabHost.addTab(tab2);
        TabHost.TabSpec tab3 = tabHost.newTabSpec("tab3");
        tab3.setContent(R.id.statstab);
        tab3.setIndicator(getString(R.string.title_stats));
        tabHost.addTab(tab3);
        tabHost.setOnTabChangedListener(this);
        root.findViewById(R.id.back_ic).setOnClickListener(this);
        root.findViewById(R.id.diag_combo_btn).setOnClickListener(this);
        root.findViewById(R.id.select_rom).setOnClickListener(this);
        romState = root.findViewById(R.id.rom_state);
        romState.setOnClickListener(this);
        packTime = root.findViewById(R.id.pack_time);
        // Cleared first because onCreateView can run again for the same fragment, and the list
        // must hold exactly 14 views in vol01 to vol14 order for the handler's indexes.
        cellVoltageViews.clear();
        for (int id : cellVoltageIds)
            cellVoltageViews.add(root.findViewById(id));
        packVoltage = root.findViewById(R.id.pack_vol);
        gain60 = root.findViewById(R.id.gain60);
        temperature1 = root.findViewById(R.id.temp01);
        temperature2 = root.findViewById(R.id.temp02);
        chargeFet = root.findViewById(R.id.cfet);
        dischargeFet = root.findViewById(R.id.dfet);
        current = root.findViewById(R.id.current);
        maxValue = root.findViewById(R.id.max);
        cycleTimes = root.findViewById(R.id.cycle_times);
        startChargeTime = root.findViewById(R.id.start_charge_time);
        endChargeTime = root.findViewById(R.id.end_charge_time);
        startVoltage = root.findViewById(R.id.start_volt);
        logIndex = root.findViewById(R.id.log_index);
        firmwareVersion = root.findViewById(R.id.fw_version);
        overChargeVoltage = root.findViewById(R.id.over_charge_vol);
        overDischargeVoltage = root.findViewById(R.id.over_discharge_vol);
        shortCircuit = root.findViewById(R.id.short_circuit);
        chargeCurrent = root.findViewById(R.id.charge_current);
        dischargeCurrent = root.findViewById(R.id.discharge_current);
        overChargeCurrent = root.findViewById(R.id.over_charge_current);
        overDischargeCurrentStage1 = root.findViewById(R.id.over_discharge_current_stage1);
        overDischargeCurrentStage2 = root.findViewById(R.id.over_discharge_current_stage2);
        powerDown = root.findViewById(R.id.power_down);
        underTempCharge = root.findViewById(R.id.under_temp_charge);
        underTempDischarge = root.findViewById(R.id.under_temp_discharge);
        overTempCharge = root.findViewById(R.id.over_temp_charge);
        overTempDischarge = root.findViewById(R.id.over_temp_discharge);
        fullCharge = root.findViewById(R.id.fullcharge);
        ml5236Overload = root.findViewById(R.id.ml5236ov);
        hwFuseBlown = root.findViewById(R.id.hwfuseblown);
        chargerDetected = root.findViewById(R.id.chargerdetected);
        chargingOverTime = root.findViewById(R.id.chargingovertime);
        cfetDamaged = root.findViewById(R.id.cfetdamaged);
        dfetDamaged = root.findViewById(R.id.dfetdamaged);
        cellDamaged = root.findViewById(R.id.celldamaged);
        bleConnected = root.findViewById(R.id.bleconnected);
        comboButton = root.findViewById(R.id.diag_combo_btn);
        saveIcon = ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_save, null);
        visibleIcon = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_visibility, null);
        hiddenIcon = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_visibility_off, null);
        // Position equals status bit number, e.g. slot 3 is shortCircuit and slot 27 cellDamaged.
        statusViews = new View[]{overChargeVoltage, overDischargeVoltage,
                null, shortCircuit, chargeCurrent, dischargeCurrent, overChargeCurrent, overDischargeCurrentStage1,
                null, null, null, powerDown, underTempCharge,
                underTempDischarge, overTempCharge, overTempDischarge,
                overDischargeCurrentStage2, fullCharge,
                ml5236Overload, null, cfetDamaged, dfetDamaged,
                hwFuseBlown, chargerDetected, chargingOverTime, null,
                bleConnected, cellDamaged};
        // Registers for the data types flagged in dataTypeFlags, one Bundle per flag, and hands
        // over cmdCycles only on success.
        if (mainActivity.setDataCallback(dataTypeFlags, protocolCallback, dataBundles)) {
            mainActivity.setCmdList(cmdCycles);
        }
        return root;
    }

    final int[] cmdCycles = new int[]{
            -1,
            -1,
            1000,
            1500
    };
    final boolean[] dataTypeFlags = new boolean[]{true, true};
    final Bundle[] dataBundles = new Bundle[]{
            new Bundle(),
            new Bundle()
    };

    /**
     * Layout IDs of the 14 cell fields; their order fixes which cell index each view shows.
     */
    private int[] cellVoltageIds = {
            R.id.vol01, R.id.vol02,
            R.id.vol03, R.id.vol04,
            R.id.vol05, R.id.vol06,
            R.id.vol07, R.id.vol08,
            R.id.vol09, R.id.vol10,
            R.id.vol11, R.id.vol12,
            R.id.vol13, R.id.vol14
    };
    private List<LabelEditText> cellVoltageViews = new ArrayList<>();

    private LabelEditText firmwareVersion;
    private LabelEditText logIndex;
    private LabelEditText startVoltage;
    private LabelEditText endChargeTime;
    private LabelEditText startChargeTime;
    private LabelEditText cycleTimes;
    private LabelEditText maxValue;
    private LabelEditText current;
    private TextView dischargeFet;
    private TextView chargeFet;
    private LabelEditText temperature2;
    private LabelEditText temperature1;
    private LabelEditText gain60;
    private LabelEditText packVoltage;
    private LabelEditText packTime;
    private LabelEditText shortCircuit;
    private TextView chargeCurrent;
    private TextView dischargeCurrent;
    private LabelEditText overTempCharge;
    private LabelEditText overTempDischarge;
    private LabelEditText underTempCharge;
    private LabelEditText underTempDischarge;
    private LabelEditText powerDown;
    private LabelEditText overChargeCurrent;
    private LabelEditText overDischargeCurrentStage1;
    private TextView overDischargeCurrentStage2;
    private LabelEditText overChargeVoltage;
    private LabelEditText overDischargeVoltage;
    private TextView fullCharge;
    private TextView ml5236Overload;
    private TextView hwFuseBlown;
    private TextView chargerDetected;
    private TextView chargingOverTime;
    private TextView cfetDamaged;
    private TextView dfetDamaged;
    private TextView cellDamaged;
    private TextView bleConnected;
    private LabelEditText romState;

    /**
     * filePath also serves as the monitor for ROM_CHANGE: onData notifies on this String after
     * storing romChangeResult and setting romChanged, so a waiter must synchronize on the same
     * object.
     */
    String filePath;
    /**
     * lastPageBytes is the size of the final partial page, which pageCount already includes.
     */
    int lastPageBytes;
    int totalPages = 0;
    int pageCount = 0;
    int romChangeResult = 0;
    boolean romChanged;


    /**
     * Invoked by MainActivity; while visible is false nothing is parsed or posted, and each
     * payload's first 10 bytes are skipped before copying.
     */
    MainActivity.DataCallback protocolCallback = new MainActivity.DataCallback() {
        @Override
        public void onData(BikeProtocol.DataType type, Bundle data) {
            if (!visible) return;
            Message message = handler.obtainMessage(type.getValue());
            switch (type) {
                case MEASURE_DATA:
                    // 114 bytes cover every offset MeasureRecord reads, up to the 6 bytes at 108.
                    System.arraycopy(data.getByteArray("measuredata"), 10, buffer, 0, 114);
                    message.obj = MeasureRecord.fromBytes(buffer);
                    break;
                case HISTORY_DATA:
                    // 106 bytes are copied, though HistoryRecord reads only offsets 64 to 79.
                    System.arraycopy(data.getByteArray("historydata"), 10, buffer, 0, 106);
                    message.obj = HistoryRecord.fromBytes(buffer);
                    break;
                case ROM_CHANGE:
                    synchronized (filePath) {
                        romChangeResult = data.getInt("romchange");
                        romChanged = true;
                        filePath.notify();
                    }
                    break;
            }
            // Sent for every type, including ROM_CHANGE, whose obj stays null so the handler just
            // refreshes the counter.
            handler.sendMessage(message);
        }

        @Override
        public void onState(int what, int state) {
            // For Bluetooth state, 0 turns the display on; any other value turns it off, and 1
            // also shows a toast.
            if (what == MainActivity.UIDATA_STATE_BT_TYPE) {
                updateComboIcon(state == 0);
                if (state == 1) {
                    Toast.makeText(mainActivity, "bt disconnected", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility is the inverse of ensureBluetoothReady(false): a true result leaves data
        // handling off.
        updateComboIcon(!mainActivity.ensureBluetoothReady(false));
    }

    @Override
    public void onTabChanged(String tabId) {
        // A tab with ID tab4 would show the save icon; other tabs show the icon matching visible.
        Drawable icon = "tab4" == tabId ? saveIcon : (visible ? visibleIcon : hiddenIcon);
        comboButton.setImageDrawable(icon);
        currentTab = tabId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
