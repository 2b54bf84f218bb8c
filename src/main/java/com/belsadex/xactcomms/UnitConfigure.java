/*
 * Runs a step-by-step setup flow for one unit, as an abstract activity whose subclasses supply the
 * step logic. onCreate loads the theme, the "actOpts" options, the saved defaults and both
 * databases, then builds the XactUnit that every later step reads and writes. The connection
 * reports through MHandler; on first CONNECTED it creates a UnitConfigureService whose events
 * arrive through MConfHandler, which saves data to appDBHelper and calls the hooks and abstract
 * callbacks. UI choice methods write into theUnit and usually queue a CONFIGURE_TASK on
 * configQueue. A GPS lookup runs separately through LLocationListener and LHandler. Each step is
 * chosen with setCurrentStep and then run by configProcessNextStep.
 */
package com.belsadex.xactcomms;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Abstract, so it only runs through a subclass. MConfHandler calls the three abstract methods at
 * the end when the service becomes READY, when settings have been gathered and when a simple set
 * completes.
 */
public abstract class UnitConfigure extends Activity {
    /**
     * Holds the medium chosen in setUnitMedium until doSaveNewMedium copies it into theUnit;
     * getNewMedium exposes it in the meantime.
     */
    MediaPhysics.Medium newMedium;
    private final static String TAG="UnitConfigure";
    public static final boolean D=false;
    /**
     * Request code for the dongle picker; onActivityResult connects to the chosen device only when
     * the result is RESULT_OK.
     */
    static final int REQ_SELECT_BT_DONGLE=1;
    static final long SHORT_PAUSE=10000;
    /**
     * Read from the launching Intent in onCreate; adminUser and customerId decide the customer-ID
     * checks in MConfHandler, and webUserId goes into error reports.
     */
    ActivityOptions activityOptions;
    public static final int SELECTED_ITEM_COLOR= Color.parseColor("#79C9EC");
    /**
     * The unit model that every save method writes into; unitConfigure hands this same reference
     * to UnitConfigureService.
     */
    XactUnit theUnit;
    /**
     * Density paired with newMedium; both are stored together and applied together in
     * doSaveNewMedium.
     */
    private double newDensity;
    /**
     * Milliseconds: 43,200,000 / 3,600,000 gives 12 hours, the largest age setBestLocation accepts
     * for a last-known fix.
     */
    private static final long MAX_LOCATION_AGE=43200000;
    /**
     * Bundle key that holds the string resource ID shown by the TOAST case in MHandler.
     */
    public static final String TOAST_R="toast_r";
    /**
     * Message code that LLocationListener posts and LHandler handles.
     */
    private static final int MESSAGE_LOCATION=1;
    /**
     * Request code for the system location settings screen; onActivityResult restarts the lookup
     * when it returns.
     */
    private static final int REQ_ENABLE_LOCATION=2;
    public static final String SHARED_PREFERENCES="XactPrefs";
    public static final String SHARED_PREF_MEASURE_UNITS="measureUnits";
    public static final Double MM_PER_INCH=25.4;
    /**
     * Used in saveTankCapacity: 100 US gallons becomes 100 * 3.78541 = 378.541 litres.
     */
    public static final Double LITERS_PER_GALLON=3.78541;
    public static final double MIN_NORMATIVE_LENGTH_DIAMETER_RATIO=1.12;
    public static final double MAX_NORMATIVE_LENGTH_DIAMETER_RATIO=12;
    public static final double MIN_XACT_FIRMWARE_SUPPORTED=1.17;


    /**
     * Compared with a strict less-than in CURRENT_SETTINGS, so a unit reading exactly 5.0 V still
     * passes.
     */
    private static final double MIN_UNIT_VOLTAGE_FOR_SETUP=5.0;

    /**
     * Starts at START, so the first onResume runs configProcessNextStep to begin the flow.
     */
    private CONFIG_STEP currentStep=CONFIG_STEP.START;
    /**
     * When onResume finds the step still at CONNECTING but no ComService exists, the flow jumps to
     * this step.
     */
    private final CONFIG_STEP afterConnect= CONFIG_STEP.VERIFY_DATETIME;



    /**
     * When true, a CONNECTED event queues INITIALIZE on the existing unitConfService instead of
     * building a new service.
     */
    boolean reConnecting=false;

    /**
     * Set by MHandler on DISCONNECTED, or on NONE outside CONNECTING; unitConnect then calls
     * reConnect on the existing unitComService instead of opening a new connection.
     */
    boolean connectionLostFlag=false;

    /**
     * Set on a config ERROR or NEGOTIATE_ERROR, on a read-buffer overflow and when
     * doTankMeasurementComplete throws.
     */
    boolean errorFlag=false;
    /**
     * Tells onResume to run one configProcessNextStep and then clear the flag.
     */
    boolean stepPending=false;
    /**
     * testPingUnit reads the test gain and frequency from this, and savePingUnitDetails stores its
     * good/bad data; while it is null, testPingUnit queues nothing.
     */
    UnitPing unitPing=null;
    /**
     * The step the ping screens return to. cancelPingUnit goes back to it, and savePingUnitDetails
     * goes on to commissioning only when it is CALIBRATION_SUCCESS.
     */
    CONFIG_STEP pingBackTo;
    /**
     * Created on demand in openFFSDialog; callFFSDone and the FFS_PROGRESS case use it, so they
     * need openFFSDialog to have run first.
     */
    private CommonDialogs commonDialogs=null;

    boolean bypassSuspicious=false;
    ComService unitComService=null;
    UnitConfigureService unitConfService=null;


    /**
     * Non-null only while a location lookup is active; stopLocationUpdates sets it back to null,
     * and setBestLocation and onDestroy test for that.
     */
    private LocationManager locationManager=null;
    private LLocationListener listener;

    AppDBHelper appDBHelper=null;


    /**
     * Passed to UnitConfigureService when it is created in unitConfigure.
     */
    boolean useTestMode=false;

    /**
     * Set once the single update has been requested, so returning from the location settings
     * screen does not start a second lookup.
     */
    private boolean locationLookupStarted=false;
    /**
     * Cleared by allowNotCommissioned; only the CURRENT_SETTINGS_ABR case checks it before
     * refusing an uncommissioned unit.
     */
    boolean throwOnNotCommissioned=true;
    /**
     * While true, a failed or out-of-range TANK_MEASUREMENT moves the flow to SHOW_ERROR; while
     * false, the reading is passed on unchecked.
     */
    boolean throwOnInvalidMeasurement=true;


    /**
     * Set in onPause and onSaveInstanceState, cleared in onResume, so it is true whenever the
     * activity is not in the foreground.
     */
    boolean stopEverything=false;
    /**
     * Text for the SHOW_ERROR step, filled in just before that step is set.
     */
    String errorMsg="";

    TzDbHelper tzDbHelper;

    UnitDefaults unitDefaults=new UnitDefaults();

