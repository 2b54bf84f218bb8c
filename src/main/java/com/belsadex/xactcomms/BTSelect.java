/*
 * Builds a pick list of Bluetooth units and returns the tapped one to the calling activity.
 * onCreate first adds the bonded devices that BtComService.isProperDongle accepts, marking one
 * whose name equals BLE_UNIT_NAME as BLE and the rest as classic. Then, if the hardware has BLE,
 * it starts a low-energy scan whose hits reach addDevice on the UI thread. stopScan ends the scan
 * after BLE_SCAN_MS and hides the progress view, and onDestroy cancels it and stops the scan in
 * case the activity closes first. addDevice is the only way into the list, so its name filter and
 * address check apply to both sources.
 */
package com.belsadex.xactcomms;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired dongles and the BLE units found by a scan. The chosen one goes back to the
 * caller as the "device_address" and "device_type" (a BtDevice.DeviceType ordinal) extras.
 */
public class BTSelect extends Activity {
    private static final String BLE_UNIT_NAME = "AIRseria";
    /**
     * Scan length in milliseconds: the scan stops ten seconds after onCreate unless onDestroy ends
     * it sooner.
     */
    private static final long BLE_SCAN_MS = 10000;

    /**
     * Backs the ListView, so a position here is the position onItemClick receives; addDevice walks
     * it linearly to reject repeated addresses.
     */
    private ArrayAdapter<BtDevice> devices;
    private BluetoothAdapter btAdapter;
    /**
     * Created on the thread running onCreate, so stopScan runs on the UI thread where it may touch
     * views.
     */
    private final Handler scanHandler = new Handler();

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan callbacks may arrive off the UI thread, while the adapter and its ListView must
            // change on the UI thread, so the add is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device, BtDevice.DeviceType.BLE);
                }
            });
        }
    };

    private final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            btAdapter.stopLeScan(leScanCallback);
            findViewById(R.id.bleScanProg).setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dongle_picker);
        setTitle(R.string.titleActivityConnect);

        devices = new ArrayAdapter<BtDevice>(this, R.layout.dongle);
        ListView dongleList = findViewById(R.id.dongles);
        dongleList.setAdapter(devices);
        dongleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BtDevice chosen = devices.getItem(position);
                Intent data = new Intent();
                data.putExtra("device_address", chosen.address);
                // The ordinal is sent rather than the enum, so the caller must map it back with
                // the same DeviceType order; reordering the enum changes what callers read.
                data.putExtra("device_type", chosen.type.ordinal());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        btAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : btAdapter.getBondedDevices()) {
            if (BtComService.isProperDongle(device)) {
                addDevice(device, BLE_UNIT_NAME.equals(device.getName()) ? BtDevice.DeviceType.BLE : BtDevice.DeviceType.BT);
            }
        }

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            btAdapter.startLeScan(leScanCallback);
            // Posted right after the scan starts; without it the scan would run until onDestroy.
            scanHandler.postDelayed(stopScan, BLE_SCAN_MS);
        } else {
            // With no BLE there is no scan, and the progress indicator would otherwise stay
            // visible.
            findViewById(R.id.bleScanProg).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // The pending stop is removed first so stopScan cannot run after destruction; stopLeScan
        // is then called even if the scan had already ended.
        scanHandler.removeCallbacks(stopScan);
        btAdapter.stopLeScan(leScanCallback);
        super.onDestroy();
    }

    /**
     * Scan results count only when they carry the BLE unit name; a device is listed once.
     */
    private void addDevice(BluetoothDevice device, BtDevice.DeviceType type) {
        // Example: a scan hit with no name, or named anything but BLE_UNIT_NAME, returns here; a
        // bonded classic device passes with any non-null name.
        if (device.getName() == null || (type == BtDevice.DeviceType.BLE && !BLE_UNIT_NAME.equals(device.getName()))) {
            return;
        }
        // Compares addresses, not names: two units with one name both appear, but a unit found
        // both bonded and by the scan appears once, as the type added first, which is the bonded
        // entry since those are added before the scan starts.
        for (int i = 0; i < devices.getCount(); i++) {
            if (devices.getItem(i).address.equals(device.getAddress())) {
                return;
            }
        }
        devices.add(new BtDevice(device.getName(), device.getAddress(), type));
    }
}
