/*
 * Lists the registers to load, one row each, showing the register name, its diffuser's image and
 * its flow target in the user's default volume air-flow unit. Rows are recycled through a
 * ViewHolder kept in the view's tag, and no state is kept beyond the register list and the units
 * object.
 */
package com.alrevel.mobilemeter.balancing;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Diffuser;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.util.Register;

import java.util.ArrayList;

public class LoadRegisterAdapter extends BaseAdapter {

	private Context mContext = null;
	private ArrayList<Register> mRegisters = null;
	private ViewHolder holder = null;
	/**
	 * Starts out as the fragment's units, but getView replaces it from the app preferences on
	 * every bind, so a preference change shows on the next redraw.
	 */
	private DefaultUnits mDefaultUnits = null;

	public LoadRegisterAdapter(Context context, LoadRegisterScreenFragment fragment, ArrayList<Register> registers) {
		VelletiaActivity.logTrackingMessage("[LoadRegisterAdapter] [LoadRegisterAdapter]");

		mContext = context;
		mRegisters = registers;
		mDefaultUnits = fragment.getDefaultUnits();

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
		// Inflates only when there is no recycled row, and caches the child views in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.load_register_list_item, parent, false);

			holder.mRegisterName = (TextView) convertView.findViewById(R.id.load_register_list_item_register_name_text);
			holder.mDiffuserImage = (ImageView) convertView.findViewById(R.id.load_register_list_item_diffuser_image);
			holder.mTargetEditText = (TextView) convertView.findViewById(R.id.load_register_list_item_target_edit_text);
			holder.mTargetUnitsText = (TextView) convertView.findViewById(R.id.load_register_target_unit);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Register register = getItem(position);

		holder.mRegisterName.setText(register.getRegisterName());

		Diffuser diffuser = register.getDiffuser();

		// The diffuser manager supplies the bitmap for this register's diffuser on each bind.
		Bitmap diffuserImage = BranchManager.getDiffuserManager(mContext).imageFor(diffuser);

		holder.mDiffuserImage.setImageBitmap(diffuserImage);

		// Read again from the APP preferences, replacing the value taken from the fragment in the
		// constructor.
		mDefaultUnits = ((AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null)).getDefaultUnits();
		// The flow target is narrowed to float and converted from the base unit, giving both the
		// number text and the unit label.
		DefaultUnits.ReadingAndUnit r = mDefaultUnits.getReadingAndUnitFromBaseUnit((float) register.getFlowTarget(), "VolumeAirFlow");

		holder.mTargetEditText.setText(r.getReading());
		holder.mTargetUnitsText.setText(r.getUnit());

		return convertView;
	}

	static class ViewHolder {
		TextView mRegisterName;
		ImageView mDiffuserImage;
		TextView mTargetEditText;
		TextView mTargetUnitsText;

	}

}
