package com.alrevel.mobilemeter.util;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;

/**
 * Dialog that guides the user through zeroing a probe:
 * a flow status button, an instruction/result message, a zero button
 * and a progress area shown while zeroing.
 */
public class ZeroProbeDialog extends BlockingDialog {

    /**
     * Shows whether the flow is good or too high for zeroing.
     */
    private Button mFlowStatusButton;

    /**
     * Used to show instructions and after zeroing any messages.
     */
    private TextView mMessage;

    /**
     * user starts the zero action.
     */
    private Button mZeroButton;

    /**
     * Used to show the progress while zeroing.
     */
    private LinearLayout mProgressLayout;

    /**
     * Shows something is happening when waiting for started zero.
     */
    private ProgressBar mProgressBar;

    /**
     * The text right below the progress bar showing zero progress.
     */
    private TextView mProgressStatusText;

    /**
     * Holds the button/s and the message.
     */
    private RelativeLayout mMainLayout;

    /**
     * Kept to look up strings and drawables after construction.
     */
    private Context mContext;

    /**
     * The constructor
     *
     * @param context the context strings and drawables are obtained from
     */
    public ZeroProbeDialog(Context context) {
        super(context);
        VelletiaActivity.logTrackingMessage("[ZeroProbeDialog] [ZeroProbeDialog]");
        mContext = context;
        initializeDialog();
    }

