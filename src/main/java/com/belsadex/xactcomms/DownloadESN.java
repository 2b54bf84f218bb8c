/*
 * Shows a progress screen, reads the ActivityOptions stored under "actOpts" in the launching
 * intent, and starts a background task. The task POSTs the customer and web user ids to a fixed
 * web endpoint and expects JSON whose "result" array holds objects with an "e" string and a "c"
 * integer. When that array is non-empty, the local ESN change table is cleared and each pair is
 * recorded. Any failure sets the shared errorOccurred flag. onPostExecute reads that flag to
 * choose a toast, then finishes the activity.
 */
package com.belsadex.xactcomms;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadESN extends Activity {
    private static final String TAG = "ESNChangeDownloader";
    /**
     * Gates every log call in the task; when false, nothing is logged.
     */
    private static final boolean D = true;

    private static final String XACT_ESN_CHANGE_URL = "https://dev.vendor.example/testesnchange.php";
    /**
     * Applied only as the connection's read timeout.
     */
    private static final int XACT_WEB_TIMEOUT = 30000; // in msecs

    private AppDBHelper appDBHelper;
    private ActivityOptions activityOptions;

    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs only after
     * doInBackground returns.
     */
    private boolean errorOccurred = false;

    public DownloadESN() {
        appDBHelper = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress);

        // get the options stored in the intent
        Intent thisIntent = getIntent();
        Bundle appParms = thisIntent.getExtras();
        // Callers must put an ActivityOptions under "actOpts"; the task reads its ids, so this
        // must be set before execute.
        activityOptions = (ActivityOptions) appParms.getSerializable("actOpts");

        ESNChangeDownloadTask theTask = new ESNChangeDownloadTask();
        theTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void wrapUp() {
        this.finish();
    }

    class ESNChangeDownloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {

            if (D) Log.i(TAG, "Retrieving list of ESN that change Customers - Step 1");

            int timeOut = XACT_WEB_TIMEOUT;

            String responseString = "";

            try {
                URL uploadURL = new URL(XACT_ESN_CHANGE_URL);
                HttpURLConnection connection = (HttpURLConnection) uploadURL.openConnection();
                connection.setReadTimeout(timeOut);

                // For example, customerId 42 and webUserId 7 give "cust=42&web=7".
                String postString = String.format(Locale.US, "cust=%d&web=%d",
                        activityOptions.customerId,
                        activityOptions.webUserId);

                // finally, send the data
                byte[] blob = postString.getBytes();
                connection.setDoOutput(true);
                // The body is declared to be exactly blob.length bytes, so exactly that many bytes
                // must be written.
                connection.setFixedLengthStreamingMode(blob.length);
                OutputStream out = connection.getOutputStream();
                out.write(blob);

                // get for reading response from server
                InputStream in = new BufferedInputStream(connection.getInputStream());
                byte[] bytesIn = new byte[128];
                int len;
                // Reads up to 128 bytes per pass and appends only the len bytes filled; a 300-byte
                // reply arrives as 128, 128 and 44.
                while ((len = in.read(bytesIn)) != -1) {
                    responseString += new String(Arrays.copyOfRange(bytesIn, 0, len));
                }
                in.close();

                // did we succeed
                if ((responseString.length() == 0) || (responseString.equalsIgnoreCase("Error"))) {
                    throw new DownloadESN.XactWebError("Web site reports error. Try again later.");
                }

                // record the results in the database
                uploadESN(responseString);


            } catch (Exception e) {
                if (D) Log.e(TAG, String.valueOf(e.getMessage()));
                errorOccurred = true;

            }

            return null;
        }

        /**
         * A missing "result" key, or an entry without "e" or "c", throws JSONException and sets
         * errorOccurred; entries written before the bad one stay in the table, which is already
         * cleared. An empty array leaves the table untouched.
         */
        protected void uploadESN(String rs) {
            // this section is the second task to download the esn change information and put it into the local db

            if (D) Log.e(TAG, "Results: " + rs);

            // decode the json in the rs string
            try {
                JSONObject baseJSON = new JSONObject(rs);
                JSONArray results = baseJSON.getJSONArray("result");

                if (results.length() > 0) {

                    // set up local db for us to use
                    appDBHelper = appDBHelper.getInstance(getApplicationContext());
                    appDBHelper.openDatabase(getApplicationContext());

                    // Clearing first leaves the table holding only this reply's entries.
                    appDBHelper.clearChangeESNTable();

                    for (int i = 0; i < results.length(); i++) {
                        // put the data for this entry into variables
                        JSONObject singleESN = results.getJSONObject(i);

                        String thisESN = singleESN.getString("e");
                        Integer thisCust = singleESN.getInt("c");

                        // record the esn on the device
                        appDBHelper.updateChangeEsn(thisESN, thisCust);
                    }

                    // all done - clean up open objects
                    appDBHelper.close();
                }
            } catch (Exception e) {
                if (D) Log.e(TAG, String.valueOf(e.getMessage()));
                errorOccurred = true;
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            // show the outcome to the user
            if (errorOccurred) {
                // Runs on the UI thread once doInBackground has finished, including after an
                // exception.
                Toast.makeText(getApplicationContext(), R.string.internetError, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.complete, Toast.LENGTH_LONG).show();
            }

            // finish this activity
            wrapUp();
        }
    }

    /**
     * Thrown only for a server-reported failure, so that it reaches the same catch as network
     * errors.
     */
    public class XactWebError extends Exception {
        XactWebError(String error) {
            super(error);
        }
    }
}
