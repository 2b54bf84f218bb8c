/*
 * Runs a configuration session with a unit over a ComService link. Callers put CONFIGURE_TASK
 * values on configQueue, and one ConfigThread takes them in order and runs the matching do*
 * routine, which reads settings into, or writes them from, the shared XactUnit. Every exchange
 * goes through sendMessage, which frames and writes a command, and getResponse, which waits for a
 * byte pattern to appear in unitRawOutput; valueRead and writeUnitValue add retries and echo
 * checks on top of those two. Results, progress and each state change reach the Handler as
 * messages whose what is a CONFIGURE ordinal, with data in Bundles under the short key constants.
 * The constructor queues the handshake task, so it runs first once initialize() starts the thread,
 * and the loop keeps polling until FINISHED is set or the thread is cancelled.
 */
package com.belsadex.xactcomms;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Controller logic for communicating with and configuring a unit.
 * Waits on queue of commands for when the unit communication layer is ready
 */
public class UnitConfigureService {
    private static final String TAG = "ConfigureService";
    private static final boolean DEBUG = false;
    /**
     * Bundle keys for the data attached to Handler messages; the receiving side must read each
     * value back under the same constant, so changing a string here changes what the receiver
     * finds.
     */
    static final String ERROR_MESSAGE = "ErrMsg";
    static final String ERROR_DETAILS = "ErrDet";
    static final String CALIBRATE_PROGRESS = "CaPr";
    static final String CALIBRATE_BEST_FREQ = "CaBF";
    static final String CALIBRATE_BEST_TOF = "CaTF";
    static final String CALIBRATE_ALT_TOF = "CaATF";
    static final String CALIBRATE_EXTRA_FREQ = "CaFE";
    static final String CALIBRATE_VALID_RESULT = "CaVR";
    static final String CALIBRATE_GUESSED_FILL = "CaGF";
    static final String CALIBRATE_GUESS_CANCEL = "CaGC";
    static final String CALIBRATE_VALIDATE_GOOD = "CaVG";
    static final String CALIBRATE_VALIDATE_TOTAL = "CaVT";
    static final String GOODBAD5 = "gb5";
    public static final String TANK_TYPE_2 = "tTyp";
    static final String MEASUREMENT_HALL_VOLTAGE = "MsHV";
    static final String MEASUREMENT_TOF = "MsTOF";
    static final String MEASURED_TEMPERATURE = "MsTmp";
    static final String TEST_NUM_GOOD = "TNGd";
    static final String TEST_NUM_TRIES = "TNTs";
    static final String TEST_RESULT_PASS = "TRP";
    static final String FW_UPDATE_POS = "FwPs";
    static final String FW_UPDATE_TTL = "FwTl";
    static final String FFS_PROGRESS = "FFSp";
    static final int CALIBRATION_RESULT_SUCCESS = 1;
    static final int CALIBRATION_RESULT_FAILURE = 2;
    /**
     * Holds at most 10 pending tasks, taken in FIFO order by ConfigThread. The second argument
     * makes blocked producers take turns in arrival order. A plain add on a full queue throws
     * IllegalStateException rather than waiting, as the constructor's add does.
     */
    final ArrayBlockingQueue<CONFIGURE_TASK> configQueue = new ArrayBlockingQueue<>(10, true);
    boolean pauseConfig = false;
    /**
     * Receive buffer that getResponse scans and then clears after each wait. This class only ever
     * clears it, reads duplicates of it, or sets it to null in stop; once it is null, every
     * getResponse returns an empty array at once.
     */
    ByteBuffer unitRawOutput = ByteBuffer.allocate(7000);
    /**
     * Set by cancelCalClampDelay and never cleared anywhere in this class; it is package-visible
     * so the calibration code can poll it.
     */
    boolean cancelCalClampDelayFlag = false;
    /**
     * Set true by cancelScan and reset to false by doFFS just before the fine-frequency search
     * loop starts.
     */
    boolean cancelFFSFlag = false;
    private ConfigThread mConfigThread;
    private ComService unitComService = null;
    private boolean cancelGuessFillFlag = false;
    private final Handler mHandler;
    private final XactUnit theUnit;
    private Context appContext = null;
    /**
     * Firmware file name, relative to the app's files directory under fw/, plus the raw command
     * that starts flashing. updateUnitFirmware reads both, so setFirmwareToUpdate must be called
     * before UPDATE_FIRMWARE is queued.
     */
    private String fwName = "";
    private String fwFlashCommand = "";
    /**
     * When true, the gather routines throw NoSensorAttachedException if no usable sensor is found.
     * allowNoSensor turns it off, and nothing in this class turns it back on.
     */
    private boolean throwOnNoSensor = true;
    /**
     * Current session state. The loop in ConfigThread.run stops on FINISHED, and writeUnitValue
     * skips writes while it is ERROR. Most routines finish by setting IN_CONFIG.
     */
    private CONFIG_STATE configureState = CONFIG_STATE.NONE;
    /**
     * Only the first valueRead of the session uses the longer UNIT_FIRST_COMMAND_DELAY_MS wait;
     * after that, every read waits 2500 ms.
     */
    private boolean firstCommand = true;
    /**
     * Once set, it stays set, and every later doGatherMinSettings also queries the flash updater
     * version.
     */
    private boolean getFlashFwVer = false;

    /**
     * main constructor
     * @param context  Application Context
     * @param handler  Activity Handler
     * @param cs  Communication service
     * @param testMode boolean for testing mode
     * @param thisUnit XactUnit for unit
     */
    public UnitConfigureService(Context context, final Handler handler, ComService cs, boolean testMode, XactUnit thisUnit) {
        mHandler = handler;
        theUnit = thisUnit;
        unitComService = cs;
        appContext = context;
        // Queues the handshake before any caller can add tasks, so SPECIAL_INITIALIZE (test mode)
        // or INITIALIZE is always the first task the thread runs.
        if (testMode) {
            configQueue.add(CONFIGURE_TASK.SPECIAL_INITIALIZE);
        } else {
            configQueue.add(CONFIGURE_TASK.INITIALIZE);
        }
    }

    synchronized void setFirmwareToUpdate(String theFwName, String theFlashCommand){
        fwName = theFwName;
        fwFlashCommand = theFlashCommand;
    }

    /**
     * set configService to a new state/mode
     * @param state CONFIG_STATE value
     */
    public synchronized void setState(CONFIG_STATE state) {
        // The Handler gets the new state as arg1, in the form of its ordinal, so reordering
        // CONFIG_STATE changes the numbers the receiver sees. sendMessage calls this twice per
        // command (SENDING, then WAITING), so the receiver gets a steady stream of these messages.
        configureState=state;
        mHandler.obtainMessage(CONFIG_MESSAGE.STATE_CHANGE.ordinal(),state.ordinal(),-1).sendToTarget();
    }

    /**
     * get the current configService state
     * @return
     */
    synchronized CONFIG_STATE getConfigState() {
        return configureState;
    }

    void setPauseConfig(boolean setPause) {
        pauseConfig = setPause;
    }

    /**
     * polling for if the guessfill has been cancelled
     * @return
     */
    boolean isCancelRequested() {
        // The guess-fill cancel is a plain flag, not synchronized. cancelGuessFill raises it, the
        // calibration code polls it here, and guessFillCancelled lowers it once the cancel has
        // been handled.
        return cancelGuessFillFlag;
    }

    /**
     * to cancel guessfilled
     */
    void cancelGuessFill() {
        cancelGuessFillFlag = true;
    }

    /**
     * resets the guess fill cancel flag
     */
    void guessFillCancelled() {
        cancelGuessFillFlag = false;
    }

    void cancelCalClampDelay() {
        cancelCalClampDelayFlag = true;
    }

    void setGetFlashFwVer() {
        // Makes every later doGatherMinSettings also read the flash updater version.
        getFlashFwVer = true;
    }

    void cancelScan() {
        // The flag is raised before CANCEL_PROCESS is sent. sendMessage is synchronized, so when
        // another thread calls this while the config thread sits in getResponse, the write waits
        // until that wait ends. Any exception from the send is ignored.
        try {
            cancelFFSFlag = true;
            sendMessage(UnitCommands.CANCEL_PROCESS);
        } catch (Exception e) {
            // irrelevent, error
        }
    }

    synchronized void allowNoSensor(){
        // Lets settings gathering go on when the sensor reads as NOT_CONNECTED, or as a gauge
        // reader on a large tank, instead of throwing.
        throwOnNoSensor = false;
    }

    /**
     * initializing ConfigService and starting a thread
     */
    public synchronized void initialize() {
        // Starts the worker loop. The task queued by the constructor is already waiting, so the
        // handshake is the thread's first task.
        mConfigThread = new ConfigThread();
        mConfigThread.start();
    }

    /**
     * stop the configService and clean up
     */
    public synchronized void stop() {
        // If the session has not reached FINISHED, closeConfig first sends the quit-setup command
        // while the link is still connected; it also sets FINISHED, which ends the run loop.
        if (getConfigState() != CONFIG_STATE.FINISHED) {
            closeConfig();
        }
        if (mConfigThread != null) {
            mConfigThread.cancel();
            mConfigThread = null;
        }
        // Nulling the buffer makes any getResponse that is running or called later return an empty
        // array instead of waiting.
        unitRawOutput = null;
        // Runs after cancel, which has already set NONE, so the Handler receives NONE again as the
        // last state change.
        setState(CONFIG_STATE.NONE);
    }

