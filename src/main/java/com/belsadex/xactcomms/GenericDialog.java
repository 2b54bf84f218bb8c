/*
 * Shows a retained AlertDialog whose title, icon, message and buttons are packed into fragment
 * arguments by the static show methods and unpacked in onCreateDialog. A positive button is always
 * added, and negative and neutral buttons are added by button count. Presses are forwarded to the
 * host activity through ActivityCallback, after which the fragment removes itself. Cancelling and
 * the Back key move the activity's configuration wizard to another step depending on its current
 * step, sometimes ending with EXIT.
 */
package com.belsadex.xactcomms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * 
 * Implements modal dialogs for UnitConfigure tasks
 * 
 */
public class GenericDialog extends DialogFragment {
	private static final String TAG = "Generic Dialog";

	private static final boolean D = false;

	/**
	 * Argument keys shared by the show methods and onCreateDialog.
	 */
	private static final String DLG_TITLE_ID = "dlgTid";
	private static final String DLG_MSG_ID = "dlgMsgId";
	private static final String DLG_ICON_ID = "dlgIcon";
	private static final String DLG_NUM_BTNS = "dlgNBtn";
	private static final String DLG_POS_BTN = "dlgPSBtn";
	private static final String DLG_NEG_BTN = "dlgNGBtn";
	private static final String DLG_NEU_BTN = "dlgNEBtn";
	private static final String DLG_CAN_CANCEL = "dlgCanCancel";
	private static final String DLG_MSG = "dlgMsgStr";

