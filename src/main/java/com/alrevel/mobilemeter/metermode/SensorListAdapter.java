/*
 * Backs the meter-mode sensor list. Row 0 shows the current register's diffuser (name, type,
 * dimensions and a scaled image), and each later row shows one of the probe's volume-flow,
 * temperature or humidity sensors. getView inflates or reuses a row through ViewHolder and fills
 * the diffuser fields from the BranchManager's current register. It then hands sensor rows to
 * updateHolder, which colors and formats readings by the probe's connection state and error flags.
 * If the diffuser image cannot be loaded, mIsInError halts row updates and a dialog offers a
 * diffuser-manager reset; resetComplete, reached as the registered observer, clears the error, and
 * mIsInError and diffuserResetStarted are shared by getView, the dialog listener and
 * resetComplete.
 */
package com.alrevel.mobilemeter.metermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.util.DisplayMetrics;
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
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;

import java.util.ArrayList;
import java.util.List;

public class SensorListAdapter extends BaseAdapter implements BranchManager.diffuserResetCompleteObserver
{

    /**
     * Caches a row's child views so reused rows skip findViewById. A diffuser row sets only the
     * first five fields and a sensor row only the last two, and getView and updateHolder tell them
     * apart by which fields are non-null.
     */
    static class ViewHolder
    {

        TextView diffuserName;
        TextView diffuserType;
        TextView diffuserDimensionsText;
        TextView neckDimensionsText;
        ImageView diffuserImage;

        TextView sensorReading;
        TextView sensorUnits;
    }

    /**
     * Sensors shown below the diffuser row, in probe order; list index i appears at adapter
     * position i + 1.
     */
    private List<Sensor> sensors = new ArrayList<>();

    private static final int DIFFUSER_VIEW_TYPE_KEY = 0;
    private static final int PRIMARY_READING_VIEW_TYPE_KEY = 1;
    private static final int SECONDARY_READING_VIEW_TYPE_KEY = 2;

    private Activity mActivity;
    private Probe mProbe;
    private LayoutInflater mLayoutInflater;


    /**
     * Set when the diffuser image is missing; while true, getView returns rows without filling
     * them, until resetComplete clears it.
     */
    private boolean mIsInError = false;

    /**
     * mRegisterType picks which switch state dismisses mWarningDialog in updateHolder: RETURN on a
     * reading below 0.5, REGISTER on 0.5 or more.
     */
    private enum RegisterType {NONE, REGISTER, RETURN};
    private RegisterType mRegisterType = RegisterType.NONE;
    private Dialog mWarningDialog;
    private boolean mWarningIsDisplaying = false;


    private ProgressDialog mProgressDialog;
    /**
     * Observer passed to the OK-button listener; getView sets it to this adapter when an image is
     * missing, so resetComplete runs once the reset finishes.
     */
    private BranchManager.diffuserResetCompleteObserver mDiffuserResetCompleteObserver;
    private BranchManager mRegManager;

    /**
     * Keeps a second OK press from starting another reset. It is cleared again once the reset
     * completes or a diffuser image loads.
     */
    private boolean diffuserResetStarted = false;

    /**
     * The activity must be a SensorActivity, because its register manager is read through a cast;
     * any other Activity makes the cast throw ClassCastException.
     */
    public SensorListAdapter(Activity activity, Probe probe)
    {
        super();

        // Builds the sensor list. A null probe leaves the probe unassigned and the list empty.
        reSetProbe(probe);

        if (probe != null)
        {
            VelletiaActivity.logTrackingMessage("[SensorListAdapter] [SensorListAdapter] - Probe: " + ((probe != null)? probe.getProbeName(): "NULL"));
        }
        else
        {
            VelletiaActivity.logTrackingMessage("[SensorListAdapter] [SensorListAdapter] - Probe: NULL");
        }

        mActivity = activity;

        mLayoutInflater = LayoutInflater.from(mActivity);
        mRegManager = ((SensorActivity)mActivity).getRegManager();
        // When the activity has no register manager yet, a fresh BranchManager from resetInstance
        // is used instead.
        if (mRegManager == null)
        {
            mRegManager = BranchManager.resetInstance();
        }
    }

