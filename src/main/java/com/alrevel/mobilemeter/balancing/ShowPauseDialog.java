package com.alrevel.mobilemeter.balancing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.trunks.LoadTrunksScreen;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.UHHAdapter;

/**
 * Shows a confirmation prompt asking whether the user is sure they want to stop and go to the home screen.
 */
public class ShowPauseDialog {
	/** Context of the parent from which the dialog will be shown */
	private Context mContext;
	/** Reference to branch manager */
	private BranchManager mRegManger;
	/** Reference to the current build state */
	private Status mState;
	/** Reference to the current dialog */
	private AlertDialog mCurrentDialog = null;
	/** Should connect to probe */
	private boolean mShouldConnect = false;
	/** Callback for connection result */
	private ConnectionDialog.ConnectResultListener mConnectionListener;
	/** Callback for pause result */
	private PauseResultsListener mPauseResultsListener;

	/**
	 * Class Constructor
	 * @param regManager
	 * 		Reference to the current branch manager
	 * @param context
	 * 		Context of the parent from which the dialog will be shown
	 */
	public ShowPauseDialog(BranchManager regManager, Context context, Status state, boolean shouldConnect, ConnectionDialog.ConnectResultListener connectionListener, PauseResultsListener pauseResultsListener) {
		VelletiaActivity.logTrackingMessage("[ShowPauseDialog] [ShowPauseDialog]");
		mRegManger = regManager;
		mContext = context;
		mState = state;
		mShouldConnect = shouldConnect;
		mConnectionListener = connectionListener;
		mPauseResultsListener = pauseResultsListener;
	}
	
	/**
	 * Instantiate the confirmation dialog
	 */
	public void show() {
		VelletiaActivity.logTrackingMessage("[ShowPauseDialog] [show]");
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		builder.setMessage(R.string.balancing_pause_message);
		builder.setTitle(R.string.balancing_pause_title);
		builder.setNegativeButton(R.string.no, new PauseDialogNegativeOnClickListener());
		builder.setPositiveButton(R.string.pause_text, new PauseDialogPositiveOnClickListener());
		// Back and outside touches do not dismiss the prompt, so one of the two buttons always
		// runs.
		builder.setCancelable(false);

		// The dialog is kept so that close() can dismiss it from outside.
		mCurrentDialog = builder.create();
		mCurrentDialog.show();
	}

