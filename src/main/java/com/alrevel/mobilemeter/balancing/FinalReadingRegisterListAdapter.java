/*
 * Renders each register as a card in the final-reading list, coloured by its reading state, and
 * feeds live probe values into the register currently being measured. Flow values arrive through
 * the air flow listener registered on the fragment; they are written into the first register
 * marked CURRENTLY_TAKING, passed to the BranchManager's back-flow compensator, and the list is
 * refreshed. Binding any row restarts a connection watchdog whose event re-arms itself and
 * refreshes the list, so the probe connection colour keeps updating. The BranchManager comes from
 * the hosting FinalReadingActivity, and close() must be called to detach the listener and cancel
 * the watchdog.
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
import com.alrevel.mobilemeter.metermode.ProbeConnectionWatchDog;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;

import java.util.ArrayList;

/**
 * This class establishes a custom ListAdapter in order to display each register in a list implementation.
 */
public class FinalReadingRegisterListAdapter extends BaseAdapter implements BranchManager.RegisterManagerAirFlowHoodListener, ConnectionDialog.ConnectResultListener
{
    //-----------------------------------------------------------------------------------------------------
    // Variable Delaration
    //-----------------------------------------------------------------------------------------------------
    private ArrayList<Register> mRegisters;

    /**
     * The hosting fragment rather than an Android Context; it supplies the activity, resources,
     * strings, units and listener registration.
     */
    private FinalReadingFragment mContext;

    private BranchManager mRegManager;

    /**
     * Read once at construction, so a change to the default units is only seen by a newly created
     * adapter.
     */
    private DefaultUnits mDefaultUnits;

    /**
     * Shared across rows and reassigned on every getView; setReadingText writes through it, so it
     * must only run after getView has pointed it at the row being bound.
     */
    private ViewHolder holder;

    /**
     * Null until the first getView and again after close().
     */
    private ProbeConnectionWatchDog mWatchDog;
    //-----------------------------------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------------------------------
    public FinalReadingRegisterListAdapter(FinalReadingFragment context, ArrayList<Register> items)
    {
        VelletiaActivity.logTrackingMessage("[FinalReadingRegisterListAdapter] [FinalReadingRegisterListAdapter]");
        mRegisters = items;
        mContext = context;
        // The cast requires the fragment to be hosted by FinalReadingActivity.
        mRegManager = ((FinalReadingActivity) mContext.getActivity()).getRegManager();
        // Registers this adapter so that flowUpdateValue receives probe readings; close() undoes
        // it.
        mContext.setAirFlowListener(this);
        mDefaultUnits = mContext.getDefaultUnits();
    }

    /**
     * Counterpart to the constructor: without it the fragment keeps calling this adapter and the
     * watchdog keeps re-arming and refreshing.
     */
    public void close()
    {
        mContext.removeAirFlowListener(this);
        if (mWatchDog != null)
            mWatchDog.cancel(true);
        mWatchDog = null;
    }
    //-----------------------------------------------------------------------------------------------------
    // Methods to Overwrite
    //-----------------------------------------------------------------------------------------------------
    @Override
    public int getCount()
    {
        return mRegisters.size();
    }

    @Override
    public Register getItem(int pos)
    {
        return mRegisters.get(pos);
    }

