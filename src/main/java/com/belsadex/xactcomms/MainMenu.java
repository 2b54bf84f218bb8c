/*
 * Starts the app: applies the saved theme, shows a progress layout, and runs InitAppTask off the
 * main thread to create and open the local databases and fetch remote database references. In the
 * background, runApp registers two remote listeners when the app is active; on completion, runMain
 * either finishes, shows the shortcut grid, or asks for an activation code. The listeners update
 * the shared activityOptions and cache remote unit defaults in preferences. Every screen opened
 * from the grid or menu receives activityOptions as a serialized extra, and onDestroy cancels the
 * task, detaches the listeners and closes the local database.
 */
package com.belsadex.xactcomms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class MainMenu extends Activity {
    private static final String TAG = "MainMenu";
    private static final boolean D = false;

    /**
     * Light and default share the value 1, so only a stored value of 2 selects the dark theme.
     */
    public static final int APP_THEME_DEFAULT = 1;
    static final int APP_THEME_LIGHT = 1;
    public static final int APP_THEME_DARK = 2;
    public static final String APP_THEME = "AppTheme";
    public static final String UNIT_DEFAULTS = "uDef";
    public static final String ACTIVITY_OPTIONS = "actOpts";

    /**
     * Compared against the grid item id in generateMenu; an id with no branch there, such as
     * MMENU_TROUBLESHOOT, starts nothing.
     */
    public static final int MMENU_PROGRAM_UNIT=0;
    public static final int MMENU_BATTERY_CHANGE=1;
    public static final int MMENU_TROUBLESHOOT=2;
    public static final int MMENU_VIEW_TANK=3;
    public static final int MMENU_VERIFY_COMMISSION=4;
    public static final int MMENU_UPDATE_TIME=5;
    public static final int MMENU_UPDATE_FIRMWARE=6;
    public static final int MMENU_LOCATION_FINDER=7;

    /**
     * Checked by runMain; when true, startup finishes the activity instead of showing a menu.
     */
    boolean leaveApp = false;

    AppDBHelper appDBHelper = null;
    private DatabaseReference customerConfigDatabaseReference;
    private DatabaseReference firmwarePermissionDatabaseReference;
    private ValueEventListener configEventListener, userEventListener;

    private final InitAppTask initApp = new InitAppTask();

    /**
     * Shared with the listeners, the menu and each launched screen; launched screens receive it
     * serialized in their extras.
     */
    final ActivityOptions activityOptions = new ActivityOptions();


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Apply the saved app theme before invoking super class
        SharedPreferences userPrefs = getSharedPreferences("XactPrefs", Context.MODE_PRIVATE);
        // The theme is applied before super.onCreate and setContentView so that the views created
        // afterwards use it.
        if (userPrefs.getInt(APP_THEME, APP_THEME_DEFAULT) == APP_THEME_DARK) {
            setTheme(android.R.style.Theme_Holo);
        } else {
            setTheme(android.R.style.Theme_Holo_Light);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress);

        // The application context is handed to the task, which uses it for all of its database
        // work.
        initApp.execute(this.getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // A customerId of -1 means not activated, and then no option items are inflated.
        if (activityOptions.customerId != -1) {
            // Only allow option menu if we're activated
            getMenuInflater().inflate(R.menu.app_options, menu);
            // The firmware check item stays hidden unless firmwarePermission is set, either for
            // admin users or by UserEventListener.
            if (activityOptions.firmwarePermission) {
                MenuItem fwCheckOption = menu.findItem(R.id.miCheckForFW);
                fwCheckOption.setVisible(true);
            }
        }

        MenuItem mItem = menu.findItem(R.id.action_status);
        // When the menu resource was not inflated, the status item is absent and findItem returns
        // null.
        if (mItem != null) {
            TextView rTitle = mItem.getActionView().findViewById(R.id.title_version);
            if (rTitle != null) {
                try {
                    // Show the installed version name in the action bar status view.
                    rTitle.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.miDeactivate:
                CommonDialogs.doDeactivateDialog(this);
                break;
            case R.id.miCheckForFW:
                // Firmware checks need a network connection; offline, a toast is shown instead of
                // opening the screen.
                if (isOnline()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ACTIVITY_OPTIONS, activityOptions);
                    Intent intent = new Intent(getApplicationContext(), DownloadFirmware.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Toast.makeText(this.getApplicationContext(), R.string.cantCheckFWNoInternet, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.miSetChannel: {
                Bundle bundle = new Bundle();
                bundle.putSerializable(ACTIVITY_OPTIONS, activityOptions);
                Intent intent = new Intent(getApplicationContext(), UpdateRadioChannel.class);
                intent.putExtras(bundle);
                startActivity(intent);
                }
                break;
            case R.id.miSetTheme:
                CommonDialogs.doSetThemeMenu(this);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    /**
     * Run by the InitApp task to finalize the startup process
     * then bring up the main menu.
     */
    void runMain() {
        if (leaveApp) {
            appDBHelper.close();
            MainMenu.this.finish();
        } else {
            // The activation check is given activityOptions; an active app gets the shortcut grid,
            // otherwise the user is asked for an activation code.
            if (appDBHelper.isAppActive(activityOptions)) {
                generateMenu();
            } else {
                CommonDialogs.enterActivationCode(MainMenu.this);
            }
        }
    }

    /**
     * Run by the InitApp task to set up the application for running.
     */
    void runApp() {
        // Runs on the task's background thread; when the app is not active, nothing here happens.
        if (AppDBHelper.getInstance(this).isAppActive(activityOptions)) {
            /*
             * User can update FW if their ID is in the firmwarePermissionDatabaseReference list.
             * All admin users can always update FW.
             */
            activityOptions.firmwarePermission = activityOptions.adminUser;
            // The config listener watches only this customer's node; onDestroy builds the same
            // path to remove it.
            configEventListener = customerConfigDatabaseReference.child(String.valueOf(activityOptions.customerId)).addValueEventListener(new ConfigEventListener());
            userEventListener = firmwarePermissionDatabaseReference.addValueEventListener(new UserEventListener());

            TzDbHelper tzDbHelper = new TzDbHelper(this);

            // A failure to create the time zone database is reported and then escalated as an
            // Error.
            try {
                tzDbHelper.createDatabase();
            }  catch (Exception e) {
                FirebaseCrash.report(new Exception("Could not create time zone database"));
                throw new Error("TZ Db Create Error");
            }
            tzDbHelper.close();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption stops startup work that outlives the activity.
        if (!initApp.isCancelled()) {
            initApp.cancel(true);
        }
        // The remote listeners would otherwise call back into this destroyed activity.
        if (configEventListener != null) {
            customerConfigDatabaseReference.child(String.valueOf(activityOptions.customerId)).removeEventListener(configEventListener);
        }
        if (userEventListener != null) {
            firmwarePermissionDatabaseReference.removeEventListener(userEventListener);
        }
        // Null while the task has not yet assigned it; cleared after closing so the close is not
        // repeated.
        if (appDBHelper != null) {
            appDBHelper.close();
            appDBHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Replaces the progress layout with the shortcut grid and rebuilds the options menu so items
     * gated on activation or firmware permission show up.
     */
    private void generateMenu() {
        //Show the main screen
        MainMenu.this.setContentView(R.layout.activity_main);
        invalidateOptionsMenu();

        GridView mainMenuGrid = findViewById(R.id.mainGrid);
        mainMenuGrid.setAdapter(new MainMenuShortcutAdapter(this));
        mainMenuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {

                //Switch to activity selected by the user
                Bundle bundle = new Bundle();
                bundle.putSerializable(ACTIVITY_OPTIONS, activityOptions);
                // Each branch opens one screen with the same activityOptions bundle.
                if (id == MMENU_PROGRAM_UNIT) {
                    Intent intent = new Intent(getApplicationContext(), UnitSetUp.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (id == MMENU_BATTERY_CHANGE) {
                    Intent intent = new Intent(getApplicationContext(), ReplaceBattery.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (id == MMENU_VIEW_TANK) {
                    Intent intent = new Intent(getApplicationContext(), TakeMeasurement.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (id == MMENU_UPDATE_TIME) {
                    Intent intent = new Intent(getApplicationContext(), SetDateTimeDST.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (id == MMENU_VERIFY_COMMISSION) {
                    // Commission verification requires a network connection; offline, a toast
                    // explains why.
                    if (isOnline()) {
                        Intent intent = new Intent(getApplicationContext(), UnitCommVerify.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        Toast.makeText(MainMenu.this.getApplicationContext(), R.string.cantVerifyNoInternet, Toast.LENGTH_LONG).show();
                    }
                } else if (id == MMENU_UPDATE_FIRMWARE) {
                    Intent intent = new Intent(getApplicationContext(), UpdateFirmware.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (id == MMENU_LOCATION_FINDER) {
                    Intent intent = new Intent(getApplicationContext(), LocationFinder.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connecting network counts as online, so a screen may open before the connection is
        // complete.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /*
     * Set up application in a separate thread
     */
    private class InitAppTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {
            // The task keeps its own reference: onDestroy drops the field while this may still run.
            AppDBHelper db = appDBHelper = AppDBHelper.getInstance(params[0]);
            try {
                db.createDatabase(params[0]);
            } catch (Exception e) {
                FirebaseCrash.report(new Exception("Could not create database"));
                throw new Error("App Initialization failed");
            }

            // Ensures the firmware and gauges tables exist before anything else reads them.
            db.openDatabase(params[0]);
            db.checkForFWTable();
            db.checkForGaugesTable();

            customerConfigDatabaseReference = RemoteSettings.getDatabase().getReference().child("cust_conf");
            firmwarePermissionDatabaseReference = RemoteSettings.getDatabase().getReference().child("user_conf").child("all").child("fw_users");

            runApp();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the background setup finishes, where the layout can be
            // changed.
            runMain();
        }
    }

    private class UserEventListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
                /*
                 * fw_users is a comma-separated list of user IDs that can update firmware
                 */
                String firmwareUsers = (String) dataSnapshot.getValue();
                if (firmwareUsers != null) {
                    // Split on commas with any surrounding whitespace: "12, 34 ,56" gives "12",
                    // "34" and "56", compared against the user's web id as text.
                    List<String> fwUserIds = Arrays.asList(firmwareUsers.split("\\s*,\\s*"));

                    if (fwUserIds.contains(String.valueOf(activityOptions.webUserId))) {
                        activityOptions.firmwarePermission = true;
                        // Regenerating the grid also rebuilds the options menu, which makes the
                        // firmware check item visible.
                        generateMenu();
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    private class ConfigEventListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
                // Cache the customer's remote unit defaults as JSON under UNIT_DEFAULTS in the
                // shared preferences; apply() writes them asynchronously.
                UnitDefaults unitDefaults = dataSnapshot.getValue(UnitDefaults.class);
                SharedPreferences appDefaults = getSharedPreferences("XactPrefs", MODE_PRIVATE);
                Gson gson = new Gson();
                // A missing node yields a null object, which Gson writes as the string "null".
                appDefaults.edit().putString(UNIT_DEFAULTS, gson.toJson(unitDefaults)).apply();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }
}
