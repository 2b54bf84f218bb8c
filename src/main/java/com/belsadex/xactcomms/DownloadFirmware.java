package com.belsadex.xactcomms;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

// This class downloads firmware information from the web site
// and checks for new firmware for this trailer. New or changed firmware files are stored on the device.
public class DownloadFirmware extends Activity {
    /**
     * Endpoint that returns the JSON list of firmware rows for this unit. Each row is compared
     * with the local database and the files in the fw folder.
     */
    private static final String XACT_FW_CHECK_URL = "https://firmware-portal.example/rpc/fwCheck.cfm";
    private static final String XACT_FW_DOWNLOAD_URL = "https://firmware-portal.example/rpc/fwDownload.cfm";
    /**
     * Read timeout in milliseconds (30 s), used by both the check connection and each download
     * connection.
     */
    private static final int XACT_WEB_TIMEOUT = 30000;
    private static final boolean D = false;
    private static final String TAG = "FirmwareDownloader";
    private static final String XW_ROOT_JSON = "ROWS";
    private static final String FW_ID = "FW_ID";
    private static final String FW_NAME = "FW_NAME";
    private static final String FW_TYPE = "FW_TYPE";
    private static final String FW_VER = "FW_VER";
    private static final String FW_FROM = "FW_FROM";
    private static final String FW_TO = "FW_TO";
    private static final String FW_CRC = "FW_CRC";
    private static final String FW_ACTIVE = "FW_ACTIVE";
    private static final String FW_TANK_TYPE = "FW_TANK";
    private static final String FW_SENSOR_TYPE = "FW_SENSOR";
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has returned. It is sticky: any single failure makes the whole run report an
     * error.
     */
    private boolean errorOccurred = false;
    private ActivityOptions activityOptions;
    private AppDBHelper appDBHelper = null;