    /**
     * Order matters: the theme is set before setContentView, theUnit exists before the
     * initUnitConfigure hook runs, and the layout is inflated last, so findViewById returns null
     * inside that hook.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp=getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        int appTheme=sp.getInt("AppTheme",MainMenu.APP_THEME_DEFAULT);

        if(appTheme==MainMenu.APP_THEME_DARK) setTheme(android.R.style.Theme_Holo);
        else setTheme(android.R.style.Theme_Holo_Light);



        Bundle b=getIntent().getExtras();
        // Precondition: the Intent must carry a serializable "actOpts". getExtras returns null
        // when there are no extras, and this line then throws.
        activityOptions =(ActivityOptions)b.getSerializable("actOpts");

        //Loading up unit defaults.
        sp = getSharedPreferences(SHARED_PREFERENCES,MODE_PRIVATE);

        Gson gson=new Gson();
        // When "uDef" has never been saved, the default is the JSON of a fresh UnitDefaults, so
        // the parse still yields default values.
        unitDefaults=gson.fromJson(sp.getString("uDef",gson.toJson(new UnitDefaults())),UnitDefaults.class);

        // Gson's fromJson can return null, for example for an empty stored string; this keeps
        // unitDefaults non-null.
        if(unitDefaults==null) unitDefaults=new UnitDefaults();


        if (activityOptions.adminUser)
            Log.i(TAG, "Admin User Detected.");

        // Shared helper opened here and closed in onDestroy; MConfHandler also closes it on its
        // early error exits.
        appDBHelper = AppDBHelper.getInstance(this);
        appDBHelper.openDatabase(this);
        tzDbHelper =new TzDbHelper(this);
        try {
            // Any failure here becomes an unchecked Error, so the activity cannot continue without
            // the time-zone database.
            tzDbHelper.createDatabase();
        }
        catch(Exception e){
            throw new Error("TZ Db Create Error");
        }
        theUnit=new XactUnit(this);
        initUnitConfigure();
        setContentView(R.layout.activity_new_unit);
    }

    /**
     * Empty hook called from onCreate after theUnit exists and before the layout is set.
     */
    void initUnitConfigure() {
        ;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {;
        super.onSaveInstanceState(outState);
        stopEverything=true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopEverything=true;

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_connected_status, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Puts the app's version name into the status action view. Any failure, such as a missing
     * action view or package info, is ignored so the menu still shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.action_status);

        if(menuItem!=null) {
            try {
                TextView titleVer = (TextView) menuItem.getActionView().findViewById(R.id.title_version);
                titleVer.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (Exception e) {
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Resumes the flow according to the recorded step. START begins it. CONNECTING with no
     * ComService jumps to afterConnect. CONNECTING with a service runs a pending step, or exits if
     * the connection state is NONE. Other steps run a pending step, or exit when no ComService
     * exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        stopEverything=false;

        if(getCurrentStep()== CONFIG_STEP.START) {
            configProcessNextStep(null);
        } else if(getCurrentStep()== CONFIG_STEP.CONNECTING) {
            if(unitComService==null) {
                setCurrentStep(afterConnect);
                configProcessNextStep(null);

            } else {
                if( stepPending ) {
                    // The flag is cleared after the step runs, so a value set to true during that
                    // step does not survive.
                    configProcessNextStep(null);
                    stepPending=false;
                } else if(unitComService.getConnectionState()==ComService.CONNECTION_STATE.NONE) {
                    setCurrentStep(CONFIG_STEP.EXIT);
                    configProcessNextStep(null);

                }
            }
        } else if(stepPending) {
            configProcessNextStep(null);
            stepPending=false;
        } else {
            if(unitComService==null) {
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            }

        }
    }

    /**
     * If the GPS provider is off, this opens the location settings screen and the lookup resumes
     * in onActivityResult. Otherwise it asks for one high-accuracy fix. The null looper delivers
     * the callback on the calling thread. A SecurityException, thrown when permission is missing,
     * is swallowed, and then no fix arrives.
     */
    void startLocationLookup()
    {
        locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(gpsOptionsIntent,REQ_ENABLE_LOCATION);
            Toast.makeText(this,R.string.enableLocationMsg,Toast.LENGTH_LONG).show();
        }
        else {
            locationLookupStarted=true;
            Criteria locCriteria=new Criteria();
            locCriteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            locCriteria.setAltitudeRequired(false);
            locCriteria.setBearingRequired(false);
            locCriteria.setCostAllowed(false);
            locCriteria.setSpeedRequired(false);
            listener=new LLocationListener(this);
            try {
                locationManager.requestSingleUpdate(locCriteria, listener, null);
            }
            catch (SecurityException e) {;}
        }
    }
    /**
     * Only records the step; callers that want it to run call configProcessNextStep afterwards.
     */
    public void setCurrentStep(CONFIG_STEP stepId)
    {
        currentStep = stepId;
    }



    private void setLeftStatus(String txt)
    {
        setTitle(txt);
    }
    /**
     * Layouts without a title_right_text view simply skip the update.
     */
    void setRightStatus(int resId)
    {
        TextView rgtTitle=(TextView)findViewById(R.id.title_right_text);
        if(rgtTitle!=null) {
            rgtTitle.setText(resId);
        }
    }

    public CONFIG_STEP getCurrentStep()
    {
        return currentStep;
    }
    /**
     * Opens the system date settings. Request code 0 falls into the default branch of
     * onActivityResult, so the result is ignored.
     */
    public void adjustTime(View view){
        Intent adjustTimeIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
        startActivityForResult(adjustTimeIntent,0);

    }

    /**
     * Empty in this class, so advancing steps does nothing unless a subclass overrides it; every
     * handler below relies on it to act on the step it has just set.
     */
    void configProcessNextStep(View view)
    {
    }


void updateCalibrationStatus(){}

void cancelCalibration(View view){
}

/**
 * May throw; the TANK_MEASUREMENT case turns any exception into errorFlag, errorMsg and
 * SHOW_ERROR.
 */
void doTankMeasurementComplete() throws Exception{};
    /**
     * Fallback when a fresh fix is not coming: it takes the last known GPS fix if it is younger
     * than MAX_LOCATION_AGE. A fix 3 hours old has an age of 10,800,000 ms, below 43,200,000, so
     * it is used, and an accuracy of 25 m is stored as 0.025 km. Updates stop whenever a manager
     * exists, even if no fix was used.
     */
    void setBestLocation()
    {
        Location bestGuess=null;
        if(locationManager!=null) {
            try {
                bestGuess=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch(SecurityException e) {
            }
            if(bestGuess!=null) {
                // Location.getTime() is wall-clock UTC time, so the age must be measured against the same clock.
                long age= System.currentTimeMillis()-bestGuess.getTime();
                if(age<MAX_LOCATION_AGE) {
                    theUnit.latitude=bestGuess.getLatitude();
                    theUnit.longitude=bestGuess.getLongitude();
                    theUnit.locationAccuracyKM=bestGuess.getAccuracy()/1000.0;
                    // The radio channel is recalculated from the new coordinates, and a note
                    // records that the last known location was used.
                    theUnit.channel=theUnit.getRadioChannel();
                    theUnit.notes=theUnit.notes + "\n" +"GPS location wasn't available.\nLast known location used.";
                }
            }
            stopLocationUpdates();

        }
    }
    /**
     * Setting locationManager to null marks the lookup as finished, so later calls to
     * setBestLocation or onDestroy skip it.
     */
    private void stopLocationUpdates()
    {
        if (locationManager!=null && listener!=null) {
            try {
                locationManager.removeUpdates(listener);
            } catch(SecurityException e) {
            }
        }
        locationManager =null;


    }


    /**
     * Tears down in dependency order: the static customer-ID dialog, location updates, the config
     * service if not FINISHED, the connection if not NONE, then both databases. The fields are set
     * to null so they are not used again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(CommonDialogs.enterCustIDDialogActive) {
            CommonDialogs.alertDialog.dismiss();
        }

        if(locationManager!=null) {

            stopLocationUpdates();
        }
        if(unitConfService!=null) {
            if(unitConfService.getConfigState() != UnitConfigureService.CONFIG_STATE.FINISHED) {
                unitConfService.stop();
            }
            unitConfService=null;
        }
        if(unitComService!=null) {
            if(unitComService.getConnectionState() != ComService.CONNECTION_STATE.NONE) {
                unitComService.stop();
            }
            unitComService=null;
        }
        if(appDBHelper!=null) {
            appDBHelper.close();
            appDBHelper=null;
        }

        if(tzDbHelper!=null) {
            tzDbHelper.close();
            tzDbHelper=null;
        }


    }
    /**
     * After a lost connection this reuses the existing ComService, so unitComService must be
     * non-null whenever connectionLostFlag is set.
     */
    void unitConnect()
    {
        if(connectionLostFlag) {
            unitComService.reConnect();
        }
        else {
            unitComService=ComService.connect(this,new MHandler(this));
        }
    }
    /**
     * For the location request the result code is not checked: startLocationLookup tests the
     * provider again and reopens the settings screen if GPS is still off.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQ_ENABLE_LOCATION:
                if (! locationLookupStarted)
                    startLocationLookup();
                break;
            case REQ_SELECT_BT_DONGLE:
                if(resultCode==Activity.RESULT_OK) {
                    unitComService=ComService.connectSpecific(data, this, new MHandler(this));
                }
                break;
            default: break;
        }

    }

    /**
     * Lets CURRENT_SETTINGS_ABR pass units that are not commissioned instead of showing
     * errorNotCommissioned.
     */
    void allowNotCommissioned() {
        throwOnNotCommissioned=false;
    }


    /**
     * Called on the first CONNECTED event. A subclass whose class name contains "UpdateFirmware"
     * also gets setGetFlashFwVer before initialize, so renaming such a class changes its
     * behaviour.
     */
    private void unitConfigure()
    {
        unitConfService=new UnitConfigureService(this,new MConfHandler(this),unitComService,useTestMode,theUnit);

        if(getClass().getName().contains("UpdateFirmware"))
            unitConfService.setGetFlashFwVer();

        unitConfService.initialize();
    }


    /**
     * Cancels any calibration in progress before showing the alert. Unlike the resource-ID
     * overload below, it does so for every error, and neither overload shows a dialog while the
     * activity is finishing.
     */
    void showError(String strError) {

        if(theUnit.inCalibration) {
            cancelCalibration(null);
        }

        if(!isFinishing()) {
            GenericDialog.showDialog(this, 0,android.R.drawable.ic_dialog_alert, strError, 1,
                    R.string.btnAccept,0,"processError",false);
        }
    }

    void showError(final int errorMessageID)
    {
        if(!isFinishing()) {
            GenericDialog.showDialog(this, 0,android.R.drawable.ic_dialog_alert, errorMessageID, 1,
                    R.string.btnAccept,0,"processError",false);
        }

    }

    /**
     * Does nothing once the step is EXIT. Otherwise it pauses the config queue, clears all three
     * calibration flags so the status display resets, and offers a reconnect dialog only when the
     * mainFrame layout is present. Any exception is swallowed.
     */
    void connectionLost()
    {
        try {

            if (getCurrentStep() != CONFIG_STEP.EXIT) {
                if (unitConfService != null)
                    unitConfService.setPauseConfig(true);
                if (theUnit.inCalibration) {
                    theUnit.requestCalibrationCancel = false;
                    theUnit.inCalibration = false;
                    theUnit.readyToCalibrate = false;
                    updateCalibrationStatus();
                }
                LinearLayout mainFrame = (LinearLayout) findViewById(R.id.mainFrame);
                if (mainFrame != null) {
                    GenericDialog.showDialog(this, R.string.notConnected, android.R.drawable.ic_dialog_alert, R.string.connectionLost, 1,
                            R.string.btnReConnect, 0, "lostConnection", true);
                }
            }
        }
        catch(Exception e){
        }
    }
void updateFWProgress(int position,int total){}



    void doCalibrateFillGuess(boolean wasCancelled, boolean fillGuessed)
    {
       ;
    }

    void doCalibrateVerified(int validResult,int validateTotal, int validateGood)
    {

    }

    /**
     * calibrateAltTOF is -1 when the service's message carried no "CaATF" value.
     */
    void doCalibratePassComplete(int calibrateBestFreq,short[] calibrateExtraFreq,int calibrateBestTOF,int calibrateAltTOF)
    {}

    void doCalibrateProgress(int calProgress)
    {

    }

    void doReadyToCalibrate()
    {}

    void doFFSComplete(){}

    /**
     * The ping button is disabled first, even when unitPing is null. The queued TEST_PING comes
     * back as TEST_PING_RESULT, which moves the flow to PING_RESULTS.
     */
    public void testPingUnit(View view)
    {
        UnitPing.setPingButtonEnabled(this,false);
        if(unitPing!=null) {
            theUnit.testGain=unitPing.getTestGain();
            theUnit.testFreq=unitPing.getTestFreq();
            unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.TEST_PING);
        }
    }

    public void cancelPingUnit(View view){
        setCurrentStep(pingBackTo);
        configProcessNextStep(null);
    }

    /**
     * The unit is updated from unitPing before the database writes, so the stored good/bad sets
     * match what SAVE_GOOD_BAD_5 sends. This sets the next step but does not run it.
     */
    public void savePingUnitDetails(View view) {
        unitPing.saveGoodBad5(theUnit);
        appDBHelper.saveGood5(theUnit);
        appDBHelper.saveBad5(theUnit);
        // SAVE_GOOD_BAD_5 gives the unit the test gain, raised to at least 1.
        appDBHelper.saveGain(theUnit.esn,Math.max(theUnit.testGain,XactUnit.MIN_UNIT_SAVED_GAIN));

        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.SAVE_GOOD_BAD_5);
        UnitPing.setPingButtonEnabled(this,false);
        UnitPing.disableSaveButton(this);
        if(pingBackTo== CONFIG_STEP.CALIBRATION_SUCCESS) {
            setCurrentStep(CONFIG_STEP.COMMISSION_START);
        } else {
            setCurrentStep(CONFIG_STEP.EXIT);
        }
    }
    public XactUnit getUnit(){
        return theUnit;
    }

    public enum VALIDATION {PASSED,SUSPICIOUS,FAILED}

    //Choices.
    public void saveUnitClampDelay(int clamp, int delay) {
        theUnit.clampTime=clamp;
        theUnit.delayTime=delay;
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.SAVE_CLAMP_DELAY);
        appDBHelper.saveClampDelay(theUnit);

    }

