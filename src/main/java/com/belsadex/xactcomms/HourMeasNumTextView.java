/*
 * Shows a label for one hour that cycles through zero, one or two measurements on each tap. The
 * label wraps its original text, and the view keeps regular and extended bit masks for that hour
 * that match the count shown.
 */
package com.belsadex.xactcomms;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class HourMeasNumTextView extends TextView {
	public int numSelected = 0; // 0 is nothing is selected, 1 indicates that regular Meas are selected, 2 indicates that both regular & extended Meas are selected
	public int hourVal = 0;
	private final CharSequence origText;
	public long regHoursBit = 0;
	public long extHoursBit = 0;
	
	public HourMeasNumTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout text is captured once, so every later label is built from it rather than from
		// the previous formatted label.
		origText = getText();
	}
	
	public void initState(boolean regMessage, boolean extraMessage) {
		if (regMessage == true && extraMessage == true) {
			doSetHourMeasLabel(2);
		} else if (regMessage == false && extraMessage == false) {
			doSetHourMeasLabel(0);
		} else {
			// Exactly one flag set maps to state 1, which sets only the regular bit; which of the
			// two flags was true is not kept.
			doSetHourMeasLabel(1);
		}
	}
	
	private void doSetHourMeasLabel(int newVal) {
		switch (newVal) {
		case 0:
			numSelected = 0;
			setText(Html.fromHtml(String.format(getResources().getString(R.string.hourZeroMeasurements),origText)));
			regHoursBit = 0;
			extHoursBit = 0;
			break;
		case 1:
			numSelected = 1;
			setText(Html.fromHtml(String.format(getResources().getString(R.string.hourOneMeasurement),origText)));
			// The mask reads hourVal at call time, so hourVal must be set before initState;
			// hourVal 3 gives 0x8.
			regHoursBit = (0x0001L << hourVal);
			extHoursBit = 0;
			break;
		case 2:
			numSelected = 2;
			setText(Html.fromHtml(String.format(getResources().getString(R.string.hourTwoMeasurements),origText)));
			regHoursBit = (0x0001L << hourVal);
			extHoursBit = (0x0001L << hourVal);
			break;
		}
	}
	
	public void doSwitchHourMeasLabel() {
		// Cycle 0 -> 1 -> 2 -> 0
		switch(numSelected) {
		case 0:
			doSetHourMeasLabel(1);
			break;
		case 1:
			doSetHourMeasLabel(2);
			break;
		case 2:
			doSetHourMeasLabel(0);
			break;
		}
	}
}
