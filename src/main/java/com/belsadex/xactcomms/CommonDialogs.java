/*
 * Builds and shows the modal dialogs used by the setup, configuration, measurement, firmware,
 * verification and main-menu activities. Most methods are static: they take the calling activity,
 * read or write fields on its unit, and on accept often move its configuration flow by setting a
 * step and calling configProcessNextStep. Several methods store their dialog in the shared static
 * alertDialog, and their button listeners dismiss through that field. The instance methods
 * openFFSDialog, updateFFSTxt and ffsDone are meant to be called in that order on one instance:
 * open builds the views, update writes progress into them, done enables the button and releases
 * keep-screen-on.
 */
package com.belsadex.xactcomms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.util.List;
import java.util.Locale;

/**
 * ffsDlg is static, but the two FFS text views and the calling fragment belong to an instance, so
 * updateFFSTxt and ffsDone must be called on the instance that ran openFFSDialog.
 */
class CommonDialogs {
	private static final String TAG = "CommonDialog";
	private static final boolean D = false;
	/**
	 * Written by enterCustomerId, verticalTankGRMessage and verticalTankGRSet; their listeners
	 * dismiss whatever dialog this field holds when the button is pressed, so opening another of
	 * these dialogs in between redirects that dismiss.
	 */
	static AlertDialog alertDialog;
	/**
	 * Set true when the customer ID dialog opens and false only after a valid ID is accepted; the
	 * dialog cannot be cancelled, so it stays true until then.
	 */
	static boolean enterCustIDDialogActive = false;
	private static AlertDialog ffsDlg;
	/**
	 * Null until openFFSDialog runs; updateFFSTxt checks it before writing, so progress sent
	 * earlier is dropped.
	 */
	private TextView txtFFSOut = null;
	private TextView txtFFSFreq = null;
	/**
	 * Kept so ffsDone can clear the keep-screen-on flag on the same fragment view that
	 * openFFSDialog set it on.
	 */
	private Fragment ffsCallingFragment;