    @Override
    public long getItemId(int pos)
    {
        // Ids are positions, so they are not stable when the register list changes order.
        return pos;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Every row bind cancels the running watchdog and starts a new one, so frequent redraws
        // keep pushing its event back.
        setConnectionWatchDog();
        final View result;
        if (convertView == null)
        {
            holder = new ViewHolder();
            // The inflater comes from the parent's context because mContext is a fragment.
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.final_reading_register_list_item, parent, false);
            holder.mFinalReadingItemLayout = (LinearLayout) convertView.findViewById(R.id.final_reading_register_item_layout);
            holder.mReading = (TextView) convertView.findViewById(R.id.final_reading_register_reading);
            holder.mUnits = (TextView) convertView.findViewById(R.id.final_reading_register_unit);
            holder.mReadingLayout = (RelativeLayout) convertView.findViewById(R.id.final_reading_register_reading_layout);
            holder.mReadingHeader = (TextView) convertView.findViewById(R.id.final_reading_register_item_header_text);
            holder.mReadingNotTakenText = (TextView) convertView.findViewById(R.id.final_reading_register_not_reading_text);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        result = convertView;
        final Register item = getItem(position);
        holder.mReadingHeader.setText(item.getRegisterName());
        //Shows the live reading for the register currently being taken
        if (item.getReadingState() == Register.ReadingState.CURRENTLY_TAKING)
        {
            // Live row: reading shown, not-taken text hidden, white card.
            holder.mReadingNotTakenText.setVisibility(View.GONE);
            holder.mReadingHeader.setVisibility(View.VISIBLE);
            holder.mReadingLayout.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.mFinalReadingItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.white_card, null));
            else
                holder.mFinalReadingItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.white_card));
            // Binding the live row also makes it the manager's current register, so drawing the
            // list changes BranchManager state.
            mRegManager.setCurrentRegisterByIndex(position);
            setReadingText(item);
        }
        //Displays a message when the reading has not been read
        else if (item.getReadingState() == Register.ReadingState.NOT_TAKEN)
        {
            // Row not yet measured: red card with the not-taken text and no reading.
            holder.mReadingNotTakenText.setVisibility(View.VISIBLE);
            holder.mReadingHeader.setVisibility(View.VISIBLE);
            holder.mReadingLayout.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.mFinalReadingItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.red_card, null));
            else
                holder.mFinalReadingItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.red_card));
        }
        else
        {
            // Any other state is shown as a finished reading on a green card.
            holder.mReadingNotTakenText.setVisibility(View.GONE);
            holder.mReadingHeader.setVisibility(View.VISIBLE);
            holder.mReadingLayout.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.mFinalReadingItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.green_card, null));
            else
                holder.mFinalReadingItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.green_card));
            // The text colour is reset to black because a recycled view may still carry a
            // connection colour set by setReadingText.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                holder.mReading.setTextColor(mContext.getResources().getColor(R.color.velletia_black, null));
            else
                holder.mReading.setTextColor(mContext.getResources().getColor(R.color.velletia_black));
            // The stored final flow is converted from the base unit into the user's volume flow
            // unit, giving both the text and its unit label.
            DefaultUnits.ReadingAndUnit readingAndUnit = mDefaultUnits.getReadingAndUnitFromBaseUnit((float) item.pbFlowFinal, "VolumeAirFlow");
            holder.mReading.setText(readingAndUnit.getReading());
            holder.mUnits.setText(readingAndUnit.getUnit());
        }
        return result;
    }

    /**
     * Picks the text and colour of the live reading from the probe's connection state and the
     * register's error string.
     */
    private void setReadingText(Register item)
    {
        // If no probe is found for the handle, the row shows "--" in the disconnected colour.
        String handle = mRegManager.getProbeHandle();
        UHHAdapter uhhAdapter = UHHAdapter.getInstance();
        Probe probe = uhhAdapter.getProbe(handle);
        // The value shown is the compensated flow, while the zero test below uses
        // getCurrentReading.
        double reading = item.bfcCompensatedFlow;
        if (probe != null)
        {
            switch(probe.connectionState())
            {
                case CONNECTED:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_connected_black, null));
                    else
                        holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_connected_black));
                        // Error strings are matched case-insensitively in the order OVER, UNDER,
                        // UNKNOWN; any other value falls through to the numeric reading, and a
                        // null error would throw here.
                        if (item.getError().equalsIgnoreCase("OVER"))
                        {
                            holder.mReading.setText(mContext.getString(R.string.OverRange));
                        }
                        else if (item.getError().equalsIgnoreCase("UNDER"))
                        {
                            holder.mReading.setText(mContext.getString(R.string.UnderRange));

                        }
                        else if (item.getError().equalsIgnoreCase("UNKNOWN"))
                        {
                            holder.mReading.setText(mContext.getString(R.string.UnKnown));
                        }
                        else
                        {
                            // A zero current reading shows "--" and leaves the unit label as it
                            // was.
                            if (item.getCurrentReading() == 0)
                            {
                                holder.mReading.setText("--");
                            }
                            else
                            {
                                DefaultUnits.ReadingAndUnit readingAndUnit = mDefaultUnits.getReadingAndUnitFromBaseUnit((float) reading, "VolumeAirFlow");
                                holder.mReading.setText(readingAndUnit.getReading());
                                holder.mUnits.setText(readingAndUnit.getUnit());
                            }
                        }
                    break;
                case DISCONNECTED:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_disconnected, null));
                    else
                        holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_disconnected));
                    // Unlike the no-probe case, the unit label is not updated here.
                    holder.mReading.setText("--");
                    break;
                case TIMEDOUT:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_timed_out, null));
                    else
                        holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_timed_out));
                    // A timed-out probe still shows the last compensated value, only in the
                    // timed-out colour.
                    DefaultUnits.ReadingAndUnit readingAndUnit = mDefaultUnits.getReadingAndUnitFromBaseUnit((float) reading, "VolumeAirFlow");
                    holder.mReading.setText(readingAndUnit.getReading());
                    holder.mUnits.setText(readingAndUnit.getUnit());
                    break;
            }
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_disconnected, null));
            else
                holder.mReading.setTextColor(mContext.getResources().getColor(R.color.connection_disconnected));
            holder.mReading.setText("--");
            // Converting 0 only serves to obtain the current unit label.
            holder.mUnits.setText(mDefaultUnits.getReadingAndUnitFromBaseUnit(0f, "VolumeAirFlow").getUnit());
        }
    }

    @Override
    public void flowUpdateValue(final double value, String raw)
    {
        // Values are applied on the UI thread so the register update and notifyDataSetChanged run
        // there together with getView.
        mContext.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //Sets the current flow reading to the flow value received from the probe
                boolean finished = false;
                // Only the first register in CURRENTLY_TAKING state receives the value; the loop
                // stops there.
                for (Register register : mRegisters)
                {
                    if (register.getReadingState() == Register.ReadingState.CURRENTLY_TAKING)
                    {
                        // The value is stored and compensated only when the error is "NONE"; with
                        // "OVER", for example, the register keeps its old flow but the list is
                        // still refreshed so the error text shows.
                        if (register.getError().equalsIgnoreCase("NONE"))
                        {
                            register.bfcUncompensatedFlow = value;
                            mRegManager.getBackFlowCompensator().CompensateFlow(register);
                        }
                        finished = true;
                        break;
                    }
                }
                // No refresh happens when no register is being taken.
                if (finished)
                {
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Replaces any running watchdog so only one exists, then starts the new one with 4 as its
     * argument.
     */
    private void setConnectionWatchDog()
    {
        if (mWatchDog != null)
            mWatchDog.cancel(true);
        mWatchDog = new ProbeConnectionWatchDog(new ProbeConnectionWatchDog.WatchDogListener()
        {
            @Override
            public void onWatchDogEvent()
            {
                // Each event re-arms the watchdog before refreshing, so it fires repeatedly until
                // cancelled by close() or a newer call.
                setConnectionWatchDog();
                notifyDataSetChanged();
            }
        });
        mWatchDog.execute(4);
    }

    /**
     * On failure a pause dialog is shown for the FINAL status with this adapter as its listener;
     * on success the watchdog is restarted and the rows redrawn.
     */
    @Override
    public void connectResult(boolean success)
    {
        VelletiaActivity.logTrackingMessage("[FinalReadingRegisterListAdapter] [connectResult] - Results: " + success);
        if(!success)
        {
            ShowPauseDialog dialog = new ShowPauseDialog(mRegManager, mContext.getActivity(), Status.FINAL, true , this, null);
            dialog.show();
        }
        else
        {
            setConnectionWatchDog();
            notifyDataSetChanged();
        }
    }

    @Override
    public void canceledConnectionDialog(boolean selectedYes)
    {

    }

    @Override
    public void deviceStatusUpdate(WiFiDirectDevice device)
    {

    }

    static class ViewHolder
    {
        private LinearLayout mFinalReadingItemLayout;
        private TextView mReading;
        private TextView mUnits;
        private RelativeLayout mReadingLayout;
        private TextView mReadingHeader;
        private TextView mReadingNotTakenText;
    }
    /**
     * Runnable that opens a ConnectionDialog and registers this adapter, so the outcome comes back
     * through connectResult.
     */
    class runConnectionDialog implements Runnable
    {
        Context context;

        runConnectionDialog(Context context)
        {
            this.context = context;
        }

        @Override
        public void run()
        {
            ConnectionDialog connectionDialog = new ConnectionDialog(context, null, mRegManager);
            connectionDialog.registerListener(FinalReadingRegisterListAdapter.this);
            connectionDialog.show();
        }
    }
    /**
     * Cap state changes have no effect on this list.
     */
    @Override
    public void capStateChanged(boolean isOpen, boolean isClosed)
    {
    }
}
