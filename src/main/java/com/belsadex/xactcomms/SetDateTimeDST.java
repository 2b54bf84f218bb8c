/*
 * Sets the unit's date, time and DST rules. The step machine shows the date/time check page, then
 * connects, then shows a success dialog and exits. Once the configure service is ready, the
 * minimum settings are gathered; settingsGathered then generates DST rules and queues
 * SET_DATETIME. When that task completes, the DST string is saved locally, a disconnect is queued,
 * and the step machine shows the success dialog.
 */
package com.belsadex.xactcomms;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class SetDateTimeDST extends UnitConfigure implements GenericDialog.ActivityCallback {
    private static final String TAG = "SetDateTimeDST";

    private static final boolean D = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_unit);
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
                    // Connecting starts straight after the time check, with no confirmation
                    // dialog.
                    setCurrentStep(CONFIG_STEP.CONNECTING);
                    Progress progress = new Progress();
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, progress).commit();
                    unitConnect();
                    break;


                // Reached from doSimpleSetComplete after SET_DATETIME finishes. EXIT is set before
                // the dialog so that its Finish ends the activity.
                case CONNECTING:
                    setCurrentStep(CONFIG_STEP.EXIT);// for next click
                    GenericDialog.showDialog(this, R.string.processComplete, android.R.drawable.ic_dialog_info, R.string.unitDateTimeSetSucceed, 1, R.string.btnFinish, 0, "processError", false);

                    break;


                case SHOW_ERROR:
                    showError(errorMsg);
                    break;


                case EXIT:
                    // Each service is stopped only when it is not already finished or
                    // disconnected, then nulled.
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
        // save the DST string
        appDBHelper.saveDSTString(theUnit);
        // do the disconnect
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.DISCONNECT);
        configProcessNextStep(null);
    }


    @Override
    public void doUnitConfigureServiceReady() {
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.GATHER_MIN_SETTINGS);
    }

    @Override
    public void settingsGathered() {
        // now need to fix up the DST string
        try {theUnit.dstParams = UnitCommands.generateUnitDSTRules(tzDbHelper);}
        catch (Exception e) { Log.e(TAG,"Error setting DST");}
        // and set the date time
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.SET_DATETIME);
    }


    /**
     * With errorFlag set, the config service is stopped first. Errors while connecting, after
     * success or on the error page all end through EXIT, and any other step counts as a lost
     * connection.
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
            } else if (getCurrentStep()==CONFIG_STEP.EXIT) {// exit the activity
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
     * Every dialog button on this activity advances the step.
     */
    @Override
    public void doNegativeClick() {
        configProcessNextStep(null);
    }

    @Override
    public void doNeutralClick() {
        configProcessNextStep(null);
    }
}
