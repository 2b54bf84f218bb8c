/*
 * Base for the Bluetooth transports. It keeps the handler, context and connection state, and each
 * state change, read, write and toast is posted to the handler as a message whose what is a
 * COM_MESSAGE ordinal. The static connect counts paired devices that pass isProperDongle. With
 * none and no BLE support it opens system settings; with one it connects to it; otherwise it opens
 * a picker whose result connectSpecific turns into a BT or BLE service. Subclasses implement
 * connect, write, stop and reConnect and call setState as the link changes.
 */
package com.belsadex.xactcomms;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import java.util.Set;

abstract class ComService {
    private static final String TAG = "CommService";
    private static final boolean D = false;

    static final boolean SHOW_RAW_DATA = false;

    /**
     * Ordinals travel as arg1 of STATE_CHANGE messages, so reordering these changes the values
     * receivers see.
     */
    enum CONNECTION_STATE {NONE, CONNECTING, CONNECTED, DISCONNECTED}

    /**
     * Ordinals are used as message what codes.
     */
    enum COM_MESSAGE {STATE_CHANGE, READ, WRITE, TOAST, TURN_ON_BT}

    /**
     * Static, so every instance shares it; each constructor assigns it again.
     */
    static BluetoothAdapter btAdapter = null;
    CONNECTION_STATE btState = CONNECTION_STATE.NONE;
    final Handler mHandler;
    boolean isAirMini = false;
    final Context context;

    /**
     * Static; written by connectSpecific and read by BleCommService.reConnect.
     */
    static BluetoothDevice theDevice;

    ComService(Handler handler, Context theContext) {
        mHandler = handler;
        context = theContext;
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only asks the handler to prompt for Bluetooth; construction goes on without waiting.
        if (!btAdapter.isEnabled()) {
            mHandler.obtainMessage(COM_MESSAGE.TURN_ON_BT.ordinal()).sendToTarget();
        }

    }

    synchronized CONNECTION_STATE getConnectionState() {
        return btState;
    }

    /**
     * Returns a service only when exactly one device is counted; every other path returns null.
     * After the picker, the connection is made through connectSpecific with the activity's result.
     * With no counted devices but BLE support, the count is not 1, so the picker opens.
     */
    static ComService connect(Activity theActivity, Handler handler) {
        if (numDevices(BluetoothAdapter.getDefaultAdapter()) == 0 && !theActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // If there are no paired BT devices, go to the settings page to let them pair
            Intent intentOpenBluetoothSettings = new Intent();
            intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            theActivity.startActivity(intentOpenBluetoothSettings);
            Toast.makeText(theActivity, R.string.noConnections, Toast.LENGTH_LONG).show();
            theActivity.finish();
        } else {
            if (numDevices(BluetoothAdapter.getDefaultAdapter()) == 1) {    // If there is only one BT device paired, go ahead and connect
                return new BtComService(handler, theActivity).connectOne();
            } else {
                // If there are multiple BT modules paired bring up the BT selection dialog box
                Intent btSelectIntent = new Intent(theActivity, BTSelect.class);
                theActivity.startActivityForResult(btSelectIntent, UnitConfigure.REQ_SELECT_BT_DONGLE);
            }
        }
        return null;
    }


    /**
     * Reads "device_address" and "device_type" from the extras. A type matching neither the BT nor
     * the BLE ordinal, such as NA, gives null, and the returned service is still connecting.
     */
    static ComService connectSpecific(Intent data, Context theContext, Handler theHandler) {
        String address = data.getExtras().getString("device_address");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        theDevice = device;
        return data.getExtras().getInt("device_type") == BtDevice.DeviceType.BT.ordinal() ? new BtComService(theHandler, theContext).connect(device)
                : data.getExtras().getInt("device_type") == BtDevice.DeviceType.BLE.ordinal() ? new BleCommService(theHandler, theContext).connect(device)
                : null;
    }

    abstract ComService connect(BluetoothDevice device);

    abstract void write(byte[] out);

    abstract void stop();

    abstract void reConnect();

    /**
     * Counts bonded devices only, and only those isProperDongle accepts.
     */
    private static int numDevices(BluetoothAdapter btAdapt) {
        int deviceCount = 0;
        Set<BluetoothDevice> pairedDevices = btAdapt.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (BtComService.isProperDongle(device)) {
                deviceCount++;
            }
        }
        return (deviceCount);
    }

    /**
     * Synchronized with getConnectionState so readers see a complete update; arg1 is the state
     * ordinal.
     */
    synchronized void setState(CONNECTION_STATE state) {
        btState = state;

        // Give the new state to the Handler so the UI Activity can update
        mHandler.obtainMessage(COM_MESSAGE.STATE_CHANGE.ordinal(), state.ordinal(), -1).sendToTarget();
    }

    /**
     * The STATE_CHANGE is queued before the TOAST on the same handler, so receivers see
     * DISCONNECTED first. The toast's string resource id travels under "toast_r".
     */
    void connectionLost() {
        // Send a failure message back to the Activity
        Message msg = mHandler.obtainMessage(COM_MESSAGE.TOAST.ordinal());
        Bundle bundle = new Bundle();
        bundle.putInt("toast_r", R.string.connectionLost);
        setState(CONNECTION_STATE.DISCONNECTED);

        msg.setData(bundle);
        mHandler.sendMessage(msg);

    }

}
