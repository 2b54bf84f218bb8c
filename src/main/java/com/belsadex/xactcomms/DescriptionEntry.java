/*
 * Fragment in the unit set-up flow where the user enters the unit's description. Its host must be
 * a UnitSetUp, which supplies the unit and receives the saved text. Input is limited to printable
 * ISO-8859-1 characters and to a length taken from XactUnit. Vertical tanks with a gauge reader
 * get two fewer characters. The text is saved when instance state is saved, cut to
 * UnitCommands.descriptionBytes, and onResume records UNIT_DESCRIPTION as the current step.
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

public class DescriptionEntry extends Fragment {
    private static final String TAG = "DescriptionEntry";
    private static final boolean D = false;
    private UnitSetUp unitConf;
    private EditText txtDescription;
    // Accept only printable ISO-8859-1 characters
    private final static InputFilter iso8859filt = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                if (source.charAt(i) < 0x20 || source.charAt(i) > 0xff || (source.charAt(i) > 0x7e && source.charAt(i) < 0xa0)) {
                    return "";
                }
            }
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
        // Cast fails unless the host activity is a UnitSetUp.
        unitConf = (UnitSetUp)this.getActivity();
        return inflater.inflate(R.layout.notes_entry, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // txtDescription is null until onViewCreated has run.
        if (txtDescription != null) {
            saveNotes();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.UNIT_DESCRIPTION) {
            unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.UNIT_DESCRIPTION);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        txtDescription = (EditText) getActivity().findViewById(R.id.txtDescription);
        int maxChars = XactUnit.UNIT_MAX_DESCRIPTION_CHARS;

        // Two characters fewer for this tank and sensor combination; a limit of N becomes N - 2.
        if (unitConf.getUnit().tankType == XactUnit.TANK_TYPE.VERTICAL && unitConf.getUnit().sensorType == XactUnit.SENSOR_TYPE.GAUGE_READER) {
            maxChars -= 2;
        }
        txtDescription.setFilters(new InputFilter[]{iso8859filt, new InputFilter.LengthFilter(maxChars)});


        // An empty description leaves the field as inflated.
        if (unitConf.getUnit()!= null && unitConf.getUnit().description.length() > 0) {
            txtDescription.setText(unitConf.getUnit().description);
        }
    }

    public void saveNotes() {
        // getBytes() uses the platform default charset, but the cut is by characters. Example: a
        // limit of 10 and 12 ASCII characters keeps the first 10.
        if (txtDescription.getText().toString().getBytes().length > UnitCommands.descriptionBytes(unitConf.getUnit())) {
            unitConf.saveUnitDescription(txtDescription.getText().toString().substring(0,
                    Math.min(txtDescription.getText().length(), UnitCommands.descriptionBytes(unitConf.getUnit()))));
        } else {
            unitConf.saveUnitDescription(txtDescription.getText().toString());
        }
    }

    /**
     * Only checks that the text is not empty.
     */
    public boolean notesValid() {
        return txtDescription.getText().length() > 0;
    }


}
