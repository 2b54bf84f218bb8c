package com.belsadex.xactcomms;

import android.content.Context;
import android.os.AsyncTask;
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

public class DownloadESNClass extends AsyncTask<Void, Void, Void> {
    private final boolean D = true;
    private final String TAG = "DownloadESNClass";
    private boolean errorOccurred = false;
    private AppDBHelper appDBHelper = null;
    public Context thisContext;

    private final String XACT_ESN_CHANGE_URL = "https://rpc.vendor.example/rpc/customer_change.php";
    private final int XACT_WEB_TIMEOUT = 30000; // in msecs

    private String customerid = "~ZZZ~";
    private String userid = "-ZZZ-";

    public void CustomerID(Integer c) {
        customerid = String.valueOf(c);
    }

    public void UserID(Integer u) {
        userid = String.valueOf(u);
    }

    public void context(Context c) {
        thisContext=c;
    }



    protected Void doInBackground(Void... arg0) {

        if (D) Log.i(TAG, "Retrieving list of ESN that change Customers - Step 1");

        int timeOut = XACT_WEB_TIMEOUT;

        String responseString = "";

        try {
            URL uploadURL = new URL(XACT_ESN_CHANGE_URL);
            HttpURLConnection connection = (HttpURLConnection) uploadURL.openConnection();
            connection.setReadTimeout(timeOut);

            // send the customer id and web id in the body of the web posting to the db
            String postString = String.format(Locale.US, "cust=%s&web=%s",customerid,userid);

            // finally, send the data
            byte[] blob = postString.getBytes();
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(blob.length);
            OutputStream out = connection.getOutputStream();
            out.write(blob);

            // get for reading response from server
            InputStream in = new BufferedInputStream(connection.getInputStream());
            byte[] bytesIn = new byte[128];
            int len;
            while ((len = in.read(bytesIn)) != -1) {
                responseString += new String(Arrays.copyOfRange(bytesIn, 0, len));
            }
            in.close();

            // did we succeed
            if ((responseString.length() == 0) || (responseString.equalsIgnoreCase("Error"))) {
                errorOccurred = true;
            } else {
                // we downloaded some data to work with in the reponse string
                // now upload it to the database
                uploadESN(responseString);
            }


        } catch (Exception e) {
            if (D) Log.e(TAG, String.valueOf(e.getMessage()));
            errorOccurred = true;
        }

        return null;
    }

    protected void uploadESN(String rs) {
        // this section is the second task to download the esn change information and put it into the local db

        if (D) Log.e(TAG, "Results: " + rs);

        // decode the json in the rs string
        try {
            JSONObject baseJSON = new JSONObject(rs);
            JSONArray results = baseJSON.getJSONArray("result");

            if (results.length() > 0) {

                // set up local db for us to use
                appDBHelper = appDBHelper.getInstance(thisContext);
                appDBHelper.openDatabase(thisContext);

                // clear out the local table so it is fresh for this run
                appDBHelper.clearChangeESNTable();

                for (int i = 0; i < results.length(); i++) {
                    // put the data for this entry into variables
                    JSONObject singleESN = results.getJSONObject(i);

                    String thisESN = singleESN.getString("e");
                    Integer thisCust = singleESN.getInt("c");

                    // now record the esn on the device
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
    protected void onPreExecute() {
        super.onPreExecute();
        Toast.makeText(thisContext, R.string.downloading, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPostExecute(Void v) {
        // show the outcome to the user
        if (errorOccurred) {
            Toast.makeText(thisContext, R.string.internetError, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(thisContext, R.string.complete, Toast.LENGTH_LONG).show();
        }
    }

}
