/*
 * Runs a short connect-and-test flow on top of UnitConfigure, driven by the current step and
 * configProcessNextStep. START shows progress and connects. Once the service is ready it gathers
 * settings, and settingsGathered either rejects a non-transducer unit or fills defaults and opens
 * the location test page. The test buttons and dialog callbacks then queue service tasks or route
 * back through configProcessNextStep, and EXIT disconnects and finishes.
 */
package com.belsadex.xactcomms;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class LocationFinder extends UnitConfigure implements GenericDialog.ActivityCallback {
    // debugging
    private final static String TAG = "LocationFinder";
    private static final boolean D = false;

	private LocationTest locationTest;

	@Override
	void initUnitConfigure() {
		throwOnNotCommissioned = false;
	}
	
    @Override
    public void configProcessNextStep(View v) {
    	// While reconnecting, a step request only shows a wait message and leaves the step
    	// unchanged.
    	if (reConnecting) {
			Toast.makeText(getApplicationContext(), R.string.pleaseWait, Toast.LENGTH_SHORT).show();
		} else {
			switch (getCurrentStep()) {
				case START: {
                    // The step moves on before connecting, so the next call, made from
                    // settingsGathered, opens the location test page.
                    setCurrentStep(CONFIG_STEP.CONNECTING);
					Progress progress = new Progress();
					getFragmentManager().beginTransaction().replace(R.id.mainFrame,progress).commit();
					// After a configuration change the activity starts again here. The page that was
					// showing is replaced now, before it resumes and sets its own step.
					getFragmentManager().executePendingTransactions();
					unitConnect();
				} break;
				case CONNECTING: {
					setCurrentStep(CONFIG_STEP.TEST_LOCATION);
					// locationTest is assigned only here; doCalibrateFillGuess, doFFSComplete and
					// the button handlers all use it and rely on this step having run.
					locationTest = new LocationTest();
	        		getFragmentManager().beginTransaction().replace(R.id.mainFrame,locationTest).commit();
				} break;
				case SAVE_NEW_MEDIUM: {
                    // Save new tank medium to AppDB
					appDBHelper.saveTankMedium(theUnit.esn, theUnit.tankMedium.id);
					appDBHelper.saveTankMediumDensity(theUnit.esn, theUnit.tankMedium.getDensity());
					// Update tank contents in unit
                    unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.SAVE_TANK_CONTENTS);
                    // The step is set without advancing again, and that step has no case in this
                    // switch, so further calls do nothing until the step changes.
                    setCurrentStep(CONFIG_STEP.TRANSDUCER_CALIBRATE_FILL_LEVEL);
				} break;
				case SHOW_ERROR: {
					showError(errorMsg);
				} break;
				case EXIT: {
                	if (unitConfService != null) {
                	// Disconnect is queued only when the service exists; finish runs either way.
                	unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.DISCONNECT);
                	}
                	finish();
	            } break;
                default: break;
			}
		}
    }
    
    @Override
    public void doSimpleSetComplete() {
    	configProcessNextStep(null);
    }
    
    @Override
    public void doUnitConfigureServiceReady() {
    	unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.GATHER_MIN_SETTINGS);
    }
    
    @Override
    public void settingsGathered() {
    	// First reject unit if not appropriate
    	if (theUnit.sensorType != XactUnit.SENSOR_TYPE.TRANSDUCER) {
    		showError(R.string.featureRequiresTransducer);
    		// With the step at EXIT, the next configProcessNextStep call queues a disconnect and
    		// finishes the activity.
    		setCurrentStep(UnitConfigure.CONFIG_STEP.EXIT);
    		// We don't want this in the app database
            final AppDBHelper appDBHelper = AppDBHelper.getInstance(getBaseContext());
            // Opens a separate helper just to remove this unit's ESN record, then closes it.
            appDBHelper.openDatabase(this);
            appDBHelper.rmESN(theUnit.esn);
            appDBHelper.close();
    	} else {
	    	// We're going to use the app as though configuration has run, so assume the values of the previous steps
    		theUnit.tankDiameter = 3684;
            theUnit.currentTemperatureC = XactUnit.DEFAULT_TEMPERATURE_C;
	    	
	    	// Set defaults that will work for the user
	    	theUnit.setTransducerDefaults();
	    	// The step is CONNECTING at this point, so this call shows the location test page.
	    	configProcessNextStep(null);
    	}
    }
    
    @Override
    public void doCalibrateFillGuess(boolean wasCancelled, boolean fillGuessed) {
    	locationTest.updateText(fillGuessed);
    }
    
    // Got click from generic dialog
    @Override
    public void doPositiveClick() {
        if (errorFlag) {
            // With an error pending, a click while connecting or on the error step exits the flow;
            // at any other step it is handled as a lost connection.
            if ((getCurrentStep() == CONFIG_STEP.CONNECTING) ||
            		(getCurrentStep() == CONFIG_STEP.SHOW_ERROR)) {
                setCurrentStep(CONFIG_STEP.EXIT);
                configProcessNextStep(null);
            } else {
                connectionLost();
            }
        } else {
            // We'll just accept it
            configProcessNextStep(null);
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

    @Override
    public void setUnitMedium(MediaPhysics.Medium medium, double userDensity) {
        theUnit.tankMedium = medium;
        theUnit.tankMedium.setDensity(userDensity);
        // Changing the medium jumps to SAVE_NEW_MEDIUM and runs it at once, which stores the
        // medium and density and queues the tank contents write.
        setCurrentStep(CONFIG_STEP.SAVE_NEW_MEDIUM);
        configProcessNextStep(null);
    }

    @Override
    public void doFFS() {
    	Button btnTestLocation = (Button)findViewById(R.id.btnTestLocation);
    	Button btnTestFinish = (Button)findViewById(R.id.btnFinish);
    	// findViewById can return null when these buttons are not on screen, so each is checked
    	// before disabling it while the queued FFS task runs.
    	if (btnTestLocation != null) {
    		btnTestLocation.setEnabled(false);
    	}
    	if (btnTestFinish != null) {
	    	btnTestFinish.setEnabled(false);
    	}
    	unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.DO_FFS);
    }
    
    @Override
    public void doFFSComplete() {
    	locationTest.ffsDone();
	}

	public void testLocation(final View view) {
		locationTest.testLocation();
		// The page is told a test has started before the level task is queued.
		unitConfService.configQueue.add(UnitConfigureService.CONFIGURE_TASK.DETERMINE_TANK_LEVEL);
	}

	public void doneTesting(final View view) {
		locationTest.doneTesting();
		// Setting EXIT and then advancing queues the disconnect and closes the activity.
		setCurrentStep(UnitConfigure.CONFIG_STEP.EXIT);
		configProcessNextStep(null);
	}
}