	public void close() {
		VelletiaActivity.logTrackingMessage("[ShowPauseDialog] [close]");
		// Repeated calls are harmless because the reference is cleared after dismissing.
		if(mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
	}
	
	/**
	 * Save data and go to the home screen when the pause button is selected
	 */
	private class PauseDialogPositiveOnClickListener implements DialogInterface.OnClickListener {

		public PauseDialogPositiveOnClickListener() {}
		
		/**
		 * In replay mode nothing is saved, but the listener is still told and the user still goes
		 * home. For BALANCING, the saved transaction names the screen the context actually is. A
		 * BALANCING context matching none of those screens, or any other state, saves no
		 * transaction but still saves the project.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Don't save or transact while Archive file is being viewed in replay mode.
			if (!mRegManger.getIsInReplay())
			{
				// Before going to the home screen, save
				// Check build state and save transactions based on current spot in the app
				if (mState == Status.INITIALIZING) {
					VelletiaActivity.logTrackingMessage("[ShowPauseDialog] [Pause Yes Button] - Initial Reading");
					BranchManager.saveTransaction(mState, "Pausing initial readings.", InitialReadingActivity.class.getName(), InitialReadingActivity.class.getName(), false);
				} else if ((mState == Status.BALANCING) && mContext instanceof BalancingSuggestion ) {
					VelletiaActivity.logTrackingMessage("[ShowPauseDialog] [Pause Yes Button] - Balancing Suggestion");
					BranchManager.saveTransaction(mState, "Pausing Balancing.", BalancingSuggestion.class.getName(), BalancingSuggestion.class.getName(), false);
				} else if ((mState == Status.BALANCING) && mContext instanceof BalanceScreenActivity) {
					VelletiaActivity.logTrackingMessage("[ShowPauseDialog] [Pause Yes Button] - Balance Screen");
					BranchManager.saveTransaction(mState, "Pausing Balancing.", BalanceScreenActivity.class.getName(), BalanceScreenActivity.class.getName(), false);
				} else if ((mState == Status.BALANCING) && mContext instanceof ProportionalBalancingActivity) {
					VelletiaActivity.logTrackingMessage("[ShowPauseDialog] [Pause Yes Button] - Proportional Balancing");
					BranchManager.saveTransaction(mState, "Pausing Balancing.", ProportionalBalancingActivity.class.getName(), ProportionalBalancingActivity.class.getName(), false);
				} else if (mState == Status.FINAL) {
					VelletiaActivity.logTrackingMessage("[ShowPauseDialog] [Pause Yes Button] - Final Reading");
					BranchManager.saveTransaction(mState, "Pausing final readings.", FinalReadingActivity.class.getName(), FinalReadingActivity.class.getName(), false);
				} else if (mState == Status.SETUP) {
					VelletiaActivity.logTrackingMessage("[ShowPauseDialog] [Pause Yes Button] - Load Register");
					BranchManager.saveTransaction(mState, "Pausing Setup.", LoadRegisterScreen.class.getName(), LoadRegisterScreen.class.getName(), false);
				}
			
 			    // The project is saved after the transaction so that it includes the pause record.
 			    BranchManager.saveCurrentProject(mContext);
			}
			
			// The listener hears about the pause before this activity is finished.
			if (mPauseResultsListener != null) {
				mPauseResultsListener.pauseResults(true);
			}
			
			// go to the home screen
			Intent homepageIntent = new Intent(mContext, LoadTrunksScreen.class);  
			// CLEAR_TOP drops any activities above an existing home screen in the task, so back
			// does not return to the paused screen.
			homepageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);     
            // mContext must be an Activity: it is cast to finish the current screen.
            mContext.startActivity(homepageIntent);  
			((Activity) mContext).finish();

		}
	}

	/**
	 * Reconnect to a disconnected probe if needed when "No" is selected
	 */
	private class PauseDialogNegativeOnClickListener implements DialogInterface.OnClickListener {
		public PauseDialogNegativeOnClickListener() {
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			VelletiaActivity.logTrackingMessage("[ShowPauseDialog] [PauseDialogNegativeOnClickListener]");

			String probeHandle = mRegManger.getProbeHandle();
			Probe probe = UHHAdapter.getInstance().getProbe(probeHandle);

			// A reconnect is offered only when the caller asked for it and a known probe is
			// disconnected. A missing or connected probe skips it.
			if (mShouldConnect && probe != null && probe.connectionState() == Probe.ConnectionState.DISCONNECTED)
				showConnectionDialog();

			// The listener gets false whether or not a reconnect dialog was started.
			if (mPauseResultsListener != null)
				mPauseResultsListener.pauseResults(false);
		}
	}
	
	/**
	 * Start connection dialog
	 */
	private void showConnectionDialog() {
		// The context must be an Activity to post the dialog onto its UI thread.
		VelletiaActivity.logTrackingMessage("[ShowPauseDialog] [showConnectionDialog]");
		((Activity) mContext).runOnUiThread(new runConnectionDialog(mContext)); 
	}
	
	/**
	 * This holds its own context, which shadows the outer field. It uses the outer branch manager
	 * and listener.
	 */
	class runConnectionDialog implements Runnable {
		Context mContext;
		
		runConnectionDialog(Context context) { mContext = context; }
		
		@Override
		public void run() {
			VelletiaActivity.logTrackingMessage("[ShowPauseDialog] [runConnectionDialog] - Starting Connection Dialog");
	        ConnectionDialog dialog = new ConnectionDialog(mContext, null, mRegManger);
	        dialog.registerListener(mConnectionListener);
			dialog.show();
		}
	}

	/**
	 * Callback interface for dialog
	 */
	public interface PauseResultsListener {
		/** The method called when the callback is triggered */
		void pauseResults(boolean paused);
	}
}
