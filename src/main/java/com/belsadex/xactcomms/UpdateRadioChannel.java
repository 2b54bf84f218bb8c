/*
 * Sets a unit's radio channel from the device location, using the same step machine as the other
 * configure screens. START connects and the location settings are gathered, then CONNECTING checks
 * whether a location is known. With a location, CHANNEL_SET shows latitude, longitude and channel
 * so the user can accept, go back or choose manually. Without one, NO_GPS_WAIT offers to wait and
 * retry, choose manually or go back. Accepting or choosing saves the unit's location and channel
 * and queues SET_LOCATION_SETTINGS with the step already at EXIT, so the configProcessNextStep
 * call in doSimpleSetComplete finishes the activity.
 */
package com.belsadex.xactcomms;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

/**
 * Handle auto-setting of the channel depending upon location.
 */

public class UpdateRadioChannel extends UnitConfigure implements GenericDialog.ActivityCallback {
    private final static String TAG = "UpdateRadioChannel";
    private final static boolean DEBUG = false;
    /**
     * Bound to the looper of the thread that builds the activity, and used only to run the next
     * step again after a pause.
     */
    private final Handler runDelayedNextStep = new Handler();
    private final Runnable delayedNextStep = new Runnable(){
        public void run(){
            configProcessNextStep(null);
        }
    };

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Set our location
        startLocationLookup();
    }

    public void configProcessNextStep(View view) {
        // Still reconnecting, ask the user to wait
        if(reConnecting){
            // While reconnecting no step runs and the step stays as it was. The user only gets a
            // wait message.
            Toast.makeText(getApplicationContext(), R.string.pleaseWait, Toast.LENGTH_SHORT).show();
        } else {
            switch (getCurrentStep()) {
                case START:
                    Progress newFrag = new Progress();
                    getFragmentManager().beginTransaction()
                            .replace(R.id.mainFrame, newFrag)
                            .commit();
                    setCurrentStep(CONFIG_STEP.CONNECTING);
                    unitConnect();
                    break;
                case SHOW_ERROR:
                    showError(errorMsg);
                    break;
                case CONNECTING:
                    // Try to get our best location
                    if(theUnit.latitude == -1 && theUnit.longitude == -1)
                        setBestLocation();
                    if(theUnit.latitude == -1 && theUnit.longitude == -1)
                        setCurrentStep(CONFIG_STEP.NO_GPS_WAIT);
                    else
                        setCurrentStep(CONFIG_STEP.CHANNEL_SET);
                    // Runs the chosen step at once, so a single call goes straight on to the
                    // matching dialog.
                    configProcessNextStep(null);
                    break;
                case NO_GPS_WAIT:
                    // Wait some more
                    GenericDialog.show3BtnDialog(this, R.string.pleaseVerify, android.R.drawable.ic_dialog_alert, getResources().getString(R.string.noGPSWaitMessage), R.string.btnWait, R.string.btnManual, R.string.btnGoBack, "noGPSWait", false);
                    break;
                case CHANNEL_SET:
                    // Show position and channel info
                    String chanLabel;
                    // Any channel other than A is labelled as channel C.
                    if(theUnit.channel == XactUnit.RADIO_CHANNEL.A)
                        chanLabel = getResources().getString(R.string.channelA);
                    else
                        chanLabel = getResources().getString(R.string.channelC);
                    // For example, a latitude of 51.5 replaces $lat with "51.5000". Locale.ENGLISH
                    // keeps a dot as the decimal mark. The buttons map to accept, go back and
                    // manual in that order.
                    GenericDialog.show3BtnDialog(this, 0, android.R.drawable.ic_dialog_info, getResources()
                            .getString(R.string.locationDetailsMessage)
                                    .replace("$lat", String.format(Locale.ENGLISH,"%.4f", theUnit.latitude))
                                    .replace("$lon", String.format(Locale.ENGLISH,"%.4f", theUnit.longitude))
                                    .replace("$chan", chanLabel)
                    , R.string.btnAccept, R.string.btnGoBack, R.string.btnManual, "channelSet", false);
                    break;
                case CHANNEL_SELECT:
                    // Channel A is the positive button and channel C the negative one, which is
                    // the order doPositiveClick and doNegativeClick read them in.
                    GenericDialog.showDialog(this, 0, 0, R.string.selectChannel, 2, R.string.channelA, R.string.channelC, "channelSelect", true);
                    break;
                case EXIT:
                    if (unitConfService != null) {
                        if (unitConfService.getConfigState() != UnitConfigureService.CONFIG_STATE.FINISHED) {
                            unitConfService.stop();
                        }
                        unitConfService = null;
                    }
                    // Unbind from the communications service
                    if (unitComService != null) {
                        if (unitComService.getConnectionState() != ComService.CONNECTION_STATE.NONE)
                            unitComService.stop();
                        unitComService = null;
                    }
                    finish();
                    break;
            }
        }
    }

    public void doSimpleSetComplete(){
        Toast.makeText(this, R.string.complete, Toast.LENGTH_LONG).show();
        // After a channel has been saved the step is already EXIT, so this run closes the services
        // and finishes the activity.
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.DISCONNECT);
        configProcessNextStep(null);
    }

    public void doUnitConfigureServiceReady(){
        // Only the location settings are gathered. settingsGathered then runs the CONNECTING step.
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.GATHER_LOCATION_SETTINGS);
    }

    public void settingsGathered(){
        configProcessNextStep(null);
    }

    public void doPositiveClick(){
        // If there was an error
        if(errorFlag) {
            // On an error the configure service is stopped and dropped before the step decides
            // between exiting and connectionLost.
            unitConfService.stop();
            unitConfService = null;
            if(getCurrentStep() == CONFIG_STEP.CONNECTING) {
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            } else if(getCurrentStep() == CONFIG_STEP.SHOW_ERROR) {
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            } else
                connectionLost();
        } else if (getCurrentStep() == CONFIG_STEP.NO_GPS_WAIT) {
            // The lookup stopped at the first check, so it starts again, and CONNECTING is set
            // before the delay so the delayed run re-checks the location.
            startLocationLookup();
            setCurrentStep(CONFIG_STEP.CONNECTING);
            runDelayedNextStep.postDelayed(delayedNextStep, SHORT_PAUSE);
        } else if (getCurrentStep() == CONFIG_STEP.CHANNEL_SET){
            // EXIT is set before saving and queuing, so nothing more runs here. The flow ends when
            // doSimpleSetComplete runs the step.
            setCurrentStep(CONFIG_STEP.EXIT);
            appDBHelper.saveLatLongChannel(theUnit);
            unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.SET_LOCATION_SETTINGS);
        }else if (getCurrentStep() == CONFIG_STEP.CHANNEL_SELECT){
            // A manual choice of A overwrites theUnit's channel before the location and channel
            // are saved.
            theUnit.channel = XactUnit.RADIO_CHANNEL.A;
            setCurrentStep(CONFIG_STEP.EXIT);
            appDBHelper.saveLatLongChannel(theUnit);
            unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.SET_LOCATION_SETTINGS);
        } else {
            configProcessNextStep(null);
        }
    }

    public void doNegativeClick(){
        // In NO_GPS_WAIT the negative button means manual, and in CHANNEL_SELECT it means channel
        // C.
        if(getCurrentStep() == CONFIG_STEP.NO_GPS_WAIT) {
            setCurrentStep(CONFIG_STEP.CHANNEL_SELECT);
            configProcessNextStep(null);
        }else if (getCurrentStep() == CONFIG_STEP.CHANNEL_SELECT){
            theUnit.channel = XactUnit.RADIO_CHANNEL.C;
            setCurrentStep(CONFIG_STEP.EXIT);
            appDBHelper.saveLatLongChannel(theUnit);
            unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.SET_LOCATION_SETTINGS);
        } else {
            // This covers the go-back button of CHANNEL_SET and any other step, all of which exit.
            setCurrentStep(CONFIG_STEP.EXIT);
            configProcessNextStep(null);
        }
    }

    public void doNeutralClick(){
        // Neutral means go back in NO_GPS_WAIT and manual in CHANNEL_SET. In any other step it
        // does nothing.
        if (getCurrentStep() == CONFIG_STEP.NO_GPS_WAIT) {
            setCurrentStep(CONFIG_STEP.EXIT);
            configProcessNextStep(null);
        } else if (getCurrentStep() == CONFIG_STEP.CHANNEL_SET) {
            setCurrentStep(CONFIG_STEP.CHANNEL_SELECT);
            configProcessNextStep(null);
        }
    }

    public void onDestroy(){
        super.onDestroy();
        // Removes a pending delayed step, so it cannot run once the activity has been destroyed.
        runDelayedNextStep.removeCallbacks(delayedNextStep);
    }
}
