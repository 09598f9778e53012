/*
 * Collects one volume-flow number typed by the user, converts it from the app's default
 * volume-flow unit to cubic feet per minute, and passes it to every registered ResultingManualData
 * listener. showDialog builds and shows a separate AlertDialog, held in mManualEntryDialog, and
 * picks its instruction text and target setpoint from two flags fixed at construction: whether the
 * branch manager is in an initial/final reading, and whether the user is adjusting. Done, cancel
 * and back all report to the listeners, which are read only at click time, so they can be added
 * any time before the user acts. While adjusting, back opens a pause dialog instead of closing,
 * and that dialog's result decides whether the entry dialog is rebuilt, kept or closed.
 */
package com.alrevel.mobilemeter.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;
import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.balancing.ShowPauseDialog;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;

import java.util.ArrayList;

/*
 * ManualDataEntryDialog
 * 
 * A class that help a user set or read data manually from a companion device
 *
 */
@SuppressLint("InflateParams")
public class ManualDataEntryDialog extends AlertDialog implements ConnectionDialog.ConnectResultListener, ShowPauseDialog.PauseResultsListener
{
	/********************************************************************************************
	 * Class variables, objects, etc...
	 ********************************************************************************************/
    /**
     * Data listener that is notified of any changes or user action
     */
    public interface ResultingManualData 
    {
    	/**
    	 * Called from Done with the entered value already converted, so the unit passed is always
    	 * cubic feet per minute.
    	 */
    	public void resultingData(double data, UHHUnits units);
    	/**
    	 * Receives the mode flag fixed at construction, so a listener can tell a cancel while
    	 * adjusting from a cancel while reading.
    	 */
    	public void cancelResult(boolean isAdusting);
    }
    
    private Context mContext;
    private BranchManager mRegManager;
    private ArrayList<ResultingManualData> mResultingDataListeners;
    /**
     * The dialog the user actually sees; showDialog never shows this instance itself, and each
     * call replaces this reference with a newly built dialog.
     */
    private AlertDialog mManualEntryDialog;
    /**
     * Null until showDialog runs; DoneOnClickListener reads its text.
     */
    private EditText mManualData;
    /**
     * Non-null only while a pause dialog is open; the null checks in showPauseDialog and
     * dismissPauseDialog keep at most one open.
     */
    private ShowPauseDialog mPauseDialog;
    private boolean mIsAdjusting = true;
    private boolean mIsInInitFinalReading = false;
    
    /********************************************************************************************
     * Interface callback methods
     ********************************************************************************************/
    /**
     * Constructor
     * @param context The context to create the dialog on
     * @param regManager The branch manager
     * @param isAdjusting Whether or not the user is adjusting a control or reading data
     */
    public ManualDataEntryDialog(Context context, BranchManager regManager, boolean isAdjusting) 
    {
        super(context);
        
        VelletiaActivity.logTrackingMessage("[ManualDataEntryDialog] [ManualDataEntryDialog]");
        
        mContext = context;
        mRegManager = regManager;
        mResultingDataListeners = new ArrayList<ResultingManualData>();
        mIsAdjusting = isAdjusting;
        // Captured once here, so later changes to the branch manager's reading state do not affect
        // an already created dialog.
        mIsInInitFinalReading = mRegManager.getIsInInitialFinalReading();
    }
    
    /**
     * Add a listener for when data is retreived
     * @param dataListener The listener for the data
     */
    public void registerResultingDataListener(ResultingManualData dataListener)
    {
    	VelletiaActivity.logTrackingMessage("[ManualDataEntryDialog] [registerResultingDataListener]");
    	
    	// A listener already in the list is skipped (by equals), so each listener is told once per
    	// event.
    	if(!mResultingDataListeners.contains(dataListener))
    		mResultingDataListeners.add(dataListener);
    }
    
