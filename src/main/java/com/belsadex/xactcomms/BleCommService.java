/*
 * Carries the ComService byte stream over a Bluetooth Low Energy GATT link. connect or reConnect
 * sets CONNECTING and opens the link. The GATT callbacks then discover services, write the
 * password characteristic and, once that write is acknowledged, subscribe to notifications on the
 * UART characteristic. CONNECTED is set only when the subscription's descriptor write succeeds.
 * write() splits outgoing data into 20-byte chunks on sendQueue and sends the head. Each
 * acknowledged write removes the head and sends the next, while UART notifications go to the
 * handler as READ messages.
 */
package com.belsadex.xactcomms;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

class BleCommService extends ComService {
    private static final boolean D = false;
    private static final String TAG = "BLECommService";

    /**
     * The UART and password characteristics are both looked up inside this service.
     */
    private final UUID BLE_COMM_SERVICE_UUID = UUID.fromString("00001815-0000-1000-8000-00805f9b34fb");
    private static final UUID BLE_UART_CHARACTERISTIC_UUID = UUID.fromString("00002a5e-0000-1000-8000-00805f9b34fb");
    private static final UUID PASSWORD_CHARACTERISTIC_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    /**
     * Configuration descriptor on the UART characteristic; writing ENABLE_NOTIFICATION_VALUE to it
     * asks the device to send notifications.
     */
    private static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic uartCharacteristic, pwCharacteristic;
    /**
     * Head is the chunk now being written. It is removed only when its write is acknowledged, and
     * it is guarded by the service's monitor because the GATT callbacks and write() both touch it.
     */
    private final List<byte[]> sendQueue = new ArrayList<byte[]>();
    /** Writes refused in a row; past WRITE_TRIES the link is dropped. */
    private int failedWrites = 0;
    /**
     * With 5, the first refusal and the next four are retried, and the sixth refusal in a row
     * drops the link.
     */
    private static final int WRITE_TRIES = 5;

    @SuppressLint("NewApi")
    private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
        @SuppressLint("NewApi")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            Log.d(TAG, String.format("Connection state change - status: %d, state: %d", status, newState));

            // A link-level connection is not yet CONNECTED for this service; services must be
            // found and the password written first.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT client is released here, so a later connect or reConnect opens a fresh
                // one.
                mBluetoothGatt.close();
                // Chunks left from this link are not sent on the next one.
                synchronized (BleCommService.this) {
                    sendQueue.clear();
                }

                setState(CONNECTION_STATE.DISCONNECTED);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // On a failed discovery only a log line is written and the state stays CONNECTING.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "discovered services success");
                // writeGattPw returns false when the password characteristic is absent or every
                // write request was refused; the link is then dropped and reported disconnected.
                if (!writeGattPw()) {
                    mBluetoothGatt.disconnect();
                    setState(CONNECTION_STATE.DISCONNECTED);
                    mBluetoothGatt.close();
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(TAG, "on characteristic read (" + characteristic.getUuid().toString() + ") status " + String.valueOf(status));
        }

