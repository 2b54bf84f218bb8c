/*
 * Drives the firmware update of a connected unit as a step machine: configProcessNextStep acts on
 * the current step, and the service callbacks and dialog button handlers set the next step and
 * then call it again. START checks that any updates exist and connects. Once the configure service
 * is ready it gathers the minimal settings, settingsGathered loads the unit's options into fwList,
 * and CONNECTING shows them in a list dialog. selectFirmwareForUpdate hands the picked entry to
 * the configure service and moves to UPDATE_FIRMWARE, which adds a byte counter and a bar to the
 * progress view, queues the flash task and is updated through updateFWProgress. EXIT stops and
 * drops both services and finishes the activity.
 */
package com.belsadex.xactcomms;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Connects to an Xact, offers the firmware updates available for it and
// flashes the one the user picks.
public class UpdateFirmware extends UnitConfigure implements GenericDialog.ActivityCallback {
    private final static String TAG = "UpdateFirmware";
    public final static String FW_PATH = "/fw/";
    public final static String FW_TYPE_TRANSDUCER = "TRANSDUCER";
    public final static String FW_TYPE_DIGITAL = "DIGITAL";
    private final static boolean DEBUG = false;
    /**
     * Holds the options shown in the firmware list dialog. settingsGathered replaces it with the
     * options for the connected unit, and FIRMWARE_ISSUE replaces it with the default options.
     */
    private List<AppDBHelper.Firmware> fwList = new ArrayList<>();
    /**
     * Created only in the UPDATE_FIRMWARE step, so updateFWProgress relies on that step having run
     * first.
     */
    private ProgressBar fwProgress;
    /**
     * Stays null until UPDATE_FIRMWARE adds it, which is why updateFWProgress checks it before
     * writing.
     */
    private TextView progressLines = null;

    @Override
    void initUnitConfigure() {
        useTestMode = true;
    }

    /**
     * Called with the row picked from the firmware list, and passes that same position to both
     * appDBHelper lookups, for the name and for the flash command. UPDATE_FIRMWARE is set before
     * configProcessNextStep is called, so that call builds the progress views and queues the
     * flash.
     */
    public void selectFirmwareForUpdate(int position) {
        unitConfService.setFirmwareToUpdate(appDBHelper.getFWName(position), appDBHelper.getFlashCommand(position));
        setCurrentStep(CONFIG_STEP.UPDATE_FIRMWARE);
        configProcessNextStep(null);
    }