	/**
	 * Dialog box that prompts the user for an integer value for the customer ID.
	 *
	 * Can be accessed via UnitSetUp when unit is being set up.
	 *
	 * @param unitConf The unit that is being configured.
	 */
	public static void enterCustomerId(final UnitConfigure unitConf) {
		// Only UnitSetUp gets the dialog; for any other UnitConfigure the call does nothing and
		// enterCustIDDialogActive stays unchanged.
		if (unitConf instanceof UnitSetUp) {
			final EditText txtCustomerId = new EditText(unitConf);
			txtCustomerId.setInputType(InputType.TYPE_CLASS_NUMBER);
			txtCustomerId.setText(String.valueOf(unitConf.getUnit().cust_id));
			enterCustIDDialogActive = true;
			CommonDialogs.alertDialog = new AlertDialog.Builder(unitConf)
					.setMessage(R.string.enterCustomerId)
					.setView(txtCustomerId)
					.setPositiveButton(R.string.btnAccept, null)
					.setCancelable(false)
					.create();
			// With cancel and outside-touch both off, a valid entry through the accept button is
			// the only way out.
			CommonDialogs.alertDialog.setCanceledOnTouchOutside(false);
			// getButton returns null until the dialog is shown, so show must come before fetching
			// the button.
			CommonDialogs.alertDialog.show();
			final Button acceptButton = CommonDialogs.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// Replacing the button's click handler after show stops the automatic dismiss, so an
			// invalid entry leaves the dialog open.
			acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Accepts 1 to 65535 inclusive: "0" or "70000" fail the range test and
						// "abc" or empty text throws NumberFormatException; in every such case the
						// dialog stays open and cust_id is unchanged.
						if ((Integer.parseInt(txtCustomerId.getText().toString()) > 0) && (Integer.parseInt(txtCustomerId.getText().toString()) <= 65535)) {
							unitConf.getUnit().cust_id = Integer.parseInt(txtCustomerId.getText().toString());
							enterCustIDDialogActive = false;
							CommonDialogs.alertDialog.dismiss();
						}
					} catch (NumberFormatException nfe) {
						//do nothing.
					}
				}
			});
		}
	}

	/**
	 * Dialog that informs the user that vertical tank gauge ranges are not supported by the unit currently being configured.
	 * @param unitConf the unit which is being configured.
	 */
	static void verticalTankGRMessage(UnitConfigure unitConf) {
		// display message to update unit to support new vertical tank sizes
		alertDialog = new AlertDialog.Builder(unitConf)
				.setMessage(R.string.msgGaugeRangeSupport)
				.setPositiveButton(R.string.btnAccept, null)
				.setCancelable(false)
				.show();
		// Accept carries a null listener, so the button only closes the dialog and nothing else
		// changes.
		alertDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Dialog that prompts the user to setup vertical gauge ranges for unit.
	 *
	 * Presents number pickers limited to 0 to 90 for the low range and 10 to 100 for the high range.
	 *
	 * @param unitConf the unit which is being configured.
	 */
	static void verticalTankGRSet(final UnitConfigure unitConf) {
		// The parent is passed only so the inflated root gets layout params; attachToRoot is
		// false, so the view is not added to the screen's gaugeSelection group.
		final ViewGroup parent = (ViewGroup) unitConf.findViewById(R.id.gaugeSelection);
		final View rangePickerView = unitConf.getLayoutInflater().inflate(R.layout.gauge_ranges, parent, false);
		// The positive listener is a placeholder; the real handler is installed in onShow so that
		// failed validation can keep the dialog open.
		CommonDialogs.alertDialog = new AlertDialog.Builder(unitConf)
				.setView(rangePickerView)
				.setPositiveButton(R.string.btnAccept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//do nothing - overridden in onShow
				}
		}).setNegativeButton(R.string.btnGoBack, null)
			.setCancelable(false)
			.create();
		// Buttons exist only once the dialog is shown, which is why pickers and button handlers
		// are set up in this listener rather than after create.
		CommonDialogs.alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
				public void onShow(DialogInterface dialog) {
					final NumberPicker lowerNumber = (NumberPicker) rangePickerView.findViewById(R.id.lowNP);
					final NumberPicker upperNumber = (NumberPicker) rangePickerView.findViewById(R.id.highNP);
					// Low picker spans 0 to 90 and high picker 10 to 100; both then start at the
					// unit's stored range.
					lowerNumber.setMinValue(0);
					lowerNumber.setMaxValue(90);
					upperNumber.setMinValue(10);
					upperNumber.setMaxValue(100);
					lowerNumber.setValue(unitConf.getUnit().vertGaugeRangeStart);
					upperNumber.setValue(unitConf.getUnit().vertGaugeRangeEnd);
					Button btnPos = CommonDialogs.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					Button btnNeg = CommonDialogs.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					btnPos.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final NumberPicker lowerNumber = (NumberPicker) rangePickerView.findViewById(R.id.lowNP);
							final NumberPicker upperNumber = (NumberPicker) rangePickerView.findViewById(R.id.highNP);
							if (lowerNumber == null || upperNumber == null) {
								Toast.makeText(unitConf, R.string.gaugeRangeError, Toast.LENGTH_SHORT).show();
							} else {
								// Clearing focus commits any value typed into a picker's text
								// field, so getValue below sees it.
								lowerNumber.clearFocus();
								upperNumber.clearFocus();
								//make sure the lower number is less than the high number by at least 5.
								if ((lowerNumber.getValue() + 4) >= upperNumber.getValue()) {
									Toast.makeText(unitConf.getApplicationContext(), R.string.gaugeRangeError, Toast.LENGTH_SHORT).show();
								} else {
									// Both values are at most 100, so the byte casts keep them
									// intact; the range is stored on the unit and saved against
									// its esn before the dialog closes.
									unitConf.getUnit().vertGaugeRangeStart = (byte) lowerNumber.getValue();
									unitConf.getUnit().vertGaugeRangeEnd = (byte) upperNumber.getValue();
									unitConf.appDBHelper.saveVerticalGaugeRanges(unitConf.getUnit().esn, unitConf.getUnit().vertGaugeRangeStart, unitConf.getUnit().vertGaugeRangeEnd);
									CommonDialogs.alertDialog.dismiss();
									// A saved range moves the flow on to gauge calibration.
									unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.GAUGE_CALIBRATE_START);
									unitConf.configProcessNextStep(null);
								}
							}
						}
					});
					btnNeg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Go back returns the flow to the vertical gauge choice step; the
							// dialog is dismissed before the next step runs.
							unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.VERTICAL_GAUGE_CHOICE);
							CommonDialogs.alertDialog.dismiss();
							unitConf.configProcessNextStep(null);
						}
					});
				}
			});
		CommonDialogs.alertDialog.setCanceledOnTouchOutside(false);
		CommonDialogs.alertDialog.show();
	}

	/**
	 * Asks for an activation code with a dialog that cannot be cancelled, so the user must either
	 * submit a code or leave the app.
	 */
	static void enterActivationCode(final MainMenu mainMenu) {
		final EditText txtAppActivationCode = new EditText(mainMenu);
		// show the dialog.
		new AlertDialog.Builder(mainMenu)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.applicationNotActive)
				.setMessage(R.string.applicationNotActiveMessage)
				.setView(txtAppActivationCode)
				.setCancelable(false)
				.setPositiveButton(R.string.btnAccept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// set activation code.
						try {
							// If storing the code throws, runApp and runMain are skipped; the
							// exception is reported and its message is shown in a second dialog
							// titled with the config error string.
							mainMenu.appDBHelper.updateActivationString(txtAppActivationCode.getText().toString(), mainMenu);
							dialog.dismiss();
							mainMenu.runApp();
							mainMenu.runMain();
						} catch (Exception e) {
							FirebaseCrash.report(e);
							AlertDialog.Builder builder = new AlertDialog.Builder(mainMenu);
							builder.setTitle(R.string.configError);
							builder.setMessage(e.getMessage());
							builder.create().show();
						}
					}
				}).setNegativeButton(R.string.btnGoBack, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// leaveApp and runMain will exit the app.
						dialog.dismiss();
						// The flag is set before runMain so that runMain takes its exit path.
						mainMenu.leaveApp = true;
						mainMenu.runMain();
					}
				}).show();
	}

	/**
	 * Lists firmware through the adapter; the clicked index is looked up in the same fwList given
	 * to the adapter, so both must stay in the same order.
	 */
	static void showFirmwareDialogList(final UpdateFirmware updFw, final List<AppDBHelper.Firmware> fwList) {
		AlertDialog.Builder builder = new AlertDialog.Builder(updFw);
		builder.setTitle(R.string.updateFirmwareTitle);
		builder.setAdapter(new UpdateFirmware.FWListAdapter(updFw, fwList), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updFw.selectFirmwareForUpdate(fwList.get(which).fw_id);
			}
		});
		// Cancelling the list, for example with the back key, ends the process by moving to the
		// EXIT step.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				updFw.setCurrentStep(UnitConfigure.CONFIG_STEP.EXIT);
				updFw.configProcessNextStep(null);
			}
		});
		builder.create().show();
	}
	
	/**
	 * Lets the user edit clamp and delay times: clamp must lie between the unit's minClampTime and
	 * maxClampTime, and delay between minDelayTime and a fixed 200, both inclusive.
	 */
	static void doClampDelayDialog(final UnitConfigure unitConf, final XducerCalibrate calFrag) {
		final int minClamp = unitConf.getUnit().minClampTime;
		final int maxClamp = unitConf.getUnit().maxClampTime;
		final int minDelay = unitConf.getUnit().minDelayTime;
		final int maxDelay = 200;
		final Dialog clampDelayDlg = new Dialog(unitConf);
		clampDelayDlg.setTitle(R.string.setClampDelay);
		clampDelayDlg.setContentView(R.layout.clamp_delay_change);
		final EditText txtClamp = (EditText) clampDelayDlg.findViewById(R.id.txtClampTime);
		txtClamp.setText(String.valueOf(unitConf.getUnit().clampTime));
		final EditText txtDelay = (EditText) clampDelayDlg.findViewById(R.id.txtDelayTime);
		txtDelay.setText(String.valueOf(unitConf.getUnit().delayTime));
		Button acceptBtn = (Button) clampDelayDlg.findViewById(R.id.btnAcceptClampDelay);
		acceptBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					boolean saveClose = true;
					// Both fields are checked before anything is saved, so when both are out of
					// range two toasts show and neither value is stored.
					if ( (Integer.parseInt(txtClamp.getText().toString()) < minClamp) || (Integer.parseInt(txtClamp.getText().toString()) > maxClamp)){
						Toast.makeText(view.getContext(), R.string.clampDelayErr, Toast.LENGTH_LONG).show();
						saveClose = false;
					}
					if ( (Integer.parseInt(txtDelay.getText().toString()) < minDelay) || (Integer.parseInt(txtDelay.getText().toString()) > maxDelay)){
						Toast.makeText(view.getContext(), R.string.clampDelayErr, Toast.LENGTH_LONG).show();
						saveClose = false;
					}
					// With min clamp 5 and max 30, a clamp of "12" and a valid delay are stored on
					// the unit and saved; a clamp of "40" keeps the dialog open.
					if (saveClose) {
						unitConf.getUnit().clampTime = Integer.parseInt(txtClamp.getText().toString());
						unitConf.getUnit().delayTime = Integer.parseInt(txtDelay.getText().toString());
						unitConf.saveUnitClampDelay(unitConf.getUnit().clampTime, unitConf.getUnit().delayTime);
						// calFrag may be null when no calibration screen is open; otherwise its
						// minimum percent is recalculated from the new times.
						if (calFrag != null) {
							calFrag.updateMinPct();
						}
						clampDelayDlg.dismiss();
					}
				} catch (Exception e)	{
					Toast.makeText(view.getContext(), R.string.clampDelayErr, Toast.LENGTH_LONG).show();
				}
			}
		});
		Button cancelBtn = (Button) clampDelayDlg.findViewById(R.id.btnCancelClampDelay);
		cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clampDelayDlg.dismiss();
			}
		});
		clampDelayDlg.show();
	}
	
	/**
	 * Opens the progress dialog and keeps the calling fragment's screen on until ffsDone; the
	 * views created here become this instance's targets for updateFFSTxt.
	 */
	void openFFSDialog (final UnitConfigure unitConf, Fragment theFrag) {
		ffsCallingFragment = theFrag;
		if (theFrag.getView() != null) {
			theFrag.getView().setKeepScreenOn(true);
		}
		
		txtFFSOut = new TextView(unitConf);
		txtFFSFreq = new TextView(unitConf);
		LinearLayout ffsLayout = new LinearLayout(unitConf);
		ffsLayout.setOrientation(LinearLayout.VERTICAL);
		// The frequency line is added above the raw progress text.
		ffsLayout.addView(txtFFSFreq);
		ffsLayout.addView(txtFFSOut);
		ffsDlg = new AlertDialog.Builder(unitConf)
				.setView(ffsLayout)
				.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This listener is never replaced, so after ffsDone relabels the button to
						// accept, pressing it still calls cancelFFS.
						unitConf.cancelFFS();
					}})
				.setCancelable(false)
				.show();
		ffsDlg.setCanceledOnTouchOutside(false);
		// Without the INTERRUPT capability the button stays disabled until ffsDone, so the dialog
		// cannot be closed while the search runs.
		if (!(unitConf.getUnit().hasCapability(XactUnit.CAPABILITY.INTERRUPT))) {
			ffsDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
		}
	}

	/**
	 * Enables the dialog's only button, relabels it to accept, and releases keep-screen-on; the
	 * null checks make it safe to call when openFFSDialog was never run or the fragment has no
	 * view.
	 */
	void ffsDone() {
		if (ffsDlg != null) {
			ffsDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
			ffsDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.btnAccept);
		}
		if (ffsCallingFragment != null) {
			View callingView = ffsCallingFragment.getView();
			if (callingView != null) {
				callingView.setKeepScreenOn(false);
			}
		}
	}
	
	/**
	 * Shows the progress text and estimates the current frequency: it starts at the minimum for
	 * the tank size and adds 5 for each progress mark counted after the prefix.
	 */
	void updateFFSTxt(UnitConfigure unitConf, String ffsTxt) {
		boolean showCurrent = false;
		int currFreq;
		if (unitConf.getUnit().tankType.isSmallType) {
			currFreq = XactUnit.SMALL_TANK_FREQUENCY_MIN;
		} else {
			currFreq = XactUnit.LARGE_TANK_FREQUENCY_MIN;
		}
		// The loop starts at index 12, the length of "Ping search:", so it assumes the prefix is
		// at the start of the text.
		if (ffsTxt.contains("Ping search:")) {
			showCurrent = true;
			// each progress marker after the prefix is one frequency step
			for (int i = 12; i < ffsTxt.length(); i++) {
				String testStr = ffsTxt.substring(i, i+1);
				// Each of the characters underscore, dot, o, O or asterisk counts as one step:
				// "Ping search:_.o*" has 4 marks, giving the minimum plus 20.
				if (testStr.contains("_") || testStr.contains(".") || testStr.contains("o") ||testStr.contains("O") ||testStr.contains("*")) {
					currFreq += 5;
				}				
			}
		}
		
		if (txtFFSOut != null) {
			txtFFSOut.setText(ffsTxt);
			// Text without the prefix updates only the progress line; the frequency line keeps
			// whatever it last showed.
			if (showCurrent) {
				txtFFSFreq.setText(String.format(unitConf.getResources().getString(R.string.ffsCurrentFreq), currFreq));
			}
		}

	}

	/**
	 * The click listener receives the current medium's density along with the fragment, and it
	 * handles the selected entry.
	 */
	static void doMediaSelectDialog(final UnitConfigure unitConf, final Fragment theFrag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(unitConf);
		builder.setTitle(R.string.selectContentsTitle);
		builder.setAdapter(new MediaListAdapter(unitConf, MediaPhysics.mediaList(unitConf)), new MediaListAdapter.MediaClickListener(unitConf, theFrag, unitConf.getUnit().tankMedium.getDensity()));
		builder.create().show();
	}

	static void doSetTemperatureAveraging(final UnitConfigure unitConf) {
		final Dialog tempAvgHoursSelect = new Dialog(unitConf);
		tempAvgHoursSelect.setTitle(R.string.setTempAvgHours);
		tempAvgHoursSelect.setContentView(R.layout.temperature_avg_hours_set);
		final RadioGroup rdgHoursToAverage = (RadioGroup) tempAvgHoursSelect.findViewById(R.id.rdgSetTempAvgHours);
		// Preselects the stored setting; -1, 6 and any other unknown value all show six hours.
		switch (unitConf.getUnit().hoursToAvgTemp) {
			case -1:
				rdgHoursToAverage.check(R.id.rdoSixHours);
				break;
			case 1:
				rdgHoursToAverage.check(R.id.rdoOneHour);
				break;
			case 2:
				rdgHoursToAverage.check(R.id.rdoTwoHours);
				break;
			case 3:
				rdgHoursToAverage.check(R.id.rdoThreeHours);
				break;
			case 4:
				rdgHoursToAverage.check(R.id.rdoFourHours);
				break;
			case 5:
				rdgHoursToAverage.check(R.id.rdoFiveHours);
				break;
			case 6:
			default:
				rdgHoursToAverage.check(R.id.rdoSixHours);
				break;
		}

		// The listener is attached after the initial check, so preselecting does not save
		// anything; choosing the already-checked button fires no change, so the cancel button is
		// the way out then.
		rdgHoursToAverage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.rdoOneHour:
						unitConf.setHoursToAverageTemperature(1);
						break;
					case R.id.rdoTwoHours:
						unitConf.setHoursToAverageTemperature(2);
						break;
					case R.id.rdoThreeHours:
						unitConf.setHoursToAverageTemperature(3);
						break;
					case R.id.rdoFourHours:
						unitConf.setHoursToAverageTemperature(4);
						break;
					case R.id.rdoFiveHours:
						unitConf.setHoursToAverageTemperature(5);
						break;
					case R.id.rdoSixHours:
						unitConf.setHoursToAverageTemperature(6);
						break;
				}
				// Any change of selection saves it and closes the dialog at once, with no separate
				// accept step.
				tempAvgHoursSelect.dismiss();
			}
		});
		Button cancelBtn = (Button) tempAvgHoursSelect.findViewById(R.id.btnCancelTempAvg);
		cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			                             @Override
			                             public void onClick(View view) {
				                             tempAvgHoursSelect.dismiss();
			                             }
		                             }
		);
		tempAvgHoursSelect.show();
	}

	/**
	 * The choice is stored under AppTheme in the XactPrefs preferences; apply writes
	 * asynchronously but updates the in-memory preferences at once, so the restarted MainMenu
	 * reads the new theme.
	 */
	static void doSetThemeMenu(final MainMenu mainMenu) {
		new AlertDialog.Builder(mainMenu)
				.setTitle(R.string.changeTheme)
				.setPositiveButton(R.string.lightTheme, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences themePref = mainMenu.getApplication().getSharedPreferences("XactPrefs", Context.MODE_PRIVATE);
						themePref.edit().putInt("AppTheme", MainMenu.APP_THEME_LIGHT).apply();
						//restart (so new theme gets picked up)
						mainMenu.finish();
						final Intent restartIntent = new Intent(mainMenu.getApplication(), MainMenu.class);
						mainMenu.startActivity(restartIntent);
					}
				})
				.setNegativeButton(R.string.darkTheme, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences themePref = mainMenu.getApplication().getSharedPreferences("XactPrefs", Context.MODE_PRIVATE);
						themePref.edit().putInt("AppTheme", MainMenu.APP_THEME_DARK).apply();
						//restart (so new theme gets picked up)
						mainMenu.finish();
						final Intent restartIntent = new Intent(mainMenu.getApplication(), MainMenu.class);
						mainMenu.startActivity(restartIntent);
					}
				}).show();
	}

	/**
	 * Confirms deactivation; accepting stores an empty activation string and then exits through
	 * leaveApp and runMain.
	 */
	static void doDeactivateDialog(final MainMenu mainMenu) {
		// present dialog asking the user to verify deactivation.
		new AlertDialog.Builder(mainMenu)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.pleaseVerify)
				.setMessage(R.string.deactivateAppMessage)
				.setPositiveButton(R.string.deactivateApp, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							mainMenu.appDBHelper.updateActivationString("", mainMenu);
							// leaveApp and runMain will exit the app.
							mainMenu.leaveApp = true;
							mainMenu.runMain();
						} catch (Exception e) {
							FirebaseCrash.report(e);
						}
					}
				}).setNegativeButton(R.string.btnGoBack, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * The message inserts, in place of $minpct, the minimum percent calculated for the newly
	 * chosen medium; the dialog cannot be cancelled, so accept and the threshold update step
	 * always follow.
	 */
	static void doEventThresholdsFix(final UnitConfigure unitConfigure) {
		new AlertDialog.Builder(unitConfigure)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.eventModeIssue)
				.setMessage(unitConfigure.getResources().getString(R.string.minAlarmIssue).replace("$minpct", String.valueOf(unitConfigure.theUnit.calculateMinPct(unitConfigure.newMedium))))
				.setPositiveButton(R.string.btnAccept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// update the thresholds.
						unitConfigure.setCurrentStep(UnitConfigure.CONFIG_STEP.CALIBRATION_THRESHOLD_UPDATE);
						unitConfigure.configProcessNextStep(null);
					}
				}).setCancelable(false).show();
	}

	/**
	 * Maps radio choices to quadrant codes: default is -1, and minutes 0 to 14, 15 to 29, 30 to 44
	 * and 45 to 59 are 0 to 3; each choice is saved and closes the dialog.
	 */
	static void doTransmitTimeQuadrantSelect(final UnitConfigure unitConf) {
		final Dialog alarmTimeQuarters = new Dialog(unitConf);
		alarmTimeQuarters.setTitle(R.string.setMeasurementTime);
		alarmTimeQuarters.setContentView(R.layout.measurement_time_set);
		final RadioGroup rdgTimeQuadrant = (RadioGroup) alarmTimeQuarters.findViewById(R.id.rdgSetTimeQuadrant);
		rdgTimeQuadrant.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.rdoDefault:
						unitConf.saveTimeQuadrant(-1);
						break;
					case R.id.rdo0to14:
						unitConf.saveTimeQuadrant(0);
						break;
					case R.id.rdo15to29:
						unitConf.saveTimeQuadrant(1);
						break;
					case R.id.rdo30to44:
						unitConf.saveTimeQuadrant(2);
						break;
					case R.id.rdo45to59:
						unitConf.saveTimeQuadrant(3);
						break;
				}
				alarmTimeQuarters.dismiss();
			}
		});
		Button cancelBtn = (Button) alarmTimeQuarters.findViewById(R.id.btnCancelTime);
		cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			                             public void onClick(View view) {
				                             alarmTimeQuarters.dismiss();
			                             }
		                             }
		);
		// A stored value outside -1 to 3 leaves no button checked.
		switch (unitConf.getUnit().measurementTimeQuadrant) {
			case 0:
				rdgTimeQuadrant.check(R.id.rdo0to14);
				break;
			case 1:
				rdgTimeQuadrant.check(R.id.rdo15to29);
				break;
			case 2:
				rdgTimeQuadrant.check(R.id.rdo30to44);
				break;
			case 3:
				rdgTimeQuadrant.check(R.id.rdo45to59);
				break;
			case -1:
				rdgTimeQuadrant.check(R.id.rdoDefault);
				break;
		}
		alarmTimeQuarters.show();
	}

	/**
	 * Unlike doEventThresholdsFix, the minimum percent here uses the unit's own calculateMinPct,
	 * and the dialog can be cancelled, which skips doExtraThresholds.
	 */
	static void doEventThresholdsInvalid(final UnitSetUp unitSetUp) {
		new AlertDialog.Builder(unitSetUp)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.eventModeIssue)
				.setMessage(unitSetUp.getResources().getString(R.string.minAlarmIssue).replace("$minpct", String.valueOf(unitSetUp.getUnit().calculateMinPct())))
				.setPositiveButton(R.string.btnAccept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// set up the extra thresholds.
						unitSetUp.doExtraThresholds();
					}
				}).show();
	}

	static void doGaugeReadError(final UnitSetUp unitConf) {
		// This local shadows the static alertDialog, so these plain notices do not replace the
		// dialog that other listeners dismiss through the static field.
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(unitConf)
				.setMessage(R.string.tankMeasurementInvalid)
				.setPositiveButton(R.string.btnAccept, null)
				.create();
		alertDialog.show();
	}

	static void doGaugeReadTroubleshoot(final UnitSetUp unitConf) {
		// Also a local, so the static alertDialog field is left unchanged.
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(unitConf)
				.setMessage(R.string.gaugeTroubleShoot)
				.setPositiveButton(R.string.btnAccept, null)
				.create();
		alertDialog.show();
	}


	/**
	 * Asks for a density and passes it with the medium found for
	 * MediaPhysics.LPG_BY_DENSITY_CONTENTS_ID to the given listener.
	 */
	static void doMediaDensityDialog (final Context context, final MediaListAdapter.MediaClickListener.MediumSelection theListener, final double currentValue) {
		final TextView txtUnits = new TextView(context);
		txtUnits.setText(R.string.kg_per_liter);
		txtUnits.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		// density entry field.
		final EditText txtDensity = new EditText(context);
		txtDensity.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		txtDensity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Formatting with the English locale gives a dot decimal separator, which parseDouble
		// reads back; 0.5 shows as "0.500".
		txtDensity.setText(String.format(Locale.ENGLISH, "%.3f", currentValue));
		final LinearLayout layDensity = new LinearLayout(context);
		layDensity.addView(txtDensity);
		layDensity.addView(txtUnits);
		final AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setMessage(R.string.enter_density)
				.setView(layDensity)
				.setPositiveButton(R.string.btnAccept, null)
				.setCancelable(false)
				.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		final Button acceptButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Accepts 0.48 to 0.735 inclusive: "0.500" is passed on and closes the dialog,
					// while "0.74" or non-numeric text leaves it open with no message.
					if ((Double.parseDouble(txtDensity.getText().toString()) >= 0.48) && (Double.parseDouble(txtDensity.getText().toString()) <= 0.735)) {
						theListener.setMedium(MediaPhysics.getMedium(MediaPhysics.LPG_BY_DENSITY_CONTENTS_ID, context), Double.parseDouble(txtDensity.getText().toString()));
						alertDialog.dismiss();
					}
				} catch (NumberFormatException nfe) {
						//do nothing.
				}
			}
		});
	}

	/**
	 * Builds the status view: a left column of labels and a right column of values whose rows must
	 * line up, so each transducer-only row is added to both columns under the same test.
	 */
	private static View generateTankStatusLayout(UnitConfigure unitConf)  {
		final LinearLayout leftLayout = new LinearLayout(unitConf);
		final LinearLayout rightLayout = new LinearLayout(unitConf);
		leftLayout.setOrientation(LinearLayout.VERTICAL);
		rightLayout.setOrientation(LinearLayout.VERTICAL);
		TextView txtCurrentFillLabel = new TextView(unitConf);
		txtCurrentFillLabel.setText(R.string.currentFillLabel);
		txtCurrentFillLabel.setGravity(Gravity.END);
		Utilities.setTextAppearanceCompat(txtCurrentFillLabel, unitConf, android.R.style.TextAppearance_Large);
		leftLayout.addView(txtCurrentFillLabel);
		if (unitConf.getUnit().sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
			TextView txtGainLabel = new TextView(unitConf);
			txtGainLabel.setText(R.string.gainLabel);
			txtGainLabel.setGravity(Gravity.END);
			Utilities.setTextAppearanceCompat(txtGainLabel, unitConf, android.R.style.TextAppearance_Large);
			leftLayout.addView(txtGainLabel);
		}
		TextView txtDigFWLabel = new TextView(unitConf);
		txtDigFWLabel.setText(R.string.digitalFWLabel);
		txtDigFWLabel.setGravity(Gravity.END);
		Utilities.setTextAppearanceCompat(txtDigFWLabel, unitConf, android.R.style.TextAppearance_Large);
		leftLayout.addView(txtDigFWLabel);
		if (unitConf.getUnit().sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
			TextView txtTransFWLabel = new TextView(unitConf);
			txtTransFWLabel.setText(R.string.transducerFWLabel);
			txtTransFWLabel.setGravity(Gravity.END);
			Utilities.setTextAppearanceCompat(txtTransFWLabel, unitConf, android.R.style.TextAppearance_Large);
			leftLayout.addView(txtTransFWLabel);
		}		
		TextView txtCurrentFill = new TextView(unitConf);
		// A fill of zero or less is shown as not available instead of 0 percent.
		if (unitConf.getUnit().currentFillPct > 0) {
			txtCurrentFill.setText(String.format(" %s", String.format(Locale.ENGLISH, unitConf.getResources().getString(R.string.percentFormatter), unitConf.getUnit().currentFillPct)));
		} else {
			txtCurrentFill.setText(String.format(" %s", unitConf.getResources().getString(R.string.notAvailable)));
		}
		Utilities.setTextAppearanceCompat(txtCurrentFill, unitConf, android.R.style.TextAppearance_Large);
		rightLayout.addView(txtCurrentFill);
		if (unitConf.getUnit().sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
			TextView txtGain = new TextView(unitConf);
			txtGain.setText(String.format(Locale.ENGLISH, " %d %s", unitConf.getUnit().gain_dB(), unitConf.getResources().getString(R.string.decibelShort)));
			Utilities.setTextAppearanceCompat(txtGain, unitConf, android.R.style.TextAppearance_Large);
			rightLayout.addView(txtGain);
		}
		TextView txtDigFWVer = new TextView(unitConf);
		txtDigFWVer.setText(String.format(Locale.ENGLISH, " %.2f", unitConf.getUnit().digitalFWVer));
		Utilities.setTextAppearanceCompat(txtDigFWVer, unitConf, android.R.style.TextAppearance_Large);
		rightLayout.addView(txtDigFWVer);
		if (unitConf.getUnit().sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
			TextView txtTransFWVer = new TextView(unitConf);
			txtTransFWVer.setText(String.format(Locale.ENGLISH, " %.1f", unitConf.getUnit().transducerFWVer));
			Utilities.setTextAppearanceCompat(txtTransFWVer, unitConf, android.R.style.TextAppearance_Large);
			rightLayout.addView(txtTransFWVer);
		}		
		LinearLayout outerLayout = new LinearLayout(unitConf);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setGravity(Gravity.CENTER);
		final LinearLayout columnLayout = new LinearLayout(unitConf);
		columnLayout.addView(leftLayout);
		columnLayout.addView(rightLayout);
		outerLayout.addView(columnLayout);
		TextView txtTankCap = new TextView(unitConf);
		TextView txtTankVolLabel = new TextView(unitConf);
		if (unitConf.getUnit().measUnits == XactUnit.MEASUREMENT_UNITS.METRIC) {
			// The capacity string takes four arguments, the primary value and unit letter then the
			// converted value and letter; metric units put liters first, other units put gallons
			// first, and each letter is the first character of the localized unit name.
			txtTankCap.setText(String.format(unitConf.getResources().getString(R.string.calculatedTankCapacity), unitConf.getUnit().tankCapacityL, unitConf.getResources().getString(R.string.liters).substring(0, 1), unitConf.getUnit().tankCapacityL / UnitConfigure.LITERS_PER_GALLON.doubleValue(), unitConf.getResources().getString(R.string.gallons).substring(0, 1)));
		} else {
			txtTankCap.setText(String.format(unitConf.getResources().getString(R.string.calculatedTankCapacity), unitConf.getUnit().tankCapacityL / UnitConfigure.LITERS_PER_GALLON.doubleValue(), unitConf.getResources().getString(R.string.gallons).substring(0, 1), unitConf.getUnit().tankCapacityL, unitConf.getResources().getString(R.string.liters).substring(0, 1)));
		}
		// Volumes use grouping and no decimals, so 1234.6 liters shows as "1,235"; a non-positive
		// volume shows as not available.
		if (unitConf.getUnit().currentFillVolumeL > 0) {
			if (unitConf.getUnit().measUnits == XactUnit.MEASUREMENT_UNITS.METRIC) {
				txtTankVolLabel.setText(String.format(Locale.ENGLISH, "%s %,.0f\u00a0%s ( %,.0f\u00a0%s )", unitConf.getResources().getString(R.string.tankFillVolume), unitConf.getUnit().currentFillVolumeL, unitConf.getResources().getString(R.string.liters).substring(0, 1), unitConf.getUnit().currentFillVolumeL / UnitConfigure.LITERS_PER_GALLON.doubleValue(), unitConf.getResources().getString(R.string.gallons).substring(0, 1)));
			} else {
				txtTankVolLabel.setText(String.format(Locale.ENGLISH, "%s %,.0f\u00a0%s ( %,.0f\u00a0%s )", unitConf.getResources().getString(R.string.tankFillVolume), unitConf.getUnit().currentFillVolumeL / UnitConfigure.LITERS_PER_GALLON.doubleValue(), unitConf.getResources().getString(R.string.gallons).substring(0, 1), unitConf.getUnit().currentFillVolumeL, unitConf.getResources().getString(R.string.liters).substring(0, 1)));
			}
		} else {
			txtTankVolLabel.setText(String.format("%s %s", unitConf.getResources().getString(R.string.tankFillVolume),
					unitConf.getResources().getString(R.string.notAvailable)));
		}
		Utilities.setTextAppearanceCompat(txtTankCap, unitConf, android.R.style.TextAppearance_Large);
		Utilities.setTextAppearanceCompat(txtTankVolLabel, unitConf, android.R.style.TextAppearance_Large);
		outerLayout.addView(txtTankCap);
		outerLayout.addView(txtTankVolLabel);
		// The contents name is shown for every sensor type except the gauge reader.
		if (unitConf.getUnit().sensorType != XactUnit.SENSOR_TYPE.GAUGE_READER) {
			TextView txtContents = new TextView(unitConf);
			Utilities.setTextAppearanceCompat(txtContents, unitConf, android.R.style.TextAppearance_Large);
			txtContents.setText(unitConf.getUnit().tankMedium.contentsName);
			outerLayout.addView(txtContents);
		}

		return outerLayout;
	}

	/**
	 * Finish continues the flow from whatever step is already current; only transducer units get
	 * the advanced validation button, which jumps to the ping step.
	 */
	static void doTankStatusDialog(final TakeMeasurement takeMeasurement) {
		final AlertDialog.Builder tankStatus = new AlertDialog.Builder(takeMeasurement)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.status)
				.setView(generateTankStatusLayout(takeMeasurement))
				.setPositiveButton(R.string.btnFinish, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						takeMeasurement.configProcessNextStep(null);
					}
				});
		if (takeMeasurement.getUnit().sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
			tankStatus.setNegativeButton(R.string.advancedValidation, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					takeMeasurement.setCurrentStep(UnitConfigure.CONFIG_STEP.PING_UNIT);
					takeMeasurement.configProcessNextStep(null);
				}
			});
		}
		tankStatus.show();
	}




	/**
	 * Shows the unit's details; restart sets the unit at position in the adapter's list back to
	 * not verified and refreshes the list, so position must still index that list.
	 */
	static void doUnitDetailsDialog (final UnitCommVerify unitCommVerify, final String unitDetailsString, final int position) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(unitCommVerify);
		builder.setMessage(unitCommVerify.getResources().getString(R.string.unitDetails) + unitDetailsString)
				.setPositiveButton(R.string.btnGoBack, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// do nothing
					}
				})
				.setNegativeButton(R.string.btnRestart, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// reset the unit to not verified.
						unitCommVerify.updateUnitStatus(unitCommVerify.unitCommissionListAdapter.theUnits.get(position).esn, AppDBHelper.COMMISSION_STATUS.NOT_VERIFIED);
						unitCommVerify.unitCommissionListAdapter.notifyDataSetChanged();
					}
				});
		// create and show the dialog
		builder.create().show();
	}


	/**
	 * Accepting hands position to pushCommission; go back closes the dialog without any change.
	 */
	static void doPushCommissionDialog(final UnitCommVerify unitCommVerify, final int position) {
		// Offers to push the backed-up commissioning for a unit that is not commissioned.
		new AlertDialog.Builder(unitCommVerify)
				.setTitle(R.string.unitStatusNotCommissioned)
				.setMessage(R.string.unitBackupCommission)
				.setPositiveButton(R.string.btnAccept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						unitCommVerify.pushCommission(position);
					}
				}).setNegativeButton(R.string.btnGoBack, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				}).show();
	}

}