    /**
     * Set up the layout
     */
    private void initializeDialog() {
        VelletiaActivity.logTrackingMessage("[ZeroProbeDialog] [initializeDialog]");
        // Every view looked up below must exist in zero_probe_layout, or the cast fields stay null
        // and later setters fail.
        View up = setLayout(R.layout.zero_probe_layout);

        mZeroButton = (Button) up.findViewById(R.id.zero_probe_button);
        mMessage = (TextView) up.findViewById(R.id.zero_probe_message_text);
        mProgressLayout = (LinearLayout) up.findViewById(R.id.zero_probe_progress_layout);
        mMainLayout = (RelativeLayout) up.findViewById(R.id.zero_probe_zero_main_layout);
        mProgressBar = (ProgressBar) up.findViewById(R.id.zero_probe_progress_bar);
        mProgressStatusText = (TextView) up.findViewById(R.id.zero_probe_status_text);
        mFlowStatusButton = (Button) up.findViewById(R.id.zero_probe_flow_status);

        // The dialog opens in the instruction state. setProgressVisibility and
        // setMainLayoutVisibility swap these two areas while zeroing.
        mProgressLayout.setVisibility(View.GONE);
        mMainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Show the flow status and enable the zero button only while the flow is good.
     *
     * @param errorVisibility true if the flow is too high
     */
    public void setFlowStatusButton(boolean errorVisibility) {
        VelletiaActivity.logTrackingMessage(
                "[ZeroProbeDialog] [setFlowStatusButton] - Is Flow High: " + errorVisibility);
        if (errorVisibility) { // if the flow is high, wait until the flow is good
            setFlowStatusText(mContext.getString(R.string.zero_dialog_flow_high));
            // The getDrawable overload that takes a Theme exists only from LOLLIPOP. Older
            // versions need the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mFlowStatusButton.setBackground(
                        mContext.getResources().getDrawable(R.drawable.zero_probe_flow_high_button_shape, null));
            }
            else {
                mFlowStatusButton.setBackground(
                        mContext.getResources().getDrawable(R.drawable.zero_probe_flow_high_button_shape));
            }
            mZeroButton.setEnabled(false);
        }
        else {
            setFlowStatusText(mContext.getString(R.string.zero_dialog_flow_good));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mFlowStatusButton.setBackground(
                        mContext.getResources().getDrawable(R.drawable.zero_probe_flow_good_button_shape, null));
            }
            else {
                mFlowStatusButton.setBackground(
                        mContext.getResources().getDrawable(R.drawable.zero_probe_flow_good_button_shape));
            }
            mZeroButton.setEnabled(true);
        }
    }

    public void setFlowStatusText(String message) {
        VelletiaActivity.logTrackingMessage("[ZeroProbeDialog] [setFlowStatusText]" +
                " - Flow Status: " + (message != null ? message : "NULL"));
        mFlowStatusButton.setText(message);
    }

    /**
     * Set the text on zeroButton.
     *
     * @param message The text to set.
     */
    public void setZeroButtonText(String message) {
        VelletiaActivity.logTrackingMessage("[ZeroProbeDialog] [setZeroButtonText]" +
                " - Zero Button Text: " + (message != null ? message : "NULL"));
        mZeroButton.setText(message);
    }

    /**
     * Set the visibility of the flow status button.
     *
     * @param visibility such as:  TextView.GONE
     */
    public void setFlowStatusVisibility(int visibility) {
        VelletiaActivity.logTrackingMessage(
                "[ZeroProbeDialog] [setFlowStatusVisibility] - Is Visible: " + visibility);
        mFlowStatusButton.setVisibility(visibility);
    }

    /**
     * Set visibility of zeroButton.
     *
     * @param visibility such as:  Button.GONE
     */
    public void setZeroButtonVisibility(int visibility) {
        VelletiaActivity.logTrackingMessage(
                "[ZeroProbeDialog] [setZeroButtonVisibility] - Is Visible: " + visibility);
        mZeroButton.setVisibility(visibility);
    }

    /**
     * Set visibility of the progress bar/text layout
     *
     * @param visibility such as:  ProgressBar.GONE
     */
    public void setProgressVisibility(int visibility) {
        // Sets both the layout and the bar, so the bar cannot stay hidden inside a visible layout.
        VelletiaActivity.logTrackingMessage("[ZeroProbeDialog] [setProgressVisibility]" +
                " - Is Visible: " + visibility);
        mProgressLayout.setVisibility(visibility);
        mProgressBar.setVisibility(visibility);
    }

    /**
     * Set visibility of RelativeLayout mMainLayout holds the buttons, zeroing message, and extra text.
     *
     * @param visibility such as:  ProgressBar.GONE
     */
    public void setMainLayoutVisibility(int visibility) {
        VelletiaActivity.logTrackingMessage(
                "[ZeroProbeDialog] [setMainLayoutVisibility] - Is Visible: " + visibility);
        mMainLayout.setVisibility(visibility);
    }

    /**
     * Set text of zeroing progress while zeroing.
     *
     * @param message The text to set.
     */
    public void setProgressStatusText(String message) {
        VelletiaActivity.logTrackingMessage("[ZeroProbeDialog] [setProgressStatusText]" +
                " - Progress Status: " + (message != null ? message : "NULL"));
        mProgressStatusText.setText(message);
    }

    /**
     * Set the message. All messages are displayed through this call with the
     * exception of the mProgressStatusText.
     *
     * @param message The text to set.
     */
    public void setMessage(String message) {
        VelletiaActivity.logTrackingMessage("[ZeroProbeDialog] [setProgressStatusText]" +
                " - Message: " + (message != null ? message : "NULL"));
        mMessage.setText(message);
    }

    /**
     * Assign the listener for clicks on the zero button.
     *
     * @param l the listener to notify when the zero button is tapped and released
     */
    public void setZeroButtonOnClickListener(View.OnClickListener l) {
        VelletiaActivity.logTrackingMessage("[ZeroProbeDialog] [setZeroButtonOnClickListener]");
        mZeroButton.setOnClickListener(l);
    }

    /**
     * Assign the listener for long clicks on the zero button.
     *
     * @param l the listener to notify when the zero button is held down
     */
    public void setZeroButtonOnLongClickListener(View.OnLongClickListener l) {
        VelletiaActivity.logTrackingMessage(
                "[ZeroProbeDialog] [setZeroButtonOnLongClickListener]");
        mZeroButton.setOnLongClickListener(l);
    }

    /**
     * @see BlockingDialog#show()
     */
    @Override
    public void show() {
        super.show();
        VelletiaActivity.logTrackingMessage("[ZeroProbeDialog] [show]");
    }

    /**
     * @see BlockingDialog#dismiss()
     */
    @Override
    public void dismiss() {
        super.dismiss();
        VelletiaActivity.logTrackingMessage("[ZeroProbeDialog] [dismiss]");
    }

}