    @Override
    public void configProcessNextStep(View view) {
        // Defer the step while everything is stopped
        if(stopEverything) {
            // While stopped, the step is only marked as pending rather than run, and the current
            // step is left unchanged.
            stepPending = true;
        } else {
            switch (getCurrentStep()) {
                case START:
                    // With no updates at all the flow ends here. EXIT is set before the dialog is
                    // shown, so a plain accept on it reaches the final else of doPositiveClick and
                    // runs EXIT.
                    if (appDBHelper.fwUpdatesExist()) {
                        // CONNECTING is set before unitConnect, so the next run of this method,
                        // which settingsGathered makes, checks the unit for firmware.
                        setCurrentStep(CONFIG_STEP.CONNECTING);
                        Progress newFrag = new Progress();
                        getFragmentManager().beginTransaction()
                                .replace(R.id.mainFrame, newFrag)
                                .commit();
                        unitConnect();
                    } else {
                        setCurrentStep(CONFIG_STEP.EXIT);
                        GenericDialog.showDialog(this, 0, android.R.drawable.ic_dialog_alert, R.string.noFWUpdates, 1, R.string.btnAccept, 0, "processError", false);
                    }
                    break;
                case SHOW_ERROR:
                    showError(errorMsg);
                    break;
                case CONNECTING:
                    // Try looking for firmware
                    if(theUnit.hasBrokenFlashUtility()){
                        setCurrentStep(CONFIG_STEP.EXIT);
                        GenericDialog.showDialog(this, 0, android.R.drawable.ic_dialog_alert, R.string.unableToUpdateFirmwareMessage, 1, R.string.btnAccept, 0, "unableToInstall", false);
                    } else if (appDBHelper.fwUpdateAvailable(theUnit, this)) {
                        // If fw needs updating, show a dialog listing the versions to update to.
                        CommonDialogs.showFirmwareDialogList(this, fwList);
                    } else {
                        setCurrentStep(CONFIG_STEP.EXIT);
                        GenericDialog.showDialog(this, 0, android.R.drawable.ic_dialog_alert, R.string.noFirmwareUpdatesMessage, 1, R.string.btnAccept, 0, "noFWtoInstall", false);
                    }
                    break;
                // User choose to pick the firmware from a list
                case FIRMWARE_ISSUE:
                    // Uses fwUpdateDefaultOptions, which is not given the unit, in place of the
                    // list loaded by settingsGathered.
                    fwList = appDBHelper.fwUpdateDefaultOptions(this);
                    if(fwList.size() != 0) {
                        CommonDialogs.showFirmwareDialogList(this, fwList);
                    } else { // Just in case there are no firmware devices are checked in.
                        setCurrentStep(CONFIG_STEP.EXIT);
                        GenericDialog.showDialog(this, 0, android.R.drawable.ic_dialog_alert, R.string.noFirmwareUpdatesMessage, 1, R.string.btnAccept, 0, "noFWtoInstall", false);
                    }
                    break;
                // Update the firmware
                case UPDATE_FIRMWARE:
                    // Set the progress bar
                    View spinna = findViewById(R.id.progressBar1);
                    // The counter and bar go into the parent of the existing spinner, which must
                    // be a LinearLayout for this cast to work. Each pass through this step adds
                    // another pair of views.
                    LinearLayout rLay = (LinearLayout) spinna.getParent();
                    progressLines = new TextView(this);
                    Utilities.setTextAppearanceCompat(progressLines, this, android.R.style.TextAppearance_Medium);
                    progressLines.setGravity(Gravity.CENTER);
                    rLay.addView(progressLines);
                    fwProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                    fwProgress.setIndeterminate(false);
                    // 1000 is only a starting maximum: updateFWProgress replaces it with the total
                    // byte count on each call.
                    fwProgress.setMax(1000);
                    fwProgress.setProgress(0);
                    rLay.addView(fwProgress);
                    // Queuing this task is the only place the flash is started from. The counter
                    // and bar then move only through calls to updateFWProgress.
                    unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.UPDATE_FIRMWARE);
                    break;
                case EXIT:
                    // The configure service is stopped only if it has not finished. Both
                    // references are then cleared, so later callbacks in this class see null.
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
            }
        }
    }

    /**
     * The disconnect is queued before EXIT runs, because EXIT clears unitConfService and the queue
     * can only be reached through that reference. The toast is shown after finish has been called.
     */
    public void doSimpleSetComplete() {
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.DISCONNECT);
        setCurrentStep(CONFIG_STEP.EXIT);
        configProcessNextStep(null);
        Toast.makeText(this, R.string.processComplete, Toast.LENGTH_LONG).show();
    }

    public void doUnitConfigureServiceReady() {
        // Both allowances are set before the gather task is queued, so a unit without a sensor or
        // not yet commissioned can still be checked for firmware.
        unitConfService.allowNoSensor();
        allowNotCommissioned();
        unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.GATHER_MIN_SETTINGS);
    }

    public void settingsGathered() {
        //Update the firmware Options
        fwList = appDBHelper.fwUpdateOptions(theUnit, this);
        configProcessNextStep(null);
    }

    /**
     * For example, cBytes 512 and totBytes 2048 show "512 / 2048" and leave the bar a quarter
     * full. Locale.ENGLISH keeps the digits ASCII whatever the device language is.
     */
    public void updateFWProgress(int cBytes, int totBytes) {
        if(progressLines != null){
            progressLines.setText(String.format(Locale.ENGLISH,"%d / %d", cBytes, totBytes));
        }
        fwProgress.setMax(totBytes);
        fwProgress.setProgress(cBytes);
    }

    public void onBackPressed(){
        // Need to intercept the back button, especially during the reconfiguration phase.
        if(unitConfService != null) {
            // In the middle of configuring, back runs EXIT, which stops the configure service
            // before finishing. In any other state the default back handling applies.
            if (unitConfService.getConfigState() == UnitConfigureService.CONFIG_STATE.IN_CONFIG) {
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the accept button of every dialog this activity shows, choosing what to do by the
     * error flags and then by the current step.
     */
    public void doPositiveClick(){
        // If there was an error
        if(errorFlag && unitConfService != null) {
            // Final error
            if(unitConfService.getConfigState() == UnitConfigureService.CONFIG_STATE.NEGOTIATE_ERROR){
                // After a negotiation error EXIT runs first. Because the step is then no longer
                // SHOW_ERROR, the check that follows does not run EXIT a second time.
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            }
            if(getCurrentStep() == CONFIG_STEP.SHOW_ERROR) {
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            }
        } else if (errorFlag) {
            // With an error and no configure service, CONNECTING exits, EXIT ends in an Error that
            // carries errorMsg, and any other step goes to connectionLost.
            unitConfService = null;
            if(getCurrentStep() == CONFIG_STEP.CONNECTING) {
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            } else if(getCurrentStep() == CONFIG_STEP.EXIT) {
                throw new Error(errorMsg);
            }
            else
                connectionLost();

        } else if (connectionLostFlag) {
            // After a lost connection, accept connects again with reConnecting set.
            reConnecting = true;
            unitConnect();
        } else if (getCurrentStep() == CONFIG_STEP.CONNECTING){
            setCurrentStep(CONFIG_STEP.EXIT);
            configProcessNextStep(null);
        } else {
            // Here the step was already set before its dialog opened, for example EXIT with
            // noFWUpdates, so running that step completes the choice.
            configProcessNextStep(null);
        }
    }

    /**
     * The negative and neutral buttons only run the current step, so dialogs opened with EXIT
     * already set also close the activity.
     */
    public void doNegativeClick(){
        configProcessNextStep(null);
    }

    public void doNeutralClick(){
        configProcessNextStep(null);
    }

/*************************************************
 * ListView adapter containing the fw update list.
 ************************************************/
    static class FWListAdapter extends ArrayAdapter<String> {
        private final Context ctx;
        private List<AppDBHelper.Firmware> ifwList = new ArrayList<>();
        /**
         * This one-entry array only satisfies the super constructor. getCount, getItem and getView
         * all read ifwList instead.
         */
        private final static String[] initName = {"Initializing"};

        FWListAdapter(Context context, List<AppDBHelper.Firmware> theFWList) {
            super(context, R.layout.fw_list_row, R.id.fw_label, initName);
            ctx = context;
            // Keeps the list reference it is given rather than a copy, so the rows follow that
            // list.
            ifwList = theFWList;
        }

        @Override
        public int getCount(){
            return ifwList.size();
        }

        @Override
        public String getItem(int position) {
            // Rows show fw_label, and getItemId returns fw_id, so an AdapterView click listener
            // receives the firmware id as its id argument.
            return ifwList.get(position).fw_label;
        }

        @Override
        public long getItemId(int position) {
            return ifwList.get(position).fw_id;
        }
        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Every row is a plain TextView built here, so casting convertView back to a TextView
            // holds. The fw_list_row layout passed to super is not used for the rows.
            View v;
            if (convertView == null) {
                TextView tv = new TextView(ctx);
                v = tv;
                tv.setText(ifwList.get(position).fw_label);
                Utilities.setTextAppearanceCompat(tv, ctx, android.R.style.TextAppearance_Large);
            } else {
                v = convertView;
                TextView tv = (TextView) v;
                tv.setText(ifwList.get(position).fw_label);
                Utilities.setTextAppearanceCompat(tv, ctx, android.R.style.TextAppearance_Large);
            }
            return v;
        }
    }
}