    public void setCalibrationTargetFill(int pctFill) {
        theUnit.calibrationTargetFill =pctFill;

    }


    /**
     * Marks TRANSDUCER_CALIBRATE_START as the return step, so a later save from the ping screen
     * goes to EXIT rather than COMMISSION_START.
     */
    public void goToAdvancedValidation(){
        pingBackTo= CONFIG_STEP.TRANSDUCER_CALIBRATE_START;
        setCurrentStep(CONFIG_STEP.PING_UNIT_PREP);
        configProcessNextStep(null);
    }

    public void setHoursToAverageTemperature(int hoursToAvg) {

            theUnit.hoursToAvgTemp =hoursToAvg;
            unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.SAVE_HOURS_TO_AVG_TEMP);
            appDBHelper.saveHoursToAvgTemp(theUnit.esn,hoursToAvg);
    }


    /**
     * For an event-monitored unit that is not a gauge reader, a medium whose minimum percentage
     * reaches the critical alarm opens the threshold-fix dialog instead of saving. With
     * critAlarmPct 20 and calculateMinPct returning 25, the dialog opens. The medium and density
     * are stored first so the save can still happen later.
     */
    public void setUnitMedium(MediaPhysics.Medium medium, double density) {

        newMedium = medium;
        newDensity = density;

        if (theUnit.sensorType != XactUnit.SENSOR_TYPE.GAUGE_READER && theUnit.smallTankMonType == XactUnit.MONITOR_TYPE.EVENT &&
                theUnit.calculateMinPct(newMedium) >= theUnit.critAlarmPct) {
            CommonDialogs.doEventThresholdsFix(this);
        }
        else {
            setCurrentStep(CONFIG_STEP.SAVE_NEW_MEDIUM);
            configProcessNextStep(null);
        }

    }


    public void openFFSDialog(Fragment srcFragment) {
        if(commonDialogs==null) {
            commonDialogs=new CommonDialogs();
        }
        commonDialogs.openFFSDialog(this,srcFragment);
    }

    /**
     * Needs openFFSDialog to have run first, because commonDialogs is only created there.
     */
    public void callFFSDone(){
        commonDialogs.ffsDone();
    }



    /**
     * Small tank types get the small-tank defaults and all others the large-tank defaults; both
     * the unit, through the queued task, and the database are updated.
     */
    public void defaultUnitClampDelay() {
        if(theUnit.tankType.isSmallType){
            theUnit.clampTime=XactUnit.SMALL_TANK_CLAMP_DEFAULT;
            theUnit.delayTime=XactUnit.SMALL_TANK_DELAY_DEFAULT;
        } else{
            theUnit.clampTime=XactUnit.LARGE_TANK_CLAMP_DEFAULT;
            theUnit.delayTime=XactUnit.LARGE_TANK_DELAY_DEFAULT;
        }
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.SAVE_CLAMP_DELAY);
        appDBHelper.saveClampDelay(theUnit);
    }



    public void setUnknownFill(boolean unknownFill) {
        theUnit.unknownFill =unknownFill;
    }





    public void saveTemperatureEntry(double tempInC) {
        theUnit.currentTemperatureC =tempInC;

    }

    public MediaPhysics.Medium getNewMedium() {
        return newMedium;
    }

    /**
     * Needs setUnitMedium first. newMedium becomes the unit's medium object, so setting its
     * density also changes newMedium. The ID and density are saved to the database before
     * SAVE_TANK_CONTENTS is queued.
     */
    void doSaveNewMedium(){
        theUnit.tankMedium=newMedium;
        theUnit.tankMedium.setDensity(newDensity);
        appDBHelper.saveTankMedium(theUnit.esn,newMedium.id);
        appDBHelper.saveTankMediumDensity(theUnit.esn,newDensity);

        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.SAVE_TANK_CONTENTS);
    }


    /**
     * Kept in memory only; testPingUnit overwrites it from unitPing before queuing a test.
     */
    public void saveUnitTestGain(int gain) {
        theUnit.testGain=gain;
    }

    /**
     * mustReCommission is set only when the value changes, from 7 to 3 days for example, and is
     * never cleared here.
     */
    public void saveTransmitDays(int transmitDays) {
        if(theUnit.transmitDays!=transmitDays) {
            theUnit.mustReCommission=true;
        }
        theUnit.transmitDays=transmitDays;
    }

    /**
     * TANK_MEASUREMENT adds this offset to the raw gauge reading before converting it to percent
     * fill.
     */
    public void saveGaugeOffsetMV(short milliVolts) {
        theUnit.gaugeVoltOffset=milliVolts;
    }

    /**
     * Kept in memory only; setUnitMedium compares critAlarmPct against the new medium's minimum
     * percentage.
     */
    public void saveEventThresholds(int critPct, int refillPct) {
        theUnit.refillAlarmPct=refillPct;
        theUnit.critAlarmPct=critPct;
    }

    public void saveTimeQuadrant(int timeQuadrant) {
        theUnit.measurementTimeQuadrant=timeQuadrant;
        appDBHelper.saveAlarmTimeQuadrant(timeQuadrant,theUnit.esn);
    }

    /**
     * Capacity is kept in litres: 500 gallons in US_ENGLISH becomes 1,892.705 L. For any other
     * unit setting, measUnits changes but tankCapacityL is left as it was.
     */
    public void saveTankCapacity(double tankCapacity, XactUnit.MEASUREMENT_UNITS measUnits) {
        theUnit.measUnits=measUnits;
        if(measUnits==XactUnit.MEASUREMENT_UNITS.US_ENGLISH) {
            theUnit.tankCapacityL=LITERS_PER_GALLON*tankCapacity;
        }
        if(measUnits==XactUnit.MEASUREMENT_UNITS.METRIC) {
            theUnit.tankCapacityL=tankCapacity;
        }
    }

    /**
     * The diameter is stored unconverted whatever measUnits is.
     */
    public void saveTankDiameter(int tankDiameter,XactUnit.MEASUREMENT_UNITS measUnits) {
        theUnit.measUnits=measUnits;
        theUnit.tankDiameter=tankDiameter;
    }

    public void saveTankHead(Geometry.TANK_END_TYPE tankHead) {
        theUnit.tankEndType=tankHead;
        configProcessNextStep(null);
    }

    public void saveUnitDescription(String description) {
        theUnit.description=description;
    }

    /**
     * The milliVolts argument is stored in refillEventHeightChange.
     */
    public void saveGauge(int gauge_id,int voltage_tenths,short milliVolts) {
        theUnit.gaugeMfr=gauge_id;
        theUnit.gaugeMaxVolt=voltage_tenths;
        theUnit.refillEventHeightChange=milliVolts;
    }

    public void saveTankLength(int tankLength) {
        theUnit.tankLength=tankLength;
    }

    /**
     * RECTOVAL_TRANSPORT also sets the transport medium, clamp and delay. TRANSPORT_7500 fixes
     * 1500 / 2580 / 2050 and TRANSPORT_15K fixes 1140 / 2540 / 5790 as diameter, width and length
     * with flat ends. Other rectoval types keep their current dimensions. The capacity from
     * Geometry is divided by 1,000,000 to give tankCapacityL. The step always advances.
     */
    public void saveTankType(XactUnit.TANK_TYPE tankType, XactUnit.RECTOVAL_TYPE rectovalType) {
        theUnit.tankType=tankType;
        // These types have no head-type page and always get flat ends.
        if (tankType == XactUnit.TANK_TYPE.RECTANGULAR || tankType == XactUnit.TANK_TYPE.ELLIPTICAL_TRANSPORT || tankType == XactUnit.TANK_TYPE.HORIZONTAL_OBROUND) {
            theUnit.tankEndType = Geometry.TANK_END_TYPE.FLAT;
        }
        if(theUnit.tankType==XactUnit.TANK_TYPE.RECTOVAL_TRANSPORT) {
            theUnit.rectovalType=rectovalType;
            theUnit.tankMedium=MediaPhysics.getMedium(XactUnit.TRANSPORT_DEFAULT_MEDIUM_ID,this);
            theUnit.clampTime=XactUnit.TRANSPORT_DEFAULT_CLAMPTIME;
            theUnit.delayTime=XactUnit.TRANSPORT_DEFAULT_DELAYTIME;
            if(theUnit.rectovalType==XactUnit.RECTOVAL_TYPE.TRANSPORT_7500) {
                theUnit.tankDiameter=1500;
                theUnit.tankWidth=2580;
                theUnit.tankLength=2050;
                theUnit.tankEndType=Geometry.TANK_END_TYPE.FLAT;
            } else if(theUnit.rectovalType==XactUnit.RECTOVAL_TYPE.TRANSPORT_15K) {
                theUnit.tankDiameter=1140;
                theUnit.tankWidth=2540;
                theUnit.tankLength=5790;
                theUnit.tankEndType=Geometry.TANK_END_TYPE.FLAT;
            }
            theUnit.tankCapacityL=Geometry.calculateTankCapacity(theUnit)/1000000.0;
        }
        configProcessNextStep(null);
    }

    public void saveTankWidth(int tankWidth) {
        theUnit.tankWidth=tankWidth;
    }

    /**
     * mustReCommission is set only when the hours value actually changes.
     */
    public void saveSelectedHours(long selectedHours) {
        if(selectedHours!=theUnit.transmitHours) {
            theUnit.mustReCommission=true;
        }
        theUnit.transmitHours=selectedHours;
    }

    public void saveExtraMeasurementHours(long selectedMeasurements) {
        if(selectedMeasurements!=theUnit.extraTransmitHours) {
            theUnit.mustReCommission=true;
        }
        theUnit.extraTransmitHours=selectedMeasurements;
    }

    /**
     * Converts a gauge voltage through the database's lookup for the unit's gauge maker;
     * TANK_MEASUREMENT does the same after adding gaugeVoltOffset.
     */
    public int calculatePctFillFromHallVoltage(int mV) {
        return appDBHelper.calculatePctFillFromHallVoltage(this,mV,theUnit.gaugeMfr);
    }

    public short calculateVoltageFromPctFill(int pct) throws Exception {
        return appDBHelper.calculateVoltageFromPctFill(pct,theUnit.gaugeMfr);
    }

    /**
     * The flag passed is true when the unit lacks the MAGNETORESISTIVE capability, so the gauge
     * list depends on the sensor hardware.
     */
    public List<AppDBHelper.Gauge> getGaugeList() {
        return appDBHelper.getGaugeList(this,!theUnit.hasCapability(XactUnit.CAPABILITY.MAGNETORESISTIVE));
    }



    /**
     * Progress comes back as FFS_PROGRESS and the end as FFS_COMPLETE; the ping button stays
     * disabled until cancelFFS or a subclass turns it back on.
     */
    public void doFFS() {
        UnitPing.setPingButtonEnabled(this,false);
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.DO_FFS);
    }

    /**
     * Only units with the INTERRUPT capability can stop a scan; for others this does nothing and
     * the button stays disabled.
     */
    public void cancelFFS() {
        if(theUnit.hasCapability(XactUnit.CAPABILITY.INTERRUPT)) {
            unitConfService.cancelScan();
            UnitPing.setPingButtonEnabled(this,true);
        }
    }

    protected abstract void doUnitConfigureServiceReady();

    protected abstract void settingsGathered();

    protected abstract void doSimpleSetComplete();


    /**
     * Runs on the thread that received the location callback. The message text is
     * "latitude,longitude,accuracy-in-metres". A fix is kept only if it is more accurate than the
     * stored one: 20 m becomes 0.02 km, which beats a stored 0.05 km, so the position is taken and
     * updates stop. A stored accuracy of -1 falls back to setBestLocation instead.
     */
    private static class LHandler extends Handler
    {
        final WeakReference<UnitConfigure> unitConfigure;

        LHandler(UnitConfigure unitConf)
        {
            this.unitConfigure=new WeakReference<UnitConfigure>(unitConf);
        }

        @Override
        public void handleMessage(Message msg)
        {
            UnitConfigure unitConf=unitConfigure.get();

            switch (msg.what) {
                case MESSAGE_LOCATION:

                    double accuracy = Double.parseDouble(msg.obj.toString().split(",")[2]) / 1000;

                    if(accuracy < unitConf.theUnit.locationAccuracyKM) {

                        unitConf.theUnit.latitude = Double.parseDouble(msg.obj.toString().split(",")[0]);
                        unitConf.theUnit.longitude = Double.parseDouble(msg.obj.toString().split(",")[1]);
                        unitConf.theUnit.locationAccuracyKM = Double.parseDouble(msg.obj.toString().split(",")[2]) / 1000;
                        unitConf.theUnit.channel = unitConf.theUnit.getRadioChannel();

                        unitConf.stopLocationUpdates();
                    }
                    else if (unitConf.theUnit.locationAccuracyKM == -1){
                        unitConf.setBestLocation();
                    }
                    break;
                default:break;
            }
        }
    }



    /**
     * Holds the activity only weakly. Each fix is formatted into a string and posted to a new
     * LHandler, which binds to the current thread's looper; if the provider is turned off, the
     * last-known-location fallback runs at once.
     */
    private static class LLocationListener implements LocationListener {
        final WeakReference<UnitConfigure> unitConfigure;

        LLocationListener(UnitConfigure unitConf){
            this.unitConfigure=new WeakReference<UnitConfigure>(unitConf);
        }

        @Override
        public void onLocationChanged(Location location) {

            Message.obtain(new LHandler(unitConfigure.get()),MESSAGE_LOCATION,
                    location.getLatitude()+","+location.getLongitude()+","+location.getAccuracy()).sendToTarget();

        }
        @Override
        public void onProviderDisabled(String provider) {
            unitConfigure.get().setBestLocation();

        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }


    /**
     * msg.what is read as a CONFIG_MESSAGE ordinal and arg1 as a CONFIG_STATE ordinal, so both
     * enums must keep the order the sender uses. Reordering them would send messages to the wrong
     * cases.
     */
    private static class MConfHandler extends Handler
    {
        final WeakReference<UnitConfigure> unitConfigure;

        MConfHandler(UnitConfigure unitConf)
        {
            this.unitConfigure=new WeakReference<UnitConfigure>(unitConf);
        }

        @Override
        public void handleMessage(Message msg)
        {
            UnitConfigure unitConf=unitConfigure.get();
            UnitConfigureService.CONFIG_MESSAGE[] configMessages=UnitConfigureService.CONFIG_MESSAGE.values();

            switch (configMessages[msg.what])
            {
                case STATE_CHANGE:
                    UnitConfigureService.CONFIG_STATE[] configStates=UnitConfigureService.CONFIG_STATE.values();
                    switch(configStates[msg.arg1])
                    {
                        // A NONE state during calibration only refreshes the calibration display.
                        case NONE:
                            if(unitConf.theUnit.inCalibration) {
                                unitConf.updateCalibrationStatus();
                            }
                            break;
                        case READY:
                             unitConf.doUnitConfigureServiceReady();
                            break;
                        // The service asking for a flash update moves the flow to the
                        // firmware-issue step at once.
                        case FLASH_UPDATE:
                            unitConf.setCurrentStep(CONFIG_STEP.FIRMWARE_ISSUE);
                            unitConf.configProcessNextStep(null);
                            break;
                        case SENDING:
                            unitConf.setRightStatus(R.string.sendData);
                            break;
                        case WAITING:
                            unitConf.setRightStatus(R.string.rcvData);
                            break;
                        case IN_CONFIG:
                            unitConf.setRightStatus(R.string.configIdle);
                            break;
                        case IN_CALIBRATION:
                            unitConf.setRightStatus(R.string.calibrateTransducer);
                            break;
                        case ERROR:
                            unitConf.setRightStatus(R.string.configError);
                            unitConf.errorFlag=true;
                            break;
                        // Unlike a plain ERROR, this one also sets a no-unit message and shows it
                        // through SHOW_ERROR right away.
                        case NEGOTIATE_ERROR:
                            unitConf.setRightStatus(R.string.configError);
                            unitConf.errorFlag=true;
                            unitConf.errorMsg=unitConf.getResources().getString(R.string.connectErrorNoUnit);
                            unitConf.setCurrentStep(CONFIG_STEP.SHOW_ERROR);
                            unitConf.configProcessNextStep(null);
                            break;
                    }
                    break;
                // Full settings arrived. They are saved, then a non-admin reading a unit already
                // commissioned to another customer gets an error, the ESN is removed and the flow
                // stops. An uncommissioned unit takes the user's customer ID, while an admin is
                // asked for one. The flat-end rule and the voltage check follow, then transducer
                // defaults, and finally settingsGathered.
                case CURRENT_SETTINGS:
                    if(unitConf.theUnit!=null) {

                        unitConf.setLeftStatus(String.format(Locale.ENGLISH,"ESN: %d",unitConf.theUnit.esn));

                        unitConf.appDBHelper.saveUnitSettings(unitConf.theUnit);
                        unitConf.theUnit.previouslyCommissioned=unitConf.theUnit.isUnitCommissioned(unitConf.activityOptions.adminUser);
                        if(!unitConf.activityOptions.adminUser) {
                            if (unitConf.theUnit.previouslyCommissioned
                                    && unitConf.theUnit.cust_id != unitConf.activityOptions.customerId) {

                                unitConf.errorMsg=unitConf.getResources().getString(R.string.errorDifferentCustomerId);
                                unitConf.setCurrentStep(CONFIG_STEP.SHOW_ERROR);

                                unitConf.appDBHelper.rmESN(unitConf.theUnit.esn);
                                unitConf.appDBHelper.close();
                                unitConf.configProcessNextStep(null);

                                break;

                            }
                            else if (!unitConf.theUnit.previouslyCommissioned) {
                                unitConf.theUnit.cust_id=unitConf.activityOptions.customerId;
                            }
                        }
                        else {
                            CommonDialogs.enterCustomerId(unitConf);
                        }

                        // Matches saveTankType: these tank types always use flat ends, whatever
                        // the unit reported.
                        if (unitConf.theUnit.tankType == XactUnit.TANK_TYPE.RECTANGULAR || unitConf.theUnit.tankType == XactUnit.TANK_TYPE.ELLIPTICAL_TRANSPORT || unitConf.theUnit.tankType == XactUnit.TANK_TYPE.HORIZONTAL_OBROUND){
                            unitConf.theUnit.tankEndType= Geometry.TANK_END_TYPE.FLAT;
                        }


                        // Setup stops below MIN_UNIT_VOLTAGE_FOR_SETUP (5.0). When that happens,
                        // settingsGathered is never called and the SHOW_ERROR step shows the message.
                        if(unitConf.theUnit.unitVoltage<MIN_UNIT_VOLTAGE_FOR_SETUP){
                            unitConf.errorMsg=String.format(unitConf.getResources().getString(R.string.voltageTooLow),unitConf.theUnit.unitVoltage);
                            unitConf.setCurrentStep(CONFIG_STEP.SHOW_ERROR);
                            unitConf.appDBHelper.close();
                            unitConf.configProcessNextStep(null);
                            break;
                        }

                        // For transducer units, capacity is the volume at a height equal to
                        // tankDiameter, divided by 1,000,000 to give litres.
                        if(unitConf.theUnit.sensorType==XactUnit.SENSOR_TYPE.TRANSDUCER) {
                            unitConf.theUnit.setTransducerDefaults();
                            unitConf.theUnit.tankCapacityL=Geometry.calculateVolumeFromHeight(unitConf.theUnit.tankDiameter,unitConf.theUnit)/1000000.0;
                        }
                        unitConf.settingsGathered();


                    }
                    break;
                // Shorter settings path. The customer check uses isUnitCommissioned(false), while
                // the commissioned check uses the admin flag and can be turned off with
                // allowNotCommissioned. On an error the step is set to EXIT but not run here.
                case CURRENT_SETTINGS_ABR:
                    if(unitConf.theUnit!=null) {
                        unitConf.setLeftStatus(String.format(Locale.ENGLISH,"ESN: %d",unitConf.theUnit.esn));

                        unitConf.appDBHelper.saveMinSettings(unitConf.theUnit);
                        if (!unitConf.activityOptions.adminUser
                                && unitConf.theUnit.isUnitCommissioned(false) &&
                                unitConf.theUnit.cust_id != unitConf.activityOptions.customerId) {
                            unitConf.showError(R.string.errorDifferentCustomerId);
                            unitConf.setCurrentStep(CONFIG_STEP.EXIT);
                            unitConf.appDBHelper.rmESN(unitConf.theUnit.esn);


                        } else {
                            if(unitConf.throwOnNotCommissioned) {
                                if (!unitConf.theUnit.isUnitCommissioned(unitConf.activityOptions.adminUser)) {

                                    unitConf.showError(R.string.errorNotCommissioned);

                                    unitConf.setCurrentStep(CONFIG_STEP.EXIT);

                                } else {
                                    unitConf.settingsGathered();
                                }


                            } else {
                                unitConf.settingsGathered();
                            }
                        }
                    }
                    break;
                // Same checks as the shorter path, except that throwOnNotCommissioned is ignored,
                // so an uncommissioned unit is always refused here.
                case LOCATION_SETTINGS:
                    if(unitConf.theUnit!=null) {
                        unitConf.setLeftStatus(String.format(Locale.ENGLISH,"ESN: %d",unitConf.theUnit.esn));

                        unitConf.appDBHelper.saveLocationSettings(unitConf.theUnit);
                        if (!unitConf.activityOptions.adminUser
                                && unitConf.theUnit.isUnitCommissioned(false) &&
                                unitConf.theUnit.cust_id != unitConf.activityOptions.customerId) {
                            unitConf.showError(R.string.errorDifferentCustomerId);
                            unitConf.setCurrentStep(CONFIG_STEP.EXIT);
                            unitConf.appDBHelper.rmESN(unitConf.theUnit.esn);


                        } else {
                            if (!unitConf.theUnit.isUnitCommissioned(unitConf.activityOptions.adminUser)) {

                                unitConf.showError(R.string.errorNotCommissioned);

                                unitConf.setCurrentStep(CONFIG_STEP.EXIT);

                            } else {
                                unitConf.settingsGathered();
                            }
                        }
                    }
                    break;

                case READY_TO_CALIBRATE:


                    // Unlike the other calibration cases, this one checks for a null database, so
                    // it still reaches doReadyToCalibrate after the helper is gone.
                    if(unitConf.appDBHelper!=null) {
                        unitConf.appDBHelper.saveUnitNewSettings(unitConf.theUnit);
                    }
                    unitConf.doReadyToCalibrate();
                    break;
                case CALIBRATE_PROGRESS:
                    // Frequency and gain are saved on every progress message, so the latest values
                    // are kept even if calibration stops partway.
                    unitConf.doCalibrateProgress(msg.getData().getInt("CaPr"));
                    unitConf.appDBHelper.saveFrequency(unitConf.theUnit.esn,unitConf.theUnit.frequency);
                    unitConf.appDBHelper.saveGain(unitConf.theUnit.esn,unitConf.theUnit.gain);
                    break;
                case CALIBRATE_PASS_COMPLETE:
                    int altTOF=-1;
                    if(msg.getData().containsKey("CaATF")) altTOF=msg.getData().getInt("CaATF");
                    unitConf.doCalibratePassComplete(msg.getData().getInt("CaBF"), msg.getData().getShortArray("CaFE"), msg.getData().getInt("CaTF"),altTOF);
                    break;
                // The database is written before doCalibrateVerified runs, so the hook sees the
                // calibration info already stored.
                case CALIBRATE_VERIFIED:

                    unitConf.appDBHelper.saveGood5(unitConf.theUnit);
                    unitConf.appDBHelper.saveGain(unitConf.theUnit.esn,unitConf.theUnit.gain);
                    unitConf.appDBHelper.saveCalibrationInfo(unitConf.theUnit,msg.getData().getInt("CaVR"));

                    unitConf.doCalibrateVerified(msg.getData().getInt("CaVR"),msg.getData().getInt("CaVT"), msg.getData().getInt("CaVG"));
                    break;
                case CALIBRATE_GUESS_FILL:
                    unitConf.doCalibrateFillGuess(msg.getData().getBoolean("CaGC"),msg.getData().getBoolean("CaGF"));
                    break;
                case CALIBRATE_GUESS_UPDATE:
                    unitConf.updateCalibrationStatus();
                    break;
                case CALIBRATE_UPDATE:
                    unitConf.updateCalibrationStatus();

                    break;
                case SIMPLE_SET_COMPLETE:
                    unitConf.doSimpleSetComplete();

                    break;
                case PROCESS_COMPLETE:

                    // Records the commissioned date before the flow moves to EXIT.
                    if(unitConf.appDBHelper!=null) {unitConf.appDBHelper.saveCommissionedDate(unitConf.theUnit.esn,true);}

                    unitConf.setCurrentStep(CONFIG_STEP.EXIT);
                    unitConf.configProcessNextStep(null);

                    break;
                case BATTERY_CHANGE_COMPLETE:
                    unitConf.appDBHelper.saveChangeBatterySettings(unitConf.theUnit);
                    // DISCONNECT is queued and the current step runs again without a step change.
                    unitConf.unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.DISCONNECT);

                    unitConf.configProcessNextStep(null);
                    break;
                // The measurement is merged into the unit and the medium reloaded. Gauge readers
                // turn the offset-corrected voltage into percent fill and volume: 40% of a 1000 L
                // tank gives 400 L. A fill at or below MIN_PLAUSIBLE_FILL_PCT or above
                // MAX_PLAUSIBLE_FILL_PCT becomes SHOW_ERROR while throwOnInvalidMeasurement is
                // set. doTankMeasurementComplete runs in every case and sees any error step.
                case TANK_MEASUREMENT:
                    try {
                        unitConf.theUnit.assimilateBundle(msg.getData());

                        unitConf.theUnit.tankMedium = unitConf.appDBHelper.getTankMedium(unitConf.theUnit.esn,unitConf);

                        if (unitConf.theUnit.sensorType == XactUnit.SENSOR_TYPE.GAUGE_READER) {

                            unitConf.theUnit.currentFillPct = unitConf.appDBHelper.calculatePctFillFromHallVoltage(unitConf, unitConf.theUnit.currentGaugeReadingmV + unitConf.theUnit.gaugeVoltOffset, unitConf.theUnit.gaugeMfr);
                            unitConf.theUnit.currentFillVolumeL = unitConf.theUnit.currentFillPct / 100d * unitConf.theUnit.tankCapacityL;

                        }
                        if((unitConf.theUnit.currentFillPct<=XactUnit.MIN_PLAUSIBLE_FILL_PCT || unitConf.theUnit.currentFillPct >XactUnit.MAX_PLAUSIBLE_FILL_PCT) && unitConf.throwOnInvalidMeasurement) {
                            unitConf.errorMsg=unitConf.getResources().getString(R.string.tankMeasurementInvalid);
                            unitConf.setCurrentStep(CONFIG_STEP.SHOW_ERROR);
                        }
                    } catch(Exception e) {
                        if(unitConf.throwOnInvalidMeasurement) {
                            unitConf.errorMsg = unitConf.getResources().getString(R.string.tankMeasureError);
                            unitConf.setCurrentStep(CONFIG_STEP.SHOW_ERROR);
                        }
                    }
                    try{
                        unitConf.doTankMeasurementComplete();
                    } catch(Exception e) {
                        unitConf.errorFlag=true;
                        unitConf.errorMsg=e.getMessage();
                        unitConf.setCurrentStep(CONFIG_STEP.SHOW_ERROR);
                    }

                    break;


                case PING_SETTINGS:
                    // The ping settings are saved locally before the flow moves to the PING_UNIT
                    // screen.
                    unitConf.theUnit.assimilateBundle(msg.getData());

                    unitConf.appDBHelper.savePingSettings(unitConf.theUnit);
                    unitConf.setCurrentStep(CONFIG_STEP.PING_UNIT);
                    unitConf.configProcessNextStep(null);
                    break;

                case TEST_PING_RESULT:
                    unitConf.theUnit.assimilateBundle(msg.getData());
                    unitConf.setCurrentStep(CONFIG_STEP.PING_RESULTS);
                    unitConf.configProcessNextStep(null);

                    break;
                case ERROR:

                    // The message shown to the user comes from "ErrMsg"; the report sent to
                    // Firebase Crash combines the ESN, the "ErrDet" detail and the web user ID.
                    unitConf.errorMsg=msg.getData().getString("ErrMsg");
                    Exception remoteExcept=new Exception(unitConf.getUnit().esn+": "+ msg.getData().getString("ErrDet")+" "+String.valueOf(unitConf.activityOptions.webUserId));

                    FirebaseCrash.report(remoteExcept);


                    unitConf.setCurrentStep(CONFIG_STEP.SHOW_ERROR);
                    unitConf.configProcessNextStep(null);

                    break;

                case FFS_PROGRESS:
                    // The progress bytes are turned into text with the platform default charset;
                    // commonDialogs must already exist, which openFFSDialog ensures.
                    byte[] ffsData=msg.getData().getByteArray("FFSp");

                    if(ffsData!=null) {
                        unitConf.commonDialogs.updateFFSTxt(unitConf,new String(ffsData));
                    }


                    break;
                case FFS_COMPLETE:
                    unitConf.doFFSComplete();
                    break;
                case FLASH_PROGRESS:
                    unitConf.updateFWProgress(msg.getData().getInt("FwPs"),msg.getData().getInt("FwTl"));

                    break;
                default:break;

            }
        }
    }
    /**
     * Receives connection events; msg.what and arg1 are read as ordinals of COM_MESSAGE and
     * CONNECTION_STATE, so those enums must keep the sender's order.
     */
    private static class MHandler extends Handler
    {
        final WeakReference<UnitConfigure> unitConfigure;

        MHandler(UnitConfigure unitConf)
        {
            this.unitConfigure=new WeakReference<UnitConfigure>(unitConf);
        }

        @Override
        public void handleMessage(Message msg)
        {
            UnitConfigure unitConf=unitConfigure.get();

            ComService.COM_MESSAGE[] comMessages= ComService.COM_MESSAGE.values();
            switch (comMessages[msg.what])
            {
                case STATE_CHANGE:
                    ComService.CONNECTION_STATE[] connectionStates=ComService.CONNECTION_STATE.values();
                    switch(connectionStates[msg.arg1])
                    {
                        // The first connection builds the config service. A reconnection queues
                        // INITIALIZE on the existing service, then PROGRAM_NEW_UNIT for the
                        // fill-level calibration step, or PROGRAM_NEW_UNIT and
                        // TAKE_GAUGE_MEASUREMENT for gauge calibration, so the interrupted work is
                        // restored.
                        case CONNECTED:

                            unitConf.setRightStatus(R.string.connected);
                            if(!unitConf.reConnecting) {
                                unitConf.unitConfigure();
                            }
                            else {

                                unitConf.unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.INITIALIZE);
                                if(unitConf.getCurrentStep()== CONFIG_STEP.TRANSDUCER_CALIBRATE_FILL_LEVEL)
                                    unitConf.unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.PROGRAM_NEW_UNIT);
                                else if (unitConf.getCurrentStep()== CONFIG_STEP.GAUGE_CALIBRATE) {

                                        unitConf.unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.PROGRAM_NEW_UNIT);
                                        unitConf.unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.TAKE_GAUGE_MEASUREMENT);


                                }

                            }
                            break;
                        case CONNECTING:
                            unitConf.setRightStatus(R.string.connecting);
                            break;
                        case DISCONNECTED:
                            unitConf.connectionLostFlag=true;
                            unitConf.connectionLost();
                            break;
                        // NONE during CONNECTING means the connection attempt failed, so the flow
                        // exits and the titles reset. At any other step it is handled as a lost
                        // connection.
                        case NONE:
                            if(unitConf.currentStep== CONFIG_STEP.CONNECTING) {
                                unitConf.setCurrentStep(CONFIG_STEP.EXIT);
                                unitConf.configProcessNextStep(null);
                                unitConf.setRightStatus(R.string.notConnected);
                                unitConf.setLeftStatus(unitConf.getResources().getString(R.string.app_name));
                            }
                            else {
                                unitConf.connectionLostFlag = true;
                                unitConf.connectionLost();
                            }
                            break;
                    }
                    break;
                case WRITE:
                    byte[] writeBuf=(byte[])msg.obj;
                            /* construct a string from the valid bytes in the buffer */
                    new String(writeBuf);
                    break;
                // Incoming bytes are added to unitRawOutput only when they fit in what remains of
                // it. For example, 12 bytes against 10 remaining sets errorFlag, drops the bytes
                // and exits the flow.
                case READ:
                    byte[] readBuf = (byte[]) msg.obj;

                    if (unitConf.unitConfService!=null) {

                        if(readBuf.length > unitConf.unitConfService.unitRawOutput.remaining()) {
                            unitConf.errorFlag=true;
                            unitConf.setCurrentStep(CONFIG_STEP.EXIT);
                            unitConf.configProcessNextStep(null);
                        }
                        else unitConf.unitConfService.unitRawOutput.put(readBuf);
                    }
                    msg.obj=null;
                    break;

                case TOAST:
                    Toast.makeText(unitConf, msg.getData().getInt(TOAST_R), Toast.LENGTH_SHORT).show();
                    break;

                // Request code 0 falls into the default branch of onActivityResult, so the
                // Bluetooth result is ignored.
                case TURN_ON_BT:
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    unitConf.startActivityForResult(enableBtIntent,0);
                    break;
                default:break;
            }
        }
    }
    /**
     * Steps of the setup flow. This class sets them directly in onResume, the handlers and the
     * choice methods; the rest are chosen through setCurrentStep.
     */
    public enum CONFIG_STEP {
        START,VERIFY_DATETIME,CONNECTING,VERIFY_FILL,EXIT,
        USE_DEFAULTS,CANT_CALIBRATE,UNIT_DESCRIPTION,SELECT_MONITOR_TYPE,
        SCHEDULED_MONITOR_START,EVENT_MONITOR_START,EVENT_SET_THRESHOLDS,EVENT_SET_SCHEDULE, SCHED_SET_DAYS, SCHED_SET_HOURS,
        TANK_PROPERTIES_START,GAUGE_SET_TYPE,VERTICAL_GAUGE_CHOICE,VERTICAL_RANGE_ENTRY,GAUGE_CALIBRATE_START,GAUGE_CALIBRATE,
        TANK_TYPE,TANK_DIAMETER, TANK_LENGTH,TANK_HEAD_TYPE,TANK_WIDTH,TANK_ORIENTATION, TANK_SANITY,
        CALIBRATION_CHOICE,TRANSDUCER_CALIBRATE_START,TRANSDUCER_CALIBRATE_FILL_LEVEL,TRANSDUCER_CALIBRATE_PROCESS,TRANSDUCER_CALIBRATE_ERROR,
        COMMISSION_START,GAUGE_READER_START,TANK_DIMENSIONS_START,
        TANK_CAPACITY_START,BATTERY_PREP,BATTERY_VERIFY, CALIBRATION_FAILED, CALIBRATION_SUCCESS,
        CALIBRATION_WRONG_FILL,TANK_CAPACITY,GAUGE_CALIBRATION_COMPLETE,
        PING_UNIT,PING_UNIT_PREP,PING_RESULTS,UPDATE_FIRMWARE,
        FIRMWARE_ISSUE, NO_GPS_WAIT, CHANNEL_SET,CHANNEL_SELECT,
        TEST_LOCATION,SHOW_ERROR,SAVE_NEW_MEDIUM,CALIBRATION_THRESHOLD_UPDATE,FINISH_SETUP}

}
