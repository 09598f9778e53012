/*
 * Non-cancelable dialog that shows a register name and a live flow reading while the hood is
 * placed over a grill, with OK and menu buttons whose listeners the caller supplies. It registers
 * itself with the BranchManager for flow readings. Each reading is back-flow compensated on the
 * balancing register and shown in the default volume-flow unit. A ProbeConnectionWatchDog starts a
 * fresh watchdog on each event, rereads the probe's connection state and redraws the reading in
 * that state's colour. dismiss stops the watchdog and unregisters the listener, and resetHood
 * registers it again.
 */
package com.alrevel.mobilemeter.balancing;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.metermode.ProbeConnectionWatchDog;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.util.BlockingDialog;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;

/**
 * This class represents a Dialog to get the user to place the Hood over a grill
 */
public class HoodPlacementBlockingDialog extends BlockingDialog implements BranchManager.RegisterManagerAirFlowHoodListener{

    /**
     * mRegisterValueText is not bound in the constructor. setDialogConnectionWatchDog looks it up,
     * and only while the dialog is not dismissed.
     */
    private TextView mRegisterValueText, mRegisterNameText, mRegisterUnitText;
    private Button mOkButton;
    private ImageButton mMenuButton;

    private BranchManager mRegManager;
    private DefaultUnits mDefaultUnits;

    private Context mContext;
    private View mView;
    private ProbeConnectionWatchDog mDialogWatchDog;
    /**
     * Last connection state read from the probe, and setDialogReadingText picks colour and text
     * from it. Only the watchdog path updates it, while flowUpdateValue just reads it.
     */
    private Probe.ConnectionState mDialogProbeConnectionState = Probe.ConnectionState.DISCONNECTED;
    /**
     * Set by dismiss and never cleared here, so once true, setDialogConnectionWatchDog cancels the
     * old watchdog but starts no new one.
     */
    private boolean mIsDismissed = false;