        @SuppressLint("NewApi")
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                failedWrites = 0;
                // While CONNECTING, the only characteristic written is the password, so this
                // acknowledgement means the password was taken.
                if (getConnectionState() == CONNECTION_STATE.CONNECTING) {
                    // Password accepted: enable notifications on the UART characteristic
                    uartCharacteristic = mBluetoothGatt.getService(BLE_COMM_SERVICE_UUID).getCharacteristic(BLE_UART_CHARACTERISTIC_UUID);
                    BluetoothGattDescriptor notifyDescriptor = uartCharacteristic.getDescriptor(NOTIFICATION_DESCRIPTOR);
                    notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (mBluetoothGatt.writeDescriptor(notifyDescriptor)) {
                        Log.d(TAG, "write descriptor requested successfully");
                    } else {
                        Log.d(TAG, "write descriptor not requested ");
                    }
                    // This turns on local delivery of onCharacteristicChanged; the descriptor
                    // write above is what asks the device to notify.
                    if (mBluetoothGatt.setCharacteristicNotification(uartCharacteristic, true)) {
                        Log.d(TAG, "notification enabled");
                    } else {
                        Log.d(TAG, "notification failed");
                    }
                }
                // State is still CONNECTING after the branch above until onDescriptorWrite
                // succeeds, so at most one of these two branches runs per acknowledgement.
                if (getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    // Chunk sent: move on to the next queued chunk. write() adds to the queue
                    // from the app's thread, so both hold the service's lock.
                    synchronized (BleCommService.this) {
                        sendQueue.remove(0);
                        if (sendQueue.size() > 0) {
                            uartCharacteristic.setValue(sendQueue.get(0));
                            mBluetoothGatt.writeCharacteristic(uartCharacteristic);
                        }
                    }
                }
            } else {
                Log.w(TAG, "write characteristic received: " + status);
                // A failed write is repeated unchanged: the password while connecting, otherwise
                // the queue head, which stays queued. After WRITE_TRIES refusals in a row the link
                // is dropped and reported as disconnected.
                if (++failedWrites > WRITE_TRIES) {
                    mBluetoothGatt.disconnect();
                    setState(CONNECTION_STATE.DISCONNECTED);
                    mBluetoothGatt.close();
                } else if (getConnectionState() == CONNECTION_STATE.CONNECTING) {
                    mBluetoothGatt.writeCharacteristic(pwCharacteristic);
                } else {
                    synchronized (BleCommService.this) {
                        uartCharacteristic.setValue(sendQueue.get(0));
                        mBluetoothGatt.writeCharacteristic(uartCharacteristic);
                    }
                }
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Only UART notifications are passed on; arg1 carries the byte count and obj the
            // received bytes.
            if (characteristic.getUuid().compareTo(BLE_UART_CHARACTERISTIC_UUID) == 0) {
                mHandler.obtainMessage(COM_MESSAGE.READ.ordinal(), characteristic.getValue().length, -1, characteristic.getValue()).sendToTarget();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // The subscription is confirmed, so from here write() may be used. A refused
            // subscription drops the link, as a refused password does.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setState(CONNECTION_STATE.CONNECTED);
            } else {
                mBluetoothGatt.disconnect();
                setState(CONNECTION_STATE.DISCONNECTED);
                mBluetoothGatt.close();
            }
            Log.d(TAG, String.format("descriptor write: %d", status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(TAG, "reliablewrite complete");
        }


    };

    @SuppressWarnings("WeakerAccess")
    BleCommService(Handler handler, Context theContext) {
        super(handler, theContext);
    }

    @Override
    @SuppressLint("NewApi")
    void reConnect() {
        // Reuses the static theDevice, which connectSpecific sets; with autoConnect false the
        // connection is attempted directly.
        setState(CONNECTION_STATE.CONNECTING);
        mBluetoothGatt = theDevice.connectGatt(context, false, bleGattCallback);

    }

    @SuppressLint("NewApi")
    @Override
    ComService connect(BluetoothDevice device) {
        setState(CONNECTION_STATE.CONNECTING);
        // Returns at once; the outcome is reported later through setState messages from the
        // callbacks.
        mBluetoothGatt = device.connectGatt(context, false, bleGattCallback);
        return this;
    }

    @Override
    @SuppressLint("NewApi")
    synchronized void write(byte[] out) {
        byte[] sendChunk;
        // Split the data into 20-byte chunks
        while (out.length > 20) {
            sendQueue.add(Arrays.copyOfRange(out, 0, 20));
            out = Arrays.copyOfRange(out, 20, out.length);
        }
        if (out.length > 0) {
            sendQueue.add(out);
        }

        sendChunk = sendQueue.get(0);
        uartCharacteristic.setValue(sendChunk);
        if (mBluetoothGatt.writeCharacteristic(uartCharacteristic)) {
            // Only this first chunk is reported as WRITE; the chunks sent later from
            // onCharacteristicWrite are not.
            mHandler.obtainMessage(COM_MESSAGE.WRITE.ordinal(), -1, -1, sendChunk).sendToTarget();
        } else {
            // The chunks stay queued when the request is refused here.
            Log.d(TAG, String.format("can't write %s", Utilities.byteToHex(sendChunk, sendChunk.length)));
        }
    }

    @Override
    @SuppressLint("NewApi")
    void stop() {
        // Cleared under the monitor so a write acknowledgement cannot remove or send a head at the
        // same moment.
        synchronized (this) {
            sendQueue.clear();
        }
        // mBluetoothGatt is still null if connect was never called.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
    }

    @SuppressLint("NewApi")
    private boolean writeGattPw() {
        boolean retVal = false;
        int pwTries = 5;

        pwCharacteristic = mBluetoothGatt.getService(BLE_COMM_SERVICE_UUID).getCharacteristic(PASSWORD_CHARACTERISTIC_UUID);
        if (pwCharacteristic != null) {
            Log.d(TAG, "writing password");
            pwCharacteristic.setValue("<BLE_PASSWORD>");
            do {
                if (mBluetoothGatt.writeCharacteristic(pwCharacteristic)) {
                    retVal = true;
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    //eat exception
                }
                Log.d(TAG, "write failed");
            } while (--pwTries != 0);
        }
        return retVal;
    }

}
