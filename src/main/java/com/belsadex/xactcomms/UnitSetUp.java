/*
 * Runs the step-by-step set-up of a tank monitor unit: date check, connection, fill check,
 * defaults, description, monitoring mode and schedule, tank properties, transducer or gauge-reader
 * calibration, radio channel and commissioning. The current step is the cursor.
 * configProcessNextStep switches on it, sets the next step, and then shows a fragment page or a
 * GenericDialog, queues work on unitConfService.configQueue, or calls itself again. Dialog buttons
 * come back through doPositiveClick, doNegativeClick and doNeutralClick, and service callbacks
 * come back through the do…Complete and doCalibrate… methods. Each of these changes theUnit or the
 * step and then usually steps forward again. The page fields, bypassSuspicious and the three flags
 * below are state shared between those entry points.
 */
package com.belsadex.xactcomms;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belsadex.xactcomms.ComService.CONNECTION_STATE;
import com.belsadex.xactcomms.UnitConfigureService.CONFIGURE_TASK;
import com.belsadex.xactcomms.UnitConfigureService.CONFIG_STATE;
import com.belsadex.xactcomms.XactUnit.CAPABILITY;
import com.belsadex.xactcomms.XactUnit.MEASUREMENT_UNITS;
import com.belsadex.xactcomms.XactUnit.MONITOR_TYPE;
import com.belsadex.xactcomms.XactUnit.RADIO_CHANNEL;
import com.belsadex.xactcomms.XactUnit.SENSOR_TYPE;
import com.belsadex.xactcomms.XactUnit.TANK_TYPE;

/**
 * Every handler here reads getCurrentStep() after its own changes. A handler that sets a new step
 * and then calls configProcessNextStep runs the case for that new step in the same call.
 */
public class UnitSetUp extends UnitConfigure implements GenericDialog.ActivityCallback {
    private static final String TAG = "UnitSetUp";
    /**
     * Each page field holds the fragment last created for its step, so a later call can read and
     * save what the user entered there. Most are replaced by a new fragment every time their step
     * starts, and none is cleared back to null in this class.
     */
    private XducerCalibrate xducerCalibrate = null;
    private GaugeReaderCalibrate gaugeReaderCalibrate = null;
    private DescriptionEntry descriptionEntry = null;
    private EventThresholdsSet eventThresholdSet = null;
    private EventMonitorDaysSet eventMonitorDaysSet = null;
    private GaugeReaderSet gaugeReaderSet = null;
    private SchedMonitorDaysSet schedMonitorDaysSet = null;
    private SchedMonitorHoursSet schedMonitorHoursSet = null;
    private TankCapacitySet tankCapacitySet = null;
    private TankDiameterSet tankDiameterSet = null;
    private TankLengthSet tankLengthSet = null;
    private TankWidthSet tankWidthSet = null;
    /**
     * True while an extra event-thresholds page sits on the back stack. The steps that show the
     * gauge type, transducer calibration, ping or another thresholds page pop it first and clear
     * this flag, so at most one such page stays stacked.
     */
    private boolean extraThresholdsPage = false;
    /**
     * Set once the channel step has been reached or a channel chosen. COMMISSION_START then queues
     * COMMISSION even when latitude and longitude are both still -1, instead of looping back to
     * CHANNEL_SELECT.
     */
    private boolean skipLocation = false;
    /**
     * Used for gauge readers only. It is true when the user picked "dimensions" instead of
     * "capacity", so the next pass through TANK_PROPERTIES_START goes on to the tank type or
     * dimension pages rather than asking again.
     */
    private boolean gaugeEnterDimensions = false;

    @Override
    void initUnitConfigure() {
        // The location lookup starts when configuration begins, so a position can be found while
        // the earlier steps run. COMMISSION_START later tests latitude and longitude for the -1
        // markers.
        startLocationLookup();
    }

    @Override
    public void onBackPressed() {
        // TRANSDUCER_CALIBRATE_START programs the unit with MIN_UNIT_GAIN. Leaving the fill-level
        // page before calibration finishes would keep that gain on the unit, so a saved non-zero
        // gain is queued for writing.
        if (getCurrentStep() == CONFIG_STEP.TRANSDUCER_CALIBRATE_FILL_LEVEL &&
                theUnit.gain == XactUnit.MIN_UNIT_GAIN) {
            // Gain was left at zero for calibration, write a non-zero gain back to the unit
            theUnit.gain = XactUnit.MIN_UNIT_SAVED_GAIN;
            unitConfService.configQueue.add(CONFIGURE_TASK.SAVE_NEW_UNIT_GAIN);
        }
        // Backing out of the tank type page clears the dimensions choice, so the
        // capacity-or-dimensions question is shown again at TANK_PROPERTIES_START.
        if (getCurrentStep() == CONFIG_STEP.TANK_TYPE &&
                theUnit.sensorType == SENSOR_TYPE.GAUGE_READER) {
            gaugeEnterDimensions = false;
        }
        // The two fixes above still run while calibrating. Only the navigation itself is held back
        // until inCalibration is false.
        if (!theUnit.inCalibration) {
            // disable the back key if we're calibrating
            super.onBackPressed();
        }
    }

    /**
     * Gauge readers store alarm thresholds as gauge voltages, from the unit's gauge table. A lookup
     * failure shows the error and returns false, so the caller leaves the switch.
     */
    private boolean setGaugeAlarmVoltages() {
        try {
            theUnit.critAlarmHeight = appDBHelper.calculateVoltageFromPctFill(theUnit.critAlarmPct, theUnit.gaugeMfr);
            theUnit.refillAlarmHeight = appDBHelper.calculateVoltageFromPctFill(theUnit.refillAlarmPct, theUnit.gaugeMfr);
        } catch (Exception e) {
            errorFlag = true;
            setRightStatus(R.string.configError);
            errorMsg = e.getMessage();
            setCurrentStep(CONFIG_STEP.SHOW_ERROR);
            // With the step at SHOW_ERROR, configProcessNextStep shows errorMsg. The dialog's
            // positive button then moves to EXIT.
            configProcessNextStep(null);
            return false;
        }
        return true;
    }

    @Override
    void updateCalibrationStatus() {
        // xducerCalibrate is null until TRANSDUCER_CALIBRATE_START creates it, so status updates
        // before then do nothing.
        if (xducerCalibrate != null) {
            xducerCalibrate.updateState();
        }
    }

    private void finishCalibration () {
        if (xducerCalibrate != null) {
            xducerCalibrate.finishCalibration();
        }
    }

    @Override
    public void doReadyToCalibrate () {
        // The flag is set before the page reads its temperature and refreshes, so the refreshed
        // page sees the unit as ready.
        theUnit.readyToCalibrate = true;
        if (xducerCalibrate != null) {
            xducerCalibrate.initializeTemperature();
        }
        updateCalibrationStatus();
    }

    @Override
    public void doCalibrateFillGuess (boolean wasCancelled, boolean fillGuessed) {
        // A cancel clears both calibration flags so the Calibrate button can be used again; the
        // step does not change.
        if (wasCancelled) {
            Toast.makeText(getApplicationContext(), R.string.operationCancelled, Toast.LENGTH_SHORT).show();
            theUnit.requestCalibrationCancel = false;
            theUnit.inCalibration = false;
            updateCalibrationStatus();
        } else if (fillGuessed) {
            theUnit.unknownFill = false;
            beginCalibration(null);
        } else {
            setCurrentStep(CONFIG_STEP.CALIBRATION_FAILED);
            configProcessNextStep(null);
        }
    }

    @Override
    public void doCalibrateProgress (int calProgress) {
        if (xducerCalibrate != null) {
            xducerCalibrate.updateCalibrationState(calProgress);
        }
    }

