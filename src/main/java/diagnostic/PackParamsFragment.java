/*
 * Shows a parameter block received over the activity's link on three tabs, and sends a block back
 * when the update button is pressed. onCreateView binds the fields, copies the fixed header into
 * sendBuffer, turns on manual mode and registers connectionListener. A PARAM_DATA callback copies
 * 268 bytes into paramsBuffer, and only a block whose CRC matches replaces packParams. Every
 * callback posts to handler, which refills just the visible tab through fillTab. Update refreshes
 * the block's CRC, places it after the header with a second CRC, and writes the frame in 20-byte
 * chunks plus an 8-byte tail, while ParamLabelEditText fields write typed values into
 * ParsedSettings when Done is pressed.
 */
package diagnostic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTabHost;

import mps.mps_bike.R;
import mps.mps_bike.common.BaseFragment;
import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.common.BikeUtils;
import mps.mps_bike.main.MainActivity;

import view.LabelEditText;

/**
 * Passes itself to setOnClickListener for the back, load and update buttons, so its onClick comes
 * through BaseFragment; it also listens for tab changes.
 */
public class PackParamsFragment extends BaseFragment implements TabHost.OnTabChangeListener {

    /**
     * Set in onCreateView from getActivity(); the callbacks and click handling all use it, so none
     * of them may run before the view is created.
     */
    private MainActivity activity;
    /**
     * Tag of the visible tab; starts as tab1 to match the first tab added, and fillTab switches on
     * this field rather than on its own argument.
     */
    String currentTab = "tab1";
    /**
     * Passed with dataBundles and connectionListener to setDataCallback; only the third slot is
     * set to true and given a Bundle.
     */
    final boolean[] dataTypeFlags = {false, false, true};
    final Bundle[] dataBundles = {null, null, new Bundle()};
    /**
     * Holds the last received parameter block, copied from offset 10 of the incoming bytes; it is
     * overwritten on every PARAM_DATA callback, even when the CRC check then fails.
     */
    byte[] paramsBuffer = new byte[268];
    /**
     * Parsed form of the last block that passed the CRC check; while it is null, fillTab returns
     * at once and the update button sends nothing.
     */
    ParsedSettings packParams;
    // packet header put in front of the parameter block when sending
    final byte[] header = {65, 77, 80, 83, 28, 1, 0, 0, 1, 0, 0, -48, 1, 8, 12, 1, 0, 0};
    /**
     * 18 header bytes, 268 parameter bytes and 2 CRC bytes make 288 in all; the header is copied
     * in once by onCreateView and is never overwritten, because update writes only from offset 18
     * onward.
     */
    byte[] sendBuffer = new byte[header.length + 268 + 2];
    /**
     * Reused for each full 20-byte piece of sendBuffer; the constructor gives it its size.
     */
    byte[] chunkBuffer;
    /**
     * Receives whatever is left of sendBuffer after the full chunks; the constructor sizes it from
     * the remainder.
     */
    byte[] tailBuffer;

