/*
 * Fills each row of the final balancing results list from one Register. A row shows a key marker,
 * the register name, and the initial, final and target flows. Each flow is converted from base
 * units to the default volume-flow unit and shown with its unit label, followed by a percent error
 * ratio. The fragment passed to the constructor supplies the DefaultUnits used for every
 * conversion and the resources used to pick the locale. Rows reuse their views through a
 * ViewHolder stored as the row view's tag.
 */
package com.alrevel.mobilemeter.balancing;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.util.Register;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This class is the Adapter for the final balancing results listView
 */
public class FinalResultsAdapter extends BaseAdapter {
    private DefaultUnits mDefaultUnits;
    private ArrayList<Register> mRegisters;
    private FinalResultsFragment mContext;
    /**
     * Reassigned on every getView call from the new or recycled row, so it only holds the row
     * currently being bound and nothing carries over between rows.
     */
    private ViewHolder holder;


    static class ViewHolder{
        public ImageView mKeyImage;
        public TextView mRegisterName;
        public TextView mInitialResultText;
        public TextView mInitialUnitText;
        public TextView mFinalResultText;
        public TextView mFinalUnitText;
        public TextView mTargetValueText;
        public TextView mTargetUnitText;
        public TextView mErrorRatioText;
    }

    public FinalResultsAdapter(FinalResultsFragment context, ArrayList<Register> registers){
        VelletiaActivity.logTrackingMessage("[FinalResultsAdapter] [FinalResultsAdapter]");
        mContext = context;
        mRegisters = registers;
        // Units are read once here, so a unit change made after construction is not seen until a
        // new adapter is built.
        mDefaultUnits = mContext.getDefaultUnits();
    }

    @Override
    public int getCount() {
        return mRegisters.size();
    }

    @Override
    public com.alrevel.mobilemeter.util.Register getItem(int i) {
        return mRegisters.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself is the id, so ids follow list order rather than the Register objects
        // and change if the list is reordered.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A null convertView means there is no row to reuse, so one is inflated and its views are
        // looked up once. Otherwise the recycled row's tag already holds those views.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.final_results_item_layout, parent, false);

            //Bind View Components to the View Holder
            holder.mKeyImage = (ImageView)convertView.findViewById(R.id.register_key_row_field);
            holder.mRegisterName = (TextView)convertView.findViewById(R.id.register_name_row_field);
            holder.mInitialResultText = (TextView)convertView.findViewById(R.id.register_initial_row_field);
            holder.mInitialUnitText = (TextView)convertView.findViewById(R.id.register_initial_unit_row_field);
            holder.mFinalResultText = (TextView)convertView.findViewById(R.id.register_final_row_field);
            holder.mFinalUnitText = (TextView)convertView.findViewById(R.id.register_final_unit_row_field);
            holder.mTargetValueText = (TextView)convertView.findViewById(R.id.register_target_row_field);
            holder.mTargetUnitText = (TextView)convertView.findViewById(R.id.register_target_unit_row_field);
            holder.mErrorRatioText = (TextView)convertView.findViewById(R.id.register_error_ratio_row_field);



            //bind the viewHolder to the view
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();


        // getItem(position) below returns this same Register. Non-key rows hide the key image with
        // INVISIBLE, so it keeps its space in the row layout.
        final Register register = mRegisters.get(position);
        final String registerName = register.getRegisterName();

        //Set Key Register Indicator Image
        if(getItem(position).isKey())
            holder.mKeyImage.setVisibility(View.VISIBLE);
        else
            holder.mKeyImage.setVisibility(View.INVISIBLE);

        //Set the Register Name on the row
        holder.mRegisterName.setText(registerName);

        //Set initial reading and unit
        double initialReadingDouble = register.getInitialReading();
        // The stored value is narrowed to float for the conversion, and the returned string is
        // already formatted for display.
        String initialReadingString = mDefaultUnits.getReadingStringFromBaseUnit((float)initialReadingDouble, "VolumeAirFlow");
        holder.mInitialResultText.setText(initialReadingString);
        holder.mInitialUnitText.setText(mDefaultUnits.getDefaultVolumeFlowUnit().toString());

        //Set final reading and unit
        double finalReadingDouble = register.getFinalReading();
        String finalReadingString = mDefaultUnits.getReadingStringFromBaseUnit((float)finalReadingDouble, "VolumeAirFlow");
        holder.mFinalResultText.setText(finalReadingString);
        holder.mFinalUnitText.setText(mDefaultUnits.getDefaultVolumeFlowUnit().toString());

        //Set target value and unit
        double targetValueDouble = register.getFlowTarget();
        String targetValueString = mDefaultUnits.getReadingStringFromBaseUnit((float)targetValueDouble, "VolumeAirFlow");
        holder.mTargetValueText.setText(targetValueString);
        // The error ratio is computed from the displayed target and final strings, parsed back
        // with the default-locale NumberFormat. It therefore uses the rounded values in the
        // display unit, not the raw base-unit readings.
        holder.mTargetUnitText.setText(mDefaultUnits.getDefaultVolumeFlowUnit().toString());

        //Set Error Ratio Field
        Double errorRatio = FinalResultsFragment.calculatePercentErrorRatio(NumberFormat.getInstance().parse(targetValueString, new ParsePosition(0)).doubleValue(),
                NumberFormat.getInstance().parse(finalReadingString, new ParsePosition(0)).doubleValue());

        // API 24 and later expose a locale list, whose first entry is the primary locale. Older
        // releases only have the single deprecated locale field.
        Locale currentLocale;
        //NewAPI >= 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            currentLocale = mContext.getResources().getConfiguration().getLocales().get(0);
        }
        else{
            currentLocale = mContext.getResources().getConfiguration().locale;
        }

        // Two decimals in the resource locale, then a percent sign: a ratio of 3.456 shows as
        // 3.46% with an English locale and 3,46% with a German one.
        String formattedErrorRatio = String.format(currentLocale, "%.2f", errorRatio);
        String errorRatioString = formattedErrorRatio + "%";

        holder.mErrorRatioText.setText(errorRatioString);

        return convertView;
    }
}