    @Override
    public void doCalibratePassComplete (int calibrateBestFreq, short[] calibrateExtraFreq, int calibrateBestTOF, int calibrateAltTOF) {
        // A cancel asked for with cancelCalibration, while no scan could be interrupted, is acted
        // on here at the end of the pass, in the else branch below.
        updateCalibrationStatus();
        if (!theUnit.requestCalibrationCancel) {
            // A best frequency above 0 means the pass found an echo. The extra frequencies replace
            // any earlier list, and zero entries are skipped. Example: extras {300, 0, 412} store
            // two Frequency entries. calibrationPass -1 marks the verify stage before
            // VERIFY_CALIBRATION is queued.
            if (calibrateBestFreq > 0) {
                if (theUnit.extraGood5.size() > 0) {
                    theUnit.extraGood5.clear();
                }
                for (short aCalibrateExtraFreq : calibrateExtraFreq) {
                    if (aCalibrateExtraFreq > 0) {
                        theUnit.extraGood5.add(new Frequency(aCalibrateExtraFreq));
                    }
                }
                theUnit.calibrationResultTOF = calibrateBestTOF;
                theUnit.calibrationPass = -1;
                updateCalibrationStatus();
                unitConfService.configQueue.add(CONFIGURE_TASK.VERIFY_CALIBRATION);
            } else if (calibrateAltTOF > -1 && calibrateAltTOF >= 100) {
                theUnit.calibrationResultTOF = calibrateAltTOF;
                setCurrentStep(CONFIG_STEP.CALIBRATION_WRONG_FILL);
                theUnit.requestCalibrationCancel = false;
                theUnit.inCalibration = false;
                updateCalibrationStatus();
                configProcessNextStep(null);
            } else if (theUnit.gain == theUnit.maxGain) {
                theUnit.inCalibration = false;
                theUnit.calibrationVerifyFailed = false;
                setCurrentStep(CONFIG_STEP.CALIBRATION_FAILED);
                configProcessNextStep(null);
            } else {
                // Gain steps up each pass, and the next pass is queued at the new gain. Example:
                // pass 1 runs at MIN_UNIT_GAIN; after it the counter is 2 and gain becomes
                // midGain; after pass 2 it is 3 and gain becomes maxGain. A pass at maxGain with
                // no echo lands in the branch above.
                theUnit.calibrationPass++;
                if (theUnit.calibrationPass == 2) {
                    theUnit.gain = theUnit.midGain;
                } else {
                    theUnit.gain = theUnit.maxGain;
                }
                xducerCalibrate.calibrationNextPass();
                xducerCalibrate.updateState();
                unitConfService.configQueue.add(CONFIGURE_TASK.CALIBRATE_TRANSDUCER);
            }
        } else {
            theUnit.requestCalibrationCancel = false;
            theUnit.inCalibration = false;
            updateCalibrationStatus();
        }
    }

    /**
     * Refreshes the gauge calibration page with the latest reading, but only while that page's
     * step is current. Measurement callbacks arriving after the user has moved on are ignored.
     */
    public void updateGaugeCalibrationScreen (boolean enableAcceptBtn) throws Exception {
        if (gaugeReaderCalibrate != null &&
                getCurrentStep() == CONFIG_STEP.GAUGE_CALIBRATE) {
            gaugeReaderCalibrate.setCurrentReadingMV(theUnit.currentGaugeReadingmV);
            gaugeReaderCalibrate.updateState(enableAcceptBtn);
        }
    }

    @Override
    public void doCalibrateVerified (int validResult, int validateTotal, int validateGood) {
        // cancelCalClampDelayFlag is set when a cancel interrupted the clamp delay. In that case
        // the result is dropped and the user returns to the fill-level page instead of a result
        // dialog.
        if (!unitConfService.cancelCalClampDelayFlag) {
            theUnit.calibrationVerifyTries = validateTotal;
            theUnit.calibrationVerifyGood = validateGood;
            finishCalibration();
            // Here calibrationVerifyFailed marks that verification ran and its counts are stored.
            // calibrationFailure and the CALIBRATION_FAILED positive button use it to decide
            // whether Continue is offered.
            theUnit.calibrationVerifyFailed = true;
            theUnit.inCalibration = false;
            if (validResult == UnitConfigureService.CALIBRATION_RESULT_SUCCESS) {
                setCurrentStep(CONFIG_STEP.CALIBRATION_SUCCESS);
                configProcessNextStep(null);
            } else {
                setCurrentStep(CONFIG_STEP.CALIBRATION_FAILED);
                configProcessNextStep(null);
            }
        } else {
            unitConfService.cancelCalClampDelayFlag = false;
            theUnit.requestCalibrationCancel = false;
            theUnit.inCalibration = false;
            setCurrentStep(CONFIG_STEP.TRANSDUCER_CALIBRATE_FILL_LEVEL);
            updateCalibrationStatus();
        }
    }

    @Override
    public void doPositiveClick() {
        // Error handling comes first. With a live service, a NEGOTIATE_ERROR or an error already
        // shown moves to EXIT; other states ignore the button.
        if (errorFlag && unitConfService != null) {
            if (unitConfService.getConfigState() == CONFIG_STATE.NEGOTIATE_ERROR) {
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            } else if (getCurrentStep() == CONFIG_STEP.SHOW_ERROR) {
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            }
        } else if (errorFlag) {
            unitConfService = null;
            if (getCurrentStep() == CONFIG_STEP.CONNECTING) {
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            } else if (getCurrentStep() == CONFIG_STEP.EXIT) {
                throw new Error(errorMsg);
            } else {
                connectionLost();
            }
        } else if (connectionLostFlag) {
            reConnecting = true;
            unitConnect();
        } else {
            switch (getCurrentStep()) {
                case CANT_CALIBRATE:
                    setCurrentStep(CONFIG_STEP.EXIT);
                    break;
                // Positive on the already-commissioned dialog keeps existing settings. Contents,
                // density, alarm time quadrant and notes are reloaded from the local database by
                // ESN. Capacity is recomputed from the dimensions except for gauge readers, which
                // store an entered or orientation-derived capacity.
                case USE_DEFAULTS:
                    if (theUnit.hasCapability(CAPABILITY.CONTENTS)) {
                        // Set the units contents to match DB
                        theUnit.tankMedium = appDBHelper.getTankMedium(theUnit.esn, this);
                        if (theUnit.tankMedium.id == MediaPhysics.LPG_BY_DENSITY_CONTENTS_ID) {
                            // load the stored density for this medium
                            theUnit.tankMedium.setDensity(appDBHelper.getTankMediumDensity(theUnit.esn));
                        }
                    }
                    if (theUnit.sensorType != SENSOR_TYPE.GAUGE_READER) {
                        // The Geometry result is divided by 1,000,000 to give litres. For example,
                        // 2,000,000,000 becomes 2000.0.
                        theUnit.tankCapacityL = Geometry.calculateTankCapacity(theUnit) / 1000000.0;
                    }
                    theUnit.measurementTimeQuadrant = appDBHelper.getAlarmTimeQuadrant(theUnit.esn);
                    theUnit.notes = appDBHelper.getNotes(theUnit.esn);
                    break;
                // Positive on the monitor-type dialog means scheduled. Changing mode marks the
                // unit for recommissioning and loads the default scheduled days.
                case SELECT_MONITOR_TYPE:
                    if (theUnit.smallTankMonType != MONITOR_TYPE.SCHEDULED) {
                        theUnit.mustReCommission = true;
                        theUnit.transmitDays = unitDefaults.scheduled_days;
                    }
                    theUnit.smallTankMonType = MONITOR_TYPE.SCHEDULED;
                    setCurrentStep(CONFIG_STEP.SCHEDULED_MONITOR_START);
                    break;
                // For the validation steps below, positive is the Accept button on a "suspicious
                // value" dialog. The flag lets the re-run of the same step save a SUSPICIOUS
                // value; that step then clears the flag again.
                case TANK_DIAMETER:
                    bypassSuspicious = true;
                    break;
                case TANK_LENGTH:
                    bypassSuspicious = true;
                    break;
                case TANK_WIDTH:
                    bypassSuspicious = true;
                    break;
                case TANK_CAPACITY:
                    bypassSuspicious = true;
                    break;
                case TANK_SANITY:
                    bypassSuspicious = true;
                    break;
                case SCHED_SET_DAYS:
                    bypassSuspicious = true;
                    break;
                case SCHED_SET_HOURS:
                    bypassSuspicious = true;
                    break;
                // Gauge reader chose "capacity": the dimensions flag is cleared and the capacity
                // entry page comes next, skipping tank type and dimensions.
                case TANK_PROPERTIES_START:
                    gaugeEnterDimensions = false;
                    setCurrentStep(CONFIG_STEP.TANK_CAPACITY_START);
                    break;
                case CALIBRATION_FAILED:
                    // The rule matches calibrationFailure, which offers Continue only with at least
                    // one try and 75% good. Example: 8 tries need at least 6 good, since 6 >= 6.0;
                    // 5 good leads to EXIT.
                    if (theUnit.calibrationVerifyFailed == true && theUnit.calibrationVerifyTries > 0 &&
                            theUnit.calibrationVerifyGood >= (theUnit.calibrationVerifyTries * TransducerFunctions.MIN_CALIBRATION_VERIFY_SUCCESS_RATIO)) {
                        // verification mostly passed, accept the calibration
                        setCurrentStep(CONFIG_STEP.CALIBRATION_SUCCESS);
                    } else {
                        setCurrentStep(CONFIG_STEP.EXIT);
                    }
                    break;
                // Positive here is Commission on the skip-calibration dialog. PROGRAM_NEW_UNIT is
                // queued first so the newly entered settings are written before COMMISSION_START
                // queues the commission task.
                case CALIBRATION_CHOICE:
                    // if user wants to commission, newly programmed
                    // settings need to be make permanent
                    unitConfService.configQueue.add(CONFIGURE_TASK.PROGRAM_NEW_UNIT);
                    setCurrentStep(CONFIG_STEP.COMMISSION_START);
                    break;
                case CALIBRATION_SUCCESS:
                    setCurrentStep(CONFIG_STEP.COMMISSION_START);
                    break;
                // Positive on the channel dialog is channel A; negative picks C. Either way the
                // channel and location are saved, and skipLocation stops COMMISSION_START from
                // asking again.
                case CHANNEL_SELECT:
                    theUnit.channel = RADIO_CHANNEL.A;
                    skipLocation = true;
                    setCurrentStep(CONFIG_STEP.COMMISSION_START);
                    unitConfService.configQueue.add(CONFIGURE_TASK.SET_LOCATION_SETTINGS);
                    appDBHelper.saveLatLongChannel(theUnit);
                    break;
                // Whole-tank vertical gauge is handled with the small horizontal tank type and
                // goes straight to gauge calibration without a range entry.
                case VERTICAL_GAUGE_CHOICE:
                    theUnit.tankType = TANK_TYPE.SMALL_HORIZONTAL;
                    setCurrentStep(CONFIG_STEP.GAUGE_CALIBRATE_START);
                    break;
                case GAUGE_CALIBRATION_COMPLETE:
                    setCurrentStep(CONFIG_STEP.COMMISSION_START);
                    break;
                // Continue on the wrong-fill dialog accepts the fill implied by the echo found.
                // The text box is rewritten so the next check compares against that value, and
                // calibration restarts at once.
                case CALIBRATION_WRONG_FILL:
                    // Change the Current tank fill value so validate
                    // will check for the correct value
                    ((EditText)findViewById(R.id.txtCurrentFill))
                            .setText(String.valueOf(theUnit.calculatePctFillFromTOF
                                    (theUnit.calibrationResultTOF, theUnit.currentTemperatureC,
                                            theUnit.tankMedium)));
                    setCurrentStep(CONFIG_STEP.TRANSDUCER_CALIBRATE_START);
                    beginCalibration(null);
                    break;
                case SHOW_ERROR:
                    setCurrentStep(CONFIG_STEP.EXIT);
                    configProcessNextStep(null);
                    break;
                default:
                    break;
            }
            // The test uses the step after the switch. At PING_UNIT or PING_RESULTS, stepping
            // again would redisplay the ping page or results. Every other resulting step is
            // advanced here.
            if (getCurrentStep() != CONFIG_STEP.PING_RESULTS &&
                    getCurrentStep() != CONFIG_STEP.PING_UNIT &&
                    getCurrentStep() != CONFIG_STEP.CALIBRATION_WRONG_FILL) {
                // no need to advance to next state since these steps advance elsewhere
                configProcessNextStep(null);
            }
        }
    }