    // Download firmware list from the website to complete the trailer configuration
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress);

        // Read parameters passed by calling activity
        Bundle argBundle = getIntent().getExtras();
        // The caller must pass an ActivityOptions under "actOpts". The task reads its serial
        // number, customer id and web user id.
        activityOptions = (ActivityOptions) argBundle.getSerializable("actOpts");

        // Start the firmware check task
        FirmwareDownloadTask theTask = new FirmwareDownloadTask();
        // The network work runs off the UI thread. onPostExecute shows a toast and finishes this
        // activity whether or not the run succeeded.
        theTask.execute();
    } // end onCreate method

    @Override
    public void onDestroy() {
        super.onDestroy();
    } // end onDestroy method

    // Complete activity by returning everything to the calling activity
    private void wrapUp() {
        finish();
    } // end wrapUp method

    // Returns the firmware file with the given name inside the firmware folder
    private File firmwareFile(String fwName) throws IOException {
        File fwDir = new File(getApplicationContext().getFilesDir(), "fw");
        File file = new File(fwDir, fwName);
        // The separator suffix keeps a sibling folder such as "fw2" or the fw folder itself from
        // passing. Names like "../x" or an absolute path fail after canonical resolution.
        if (!file.getCanonicalPath().startsWith(fwDir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid firmware file name");
        }
        return file;
    } // end firmwareFile method

    // This class checks the web site for new firmware for this DACS and then downloads new firmware files
    // to this device.
    class FirmwareDownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            String responseString = "";
            try {
                appDBHelper = AppDBHelper.getInstance(getApplicationContext());
                appDBHelper.openDatabase(getApplicationContext());
                URL xactURL = new URL(XACT_FW_CHECK_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) xactURL.openConnection();
                urlConnection.setReadTimeout(XACT_WEB_TIMEOUT);
                // Send firmware installation details to the website in order to check for new firmware
                String postString = String.format(Locale.US, "serial=%d&cust=%d&web=%d", activityOptions.serialNumber, activityOptions.customerId, activityOptions.webUserId);
                byte[] postData = postString.getBytes();
                urlConnection.setDoOutput(true);
                // Calling setDoOutput(true) and writing the body makes this a POST. The body
                // written must be exactly postData.length bytes.
                urlConnection.setFixedLengthStreamingMode(postData.length);
                urlConnection.getOutputStream().write(postData);
                // Stream the response from the website
                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                byte[] data = new byte[128];
                int readLength;
                while ((readLength = is.read(data)) != -1) {
                    responseString += new String(Arrays.copyOfRange(data, 0, readLength));
                }
                is.close();

                // Parse the response
                if (responseString.length() == 0 || responseString.equalsIgnoreCase("Error")) {
                    throw new XactWebError("Web site reports error. Try again later.");
                }
                // The body is expected as {"ROWS": [ ... ]}. A row missing any of the keys makes
                // getInt or getString throw, which ends the loop. Rows handled before it keep
                // their changes.
                JSONObject container = new JSONObject(responseString);
                JSONArray response = container.getJSONArray(XW_ROOT_JSON);
                // For each row of the response, check against the firmware on device
                for (int i = 0; i < response.length(); i++) {
                    JSONObject row = response.getJSONObject(i);
                    int fwId = row.getInt(FW_ID);
                    int fwActive = row.getInt(FW_ACTIVE);
                    String fwName = row.getString(FW_NAME);
                    String fwType = row.getString(FW_TYPE);
                    double fwVer = row.getDouble(FW_VER);
                    double fwFrom = row.getDouble(FW_FROM);
                    double fwTo = row.getDouble(FW_TO);
                    int fwTankType = row.getInt(FW_TANK_TYPE);
                    int fwSensorType = row.getInt(FW_SENSOR_TYPE);
                    String fwCRC = row.getString(FW_CRC);
                    // Test if we have this firmware on this device and if we need to delete the firmware
                    if (appDBHelper.checkForFW(fwId)) {
                        // The firmware file is on the device but the web server updated the firmware file
                        // as not active.
                        if (fwActive != 1 && appDBHelper.isFWActive(fwId)) {
                            appDBHelper.deactivateFW(fwId);
                            File fwFile = firmwareFile(fwName);
                            if (!fwFile.delete()) {
                                throw new Exception("Cannot remove inactive firmware");
                            }
                        }
                        // The firmware file is active both here and on the server but the CRC changed on the server
                        // Remove outdated firmware
                        else if (fwActive == 1 && !appDBHelper.fwCRC(fwId).equalsIgnoreCase(fwCRC)) {
                            File fwFile = firmwareFile(fwName);
                            if (!fwFile.delete()) {
                                throw new Exception("Cannot remove invalid firmware");
                            }
                            appDBHelper.setFirmwareCRC(fwId, fwCRC);
                            // Download the new firmware file
                            if (!downloadFWFile(fwId, fwName)) {
                                appDBHelper.removeFW(fwId);
                                throw new XactWebError("Download failed. Try again later.");
                            } else if (!checkFWFileCRC(fwName).equals(fwCRC)) {
                                errorOccurred = true;
                                appDBHelper.removeFW(fwId);
                                fwFile = firmwareFile(fwName);
                                if (!fwFile.delete()) {
                                    throw new Exception("Cannot remove invalid firmware");
                                }
                            }
                        }
                        // We have the right firmware in the DB. The CRC code in the file is incorrect
                        else if (fwActive == 1 && appDBHelper.fwCRC(fwId).equals(fwCRC) && !checkFWFileCRC(fwName).equals(fwCRC)) {
                            appDBHelper.setFirmwareCRC(fwId, fwCRC);
                            // Download the new firmware file
                            if (!downloadFWFile(fwId, fwName)) {
                                appDBHelper.removeFW(fwId);
                                throw new XactWebError("Download failed. Try again later.");
                            } else if (!checkFWFileCRC(fwName).equals(fwCRC)) {
                                errorOccurred = true;
                                appDBHelper.removeFW(fwId);
                                File fwFile = firmwareFile(fwName);
                                if (!fwFile.delete()) {
                                    throw new Exception("Cannot remove invalid firmware");
                                }
                            }                        } // end CRC of firmware file not compare to web
                    } else // The firmware needed for the configuration is not on the device
                    {
                        // Download only active firmware from the server
                        if (fwActive == 1) {
                            // Add firmware to the local database and download
                            if (appDBHelper.addFW(fwId, fwName, fwType, fwVer, fwFrom, fwTo, fwTankType, fwSensorType, fwCRC)) {
                                // A failed download aborts the whole run. Rows after this one are
                                // not processed until the next run.
                                if (!downloadFWFile(fwId, fwName)) {
                                    appDBHelper.removeFW(fwId);
                                    throw new XactWebError("Download failed. Try again later.");
                                } else {
                                    if (!checkFWFileCRC(fwName).equals(fwCRC)) {
                                        errorOccurred = true;
                                        appDBHelper.removeFW(fwId);
                                        File fwFile = firmwareFile(fwName);
                                        if (!fwFile.delete()) {
                                            throw new Exception("Cannot remove invalid firmware");
                                        }
                                    }
                                }
                            } else {
                                // addFW reported failure, so any partial record for this id is
                                // cleared.
                                appDBHelper.removeFW(fwId);
                            }
                        }
                    }
                } // end for loop to process firmware returned from web
                appDBHelper.close();
                urlConnection.disconnect();
            } catch (Exception e) {
                // The exception message is not shown. onPostExecute uses the same internetError
                // toast for every failure.
                errorOccurred = true;
            }
            return null;
        } // end doInBackground method

        // Returns the CRC32 checksum of the specified file
        private String checkFWFileCRC(String fwName) {
            CRC32 fwFileCRC = new CRC32();
            String crc = "";
            byte[] data = new byte[128];
            FileInputStream fwIS;
            int readLen;
            try {
                fwIS = new FileInputStream(firmwareFile(fwName));
                while ((readLen = fwIS.read(data)) != -1) {
                    fwFileCRC.update(data, 0, readLen);
                } // end while not end of file

                fwIS.close();
                // Long.toHexString gives lowercase hex with no leading zeros, e.g. 0x0000ABCD
                // becomes "abcd". Callers compare with equals, so FW_CRC must use the same form to
                // match.
                crc = Long.toHexString(fwFileCRC.getValue());
            } catch (Exception e) {
                errorOccurred = true;
                return "";
            }
            return crc;
        } // end checkFWFileCRC

        // This method downloads firmware from the web server
        private boolean downloadFWFile(int fwId, String fwName) {
            // Same identification fields as the check request, plus the firmware id to fetch.
            String postString = String.format(Locale.US, "serial=%d&cust=%d&web=%d&fwid=%d", activityOptions.serialNumber,
                    activityOptions.customerId, activityOptions.webUserId, fwId);
            byte[] postData = postString.getBytes();
            try {
                URL xactURL = new URL(XACT_FW_DOWNLOAD_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) xactURL.openConnection();
                urlConnection.setReadTimeout(XACT_WEB_TIMEOUT);
                // Set up and write the parameter value to the HttpUrlConnection
                urlConnection.setDoOutput(true);
                urlConnection.setFixedLengthStreamingMode(postData.length);
                urlConnection.getOutputStream().write(postData);
                // Stream the response from the website
                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                byte[] data = new byte[128];
                int readLength;
                File fwFolder = new File(getApplicationContext().getFilesDir() + "/fw/");
                if (!fwFolder.exists()) {
                    // mkdir creates only the last level. The files directory itself already
                    // exists.
                    if (!fwFolder.mkdir()) {
                        throw new Exception("Cannot create folder for firmware on device");
                    }
                }
                // Opening the stream truncates any existing file of this name before the new
                // content is written.
                FileOutputStream fwOut = new FileOutputStream(firmwareFile(fwName));
                while ((readLength = is.read(data)) != -1) {
                    fwOut.write(data, 0, readLength);
                }
                is.close();
                fwOut.close();
                return true;
            } catch (Exception e) {
                // On any failure the database record for this firmware is dropped, so a later run
                // treats it as not on the device.
                appDBHelper.removeFW(fwId);
                errorOccurred = true;
                return false;
            }
        } // end downloadFWFile method

        // Report the outcome to the user and close the activity
        @Override
        protected void onPostExecute(Void aVoid) {
            if (errorOccurred) {
                Toast.makeText(getApplicationContext(), R.string.internetError, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.complete, Toast.LENGTH_LONG).show();
            }
            wrapUp();
        }
    } // end FirmwareDownloadTask class

    // Special exception class for returning errors from the web server
    public class XactWebError extends Exception {
        XactWebError(String message) {
            super(message);
        }
    }
}