    private int getESN() throws Exception {
        int esn;
        int originalEsn = 0;
        try {
            // Discards buffered bytes so the parse sees only the reply to GET_ESN.
            unitRawOutput.clear();
            esn = UnitCommands.parseESN(valueRead(UnitCommands.GET_ESN));
            // A value at or above ESN_READ_ERROR_CUT_OFF counts as a failed read and gets one
            // retry. If the retry fails too, the message carries both values, for example (first,
            // second).
            if (esn >= UnitCommands.ESN_READ_ERROR_CUT_OFF) {
                originalEsn = esn;
                esn = UnitCommands.parseESN(valueRead(UnitCommands.GET_ESN));
                if (esn >= UnitCommands.ESN_READ_ERROR_CUT_OFF) {
                    throw new XactCommunicationException(String.format(Locale.ENGLISH, "Error Reading Unit Serial Number - Please contact Example Corp sales. Errors (%d, %d)", originalEsn, esn));
                }
            }
        } catch (XactCommunicationException e) {
            throw e; // the second bad read, with both values
        } catch (Exception e) {
            throw new XactCommunicationException("Error Reading Unit Serial Number - Please contact Example Corp sales.");
        }
        return esn;
    }

    private int getCustId(int theEsn) throws Exception {
        int theCustId = UnitCommands.parseCustID(valueRead(UnitCommands.GET_CUST));
        // checkSpecialCase may map the stored id to another one for this ESN. When it does, the
        // mapped id is written back to the unit as 2 bytes and returned, so XactUnit and the unit
        // agree.
        if (theCustId != XactUnit.checkSpecialCase(theCustId, theEsn)) {
            theCustId = XactUnit.checkSpecialCase(theCustId, theEsn);
            writeUnitValue(UnitCommands.SET_CUST, theCustId, 2);
        }
        return theCustId;
    }

    private void doInit() throws Exception {
        // Stays empty if no attempt runs, so the 5A A5 check below fails safely and does not hit a
        // null.
        byte[] unitSent = new byte[0];
        setState(CONFIG_STATE.NEGOTIATING);
        try {
            // Waits up to 1 s and then clears unitRawOutput, which drops stale bytes before the
            // handshake; an exception here is expected and ignored.
            getResponse("123", 1000, 1);
        } catch (Exception e) {
            // if an error is thrown this is expected
        }
        // Up to three INITIALIZE attempts, each waiting up to 2.5 s for a CR LF line; the loop
        // stops at the first reply that contains 5A A5.
        for (int tries = 3; tries > 0; tries--) {
            sendMessage(UnitCommands.INITIALIZE);
            unitSent = getResponse("0D 0A", 2500, 1);
            // check for xact unit 5A A5
            if (Utilities.hasSequence(unitSent, Utilities.hexToByte("5AA5"))) {
                break;
            }
        }
        // check for xact unit 5A A5
        if (Utilities.hasSequence(unitSent, Utilities.hexToByte("5AA5"))) {
            setState(CONFIG_STATE.READY);
        } else if (unitComService != null && unitComService.isAirMini) {
            // try once more after a delay
            Thread.sleep(7000);
            sendMessage(UnitCommands.INITIALIZE);
            unitSent = getResponse("0D 0A", 2500, 1);
            // check for xact unit 5A A5
            if (Utilities.hasSequence(unitSent, Utilities.hexToByte("5AA5"))) {
                setState(CONFIG_STATE.READY);
            } else {
                setState(CONFIG_STATE.NEGOTIATE_ERROR);
            }
        } else {
            setState(CONFIG_STATE.NEGOTIATE_ERROR);
        }
    }

    /**
     * Test-mode handshake. The Handler learns of the result only through the state: READY,
     * FLASH_UPDATE or NEGOTIATE_ERROR.
     */
    private void doSpecialInit() throws Exception {
        setState(CONFIG_STATE.NEGOTIATING);
        try {
            // Same stale-byte drain as doInit, with a shorter 100 ms wait.
            getResponse("123", 100, 1);
        } catch (Exception e) {
            // if an error is thrown this is expected
        }
        sendMessage(UnitCommands.TEST_MODE_INITIALIZE);
        byte[] unitSent = getResponse("0D 0A", 2500, 1);
        // If the reply holds 5A A5 41 6C, the unit is first told to quit setup without
        // commissioning, and then the test-mode initialize is sent once more; the later checks
        // look only at that second reply.
        if (Utilities.hasSequence(unitSent, "5A A5 41 6C")) {
            writeUnitValue(UnitCommands.QUIT_SETUP, UnitCommands.UNIT_DONT_SEND_COMMISSION);
            sendMessage(UnitCommands.TEST_MODE_INITIALIZE);
            unitSent = getResponse("0D 0A", 2500, 1);
        }
        // 5A 96 means ready. A reply with 3F moves to FLASH_UPDATE, which lets updateUnitFirmware
        // skip its own flash-mode entry.
        if (Utilities.hasSequence(unitSent, "5A 96")) {
            setState(CONFIG_STATE.READY);
        } else if (Utilities.hasSequence(unitSent, "3F")) {
            setState(CONFIG_STATE.FLASH_UPDATE);
        } else {
            setState(CONFIG_STATE.NEGOTIATE_ERROR);
        }
    }

