/*
 * Fragment for the gauge calibration step of the UnitSetUp activity it is attached to. It holds
 * the latest gauge reading in mV and the offset the user types, and shows the fill percentage the
 * activity computes from their sum. setCurrentReadingMV stores a reading and updateState redraws
 * from it; Read Gauge disables itself and asks the activity for a new measurement, and updateState
 * enables it again. Each edit of the offset is saved through the activity at once and the fill
 * recomputed. The fragment is retained across configuration changes, so currentReadingMV survives
 * a rotation while the views are looked up again.
 */
package com.belsadex.xactcomms;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Gauge reader calibration: reads the gauge, shows the fill that the reading plus the offset (in
 * mV) gives, and enables Accept once there is a reading. UnitSetUp's GAUGE_CALIBRATE step checks
 * the fill.
 */
public class GaugeReaderCalibrate extends Fragment {
    private UnitSetUp unitConf;
    private TextView txtCurrentGaugeFill;
    private EditText edtGaugeOffset;
    private Button btnReadGauge, btnFinish;

    /**
     * 0 means no reading yet; the offset watcher uses that to decide whether Accept may be
     * enabled, so a real 0 mV reading also counts as none.
     */
    int currentReadingMV = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast ties this fragment to UnitSetUp; attached to any other activity it throws
        // ClassCastException.
        unitConf = (UnitSetUp) getActivity();
        return inflater.inflate(R.layout.gauge_calibrate, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the step only when it differs, so resuming within the same step leaves it alone.
        if (unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.GAUGE_CALIBRATE) {
            unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.GAUGE_CALIBRATE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        txtCurrentGaugeFill = unitConf.findViewById(R.id.txtCurrentGaugeFill);
        edtGaugeOffset = unitConf.findViewById(R.id.edtGaugeOffset);
        btnReadGauge = unitConf.findViewById(R.id.btnReadGauge);
        btnFinish = unitConf.findViewById(R.id.btnFinish);
        TextView tankCapacity = unitConf.findViewById(R.id.txtTankCapacity);

        edtGaugeOffset.setText(String.valueOf(unitConf.getUnit().gaugeVoltOffset));
        edtGaugeOffset.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                short offset;
                try {
                    // Example: empty text, a lone minus sign or 40000 (beyond the short range)
                    // fails to parse and saves 0, so clearing the field resets the saved offset.
                    offset = Short.parseShort(s.toString());
                } catch (NumberFormatException e) {
                    offset = 0;
                }
                unitConf.saveGaugeOffsetMV(offset);
                // Recomputes the fill with the new offset; Accept stays disabled until some
                // reading has arrived.
                updateState(currentReadingMV != 0);
            }
        });
        btnReadGauge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReadGauge.setEnabled(false);
                unitConf.updateGaugeMeasurement();
            }
        });
        // The first reading is already queued with the programming
        btnReadGauge.setEnabled(false);
        btnFinish.setEnabled(false);
        // The gallon figure is the liter capacity divided by UnitConfigure.LITERS_PER_GALLON.
        tankCapacity.setText(String.format(getResources().getString(R.string.calculatedTankCapacity),
                unitConf.getUnit().tankCapacityL, getResources().getString(R.string.liters),
                unitConf.getUnit().tankCapacityL / UnitConfigure.LITERS_PER_GALLON, getResources().getString(R.string.gallons)));
    }

    void setCurrentReadingMV(int milliVolts) {
        currentReadingMV = milliVolts;
    }

    /**
     * A reading that maps to no gauge range (-1) is reported as an invalid measurement.
     */
    void updateState(boolean enableAcceptBtn) {
        // Example: a reading of 1500 mV with an offset of -20 is looked up as 1480 mV.
        int pctFill = unitConf.calculatePctFillFromHallVoltage(currentReadingMV + unitConf.getUnit().gaugeVoltOffset);
        if (pctFill < 0) {
            txtCurrentGaugeFill.setText(R.string.notAvailable);
            if (enableAcceptBtn) {
                // The error dialog appears only when the caller passes true; without a reading the
                // -1 result just shows not available.
                CommonDialogs.doGaugeReadError(unitConf);
            }
        } else {
            txtCurrentGaugeFill.setText(String.format(getResources().getString(R.string.percentFormatter), pctFill));
        }
        // Accept follows the caller's flag even when the fill is -1, and Read Gauge is enabled on
        // every call, ending the disable done by its click.
        btnFinish.setEnabled(enableAcceptBtn);
        btnReadGauge.setEnabled(true);
    }
}