    public HoodPlacementBlockingDialog(Context context, BranchManager registerReadingManager){
        super(context);
        super.setTitle("");

        VelletiaActivity.logTrackingMessage("[HoodPlacementBlockingDialog] [HoodPlacementBlockingDialog]");

        mContext = context;

        //Init the defaultUnits
        AppPreferences settings = (AppPreferences)PreferenceManager.getPreferences(PreferenceTypes.APP, null);
        mDefaultUnits = settings.getDefaultUnits();

        setBackgroundColor(android.R.color.transparent);
        // setLayout returns the inflated view, which is the root for every findViewById in this
        // class.
        mView = super.setLayout(R.layout.balancing_blocking_dialog_layout);

        //Bind views to the Dialog Layout.
        mRegisterNameText = (TextView)mView.findViewById(R.id.balancing_blocking_dialog_register_number_text);
        mRegisterUnitText = (TextView)mView.findViewById(R.id.balancing_blocking_dialog_register_unit_text);
        mOkButton = (Button)mView.findViewById(R.id.balancing_blocking_dialog_ok_button);
        mMenuButton = (ImageButton)mView.findViewById(R.id.balancing_blocking_dialog_menu_button);

        mRegManager = registerReadingManager;
        // Registering here means flowUpdateValue can arrive before show. mContext must be an
        // Activity for the casts in show, onKeyDown and flowUpdateValue.
        mRegManager.addFlowReadingListener(HoodPlacementBlockingDialog.this);

        //Start monitoring for probe Disconnect Timeout
        setDialogConnectionWatchDog();

        // The dialog itself gets an empty click listener; the OK and menu buttons get theirs
        // through the setters below.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Method not needed for this class.
            }
        });

        // Not cancelable, so back does not close it; onKeyDown sends back to the activity instead.
        super.setCancelable(false);
    }

    /**
     * Pairs with dismiss, which removes the listener: this adds it back and restarts the watchdog.
     * If dismiss has already run, mIsDismissed stays true and no new watchdog is started.
     */
    public void resetHood(){
        VelletiaActivity.logTrackingMessage("[HoodPlacementBlockingDialog] [resetHood]");

        //Reset Hood.
        mRegManager.addFlowReadingListener(HoodPlacementBlockingDialog.this);
        setDialogConnectionWatchDog();
    }

    /**
     * Call after the unit preference changes. Later readings and unit labels use the new units,
     * and text already shown stays until the next update.
     */
    public void resetDefaultUnits(){
        VelletiaActivity.logTrackingMessage("[HoodPlacementBlockingDialog] [resetDefaultUnits]");
        //Init the defaultUnits
        AppPreferences settings = (AppPreferences)PreferenceManager.getPreferences(PreferenceTypes.APP, null);
        mDefaultUnits = settings.getDefaultUnits();
    }

    @Override
    public void show(){
        // super.show is posted to the activity's UI thread, so a caller on another thread can
        // still show the dialog.
        VelletiaActivity.logTrackingMessage("[HoodPlacementBlockingDialog] [show]");
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Show the Dialog
                HoodPlacementBlockingDialog.super.show();
            }
        });

    }
    /********** Value Updates and Text Set Methods **********/
    public void setDialogConnectionWatchDog(){
        // Resolves the probe from the manager's handle and records its state now, so text set
        // before the first watchdog event gets the colour of the current state.
        final String probeHandle = mRegManager.getProbeHandle();
        final Probe dialogProbe = UHHAdapter.getInstance().getProbe(probeHandle);
        mDialogProbeConnectionState = dialogProbe.connectionState();

        // Any running watchdog is cancelled first, so repeated calls, including the one made from
        // inside an event, do not leave two running.
        if(mDialogWatchDog != null)
            mDialogWatchDog.cancel(true);

        if(!mIsDismissed) {
            mRegisterValueText = (TextView)mView.findViewById(R.id.balancing_blocking_dialog_register_value_text);

            mDialogWatchDog = new ProbeConnectionWatchDog(new ProbeConnectionWatchDog.WatchDogListener() {
                @Override
                public void onWatchDogEvent() {
                    // The next watchdog is started before the text update, so monitoring goes on
                    // for as long as the dialog is not dismissed.
                    setDialogConnectionWatchDog();
                    mDialogProbeConnectionState = dialogProbe.connectionState();

                    //If Disconnected, then set text to --
                    if(mDialogProbeConnectionState == Probe.ConnectionState.DISCONNECTED)
                        setDialogReadingText("--");

                    //If Connected...
                    else {

                        //Show -- if Reading = 0.0.
                        if (mRegManager.getCurrentRegister() != null) {
                            // A zero current reading on the current register shows --. Otherwise
                            // the value shown is the balancing register's compensated flow, so the
                            // two values come from different getters on the manager.
                            if (mRegManager.getCurrentRegister().getCurrentReading() == 0.0)
                                setDialogReadingText("--");

                                //Otherwise, set Reading to Current.
                            else {
                                Float regReadingFloat = (float) mRegManager.getBalancingRegister().bfcCompensatedFlow;

                                // An infinite compensated flow is shown as 0 rather than passed to
                                // the formatter.
                                if(regReadingFloat == Float.POSITIVE_INFINITY || regReadingFloat == Float.NEGATIVE_INFINITY)
                                    regReadingFloat = 0.0f;

                                String readingText = mDefaultUnits.getReadingStringFromBaseUnit(regReadingFloat, "VolumeAirFlow");
                                setDialogReadingText(readingText);
                            }
                        }
                    }
                }
            });
            mDialogWatchDog.execute((new Integer[]{  4  }));
        }
    }

    /********** UI Methods **********/
    public void setDialogReadingText(String text){
        // The stored connection state, not the caller, decides the colour. In DISCONNECTED the
        // text argument is ignored and -- is shown, and in every state the unit label is reset to
        // the default volume-flow unit.
        try {
            switch (mDialogProbeConnectionState) {
                case CONNECTED:
                    // API 23 added getColor with a theme argument; older releases use the
                    // deprecated single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mRegisterValueText.setTextColor(getContext().getResources().getColor(R.color.connection_connected_white, null));
                    } else{
                        mRegisterValueText.setTextColor(getContext().getResources().getColor(R.color.connection_connected_white));
                    }

                    mRegisterValueText.setText(text);
                    mRegisterUnitText.setText(mDefaultUnits.getDefaultVolumeFlowUnit().toString());
                    break;

                case TIMEDOUT:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mRegisterValueText.setTextColor(getContext().getResources().getColor(R.color.connection_timed_out, null));
                    } else{
                        mRegisterValueText.setTextColor(getContext().getResources().getColor(R.color.connection_timed_out));
                    }

                    mRegisterValueText.setText(text);
                    mRegisterUnitText.setText(mDefaultUnits.getDefaultVolumeFlowUnit().toString());
                    break;

                case DISCONNECTED:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mRegisterValueText.setTextColor(getContext().getResources().getColor(R.color.connection_disconnected, null));
                    } else{
                        mRegisterValueText.setTextColor(getContext().getResources().getColor(R.color.connection_disconnected));
                    }

                    mRegisterValueText.setText("--");
                    mRegisterUnitText.setText(mDefaultUnits.getDefaultVolumeFlowUnit().toString());
                    break;
            }
        } catch (Resources.NotFoundException e) {
            // A missing colour resource throws before setText, so it is logged and the text for
            // that update stays unchanged.
            VelletiaActivity.errorTracking("Color not found. " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event){
        // Back goes to the activity's onBackPressed, which needs mContext to be a
        // BalanceScreenActivity. Returning true stops the dialog's own back handling.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            VelletiaActivity.logTrackingMessage("[HoodPlacementBlockingDialog] [onKeyDown] - Pressed the Back Button");
            ((BalanceScreenActivity)mContext).onBackPressed();
            return true;
        }
        else if(keyCode==KeyEvent.KEYCODE_MENU){
            // The menu key is forwarded to the activity's onKeyDown, so the activity's own
            // menu-key handling runs while the dialog is up.
            VelletiaActivity.logTrackingMessage("[HoodPlacementBlockingDialog] [onKeyDown] - Pressed the Nav Menu Button");
            ((Activity)mContext).onKeyDown(keyCode, event);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void setRegisterText(String regNumber){
        mRegisterNameText.setText(regNumber);
    }

    /********** Listener Callbacks **********/
    public void setButtonOnLongClickListener(View.OnLongClickListener onLongClickListener){
        mOkButton.setOnLongClickListener(onLongClickListener);
    }
    public void setButtonOnClickListener(View.OnClickListener onClickListener){
        mOkButton.setOnClickListener(onClickListener);
    }
    public void setMenuButtonOnClickListener(View.OnClickListener onClickListener) {
        mMenuButton.setOnClickListener(onClickListener);
    }

    /********** Basic Methods **********/
    @Override
    public void dismiss(){
        super.dismiss();
        VelletiaActivity.logTrackingMessage("[HoodPlacementBlockingDialog] [dismiss]");
        // Set before the watchdog is cancelled, so a later watchdog event that calls
        // setDialogConnectionWatchDog will not start a new one.
        mIsDismissed = true;

        if(mDialogWatchDog != null)
            mDialogWatchDog.cancel(true);

        // Stops flowUpdateValue calls until resetHood registers the dialog again.
        mRegManager.removeFlowReadingListener(HoodPlacementBlockingDialog.this);
    }

    /********** Air Flow Reading Interface Events **********/
    @Override
    public void flowUpdateValue(final double value, final String error) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String resultText;

                // Error codes compare case-insensitively. With NONE, the raw value is stored as
                // the balancing register's uncompensated flow, and CompensateFlow fills
                // bfcCompensatedFlow, which is the value displayed.
                if (error.equalsIgnoreCase("NONE")) {
                    mRegManager.getBalancingRegister().bfcUncompensatedFlow = value;
                    mRegManager.getBackFlowCompensator().CompensateFlow(mRegManager.getBalancingRegister());

                    // The zero test uses the raw value, so a zero reading shows -- even if
                    // compensation gives a nonzero flow.
                    if(value == 0)
                        resultText = "--";
                    else
                        resultText = mDefaultUnits.getReadingStringFromBaseUnit((float)mRegManager.getBalancingRegister().bfcCompensatedFlow,
                                "VolumeAirFlow");

                } else if (error.equalsIgnoreCase("OVER")) {
                    // Over, under and unknown errors show a localized message in place of a
                    // number, coloured by the stored connection state.
                    resultText = mContext.getString(R.string.OverRange);
                } else if (error.equalsIgnoreCase("UNDER")) {
                    resultText = mContext.getString(R.string.UnderRange);
                } else {
                    resultText = mContext.getString(R.string.UnKnown);
                }

                setDialogReadingText(resultText);
            }
        });
    }

    /**
     * Cap state and device status events are part of the listener interface, but the dialog leaves
     * them unhandled.
     */
    @Override
    public void capStateChanged(boolean intakeCapOff, boolean exhaustCapOff) {
        //Method not needed for this class.
    }

    @Override
    public void deviceStatusUpdate(WiFiDirectDevice device) {
        //Method not needed for this class.
    }
}
