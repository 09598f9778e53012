/*
 * Binds each Register to one row of the selection list. Each row shows the register's name, its
 * target airflow converted to the project's default units, and its diffuser's name, image,
 * dimensions and shape. The constructor reads the default units from app preferences once, so a
 * units change made later only shows up in a newly built adapter. getView inflates a row only when
 * no recycled view is offered. It caches the row's child views in a ViewHolder stored as the
 * view's tag, so recycled rows skip the findViewById lookups.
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
import com.alrevel.management.managers.DiffuserManager;
import com.alrevel.management.types.Diffuser;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.mobilemeter.util.ResourcesUtils;

import java.util.List;

/**
 * List adapter class to display register information in the {@link RegisterSelectionActivity} screen.
 */
public class RegisterSelectionListAdapter extends BaseAdapter {

	/** Parent context */
	private Context mContext;
	/** List of registers */
	private List<Register> mRegisters;
	/**
	 * Project default units
	 */
	private DefaultUnits mDefaultUnits;
	
	public RegisterSelectionListAdapter(Context context, List<Register> registers){
		VelletiaActivity.logTrackingMessage("[RegisterSelectionListAdapter] [RegisterSelectionListAdapter]");
		mContext = context;
		// The list is kept by reference, so later changes to it show up only after the list view
		// redraws.
		mRegisters = registers;

		AppPreferences appPrefs = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
		mDefaultUnits = appPrefs.getDefaultUnits();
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
		// The row id is just the position, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A null convertView means there is no recycled row, so a new row is inflated and its
		// child views are looked up once.
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.register_selection_list_item, parent, false);

			holder = new ViewHolder();
			holder.mRegisterName = (TextView) convertView.findViewById(R.id.register_selection_register_name_text);
			holder.mTargetValue = (TextView) convertView.findViewById(R.id.register_selection_target);
			holder.mTargetUnit = (TextView) convertView.findViewById(R.id.register_selection_target_unit);
			holder.mDiffuserName = (TextView) convertView.findViewById(R.id.register_selection_diffuser_name);
			holder.mDiffuserImage = (ImageView) convertView.findViewById(R.id.register_selection_diffuser_image);
			holder.mDiffuserDimensions = (TextView) convertView.findViewById(R.id.register_selection_diffuser_dimensions);
			holder.mDiffuserShape = (TextView) convertView.findViewById(R.id.register_selection_diffuser_dimension_shape);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its ViewHolder from the inflate branch, so every
			// field below is reset for the new position.
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mRegisterName.setText(getItem(position).getRegisterName());

		// The target value is converted from the base unit for the "VolumeAirFlow" quantity. The
		// reading and unit label come back as one pair, so the two text fields always agree.
		DefaultUnits.ReadingAndUnit fpmReadingAndFpmUnit = mDefaultUnits.getReadingAndUnitFromBaseUnit((float) getItem(position).getTargetValue(),
				"VolumeAirFlow");
		holder.mTargetValue.setText(fpmReadingAndFpmUnit.getReading());
		holder.mTargetUnit.setText(fpmReadingAndFpmUnit.getUnit());
		Diffuser curDiffuser = getItem(position).getDiffuser();
		holder.mDiffuserName.setText(curDiffuser.getName());
		DiffuserManager diffMngr = BranchManager.getDiffuserManager(mContext);
		// With no diffuser manager the image is null, and setImageBitmap(null) clears a recycled
		// row instead of leaving the previous diffuser's picture.
		Bitmap image = diffMngr != null ? diffMngr.imageFor(curDiffuser) : null;
		holder.mDiffuserImage.setImageBitmap(image);
		holder.mDiffuserDimensions.setText(ResourcesUtils.getDimensionsString(mContext, mDefaultUnits, curDiffuser.getDimensions()));
		holder.mDiffuserShape.setText(curDiffuser.getDimensions().getShape().toString());

		return convertView;
	}

	/**
	 * Holds one row's child views so that binding a recycled row needs no view lookups.
	 */
	private class ViewHolder {
		private TextView mRegisterName;
		private TextView mTargetValue;
		private TextView mTargetUnit;
		private TextView mDiffuserName;
		private ImageView mDiffuserImage;
		private TextView mDiffuserDimensions;
		private TextView mDiffuserShape;
	}
}
