/*
 * Connects to a unit, reads its full settings and takes one tank measurement, choosing transducer
 * or gauge by the unit's sensor type. It then shows the tank status dialog and disconnects on
 * exit. configProcessNextStep drives the steps, and service callbacks and dialog buttons re-enter
 * it. Ping-test steps show a UnitPing page and report results in dialogs. The ping button is
 * disabled while an FFS task runs. Tank medium and clamp/delay changes are stored locally and
 * queued to the unit.
 */
package com.belsadex.xactcomms;

import android.view.View;
import android.widget.Toast;

public class TakeMeasurement extends UnitConfigure implements GenericDialog.ActivityCallback {
    private static final String TAG = "TakeMeasurement";

    private static final boolean D = false;

    @Override
    public void initUnitConfigure() {
        pingBackTo = CONFIG_STEP.CONNECTING; // step to return to after pinging
    }

    @Override
    public void configProcessNextStep(View view) {

        // During a reconnect every step request is dropped with a toast. Unlike with
        // stopEverything, no pending step is recorded.
        if (reConnecting) {
            Toast.makeText(this,R.string.pleaseWait,Toast.LENGTH_SHORT).show();
            return;
        }


        if (stopEverything) { // stop processing, remember the pending step
            stepPending=true;
        } else {

            switch (getCurrentStep()) {

                case START:
                    setCurrentStep(CONFIG_STEP.CONNECTING);
                    Progress progress = new Progress();
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, progress).commit();
                    // After a configuration change the activity starts again here. The page that was
                    // showing is replaced now, before it resumes and sets its own step.
                    getFragmentManager().executePendingTransactions();
                    unitConnect();
                    break;


                case CONNECTING:
                    // Reached from doTankMeasurementComplete. EXIT is set first, so the status
                    // dialog's button ends the activity.
                    setCurrentStep(CONFIG_STEP.EXIT);// for next click
                    CommonDialogs.doTankStatusDialog(this);;
                    break;


                case PING_UNIT:
                    // The UnitPing page is created once, after the transducer defaults are
                    // applied, and is reused on later visits.
                    if (unitPing == null) {
                        theUnit.setTransducerDefaults();
                        unitPing = new UnitPing();
                    }
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, unitPing).commit();
                    break;


                case PING_RESULTS:
                    displayPingResults(theUnit.testPingNumTries, theUnit.testPingNumGood, theUnit.testPingPass);
                    // Returns the step to PING_UNIT, so the ping page stays current while the
                    // result dialog is shown.
                    setCurrentStep(CONFIG_STEP.PING_UNIT);
                    break;


                case SHOW_ERROR:
                    setCurrentStep(CONFIG_STEP.EXIT);// for next click
                    showError(errorMsg);
                    break;


                case EXIT:
                    // A DISCONNECT task is queued instead of stopping the service directly, and
                    // then the activity closes.
                    if (unitConfService != null)
                        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.DISCONNECT);

                    finish();
                    break;


                default:
                    break;
            }
        }
    }


    @Override
    public void doTankMeasurementComplete() {
        configProcessNextStep(null);
    }

    @Override
    public void doSimpleSetComplete() {
        configProcessNextStep(null);
    }


    @Override
    public void doUnitConfigureServiceReady() {
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.GATHER_SETTINGS);
    }

    /**
     * Only TRANSDUCER sensors take the transducer measurement; every other sensor type takes the
     * gauge measurement.
     */
    @Override
    public void settingsGathered() {
        // take the measurement that fits the sensor type
        if (theUnit.sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
            unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.TAKE_XDUCER_MEASUREMENT);
        } else {
            unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.TAKE_GAUGE_MEASUREMENT);
        }
    }



    /**
     * With errorFlag set, the config service is stopped if present. Connect errors and the exit
     * step end the activity; other steps count as a lost connection.
     */
    @Override
    public void doPositiveClick() {
        // configProcessNextStep called from here
        if (errorFlag) {
            if (unitConfService != null) unitConfService.stop();
            unitConfService=null;

            if (getCurrentStep()==CONFIG_STEP.CONNECTING) {// connect error - exit
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            } else if (getCurrentStep()==CONFIG_STEP.EXIT) {// exit the activity
                configProcessNextStep(null);
            } else {  // connection to the unit lost
                connectionLost();
            }
        } else { // No Error
            // test pings stay on the ping screen so they can be redone
            if (getCurrentStep() != CONFIG_STEP.PING_UNIT && getCurrentStep() != CONFIG_STEP.PING_RESULTS) {
                configProcessNextStep(null);
            }
        }
    }

    @Override
    public void doNegativeClick() {
        configProcessNextStep(null);
    }

    @Override
    public void doNeutralClick() {
        configProcessNextStep(null);
    }

    private void displayPingResults(int tries, int good, boolean success) {
        if (success) {
            // Both messages fill in the good and total tries, the fixed 5.0 and the target time of
            // flight. The success text also gets a fill percentage computed from that time of
            // flight, the current temperature and the tank medium.
            GenericDialog.showDialog(this, String.format(getResources().getString(R.string.testPingSuccess), good, tries, 5.0, theUnit.testTargetTOF, theUnit.calculatePctFillFromTOF(theUnit.testTargetTOF, theUnit.currentTemperatureC, theUnit.tankMedium)), "pingSuccess", true);
        } else {
            GenericDialog.showDialog(this, String.format(getResources().getString(R.string.testPingFailure), good, tries, 5.0, theUnit.testTargetTOF), "pingFailure", true);
        }
        // now re-enable the ping button
        UnitPing.setPingButtonEnabled(this, true);
    }


    @Override
    public void doFFS() {
        // disable ping button and do the ffs
        UnitPing.setPingButtonEnabled(this, false);
        // The ping button stays disabled until doFFSComplete enables it again.
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.DO_FFS);
    }

    @Override
    public void setUnitMedium(MediaPhysics.Medium medium, double density) {
        // The density is set on the medium object after it is stored in theUnit. Both values are
        // then saved under the unit's esn before SAVE_TANK_CONTENTS is queued.
        theUnit.tankMedium = medium;
        theUnit.tankMedium.setDensity(density);
        appDBHelper.saveTankMedium(theUnit.esn, medium.id);
        appDBHelper.saveTankMediumDensity(theUnit.esn, density);

        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.SAVE_TANK_CONTENTS);
    }

    @Override
    public void saveUnitClampDelay(int clamp, int delay) {
        // The values are set on theUnit before SAVE_CLAMP_DELAY is queued; the local database copy
        // is written afterwards.
        theUnit.clampTime = clamp;
        theUnit.delayTime = delay;
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.SAVE_CLAMP_DELAY);
        appDBHelper.saveClampDelay(theUnit);
    }

    @Override
    public void doFFSComplete() {
        // Does nothing when no ping page has been created.
        if (unitPing != null) {
            callFFSDone();
            // now re-enable the ping button
            UnitPing.setPingButtonEnabled(this, true);
        }
    }
}
