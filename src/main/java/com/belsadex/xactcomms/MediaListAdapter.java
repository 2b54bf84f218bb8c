/*
 * Shows a list of media by their contents names and supplies a dialog click listener that turns a
 * chosen index into a medium selection. The superclass receives a one-item placeholder array, but
 * count, item, id and view are all overridden to read the Medium list passed to the constructor.
 * The listener resolves the clicked index against a freshly built MediaPhysics.mediaList, so the
 * dialog must list media in that same sorted order. For LPG by density it opens a density dialog
 * instead of reporting the medium directly.
 */
package com.belsadex.xactcomms;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsadex.xactcomms.MediaPhysics.Medium;

import java.util.ArrayList;
import java.util.List;

class MediaListAdapter extends ArrayAdapter<String> {
    private static final boolean D = false;
    // Debugging
    @SuppressWarnings("unused")
    private static final String TAG = "MediaListAdapter";
            
    /**
     * Only satisfies the ArrayAdapter constructor; every overridden accessor reads iMediaList.
     */
    private static final String[] initName = new String[] {"Initializing"};
    
    private final Context context;
    private List<Medium> iMediaList = new ArrayList<>();

    
    MediaListAdapter(Context context, List<Medium> theMediaList) {
        super(context, R.layout.media_layout, R.id.media_label, initName);
        this.context = context;
        // The list is kept by reference, so later changes to the caller's list show up on the next
        // getCount and getView.
        this.iMediaList = theMediaList;
    }

    @Override
    public int getCount() {
        return iMediaList.size();
    }

    @Override
    public String getItem(int position) {
        return iMediaList.get(position).contentsName;
    }

    @Override
    public long getItemId(int position) {
        // The medium's numeric id, such as 23 for LPG by density, becomes the row id.
        return iMediaList.get(position).id;
    }

    @Override @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView tv;
        if (convertView == null) {
            // New views get no layout settings of their own; text and appearance are reset on
            // every call, so recycled views show the current row.
            tv = new TextView(context);
        } else {
            tv = (TextView) convertView;
        }
        tv.setText(iMediaList.get(position).contentsName);
        Utilities.setTextAppearanceCompat(tv, context, android.R.style.TextAppearance_Large);
        return tv;
    }
    
    static class MediaClickListener implements DialogInterface.OnClickListener {
        private final Context theContext;
        private final MediumSelection mediumSelection;
        final double defaultDensity;
        
        MediaClickListener(Context thisContext, Fragment theFragment, double theDefaultDensity) {
            theContext = thisContext;
            defaultDensity = theDefaultDensity;
            // The fragment must implement MediumSelection, otherwise this cast throws when the
            // listener is built.
            mediumSelection = (MediumSelection) theFragment;
        }
        
        @Override 
        public void onClick(DialogInterface dialog, int which) {
            // Each call to mediaList builds a new sorted list, so which must index the dialog
            // items in that order.
            if (MediaPhysics.mediaList(theContext).get(which).id == MediaPhysics.LPG_BY_DENSITY_CONTENTS_ID) {
                CommonDialogs.doMediaDensityDialog(theContext, mediumSelection, defaultDensity);
            } else {
                // Fixed media carry no density, so 0.0 is passed as the density used.
                mediumSelection.setMedium(MediaPhysics.mediaList(theContext).get(which), 0.0d);
            }
        }
        
        /**
         * Receives the chosen medium together with the density that was applied to it.
         */
        interface MediumSelection {
            void setMedium(Medium medium, double densityValUsed);
        }
    }
    
}
