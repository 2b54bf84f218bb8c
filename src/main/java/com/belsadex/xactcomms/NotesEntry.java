/*
 * Lets the user edit a unit's description, accepting only printable ISO-8859-1 characters up to a
 * length cap, and passes the result back to the hosting activity. onCreateView takes the host as
 * UnitSetUp, onViewCreated binds the text field, installs the filters and preloads any stored
 * description, and saveNotes (also run from onSaveInstanceState) encodes the text and hands it to
 * saveUnitDescription. onResume marks the description step as current. saveNotes and notesValid
 * need onViewCreated to have set txtDescription first.
 */
package com.belsadex.xactcomms;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

public class NotesEntry extends Fragment {
	private static final boolean D = false;
	private static final String TAG = "NotesEntry";	
	private EditText txtDescription;
	private UnitSetUp unitConf;
	private static final InputFilter iso8859filt = new InputFilter() { 
		
	    @Override 
	    public CharSequence filter(CharSequence src, int start, 
	            int end, Spanned dst, int dstart, int dend) { 
	        for (int i = start; i < end; i++) { 
	            if (src.charAt(i)<32 || src.charAt(i)>255 || (src.charAt(i)>126 && src.charAt(i)<160)) { 
	                // reject the whole input if any char is outside printable ISO-8859-1
	                return ""; 
	            } 
	        } 
	        // Returning null keeps the inserted text unchanged; the empty string above drops the
	        // whole inserted chunk, not just the bad characters.
	        return null; 
	    } 
	}; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Throws ClassCastException if the host activity is not a UnitSetUp.
		unitConf = (UnitSetUp)getActivity();
		return inflater.inflate(R.layout.notes_entry, container, false);
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        saveNotes();
    }	

	@Override
	public void onResume()
	{
		super.onResume();
		if(unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.UNIT_DESCRIPTION)
		{
			unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.UNIT_DESCRIPTION);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		txtDescription  = (EditText) getActivity().findViewById(R.id.txtDescription);

		int maxChars = XactUnit.UNIT_MAX_DESCRIPTION_CHARS;
		// Shorter limit for tank type 6 with sensor type 2
		if((unitConf.getUnit().tankType == XactUnit.TANK_TYPE.VERTICAL)&&(unitConf.getUnit().sensorType == XactUnit.SENSOR_TYPE.GAUGE_READER))
			maxChars -= 2; // down to 17 chars
		
		// The character filter runs before the length filter.
		txtDescription.setFilters(new InputFilter[]{iso8859filt, // filters out illegal chars
				new InputFilter.LengthFilter(maxChars)}); //max length
		
		if (unitConf.getUnit().description != null && unitConf.getUnit().description.length() > 0)
			txtDescription.setText(unitConf.getUnit().description);
		
	}
	
	
	public void saveNotes()
	{
		byte theDescription[] = new byte[XactUnit.UNIT_MAX_DESCRIPTION_CHARS];
		String bString;
		int descPos = 0;
		// Each character becomes one ISO-8859-1 byte; copying stops once the buffer holds
		// UNIT_MAX_DESCRIPTION_CHARS bytes, so a 25-character text would save only that many.
		for(int i = 0; i < txtDescription.getText().toString().length(); i++)
		{
			try {
				bString = txtDescription.getText().toString().substring(i, i+1);
				theDescription[descPos] = bString.getBytes("ISO_8859_1")[0];
				if(++descPos == XactUnit.UNIT_MAX_DESCRIPTION_CHARS)
					break;
			} catch (UnsupportedEncodingException e) { 
				// eat it, the input filter only lets ISO-8859-1 chars through
			}		
		}
		// Only the filled bytes are decoded, so empty text saves an empty string.
		unitConf.saveUnitDescription(new String(theDescription, 0, descPos, java.nio.charset.StandardCharsets.ISO_8859_1));		
	}
	
	public boolean notesValid()
	{
		return (txtDescription.getText().length() > 0);
	}

}
