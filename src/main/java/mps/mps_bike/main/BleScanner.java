/*
 * Keeps the target bike's address, a found-device listener, a repeating scan task and an animated
 * scanning indicator in static fields, so every instance shares them. startScan() reads the paired
 * address and reports it to the listener at once. It then shows and animates the indicator and
 * runs the caller's task every 3 s after a 1 s delay. stopScan() cancels that task and hides the
 * indicator. The LE scan callback compares each result with the stored address and notifies the
 * listener only if the first matching device is unbonded; after any match it ignores further
 * results.
 */
package mps.mps_bike.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import mps.mps_bike.R;
import mps.mps_bike.common.BikeUtils;

public class BleScanner {
    /**
     * Each instance owns its own single-thread scheduler, while scanTask is static, so stopScan()
     * can cancel a task scheduled by any instance.
     */
    private ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);
    private static String deviceAddress;
    private static DeviceFoundListener listener;
    private static ScheduledFuture scanTask;
    private static TextView scanningView;
    private static Activity activity;
    private static boolean deviceFound;
    /**
     * Runs for each scan result. deviceFound latches true on the first case-insensitive address
     * match, whether or not that device is bonded, so later results are skipped; the listener
     * hears only about a match whose bond state is BOND_NONE.
     */
    private static BluetoothAdapter.LeScanCallback leScanCallback = ((device, rssi, scanRecord) -> {
        if (deviceAddress != null && !deviceFound) {
            deviceFound = (device.getAddress().equalsIgnoreCase(deviceAddress));
            if (deviceFound && device.getBondState() == BluetoothDevice.BOND_NONE) {
                if (listener != null)
                    listener.onDeviceFound(deviceAddress);
            }
        }
    });

    /**
     * Writes the static activity and listener, replacing those of any earlier instance.
     */
    public BleScanner(Activity activity, DeviceFoundListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Static so it can be called without an instance. Does nothing when no task is scheduled.
     * Otherwise it cancels the task with interruption and clears scanTask, so the next startScan()
     * restarts the indicator animation, then hides scanningView.
     */
    public static void stopScan() {
        Log.d("ScanBTLeCb", "stopScan");

        if (scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
            scanningView.setAnimation(null);
            scanningView.setVisibility(View.GONE);
        }
    }

    public void setListener(DeviceFoundListener listener) {
        this.listener = listener;
    }

    /**
     * Needs a listener and a non-empty paired address, otherwise it returns without scheduling.
     * Calling it again while a task runs cancels the old task but leaves the animation running, so
     * only the first call starts it.
     */
    public void startScan(Runnable task) {
        Log.d("ScanBTLeCb", "startScan");

        // A view kept from an earlier activity, such as one recreated on rotation, is looked up
        // again on the current one.
        if (scanningView == null || scanningView.getContext() != this.activity) {
            scanningView = this.activity.findViewById(R.id.scanning);
            RelativeLayout layout = this.activity.findViewById(R.id.main_activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(200, 150);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        if (listener != null) {
            deviceAddress = BikeUtils.getPairedMac(this.activity);
            if (deviceAddress == null || deviceAddress.isEmpty())
                return;
            else {
                listener.onDeviceFound(deviceAddress);
                if (scanTask != null) {
                    scanTask.cancel(true);
                } else {
                    Animation anim = AnimationUtils.loadAnimation(this.activity,
                            R.anim.alpha);
                    scanningView.startAnimation(anim);
                    scanningView.setVisibility(View.VISIBLE);
                }

                // First run after 1 s, then 3 s from the end of one run to the start of the next.
                scanTask = scheduler.scheduleWithFixedDelay(task,1000, 3000,
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    public interface DeviceFoundListener {
        public void onDeviceFound(String address);
    }
}
