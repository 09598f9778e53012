/*
 * Asks the user to fit or remove the cap, depending on the branch manager's current cap state, and
 * waits until the reported state matches the required one. show builds a non-cancelable alert and
 * then registers for the manager's reading callbacks. A matching state in capStateChanged reports
 * capResults(false) and closes the dialog on the UI thread. The Cancel button reports
 * capResults(true) and closes it. close unregisters the listener and dismisses the dialog. Because
 * the field is nulled after dismissing, a second call skips the dismiss.
 */
package com.alrevel.mobilemeter.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.uhhinterface.WiFiDirectDevice;

public class CapStateDialog implements BranchManager.RegisterManagerAirFlowHoodListener {
    private Context mContext; // The context so we can create the new dialog

    private BranchManager mBranchManager;

    private CapResultsListener mCapResultsListener;

    private AlertDialog mCurrentDialog;

    public CapStateDialog(BranchManager branchManager, Context context, CapResultsListener capResultsListener) {
        VelletiaActivity.logTrackingMessage("[CapStateDialog] [CapStateDialog]");

        mCurrentDialog = null;

        mBranchManager = branchManager;
        mContext = context;

        mCapResultsListener = capResultsListener;
    }

    public void show() {
        VelletiaActivity.logTrackingMessage("[CapStateDialog] [show]");

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // With the cap reported off, the missing-cap text is shown; with it on, the remove-cap
        // text.
        if(!mBranchManager.getCapOnState()) {
            builder.setMessage(R.string.cap_missing_dialog_message);
            builder.setTitle(R.string.cap_missing_dialog_title);
        } else {
            builder.setMessage(R.string.cap_remove_dialog_message);
            builder.setTitle(R.string.cap_remove_dialog_title);
        }
        builder.setNegativeButton(R.string.cancel, new CapDialogNegativeOnClickListener());
        // Back and outside taps cannot dismiss it, so only Cancel or a matching cap state closes
        // it.
        builder.setCancelable(false);

        mCurrentDialog = builder.create();
        mCurrentDialog.show();

        // Registration happens after the dialog is shown. close removes it again.
        mBranchManager.addFlowReadingListener(this);
    }

    public void close() {
        VelletiaActivity.logTrackingMessage("[CapStateDialog] [close]");

        mBranchManager.removeFlowReadingListener(this);

        if(mCurrentDialog != null) {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }
    }

    /**
     * Flow values and device status are ignored; only cap state changes matter here.
     */
    @Override
    public void flowUpdateValue(double value, String uuhAlias) {
    }

    @Override
    public void deviceStatusUpdate(WiFiDirectDevice device) {
    }

    @Override
    public void capStateChanged(boolean capIsOn, boolean capShouldBeOn) {
        VelletiaActivity.logTrackingMessage("[CapStateDialog] [capStateChanged] - Current State: " + capIsOn + " Required State: " + capShouldBeOn);

        // capResults(false) runs on the callback's own thread, before the close is posted to the
        // UI thread. Mismatched states do nothing.
        if(capIsOn == capShouldBeOn) {
            if(mCapResultsListener != null) {
                mCapResultsListener.capResults(false);
            }

            // Update the UI
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    close();
                }
            });
        }
    }

    /**
     * Handles the Cancel button: it reports a cancel and then closes the dialog.
     */
    private class CapDialogNegativeOnClickListener implements DialogInterface.OnClickListener {
        public CapDialogNegativeOnClickListener() {
            VelletiaActivity.logTrackingMessage("[CapStateDialog] [CapDialogNegativeOnClickListener]");
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            VelletiaActivity.logTrackingMessage("[CapStateDialog] [CapDialogNegativeOnClickListener] [onClick]");

            if(mCapResultsListener != null) {
                mCapResultsListener.capResults(true);
            }

            close();
        }
    }

    public interface CapResultsListener {
        /**
         * wasCanceled is true when Cancel was pressed and false when the cap reached its required
         * state.
         */
        void capResults(boolean wasCanceled);
    }
}