    @Override
    public void doNegativeClick() {
        // With a lost connection, any negative answer ends the set-up. The EXIT step is then
        // processed by the shared advance at the end.
        if (connectionLostFlag) {
            setCurrentStep(CONFIG_STEP.EXIT);
        } else {
            switch (getCurrentStep()) {
                // Negative on the already-commissioned dialog is Start Fresh: factory defaults are
                // applied and the unit is treated as not yet commissioned.
                case USE_DEFAULTS:
                    theUnit.setUnitDefaults(this, unitDefaults);
                    theUnit.previouslyCommissioned = false;
                    break;
                // Negative on the monitor-type dialog picks event monitoring. Changing mode marks
                // the unit for recommissioning and sets transmitDays to the fixed value used for
                // event mode.
                case SELECT_MONITOR_TYPE:
                    if (theUnit.smallTankMonType != MONITOR_TYPE.EVENT) {
                        theUnit.mustReCommission = true;
                        theUnit.transmitDays = 129;
                    }
                    theUnit.smallTankMonType = MONITOR_TYPE.EVENT;
                    setCurrentStep(CONFIG_STEP.EVENT_MONITOR_START);
                    break;
                case TANK_PROPERTIES_START:
                    gaugeEnterDimensions = true;
                    break;
                // Restart after a failed calibration returns to the fill-level page, where the
                // user can press Calibrate again.
                case CALIBRATION_FAILED:
                    // Restart button: try the calibration again
                    updateCalibrationStatus();
                    setCurrentStep(CONFIG_STEP.TRANSDUCER_CALIBRATE_FILL_LEVEL);
                    break;
                case CALIBRATION_CHOICE:
                    if (theUnit.sensorType == SENSOR_TYPE.GAUGE_READER) {
                        setCurrentStep(CONFIG_STEP.GAUGE_READER_START);
                    } else {
                        setCurrentStep(CONFIG_STEP.TRANSDUCER_CALIBRATE_START);
                    }
                    break;
                // Go Back after success stays on CALIBRATION_SUCCESS. If the ping page was shown,
                // it is popped first so the calibration page shows again.
                case CALIBRATION_SUCCESS:
                    if (unitPing != null) {
                        // a ping page was shown, pop it off the back stack
                        getFragmentManager().popBackStackImmediate();
                    }
                    updateCalibrationStatus();
                    break;
                case CHANNEL_SELECT:
                    theUnit.channel = RADIO_CHANNEL.C;
                    skipLocation = true;
                    setCurrentStep(CONFIG_STEP.COMMISSION_START);
                    unitConfService.configQueue.add(CONFIGURE_TASK.SET_LOCATION_SETTINGS);
                    appDBHelper.saveLatLongChannel(theUnit);
                    break;
                case VERTICAL_GAUGE_CHOICE:
                    theUnit.tankType = TANK_TYPE.VERTICAL;
                    setCurrentStep(CONFIG_STEP.VERTICAL_RANGE_ENTRY);
                    break;
                case GAUGE_CALIBRATION_COMPLETE:
                    setCurrentStep(CONFIG_STEP.GAUGE_CALIBRATE);
                    break;
                case CALIBRATION_WRONG_FILL:
                    updateCalibrationStatus();
                    setCurrentStep(CONFIG_STEP.TRANSDUCER_CALIBRATE_START);
                    break;
                // Not Enough on the minimum-fill question leads to CANT_CALIBRATE. Its step then
                // queues a disconnect and shows the fill-too-low message.
                case VERIFY_FILL:
                    setCurrentStep(CONFIG_STEP.CANT_CALIBRATE);
                    break;
                default:
                    break;
            }
        }
        // Negative is Change on the suspicious-value dialogs and Go Back on the result dialogs.
        // For the listed steps the user stays on the current page, so no advance is made.
        // bypassSuspicious stays false, so the next Next press validates again.
        if (getCurrentStep() != CONFIG_STEP.TANK_DIAMETER &&
                getCurrentStep() != CONFIG_STEP.TANK_LENGTH &&
                getCurrentStep() != CONFIG_STEP.TANK_WIDTH &&
                getCurrentStep() != CONFIG_STEP.TANK_SANITY &&
                getCurrentStep() != CONFIG_STEP.TANK_CAPACITY &&
                getCurrentStep() != CONFIG_STEP.SCHED_SET_DAYS &&
                getCurrentStep() != CONFIG_STEP.SCHED_SET_HOURS &&
                getCurrentStep() != CONFIG_STEP.CALIBRATION_FAILED &&
                getCurrentStep() != CONFIG_STEP.CALIBRATION_SUCCESS &&
                getCurrentStep() != CONFIG_STEP.GAUGE_CALIBRATE &&
                getCurrentStep() != CONFIG_STEP.CALIBRATION_WRONG_FILL) {
            // no need to advance to next state since these steps
            // advance elsewhere
            configProcessNextStep(null);
        }
    }

    @Override
    public void doNeutralClick() {
        if (connectionLostFlag) {
            setCurrentStep(CONFIG_STEP.EXIT);
        } else {
            switch (getCurrentStep()) {
                case CALIBRATION_CHOICE:
                    // The third button starts the advanced ping test. pingBackTo records which
                    // dialog step it came from, and PING_UNIT_PREP queues the task that gathers
                    // ping settings.
                    pingBackTo = CONFIG_STEP.CALIBRATION_CHOICE;
                    setCurrentStep(CONFIG_STEP.PING_UNIT_PREP);
                    break;
                case CALIBRATION_SUCCESS:
                    updateCalibrationStatus();
                    pingBackTo = CONFIG_STEP.CALIBRATION_SUCCESS;
                    setCurrentStep(CONFIG_STEP.PING_UNIT_PREP);
                    break;
                default:
                    break;
            }
            configProcessNextStep(null);
        }
    }

