/*
 * Shows the registers held by the BranchManager singleton in a list and returns the one the user
 * taps to the calling activity. onCreate loads the list once and hands that same list to
 * RegisterSelectionListAdapter, so a clicked position indexes the same entries the rows were drawn
 * from. A tap sets RESULT_OK with the register as a Serializable extra under
 * REGISTER_SELECTION_RETURN_BUNDLE; back only finishes, so the caller gets Android's default
 * canceled result.
 */
package com.alrevel.mobilemeter.balancing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.util.Register;

import java.io.Serializable;
import java.util.List;

/**
 * Activity to display and select a register from an existing project.
 */
public class RegisterSelectionActivity extends VelletiaActivity {
	/** Request code for this Activity */
	public static final int REGISTER_SELECTION_REQUEST_CODE = 1313;
	/** Key to obtain the result Bundle from the callback */
	public static final String REGISTER_SELECTION_RETURN_BUNDLE = "Register_seleciton_return_bundle";
	/** List of registers to be displayed. */
	private List<Register> mRegisterList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_selection);
		logTrackingMessage("[RegisterSelectionActivity] [onCreate]");
		mRegisterList = BranchManager.getInstance().getRegisterList();

		ListView listView = (ListView) findViewById(R.id.register_selection_list);
		RegisterSelectionListAdapter rsListAdapter = new RegisterSelectionListAdapter(this, mRegisterList);
		// If the layout has no list view, neither the adapter nor the listener is attached and
		// nothing can be picked.
		if(listView != null) {
			listView.setOnItemClickListener(new RegisterListOnItemSelectedListener());
			listView.setAdapter(rsListAdapter);
		}
	}

	@Override
	public void onBackPressed() {
		logTrackingMessage("[RegisterSelectionActivity] [onBackPressed]");
		finish();
	}

	/**
	 * Callback for when an item in the list is clicked
	 */
	private class RegisterListOnItemSelectedListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			logTrackingMessage("[RegisterSelectionActivity] [RegisterListOnItemSelectedListener]");
			Bundle resultBundle = new Bundle();
			// Position indexes mRegisterList directly, which matches the row because the adapter's
			// getItem reads the same list.
			resultBundle.putSerializable(RegisterSelectionActivity.REGISTER_SELECTION_RETURN_BUNDLE, (Serializable) mRegisterList.get(position));

			Intent ret = new Intent();
			ret.putExtras(resultBundle);

			// The result must be set before finish() so it is delivered to the caller.
			setResult(RESULT_OK, ret);
			finish();
		}
	}
}
