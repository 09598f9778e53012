/*
 * Shows one card per register for the initial-reading step, coloured by reading state. The
 * register in CURRENTLY_TAKING shows the live probe reading on a white card, NOT_TAKEN registers
 * show a not-taken message on a red card, and any other state shows the stored initial flow on a
 * green card. The constructor registers the adapter with the fragment as an air-flow listener.
 * Flow updates then refresh the list only while some register is being read, and a probe watchdog
 * also forces refreshes; it is restarted on every getView call and re-arms itself on each event. A
 * failed connection result opens a pause dialog, and close() must be called to cancel the watchdog
 * and unregister the listener.
 */
package com.alrevel.mobilemeter.balancing;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.metermode.ProbeConnectionWatchDog;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;

import java.util.ArrayList;
import java.util.Iterator;

public class InitialReadingRegisterListAdapter extends BaseAdapter implements BranchManager.RegisterManagerAirFlowHoodListener,
		ConnectionDialog.ConnectResultListener {

	private static final String TAG = "InitialReading";

	private ArrayList<Register> mRegisters = null;
	private InitialReadingFragment mContext = null;
	private BranchManager mRegManager = null;
	/**
	 * Shared between getView and setReadingText. setReadingText writes into whichever row getView
	 * bound last, so it must run straight after holder is set for that row.
	 */
	private ViewHolder holder = null;
	private DefaultUnits mDefaultUnits = null;
	/**
	 * Only the most recently started watchdog is kept here; each restart cancels the previous one
	 * first.
	 */
	private ProbeConnectionWatchDog mWatchDog = null;

	public InitialReadingRegisterListAdapter(InitialReadingFragment context, ArrayList<Register> registers) {
		VelletiaActivity.logTrackingMessage("[InitialReadingRegisterListAdapter] [InitialReadingRegisterListAdapter]");

		mRegisters = registers;
		mContext = context;
		// The fragment must be hosted by an InitialReadingActivity, otherwise this cast throws
		// ClassCastException.
		mRegManager = ((InitialReadingActivity) mContext.getActivity()).getRegManager();
		// Makes the fragment deliver flowUpdateValue calls to this adapter. close() undoes it.
		mContext.setAirFlowListener(this);
		mDefaultUnits = mContext.getDefaultUnits();

	}

	@Override
	public int getCount() {
		return mRegisters.size();
	}

	@Override
	public Register getItem(int position) {
		return mRegisters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.i(TAG, "[InitialReadingRegisterListAdapter][getView]In GetView of Initial Reading Adapter.");

		// Runs on every row bind. Each call cancels the running watchdog and starts a new one, so
		// the last bind of a redraw leaves exactly one running.
		setConnectionWatchDog();
		
		// Inflates only when no recycled row is offered, and caches the child views in a
		// ViewHolder stored as the row's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.initial_reading_register_list_item, parent, false);

			holder.mInitalReadingItemLayout = (LinearLayout) convertView.findViewById(R.id.initial_reading_register_item_layout);
			holder.mReading = (TextView) convertView.findViewById(R.id.initial_reading_register_reading);
			holder.mUnits = (TextView) convertView.findViewById(R.id.initial_reading_register_unit);
			holder.mReadingLayout = (RelativeLayout) convertView.findViewById(R.id.initial_reading_register_reading_layout);
			holder.mReadingHeader = (TextView) convertView.findViewById(R.id.initial_reading_register_item_header_text);
			holder.mReadingNotTakenText = (TextView) convertView.findViewById(R.id.initial_reading_register_not_reading_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Register register = getItem(position);

		holder.mReadingHeader.setText(register.getRegisterName());

		// Three-way choice on reading state. Any state other than CURRENTLY_TAKING or NOT_TAKEN
		// falls into the last branch, which is treated as taken.
		if (register.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {
			Log.i(TAG, "[InitialReadingRegisterListAdapter][getView]Register State is CURRENTLY_TAKING");
			holder.mReadingNotTakenText.setVisibility(View.GONE);
			holder.mReadingHeader.setVisibility(View.VISIBLE);
			holder.mReadingLayout.setVisibility(View.VISIBLE);

			// From API 21 the theme-aware getDrawable overload is used; older releases only have
			// the single-argument form.
			if (Build.VERSION.SDK_INT >= 21) {
				holder.mInitalReadingItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.white_card, null));
			} else {
				holder.mInitalReadingItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.white_card));
			}

			// Binding the row that is taking a reading also tells the branch manager which
			// register is current, passing this list position as its index.
			mRegManager.setCurrentRegisterByIndex(position);

			Log.i(TAG, "[InitialReadingRegisterListAdapter][getView]Setting reading to the converted value of: " + register.getCurrentReading());

			// Fills mReading and mUnits from the probe state through the shared holder field.
			setReadingText(register);

		} else if (register.getReadingState() == Register.ReadingState.NOT_TAKEN) {
			Log.i(TAG, "[InitialReadingRegisterListAdapter][getView]Register State is NOT_TAKEN");
			holder.mReadingNotTakenText.setVisibility(View.VISIBLE);
			holder.mReadingHeader.setVisibility(View.VISIBLE);
			// Not-taken rows hide the whole reading area and show only the header and the
			// not-taken text.
			holder.mReadingLayout.setVisibility(View.GONE);

			if (Build.VERSION.SDK_INT >= 21) {
				holder.mInitalReadingItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.red_card, null));
			} else {
				holder.mInitalReadingItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.red_card));
			}

		} else {
			Log.i(TAG, "[InitialReadingRegisterListAdapter][getView]Register State is TAKEN");
			holder.mReadingNotTakenText.setVisibility(View.GONE);
			holder.mReadingHeader.setVisibility(View.VISIBLE);
			holder.mReadingLayout.setVisibility(View.VISIBLE);

			if (Build.VERSION.SDK_INT >= 21) {
				holder.mInitalReadingItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.green_card, null));
			} else {
				holder.mInitalReadingItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.green_card));
			}

			// Rows are recycled and setReadingText may have left a connection colour on this
			// TextView, so taken rows reset it to black.
			if (Build.VERSION.SDK_INT >= 23) {
				holder.mReading.setTextColor(mContext.getResources().getColor(R.color.velletia_black, null));
			} else {
				holder.mReading.setTextColor(mContext.getResources().getColor(R.color.velletia_black));
			}

			Log.i(TAG, "[InitialReadingRegisterListAdapter][getView]Setting reading to the converted value of: " + register.bfcInitialFlow);

			// bfcInitialFlow is narrowed to float and converted from the base unit into the user's
			// default volume air-flow unit, which gives both the text and the unit label.
			DefaultUnits.ReadingAndUnit r = mDefaultUnits.getReadingAndUnitFromBaseUnit((float) register.bfcInitialFlow, "VolumeAirFlow");

			holder.mReading.setText(r.getReading());
			holder.mUnits.setText(r.getUnit());

		}

		return convertView;
	}

	/**
	 * Holds the row's child views so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		LinearLayout mInitalReadingItemLayout;
		TextView mReading;
		TextView mUnits;
		RelativeLayout mReadingLayout;
		TextView mReadingHeader;
		TextView mReadingNotTakenText;

	}

	/**
	 * Fills the live reading from the probe's connection state. If no probe exists for the handle,
	 * the row shows "--" in the disconnected colour. States not listed below change nothing.
	 */
	private void setReadingText(Register register) {

		// Check the status of the probe.

		String probeHandle = mRegManager.getProbeHandle();

		// The probe is looked up by the handle the branch manager currently holds.
		Probe probe = UHHAdapter.getInstance().getProbe(probeHandle);

		if (probe == null) {
			if (Build.VERSION.SDK_INT >= 23) {
				holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_disconnected, null));
			} else {
				holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_disconnected));
			}
			holder.mReading.setText("--");
			// Converting 0 gives only the default unit label, so the row still shows a unit next
			// to "--".
			holder.mUnits.setText(mDefaultUnits.getReadingAndUnitFromBaseUnit(0f, "VolumeAirFlow").getUnit());
			return;
		}

		switch (probe.connectionState()) {
		case CONNECTED:
			if (Build.VERSION.SDK_INT >= 23) {
				holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_connected_black, null));
			} else {
				holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_connected_black));
			}

			// Error codes are compared case-insensitively and checked before the value, so an
			// OVER, UNDER or UNKNOWN error replaces any reading. In these error cases the unit
			// text keeps whatever it showed before. getError() must not return null here.
			if (register.getError().equalsIgnoreCase("OVER")) {
				holder.mReading.setText(mContext.getString(R.string.OverRange));
			} else if (register.getError().equalsIgnoreCase("UNDER")) {
				holder.mReading.setText(mContext.getString(R.string.UnderRange));
			} else if (register.getError().equalsIgnoreCase("UNKNOWN")) {
				holder.mReading.setText(mContext.getString(R.string.UnKnown));
			} else if (register.getCurrentReading() == 0) {
				holder.mReading.setText("--");
			} else {
				DefaultUnits.ReadingAndUnit r = mDefaultUnits.getReadingAndUnitFromBaseUnit((float) register.getCurrentReading(),
						"VolumeAirFlow");

				holder.mReading.setText(r.getReading());
				holder.mUnits.setText(r.getUnit());
			}

			break;
		case DISCONNECTED:
			if (Build.VERSION.SDK_INT >= 23) {
				holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_disconnected, null));
			} else {
				holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_disconnected));
			}
			// Disconnected rows show "--" and leave the unit text unchanged.
			holder.mReading.setText("--");
			break;
		case TIMEDOUT:
			if (Build.VERSION.SDK_INT >= 23) {
				holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_timed_out, null));
			} else {
				holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_timed_out));
			}

			// A timed-out probe still shows the last current reading, converted and in the
			// timed-out colour, including a value of 0.
			DefaultUnits.ReadingAndUnit r = mDefaultUnits.getReadingAndUnitFromBaseUnit((float) register.getCurrentReading(), "VolumeAirFlow");

			holder.mReading.setText(r.getReading());
			holder.mUnits.setText(r.getUnit());

			break;
		}

	}

	@Override
	public void flowUpdateValue(double d, String s) {

		// The update values d and s are not used; rows read the registers again in getView. The
		// refresh is posted with runOnUiThread so notifyDataSetChanged runs on the UI thread.
		mContext.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Refresh the list only while a register is currently taking a reading

				boolean takingReading = false;

				// Stops at the first register that is currently taking. With none taking, or an
				// empty list, nothing is refreshed.
				Iterator<Register> i = mRegisters.iterator();

				while (i.hasNext()) {
					if (i.next().getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {
						takingReading = true;
						break;
					}
				}

				if (takingReading){
					notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * No action on cap state changes.
	 */
	@Override
	public void capStateChanged(boolean arg0, boolean arg1) {

	}

	@Override
	public void deviceStatusUpdate(WiFiDirectDevice device) {

	}

	private void setConnectionWatchDog() {
		if (mWatchDog != null) {
			mWatchDog.cancel(true);
		}

		// On each event the listener first starts a fresh watchdog and then redraws, so the chain
		// keeps running until cancelled in close().
		mWatchDog = new ProbeConnectionWatchDog(new ProbeConnectionWatchDog.WatchDogListener() {

			@Override
			public void onWatchDogEvent() {
				setConnectionWatchDog();
				notifyDataSetChanged();
			}
		});

		mWatchDog.execute(4);
	}

	/**
	 * Must be called when the list is torn down. Otherwise the air-flow listener stays registered
	 * and the watchdog chain keeps re-arming.
	 */
	public void close() {
		if (mWatchDog != null) {
			mWatchDog.cancel(true);
		}
		
		mContext.removeAirFlowListener(this);

	}

	@Override
	public void connectResult(boolean success) {
		VelletiaActivity.logTrackingMessage("[InitialReadingRegisterListAdapter] [connectResult] - Results: " + success);

		if (!success) {
			// On failure a pause dialog opens with INITIALIZING status, and this adapter is passed
			// as its connect-result listener so a retry's outcome comes back here.
			ShowPauseDialog dialog = new ShowPauseDialog(mRegManager, mContext.getActivity(), Status.INITIALIZING, true, this, null);
			dialog.show();
		} else {
			// On success the watchdog is restarted and the list is redrawn so rows pick up the
			// connected probe state.
			setConnectionWatchDog();

			notifyDataSetChanged();

		}

	}

	/**
	 * No action when the connection dialog is cancelled.
	 */
	@Override
	public void canceledConnectionDialog(boolean reset) {
		
	}

}