    /**
     * Every onData callback posts here with what set to the data type value; only PARAM_DATA leads
     * to a refill, and other messages are dropped.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // fillTab reads packParams, so a block that failed its CRC still refills the tab, but
            // with the previously parsed values.
            if(msg.what == BikeProtocol.DataType.PARAM_DATA.getValue()) { fillTab(currentTab); }
        }
    };
    /**
     * Receives state changes and data from MainActivity once onCreateView has registered it.
     */
    MainActivity.DataCallback connectionListener = new MainActivity.DataCallback() {
        @Override
        public void onState(int what, int state){
            // Only state 1 of the connection-type state raises the toast; every other state is
            // ignored.
            if(what == MainActivity.UIDATA_STATE_BT_TYPE && state == 1) {
                Toast.makeText(activity, "bt disconnected", Toast.LENGTH_LONG).show();
            }
        }
        @Override
        public void onData(BikeProtocol.DataType type, Bundle data) {
            // The message is obtained before the switch and sent after it, so the handler hears of
            // every data type, even when the block was rejected.
            Message msg = handler.obtainMessage(type.getValue());
            byte[] paramsdata;
            switch(type) {
                case PARAM_DATA:
                    paramsdata = data.getByteArray("paramsdata");
                    // Takes bytes 10 to 277 of the received array, so that array must hold at
                    // least 278 bytes; a shorter or null array makes the copy throw.
                    System.arraycopy(paramsdata, 10, paramsBuffer, 0, 268);
                    // The CRC covers the block up to position 263 and is stored low byte first at
                    // 264 and 265, the same layout that writeChecksum produces for a 268-byte
                    // block on update.
                    short crc = BikeUtils.crc16(paramsBuffer, 0, 263);
                    // Example: a computed CRC of 0x1234 matches only when byte 264 is 0x34 and
                    // byte 265 is 0x12; on a mismatch packParams keeps the previous parse.
                    if ((byte)(crc&0xFF)==paramsBuffer[264] && (byte)(crc>>8)==paramsBuffer[265])
                        packParams = ParsedSettings.parse(paramsBuffer);

                    break;
                default:
                    break;
            }
            handler.sendMessage(msg);
        }
    };

    /* parameter table */
    private ParamLabelEditText cellNumber ;
    private LabelEditText packVersion ;
    private LabelEditText maxCapacity ;
    private LabelEditText fullCellVoltage ;
    private LabelEditText totalVoltageProtection ;
    private LabelEditText oneCellVoltageProtection ;
    private LabelEditText overchargeVoltageProtection ;
    private LabelEditText overchargeVoltageRelease ;
    private LabelEditText overchargeVoltageDelayTime ;
    private LabelEditText dischargeProtection ;
    private LabelEditText dischargeRelease ;
    private LabelEditText dischargeDelayTime ;
    private LabelEditText mcuPowerConsumption ;
    private LabelEditText powerKeyEnable ;
    private LabelEditText chgDischgPathSame ;
    private LabelEditText bleEnable ;
    private LabelEditText functionEnable ;
    private LabelEditText ledBlinkingBatteryLow ;
    private LabelEditText ledCapacity1 ;
    private LabelEditText ledCapacity2 ;
    private LabelEditText ledCapacity3 ;
    private LabelEditText ledCapacity4 ;
    private LabelEditText ledCapacity5 ;
    private LabelEditText ledCapacity6 ;
    private LabelEditText ledCapacity7 ;
    private LabelEditText ml5236OverVoltageProtectionStage2 ;
    private LabelEditText ml5236OverVoltageIntervalTime ;
    private LabelEditText ml5236OverVoltageScanTime ;
    private LabelEditText cellBalancingEnableVoltage ;
    private LabelEditText cellBalancingStartVoltage ;
    private LabelEditText cellBalancingEndVoltage ;
    private LabelEditText chargeCurrent ;
    private LabelEditText chargeCurrentDelayTime ;
    private LabelEditText dischargeCurrent ;
    private LabelEditText dischargeCurrentDelayTime ;
    private LabelEditText overchargeCurrent ;
    private LabelEditText overchargeCurrentDelayTime ;
    private LabelEditText overdischargeCurrentStage1 ;
    private LabelEditText overdischargeCurrentStage1DelayTime ;
    private LabelEditText overdischargeCurrentStage2 ;
    private LabelEditText overdischargeCurrentStage2DelayTime ;
    private LabelEditText shortCurrentDetection ;
    private LabelEditText parameterFormatVersion ;
    private LabelEditText underTemperatureChargeInhibit1;
    private LabelEditText underTemperatureChargeInhibit2 ;
    private LabelEditText underTemperatureChargeRelease1 ;
    private LabelEditText underTemperatureChargeRelease2 ;
    private LabelEditText underTemperatureDischargeInhibit1 ;
    private LabelEditText underTemperatureDischargeInhibit2 ;
    private LabelEditText underTemperatureDischargeRelease1 ;
    private LabelEditText underTemperatureDischargeRelease2 ;
    private LabelEditText overTemperatureChargeInhibit1 ;
    private LabelEditText overTemperatureChargeInhibit2 ;
    private LabelEditText overTemperatureChargeRelease1 ;
    private LabelEditText overTemperatureChargeRelease2 ;
    private LabelEditText overTemperatureDischargeInhibit1 ;
    private LabelEditText overTemperatureDischargeInhibit2 ;
    private LabelEditText overTemperatureDischargeRelease1 ;
    private LabelEditText overTemperatureDischargeRelease2 ;
    private LabelEditText temperatureIntervalTime ;
    private LabelEditText temperatureDelayTime ;
    private LabelEditText watchdogTime ;
    private LabelEditText rsense ;
    private LabelEditText logIntervalTime ;
    private LabelEditText powerSavingDelayTime ;
    private LabelEditText powerSavingIntervalTime ;
    private LabelEditText gain60 ;
    private LabelEditText gain12 ;
    private LabelEditText loadResister ;
    private LabelEditText capacity100 ;
    private LabelEditText maxMahLowTemperature;
    private LabelEditText maxMahLowestTemperature ;
    private LabelEditText sohDiscountRate ;
    private LabelEditText batteryId;

