/*
 * Tags a checkbox with an hour number; hourBit returns a single-bit mask for that hour when
 * checked and 0 otherwise, so hourVal 5 gives 0x20.
 */
package com.belsadex.xactcomms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class HourMeasCheckBox extends CheckBox {
	public int hourVal = 0; 
	public HourMeasCheckBox(Context context) {
		super(context);
	}
	public HourMeasCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public long hourBit() {
		long retVal = 0;
		if (isChecked()) {
			retVal = 0x0001L << hourVal;
		}
		return retVal;
	}
}
