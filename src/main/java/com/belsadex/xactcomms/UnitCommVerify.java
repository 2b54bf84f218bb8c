/*
 * Shows the locally stored units in a list and keeps each unit's commissioning status in step with
 * a web service. onCreate loads the unit list from AppDBHelper into the adapter. onResume starts a
 * UnitVerifyTask that checks units still marked CHECKING. The menu refresh and a timer, repeated
 * while the screen is resumed, also check failed and unverified units. Tapping a unit acts on its
 * status, and pushCommission posts the unit's full settings with UnitBackupCommissionTask. Both
 * tasks report results through updateUnitStatus, which changes the adapter's entries and the
 * stored status together.
 */
package com.belsadex.xactcomms;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("ALL")
public class UnitCommVerify extends ListActivity {
	private static final String TAG = "UnitCommissionVerify";
	private static final String XACT_CHECK_COMM_URL = "https://portal.tankmonitor.example/rpc/commissionVerify.cfm";
	private static final String XACT_POST_COMM_URL = "https://portal.tankmonitor.example/rpc/postCommission.cfm";
	/**
	 * Read timeout in milliseconds for both requests; no connect timeout is set.
	 */
	private static final int XACT_WEB_TIMEOUT = 30000;
	/**
	 * Delay in milliseconds from the end of one timer-started run to the start of the next.
	 */
	private static final int AUTO_REFRESH_INTERVAL = 30000;
	private static final boolean D = false;

	private AppDBHelper appDBHelper = null;
	private ActivityOptions activityOptions;
	UnitCommissionListAdapter unitCommissionListAdapter = null;
	private Handler intervalUpdateHandler;
	/**
	 * Always the latest verify task. A finished AsyncTask cannot be executed again, so each start
	 * creates a new instance. This first instance is never executed and only answers the isRunning
	 * checks until a run starts.
	 */
	private UnitVerifyTask unitVerify = new UnitVerifyTask();
	/** Between onResume and onPause; a run that ends while paused posts no refresh. */
	private boolean resumed = false;

	/**
	 * Posted on intervalUpdateHandler by onPostExecute; it starts a refresh run unless one is
	 * already going.
	 */
	private final Runnable refreshTask = new Runnable()
	{
		public void run()
		{
			if(!unitVerify.isRunning) {
				unitVerify = new UnitVerifyTask();
				unitVerify.execute("refresh");
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The theme has to be set before any view is created, so it is read from preferences right
		// after super.onCreate.
		SharedPreferences prefs = getSharedPreferences("XactPrefs", MODE_PRIVATE);
		//Set Program Theme (2 = dark)
		if (prefs.getInt("AppTheme",MainMenu.APP_THEME_DEFAULT) == MainMenu.APP_THEME_DARK) {
			setTheme(android.R.style.Theme_Holo);
		} else {
			setTheme(android.R.style.Theme_Holo_Light);
		}
        // The launching intent must carry an ActivityOptions under actOpts. It supplies the admin
        // flag, serial number, customer ID and web user ID used in the requests.
        activityOptions = (ActivityOptions)getIntent().getExtras().getSerializable("actOpts");

		appDBHelper = AppDBHelper.getInstance(this);
		// The database is opened before the unit list is read. The list fills the adapter, whose
		// theUnits entries every later status change edits in place.
		appDBHelper.openDatabase(this);
		List<AppDBHelper.UnitStatus> theUnits = appDBHelper.getUnitList();
		unitCommissionListAdapter = new UnitCommissionListAdapter(this,theUnits);
		setListAdapter(unitCommissionListAdapter);
        // Created on the UI thread, so refreshTask and the runs it starts are launched from there.
        intervalUpdateHandler = new Handler();


    }
	
    @Override
    protected void onResume() {
    	super.onResume();
		resumed = true;
    	// The esn action checks only units already marked CHECKING, such as those left by a run
    	// whose request failed.
    	if(!unitVerify.isRunning) {
			unitVerify = new UnitVerifyTask();
			unitVerify.execute("esn");
		}
    } 
    
 	@Override
 	protected void onPause() {
 		super.onPause();
		resumed = false;
        // Drops a pending timer run; onPostExecute also posts no new one while paused.
        intervalUpdateHandler.removeCallbacks(refreshTask);
 	}
 	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts a running check. The helper is then closed and set to null,
		// which updateUnitStatus, removeUnit and the backup task test before using it.
		unitVerify.cancel(true);
		appDBHelper.close();
		appDBHelper=null;
	}

 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 		super.onCreateOptionsMenu(menu); 
		// The options menu, with its refresh item, is inflated only if no verify task is running
		// when the menu is built; each run rebuilds it as it ends.
		if(!unitVerify.isRunning) {
			getMenuInflater().inflate(R.menu.unit_comm_verify_options, menu);
		}
 		return true;
 	}
 	
 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 		boolean optionReturn = true;

