/*
 * Runs a classic Bluetooth serial link to a bonded device and reports traffic and state to the
 * handler kept by ComService. connect sets CONNECTING and starts a ConnectThread that opens the
 * RFCOMM socket, publishes outStream, sets CONNECTED and then loops reading. write sends on the
 * caller's thread through that same outStream, so it needs a finished connection. The volatile
 * stopping flag is shared by stop, write and the reader thread: stop sets it and closes the
 * socket, which ends the blocked read, and the flag keeps that forced failure from being reported
 * as a lost connection.
 */
package com.belsadex.xactcomms;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Classic Bluetooth transport: a serial (SPP) RFCOMM link to a paired dongle. A reader thread
 * posts each read as a READ message holding an exact-length copy of the bytes.
 */
class BtComService extends ComService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket btSocket;
    private OutputStream outStream;
    private volatile boolean stopping = false;

    BtComService(Handler handler, Context theContext) {
        super(handler, theContext);
    }

    /**
     * The code holds no dongle names, so every paired device that reports a name counts.
     */
    static boolean isProperDongle(BluetoothDevice device) {
        return device.getName() != null;
    }

    /**
     * Connects to the one paired dongle and stores it for reConnect.
     */
    ComService connectOne() {
        // Keeps the last matching bonded device, so with several named pairings the choice follows
        // the order getBondedDevices returns; with none, theDevice is not assigned here and keeps
        // its earlier value.
        for (BluetoothDevice device : btAdapter.getBondedDevices()) {
            if (isProperDongle(device)) {
                theDevice = device;
            }
        }
        return connect(theDevice);
    }

    @Override
    ComService connect(BluetoothDevice device) {
        setState(CONNECTION_STATE.CONNECTING);
        // Reset before the thread starts so a link stopped earlier can be opened again by
        // reConnect; left true, the new reader loop would exit at once.
        stopping = false;
        new ConnectThread(device).start();
        return this;
    }

    @Override
    void reConnect() {
        connect(theDevice);
    }

    @Override
    void write(byte[] out) {
        try {
            outStream.write(out);
            outStream.flush();
            // The WRITE message goes out only after flush succeeds, with -1 for both arguments and
            // the caller's array itself as the payload.
            mHandler.obtainMessage(COM_MESSAGE.WRITE.ordinal(), -1, -1, out).sendToTarget();
        } catch (IOException e) {
            // An IOException after stop closed the socket is expected and ignored; any other write
            // failure is handled as a dropped link.
            if (!stopping) {
                connectionLost();
            }
        }
    }

    @Override
    void stop() {
        stopping = true;
        try {
            if (btSocket != null) {
                btSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    /**
     * Opens the socket off the UI thread, then stays on as the reader.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            InputStream inStream;
            try {
                btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Android advises cancelling discovery before connect, since an active discovery
                // slows the RFCOMM connection.
                btAdapter.cancelDiscovery();
                btSocket.connect();
                inStream = btSocket.getInputStream();
                outStream = btSocket.getOutputStream();
            } catch (IOException e) {
                // A failed open is reported as a string resource id under toast_r in the message
                // data; the state drops back to NONE and nothing retries.
                Message msg = mHandler.obtainMessage(COM_MESSAGE.TOAST.ordinal());
                Bundle bundle = new Bundle();
                bundle.putInt("toast_r", R.string.unableToConnect);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
                setState(CONNECTION_STATE.NONE);
                return;
            }
            setState(CONNECTION_STATE.CONNECTED);

            // One 1024-byte buffer is reused for every read, which is why each READ message
            // carries its own copy.
            byte[] buffer = new byte[1024];
            while (!stopping) {
                int bytes;
                try {
                    bytes = inStream.read(buffer);
                } catch (IOException e) {
                    bytes = -1;
                }
                // Checked again after read returns because stop's socket close makes the blocked
                // read fail; breaking here avoids reporting that as connectionLost.
                if (stopping) {
                    break;
                }
                // read gives -1 at end of stream and the catch maps errors to -1 as well, so both
                // end the loop through connectionLost.
                if (bytes < 0) {
                    connectionLost();
                    break;
                }
                // Example: a read of 17 bytes sends arg1 = 17 and a 17-byte copy, so later reads
                // into buffer cannot alter the posted data.
                mHandler.obtainMessage(COM_MESSAGE.READ.ordinal(), bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
            }
        }
    }
}
