/*
 * Runs the battery-replacement sequence as a step machine. configProcessNextStep reads the current
 * step, shows the next page or dialog and moves the step on, and dialog clicks and service
 * callbacks call back into it. The flow shows the date/time check page, then asks the user to
 * confirm the replacement, then connects to the unit. When the minimum settings arrive, it
 * generates DST rules and queues REPLACE_BATTERY. The EXIT step stops any live services and closes
 * the activity.
 */
package com.belsadex.xactcomms;

import android.content.Intent;
import android.util.Log;
import android.view.View;

public class ReplaceBattery extends UnitConfigure implements GenericDialog.ActivityCallback {
    private static final String TAG = "ReplaceBattery";

    private static final boolean D = false;


    /**
     * With errorFlag set, the config service is stopped and dropped first. A failure while
     * connecting, or on the error page, ends the activity through EXIT. Any other step is handled
     * as a lost connection. Without an error, the click simply advances the current step.
     */
    @Override
    public void doPositiveClick() {

        // configProcessNextStep called from here
        if (errorFlag) {
            unitConfService.stop();
            unitConfService=null;

            if (getCurrentStep()==CONFIG_STEP.CONNECTING) {// connect error - exit
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            } else if (getCurrentStep()==CONFIG_STEP.SHOW_ERROR) {// exit the activity
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            } else {  // connection to the unit lost
                connectionLost();
            }
        } else { // No Error
            configProcessNextStep(null);
        }
    }

    /**
     * Cancel on the final verify step leaves through EXIT. On the confirmation dialog it only
     * rewinds the step, without calling configProcessNextStep, so no new page is shown.
     */
    @Override
    public void doNegativeClick() {
        // configProcessNextStep called from here
        if (getCurrentStep()==CONFIG_STEP.BATTERY_VERIFY) {
            setCurrentStep(CONFIG_STEP.EXIT);
            configProcessNextStep(null);
        } else if (getCurrentStep()==CONFIG_STEP.BATTERY_PREP) {
            // Go back from the replacement check: the time page asks again on its next Finish.
            setCurrentStep(CONFIG_STEP.VERIFY_DATETIME);
        }

    }

    @Override
    public void doNeutralClick() {
        // configProcessNextStep called from here
        configProcessNextStep(null);
    }

    @Override
    public void adjustTime(View view) {
        // Opens the system date and time settings screen so the phone clock can be corrected; the
        // request code is 0.
        Intent adjustTimeIntent = new Intent("android.settings.DATE_SETTINGS");
        startActivityForResult(adjustTimeIntent, 0);
    }

    @Override
    public void configProcessNextStep(View view) {

        if (stopEverything) { // stop processing, remember the pending step
            stepPending=true;
        } else {

            switch (getCurrentStep()) {

                // Start at the date/time verification screen:
                //  next goes to => VERIFY_DATETIME
                case START:
                    setCurrentStep(CONFIG_STEP.VERIFY_DATETIME);
                    DateTimeVerify dateTimeVerify = new DateTimeVerify();
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, dateTimeVerify).commit();
                    break;

                case VERIFY_DATETIME:
                    // The step moves to BATTERY_PREP before the dialog appears. Finish then runs
                    // the BATTERY_PREP case, and Go Back reaches the BATTERY_PREP branch of
                    // doNegativeClick.
                    setCurrentStep(CONFIG_STEP.BATTERY_PREP);
                    //now ask the user to verify the correct selection
                    GenericDialog.showDialog(this, R.string.pleaseVerify, 0, R.string.batteryReplacedVerifyMessage, 2, R.string.btnFinish, R.string.btnGoBack, "battVerifyDialog", true);
                    break;

                // Prepare the battery replacement
                //  next goes to =>  CONNECTING
                case BATTERY_PREP:

                    setCurrentStep(CONFIG_STEP.CONNECTING);
                    Progress progress = new Progress();
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, progress).commit();
                    // The Progress page goes up before unitConnect. doUnitConfigureServiceReady
                    // and settingsGathered then bring control back to the CONNECTING case.
                    unitConnect();
                    break;

                // Connecting:
                //  next goes to =>  BATTERY_VERIFY
                case CONNECTING:
                    // If DST generation throws, the error is only logged and theUnit keeps its
                    // previous dstParams. REPLACE_BATTERY is still queued.
                    setCurrentStep(CONFIG_STEP.BATTERY_VERIFY);
                    // Set standard DST
                    try {theUnit.dstParams = UnitCommands.generateUnitDSTRules(tzDbHelper);}
                    catch (Exception e) { Log.e(TAG,"Error setting DST");}
                    //
                    unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.REPLACE_BATTERY); // set replace battery
                    break;

                case BATTERY_VERIFY:
                    GenericDialog.showDialog(this, R.string.processComplete, 0, R.string.completeBatteryReplace, 1, R.string.btnFinish, 0, "processComplete", false);
                    // EXIT is set after the dialog is shown, so the dialog's Finish ends the
                    // activity.
                    setCurrentStep(CONFIG_STEP.EXIT);
                    break;

                case SHOW_ERROR:
                    showError(errorMsg);
                    break;

                case EXIT:
                    // Each service is stopped only when it is not already finished or
                    // disconnected. It is then nulled, so later calls find nothing to stop.
                    if (unitConfService != null) {
                        if (unitConfService.getConfigState() != UnitConfigureService.CONFIG_STATE.FINISHED)
                            unitConfService.stop();
                        unitConfService = null;
                    }
                    if (unitComService != null) {
                        if (unitComService.getConnectionState() != ComService.CONNECTION_STATE.NONE)
                            unitComService.stop();
                        unitComService = null;
                    }
                    finish();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void doSimpleSetComplete() {
        // nothing for now
    }


    @Override
    public void doUnitConfigureServiceReady() {
        // Only the minimum settings are gathered. Their arrival calls settingsGathered, which
        // advances the CONNECTING step.
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.GATHER_MIN_SETTINGS);
    }

    @Override
    public void settingsGathered() {
        configProcessNextStep(null);
    }


}