    /**
     * Display the text entry dialog to the user
     */
    public void showDialog()
    {
    	VelletiaActivity.logTrackingMessage("[ManualDataEntryDialog] [showDialog]");
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	LayoutInflater inflate = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = inflate.inflate(R.layout.manual_data_entry_layout, null, false);
    	
    	DefaultUnits defaultUnits = ((AppPreferences)PreferenceManager.getPreferences(
				PreferenceTypes.APP, null)).getDefaultUnits();
    	
    	mManualData = (EditText)view.findViewById(R.id.manual_data_entry_data);
    	TextView unit = (TextView)view.findViewById(R.id.manual_data_entry_data_unit);
    	TextView instructionalText = (TextView)view.findViewById(R.id.manual_data_entry_instruction_text);
    	
    	LinearLayout targetLayout = (LinearLayout)view.findViewById(R.id.manual_data_entry_target_layout);
    	TextView target = (TextView)view.findViewById(R.id.manual_data_entry_target);
    	TextView targetUnit = (TextView)view.findViewById(R.id.manual_data_entry_target_unit);
    	
    	TextView registerText = (TextView)view.findViewById(R.id.manual_data_entry_register);
    	// The register name and, when adjusting, its setpoint are read from the branch manager's
    	// current register when the dialog is built.
    	Register currentReg = mRegManager.getCurrentRegister();
    	registerText.setText(currentReg.getRegisterName());
    	
    	// Three cases: in an initial/final reading only its instructions show; otherwise adjusting
    	// shows the target row and reading hides it.
    	if(!mIsInInitFinalReading)
    	{
    		if(mIsAdjusting)
    		{
    		    instructionalText.setText(mContext.getString(R.string.manual_data_entry_adjust_instructions));
    		    targetLayout.setVisibility(View.VISIBLE);
    		    // The setpoint is stored in the base unit and turned into a display string in the
    		    // default volume-flow unit, matching the unit label on the next line.
    		    target.setText(defaultUnits.getReadingStringFromBaseUnit((float)(currentReg.pbFlowSetPoint), "VolumeAirFlow"));
    		    targetUnit.setText(defaultUnits.getDefaultVolumeFlowUnit().toString());
    		}
    		else
    		{
    		    instructionalText.setText(mContext.getString(R.string.manual_data_entry_read_instructions));
    		    targetLayout.setVisibility(View.GONE);
    		}
    	}
    	else
    	{
    	    instructionalText.setText(mContext.getString(R.string.manual_data_entry_initial_final_reading_instructions));
            targetLayout.setVisibility(View.GONE);
    	}

    	Button doneButton = (Button)view.findViewById(R.id.manual_data_entry_done_button);
    	Button cancelButton = (Button)view.findViewById(R.id.manual_data_entry_cancel_button);
    	doneButton.setOnClickListener(new DoneOnClickListener());
    	
    	// Both branches make the cancel button visible; they differ in whether the dialog is
    	// cancelable and whether cancel closes it.
    	if(!mIsAdjusting)
    	{
    	    cancelButton.setVisibility(View.VISIBLE);
    	    // Reading mode is cancelable, but the back key is still taken first by
    	    // BackPressedKeyListener.
    	    builder.setCancelable(true);
    	    cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    VelletiaActivity.logTrackingMessage("[ManualDataEntryDialog] [showDialog] [NOT Adjusting Cancel Button]");
                    
                    for(ResultingManualData data : mResultingDataListeners)
                        data.cancelResult(mIsAdjusting);
                    mManualEntryDialog.dismiss();
                }
            });
    	}
    	else
    	{
    	    cancelButton.setVisibility(View.VISIBLE);
            // While adjusting, the system cannot cancel the dialog, and this cancel button only
            // notifies listeners, leaving the entry dialog open.
            builder.setCancelable(false);
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    VelletiaActivity.logTrackingMessage("[ManualDataEntryDialog] [showDialog] [Adjusting Cancel Button]");
                    
                    for(ResultingManualData data : mResultingDataListeners)
                        data.cancelResult(mIsAdjusting);
                }
            });
    	    
            
    	}
    	
    	builder.setView(view);
    	mManualEntryDialog = builder.create();
    	mManualEntryDialog.show();
    	
    	unit.setText(defaultUnits.getDefaultVolumeFlowUnit().toString());
    	// The key listener is attached to the dialog that was shown, so back presses reach
    	// BackPressedKeyListener rather than this instance.
    	mManualEntryDialog.setOnKeyListener(new BackPressedKeyListener());
    }

    @Override
    public void dismiss()
    {
    	// Dismisses this instance, not mManualEntryDialog, which is closed through its own
    	// reference elsewhere.
    	super.dismiss();
    	
    	VelletiaActivity.logTrackingMessage("[ManualDataEntryDialog] [dismiss]");
    }

    /**
     * Handle the return result from the connection dialog
     */
	@Override
	public void connectResult(boolean connected)
	{
		VelletiaActivity.logTrackingMessage("[ManualDataEntryDialog] [connectResult] - Connected: " + connected);
		
		// Only a failed connection acts: it opens the pause dialog, and a success leaves
		// everything as it is.
		if(!connected)
			showPauseDialog();
	}
    
	/**
	 * Handle the return results from the pause dialog
	 */
	@Override
	public void pauseResults(boolean cancel)
	{
		VelletiaActivity.logTrackingMessage("[ManualDataEntryDialog] [connectResult] - Is Paused: " + cancel);
		
		// cancel false means resume: in reading mode the entry dialog is closed and rebuilt by
		// showDialog with an empty field, while in adjusting mode the open entry dialog is kept.
		// cancel true closes both without telling listeners.
		if(!cancel)
		{
			if(!mIsAdjusting)
			{
				dismissPauseDialog();
				mManualEntryDialog.dismiss();
				showDialog();
			}
			else
				dismissPauseDialog();
		}
		else
		{
			dismissPauseDialog();
			mManualEntryDialog.dismiss();
		}
	}
	
	@Override
	public void canceledConnectionDialog(boolean canceled)
	{

	}
	
	/********************************************************************************************
	 * Local helper methods
	 ********************************************************************************************/
	/**
	 * Helper method to dismiss the UHH pause dialog
	 */
	private void dismissPauseDialog()
	{
		VelletiaActivity.logTrackingMessage("[ManualDataEntryDialog] [dismissPauseDialog]");
		
		if(mPauseDialog != null)
		{
			mPauseDialog.close();
			// Clearing the reference lets the next showPauseDialog call create a fresh dialog.
			mPauseDialog = null;
		}
	}
	
	/**
	 * Helper method to show the pause dialog in the case that the meter hasn't been
	 * connected or for some reason lost it's connection
	 */
	protected void showPauseDialog()
	{
		VelletiaActivity.logTrackingMessage("[ManualDataEntryDialog] [showPauseDialog]");
		
		if(mPauseDialog == null)
		{
			// This object is passed as both callbacks, so the pause dialog's outcomes come back
			// through connectResult and pauseResults.
			mPauseDialog = new ShowPauseDialog(mRegManager, mContext, Status.BALANCING, true, this, this);
			mPauseDialog.show();
		}
	}
	
	/*
	 * Class for catching a back press
	 */
	private class BackPressedKeyListener implements DialogInterface.OnKeyListener
	{
		@Override
	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
		{
	        // Returning true consumes the back key so the dialog's default handling does not run;
	        // any other key returns false and is handled normally.
	        if (keyCode == KeyEvent.KEYCODE_BACK) 
	        {
	        	VelletiaActivity.logTrackingMessage("[ManualDataEntryDialog] [BackPressedKeyListener] [KEYCODE_BACK]");
	        	
	        	// While adjusting, back never closes the entry dialog; a repeated back event meets
	        	// the null check in showPauseDialog and opens nothing new.
	        	if(mIsAdjusting)
	        		showPauseDialog();
	        	else
	        	{
	        		for(ResultingManualData data : mResultingDataListeners)
	        			data.cancelResult(mIsAdjusting);
	        		mManualEntryDialog.dismiss();
	        	}
	        	
	            return true;
	        }
			return false;
	    }
	}
	
	/*
	 * Class for when the Done button is hit
	 */
	private class DoneOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			VelletiaActivity.logTrackingMessage("[ManualDataEntryDialog] [DoneOnClickListener] [Done Button]");
			
			try
			{
				DefaultUnits defaultUnits = ((AppPreferences)PreferenceManager.getPreferences(
						PreferenceTypes.APP, null)).getDefaultUnits();
				
				String text = mManualData.getText().toString().trim();
				// Parsing happens after trimming, so " 250 " gives 250.0; empty or non-numeric
				// text throws NumberFormatException and the catch keeps the dialog open.
				double data = Double.valueOf(text).doubleValue();
				
				// The value is narrowed to float before conversion, so only float precision is
				// carried into the result.
				data = UHHUnitConverter.convertVolumeFlow((float)data, 
						defaultUnits.getDefaultVolumeFlowUnit(), UHHUnits.CUBIC_FEET_PER_MINUTE);
				
				for(ResultingManualData mangData : mResultingDataListeners)
					mangData.resultingData(data, UHHUnits.CUBIC_FEET_PER_MINUTE);
				
				// Closes only after every listener has received the value; a parse failure never
				// reaches this line.
				mManualEntryDialog.dismiss();
			}
			catch (NumberFormatException e)
			{
				// mContext must be a VelletiaActivity, or this cast throws.
				e.printStackTrace();
				((VelletiaActivity)mContext).showDialog(mContext.getString(R.string.manual_data_entry_non_double_data_title), 
						mContext.getString(R.string.manual_data_entry_non_double_data_message), false);
			}
		}
	}
}