        switch (item.getItemId()) {
 		// A manual refresh is ignored while a run is going, since the menu item is left out then.
 		case R.id.miRefresh:
 			if(!unitVerify.isRunning) {
 				unitVerify = new UnitVerifyTask();
 				unitVerify.execute("refresh");
 			}
 			break;
 		default:
 			optionReturn = super.onOptionsItemSelected(item);
 			break;
 		}
 		
 		return optionReturn;
	}

	//Local Routines handling the GUI activities and display

	void updateUnitStatus(int esn, AppDBHelper.COMMISSION_STATUS theStatus) {
		for (int i = 0; i < unitCommissionListAdapter.theUnits.size(); i++) {
			if( unitCommissionListAdapter.theUnits.get(i).esn == esn) {
				unitCommissionListAdapter.theUnits.get(i).verificationStatus = theStatus;
				if(appDBHelper!=null) {
					appDBHelper.updateCommissionVerification(esn, theStatus);
				}
			}
		}
	}

	/**
	 * Deletes the unit from the database only. Its list entry stays, and the status set after it
	 * in doInBackground still applies to that entry.
	 */
	private void removeUnit(int esn) {
		if(appDBHelper!=null) {
			appDBHelper.rmESN(esn);
		}
	}

	public void pushCommission(int position) {
		// The unit shows SENDING and its commissioned date is saved before the background post.
		// The reply later sets VERIFIED or CHECK_FAIL.
		unitCommissionListAdapter.theUnits.get(position).verificationStatus = AppDBHelper.COMMISSION_STATUS.SENDING;
		appDBHelper.saveCommissionedDate(unitCommissionListAdapter.theUnits.get(position).esn,false);
		UnitBackupCommissionTask unitCommissionTask = new UnitBackupCommissionTask();
		unitCommissionTask.execute(unitCommissionListAdapter.theUnits.get(position).esn);
		unitCommissionListAdapter.notifyDataSetChanged();
	}

	@Override  
    protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String unitDetailsString;

		switch(unitCommissionListAdapter.theUnits.get(position).getVerificationStatus()) {
		case VERIFIED:
			if ( activityOptions.adminUser ) {
				unitDetailsString = appDBHelper.getAllDetails(unitCommissionListAdapter.theUnits.get(position).esn);
				CommonDialogs.doUnitDetailsDialog(this, unitDetailsString, position);
			} else {
				// commissionedDate is in milliseconds. Within the recheck window a non-admin tap
				// resets the unit to NOT_VERIFIED so it can be sent again.
				if(System.currentTimeMillis()-unitCommissionListAdapter.theUnits.get(position).commissionedDate < AppDBHelper.COMMISSION_RECHECK_TIME_MS) { // 60 Days
					updateUnitStatus(unitCommissionListAdapter.theUnits.get(position).esn, AppDBHelper.COMMISSION_STATUS.NOT_VERIFIED);
					unitCommissionListAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.unitStatusVerified), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case NOT_VERIFIED:
			CommonDialogs.doPushCommissionDialog(this, position);
			break;
		case CHECKING:
			Toast.makeText(getApplicationContext(), R.string.unitStatusChecking, Toast.LENGTH_SHORT).show();
			break;
		case SENDING:
			Toast.makeText(getApplicationContext(), R.string.unitStatusSendingCommission, Toast.LENGTH_SHORT).show();
			break;
		case CHECK_FAIL:
			Toast.makeText(getApplicationContext(), R.string.unitStatusUnknownDetail, Toast.LENGTH_SHORT).show();
			break;
		case TOO_SOON:
			Toast.makeText(getApplicationContext(), R.string.unitStatusTooSoonDetail, Toast.LENGTH_SHORT).show();
			break;
		}
   	}
	
	/**
	 * Posts one unit's commissioning settings and returns the reply body. The result is empty when
	 * the helper is gone or the server answers other than 200. After an IOException it is whatever
	 * was read before the failure. onPostExecute turns the result into VERIFIED or CHECK_FAIL.
	 */
	class UnitBackupCommissionTask extends AsyncTask<Integer, Void, String> {
		private int theESN = -1;
        @Override
        protected String doInBackground(Integer... esn) {
			// Kept in a field because onPostExecute receives only the reply and needs the ESN to
			// update the unit.
			theESN = esn[0];
        	String responseString = "";
			InputStream is;
			XactUnit theUnit;
	    	try { 
	    		// onDestroy drops the helper; a push still queued then has no unit to send.
	    		AppDBHelper db = appDBHelper;
	    		if (db == null) return responseString;
	    		theUnit = db.getCommissionUnit(theESN,getApplicationContext());
		 		// BACKUP DATA
		 		HttpURLConnection urlConnection = (HttpURLConnection) new URL(XACT_POST_COMM_URL).openConnection();
		 		urlConnection.setReadTimeout(XACT_WEB_TIMEOUT);
		 		StringBuilder postStringBuilder = new StringBuilder();
		 		// Fields are joined as name=value pairs separated by &, formatted with Locale.US
		 		// so digits and separators do not follow the device locale.
		 		postStringBuilder.append(String.format(Locale.US, "esn=%d&serial=%d&cust=%d&web=%d",theUnit.esn,activityOptions.serialNumber,theUnit.cust_id,activityOptions.webUserId));
		 		postStringBuilder.append(String.format(Locale.US, "&tankType=%d", theUnit.tankType.id));
		 		postStringBuilder.append(String.format(Locale.US, "&channel=%s", theUnit.channel.str));
                postStringBuilder.append(String.format(Locale.US, "&postCommMsgs=%d", theUnit.postCommMsgs));
                postStringBuilder.append(String.format(Locale.US, "&measUnits=%d", theUnit.measUnits.id));
		 		postStringBuilder.append(String.format(Locale.US, "&tankDiameter=%d", theUnit.tankDiameter));
		 		postStringBuilder.append(String.format(Locale.US, "&tankLength=%d", theUnit.tankLength));
		 		postStringBuilder.append(String.format(Locale.US, "&tankCapacityL=%s", theUnit.tankCapacityL));
		 		postStringBuilder.append(String.format(Locale.US, "&tankEndType=%d", theUnit.tankEndType.id));
		 		postStringBuilder.append(String.format(Locale.US, "&clampTime=%d", theUnit.clampTime));
		 		postStringBuilder.append(String.format(Locale.US, "&delayTime=%d", theUnit.delayTime));
		 		postStringBuilder.append(String.format(Locale.US, "&gain=%d", theUnit.gain));
		 		postStringBuilder.append(String.format(Locale.US, "&transmitHours=%d", theUnit.transmitHours));
		 		postStringBuilder.append(String.format(Locale.US, "&extraTransmitHours=%d", theUnit.extraTransmitHours));
		 		postStringBuilder.append(String.format(Locale.US, "&transmitMinutes=%d", theUnit.transmitMinute));
		 		postStringBuilder.append(String.format(Locale.US, "&transmitDays=%d", theUnit.transmitDays));
				postStringBuilder.append(String.format(Locale.US, "&latitude=%s", theUnit.latitude));
				postStringBuilder.append(String.format(Locale.US, "&longitude=%s", theUnit.longitude));
				// Encode free text so it cannot break or add form parameters
				postStringBuilder.append(String.format(Locale.US, "&description=%s",
						theUnit.description == null ? "null" : URLEncoder.encode(theUnit.description, "UTF-8")));
				postStringBuilder.append(String.format(Locale.US, "&transducerSN=%d", theUnit.transducerSN));
                postStringBuilder.append(String.format(Locale.US, "&minAlarmPct=%d",theUnit.refillAlarmPct));
                postStringBuilder.append(String.format(Locale.US, "&critAlarmPct=%d",theUnit.critAlarmPct));
				postStringBuilder.append(String.format(Locale.US, "&sensorType=%d",theUnit.sensorType.id));
				postStringBuilder.append(String.format(Locale.US, "&gaugeMfr=%d",theUnit.gaugeMfr));
				// The device's current zone ID is mapped through TzDbHelper's table, and a zone
				// outside that table is sent as -1.
				postStringBuilder.append(String.format(Locale.US, "&timeZoneID=%d",TzDbHelper.getTimeZoneID(TimeZone.getDefault().getID())));
                postStringBuilder.append(String.format(Locale.US, "&tankWidth=%d", theUnit.tankWidth));
                postStringBuilder.append(String.format(Locale.US, "&tankContentsID=%d", theUnit.tankMedium.id));
                // Three decimals, so a density of 0.8 is sent as 0.800.
                postStringBuilder.append(String.format(Locale.US, "&tankContentsDensity=%.3f", theUnit.tankMedium.getDensity()));
                postStringBuilder.append(String.format(Locale.US, "&hoursToAvgTemperature=%d",theUnit.hoursToAvgTemp));
				postStringBuilder.append(String.format(Locale.US, "&commissionDate=%d",theUnit.commissionDate));

				// smallTankMonType is sent only for tank types flagged as small.
				if (theUnit.tankType.isSmallType) {
					postStringBuilder.append(String.format(Locale.US, "&smallTankMonType=%d", theUnit.smallTankMonType.id));
				}
				// Vertical gauge range for gauge readers of manufacturer 1
				if (theUnit.sensorType == XactUnit.SENSOR_TYPE.GAUGE_READER && theUnit.gaugeMfr == PopulateGaugeTables.UNIT_GAUGE_TYPE_ROCHESTER_VERT) {
					postStringBuilder.append(String.format(Locale.US, "&vertRangeStart=%d", theUnit.vertGaugeRangeStart));
					postStringBuilder.append(String.format(Locale.US, "&vertRangeEnd=%d", theUnit.vertGaugeRangeEnd));
				}

				// getBytes uses the platform default charset, and the length of these bytes fixes
				// the body size declared below.
				byte[] postData = postStringBuilder.toString().getBytes();

				Log.i(TAG, postStringBuilder.toString());
				
	    		urlConnection.setDoOutput(true);
                // Fixed-length mode has to be set before the output stream is opened, and exactly
                // postData.length bytes must then be written.
                urlConnection.setFixedLengthStreamingMode(postData.length);
                urlConnection.getOutputStream().write(postData);
			 	// getResponseCode sends the request and waits for the status line; only a 200
			 	// answer has its body kept.
			 	if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = new BufferedInputStream(urlConnection.getInputStream());
					byte[] data = new byte[1024];
					int readLength;
					while ((readLength = is.read(data)) != -1) {
						responseString = responseString + new String(Arrays.copyOfRange(data,0,readLength));
					}
					is.close();
				} else {
					is = new BufferedInputStream(urlConnection.getErrorStream());
					byte[] data = new byte[1024];
					int readLength = is.read(data);
					while (readLength != -1) {
						readLength = is.read(data);
					}
					is.close();
				}
	            urlConnection.disconnect();
        	} catch (IOException e) {
        	}

        	return responseString;
        }

        @Override
        protected void onPostExecute(String statusUpdate) {
        	// Runs on the UI thread. Only a reply starting with Unit Commissioned counts as
        	// success, and an empty or other reply sets CHECK_FAIL.
        	if(statusUpdate.startsWith("Unit Commissioned")) {
				updateUnitStatus(theESN, AppDBHelper.COMMISSION_STATUS.VERIFIED);
        	} else {
				updateUnitStatus(theESN, AppDBHelper.COMMISSION_STATUS.CHECK_FAIL);
        	}
			unitCommissionListAdapter.notifyDataSetChanged();
        }
    }
	    
    /**
     * Checks the listed units one after another against the verify endpoint and sets each one's
     * status from its reply. The action string chooses which units are checked.
     */
    class UnitVerifyTask extends AsyncTask <String, Void, String> {
   		boolean isRunning = false;

        @Override
        protected void onPreExecute() {
			// Set on the UI thread as the task is started, and cleared there in onPostExecute.
			// Callers test it before starting a new task.
			isRunning = true;
        }

        @Override
        protected String doInBackground(String... action) {
        	String responseString = "";
        	InputStream is;
            for(int i=0; i < unitCommissionListAdapter.theUnits.size();i++) {
                try {
                    // && binds tighter than ||, so a unit is checked if it is CHECKING, or, when
                    // the action starts with refresh, if it is CHECK_FAIL or NOT_VERIFIED. With
                    // action esn, failed and unverified units are skipped.
                    if(unitCommissionListAdapter.theUnits.get(i).getVerificationStatus() == AppDBHelper.COMMISSION_STATUS.CHECKING
                            || action[0].startsWith("refresh") && unitCommissionListAdapter.theUnits.get(i).getVerificationStatus() == AppDBHelper.COMMISSION_STATUS.CHECK_FAIL
                            || action[0].startsWith("refresh") && unitCommissionListAdapter.theUnits.get(i).getVerificationStatus() == AppDBHelper.COMMISSION_STATUS.NOT_VERIFIED) {
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(XACT_CHECK_COMM_URL).openConnection();
                        urlConnection.setReadTimeout(XACT_WEB_TIMEOUT);
                        // The unit is marked CHECKING before the request. A request that fails
                        // with an IOException leaves it CHECKING and the run goes on to the next
                        // unit; the next run of either action picks it up again.
                        updateUnitStatus(unitCommissionListAdapter.theUnits.get(i).esn, AppDBHelper.COMMISSION_STATUS.CHECKING);
                        String postString;
                        // Admins send the unit's own customer ID; other users send the customer ID
                        // from activityOptions.
                        if(activityOptions.adminUser) {
                            postString = String.format(Locale.US, "esn=%d&serial=%d&cust=%d&web=%d",
                                    unitCommissionListAdapter.theUnits.get(i).esn,
                                    activityOptions.serialNumber,
                                    unitCommissionListAdapter.theUnits.get(i).cust_id,
                                    activityOptions.webUserId);
                        } else {
                            postString = String.format(Locale.US, "esn=%d&serial=%d&cust=%d&web=%d",
                                    unitCommissionListAdapter.theUnits.get(i).esn,
                                    activityOptions.serialNumber,
                                    activityOptions.customerId,
                                    activityOptions.webUserId);
                        }
                        // commissionedDate is in milliseconds and is sent in seconds; for example
                        // 90,500 ms gives commissionDate=90, because integer division drops the
                        // remainder.
                        byte[] postData = String.format(Locale.US, "%s&commissionDate=%d",postString,unitCommissionListAdapter.theUnits.get(i).commissionedDate/1000).getBytes();
                        urlConnection.setDoOutput(true);
                        urlConnection.setFixedLengthStreamingMode(postData.length);
                        urlConnection.getOutputStream().write(postData);
                        is = new BufferedInputStream(urlConnection.getInputStream());
                        // The reply is read in 5-byte pieces, each appended to responseString
                        // until end of stream.
                        byte[] data = new byte[5];
                        int readLength;
                        while ((readLength = is.read(data)) != -1) {
                            responseString = responseString + new String(Arrays.copyOfRange(data,0,readLength));
                        }
                        is.close();
                        // Test for Retired Unit
                        if( responseString.contains("RMA") && responseString.contains("REMOVE")) {
                            removeUnit(unitCommissionListAdapter.theUnits.get(i).esn);
                        }

                        // Replies are matched by prefix, and anything else, including an empty
                        // reply, becomes CHECK_FAIL.
                        if(responseString.startsWith("Unit Commissioned")) {
                            updateUnitStatus(unitCommissionListAdapter.theUnits.get(i).esn, AppDBHelper.COMMISSION_STATUS.VERIFIED);
                        } else if(responseString.startsWith("Unit Not Commissioned")) {
                            updateUnitStatus(unitCommissionListAdapter.theUnits.get(i).esn, AppDBHelper.COMMISSION_STATUS.NOT_VERIFIED);
                        } else {
                            updateUnitStatus(unitCommissionListAdapter.theUnits.get(i).esn, AppDBHelper.COMMISSION_STATUS.CHECK_FAIL);
                        }
                        // Cleared so each unit is judged only on its own reply, which means the
                        // task normally returns an empty string; onPostExecute does not read it.
                        responseString = "";
                        urlConnection.disconnect();
                    }

                } catch (IOException e) {
                    // A reply cut short is not read into the next unit's.
                    responseString = "";
                }
            }
            return responseString;
        }
         
        @Override
        protected void onPostExecute(String statusUpdate) {
			// Rescheduled only after a run completes, so timer-started runs never overlap. onPause
			// cancels the pending one, and a run that ends while paused posts none; onResume
			// starts a run again.
			if (resumed) {
				intervalUpdateHandler.postDelayed(refreshTask, AUTO_REFRESH_INTERVAL);
			}
        	unitCommissionListAdapter.notifyDataSetChanged();
			isRunning = false;
			// The menu leaves out its refresh item while a run is going, so it is built again.
			invalidateOptionsMenu();
        }

    }
}
