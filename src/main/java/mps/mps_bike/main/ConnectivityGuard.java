/*
 * Checks that Bluetooth is enabled and that a GPS or network location provider is on. When either
 * is missing, it shows one dialog listing what to turn on. The OK button opens the system screen
 * for the first missing item, Bluetooth before location, and Cancel finishes the activity.
 * dialogState keeps later checkAndPrompt calls from stacking dialogs until resetDialogState is
 * called.
 */
package mps.mps_bike.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import mps.mps_bike.R;

public class ConnectivityGuard {

    private Activity activity = null;
    private LocationManager locationManager = null;
    /**
     * 1 while a prompt has been shown and not yet reset, 0 otherwise.
     */
    private int dialogState = 0;

    public ConnectivityGuard(Activity act, LocationManager locManager) {
        activity = act;
        locationManager = locManager;
    }

    /**
     * An empty result means both are enabled; otherwise there is one line per missing item.
     */
    private String buildWarningMessage() {
        String text = "";
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            text += "* Please enable Bluetooth!\n";
        }
        if (!isLocationEnabled()) {
            text += "* For using Bluetooth, please turn on location service in Settings!";
        }
        return text;
    }

    private void onEnableClicked(DialogInterface di, int which) {
        di.dismiss();
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Request codes 3 and 5 return to the activity's onActivityResult. Only one screen
            // opens per click, even if both are off.
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 3);
        } else if(!isLocationEnabled()) {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 5);
        }
    }

    private void onExitClicked(DialogInterface di, int which) {
        di.dismiss();
        activity.finish();
    }

    public boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void resetDialogState() {
        dialogState = 0;
    }

    /**
     * Returns true if a prompt is showing or was just shown, and false only when both are enabled.
     * The dialog buttons do not reset dialogState, so the owner must call resetDialogState before
     * another prompt can appear.
     */
    public boolean checkAndPrompt() {
        if(1 == dialogState) {
            return true;
        }
        String warningMsg = buildWarningMessage();
        if(warningMsg.isEmpty()) {
            return false;
        } else {
            dialogState = 1;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(warningMsg).setPositiveButton(R.string.ok, (di, which) -> onEnableClicked(di, which))
                    .setNegativeButton(R.string.cancel, (di, which) -> onExitClicked(di, which));
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
    }

}