    @Override
    public void configProcessNextStep (View view) { // Called by onClick of button
        // While reconnecting, steps are refused with a toast. Under stopEverything the request is
        // only recorded in stepPending and not run now.
        if (reConnecting) {
            Toast.makeText(getApplicationContext(), R.string.pleaseWait, Toast.LENGTH_SHORT).show();
        } else if (stopEverything) {
            stepPending = true;
        } else {
            switch (getCurrentStep()) {
                case START:
                    setCurrentStep(CONFIG_STEP.VERIFY_DATETIME);
                    DateTimeVerify dateTimeVerify = new DateTimeVerify();
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, dateTimeVerify).commit();
                    // After a configuration change the set-up starts again here. The page that
                    // was showing is replaced now, before it resumes and sets its own step.
                    getFragmentManager().executePendingTransactions();
                    break;
                case VERIFY_DATETIME:
                    setCurrentStep(CONFIG_STEP.CONNECTING);
                    // A time zone failure is only logged and connecting goes ahead; dstParams
                    // keeps whatever value it had.
                    try {
                        theUnit.dstParams = UnitCommands.generateUnitDSTRules(tzDbHelper);
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting time zone");
                    }
                    Progress progress = new Progress();
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, progress).commit();
                    unitConnect();
                    break;
                // Reached from settingsGathered once the service has read the unit. Only
                // transducer units get the minimum-fill question; other sensor types go straight
                // through VERIFY_FILL.
                case CONNECTING:
                    setCurrentStep(CONFIG_STEP.VERIFY_FILL);
                    if (theUnit.sensorType == SENSOR_TYPE.TRANSDUCER) {
                        GenericDialog.showDialog(this, R.string.pleaseVerify, android.R.drawable.ic_dialog_alert,
                            R.string.verifyTankMinFillMessage, 2, R.string.enough, R.string.notEnough,
                            "verifyMinLevelDialog", false);
                    } else {
                        // skip VERIFY_FILL
                        configProcessNextStep(null);
                    }
                    break;
                case VERIFY_FILL:
                    setCurrentStep(CONFIG_STEP.USE_DEFAULTS);
                    // Only a unit that was commissioned before is asked whether to keep its
                    // settings. Others get defaults, and the same call moves on to the description
                    // page.
                    if (theUnit.previouslyCommissioned) {
                        GenericDialog.showDialog(this, R.string.pleaseVerify, 0,
                            R.string.alreadyCommissionedMessage, 2, R.string.keepExisting,
                            R.string.btnStartFresh, "verifyDefaultsDialog", false);
                    } else {
                        theUnit.setUnitDefaults(this, unitDefaults);
                        // skip the keep-existing question if not previously commissioned
                        configProcessNextStep(null);
                    }
                    break;
                // The disconnect is queued before the one-button dialog. Accept then moves to
                // EXIT, which stops the services.
                case CANT_CALIBRATE:
                    unitConfService.configQueue.add(CONFIGURE_TASK.DISCONNECT);
                    GenericDialog.showDialog(this, 0, android.R.drawable.ic_dialog_alert,
                        R.string.fillTooLowMsg, 1, R.string.btnAccept, 0, "cantCal", false);
                    break;
                case USE_DEFAULTS:
                    setCurrentStep(CONFIG_STEP.UNIT_DESCRIPTION);
                    descriptionEntry = new DescriptionEntry();
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, descriptionEntry).commit();
                    break;
                case UNIT_DESCRIPTION:
                    // Notes must validate before the step changes; on failure the user stays on
                    // the description page with a toast. LARGE tanks always use scheduled
                    // monitoring, and otherwise the default code picks the mode: "U" asks, "S" is
                    // scheduled, anything else is event.
                    if (descriptionEntry.notesValid()) {
                        descriptionEntry.saveNotes();
                        setCurrentStep(CONFIG_STEP.SELECT_MONITOR_TYPE);
                        if (theUnit.tankType == TANK_TYPE.LARGE) {
                            setCurrentStep(CONFIG_STEP.SCHEDULED_MONITOR_START);
                            configProcessNextStep(null);
                        } else if (unitDefaults.smallTankMonType.equals("U")) {
                            GenericDialog.showDialog(this, R.string.monitorType,
                                0, R.string.selectMonitorTypeMessage, 2,
                                R.string.scheduledMonitor, R.string.eventMonitor,
                                "chooseMonType", true);
                        } else if (unitDefaults.smallTankMonType.equals("S")) {
                            // mustReCommission is set only when the monitoring type actually
                            // changes. The same rule is used in the event branch below.
                            if (theUnit.smallTankMonType != MONITOR_TYPE.SCHEDULED) {
                                theUnit.mustReCommission = true;
                            }
                            theUnit.smallTankMonType = MONITOR_TYPE.SCHEDULED;
                            setCurrentStep(CONFIG_STEP.SCHEDULED_MONITOR_START);
                            configProcessNextStep(null);
                        } else {
                            if (theUnit.smallTankMonType != MONITOR_TYPE.EVENT) {
                                theUnit.mustReCommission = true;
                            }
                            theUnit.smallTankMonType = MONITOR_TYPE.EVENT;
                            setCurrentStep(CONFIG_STEP.EVENT_MONITOR_START);
                            configProcessNextStep(null);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.notesEntryFailed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case SCHEDULED_MONITOR_START:
                    setCurrentStep(CONFIG_STEP.SCHED_SET_DAYS);
                    schedMonitorDaysSet = new SchedMonitorDaysSet();
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, schedMonitorDaysSet).
                        addToBackStack("Sched monitor days").commit();
                    break;
                case SCHED_SET_DAYS:
                    // If no days page exists yet, SCHEDULED_MONITOR_START is run first, which
                    // creates it. The check below then reads that page.
                    if (schedMonitorDaysSet == null) {
                        // No days page yet, start it first
                        setCurrentStep(CONFIG_STEP.SCHEDULED_MONITOR_START);
                        configProcessNextStep(null);
                    }
                    // A SUSPICIOUS answer passes only after the user accepted the verify dialog.
                    // FAILED, or SUSPICIOUS without acceptance, keeps the user on the page. The
                    // same pattern is used for hours and every tank dimension below.
                    if (schedMonitorDaysSet.selectedDaysAreValid() != VALIDATION.PASSED &&
                            !(schedMonitorDaysSet.selectedDaysAreValid() == VALIDATION.SUSPICIOUS && bypassSuspicious)) {
                        if (schedMonitorDaysSet.selectedDaysAreValid() == VALIDATION.SUSPICIOUS) {
                            GenericDialog.showDialog(this, R.string.pleaseVerify, android.R.drawable.ic_dialog_alert,
                                R.string.daySelectVerifyMessage, 2, R.string.btnAccept,
                                R.string.btnChange, "validateDays", true);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.daySelectFailed, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        bypassSuspicious = false;
                        schedMonitorDaysSet.saveSelectedDays();
                        setCurrentStep(CONFIG_STEP.SCHED_SET_HOURS);
                        schedMonitorHoursSet = new SchedMonitorHoursSet();
                        getFragmentManager().beginTransaction().replace(R.id.mainFrame, schedMonitorHoursSet).addToBackStack("Sched monitor hours").commit();
                    }
                    break;
                case SCHED_SET_HOURS:
                    if (schedMonitorHoursSet.selectedHoursAreValid() != VALIDATION.PASSED &&
                            !(schedMonitorHoursSet.selectedHoursAreValid() == VALIDATION.SUSPICIOUS && bypassSuspicious)) {
                        if (schedMonitorHoursSet.selectedHoursAreValid() == VALIDATION.SUSPICIOUS) {
                            GenericDialog.showDialog(this, R.string.pleaseVerify, android.R.drawable.ic_dialog_alert,
                                R.string.hoursSelectVerifyMessage, 2, R.string.btnAccept,
                                R.string.btnChange, "validateHours", true);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.hourSelectFailed, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        bypassSuspicious = false;
                        schedMonitorHoursSet.saveSelectedHours();
                        setCurrentStep(CONFIG_STEP.TANK_PROPERTIES_START);
                        configProcessNextStep(null);
                    }
                    break;
                case EVENT_MONITOR_START:
                    setCurrentStep(CONFIG_STEP.EVENT_SET_THRESHOLDS);
                    // useNewMedium false gives the normal thresholds page.
                    // CALIBRATION_THRESHOLD_UPDATE builds the same page with true.
                    eventThresholdSet = new EventThresholdsSet();
                    Bundle args = new Bundle();
                    args.putBoolean("useNewMedium", false); // Normal case
                    eventThresholdSet.setArguments(args);
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, eventThresholdSet)
                        .addToBackStack("Event monitor thresholds").commit();
                    break;
                // Thresholds are not checked here; the flow moves straight on to the event
                // schedule page.
                case EVENT_SET_THRESHOLDS:
                    setCurrentStep(CONFIG_STEP.EVENT_SET_SCHEDULE);
                    eventMonitorDaysSet = new EventMonitorDaysSet();
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, eventMonitorDaysSet)
                        .addToBackStack("Event monitor schedule").commit();
                    break;
                case EVENT_SET_SCHEDULE:
                    if (eventMonitorDaysSet == null) {
                        // No schedule page yet, start it first
                        setCurrentStep(CONFIG_STEP.EVENT_SET_THRESHOLDS);
                        configProcessNextStep(null);
                    }
                    // Only FAILED blocks the event schedule; a SUSPICIOUS result is saved without
                    // a verify dialog.
                    if (eventMonitorDaysSet.selectedDaysAreValid() == VALIDATION.FAILED) {
                        Toast.makeText(getApplicationContext(), R.string.eventModeCheckIns,
                            Toast.LENGTH_SHORT).show();
                    } else {
                        eventMonitorDaysSet.saveEventSched();
                        setCurrentStep(CONFIG_STEP.TANK_PROPERTIES_START);
                        configProcessNextStep(null);
                    }
                    break;
                case TANK_PROPERTIES_START:
                    // Gauge readers first choose capacity or dimensions, unless they already
                    // picked dimensions. Units without SMALL_TANK_TYPES skip the tank type page
                    // and go straight to the dimension pages.
                    if (theUnit.sensorType == SENSOR_TYPE.GAUGE_READER && !gaugeEnterDimensions) {
                        GenericDialog.showDialog(this, R.string.gaugeReader,
                            0, R.string.gaugeReaderCapacityOption, 2,
                            R.string.capacityOptionCapacity, R.string.capacityOptionDimensions,
                            "chooseProperties", true);
                    } else {
                        if (theUnit.hasCapability(CAPABILITY.SMALL_TANK_TYPES)) {
                            setCurrentStep(CONFIG_STEP.TANK_TYPE);
                            TankTypeSet tankTypeSet = new TankTypeSet();
                            getFragmentManager().beginTransaction().replace(R.id.mainFrame, tankTypeSet).addToBackStack("Tank Type Set").commit();
                        } else {
                            setCurrentStep(CONFIG_STEP.TANK_DIMENSIONS_START);
                            configProcessNextStep(null);
                        }
                    }
                    break;
                case TANK_CAPACITY_START:
                    setCurrentStep(CONFIG_STEP.TANK_CAPACITY);
                    tankCapacitySet = new TankCapacitySet();
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, tankCapacitySet).addToBackStack("Tank Capacity Set").commit();
                    break;
                case TANK_TYPE:
                    // A RECTOVAL_TRANSPORT tank needs no dimensions and jumps to
                    // CALIBRATION_CHOICE. TANK_SANITY, and the alarm heights it sets, are not run
                    // on that path.
                    if (theUnit.tankType == TANK_TYPE.RECTOVAL_TRANSPORT) {
                        setCurrentStep(CONFIG_STEP.CALIBRATION_CHOICE);
                    } else {
                        setCurrentStep(CONFIG_STEP.TANK_DIMENSIONS_START);
                    }
                    configProcessNextStep(null);
                    break;
                case TANK_DIMENSIONS_START:
                    setCurrentStep(CONFIG_STEP.TANK_DIAMETER);
                    tankDiameterSet = new TankDiameterSet();
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, tankDiameterSet).addToBackStack("Tank Diameter Set").commit();
                    break;
                case TANK_DIAMETER:
                    if (tankDiameterSet.validDiameter() == VALIDATION.PASSED || (tankDiameterSet.validDiameter() == VALIDATION.SUSPICIOUS && bypassSuspicious)) {
                        bypassSuspicious = false;
                        tankDiameterSet.saveDiameter();
                        setCurrentStep(CONFIG_STEP.TANK_LENGTH);
                        tankLengthSet = new TankLengthSet();
                        getFragmentManager().beginTransaction().replace(R.id.mainFrame, tankLengthSet).addToBackStack("Tank Length Set").commit();
                    } else if (tankDiameterSet.validDiameter() == VALIDATION.SUSPICIOUS) {
                        GenericDialog.showDialog(this, R.string.pleaseVerify, android.R.drawable.ic_dialog_alert,
                            R.string.tankDiameterVerifyMessage, 2, R.string.btnAccept,
                            R.string.btnChange, "validateTankDiameter", true);
                    } else if (theUnit.tankType == TANK_TYPE.LARGE || theUnit.tankType == TANK_TYPE.SMALL_HORIZONTAL || theUnit.tankType == TANK_TYPE.VERTICAL) {
                        Toast.makeText(getApplicationContext(), R.string.tankDiameterFail, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.tankHeightFail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case TANK_LENGTH:
                    if (tankLengthSet == null) {
                        // No length page yet, re-do diameter
                        setCurrentStep(CONFIG_STEP.TANK_DIAMETER);
                        configProcessNextStep(null);
                    }
                    if (tankLengthSet.validLength() == VALIDATION.PASSED || (tankLengthSet.validLength() == VALIDATION.SUSPICIOUS && bypassSuspicious)) {
                        bypassSuspicious = false;
                        tankLengthSet.saveLength();
                        // Round tank types go on to head type. Types with a width show the width
                        // page; in that branch the step is left as it is here.
                        if (theUnit.tankType == TANK_TYPE.LARGE || theUnit.tankType == TANK_TYPE.SMALL_HORIZONTAL || theUnit.tankType == TANK_TYPE.VERTICAL) {
                            setCurrentStep(CONFIG_STEP.TANK_HEAD_TYPE);
                            TankHeadSet tankHeadSet = new TankHeadSet();
                            getFragmentManager().beginTransaction().replace(R.id.mainFrame, tankHeadSet).addToBackStack("Tank Head Set").commit();
                        } else if (theUnit.tankType.hasWidth) {
                            tankWidthSet = new TankWidthSet();
                            getFragmentManager().beginTransaction().replace(R.id.mainFrame, tankWidthSet).addToBackStack("Tank Width Set").commit();
                        }
                    } else if (tankLengthSet.validLength() == VALIDATION.SUSPICIOUS) {
                        GenericDialog.showDialog(this, R.string.pleaseVerify, android.R.drawable.ic_dialog_alert,
                            R.string.tankLengthVerify, 2, R.string.btnAccept, R.string.btnChange,
                                "validateTankLength", true);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.tankLengthFail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case TANK_HEAD_TYPE:
                    setCurrentStep(CONFIG_STEP.TANK_ORIENTATION);
                    configProcessNextStep(null);
                    break;
                case TANK_WIDTH:
                    if (tankWidthSet.validWidth() == VALIDATION.PASSED || (tankWidthSet.validWidth() == VALIDATION.SUSPICIOUS && bypassSuspicious)) {
                        bypassSuspicious = false;
                        tankWidthSet.saveWidth();
                        setCurrentStep(CONFIG_STEP.TANK_ORIENTATION);
                        configProcessNextStep(null);
                    } else if (tankWidthSet.validWidth() == VALIDATION.SUSPICIOUS) {
                        GenericDialog.showDialog(this, R.string.pleaseVerify, android.R.drawable.ic_dialog_alert,
                            R.string.tankLengthVerify, 2, R.string.btnAccept, R.string.btnChange,
                                "validateTankWidth", true);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.tankWidthFail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case TANK_ORIENTATION:
                    // Gauge readers that entered dimensions get their capacity from the geometry
                    // here. Transducer capacity is recomputed at TANK_SANITY.
                    if (theUnit.sensorType == SENSOR_TYPE.GAUGE_READER) {
                        theUnit.tankCapacityL = Geometry.calculateTankCapacity(theUnit) / 1000000.0;
                    }
                    setCurrentStep(CONFIG_STEP.TANK_SANITY);
                    configProcessNextStep(null);
                    break;
                case TANK_CAPACITY:
                    if (tankCapacitySet.validCapacity() == VALIDATION.PASSED || (tankCapacitySet.validCapacity() == VALIDATION.SUSPICIOUS && bypassSuspicious)) {
                        bypassSuspicious = false;
                        tankCapacitySet.saveCapacity();
                        setCurrentStep(CONFIG_STEP.TANK_SANITY);
                        configProcessNextStep(null);
                    } else if (tankCapacitySet.validCapacity() == VALIDATION.SUSPICIOUS) {
                        GenericDialog.showDialog(this, R.string.pleaseVerify, android.R.drawable.ic_dialog_alert,
                            R.string.tankCapacityVerify, 2, R.string.btnAccept,
                                R.string.btnChange, "validateTankCapacity", true);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.tankCapacityFail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case TANK_SANITY:
                    // Transducer capacity is recomputed from the dimensions on every pass.
                    // Gauge-reader capacity was entered or computed earlier and is only checked
                    // here.
                    double tankCapacity = Geometry.calculateTankCapacity(theUnit);
                    if (theUnit.sensorType == SENSOR_TYPE.TRANSDUCER) {
                        theUnit.tankCapacityL = tankCapacity / 1000000.0;
                    }
                    if (Geometry.thisTankIsSane(theUnit) == VALIDATION.PASSED || (Geometry.thisTankIsSane(theUnit) == VALIDATION.SUSPICIOUS && bypassSuspicious)) {
                        bypassSuspicious = false;
                        if (theUnit.smallTankMonType == MONITOR_TYPE.EVENT && theUnit.sensorType == SENSOR_TYPE.TRANSDUCER) {
                            // Event-mode transducers store alarm levels as heights. Half a percent
                            // is added before converting, the result is divided by MM_PER_INCH and
                            // scaled by 100. Example: a height of 20 MM_PER_INCH units stores
                            // 2000.
                            theUnit.critAlarmHeight = (short)Math.round(Geometry.calcHeight((theUnit.critAlarmPct + 0.5) / 100.0, theUnit) / MM_PER_INCH * 100.0);
                            theUnit.refillAlarmHeight = (short)Math.round(Geometry.calcHeight((theUnit.refillAlarmPct + 0.5) / 100.0, theUnit) / MM_PER_INCH * 100.0);
                        } else if (theUnit.smallTankMonType == MONITOR_TYPE.EVENT && theUnit.sensorType == SENSOR_TYPE.GAUGE_READER
                                && !setGaugeAlarmVoltages()) {
                            break;
                        }
                        // A gauge-reader failure in setGaugeAlarmVoltages has already left through
                        // the break above. A transducer whose minimum measurable percentage is at
                        // or above the critical alarm gets the invalid-thresholds dialog instead
                        // of calibration.
                        if (theUnit.sensorType == SENSOR_TYPE.GAUGE_READER) {
                            setCurrentStep(CONFIG_STEP.CALIBRATION_CHOICE);
                            configProcessNextStep(null);
                        } else if (theUnit.smallTankMonType == MONITOR_TYPE.EVENT && theUnit.calculateMinPct() >= theUnit.critAlarmPct) {
                            CommonDialogs.doEventThresholdsInvalid(this);
                        } else {
                            setCurrentStep(CONFIG_STEP.CALIBRATION_CHOICE);
                            configProcessNextStep(null);
                        }
                        // This break ends the case, so the zero-capacity toast below is reached
                        // only on the suspicious or failed paths.
                        break;
                    } else if (Geometry.thisTankIsSane(theUnit) == VALIDATION.SUSPICIOUS) {
                        String lengthStr, diameterStr, capacityStr, vertDimensionStr;
                        int tempInches, tempFeet;
                        // US units show feet and inches. The length is converted to whole inches,
                        // then split; for example 75 inches shows as 6 feet 3 inches.
                        if (theUnit.measUnits == MEASUREMENT_UNITS.US_ENGLISH) {
                            tempInches = (int) (theUnit.tankLength / MM_PER_INCH);
                            tempFeet = tempInches / 12;
                            lengthStr = String.format(getResources().getString(R.string.lengthFormatUS), tempFeet, tempInches % 12);
                            tempInches = (int) (theUnit.tankDiameter / MM_PER_INCH);
                            tempFeet = tempInches / 12;
                            diameterStr = String.format(getResources().getString(R.string.lengthFormatUS), tempFeet, tempInches % 12);
                        } else {
                            lengthStr = String.format(getResources().getString(R.string.lengthFormatMetric), theUnit.tankLength / 1000, (theUnit.tankLength % 1000) / 10);
                            diameterStr = String.format(getResources().getString(R.string.lengthFormatMetric), theUnit.tankDiameter / 1000, (theUnit.tankDiameter % 1000) / 10);
                        }
                        if (theUnit.measUnits == MEASUREMENT_UNITS.US_ENGLISH) {
                            // Capacity is shown in both units, with the user's own unit first.
                            capacityStr = String.format(getResources().getString(R.string.calculatedTankCapacity), theUnit.tankCapacityL / LITERS_PER_GALLON, getResources().getString(R.string.gallons), theUnit.tankCapacityL, getResources().getString(R.string.liters));
                        } else {
                            capacityStr = String.format(getResources().getString(R.string.calculatedTankCapacity), theUnit.tankCapacityL, getResources().getString(R.string.liters), theUnit.tankCapacityL / LITERS_PER_GALLON, getResources().getString(R.string.gallons));
                        }
                        if (theUnit.tankType == TANK_TYPE.LARGE || theUnit.tankType == TANK_TYPE.SMALL_HORIZONTAL || theUnit.tankType == TANK_TYPE.VERTICAL) {
                            vertDimensionStr = getResources().getString(R.string.diameter);
                        } else {
                            vertDimensionStr = getResources().getString(R.string.height);
                        }
                        if (theUnit.tankType.hasWidth) {
                            String widthStr;
                            if (theUnit.measUnits == MEASUREMENT_UNITS.US_ENGLISH) {
                                tempInches = (int) (theUnit.tankWidth / MM_PER_INCH);
                                tempFeet = tempInches / 12;
                                widthStr = String.format(getResources().getString(R.string.lengthFormatUS), tempFeet, tempInches % 12);
                            } else {
                                widthStr = String.format(getResources().getString(R.string.lengthFormatMetric), theUnit.tankWidth / 1000, (theUnit.tankWidth % 1000) / 10);
                            }
                            diameterStr += "\n" + getResources().getString(R.string.width) + getResources().getString(R.string.colon) + " " + widthStr;
                        }
                        // The verify dialog fills the $length, $diameter, $capacity and
                        // $vertdimension placeholders. For tanks with a width, the width line is
                        // appended to the diameter text.
                        GenericDialog.showDialog(this, R.string.pleaseVerify, android.R.drawable.ic_dialog_alert,
                            getResources().getString(R.string.tankDimensionsVerifyMessage).replace("$length", lengthStr).
                            replace("$diameter", diameterStr).replace("$capacity", capacityStr).replace("$vertdimension", vertDimensionStr), 2,
                            R.string.btnAccept, R.string.btnChange, "validateDimensions", true);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.tankDimensionsFail, Toast.LENGTH_SHORT).show();
                    }
                    // A capacity of exactly 0 also gets the dimensions-failed toast, on top of
                    // whatever the branches above showed.
                    if (tankCapacity == 0) {
                        Toast.makeText(getApplicationContext(), R.string.tankDimensionsFail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case GAUGE_READER_START:
                    setCurrentStep(CONFIG_STEP.GAUGE_SET_TYPE);
                    gaugeReaderSet = new GaugeReaderSet();
                    // Any extra thresholds page is popped before the gauge page is pushed, so Back
                    // from the gauge page does not return to it.
                    if (extraThresholdsPage) {
                        extraThresholdsPage = false;
                        getFragmentManager().popBackStackImmediate();
                    }
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, gaugeReaderSet)
                        .addToBackStack("Gauge Reader Select").commit();
                    break;
                case GAUGE_SET_TYPE:
                    gaugeReaderSet.saveGaugeType();
                    // The alarm voltages worked out at TANK_SANITY used the old gauge
                    if (theUnit.smallTankMonType == MONITOR_TYPE.EVENT && !setGaugeAlarmVoltages()) {
                        break;
                    }
                    throwOnInvalidMeasurement = false;
                    // Only the Rochester vertical gauge type asks whether it covers the whole tank
                    // or only part of it.
                    if (theUnit.gaugeMfr == PopulateGaugeTables.UNIT_GAUGE_TYPE_ROCHESTER_VERT) {
                        setCurrentStep(CONFIG_STEP.VERTICAL_GAUGE_CHOICE);
                    } else {
                        // All non-vertical gauges are assumed to be small horizontal tanks
                        theUnit.tankType = TANK_TYPE.SMALL_HORIZONTAL;
                        setCurrentStep(CONFIG_STEP.GAUGE_CALIBRATE_START);
                    }
                    configProcessNextStep(null);
                    break;
                case VERTICAL_GAUGE_CHOICE:
                    // Ask whether the gauge covers the whole tank or only part of it
                    GenericDialog.showDialog(this, R.string.pleaseVerify, android.R.drawable.ic_dialog_alert,
                        getResources().getString(R.string.vertGaugeRange), 2, R.string.btnWholeTank,
                        R.string.btnPartTank, "vertRange", true);
                    break;
                case VERTICAL_RANGE_ENTRY:
                    // User selected "part of tank" option
                    if (theUnit.hasCapability(CAPABILITY.VERTICAL)) {
                        CommonDialogs.verticalTankGRSet(this);
                    } else {
                        CommonDialogs.verticalTankGRMessage(this);
                        setCurrentStep(CONFIG_STEP.GAUGE_CALIBRATE_START);
                        configProcessNextStep(null);
                    }
                    break;
                case GAUGE_CALIBRATE_START:
                    setCurrentStep(CONFIG_STEP.GAUGE_CALIBRATE);
                    // Settings are queued for programming before the first gauge reading is
                    // queued. The new calibrate page then shows readings through
                    // updateGaugeCalibrationScreen.
                    unitConfService.configQueue.add(CONFIGURE_TASK.PROGRAM_NEW_UNIT);
                    unitConfService.configQueue.add(CONFIGURE_TASK.TAKE_GAUGE_MEASUREMENT);
                    gaugeReaderCalibrate = new GaugeReaderCalibrate();
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, gaugeReaderCalibrate)
                        .addToBackStack("Gauge Reader Calibrate").commit();
                    break;
                case GAUGE_CALIBRATE:
                    // If no calibrate page exists yet, GAUGE_CALIBRATE_START is run first, which
                    // creates it and queues a reading.
                    if (gaugeReaderCalibrate == null) {
                        // No calibrate page yet, start it first
                        setCurrentStep(CONFIG_STEP.GAUGE_CALIBRATE_START);
                        configProcessNextStep(null);
                    }
                    // The reading plus gaugeVoltOffset is converted to a fill percentage with the
                    // gauge table. Only a result inside the plausible range saves the gauge
                    // settings, to the unit and the database, and shows success; otherwise a toast
                    // asks the user to adjust the offset.
                    if (appDBHelper.calculatePctFillFromHallVoltage(this,
                            gaugeReaderCalibrate.currentReadingMV + theUnit.gaugeVoltOffset,
                            theUnit.gaugeMfr) >= XactUnit.MIN_PLAUSIBLE_FILL_PCT && appDBHelper.calculatePctFillFromHallVoltage(this,
                            gaugeReaderCalibrate.currentReadingMV + theUnit.gaugeVoltOffset,
                            theUnit.gaugeMfr) <= XactUnit.MAX_PLAUSIBLE_FILL_PCT) {
                        unitConfService.configQueue.add(CONFIGURE_TASK.SAVE_GAUGE_SETTINGS);
                        appDBHelper.saveGaugeSettings(theUnit);
                        setCurrentStep(CONFIG_STEP.GAUGE_CALIBRATION_COMPLETE);
                        GenericDialog.showDialog(this, 0, android.R.drawable.ic_dialog_info,
                            String.format(getResources().getString(R.string.calibrationSuccessMessage),
                            appDBHelper.calculatePctFillFromHallVoltage(this,
                            gaugeReaderCalibrate.currentReadingMV + theUnit.gaugeVoltOffset,
                            theUnit.gaugeMfr), ""), 2, R.string.btnFinish, R.string.btnGoBack,
                            "calibrateSucceeded", false);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.gaugeOffsetError, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case GAUGE_CALIBRATION_COMPLETE:
                    setCurrentStep(CONFIG_STEP.COMMISSION_START);
                    break;
                case CALIBRATION_CHOICE:
                    // Only previously commissioned units may skip calibration. Transducers also
                    // get the advanced-validation button; new units go straight to calibration.
                    if (theUnit.previouslyCommissioned) {
                        if (theUnit.sensorType == SENSOR_TYPE.GAUGE_READER) {
                            GenericDialog.showDialog(this, R.string.pleaseVerify,
                                android.R.drawable.ic_dialog_alert,
                                getResources().getString(R.string.skipCalibrationMessage), 2,
                                R.string.btnCommission, R.string.btnGoToCalibration,
                                "calibrationChoice", true);
                        } else {
                            GenericDialog.show3BtnDialog(this, R.string.pleaseVerify,
                                android.R.drawable.ic_dialog_alert,
                                getResources().getString(R.string.skipCalibrationMessage),
                                R.string.btnCommission, R.string.btnGoToCalibration,
                                R.string.advancedValidation, "calibrationChoice", true);
                        }
                    } else {
                        if (theUnit.sensorType == SENSOR_TYPE.GAUGE_READER) {
                            setCurrentStep(CONFIG_STEP.GAUGE_READER_START);
                            configProcessNextStep(null);
                        } else {
                            setCurrentStep(CONFIG_STEP.TRANSDUCER_CALIBRATE_START);
                            configProcessNextStep(null);
                        }
                    }
                    break;
                case TRANSDUCER_CALIBRATE_START:
                    // Calibration starts from the minimum gain, and it is programmed with the
                    // other settings before the page appears. onBackPressed restores a saved gain
                    // if the user leaves here.
                    theUnit.gain = XactUnit.MIN_UNIT_GAIN;
                    unitConfService.configQueue.add(CONFIGURE_TASK.PROGRAM_NEW_UNIT);
                    setCurrentStep(CONFIG_STEP.TRANSDUCER_CALIBRATE_FILL_LEVEL);
                    xducerCalibrate = new XducerCalibrate();
                    if (extraThresholdsPage) {
                        extraThresholdsPage = false;
                        getFragmentManager().popBackStackImmediate();
                    }
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, xducerCalibrate)
                        .addToBackStack("xducer calibrate").commit();
                    break;
                case CALIBRATION_SUCCESS:
                    calibrationSuccess();
                    break;
                case CHANNEL_SELECT:
                    // No usable location: the user picks a channel in the dialog, and a best-known
                    // location is applied. The positive or negative answer then moves to
                    // COMMISSION_START.
                    noLocationData();
                    setBestLocation();
                    skipLocation = true;
                    break;
                case CALIBRATION_FAILED:
                    calibrationFailure();
                    break;
                case CALIBRATION_WRONG_FILL:
                    GenericDialog.showDialog(this, 0, android.R.drawable.ic_dialog_info,
                        getResources().getString(R.string.calibrationWrongFillMessage).
                            replace("$fill_entered", String.format(
                                getResources().getString(R.string.percentFormatter),
                                theUnit.calibrationTargetFill)).
                        replace("$fill_found", String.format(
                            getResources().getString(R.string.percentFormatter),
                            theUnit.calculatePctFillFromTOF(theUnit.calibrationResultTOF,
                            theUnit.currentTemperatureC, theUnit.tankMedium))), 2,
                        R.string.btnContinue, R.string.btnGoBack, "calibrateWrongFill", true);
                    break;
                // A new medium needs its thresholds re-entered. The page is marked extra so the
                // SAVE_NEW_MEDIUM step pops it before saving and returning to the fill-level step.
                case CALIBRATION_THRESHOLD_UPDATE:
                    eventThresholdSet = new EventThresholdsSet();
                    Bundle evtArgs = new Bundle();
                    evtArgs.putBoolean("useNewMedium", true);
                    eventThresholdSet.setArguments(evtArgs);
                    extraThresholdsPage = true;
                    setCurrentStep(CONFIG_STEP.SAVE_NEW_MEDIUM);
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, eventThresholdSet)
                        .addToBackStack("Event monitor thresholds").commit();
                    break;
                case SAVE_NEW_MEDIUM:
                    if (extraThresholdsPage) {
                        extraThresholdsPage = false;
                        getFragmentManager().popBackStackImmediate();
                    }
                    doSaveNewMedium();
                    setCurrentStep(CONFIG_STEP.TRANSDUCER_CALIBRATE_FILL_LEVEL);
                    break;
                case SHOW_ERROR:
                    showError(errorMsg);
                    break;
                case COMMISSION_START:
                    // The -1,-1 pair marks no location. The contains check keeps repeated Next
                    // presses from queuing COMMISSION twice.
                    if (!skipLocation && theUnit.latitude == -1 && theUnit.longitude == -1) {
                        setCurrentStep(CONFIG_STEP.CHANNEL_SELECT);
                        configProcessNextStep(null);
                    } else {
                        if (!unitConfService.configQueue.contains(CONFIGURE_TASK.COMMISSION)) {
                            unitConfService.configQueue.add(CONFIGURE_TASK.COMMISSION);
                        }
                    }
                    break;
                case PING_UNIT_PREP:
                    unitConfService.configQueue.add(CONFIGURE_TASK.GATHER_PING_SETTINGS);
                    break;
                case PING_UNIT:
                    // The ping page is created once and reused on each visit. An extra thresholds
                    // page is dropped only when the ping page is first made.
                    if (unitPing == null) {
                        unitPing = new UnitPing();
                        // drop the extra thresholds page first
                        if (extraThresholdsPage) {
                            extraThresholdsPage = false;
                            getFragmentManager().popBackStackImmediate();
                        }
                    }
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, unitPing)
                        .addToBackStack("Test Pings").commit();
                    break;
                case PING_RESULTS:
                    // Results are shown, and the step returns to PING_UNIT so the user can run the
                    // test again from the same page.
                    displayPingResults(theUnit.testPingNumTries, theUnit.testPingNumGood, theUnit.testPingPass);
                    setCurrentStep(CONFIG_STEP.PING_UNIT);
                    break;
                case EXIT:
                    // Both services are stopped and cleared before finish(), so no queued task
                    // runs against this activity afterwards.
                    if (unitConfService != null) {
                        if (unitConfService.getConfigState() != CONFIG_STATE.FINISHED) {
                        }
                        unitConfService.stop();
                        unitConfService = null;
                    }
                    if (unitComService != null) {
                        if (unitComService.getConnectionState() != CONNECTION_STATE.NONE) {
                            unitComService.stop();
                        }
                        unitComService = null;
                    }
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    public void beginCalibration(View view) { // Called by onClick of Calibrate button
        // Does nothing unless the calibration page is attached. Each run resets the verify counts,
        // starts at minimum gain and clears stored frequencies. calibrationPass -2 marks a
        // fill-level search and 1 the first gain pass; doCalibratePassComplete and
        // cancelCalibration rely on these values.
        if (xducerCalibrate.isAdded()) {
            theUnit.calibrationVerifyTries = 0;
            theUnit.calibrationVerifyGood = 0;
            xducerCalibrate.beginCalibration();
            theUnit.inCalibration = true;
            theUnit.gain = XactUnit.MIN_UNIT_GAIN; // Start with minimum gain
            theUnit.theFrequencies.clear();
            if (theUnit.unknownFill) { // Fill level unknown, determine it first
                theUnit.calibrationPass = -2;
                unitConfService.configQueue.add(CONFIGURE_TASK.DETERMINE_TANK_LEVEL);
            } else {
                theUnit.calibrationPass = 1;
                unitConfService.configQueue.add(CONFIGURE_TASK.CALIBRATE_TRANSDUCER);
            }
            updateCalibrationStatus();
        }
    }

    @Override
    public void doTankMeasurementComplete () throws Exception {
        // The reading enables the Accept button. If a measurement error moved the step to
        // SHOW_ERROR, advancing shows it.
        updateGaugeCalibrationScreen(true);
        if (getCurrentStep() == CONFIG_STEP.SHOW_ERROR) {
            configProcessNextStep(null);
        }
    }

    @Override
    public void doSimpleSetComplete () {
        // Simple set-task completions advance the wizard except at these steps, which wait for a
        // dialog answer or are advanced by their own code.
        if(getCurrentStep() != CONFIG_STEP.CALIBRATION_SUCCESS &&
                getCurrentStep() != CONFIG_STEP.CALIBRATION_CHOICE &&
                getCurrentStep() != CONFIG_STEP.COMMISSION_START &&
                getCurrentStep() != CONFIG_STEP.TANK_HEAD_TYPE) {
            configProcessNextStep(null);
        }
    }

    @Override
    public void doUnitConfigureServiceReady () {
        // After a reconnect the paused queue resumes where it stopped. On a first connect the
        // unit's settings are gathered, and settingsGathered then advances from CONNECTING.
        if (reConnecting) {
            reConnecting = false;
            connectionLostFlag = false;
            unitConfService.setPauseConfig(false);
        } else {
            unitConfService.configQueue.add(CONFIGURE_TASK.GATHER_SETTINGS);
        }
    }

    @Override
    public void settingsGathered () {
        configProcessNextStep(null);
    }

    @Override
    public void cancelCalibration (View view) {
        // Only the running stage can be interrupted: pass -2 is the fill search and -3 the clamp
        // delay. Pass 1 or higher is the gain scan, and only on units with INTERRUPT. Otherwise
        // the flag is honored when the current pass completes.
        if (theUnit.inCalibration) {
            theUnit.requestCalibrationCancel = true;
            if (unitConfService != null) {
                if (theUnit.calibrationPass == -2) {
                    unitConfService.cancelGuessFill();
                } else if (theUnit.calibrationPass == -3) {
                    unitConfService.cancelCalClampDelay();
                } else if (theUnit.calibrationPass > 0 && theUnit.hasCapability(CAPABILITY.INTERRUPT)) {
                    unitConfService.cancelScan();
                }
        }
        }
        updateCalibrationStatus();
    }

    private void calibrationFailure () {
        theUnit.inCalibration = false;
        // With no verification counts, or fewer good results than the ratio needs, the user may
        // only see tips or restart. Otherwise the good-of-tries counts are shown with a Continue
        // choice.
        if (!theUnit.calibrationVerifyFailed ||
                theUnit.calibrationVerifyTries <= 0 ||
                theUnit.calibrationVerifyGood < (theUnit.calibrationVerifyTries * TransducerFunctions.MIN_CALIBRATION_VERIFY_SUCCESS_RATIO)) {
            GenericDialog.showDialog(this, 0, android.R.drawable.ic_dialog_alert,
                // try again, or exit app
                R.string.calibrationCompleteFailure, 2, R.string.btnMoreTips, R.string.btnRestart,
                "calibrateFailed", false);
        } else {
            GenericDialog.showDialog(this, 0, android.R.drawable.ic_dialog_alert,
                // continue on, or try again
                String.format(getResources().getString(R.string.calibrationVerifyFailure),
                    theUnit.calibrationVerifyGood, theUnit.calibrationVerifyTries), 2,
                R.string.btnContinue, R.string.btnRestart, "calibrateVerifyFailed", false);
        }
    }

    private void calibrationSuccess () {
        // The success text shows the fill implied by the calibrated TOF and the lowest measurable
        // percentage plus one.
        String message = String.format(getResources().getString(R.string.calibrationSuccessMessage),
            theUnit.calculatePctFillFromTOF(theUnit.calibrationResultTOF, theUnit.currentTemperatureC, theUnit.tankMedium),
            String.format(getResources().getString(R.string.tankMinMeas), theUnit.calculateMinPct() + 1));
        GenericDialog.show3BtnDialog(this, 0, android.R.drawable.ic_dialog_info,
            message, R.string.btnFinish, R.string.btnGoBack, R.string.advancedValidation,
            "calibrateSucceeded", false);
    }

    @Override
    public void doFFSComplete () {
        callFFSDone();
    }

    private void displayPingResults (int tries, int good, boolean success) {
        // Display the results of testing pings
        if (success) {
            // The format gets the good count, the try count, the fixed 5.0, the target TOF and, on
            // success only, the fill percentage it implies. The ping button is re-enabled after
            // either result.
            GenericDialog.showDialog(this, String.format(
                    getResources().getString(R.string.testPingSuccess), good, tries,
                    5.0,
                    theUnit.testTargetTOF,
                    theUnit.calculatePctFillFromTOF(theUnit.testTargetTOF, theUnit.currentTemperatureC, theUnit.tankMedium)), "pingSuccess", false);
        } else {
            GenericDialog.showDialog(this, String.format(
                    getResources().getString(R.string.testPingFailure), good, tries,
                    5.0,
                    theUnit.testTargetTOF), "pingFailure", false);
        }
        UnitPing.setPingButtonEnabled(this, true);
    }

    private void noLocationData () {
        // Positive on this dialog maps to channel A and negative to channel C in the
        // CHANNEL_SELECT handlers.
        GenericDialog.showDialog(this, 0, 0,
            getResources().getString(R.string.noGPSMessage) + "\n" +
                getResources().getString(R.string.selectChannel)+"\n" +
                getResources().getString(R.string.channelA)+ " - " +
                getResources().getString(R.string.northAmerica)+"\n" +
                getResources().getString(R.string.channelC) + " - " +
                getResources().getString(R.string.everywhereElse)+"\n", 2,
            R.string.channelA, R.string.channelC, "channelSelect", true);
    }

    public void updateGaugeMeasurement () {
        // A reading is queued only when nothing else is pending, so repeated refresh requests
        // cannot pile up gauge measurements.
        if (unitConfService.configQueue.isEmpty()) {
            unitConfService.configQueue.add(CONFIGURE_TASK.TAKE_GAUGE_MEASUREMENT);
        }
    }

    public void doExtraThresholds () {
        eventThresholdSet = new EventThresholdsSet();
        Bundle args = new Bundle();
        args.putBoolean("useNewMedium", false); // Normal case
        eventThresholdSet.setArguments(args);
        // Any earlier extra page is popped first, so only one extra thresholds page is ever on the
        // back stack. The flag is then set again for the new page.
        if (extraThresholdsPage) {
            extraThresholdsPage = false;
            getFragmentManager().popBackStackImmediate();
        }
        extraThresholdsPage = true;
        getFragmentManager().beginTransaction().replace(R.id.mainFrame, eventThresholdSet)
            .addToBackStack("Event monitor thresholds").commit();
    }
}