	/**
	 * Assigned only in the click and Back-key listeners, so onCancel changes no step until one of
	 * them has run.
	 */
	private ActivityCallback activityCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}

	// Common case - notification/warning with a single button, string not
	// resource ref.
	public static void showDialog(Activity theActivity, String message,
			String fragmentId, boolean cancellable) {

		Bundle dlgBundle = new Bundle();
		GenericDialog dlg = new GenericDialog();

		// Title 0 makes onCreateDialog skip the title.
		dlgBundle.putInt(DLG_TITLE_ID, 0);
		dlgBundle.putInt(DLG_ICON_ID, android.R.drawable.ic_dialog_info);
		// With no DLG_MSG_ID key, onCreateDialog uses this string as the message.
		dlgBundle.putString(DLG_MSG, message);
		dlgBundle.putInt(DLG_NUM_BTNS, 1);
		dlgBundle.putInt(DLG_POS_BTN, R.string.btnGoBack);
		dlgBundle.putBoolean(DLG_CAN_CANCEL, cancellable);

		dlg.setArguments(dlgBundle);
		dlg.show(theActivity.getFragmentManager(), fragmentId);
	};

	/**
	 * Message given as a string resource id; onCreateDialog prefers it over a string message.
	 */
	public static void showDialog(Activity theActivity, int titleID,
			int iconID, int msgID, int numBtns, int posBtn, int negBtn,
			String fragmentId, boolean cancellable) {

		Bundle dlgBundle = new Bundle();
		GenericDialog dlg = new GenericDialog();

		dlgBundle.putInt(DLG_TITLE_ID, titleID);
		dlgBundle.putInt(DLG_ICON_ID, iconID);
		dlgBundle.putInt(DLG_MSG_ID, msgID);
		dlgBundle.putInt(DLG_NUM_BTNS, numBtns);
		dlgBundle.putInt(DLG_POS_BTN, posBtn);
		dlgBundle.putInt(DLG_NEG_BTN, negBtn);
		dlgBundle.putBoolean(DLG_CAN_CANCEL, cancellable);

		dlg.setArguments(dlgBundle);
		dlg.show(theActivity.getFragmentManager(), fragmentId);
	}

	public static void showDialog(Activity theActivity, int titleID,
			int iconID, String message, int numBtns, int posBtn, int negBtn,
			String fragmentId, boolean cancellable) {

		Bundle dlgBundle = new Bundle();
		GenericDialog dlg = new GenericDialog();

		dlgBundle.putInt(DLG_TITLE_ID, titleID);
		dlgBundle.putInt(DLG_ICON_ID, iconID);
		dlgBundle.putString(DLG_MSG, message);
		dlgBundle.putInt(DLG_NUM_BTNS, numBtns);
		dlgBundle.putInt(DLG_POS_BTN, posBtn);
		dlgBundle.putInt(DLG_NEG_BTN, negBtn);
		dlgBundle.putBoolean(DLG_CAN_CANCEL, cancellable);

		dlg.setArguments(dlgBundle);
		dlg.show(theActivity.getFragmentManager(), fragmentId);
	}

	/**
	 * Always three buttons; this is the only show method that sets a neutral label.
	 */
	public static void show3BtnDialog(Activity theActivity, int titleID,
			int iconID, String message, int posBtn, int negBtn, int neutBtn,
			String fragmentId, boolean cancellable) {

		Bundle dlgBundle = new Bundle();
		GenericDialog dlg = new GenericDialog();

		dlgBundle.putInt(DLG_TITLE_ID, titleID);
		dlgBundle.putInt(DLG_ICON_ID, iconID);
		dlgBundle.putString(DLG_MSG, message);
		dlgBundle.putInt(DLG_NUM_BTNS, 3);
		dlgBundle.putInt(DLG_POS_BTN, posBtn);
		dlgBundle.putInt(DLG_NEG_BTN, negBtn);
		dlgBundle.putInt(DLG_NEU_BTN, neutBtn);
		dlgBundle.putBoolean(DLG_CAN_CANCEL, cancellable);

		dlg.setArguments(dlgBundle);
		dlg.show(theActivity.getFragmentManager(), fragmentId);
	}

	@Override
	public void onCancel (DialogInterface dialog) {
		super.onCancel (dialog);
		// SELECT_MONITOR_TYPE returns to UNIT_DESCRIPTION; TANK_PROPERTIES_START goes to
		// SCHED_SET_HOURS for scheduled small-tank monitoring, else EVENT_SET_THRESHOLDS;
		// VERIFY_FILL sets EXIT and runs the next step at once. Other steps are left alone.
		if (activityCallback != null) {
			if (activityCallback.getCurrentStep () == UnitConfigure.CONFIG_STEP.SELECT_MONITOR_TYPE)
				activityCallback.setCurrentStep (UnitConfigure.CONFIG_STEP.UNIT_DESCRIPTION);
			else if (activityCallback.getCurrentStep () == UnitConfigure.CONFIG_STEP.TANK_PROPERTIES_START) {
				if (activityCallback.getUnit ().smallTankMonType == XactUnit.MONITOR_TYPE.SCHEDULED) activityCallback.setCurrentStep (UnitConfigure.CONFIG_STEP.SCHED_SET_HOURS);
				else activityCallback.setCurrentStep (UnitConfigure.CONFIG_STEP.EVENT_SET_THRESHOLDS);
			} else if (activityCallback.getCurrentStep () == UnitConfigure.CONFIG_STEP.VERIFY_FILL) {
				activityCallback.setCurrentStep (UnitConfigure.CONFIG_STEP.EXIT);
				activityCallback.configProcessNextStep (null);
			}
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Set up a generic listener
		DialogInterface.OnClickListener clickOMatic = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				try {
					// Resolved on every click; a host that does not implement ActivityCallback
					// turns into a RuntimeException.
					activityCallback = (ActivityCallback) getActivity();
				} catch (ClassCastException e) {
					throw new RuntimeException(
							"You have to implement the ActivityCallback interface to use this alert dialog");
				}
				if (activityCallback != null) {
					if (which == Dialog.BUTTON_POSITIVE)
						activityCallback.doPositiveClick();
					if (which == Dialog.BUTTON_NEGATIVE)
						activityCallback.doNegativeClick();
					if (which == Dialog.BUTTON_NEUTRAL)
						activityCallback.doNeutralClick();
				}
				
				// Removes this fragment after the click; getFragmentManager returns null once the
				// fragment is detached, so the check prevents a NullPointerException.
				if (getFragmentManager () != null)
					getFragmentManager().beginTransaction().
							remove (GenericDialog.this).commit();
			}
		};

		// Build the dialog:
		AlertDialog.Builder genericBuilder = new AlertDialog.Builder(getActivity());
		if (getArguments().getInt(DLG_TITLE_ID) != 0)
			genericBuilder.setTitle(getArguments().getInt(DLG_TITLE_ID));
		if (getArguments().getInt(DLG_ICON_ID) != 0)
			genericBuilder.setIcon(getArguments().getInt(DLG_ICON_ID));
		// A resource id message wins over a string message.
		if (getArguments().containsKey(DLG_MSG_ID))
			genericBuilder.setMessage(getArguments().getInt(DLG_MSG_ID));
		else
			genericBuilder.setMessage(getArguments().getString(DLG_MSG));

		genericBuilder.setCancelable(false);

		genericBuilder.setPositiveButton(getArguments().getInt(DLG_POS_BTN),
				clickOMatic);

		// Negative is added for two or more buttons, neutral only for exactly three.
		if (getArguments().getInt(DLG_NUM_BTNS) >= 2)
			genericBuilder.setNegativeButton(getArguments().getInt(DLG_NEG_BTN),
					clickOMatic);
		if (getArguments().getInt(DLG_NUM_BTNS) == 3)
			genericBuilder.setNeutralButton(getArguments().getInt(DLG_NEU_BTN),
					clickOMatic);

		Dialog theDialog = genericBuilder.create();
		if (!getArguments().getBoolean(DLG_CAN_CANCEL))
			theDialog.setCancelable(false);
		theDialog.setCanceledOnTouchOutside(false);

		theDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// Dealing with Back button on device
			@Override
			public boolean onKey(DialogInterface dlg, int keyCode,
					KeyEvent keyEvent) {

				// SELECT_MONITOR_TYPE goes back to UNIT_DESCRIPTION; USE_DEFAULTS or SHOW_ERROR
				// sets EXIT and runs the next step.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					activityCallback = (ActivityCallback) getActivity ();
					if (activityCallback != null) {
						if (activityCallback.getCurrentStep () == UnitConfigure.CONFIG_STEP.SELECT_MONITOR_TYPE)
							activityCallback.setCurrentStep (UnitConfigure.CONFIG_STEP.UNIT_DESCRIPTION);
						if ((activityCallback.getCurrentStep () == UnitConfigure.CONFIG_STEP.USE_DEFAULTS) ||
								(activityCallback.getCurrentStep () == UnitConfigure.CONFIG_STEP.SHOW_ERROR)) {
							activityCallback.setCurrentStep (UnitConfigure.CONFIG_STEP.EXIT);
							activityCallback.configProcessNextStep (null);
						}
					}
				}
				// Returning false leaves the key to the dialog's default handling.
				return false;
			}
		});

		return theDialog;
	}
	/**
	 * Contract the host activity must meet: button callbacks plus access to the wizard's current
	 * step, step advancing and the unit being configured.
	 */
	public interface ActivityCallback {
		void doPositiveClick ();
		void doNegativeClick ();
		void doNeutralClick ();
		void configProcessNextStep (View v);
		void setCurrentStep (UnitConfigure.CONFIG_STEP nextStep);
		UnitConfigure.CONFIG_STEP getCurrentStep ();
		XactUnit getUnit ();
	}
}