    public PackParamsFragment(){
        chunkBuffer = new byte[20];
        // 288 modulo 20 is 8, so the 14 full chunks plus this tail cover the whole buffer exactly,
        // with no byte sent twice.
        tailBuffer = new byte[sendBuffer.length % chunkBuffer.length];
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /* UI Event */
    @Override
    public void onTabChanged(String tag) {
        // The tag is stored first because fillTab, and any later refresh from the handler, read
        // currentTab.
        currentTab = tag;
        fillTab(tag);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ic :
                // Manual mode is turned off before going back, as the back key does in
                // onViewCreated; onCreateView is what turned it on.
                if(activity.isManualMode())
                    activity.setManualMode(false);
                activity.onBackPressed();
                break;
            case R.id.param_load_btn:
                // Only the request is sent here; the fields change later, when a PARAM_DATA reply
                // passes the CRC check in connectionListener.
                activity.sendBytes(BikeProtocol.PARAM_LOAD_REQUEST);
                Toast.makeText(getContext(), "Load...", Toast.LENGTH_SHORT).show();
                break;
            case R.id.param_update_btn:
                Toast.makeText(getContext(), "update...", Toast.LENGTH_SHORT).show();
                // Nothing is sent until a valid block has been received, though the toast above
                // still appears.
                byte[] paramsNew = packParams!= null? packParams.getRawData() : null;
                if (paramsNew != null) {
                    // Refreshes the block's own CRC so it matches the bytes getRawData returned;
                    // for a 268-byte block it covers positions 0 to 263 and is written to 264 and
                    // 265.
                    writeChecksum(paramsNew, 0, paramsNew.length - 5, paramsNew.length - 4);
                    // The block goes right after the 18-byte header: a 268-byte block fills
                    // positions 18 to 285 and leaves the last two bytes for the frame CRC, while a
                    // longer one would not fit and the copy would throw.
                    System.arraycopy(paramsNew, 0, sendBuffer, header.length, paramsNew.length);
                    // Frame CRC over positions 4 to 285 of the 288-byte buffer, skipping the first
                    // four header bytes, stored low byte first at 286 and 287.
                    writeChecksum(sendBuffer, 4, sendBuffer.length - 3, sendBuffer.length - 2);
                    // 288 / 20 gives 14 chunks covering positions 0 to 279; the same chunkBuffer
                    // array is refilled and passed to sendBytes each time.
                    for (int i = 0; i < sendBuffer.length / chunkBuffer.length; i++) {
                        System.arraycopy(sendBuffer, i * chunkBuffer.length, chunkBuffer, 0, chunkBuffer.length);
                        activity.sendBytes(chunkBuffer);
                        // A 10 ms pause follows each chunk inside the click handler, so the screen
                        // waits at least 140 ms; an interrupt only prints the trace and the loop
                        // goes on.
                        try {Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}
                    }
                    // The tail is the last 8 bytes, positions 280 to 287, which include the frame
                    // CRC.
                    System.arraycopy(sendBuffer, sendBuffer.length - tailBuffer.length, tailBuffer, 0, tailBuffer.length);
                    activity.sendBytes(tailBuffer);
                }
                break;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored first, because the tab host setup and the registration at the end of this method
        // use it.
        activity = (MainActivity)getActivity();
        View root = inflater.inflate(R.layout.fragment_pack_params, container, false);
        FragmentTabHost tabHost = root.findViewById(R.id.tabHost);
        // Each tab shows a view that is already in the inflated layout, named through setContent,
        // rather than a child fragment.
        tabHost.setup(activity, getChildFragmentManager(), android.R.id.tabcontent);
        tabHost.setCurrentTab(0);
        // Tags tab1 to tab3 must match the cases in fillTab; any other tag changes no field there
        // and only logs a warning.
        tabHost.addTab(tabHost.newTabSpec("tab1")
                .setContent(R.id.params1tab)
                .setIndicator(getString(R.string.title_params1)));
        tabHost.addTab(tabHost.newTabSpec("tab2")
                .setContent(R.id.params2tab)
                .setIndicator(getString(R.string.title_params2)));
        tabHost.addTab(tabHost.newTabSpec("tab3")
                .setContent(R.id.params3tab)
                .setIndicator(getString(R.string.title_params3)));
        tabHost.setOnTabChangedListener(this);
        root.findViewById(R.id.back_ic).setOnClickListener(this);
        root.findViewById(R.id.param_update_btn).setOnClickListener(this);
        root.findViewById(R.id.param_load_btn).setOnClickListener(this);

        // The layout must declare cell_number as a ParamLabelEditText, since the field has that
        // type and the assignment casts the view; the other fields need only LabelEditText, which
        // ParamLabelEditText extends.
        cellNumber = root.findViewById(R.id.cell_number);
        packVersion = root.findViewById(R.id.pack_version);
        maxCapacity = root.findViewById(R.id.max_capacity);
        fullCellVoltage = root.findViewById(R.id.full_cell_voltage);
        totalVoltageProtection = root.findViewById(R.id.total_voltage_protection);
        oneCellVoltageProtection = root.findViewById(R.id.one_cell_voltage_protection);
        overchargeVoltageProtection = root.findViewById(R.id.overcharge_voltage_protection);
        overchargeVoltageRelease = root.findViewById(R.id.overcharge_voltage_release);
        overchargeVoltageDelayTime = root.findViewById(R.id.overcharge_voltage_delay_time);
        dischargeProtection = root.findViewById(R.id.discharge_protection);
        dischargeRelease = root.findViewById(R.id.discharge_release);
        dischargeDelayTime = root.findViewById(R.id.discharge_delay_time);
        mcuPowerConsumption= root.findViewById(R.id.mcu_power_consumption);
        powerKeyEnable= root.findViewById(R.id.Power_Key_Enable);
        chgDischgPathSame = root.findViewById(R.id.Chg_Dischg_Path_Same);
        bleEnable = root.findViewById(R.id.BLE_Enable);
        functionEnable= root.findViewById(R.id.function_enable);
        ledBlinkingBatteryLow= root.findViewById(R.id.led_blinking_batterylow);
        ledCapacity1= root.findViewById(R.id.led_capacity_1);
        ledCapacity2= root.findViewById(R.id.led_capacity_2);
        ledCapacity3= root.findViewById(R.id.led_capacity_3);
        ledCapacity4= root.findViewById(R.id.led_capacity_4);
        ledCapacity5= root.findViewById(R.id.led_capacity_5);
        ledCapacity6= root.findViewById(R.id.led_capacity_6);
        ledCapacity7= root.findViewById(R.id.led_capacity_7);
        ml5236OverVoltageProtectionStage2= root.findViewById(R.id.ml5236_over_voltage_protection_stage2);
        ml5236OverVoltageIntervalTime= root.findViewById(R.id.ml5236_over_voltage_interval_time);
        ml5236OverVoltageScanTime= root.findViewById(R.id.ml5236_over_voltage_scan_time);
        cellBalancingEnableVoltage= root.findViewById(R.id.cell_balancing_enable_voltage);
        cellBalancingStartVoltage= root.findViewById(R.id.cell_balancing_start_voltage);
        cellBalancingEndVoltage= root.findViewById(R.id.cell_balancing_end_voltage);
        chargeCurrent= root.findViewById(R.id.charge_current);
        chargeCurrentDelayTime= root.findViewById(R.id.charge_current_delaytime);
        dischargeCurrent= root.findViewById(R.id.discharge_current);
        dischargeCurrentDelayTime= root.findViewById(R.id.discharge_current_delaytime);
        overchargeCurrent= root.findViewById(R.id.overcharge_current);
        overchargeCurrentDelayTime= root.findViewById(R.id.overcharge_current_delaytime);
        overdischargeCurrentStage1= root.findViewById(R.id.overdischarge_current_stage1);
        overdischargeCurrentStage1DelayTime= root.findViewById(R.id.overdischarge_current_stage1_delaytime);
        overdischargeCurrentStage2= root.findViewById(R.id.overdischarge_current_stage2);
        overdischargeCurrentStage2DelayTime= root.findViewById(R.id.overdischarge_current_stage2_delaytime);
        shortCurrentDetection= root.findViewById(R.id.short_current_detection);
        parameterFormatVersion= root.findViewById(R.id.parameter_format_version);
        underTemperatureChargeInhibit1= root.findViewById(R.id.under_temperature_charge_inhibit1);
        underTemperatureChargeInhibit2= root.findViewById(R.id.under_temperature_charge_inhibit2);
        underTemperatureChargeRelease1= root.findViewById(R.id.under_temperature_charge_release1);
        underTemperatureChargeRelease2= root.findViewById(R.id.under_temperature_charge_release2);
        underTemperatureDischargeInhibit1= root.findViewById(R.id.under_temperature_discharge_inhibit1);
        underTemperatureDischargeInhibit2= root.findViewById(R.id.under_temperature_discharge_inhibit2);
        underTemperatureDischargeRelease1= root.findViewById(R.id.under_temperature_discharge_release1);
        underTemperatureDischargeRelease2= root.findViewById(R.id.under_temperature_discharge_release2);
        overTemperatureChargeInhibit1= root.findViewById(R.id.over_temperature_charge_inhibit1);
        overTemperatureChargeInhibit2= root.findViewById(R.id.over_temperature_charge_inhibit2);
        overTemperatureChargeRelease1= root.findViewById(R.id.over_temperature_charge_release1);
        overTemperatureChargeRelease2= root.findViewById(R.id.over_temperature_charge_release2);
        overTemperatureDischargeInhibit1= root.findViewById(R.id.over_temperature_discharge_inhibit1);
        overTemperatureDischargeInhibit2= root.findViewById(R.id.over_temperature_discharge_inhibit2);
        overTemperatureDischargeRelease1= root.findViewById(R.id.over_temperature_discharge_release1);
        overTemperatureDischargeRelease2= root.findViewById(R.id.over_temperature_discharge_release2);
        temperatureIntervalTime= root.findViewById(R.id.temperature_interval_time);
        temperatureDelayTime= root.findViewById(R.id.temperature_delay_time);
        watchdogTime= root.findViewById(R.id.watchdog_time);
        rsense= root.findViewById(R.id.rsense);
        logIntervalTime= root.findViewById(R.id.log_interval_time);
        powerSavingDelayTime= root.findViewById(R.id.power_saving_delaytime);
        powerSavingIntervalTime= root.findViewById(R.id.power_saving_interval_time);
        gain60= root.findViewById(R.id.gain60);
        gain12= root.findViewById(R.id.gain12);
        loadResister= root.findViewById(R.id.load_resister);
        capacity100= root.findViewById(R.id.capacity_100);
        maxMahLowTemperature= root.findViewById(R.id.max_mah_low_temperature);
        maxMahLowestTemperature= root.findViewById(R.id.max_mah_lowest_temperature);
        sohDiscountRate= root.findViewById(R.id.soh_discount_rate);
        batteryId= root.findViewById(R.id.battery_id);
        LabelEditText ledMode = root.findViewById(R.id.led_mode);

        // The header is put in once here; later updates overwrite only from offset 18 on, so the
        // update path depends on this having run.
        System.arraycopy(header, 0, sendBuffer, 0, header.length);
        // Manual mode stays on while this screen is shown; the back icon and the back key turn it
        // off.
        activity.setManualMode(true);
        // Registered last, after the fields and the header are ready, so data that arrives at once
        // finds the views bound.
        activity.setDataCallback(dataTypeFlags, connectionListener, dataBundles);

        return root;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view must be focusable and focused to get key events through the listener set
        // next.
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the release of BACK, and clears manual mode only when it is on.
                if (event.getAction() == KeyEvent.ACTION_UP)
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                        if(activity.isManualMode())
                            activity.setManualMode(false);
                // Returning false leaves the event unconsumed, so the normal back handling still
                // follows.
                return false;
            }
        });
    }


    /* ETC */
    private void writeChecksum(byte[] buf, int start, int lastPos, int crcPosition) {
        // The third argument is passed straight through to crc16 as the last position it covers.
        short crc = BikeUtils.crc16(buf, start, lastPos);
        // Low byte first, then high byte: a CRC of 0x1234 is stored as 0x34 at crcPosition and
        // 0x12 after it; the byte cast keeps bits 8 to 15 of the shifted value whatever the sign.
        buf[crcPosition] = (byte) (crc & 0xff);
        buf[crcPosition+1] = (byte) (crc >> 8);
    }
    // 설정강 채우기
    private void fillTab(String tag) {
        // There is nothing to show until a block has passed the CRC check.
        if(packParams==null) return;
        // Only the visible tab's fields are set, which is why switching tabs calls this again.
        switch (currentTab) {
            case "tab1":
                cellNumber.setText(packParams.cellNumber+"");
                packVersion.setText(packParams.packVersion+"");
                maxCapacity.setText(packParams.maxCapacity+"");
                fullCellVoltage.setText(packParams.fullCellVoltage+"");
                totalVoltageProtection.setText(packParams.totalVoltageProtection+"");
                oneCellVoltageProtection.setText(packParams.oneCellVoltageProtection+"");
                overchargeVoltageProtection.setText(packParams.overchargeVoltageProtection+"");
                overchargeVoltageRelease.setText(packParams.overchargeVoltageRelease+"");
                overchargeVoltageDelayTime.setText(packParams.overchargeVoltageDelayTime+"");
                dischargeProtection.setText(packParams.dischargeProtection+"");
                dischargeRelease.setText(packParams.dischargeRelease+"");
                dischargeDelayTime.setText(packParams.dischargeDelayTime+"");
                mcuPowerConsumption.setText(packParams.mcuPowerConsumption+"");
                powerKeyEnable.setText(packParams.powerKeyEnable+"");
                chgDischgPathSame.setText(packParams.chgDischgPathSame+"");
                bleEnable.setText(packParams.bleEnable+"");
                functionEnable.setText(packParams.functionEnable+"");
                ledBlinkingBatteryLow.setText(packParams.ledBlinkingBatteryLow+"");
                ledCapacity1.setText(packParams.ledCapacities[0]+"");
                ledCapacity2.setText(packParams.ledCapacities[1]+"");
                ledCapacity3.setText(packParams.ledCapacities[2]+"");
                ledCapacity4.setText(packParams.ledCapacities[3]+"");
                ledCapacity5.setText(packParams.ledCapacities[4]+"");
                ledCapacity6.setText(packParams.ledCapacities[5]+"");
                ledCapacity7.setText(packParams.ledCapacities[6]+"");
                break;
            case "tab2":
                ml5236OverVoltageProtectionStage2.setText(packParams.ml5236OverVoltageProtectionStage2+"");
                ml5236OverVoltageIntervalTime.setText(packParams.ml5236OverVoltageIntervalTime+"");
                ml5236OverVoltageScanTime.setText(packParams.ml5236OverVoltageScanTime+"");
                cellBalancingEnableVoltage.setText(packParams.cellBalancingEnableVoltage+"");
                cellBalancingStartVoltage.setText(packParams.cellBalancingStartVoltage+"");
                cellBalancingEndVoltage.setText(packParams.cellBalancingEndVoltage+"");
                chargeCurrent.setText(packParams.chargeCurrent+"");
                chargeCurrentDelayTime.setText(packParams.chargeCurrentDelayTime+"");
                dischargeCurrent.setText(packParams.dischargeCurrent+"");
                dischargeCurrentDelayTime.setText(packParams.dischargeCurrentDelayTime+"");
                overchargeCurrent.setText(packParams.overchargeCurrent+"");
                overchargeCurrentDelayTime.setText(packParams.overchargeCurrentDelayTime+"");
                overdischargeCurrentStage1.setText(packParams.overdischargeCurrentStage1+"");
                overdischargeCurrentStage1DelayTime.setText(packParams.overdischargeCurrentStage1DelayTime+"");
                overdischargeCurrentStage2.setText(packParams.overdischargeCurrentStage2+"");
                overdischargeCurrentStage2DelayTime.setText(packParams.overdischargeCurrentStage2DelayTime+"");
                shortCurrentDetection.setText(packParams.shortCurrentDetection+"");
                parameterFormatVersion.setText(packParams.parameterFormatVersion+"");
                // Each temperature limit is a two-element array: index 0 feeds the field ending in
                // 1, and index 1 the one ending in 2.
                underTemperatureChargeInhibit1.setText(packParams.underTemperatureChargeInhibit[0]+"");
                underTemperatureChargeInhibit2.setText(packParams.underTemperatureChargeInhibit[1]+"");
                underTemperatureChargeRelease1.setText(packParams.underTemperatureChargeRelease[0]+"");
                underTemperatureChargeRelease2.setText(packParams.underTemperatureChargeRelease[1]+"");
                underTemperatureDischargeInhibit1.setText(packParams.underTemperatureDischargeInhibit[0]+"");
                underTemperatureDischargeInhibit2.setText(packParams.underTemperatureDischargeInhibit[1]+"");
                underTemperatureDischargeRelease1.setText(packParams.underTemperatureDischargeRelease[0]+"");
                underTemperatureDischargeRelease2.setText(packParams.underTemperatureDischargeRelease[1]+"");
                break;
            case "tab3":
                overTemperatureChargeInhibit1.setText(packParams.overTemperatureChargeInhibit[0]+"");
                overTemperatureChargeInhibit2.setText(packParams.overTemperatureChargeInhibit[1]+"");
                overTemperatureChargeRelease1.setText(packParams.overTemperatureChargeRelease[0]+"");
                overTemperatureChargeRelease2.setText(packParams.overTemperatureChargeRelease[1]+"");
                overTemperatureDischargeInhibit1.setText(packParams.overTemperatureDischargeInhibit[0]+"");
                overTemperatureDischargeInhibit2.setText(packParams.overTemperatureDischargeInhibit[1]+"");
                overTemperatureDischargeRelease1.setText(packParams.overTemperatureDischargeRelease[0]+"");
                overTemperatureDischargeRelease2.setText(packParams.overTemperatureDischargeRelease[1]+"");
                temperatureIntervalTime.setText(packParams.temperatureIntervalTime+"");
                temperatureDelayTime.setText(packParams.temperatureDelayTime+"");
                watchdogTime.setText(packParams.watchdogTime+"");
                rsense.setText(packParams.rsense+"");
                logIntervalTime.setText(packParams.logIntervalTime+"");
                powerSavingDelayTime.setText(packParams.powerSavingDelayTime+"");
                powerSavingIntervalTime.setText(packParams.powerSavingIntervalTime+"");
                gain60.setText(packParams.gain60+"");
                gain12.setText(packParams.gain12+"");
                loadResister.setText(packParams.loadResister+"");
                capacity100.setText(packParams.capacity100+"");
                maxMahLowTemperature.setText(packParams.maxMahLowTemperature+"");
                maxMahLowestTemperature.setText(packParams.maxMahLowestTemperature+"");
                sohDiscountRate.setText(packParams.sohDiscountRate+"");
                batteryId.setText(packParams.batteryId+"");
                break;
            // A tag other than tab1 to tab3 changes no field.
            default :
                Log.w("PackParamsFragment","error tab string : "+currentTab);
                break;
        }
    }
    @Override
    public String getTitle() {
        return "PackParamsFragment";
    }
    /**
     * Editable field that writes its value into the ParsedSettings instance when the keyboard's
     * Done action fires; its tag gives the parameter index and an optional unit suffix.
     */
    public static class ParamLabelEditText extends LabelEditText implements TextView.OnEditorActionListener {
        public ParamLabelEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Looks up the instance through getInstance rather than through the fragment; when
            // that returns null, every action is ignored.
            ParsedSettings params = ParsedSettings.getInstance();
            if (params != null) {
                // Only IME_ACTION_DONE writes; any other action id is just logged.
                switch (actionId) { // keyboard action
                    default :
                        Log.w("PackParamsFragment","keyboard action id : "+actionId);
                        break;
                    case EditorInfo.IME_ACTION_DONE:
                        // The version field is written as the ASCII bytes of its text, at the
                        // index in its tag, which must be set and all digits or the parse throws.
                        if (getId() == R.id.pack_version)
                            params.writeBytes(BikeUtils.toAsciiBytes(v.getText().toString()), Integer.parseInt(getTag().toString()));
                        else {
                            // The other fields carry tags such as 12s or 30v: leading digits, then
                            // an optional lowercase suffix.
                            String paramIdx = getTag().toString();
                            // The text must be a decimal integer; anything else, including an
                            // empty field, writes nothing.
                            int num;
                            try {
                                num = Integer.parseInt(v.getText().toString());
                            } catch (NumberFormatException e) {
                                return false;
                            }
                            // A last character other than s or v leaves the number as typed.
                            switch (paramIdx.charAt(paramIdx.length()-1)) { // unit suffix of the tag
                                case 's' : // div 10
                                    // Integer division truncates toward zero: 25 becomes 2 and -25
                                    // becomes -2.
                                    num/=10;
                                    break;
                                case 'v' :
                                    // For example, 4 becomes 3276; typed values above 2622080
                                    // overflow int.
                                    num*=819;
                                    break;
                            }
                            // Splitting on lowercase letters keeps the digits before the first
                            // one, so 30v gives index 30; a tag with no letters is used whole, and
                            // a tag that starts with a letter gives an empty string that the parse
                            // rejects by throwing.
                            params.writeInt(num, Integer.parseInt(paramIdx.split("[a-z]")[0])); // leading number of the tag is the parameter index
                        }
                        Toast.makeText(getContext(), "changed", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            // Always false, so the TextView still carries out its default handling of the action.
            return false;
        }
        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            // Each field hooks itself up after inflation, so it handles its own editor actions
            // without the fragment wiring it.
            setOnEditorActionListener(this);
        }
    }
}