    @Override
    public int getCount()
    {
        // One extra row for the diffuser at position 0, so an empty sensor list still yields a
        // one-row list.
        return sensors.size() +1;
    }

    @Override
    public Object getItem(final int position)
    {
        // Position 0 is the diffuser row and carries no Sensor; getView relies on this null so
        // that updateHolder skips that row.
        if (position == 0)
        {
            return null;
        }
        else
        {
            return sensors.get(position - 1);
        }
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        return sensors.size() + 1; // one extra for the diffuser row.
    }

    @Override
    public int getItemViewType(int position)
    {
        // Position 0 uses the diffuser layout and position 1 (the first filtered sensor) the
        // primary reading layout; every later sensor uses the secondary layout.
        if (position == 0)
        {
            return DIFFUSER_VIEW_TYPE_KEY;
        }
        else if (position == 1)
        {
            return PRIMARY_READING_VIEW_TYPE_KEY;
        }
        else
        {
            return SECONDARY_READING_VIEW_TYPE_KEY;
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        Sensor sensor = (Sensor) getItem(position);

        ViewHolder holder = null;
        // A row is inflated only when there is no view to recycle; a recycled view brings back the
        // holder stored in its tag.
        if (convertView == null)
        {
            holder = new ViewHolder();
            switch (getItemViewType(position))
            {
                case DIFFUSER_VIEW_TYPE_KEY:

                    convertView = mLayoutInflater.inflate(R.layout.sensor_list_item_afh_diffuser, parent, false);
                    holder.diffuserName = (TextView)convertView.findViewById(R.id.sensor_list_item_diffuser_name_text);
                    holder.diffuserType = (TextView)convertView.findViewById(R.id.sensor_list_item_diffuser_type);
                    holder.diffuserDimensionsText = (TextView)convertView.findViewById(R.id.sensor_list_item_diffuser_dimensions_text);
                    holder.neckDimensionsText = (TextView)convertView.findViewById(R.id.sensor_list_item_diffuser_neck_dimen_text);
                    holder.diffuserImage = (ImageView) convertView.findViewById(R.id.sensor_list_item_diffuser_image);
                    break;

                case PRIMARY_READING_VIEW_TYPE_KEY:
                    convertView = mLayoutInflater.inflate(R.layout.sensor_list_item_primary, parent, false);
                    holder.sensorReading = (TextView) convertView.findViewById(R.id.sensor_reading);
                    holder.sensorUnits = (TextView) convertView.findViewById(R.id.sensor_units);
                    break;

                case SECONDARY_READING_VIEW_TYPE_KEY:
                    convertView = mLayoutInflater.inflate(R.layout.sensor_list_item_secondary, parent, false);
                    holder.sensorReading = (TextView) convertView.findViewById(R.id.sensor_reading);
                    holder.sensorUnits = (TextView) convertView.findViewById(R.id.sensor_units);
                    break;
                default:
                    break;
            }

            // Storing the holder in the tag is what lets the else branch below find the child
            // views again.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // While an image error is outstanding, returned rows keep whatever text the recycled view
        // already had.
        if (!mIsInError)
        {
            // Only diffuser rows have diffuserName set, so this branch runs just for position 0.
            if (holder.diffuserName != null)
            {

                // Same fallback as in the constructor, used if the manager is null at draw time.
                if (mRegManager == null)
                {
                    mRegManager = BranchManager.resetInstance();
                }

                Register currReg = mRegManager.getCurrentRegister();

                // With no current register, the diffuser fields are left as they were.
                if (currReg != null)
                {

                    Diffuser diffuser = currReg.getDiffuser();
                    String diffuserName = diffuser.getName();
                    String diffuserType = diffuser.getType().toString();
                    // Dimensions are formatted in the user's default units from the app
                    // preferences.
                    AppPreferences appPref = (AppPreferences) PreferenceManager.getPreferences( PreferenceTypes.APP, null );
                    DefaultUnits units = appPref.getDefaultUnits();
                    String diffuserDimensions = ResourcesUtils.getDimensionsString( mActivity, units, diffuser.getDimensions() );
                    String diffuserNeckDimensions = ResourcesUtils.getNeckDimensionsString( mActivity, units, diffuser.getNeckDimensions() );

                    holder.diffuserName.setText(diffuserName);
                    holder.diffuserType.setText(diffuserType);
                    holder.diffuserDimensionsText.setText(diffuserDimensions);
                    holder.neckDimensionsText.setText(diffuserNeckDimensions);

                    DisplayMetrics metrics = new DisplayMetrics();
                    mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    Bitmap origImage = BranchManager.getDiffuserManager(mActivity).imageFor(diffuser);
                    // A missing image switches the adapter into error mode and posts the reset
                    // dialog to the UI thread; this adapter becomes the observer that the dialog's
                    // OK button registers.
                    if (origImage == null)
                    {
                        mIsInError = true;
                        mDiffuserResetCompleteObserver = this;
                        mActivity.runOnUiThread(new missingDiffuserImageRunnable(mActivity));
                    }
                    else
                    {
                        // A loaded image also clears the reset guard, so a later missing image can
                        // start a new reset.
                        diffuserResetStarted = false;
                        int width = origImage.getWidth();
                        int height = origImage.getHeight();
                        // Both axes are scaled by the display's scaled density, which keeps the
                        // aspect ratio; for example, a 100×60 bitmap at scaledDensity 2.0 becomes
                        // 200×120.
                        float newWidth = metrics.scaledDensity;
                        float newHeight = metrics.scaledDensity;

                        // CREATE A MATRIX FOR THE MANIPULATION
                        Matrix matrix = new Matrix();
                        // RESIZE THE BIT MAP
                        matrix.postScale(newWidth, newHeight);

                        // "RECREATE" THE NEW BITMAP
                        Bitmap image = Bitmap.createBitmap( origImage, 0, 0, width, height, matrix, true );

                        holder.diffuserImage.setImageBitmap(image);
                    }
                }
            }

            // Diffuser rows reach updateHolder with a null sensor, which makes it do nothing.
            updateHolder(sensor, holder);
        }

        return convertView;
    }

    /**
     * Handles OK on the missing-image dialog. It shows a non-cancelable progress dialog, registers
     * the observer for the reset-complete callback, and then starts the diffuser-manager reset
     * with that progress dialog.
     */
    private class missingDiffuserImagePositiveOnClickListener implements DialogInterface.OnClickListener
    {
        BranchManager.diffuserResetCompleteObserver mListener;

        public missingDiffuserImagePositiveOnClickListener( BranchManager.diffuserResetCompleteObserver listener )
        {
            super();
            mListener = listener;
        }

        @Override
        public void onClick( final DialogInterface dialog, final int which )
        {
            VelletiaActivity.logTrackingMessage("[SensorListAdapter] [Missing Diffuser Ok Button]");
            if (!diffuserResetStarted)
            {
                diffuserResetStarted = true;
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setTitle(mActivity.getString(R.string.loading_title));
                mProgressDialog.setMessage(mActivity.getString(R.string.loading_message));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                // The observer is registered before the reset starts, so the completion callback
                // has a receiver.
                BranchManager.registerDiffuserResetComplete(mListener);
                BranchManager.resetDiffuserManager(mActivity, mProgressDialog, false);
            }
        }
    }

    /**
     * Builds and shows the non-cancelable missing-image alert; its only button is OK, wired to the
     * listener above with the observer that getView stored.
     */
    private class missingDiffuserImageRunnable implements Runnable
    {
        private Context mContext;

        public missingDiffuserImageRunnable(Context context)
        {
            super();

            mContext = context;
        }

        @Override
        public void run()
        {
            VelletiaActivity.logTrackingMessage("[SensorListAdapter] [missingDiffuserImageRunnable]");
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setTitle(R.string.metermode_diffuser_image_retreival_error_title);
            builder.setMessage(mContext.getString(R.string.metermode_diffuser_image_retreival_error_message));
            builder.setPositiveButton(mContext.getString(R.string.ok), new missingDiffuserImagePositiveOnClickListener(mDiffuserResetCompleteObserver));
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Replaces the probe and rebuilds the sensor list from its sensors, keeping only those whose
     * type is "VolumeAirFlow", "Temperature" or "Humidity"; a null probe leaves the current probe
     * and list unchanged.
     */
    public void reSetProbe(Probe probe)
    {
        if(probe != null)
        {
            mProbe = probe;
            sensors = new ArrayList<>();
            for (Sensor sensor : mProbe.getSensors())
            {
                // String.matches needs the whole type to match, and these patterns hold no regex
                // metacharacters, so each acts as an exact, case-sensitive comparison.
                if (sensor.getType().matches("VolumeAirFlow") || sensor.getType().matches("Temperature") || sensor.getType().matches("Humidity"))
                {
                    sensors.add(sensor);
                }

            }
        }
    }

    /**
     * Called when the diffuser reset completes. It dismisses the progress dialog shown by the OK
     * listener, clears the reset guard and error mode so that getView fills rows again, and
     * unregisters the observer.
     */
    @Override
    public void resetComplete(DiffuserManager diffuserManager)
    {
        mProgressDialog.dismiss();
        diffuserResetStarted = false;
        mIsInError = false;
        BranchManager.unregisterDiffuserResetComplete();
    }

    /**
     * Fills one sensor row: it sets the text color from the probe's connection state and writes
     * the reading and units, then checks the probe's first switch sensor to dismiss a matching
     * warning dialog. A null holder or sensor does nothing.
     */
    private void updateHolder(Sensor sensor, ViewHolder holder)
    {
        if (holder != null)
        {
            if (sensor != null)
            {
                // The text color reflects the probe's connection state.
                Probe.ConnectionState connectState = mProbe.connectionState();
                // Stays -1 if the connection state is none of the three handled cases.
                int backgroundColor = -1;

                switch (connectState)
                {
                    case TIMEDOUT:
                        // getColor with a theme argument exists from API 23 (M), so older devices
                        // use the one-argument form; the same split repeats for each state.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            backgroundColor = mActivity.getResources().getColor(R.color.connection_timed_out, null);
                        }
                        else
                        {
                            backgroundColor = mActivity.getResources().getColor(R.color.connection_timed_out);
                        }
                        break;
                    case DISCONNECTED:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            backgroundColor = mActivity.getResources().getColor(R.color.connection_disconnected, null);
                        }
                        else
                        {
                            backgroundColor = mActivity.getResources().getColor(R.color.connection_disconnected);
                        }
                        break;
                    case CONNECTED:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            backgroundColor = mActivity.getResources().getColor(R.color.connection_connected_gray, null);
                        }
                        else
                        {
                            backgroundColor = mActivity.getResources().getColor(R.color.connection_connected_gray);
                        }
                        break;
                    default:
                        break;
                }
                // Diffuser rows have no reading fields, so this check leaves them untouched.
                if(holder.sensorReading != null && holder.sensorUnits != null)
                {
                    holder.sensorReading.setTextColor(backgroundColor);
                    holder.sensorUnits.setTextColor(backgroundColor);

                    AppPreferences appPrefs = (AppPreferences) PreferenceManager.getPreferences( PreferenceTypes.APP, null );
                    DefaultUnits defaultUnits = appPrefs.getDefaultUnits();

                    // Order of precedence: a disconnected probe shows "--", then a sensor reading
                    // error shows its error text, and otherwise the formatted reading is shown.
                    if (mProbe.connectionState() == Probe.ConnectionState.DISCONNECTED)
                    {
                        holder.sensorReading.setText("--");
                        if (sensor.getType().equals( "Switch" ))
                        {
                            holder.sensorUnits.setText( R.string.metermode_cap_state );
                        }
                        else
                        {
                            holder.sensorUnits.setText(sensor.getConvertedUnits().toString());
                        }
                    }
                    else if (sensor.isReadingError())
                    {
                        holder.sensorReading.setText(sensor.getErrorText());
                        if (sensor.getType().equals( "Switch" ))
                        {
                            holder.sensorUnits.setText( R.string.metermode_cap_state );
                        }
                        else
                        {
                            holder.sensorUnits.setText(sensor.getConvertedUnits().toString());
                        }
                    }
                    else if (!sensor.isReadingError())
                    {
                        // Volume flow comes from the current register, not the sensor. The
                        // register's error string selects OVER, UNDER or NONE (the formatted
                        // reading), and any other value or null gives the unknown text.
                        if( sensor.getType().equalsIgnoreCase("VolumeAirFlow"))
                        {
                            Register curReg = mRegManager.getCurrentRegister();
                            // With no current register, the reading text is not updated.
                            if (curReg != null)
                            {
                                String error = curReg.getError();
                                String reading = "";

                                if (error != null)
                                {
                                    if( error.equalsIgnoreCase("OVER") )
                                    {
                                        reading = mActivity.getString(R.string.OverRange);
                                    }
                                    else if( error.equalsIgnoreCase("UNDER") )
                                    {
                                        reading = mActivity.getString(R.string.UnderRange);
                                    }
                                    else if( error.equalsIgnoreCase("NONE") )
                                    {
                                        // The register reading is in cubic feet per minute;
                                        // formatting converts it to the display units.
                                        double convertedReading = curReg.getCurrentReading();

                                        reading = defaultUnits.getReadingStringFromBaseUnit((float)convertedReading, sensor.getType());
                                        String unit = defaultUnits.getDefaultVolumeFlowUnit().toString();
                                        // Units text is set only when a reading is shown; for
                                        // over, under or unknown, the units view keeps its prior
                                        // text.
                                        holder.sensorUnits.setText( unit );
                                    }
                                    else
                                    {
                                        reading = mActivity.getString(R.string.UnKnown);
                                    }
                                }
                                else
                                {
                                    reading = mActivity.getString(R.string.UnKnown);
                                }


                                holder.sensorReading.setText( reading );
                            }
                        }
                        else
                        {
                            // Other sensor types convert their raw reading, and the default units
                            // supply both the reading and unit strings.
                            DefaultUnits.ReadingAndUnit readingAndUnit = defaultUnits.getReadingAndUnitFromBaseUnit(sensor.getRawReading(), sensor.getType());
                            holder.sensorReading.setText( readingAndUnit.getReading() );
                            holder.sensorUnits.setText( readingAndUnit.getUnit() );
                        }
                    }
                    else
                    {
                        if (sensor.getErrorText().equalsIgnoreCase("OVER"))
                        {
                            holder.sensorReading.setText( mActivity.getString(R.string.OverRange) );
                        }
                        else if (sensor.getErrorText().equalsIgnoreCase("UNDER"))
                        {
                            holder.sensorReading.setText( mActivity.getString(R.string.UnderRange) );
                        }
                        else
                        {
                            holder.sensorReading.setText( mActivity.getString(R.string.UnKnown) );
                        }
                    }

                    // Queries the probe's own switch sensors, not the filtered list, and checks
                    // only the first one. For example, a reading of 0.2 dismisses a RETURN warning
                    // and 0.7 dismisses a REGISTER warning, each only while the warning is
                    // displaying.
                    List<Sensor> sensors = mProbe.getSensorsForType("Switch");
                    if (sensors.size() > 0)
                    {
                        Sensor capSense = sensors.get(0);

                        if (capSense.getConvertedReading() < 0.5)
                        {
                            if (mWarningIsDisplaying && mRegisterType == RegisterType.RETURN)
                            {
                                mWarningDialog.dismiss();
                            }
                        }
                        else
                        {
                            if (mWarningIsDisplaying && mRegisterType == RegisterType.REGISTER)
                            {
                                mWarningDialog.dismiss();
                            }
                        }
                    }
                }
            }
        }
    }

    public void dataChange()
    {

    }

}
