/*
 * Backs the unit-commission list: each row shows a unit's description, its ESN, and an icon plus a
 * label for its verification status. The base ArrayAdapter gets only a one-entry placeholder
 * array. The count, item, id and row overrides all read the theUnits list passed to the
 * constructor instead. That list is kept by reference, so the caller's later changes to it are
 * what the rows show when the list is redrawn.
 */
package com.belsadex.xactcomms;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * For use in the list user sees when wanting to verify/commission units
 *
 * Populates a modified ArrayAdapter with extra text and icons for the status of each unit.
 */
class UnitCommissionListAdapter extends ArrayAdapter<String> {
    final static String commissionFound = "Unit Commissioned";
    final static String commissionNotFound = "Unit Not Commissioned";
    /**
     * Given to the superclass only so it has an array at construction; the overrides below never
     * read it.
     */
    private final static String[] initName = {"Initializing"};

    private Activity hostActivity=null;

    /**
     * The constructor replaces this empty list with the caller's list itself, not a copy; a null
     * list makes getCount throw.
     */
    List<AppDBHelper.UnitStatus> theUnits = new ArrayList<>();   // The status list shown in the rows

    UnitCommissionListAdapter(Activity activity, List<AppDBHelper.UnitStatus> unitList) {
        // description_label is the text view the base adapter would fill, but getView fills every
        // label itself.
        super(activity, R.layout.unit_list_row, R.id.description_label, initName);
        hostActivity = activity;
        theUnits = unitList;
    }

    @Override
    public int getCount() {
        return theUnits.size();
    }

    @Override
    public String getItem(int arg0) {

        return theUnits.get(arg0).description;
    }

    @Override
    public long getItemId(int arg0) {

        // The row id is the unit's ESN, so ids follow the unit rather than its position in the
        // list.
        return theUnits.get(arg0).esn;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent ) {
        View row = convertView;
        // A recycled row is reused as is; only a new row is inflated, with attachToRoot false
        // because the list view adds the row itself.
        if (row == null) {
            LayoutInflater inflater = hostActivity.getLayoutInflater();
            row = inflater.inflate(R.layout.unit_list_row, parent, false);
        }
        TextView descLabel = (TextView) row.findViewById(R.id.description_label);
        TextView esnLabel = (TextView) row.findViewById(R.id.esn_label);
        TextView statusLabel = (TextView) row.findViewById(R.id.status_label);
        ImageView statusIcon = (ImageView)row.findViewById(R.id.status_icon);

        descLabel.setText(theUnits.get(position).description);
        // The ESN is shown with a "0-" prefix, e.g. esn 1234 gives "0-1234"; Locale.ENGLISH keeps
        // the digits ASCII whatever the device locale.
        esnLabel.setText(String.format(Locale.ENGLISH, "0-%d", theUnits.get(position).esn));
        statusIcon.setImageResource(getRowIcon(theUnits.get(position).getVerificationStatus()));
        statusLabel.setText(getRowStatusText(theUnits.get(position).getVerificationStatus()));

        return row;
    }

    private static int getRowIcon(AppDBHelper.COMMISSION_STATUS theStatus){
        // Maps each status to a built-in framework drawable; a status not listed here, or null,
        // yields 0.
        return ((theStatus == AppDBHelper.COMMISSION_STATUS.VERIFIED) ? android.R.drawable.star_on :
                (theStatus == AppDBHelper.COMMISSION_STATUS.CHECKING) ? android.R.drawable.ic_popup_reminder:
                (theStatus == AppDBHelper.COMMISSION_STATUS.SENDING) ? android.R.drawable.ic_popup_sync:
                (theStatus == AppDBHelper.COMMISSION_STATUS.NOT_VERIFIED) ? android.R.drawable.btn_plus:
                (theStatus == AppDBHelper.COMMISSION_STATUS.TOO_SOON) ? android.R.drawable.ic_partial_secure:
                (theStatus == AppDBHelper.COMMISSION_STATUS.CHECK_FAIL) ? android.R.drawable.ic_dialog_alert:
                        0);
    }

    private static int getRowStatusText(AppDBHelper.COMMISSION_STATUS theStatus){
        // Same status order as getRowIcon, but gives string resource ids; CHECK_FAIL is shown with
        // the "unknown" text, and an unlisted status yields 0.
        return ((theStatus == AppDBHelper.COMMISSION_STATUS.VERIFIED) ? R.string.unitStatusVerified :
                (theStatus == AppDBHelper.COMMISSION_STATUS.CHECKING) ? R.string.unitStatusChecking:
                        (theStatus == AppDBHelper.COMMISSION_STATUS.SENDING) ? R.string.unitStatusSendingCommission:
                                (theStatus == AppDBHelper.COMMISSION_STATUS.NOT_VERIFIED) ? R.string.unitStatusNotCommissioned:
                                        (theStatus == AppDBHelper.COMMISSION_STATUS.TOO_SOON) ? R.string.unitStatusTooSoon:
                                                (theStatus == AppDBHelper.COMMISSION_STATUS.CHECK_FAIL) ? R.string.unitStatusUnknown: 0);
    }
}
