/*
 * Fragment that shows the current date, time zone and whether that zone uses daylight time, plus a
 * clock updated each second. Date, zone and DST labels are filled on each resume. A Timer started
 * in onResume and cancelled in onPause posts a message every second to a handler, which writes the
 * time into the hosting activity's view. The handler is made in onCreateView, so it targets the
 * activity that currently hosts the retained fragment.
 */
package com.belsadex.xactcomms;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class DateTimeVerify extends Fragment {
    /**
     * Replaced on every resume, since a cancelled Timer cannot schedule new tasks.
     */
    private Timer updateTimeTimer;
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes while its view and activity
        // are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Made with each view, so the handler updates the activity that now hosts the fragment.
        mHandler = new TimerHandler(this.getActivity());
        return inflater.inflate(R.layout.datetime_validate, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Date, zone and DST labels refresh only here; each tick updates the time alone.
        updateDateTimeValues();

        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops further ticks while paused; startTimer builds a new Timer on the next resume.
        updateTimeTimer.cancel();
    }

    private void startTimer() {
        updateTimeTimer = new Timer();

        // Refresh the displayed time every second
        updateTimeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The timer thread must not touch views. Posting to the handler moves the update
                // to the thread that created it, the one running onCreateView.
                mHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 1000);

    }

    private void updateDateTimeValues() {
        TextView theDate = ((TextView) this.getActivity().findViewById(R.id.date));
        TextView theZone = ((TextView) this.getActivity().findViewById(R.id.timezone));
        TextView theDST = ((TextView) this.getActivity().findViewById(R.id.hasDSTLabel));

        // Only the date view is checked, so the zone and DST views are expected in the same
        // layout.
        if (theDate != null) {
            theDate.setText(DateFormat.getDateFormat(this.getActivity()).format(new Date()));
            theZone.setText(TimeZone.getDefault().getDisplayName());

            if (TimeZone.getDefault().useDaylightTime()) {
                theDST.setText(R.string.hasDST);
            } else {
                theDST.setText(R.string.hasNoDST);
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment, only to the activity passed in.
     */
    private static class TimerHandler extends Handler {
        final Activity activityRef;

        TimerHandler(Activity thisActivity) {
            activityRef = thisActivity;
        }

        @Override
        public void handleMessage(Message msg) {

            // Looked up on every tick; when the view is absent the tick does nothing.
            TextView timeDisplay = (TextView) activityRef.findViewById(R.id.time);

            if (timeDisplay != null) {
                // Formats with the default locale's time style.
                java.text.DateFormat fmt = java.text.DateFormat.getTimeInstance();
                timeDisplay.setText(fmt.format(new Date()));
            }

        }

    }
}