    /**
     * Reads just the identity fields and the description. The ESN must come first because
     * getCustId needs it for the special-case mapping.
     */
    private void doGatherLocationSettings() throws Exception {
        theUnit.esn = getESN();
        theUnit.cust_id = getCustId(theUnit.esn);
        theUnit.description = UnitCommands.parseDescription(valueRead(UnitCommands.GET_DESCRIPTION), theUnit);
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.LOCATION_SETTINGS.ordinal());
        setState(CONFIG_STATE.IN_CONFIG);
    }

    /**
     * Short settings read used by flows that don't need tank geometry. It throws
     * UnsupportedXactUnitException before any other setting is read when the digital firmware is
     * below MIN_XACT_FIRMWARE_SUPPORTED.
     */
    private void doGatherMinSettings() throws Exception {
        theUnit.esn = getESN();
        theUnit.unitVoltage = UnitCommands.parseVoltage(valueRead(UnitCommands.GET_BATT_VOLTAGE));
        sendMessage(UnitCommands.GET_DIG_VER);
        // The version reply waits for three CR LF lines within 2.5 s, one per version line that
        // getFwVers parses into theUnit.
        UnitCommands.getFwVers(getResponse("0D 0A", 2500, 3), theUnit);
        if (theUnit.digitalFWVer < UnitConfigure.MIN_XACT_FIRMWARE_SUPPORTED) {
            throw new UnsupportedXactUnitException(appContext.getResources().getString(R.string.unitFWUnsupported));
        }
        theUnit.cust_id = getCustId(theUnit.esn);
        // A unit without SMALL_TANK is taken as LARGE, and one without GAUGE_READER as TRANSDUCER,
        // with no read for either. hasCapability runs after getFwVers, so it presumably sees the
        // versions just read.
        if (theUnit.hasCapability(XactUnit.CAPABILITY.SMALL_TANK)) {
            theUnit.tankType = UnitCommands.parseTankType(valueRead(UnitCommands.GET_TANK_TYPE));
        } else {
            theUnit.tankType = XactUnit.TANK_TYPE.LARGE;
        }
        if (theUnit.hasCapability(XactUnit.CAPABILITY.GAUGE_READER)) {
            theUnit.sensorType = UnitCommands.parseSensorType(valueRead(UnitCommands.GET_SENSOR_TYPE));
        } else {
            theUnit.sensorType = XactUnit.SENSOR_TYPE.TRANSDUCER;
        }
        theUnit.description = UnitCommands.parseDescription(valueRead(UnitCommands.GET_DESCRIPTION), theUnit);
        // check that a sensor is attached
        if ((theUnit.sensorType == XactUnit.SENSOR_TYPE.NOT_CONNECTED) || (!theUnit.tankType.isSmallType && theUnit.sensorType == XactUnit.SENSOR_TYPE.GAUGE_READER)) {
            if (throwOnNoSensor) {
                throw new NoSensorAttachedException(appContext.getResources().getString(R.string.noSensorAttached));
            }
        } else if (theUnit.sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
            // build transducer settings
            UnitCommands.parseClampDelay(valueRead(UnitCommands.GET_CLAMP_DELAY_TIMES), theUnit);
        }
        // This query waits for three CR LF lines with its own longer timeout.
        if(getFlashFwVer) {
            sendMessage(UnitCommands.GET_FLASH_UPDATER_VERS);
            theUnit.flashUtilityVersion = UnitCommands.parseFlashUtilityVer(getResponse("0D 0A", UnitCommands.UNIT_FLASH_VERS_COMMAND_TIMEOUT, 3));
        }
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.CURRENT_SETTINGS_ABR.ordinal());
        setState(CONFIG_STATE.IN_CONFIG);
    }

    /**
     * Full settings read. Its order matters: measurement units come before capacity so the
     * conversion below can use them, and tank type comes before the sensor check, which needs
     * isSmallType.
     */
    private void doGatherAllSettings() throws Exception {
        byte[] unitReceived;
        theUnit.esn = getESN();
        theUnit.unitVoltage = UnitCommands.parseVoltage(valueRead(UnitCommands.GET_BATT_VOLTAGE));
        theUnit.cust_id = getCustId(theUnit.esn);
        sendMessage(UnitCommands.GET_DIG_VER);
        UnitCommands.getFwVers(getResponse("0D 0A", 2500, 3), theUnit);
        if (theUnit.digitalFWVer < UnitConfigure.MIN_XACT_FIRMWARE_SUPPORTED) {
            throw new UnsupportedXactUnitException(appContext.getResources().getString(R.string.unitFWUnsupported));
        }
        theUnit.measUnits = UnitCommands.parseMeasurementUnits(valueRead(UnitCommands.GET_MEASUREMENT_UNITS));
        if (theUnit.hasCapability(XactUnit.CAPABILITY.SMALL_TANK)) {
            theUnit.tankType = UnitCommands.parseTankType(valueRead(UnitCommands.GET_TANK_TYPE));
        } else {
            theUnit.tankType = XactUnit.TANK_TYPE.LARGE;
        }
        if (theUnit.hasCapability(XactUnit.CAPABILITY.GAUGE_READER)) {
            theUnit.sensorType = UnitCommands.parseSensorType(valueRead(UnitCommands.GET_SENSOR_TYPE));
            // check that a sensor is attached
            if ((theUnit.sensorType == XactUnit.SENSOR_TYPE.NOT_CONNECTED) || (!theUnit.tankType.isSmallType && theUnit.sensorType == XactUnit.SENSOR_TYPE.GAUGE_READER)) {
                if (throwOnNoSensor) {
                    throw new NoSensorAttachedException(appContext.getResources().getString(R.string.noSensorAttached));
                }
            }
            if (theUnit.sensorType == XactUnit.SENSOR_TYPE.GAUGE_READER) {
                UnitCommands.parseGaugeType(valueRead(UnitCommands.GET_GAUGE_TYPE), theUnit);
                // Capacity is read in the unit's measurement units. When they are not METRIC, the
                // value is multiplied by LITERS_PER_GALLON so tankCapacityL always holds litres;
                // doProgramNewUnit divides by the same factor when writing back.
                theUnit.tankCapacityL = UnitCommands.parseCapacity(valueRead(UnitCommands.GET_TANK_CAPACITY));
                if (theUnit.measUnits != XactUnit.MEASUREMENT_UNITS.METRIC) {
                    theUnit.tankCapacityL *= UnitConfigure.LITERS_PER_GALLON;
                }
            } else {
                // gaugeMfr -1 marks that there is no gauge-reader data.
                theUnit.gaugeMfr = -1;
            }
        } else {
            theUnit.gaugeMfr = -1;
            theUnit.sensorType = XactUnit.SENSOR_TYPE.TRANSDUCER;
        }
        if (theUnit.sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
            // build transducer settings
            UnitCommands.parseClampDelay(valueRead(UnitCommands.GET_CLAMP_DELAY_TIMES), theUnit);
            theUnit.tankDiameter = UnitCommands.parseTankDiameter(valueRead(UnitCommands.GET_TANK_DIAMETER));
            theUnit.tankEndType = UnitCommands.parseTankEndType(valueRead(UnitCommands.GET_TANK_END_CAP_TYPE));
            theUnit.tankLength = UnitCommands.parseTankLength(valueRead(UnitCommands.GET_TANK_LENGTH));
            // Width is read only for tank types whose hasWidth is set, so tankWidth keeps its
            // earlier value for other types.
            if (theUnit.tankType.hasWidth) {
                theUnit.tankWidth = UnitCommands.parseTankWidth(valueRead(UnitCommands.GET_TANK_WIDTH));
            }
            theUnit.gain = UnitCommands.parseGain(valueRead(UnitCommands.GET_GAIN));
            UnitCommands.getGoodBad5(UnitCommands.parseGoodBad5(valueRead(UnitCommands.GET_GOOD5_BAD5)), theUnit);
            // For units with a broken frequency command, the frequency is taken from the first
            // entry of a second GOOD5_BAD5 read instead of from GET_FREQUENCY.
            if (theUnit.hasBrokenFrequencyCommand()) {
                theUnit.frequency = new Frequency(UnitCommands.parseGoodBad5(valueRead(UnitCommands.GET_GOOD5_BAD5))[0]);
            } else {
                theUnit.frequency = UnitCommands.parseFrequency(valueRead(UnitCommands.GET_FREQUENCY));
            }
            theUnit.transducerSN = UnitCommands.parseTransducerSerNo(valueRead(UnitCommands.GET_TRANSDUCER_SERIAL_NO));
        }
        unitReceived = valueRead(UnitCommands.GET_TIME);
        UnitCommands.parseTransmitDays(unitReceived, theUnit);
        theUnit.description = UnitCommands.parseDescription(valueRead(UnitCommands.GET_DESCRIPTION), theUnit);
        theUnit.postCommMsgs = UnitCommands.parsePostCommMsgs(valueRead(UnitCommands.GET_POST_COMM_MEASURES));
        theUnit.hoursToAvgTemp = UnitCommands.parseHoursToAvgTemp(valueRead(UnitCommands.GET_CONSEC_HOURS_TEMP));
        // The monitor type is read only for small tanks whose unit supports EVENT_MODE, and the
        // alarm thresholds only when that type is EVENT.
        if (theUnit.tankType.isSmallType && theUnit.hasCapability(XactUnit.CAPABILITY.EVENT_MODE)) {
            theUnit.smallTankMonType = UnitCommands.parseSmallTankMonitorType(valueRead(UnitCommands.GET_SMALL_TANK_MONITOR_TYPE));
            if (theUnit.smallTankMonType == XactUnit.MONITOR_TYPE.EVENT) {
                UnitCommands.parseAlarmThresholds(valueRead(UnitCommands.GET_ALARM_THRESHOLDS), theUnit);
            }
        }
        if (theUnit.hasCapability(XactUnit.CAPABILITY.CONTENTS)) {
            theUnit.tankMedium = UnitCommands.parseTankContents(valueRead(UnitCommands.GET_TANK_CONTENTS_ID), appContext);
            // The density is read only for the LPG_BY_DENSITY contents id; for other contents the
            // medium's own density stays as parseTankContents set it.
            if(theUnit.tankMedium.id == MediaPhysics.LPG_BY_DENSITY_CONTENTS_ID){
                theUnit.tankMedium.setDensity(UnitCommands.parseTankContentsDensity(valueRead(UnitCommands.GET_TANK_CONTENTS_DENSITY)));
            }
        }
        if(theUnit.hasCapability(XactUnit.CAPABILITY.EXTRA_MEASUREMENTS)){
            theUnit.extraTransmitHours = UnitCommands.parseExtraTransmitHours(valueRead(UnitCommands.GET_EXTRA_MEASURE_HOURS));
        }
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.CURRENT_SETTINGS.ordinal());
        setState(CONFIG_STATE.IN_CONFIG);
    }

    /**
     * Sends the raw GOOD5_BAD5 table and the tank type id to the Handler, rather than storing them
     * in theUnit.
     */
    private void doGatherPingSettings() throws Exception {
        Message pingSettingsMsg = mHandler.obtainMessage(CONFIG_MESSAGE.PING_SETTINGS.ordinal());
        Bundle pingSettingsBundle = new Bundle();
        pingSettingsBundle.putShortArray(GOODBAD5, UnitCommands.parseGoodBad5(valueRead(UnitCommands.GET_GOOD5_BAD5)));
        byte tankType;
        try {
            // A failed tank type read, such as on a unit without small-tank support, falls back to
            // the LARGE id, so the message is always sent.
            tankType = (byte) UnitCommands.parseTankType(valueRead(UnitCommands.GET_TANK_TYPE)).id;
        } catch (Exception e) {
            tankType = (byte) XactUnit.TANK_TYPE.LARGE.id;
        }
        pingSettingsBundle.putByte(TANK_TYPE_2, tankType);
        pingSettingsMsg.setData(pingSettingsBundle);
        mHandler.sendMessage(pingSettingsMsg);
        setState(CONFIG_STATE.IN_CONFIG);
    }

    /**
     * Writes the full new-unit setup, then tells the Handler READY_TO_CALIBRATE. Writes that fail
     * after three tries return FAILED and the sequence goes on; only writeGain, inside setGain,
     * throws on failure.
     */
    private void doProgramNewUnit() throws Exception {
        // write customer id
        if (theUnit == null) {
            setState(CONFIG_STATE.ERROR);
        } else {
            writeUnitValue(UnitCommands.SET_CUST, theUnit.cust_id, 2);
            writeUnitValue(UnitCommands.SET_MEASUREMENT_UNITS, theUnit.measUnits.id, 1);
            // The capacity goes back in the unit's own units: metric writes litres rounded to an
            // integer, and otherwise litres are divided by LITERS_PER_GALLON before rounding,
            // mirroring the read in doGatherAllSettings.
            writeUnitValue(UnitCommands.SET_TANK_CAPACITY, (int) Math.round(theUnit.measUnits == XactUnit.MEASUREMENT_UNITS.METRIC ? theUnit.tankCapacityL : (theUnit.tankCapacityL / UnitConfigure.LITERS_PER_GALLON.doubleValue())), 4);
            writeUnitValue(UnitCommands.SET_VIRTUAL_REPORT_PERIOD, 6, 1);
            writeUnitValue(UnitCommands.SET_REPORT_PERIOD, UnitCommands.UNIT_REPORT_PERIOD_HOURLY, 1);
            // Only the first byte of the current value is compared; if it differs from the
            // default, the whole default array is written.
            if (theUnit.postCommMsgs != XactUnit.DEFAULT_POST_COMMISSION_MESSAGES[0]) {
                writeUnitValue(UnitCommands.SET_POST_COMM_MEASURES, XactUnit.DEFAULT_POST_COMMISSION_MESSAGES);
            }
            writeUnitValue(UnitCommands.SET_DESCRIPTION, UnitCommands.getDescriptionBytes(theUnit));
            if (theUnit.hasCapability(XactUnit.CAPABILITY.DST_SUPPORT)) {
                writeUnitValue(UnitCommands.SET_DST_PARAMETERS, theUnit.dstParams);
            }
            writeUnitValue(UnitCommands.SET_TIME, UnitCommands.generateUnitDateTime(theUnit));
            if(theUnit.hasCapability(XactUnit.CAPABILITY.TIME_ZONE)) {
                // Zones that TzDbHelper cannot map, where the lookup returns -1, are logged to
                // Firebase Analytics with the zone id. The write below still sends the lookup
                // result, and a -1 becomes the single byte FF through the low-byte truncation in
                // writeUnitValue.
                if(TzDbHelper.getTimeZoneID(TimeZone.getDefault().getID()) == -1) {
                    Bundle tzBundle = new Bundle();
                    tzBundle.putString("TZ", TimeZone.getDefault().getID());
                    FirebaseAnalytics.getInstance(appContext).logEvent("Unmapped_Time_Zone",tzBundle);
                }
                writeUnitValue(UnitCommands.SET_TIME_ZONE_ID,TzDbHelper.getTimeZoneID(TimeZone.getDefault().getID()),1);
            }
            // Units with MEASUREMENT_TIME_COMMAND get minute-level transmit times, after
            // setTransmitMinute fills them in. Other units get the older hour-based alarm times.
            if (theUnit.hasCapability(XactUnit.CAPABILITY.MEASUREMENT_TIME_COMMAND)) {
                theUnit.setTransmitMinute();
                writeUnitValue(UnitCommands.SET_TRANSMIT_ALARM_TIME_MINUTE, UnitCommands.generateUnitAlarmTimesMinute(theUnit));
            } else {
                writeUnitValue(UnitCommands.SET_TRANSMIT_ALARM_TIME, UnitCommands.generateUnitAlarmTimes(theUnit));
            }
            if (theUnit.hasCapability(XactUnit.CAPABILITY.EXTRA_MEASUREMENTS)) {
                // Any value of zero or less is sent as 0, so a negative hour count never reaches
                // the 3-byte field.
                if (theUnit.extraTransmitHours > 0) {
                    writeUnitValue(UnitCommands.SET_EXTRA_MEASURE_HOURS, theUnit.extraTransmitHours, 3);
                } else {
                    writeUnitValue(UnitCommands.SET_EXTRA_MEASURE_HOURS, 0, 3);
                }
            }
            // Tank type and monitor type are written only for small types; for large tanks the
            // unit keeps what it already holds.
            if (theUnit.tankType.isSmallType) {
                writeUnitValue(UnitCommands.SET_TANK_TYPE, theUnit.tankType.id, 1);
                writeUnitValue(UnitCommands.SET_SMALL_TANK_TYPE, theUnit.smallTankMonType.id, 1);
            }
            if(theUnit.sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER){
                writeUnitValue(UnitCommands.SET_TANK_DIAMETER, theUnit.tankDiameter, 2);
                writeUnitValue(UnitCommands.SET_TANK_LENGTH, theUnit.tankLength, 2);
                if (theUnit.tankType.hasWidth){
                    writeUnitValue(UnitCommands.SET_TANK_WIDTH, theUnit.tankWidth, 2);
                }
                writeUnitValue(UnitCommands.SET_END_CAP_TYPE, theUnit.tankEndType.id, 1);
                if(theUnit.smallTankMonType == XactUnit.MONITOR_TYPE.EVENT){
                    // Adding 0.5 before the ceiling always pushes the threshold at least one step
                    // above plain rounding: if diameter times the ratio is 10.2, then 10.7 gives
                    // 11; if it is 10.6, then 11.1 gives 12.
                    short refillThreshold = (short)Math.ceil((theUnit.tankDiameter * XactUnit.REFILL_TANK_EVENT_THRESHOLD_RATIO) + 0.5);
                    theUnit.refillEventHeightChange = refillThreshold;
                    writeUnitValue(UnitCommands.SET_ALARM_THRESHOLDS,UnitCommands.generateEventsValues(theUnit));
                }
                // Gain, burst width and clamp/delay are written before the ping below, so the
                // temperature reading is taken with these settings.
                setGain(theUnit.gain);
                theUnit.burstWidth = theUnit.minBurstWidth;
                writeUnitValue(UnitCommands.SET_BURST_WIDTH, theUnit.burstWidth, 1);
                setClampAndDelay(theUnit.clampTime,theUnit.delayTime);
                int tempTempValue = UnitCommands.pingTankForTemp(TransducerFunctions.pingTank(this));
                theUnit.currentTemperatureC = UnitCommands.getTempFromInt(tempTempValue);
                // Readings at or below -1.0 or at or above 38.0 are replaced with -128.0; for
                // example 38.0 becomes -128.0, while 37.9 is kept.
                if(theUnit.currentTemperatureC <= -1.0 || theUnit.currentTemperatureC >= 38.0) {
                    theUnit.currentTemperatureC = -128.0;
                }
            } else {
                writeUnitValue(UnitCommands.SET_GAUGE_TYPE,UnitCommands.generateGaugeVals(theUnit));
                if(theUnit.smallTankMonType == XactUnit.MONITOR_TYPE.EVENT){
                    writeUnitValue(UnitCommands.SET_ALARM_THRESHOLDS,UnitCommands.generateEventsValues(theUnit));
                }
            }
            writeUnitValue(UnitCommands.SET_LATITUDE_LONGITUDE, UnitCommands.generateLatLong(theUnit));
            // The channel carries its own command, sent with no value bytes.
            writeUnitValue(theUnit.channel.command,null);
            // set tank medium
            if( theUnit.hasCapability(XactUnit.CAPABILITY.CONTENTS)) {
                writeUnitValue(UnitCommands.SET_TANK_CONTENTS_ID, theUnit.tankMedium.id, 1);
                if(theUnit.tankMedium.id == MediaPhysics.LPG_BY_DENSITY_CONTENTS_ID){
                    writeUnitValue(UnitCommands.SET_TANK_CONTENTS_DENSITY, theUnit.tankMedium.densityForUnit(), 1);
                }
                writeUnitValue(UnitCommands.SET_SPEED_COEFFICIENTS, theUnit.tankMedium.speedForUnit());
            }
            // valuesWritten lets closeConfig send the commission flag when mustReCommission is
            // also set.
            theUnit.valuesWritten = true;
            mHandler.sendEmptyMessage(CONFIG_MESSAGE.READY_TO_CALIBRATE.ordinal());
            setState(CONFIG_STATE.IN_CONFIG);
        }
    }

    /**
     * After a battery change: DST parameters come first when supported, then the clock, the time
     * zone if supported, and finally the battery-change notice.
     */
    private void doReplaceBattery() throws Exception {
        // set daylight savings time parameters
        if (theUnit.hasCapability(XactUnit.CAPABILITY.DST_SUPPORT)) {
            writeUnitValue(UnitCommands.SET_DST_PARAMETERS, theUnit.dstParams);
        }
        writeUnitValue(UnitCommands.SET_TIME, UnitCommands.generateUnitDateTime(theUnit));
        if(theUnit.hasCapability(XactUnit.CAPABILITY.TIME_ZONE)) {
            writeUnitValue(UnitCommands.SET_TIME_ZONE_ID,TzDbHelper.getTimeZoneID(TimeZone.getDefault().getID()),1);
        }
        writeUnitValue(UnitCommands.SEND_BATT_CHANGE, null);
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.BATTERY_CHANGE_COMPLETE.ordinal());
        setState(CONFIG_STATE.IN_CONFIG);
    }

    /**
     * Writes the current gain, and throws if the unit does not confirm it. Transducer power is
     * then switched on for units that support it, and the calibration runs. The power stays on,
     * since doVerifyCalibration is the step that switches it off.
     */
    private void doCalibrateTransducer() throws Exception {
        writeGain();
        if(theUnit.hasCapability(XactUnit.CAPABILITY.TRANSDUCER_POWER)){
            writeUnitValue(UnitCommands.SET_TRANSDUCER_POWER,1, 1);
        }
        TransducerFunctions.unitCalibration(theUnit, this);
        setState(CONFIG_STATE.IN_CONFIG);
    }

    /**
     * Verification runs first, and only then is transducer power switched off (0), ending the
     * powered period that doCalibrateTransducer began.
     */
    private void doVerifyCalibration() throws Exception {
        TransducerFunctions.verifyCalibration(this, theUnit);
        if(theUnit.hasCapability(XactUnit.CAPABILITY.TRANSDUCER_POWER)){
            writeUnitValue(UnitCommands.SET_TRANSDUCER_POWER,0, 1);
        }
        setState(CONFIG_STATE.IN_CONFIG);
    }

    /**
     * Transducer power is on only for the fill-level search, on units that support it, and is
     * switched off afterwards.
     */
    private void doDetermineTankLevel() throws Exception {
        if(theUnit.hasCapability(XactUnit.CAPABILITY.TRANSDUCER_POWER)){
            writeUnitValue(UnitCommands.SET_TRANSDUCER_POWER,1, 1);
        }
        TransducerFunctions.determineTankFillLevel(this,theUnit);
        if(theUnit.hasCapability(XactUnit.CAPABILITY.TRANSDUCER_POWER)){
            writeUnitValue(UnitCommands.SET_TRANSDUCER_POWER,0, 1);
        }
        setState(CONFIG_STATE.IN_CONFIG);
    }

    private void doTransducerMeasurement() throws Exception {
        Message xducerResultMsg = mHandler.obtainMessage(CONFIG_MESSAGE.TANK_MEASUREMENT.ordinal());
        Bundle xducerResultBundle = new Bundle();
        // A single ping supplies both the temperature and the time-of-flight values, so the two
        // come from the same measurement.
        byte[] pingResults = TransducerFunctions.pingTank(this);
        xducerResultBundle.putInt(MEASURED_TEMPERATURE, UnitCommands.pingTankForTemp(pingResults));
        xducerResultBundle.putInt(MEASUREMENT_TOF, UnitCommands.pingForTOF(pingResults));
        xducerResultMsg.setData(xducerResultBundle);
        mHandler.sendMessage(xducerResultMsg);
        setState(CONFIG_STATE.IN_CONFIG);
    }

    private void doGaugeReaderMeasurement() throws Exception {
        byte[] hallVoltageBytes;
        Message gaugeVoltageMsg = mHandler.obtainMessage(CONFIG_MESSAGE.TANK_MEASUREMENT.ordinal());
        Bundle gaugeVoltageBundle = new Bundle();
        try {
            // Any failure of the read, including one thrown by the send, is reported under one
            // gauge-read message.
            hallVoltageBytes = valueRead(UnitCommands.READ_HALL_VOLTAGE);
        } catch (Exception e) {
            throw new XactCommunicationException("Unable to read gauge");
        }
        gaugeVoltageBundle.putInt(MEASUREMENT_HALL_VOLTAGE, UnitCommands.parseHallVoltage(hallVoltageBytes));
        gaugeVoltageMsg.setData(gaugeVoltageBundle);
        mHandler.sendMessage(gaugeVoltageMsg);
        setState(CONFIG_STATE.IN_CONFIG);
    }

    /**
     * Here the time zone is written before the clock, unlike doReplaceBattery, which sets the
     * clock first.
     */
    private void doSetDateTime() throws Exception {
        if (theUnit.hasCapability(XactUnit.CAPABILITY.DST_SUPPORT)) {
            writeUnitValue(UnitCommands.SET_DST_PARAMETERS, theUnit.dstParams);
        }
        if(theUnit.hasCapability(XactUnit.CAPABILITY.TIME_ZONE)) {
            writeUnitValue(UnitCommands.SET_TIME_ZONE_ID,TzDbHelper.getTimeZoneID(TimeZone.getDefault().getID()),1);
        }
        writeUnitValue(UnitCommands.SET_TIME, UnitCommands.generateUnitDateTime(theUnit));
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.SIMPLE_SET_COMPLETE.ordinal());
        setState(CONFIG_STATE.IN_CONFIG);
    }

    /**
     * The only routine that asks the unit to commission. Setting FINISHED ends the run loop after
     * this task, and PROCESS_COMPLETE is sent after that state change.
     */
    private void doCommission() throws XactCommunicationException {
        try {
            writeUnitValue(UnitCommands.QUIT_SETUP, UnitCommands.UNIT_SEND_COMMISSION);
        } catch (Exception e) {
            throw new XactCommunicationException("Unable to set unit commission flag");
        }
        setState(CONFIG_STATE.FINISHED);
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.PROCESS_COMPLETE.ordinal());
    }

    /**
     * Marks valuesWritten even when the write returns FAILED, since the result is not checked.
     */
    private void doSaveGaugeSettings() throws XactCommunicationException {
        writeUnitValue(UnitCommands.SET_GAUGE_TYPE, UnitCommands.generateGaugeVals(theUnit));
        theUnit.valuesWritten = true;
        setState(CONFIG_STATE.IN_CONFIG);
    }

    /**
     * Tries the test gain and frequency, counts good pings against a target time of flight, and
     * then restores the saved gain and frequency.
     */
    private void doTestPing() throws Exception {
        byte[] unitSent;
        Message testPingMsg = mHandler.obtainMessage(CONFIG_MESSAGE.TEST_PING_RESULT.ordinal());
        Bundle testPingBundle = new Bundle();
        writeUnitValue(UnitCommands.SET_GAIN, theUnit.testGain, 1);
        writeUnitValue(UnitCommands.SET_FREQUENCY, theUnit.testFreq.frequency, 2);
        // A stored calibration TOF is used as the target unless it is -1 or 0. Otherwise one ping
        // sets the target and also refreshes the current temperature.
        if (theUnit.calibrationResultTOF != -1 && theUnit.calibrationResultTOF != 0) {
            theUnit.testTargetTOF = theUnit.calibrationResultTOF;
        } else {
            unitSent = TransducerFunctions.pingTank(this);
            theUnit.testTargetTOF = UnitCommands.pingForTOF(unitSent);
            theUnit.currentTemperatureC = UnitCommands.getTempFromInt(UnitCommands.pingTankForTemp(unitSent));
        }
        int goodPingCount = 0;
        // Five pings are summed. The result reports 40 tries and passes only if those five pings
        // add up to exactly 40 good results and the target TOF is positive.
        for (int i = 0; i < 5; i++) {
            goodPingCount += UnitCommands.goodPings(TransducerFunctions.pingTank(this), theUnit.testTargetTOF);
        }
        // reset gain
        writeGain();
        // reset frequency
        writeUnitValue(UnitCommands.SET_FREQUENCY, theUnit.frequency.frequency, 2);
        testPingBundle.putInt(TEST_NUM_GOOD, goodPingCount);
        testPingBundle.putInt(TEST_NUM_TRIES, 40);
        testPingBundle.putBoolean(TEST_RESULT_PASS, (goodPingCount == 40 && theUnit.testTargetTOF > 0 ? true : false));
        testPingMsg.setData(testPingBundle);
        mHandler.sendMessage(testPingMsg);
        setState(CONFIG_STATE.IN_CONFIG);
    }

    private void doSaveGoodBad5() throws XactCommunicationException {
        writeUnitValue(UnitCommands.SET_GOOD5_BAD5, UnitCommands.generateGoodBad5(theUnit));
        // The first good frequency is written only if it lies within the transducer's min..max
        // range; otherwise the unit keeps its current frequency.
        if ((theUnit.good5.get(0).frequency >= theUnit.minTransducerFrequency) && (theUnit.good5.get(0).frequency <= theUnit.maxTransducerFrequency)) {
            writeUnitValue(UnitCommands.SET_FREQUENCY, theUnit.good5.get(0).frequency, 2);
        }
        // Test gain is raised to at least MIN_UNIT_SAVED_GAIN, and setGain then stores it as the
        // unit's gain. A test gain below the minimum is saved as the minimum.
        if (theUnit.testGain < XactUnit.MIN_UNIT_SAVED_GAIN) {
            theUnit.testGain = XactUnit.MIN_UNIT_SAVED_GAIN;
        }
        setGain(theUnit.testGain);
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.SIMPLE_SET_COMPLETE.ordinal());
        setState(CONFIG_STATE.IN_CONFIG);
    }

    private void doSaveClampDelay() throws XactCommunicationException {
        setClampAndDelay(theUnit.clampTime, theUnit.delayTime);
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.SIMPLE_SET_COMPLETE.ordinal());
        setState(CONFIG_STATE.IN_CONFIG);
    }

    private void doSaveHoursToAvgTemp() throws XactCommunicationException {
        writeUnitValue(UnitCommands.SET_CONSEC_HOURS_TEMP, theUnit.hoursToAvgTemp, 1);
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.SIMPLE_SET_COMPLETE.ordinal());
        setState(CONFIG_STATE.IN_CONFIG);
    }

    private void doSaveUnitGain() throws XactCommunicationException {
        writeGain();
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.SIMPLE_SET_COMPLETE.ordinal());
        setState(CONFIG_STATE.IN_CONFIG);
    }

    /**
     * The test gain is written before the search starts, but the saved gain is not restored here.
     */
    private void doFFS() throws Exception {
        writeUnitValue(UnitCommands.SET_GAIN, theUnit.testGain,1);
        sendMessage(UnitCommands.FINE_FREQ_SEARCH);
        // Cleared after the search command is sent and before TransducerFunctions.doFFS reads
        // progress, so a cancel from cancelScan applies to this search.
        cancelFFSFlag = false;
        TransducerFunctions.doFFS(this);
        setState(CONFIG_STATE.IN_CONFIG);
    }

    /**
     * Called during the fine-frequency search to pass raw unit output to the Handler under
     * FFS_PROGRESS.
     */
    void sendFFSProgress(byte[] unitOutBytes) {
        Message msg = mHandler.obtainMessage(CONFIG_MESSAGE.FFS_PROGRESS.ordinal());
        Bundle bundle = new Bundle();
        bundle.putByteArray(FFS_PROGRESS, unitOutBytes);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    void sendFFSComplete() {
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.FFS_COMPLETE.ordinal());
    }

    private void doSetLocationSettings() throws XactCommunicationException {
        writeUnitValue(UnitCommands.SET_LATITUDE_LONGITUDE, UnitCommands.generateLatLong(theUnit));
        writeUnitValue(theUnit.channel.command,null);
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.SIMPLE_SET_COMPLETE.ordinal());
        setState(CONFIG_STATE.IN_CONFIG);
    }

    /**
     * Units without CONTENTS support write nothing, but the Handler still gets
     * SIMPLE_SET_COMPLETE.
     */
    private void doSaveTankContents() throws XactCommunicationException {
        // set tank medium
        if( theUnit.hasCapability(XactUnit.CAPABILITY.CONTENTS)) {
            writeUnitValue(UnitCommands.SET_TANK_CONTENTS_ID, theUnit.tankMedium.id, 1);
            if(theUnit.tankMedium.id == MediaPhysics.LPG_BY_DENSITY_CONTENTS_ID){
                writeUnitValue(UnitCommands.SET_TANK_CONTENTS_DENSITY, theUnit.tankMedium.densityForUnit(), 1);
            }
            writeUnitValue(UnitCommands.SET_SPEED_COEFFICIENTS, theUnit.tankMedium.speedForUnit());
        }
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.SIMPLE_SET_COMPLETE.ordinal());
        setState(CONFIG_STATE.IN_CONFIG);
    }

    void sendCalProgress(int calPos) {
        Message msg = mHandler.obtainMessage(CONFIG_MESSAGE.CALIBRATE_PROGRESS.ordinal());
        Bundle bundle = new Bundle();
        bundle.putInt(CALIBRATE_PROGRESS, calPos);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Both TOF values are optional. A null leaves its key out of the Bundle, and a non-null value
     * must be an Integer or the cast fails.
     */
    void sendCalPassComplete(short[] extraGood5, Frequency frequency, Object bestTOF, Object altTOF) {
        Message msg = mHandler.obtainMessage(CONFIG_MESSAGE.CALIBRATE_PASS_COMPLETE.ordinal());
        Bundle bundle = new Bundle();
        bundle.putShortArray(CALIBRATE_EXTRA_FREQ, extraGood5);
        bundle.putInt(CALIBRATE_BEST_FREQ, frequency.frequency);
        if (bestTOF != null) {
            bundle.putInt(CALIBRATE_BEST_TOF, (int) bestTOF);
        }
        if (altTOF != null) {
            bundle.putInt(CALIBRATE_ALT_TOF, (int) altTOF);
        }
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    void sendCalProgressUpdate() {
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.CALIBRATE_UPDATE.ordinal());
    }

    void sendGuessUpdate() {
        mHandler.sendEmptyMessage(CONFIG_MESSAGE.CALIBRATE_GUESS_UPDATE.ordinal());
    }

    /**
     * The Handler sees whether the run was cancelled and whether a fill TOF was found, as two
     * separate flags.
     */
    void sendGuessFillComplete(boolean cancelRequested, boolean foundTOF) {
        Message msg = mHandler.obtainMessage(CONFIG_MESSAGE.CALIBRATE_GUESS_FILL.ordinal());
        Bundle bundle = new Bundle();
        bundle.putBoolean(CALIBRATE_GUESS_CANCEL, cancelRequested);
        bundle.putBoolean(CALIBRATE_GUESSED_FILL, foundTOF);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Reports the pass/fail code together with the good and total counts used to reach it.
     */
    void sendVerificationComplete(int verificationPassed, int numGood, int total) {
        Message msgVerified = mHandler.obtainMessage(CONFIG_MESSAGE.CALIBRATE_VERIFIED.ordinal());
        Bundle bundleVerified = new Bundle();
        bundleVerified.putInt(CALIBRATE_VALID_RESULT, verificationPassed);
        bundleVerified.putInt(CALIBRATE_VALIDATE_GOOD, numGood);
        bundleVerified.putInt(CALIBRATE_VALIDATE_TOTAL, total);
        msgVerified.setData(bundleVerified);
        mHandler.sendMessage(msgVerified);
    }

    /**
     * Quits setup without waiting for an echo. The commission flag is sent only when the unit
     * needs recommissioning and this session wrote values; a null unit or any other case sends the
     * don't-commission flag.
     */
    private void closeConfig() {
        if (unitComService != null && unitComService.getConnectionState() == ComService.CONNECTION_STATE.CONNECTED) {
            // The buffer holds exactly two bytes, so QUIT_SETUP and each flag constant must be one
            // byte each or put overflows.
            ByteBuffer bb = ByteBuffer.allocate(2);
            byte[] command = new byte[2];
            bb.put(UnitCommands.QUIT_SETUP);
            if (theUnit != null) {
                if (theUnit.mustReCommission && theUnit.valuesWritten) {
                    bb.put(UnitCommands.UNIT_SEND_COMMISSION);
                } else {
                    bb.put(UnitCommands.UNIT_DONT_SEND_COMMISSION);
                }
            } else {
                bb.put(UnitCommands.UNIT_DONT_SEND_COMMISSION);
            }
            bb.flip();
            bb.get(command);
            // A failed send is ignored; the state still becomes FINISHED, which ends the run loop.
            try {
                sendMessage(command);
            } catch (Exception e) {
                ;
            }
        }
        setState(CONFIG_STATE.FINISHED);
    }

    /**
     * waits until the response sequence has been received the requested number of times or the wait times out
     * @param response hex string of the sequence to wait for
     * @param msWait milliseconds to wait before timeout
     * @param responses number of occurrences of the sequence to wait for
     * @return bytes received from the unit
     */
    synchronized byte[] getResponse(String response, int msWait, int responses) {
        Long startWait = SystemClock.uptimeMillis();
        byte[] wholeResponse = new byte[0];
        int tmpCount = 0;
        ByteBuffer tempBuff;
        // Spaces are stripped, so "0D 0A" and "0D0A" give the same two-byte pattern.
        byte[] responseRaw = Utilities.hexToByte(response.replace(" ", ""));
        while (unitRawOutput != null) {
            // Searches a duplicate so the count does not move the real buffer's position, which is
            // where new bytes are being added.
            tmpCount = Utilities.countOccurrences(unitRawOutput.duplicate(), responseRaw);
            if (tmpCount >= responses) {
                // Flipping the duplicate sets its limit to the bytes written so far, so
                // wholeResponse is exactly the buffered data. Clearing the original resets it for
                // the next command.
                tempBuff = unitRawOutput.duplicate();
                unitRawOutput.clear();
                tempBuff.flip();
                wholeResponse = new byte[tempBuff.limit()];
                tempBuff.get(wholeResponse);
                break;
            }
            // After a timeout, a partial or empty reply is returned the same way; callers must
            // check its content themselves.
            if (SystemClock.uptimeMillis() - startWait < msWait) {
                continue;
            } else {
                tempBuff = unitRawOutput.duplicate();
                unitRawOutput.clear();
                tempBuff.flip();
                wholeResponse = new byte[tempBuff.limit()];
                tempBuff.get(wholeResponse);
                break;
            }
        }
        return wholeResponse;
    }

    /**
     * sends command to unit to request responses
     * @param command byte[] command to write to unit
     */
    synchronized void sendMessage(byte[] command) {
        byte[] sendBuff = new byte[command.length + UnitCommands.COMMAND_COMPLETE.length];
        if (unitComService != null && unitComService.getConnectionState() == ComService.CONNECTION_STATE.CONNECTED) {
            setState(CONFIG_STATE.SENDING);
            if (command.length > 0) {
                System.arraycopy(command, 0, sendBuff, 0, command.length);
                System.arraycopy(UnitCommands.COMMAND_COMPLETE, 0, sendBuff, command.length, UnitCommands.COMMAND_COMPLETE.length);
                unitComService.write(sendBuff);
            }
            setState(CONFIG_STATE.WAITING);
        } else if (mConfigThread != null) {
            mConfigThread.cancel();
        }
    }

    /**
     * using sendMessage to receive response from the unit
     * @param command request byte[] command to send to the unit
     * @return byte[] command received from the unit
     */
    synchronized byte[] valueRead(byte[] command) {
        ByteBuffer bb;
        byte[] tempResponse = null;
        String response = "0D 0A";
        int msWait = 2500;
        int tries = 2;
        int responses = 1;
        for (int i = 0; i < tries; i++) {
            sendMessage(command);
            if (firstCommand) {
                tempResponse = getResponse(response, UnitCommands.UNIT_FIRST_COMMAND_DELAY_MS, responses);
                firstCommand = false;
            } else {
                tempResponse = getResponse(response, msWait, responses);
            }
            bb = ByteBuffer.wrap(tempResponse);
            bb.position(0);
            if (tempResponse.length == 0 || bb.get() != command[0]) {
                continue;
            }
            break;
        }
        setState(CONFIG_STATE.IN_CONFIG);
        return tempResponse;
    }

    /**
     * writes a numeric value to the unit as its lowest numBytes bytes, big-endian
     * @param unitCommand byte[] command to send to the unit
     * @param value write value
     * @param numBytes # of bytes
     * @return if the write succeeded, failed or was skipped
     * @throws XactCommunicationException custom Exception
     */
    synchronized UNIT_WRITE_RESULT writeUnitValue(byte[] unitCommand, long value, int numBytes) throws XactCommunicationException {
        // The value is written as 8 big-endian bytes and only the last numBytes are kept. For
        // example, 4660 with numBytes 2 gives 12 34; 70000 (0x11170) with 2 bytes keeps 11 70,
        // which reads back as 4464; -1 with 1 byte gives FF.
        ByteBuffer bb = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        byte[] bytesVal = new byte[numBytes];
        bb.putLong(value);
        bb.flip();
        // Skips the high bytes. When numBytes is over 8 the loop skips nothing, and the get below
        // throws BufferUnderflowException.
        for (int i = 0; i < bb.limit() - numBytes; i++) {
            bb.get();
        }
        bb.get(bytesVal);
        return writeUnitValue(unitCommand, bytesVal);
    }

    /**
     * writes raw bytes to the unit and checks the echoed response
     * @param unitCommand byte[] command to send to the unit
     * @param value write value
     * @return if the write succeeded, failed or was skipped
     * @throws XactCommunicationException custom Exception
     */
    synchronized UNIT_WRITE_RESULT writeUnitValue(byte[] unitCommand, byte[] value) throws XactCommunicationException {
        UNIT_WRITE_RESULT result = UNIT_WRITE_RESULT.FAILED;
        final int valueLen;
        if (configureState == CONFIG_STATE.ERROR) {
            return UNIT_WRITE_RESULT.SKIPPED;
        }
        if (value == null) {
            valueLen = 0;
        } else {
            valueLen = value.length;
        }
        // Room for the command, an optional ACK byte, the value and CR LF.
        ByteBuffer desiredResponse = ByteBuffer.allocate(unitCommand.length + valueLen + 3);
        byte[] matchTo, sendValue;
        int tries = 3;
        int msWait = 2500;
        sendValue = new byte[unitCommand.length + valueLen];
        desiredResponse.put(unitCommand);
        // These checks compare array identity, so only the UnitCommands constants themselves get
        // the ACK byte in the expected echo; a copy with equal content would not.
        if (unitCommand == UnitCommands.SET_BURST_WIDTH ||	unitCommand == UnitCommands.SET_FREQUENCY
                || unitCommand == UnitCommands.SET_GAIN || unitCommand == UnitCommands.SET_GAIN_INDEXES
                || unitCommand == UnitCommands.SET_CLAMP_DELAY_TIMES) {
            // acknowledge byte
            desiredResponse.put(UnitCommands.ACK);
        }
        if (value != null) {
            desiredResponse.put(value);
        }
        // CR LF
        desiredResponse.put((byte) 13);
        desiredResponse.put((byte) 10);
        // The expected echo is command, then ACK if any, then value, then CR LF, with nothing
        // else; extra buffered bytes make the comparison fail.
        matchTo = new byte[desiredResponse.position()];
        desiredResponse.flip();
        desiredResponse.get(matchTo);
        System.arraycopy(unitCommand, 0, sendValue, 0, unitCommand.length);
        if (valueLen != 0) {
            System.arraycopy(value, 0, sendValue, unitCommand.length, valueLen);
        }
        for (int i = 0; i < tries; i++) {
            try {
                byte[] tempResponse;
                sendMessage(sendValue);
                tempResponse = getResponse("0D 0A", msWait, 1);
                if (Arrays.equals(tempResponse, matchTo)) {
                    return UNIT_WRITE_RESULT.SUCCESS;
                }
            } catch (Exception e) {
                throw new XactCommunicationException("Error writing unit value");
            }
        }
        return result;
    }

    void setClampAndDelay(int clamp, int delay) throws XactCommunicationException {
        // Both values are stored in theUnit first, then clamped there, and what is written is the
        // clamped result.
        theUnit.clampTime = clamp;
        theUnit.delayTime = delay;
        // Clamp time is kept in minClampTime..5000 and delay time in minDelayTime..200; for
        // example 6000 becomes 5000 and a delay of 250 becomes 200. The upper limits are applied
        // last, so they win if a minimum is set higher.
        if (theUnit.clampTime < theUnit.minClampTime) {
            theUnit.clampTime = theUnit.minClampTime;
        }
        // maximum clamp time
        if (theUnit.clampTime > 5000) {
            theUnit.clampTime = 5000;
        }
        if (theUnit.delayTime < theUnit.minDelayTime) {
            theUnit.delayTime = theUnit.minDelayTime;
        }
        // maximum delay time
        if (theUnit.delayTime > 200) {
            theUnit.delayTime = 200;
        }
        writeUnitValue(UnitCommands.SET_CLAMP_DELAY_TIMES,UnitCommands.generateClampDelay(theUnit));
    }

    /**
     * Stores the new gain in theUnit before writing, so theUnit keeps the new value even if the
     * write then throws.
     */
    public synchronized void setGain(int newGain) throws XactCommunicationException {
        theUnit.gain = newGain;
        writeGain();
    }

    private synchronized void writeGain() throws XactCommunicationException {
        // Anything but SUCCESS throws, including SKIPPED in ERROR state, so the caller's task goes
        // to the error path in the run loop.
        if (writeUnitValue(UnitCommands.SET_GAIN, theUnit.gain, 1) != UNIT_WRITE_RESULT.SUCCESS) {
            throw new XactCommunicationException("Lost Communication with Sensor (set gain)");
        }
    }

    /**
     * Handler message codes, sent as ordinal values; the order of the constants is part of the
     * contract with the message receiver.
     */
    enum CONFIG_MESSAGE {
        STATE_CHANGE, CURRENT_SETTINGS, READY_TO_CALIBRATE, CALIBRATE_PROGRESS, CALIBRATE_PASS_COMPLETE,
        CALIBRATE_VERIFIED, CALIBRATE_GUESS_FILL, CALIBRATE_GUESS_UPDATE, CALIBRATE_UPDATE, CURRENT_SETTINGS_ABR,
        BATTERY_CHANGE_COMPLETE, TANK_MEASUREMENT, SIMPLE_SET_COMPLETE, PROCESS_COMPLETE,
        TEST_PING_RESULT, ERROR, PING_SETTINGS, SIMPLE_SET_FAILURE,
        LOCATION_SETTINGS, FLASH_PROGRESS, FFS_PROGRESS, FFS_COMPLETE
    }

    /**
     * Also sent to the Handler by ordinal through setState, so new constants should go at the end.
     */
    enum CONFIG_STATE {
        NONE, NEGOTIATING, READY, SENDING, WAITING, ERROR, IN_CONFIG, IN_CALIBRATION, FINISHED, NEGOTIATE_ERROR, FLASH_UPDATE
    }

    /**
     * Each constant has a case in ConfigThread.run; a constant without one would be taken off the
     * queue and silently skipped.
     */
    enum CONFIGURE_TASK {
        INITIALIZE, GATHER_SETTINGS, SET_DATETIME, PROGRAM_NEW_UNIT, CALIBRATE_TRANSDUCER,
        VERIFY_CALIBRATION, DETERMINE_TANK_LEVEL, GATHER_MIN_SETTINGS, REPLACE_BATTERY,
        TAKE_XDUCER_MEASUREMENT, COMMISSION, DISCONNECT, TAKE_GAUGE_MEASUREMENT,
        SAVE_GAUGE_SETTINGS, TEST_PING, SAVE_GOOD_BAD_5, GATHER_PING_SETTINGS, UPDATE_FIRMWARE,
        SPECIAL_INITIALIZE, GATHER_LOCATION_SETTINGS, SET_LOCATION_SETTINGS, SAVE_CLAMP_DELAY, DO_FFS,
        SAVE_NEW_UNIT_GAIN, SAVE_TANK_CONTENTS, SAVE_HOURS_TO_AVG_TEMP
    }

    /**
     * SKIPPED is returned only when the state is ERROR at the time of the write.
     */
    private enum UNIT_WRITE_RESULT {
        SUCCESS, FAILED, SKIPPED
    }

    /**
     * Custom Exceptions to the class for unit Communication Issues
     */
    @SuppressWarnings("all")
    static class XactCommunicationException extends Exception {
        XactCommunicationException(String message) {
            super(message);
        }
    }

    @SuppressWarnings("all")
    private class NoSensorAttachedException extends Exception {
        NoSensorAttachedException(String message) {
            super(message);
        }
    }

    @SuppressWarnings("all")
    private class UnsupportedXactUnitException extends Exception {
        UnsupportedXactUnitException(String message) {
            super(message);
        }
    }

    /**
     * Single worker that runs queued tasks one at a time, so unit exchanges never overlap. It
     * checks the queue about every 100 ms and exits after FINISHED or cancel.
     */
    private class ConfigThread extends Thread {
        /** Set by cancel; stop() leaves the state at NONE, so the loop also ends on this. */
        private volatile boolean cancelled = false;

        ConfigThread() {
        }

        public void run() {
            String errString;
            CONFIGURE_TASK configTask;
            // The loop ends when the state is FINISHED, set by doCommission or closeConfig, or
            // when cancel is called; ERROR and NONE keep it polling.
            while (configureState != CONFIG_STATE.FINISHED && !cancelled) {
                try {
                    // poll does not block; an empty queue just leads to the 100 ms sleep below.
                    configTask = configQueue.poll();
                    if (configTask != null) {
                        switch (configTask) {
                            case INITIALIZE:
                                doInit();
                                break;
                            case SPECIAL_INITIALIZE:
                                doSpecialInit();
                                break;
                            case GATHER_LOCATION_SETTINGS:
                                doGatherLocationSettings();
                                break;
                            case GATHER_MIN_SETTINGS:
                                doGatherMinSettings();
                                break;
                            case GATHER_SETTINGS:
                                doGatherAllSettings();
                                break;
                            case GATHER_PING_SETTINGS:
                                doGatherPingSettings();
                                break;
                            case PROGRAM_NEW_UNIT:
                                doProgramNewUnit();
                                break;
                            case REPLACE_BATTERY:
                                doReplaceBattery();
                                break;
                            case CALIBRATE_TRANSDUCER:
                                doCalibrateTransducer();
                                break;
                            case VERIFY_CALIBRATION:
                                doVerifyCalibration();
                                break;
                            case DETERMINE_TANK_LEVEL:
                                doDetermineTankLevel();
                                break;
                            case TAKE_XDUCER_MEASUREMENT:
                                doTransducerMeasurement();
                                break;
                            case TAKE_GAUGE_MEASUREMENT:
                                doGaugeReaderMeasurement();
                                break;
                            case SET_DATETIME:
                                doSetDateTime();
                                break;
                            case COMMISSION:
                                doCommission();
                                break;
                            case DISCONNECT:
                                if (configureState != CONFIG_STATE.FINISHED) {
                                    closeConfig();
                                }
                                break;
                            case SAVE_GAUGE_SETTINGS:
                                doSaveGaugeSettings();
                                break;
                            case TEST_PING:
                                doTestPing();
                                break;
                            case SAVE_GOOD_BAD_5:
                                doSaveGoodBad5();
                                break;
                            case SAVE_CLAMP_DELAY:
                                doSaveClampDelay();
                                break;
                            case SAVE_HOURS_TO_AVG_TEMP:
                                doSaveHoursToAvgTemp();
                                break;
                            case SAVE_NEW_UNIT_GAIN:
                                doSaveUnitGain();
                                break;
                            case DO_FFS:
                                doFFS();
                                break;
                            case SET_LOCATION_SETTINGS:
                                doSetLocationSettings();
                                break;
                            case UPDATE_FIRMWARE:
                                updateUnitFirmware();
                                setState(CONFIG_STATE.IN_CONFIG);
                                break;
                            case SAVE_TANK_CONTENTS:
                                doSaveTankContents();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Any task failure sets ERROR and sends the message plus a detail string with
                    // the exception text and one "file line n" entry per stack frame. The loop
                    // keeps running, so the receiver can queue further tasks.
                    e.printStackTrace();
                    errString = e.getMessage();
                    String errDetail = e.toString() + "\n";
                    for (StackTraceElement ste : e.getStackTrace()) {
                        errDetail += String.format(Locale.ENGLISH, "%s line %d\n", ste.getFileName(), ste.getLineNumber());
                    }
                    setState(CONFIG_STATE.ERROR);
                    Message errMsg = mHandler.obtainMessage(CONFIG_MESSAGE.ERROR.ordinal());
                    Bundle errBundle = new Bundle();
                    errBundle.putString(ERROR_MESSAGE, errString);
                    errBundle.putString(ERROR_DETAILS, errDetail);
                    errMsg.setData(errBundle);
                    mHandler.sendMessage(errMsg);
                }
                // An interrupt only cuts this pause short; the loop then checks its exit condition
                // as usual.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    ;
                }
            }
        }

        /**
         * Streams a firmware file to the unit line by line. It enters flash mode if needed, sends
         * the flash command, waits through the erase stage, then sends each line and waits for an
         * acknowledgement. Progress goes out every 10 lines, and the outcome is reported as
         * SIMPLE_SET_COMPLETE or SIMPLE_SET_FAILURE.
         */
        private void updateUnitFirmware() throws Exception {
            byte[] unitSent = new byte[0];
            FileInputStream fwStream = new FileInputStream(appContext.getFilesDir() + "/fw/" + fwName);
            DataInputStream fwDStream = new DataInputStream(fwStream);
            BufferedReader fwBR = new BufferedReader(new InputStreamReader(fwDStream));
            String fileLine;
            // fwTTL is the file size reported by available() and serves as the progress total.
            // fwPos adds up the bytes of each line sent, not counting line terminators.
            int fwTTL = fwStream.available(), fwPos = 0, fwLine = 0;
            // check if we are in flash mode, if not try to get there
            if (getConfigState() != CONFIG_STATE.FLASH_UPDATE) {
                sendMessage(UnitCommands.ENTER_FLASH_UPDATE);
                unitSent = getResponse("4E", 2500, 1);
                if (unitSent.length == 0) {
                    fwBR.close();
                    throw new XactCommunicationException("error entering flash mode");
                }
                // Entry succeeds if the reply contains 4E or starts with 3F; the empty-reply check
                // above keeps unitSent[0] from failing.
                if (!Utilities.hasSequence(unitSent, "4E") && unitSent[0] != 0x3F) {
                    fwBR.close();
                    throw new XactCommunicationException("error entering flash mode");
                }
            }
            sendMessage(fwFlashCommand.getBytes());
            // 'erasing' stage
            for (int i = 0; i < 200; i++) {
                unitSent = getResponse("2E", 500, 1);
                if (unitSent.length == 0) {
                    fwBR.close();
                    throw new XactCommunicationException("unit stopped responding during flash erase");
                }
                if (Utilities.hasSequence(unitSent, "54")) {
                    fwBR.close();
                    throw new XactCommunicationException("wrong type of firmware for this unit");
                }
                if ((Utilities.hasSequence(unitSent, "4E")) || (Utilities.hasSequence(unitSent, "3F"))) {
                    fwBR.close();
                    throw new XactCommunicationException("the flash update utility reset unexpectedly");
                }
                if (Utilities.hasSequence(unitSent, "41")) {
                    break;
                }
            }
            mHandler.obtainMessage(CONFIG_MESSAGE.FLASH_PROGRESS.ordinal());
            while ((fileLine = fwBR.readLine()) != null) {
                sendMessage(fileLine.getBytes());
                fwLine++;
                fwPos += fileLine.getBytes().length;
                // The line containing :00000001FF waits for 78 and is not checked here; the check
                // after the loop decides success from that reply.
                if (fileLine.contains(":00000001FF")) {
                    unitSent = getResponse("78", 2500, 1);
                } else {
                    unitSent = getResponse("41", 2500, 1);
                    // A 78 in reply to any other line ends sending at once; a reply with neither
                    // 41 nor 78 aborts the update.
                    if (Utilities.hasSequence(unitSent, "78")) {
                        break;
                    } else if (!(Utilities.hasSequence(unitSent, "41") || Utilities.hasSequence(unitSent, "78"))) {
                        fwBR.close();
                        throw new XactCommunicationException("error during flash operation");
                    }
                }
                // update every 10 lines
                if ((fwLine % 10) == 0) {
                    Message progressMsg = mHandler.obtainMessage(CONFIG_MESSAGE.FLASH_PROGRESS.ordinal());
                    Bundle progBundle = new Bundle();
                    progBundle.putInt(FW_UPDATE_POS, fwPos);
                    progBundle.putInt(FW_UPDATE_TTL, fwTTL);
                    progressMsg.setData(progBundle);
                    mHandler.sendMessage(progressMsg);
                }
            }
            fwBR.close();
            // Success depends only on the last reply holding 78, whether it came from the
            // :00000001FF line or from an early finish.
            if (Utilities.hasSequence(unitSent, "78")) {
                mHandler.sendEmptyMessage(CONFIG_MESSAGE.SIMPLE_SET_COMPLETE.ordinal());
            } else {
                mHandler.sendEmptyMessage(CONFIG_MESSAGE.SIMPLE_SET_FAILURE.ordinal());
            }
        }

        /**
         * cancels the configure thread
         */
        public void cancel() {
            cancelled = true;
            try {
                setState(CONFIG_STATE.NONE);
            } catch (Exception e) {
                Log.e(TAG, "cancelling configuration thread", e);
            }
        }
    }
}
