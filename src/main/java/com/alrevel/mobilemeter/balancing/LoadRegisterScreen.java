/*
 * Hosts LoadRegisterScreenFragment and routes back, menu key and options-item input to its drawer
 * or to a pause dialog. Back closes an open drawer first; otherwise it opens a single SETUP pause
 * dialog. That dialog is dismissed when its pause result arrives or when the activity pauses.
 */
package com.alrevel.mobilemeter.balancing;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;

public class LoadRegisterScreen extends VelletiaActivity implements ShowPauseDialog.PauseResultsListener {

	private LoadRegisterScreenFragment mLoadRegisterScreenFragment = null;
	private BranchManager mRegManager = null;
	/**
	 * Non-null only while a pause dialog is showing. It stops repeated back presses from stacking
	 * dialogs.
	 */
	private ShowPauseDialog mShowPauseDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load_register_screen);

		logTrackingMessage("[LoadRegisterScreen] [onCreate]");

		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The fragment is added only on a fresh start. After recreation the framework restores it
		// and this field is looked up by its tag.
		if (savedInstanceState == null) {
			// The fragment is added only on a fresh start; after recreation the framework restores
			// it and it is found again by the same tag.
			mLoadRegisterScreenFragment = new LoadRegisterScreenFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, mLoadRegisterScreenFragment, "LoadRegisterScreenFragment")
					.commit();
		} else {
			mLoadRegisterScreenFragment = (LoadRegisterScreenFragment) getSupportFragmentManager()
					.findFragmentByTag("LoadRegisterScreenFragment");
		}

		mRegManager = BranchManager.getInstance();
	}

	public BranchManager getRegManager() {
		return mRegManager;
	}

	private void dismissPauseDialog() {
		logTrackingMessage("[LoadRegisterScreen] [dismissPauseDialog]");

		if (mShowPauseDialog != null) {
			mShowPauseDialog.close();
			// Clearing the field lets the next back press create a new dialog.
			mShowPauseDialog = null;
		}
	}

	@Override
	public void onPause() {
		logTrackingMessage("[LoadRegisterScreen] [onPause]");
		super.onPause();

		// Closes a showing pause dialog whenever the screen leaves the foreground.
		dismissPauseDialog();
	}

	@Override
	public void onBackPressed() {
		logTrackingMessage("[LoadRegisterScreen] [onBackPressed]");

		// Null checks cover a fragment or drawer that is not available yet.
		if ((mLoadRegisterScreenFragment != null) && (mLoadRegisterScreenFragment.getDrawer() != null)
				&& mLoadRegisterScreenFragment.getDrawer().isDrawerOpen(Gravity.START)) {
			mLoadRegisterScreenFragment.toggleDrawer();
		} else {

			if (mShowPauseDialog == null) {
				// SETUP status with no connect-result listener; this activity receives the pause
				// result, which dismisses the dialog.
				mShowPauseDialog = new ShowPauseDialog(mRegManager, this, Status.SETUP, false, null, this);

				mShowPauseDialog.show();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			logTrackingMessage("[LoadRegisterScreen] [onKeyDown] - Pressed the Nav Menu Button");
			// The hardware menu key toggles the drawer and is reported as handled instead of
			// opening the default menu.
			mLoadRegisterScreenFragment.toggleDrawer();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every options item toggles the drawer and is reported as handled.
		mLoadRegisterScreenFragment.toggleDrawer();
		return true;
	}

	@Override
	public void pauseResults(boolean resumeMeasuring) {
		logTrackingMessage("[LoadRegisterScreen] [pauseResults]");
		// Dismisses the dialog whatever resumeMeasuring says.
		dismissPauseDialog();
	}

}
