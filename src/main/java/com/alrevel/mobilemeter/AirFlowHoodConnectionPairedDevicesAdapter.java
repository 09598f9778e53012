/*
 * List adapter for the devices held by the UHHAdapter singleton. Each row shows the device's short
 * name, a preferred mark, a connection channel icon and, when the probe reports an available
 * update, an update button. The list is read from the singleton in the constructor and again in
 * updateData, which is how the rows get refreshed. Pressing an enabled update button opens
 * FirmwareUpdateActivity for the probe in that row.
 */
package com.alrevel.mobilemeter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;

import java.util.ArrayList;

/**
 * This List View Adapter shows the paired devices.
 */

public class AirFlowHoodConnectionPairedDevicesAdapter extends BaseAdapter
{
    private Context mContext;
    private ArrayList<WiFiDirectDevice> mPairedDevices;

    public AirFlowHoodConnectionPairedDevicesAdapter(Context context)
    {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionPairedDevicesAdapter] [AirFlowHoodConnectionPairedDevicesAdapter]");
        mContext = context;

        // Keeps the list the singleton returns; notifyDataSetChanged alone does not fetch it
        // again, which is why updateData exists.
        mPairedDevices = UHHAdapter.getInstance().getWiFiDirectDevices();
    }

    @Override
    public int getCount()
    {
        return mPairedDevices.size();
    }

    @Override
    public WiFiDirectDevice getItem(int i)
    {
        return mPairedDevices.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup)
    {
        ViewHolder holder = null;

        if(convertView == null)
        {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against the list without being attached, so the row layout's parameters
            // apply.
            convertView = inflater.inflate(R.layout.air_flow_hood_connection_paired_list_item, viewGroup, false);

            holder.mPreferredImage = (ImageView) convertView.findViewById(R.id.air_flow_hood_connection_preferred_image);
            holder.mPairedDeviceTextView = (TextView) convertView.findViewById(R.id.air_flow_hood_connection_paired_list_item_text);
            holder.mConnectionTypeImage = (ImageView) convertView.findViewById(R.id.air_flow_hood_connection_connection_type_image);
            holder.mUpdateBtn = (Button) convertView.findViewById(R.id.air_flow_hood_connection_update_btn);
            holder.mUpdateBtn.setEnabled(false);    //default
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        String hoodName = getItem(i).getWiFiDeviceName();
        // Keeps the second dash-separated piece: AFH-1234 gives 1234 and A-B-C gives B. A name
        // with no dash throws ArrayIndexOutOfBoundsException.
        hoodName = hoodName.split("-")[1];  //show only the part after the first dash
        holder.mPairedDeviceTextView.setText(hoodName);

        // INVISIBLE keeps the mark's space, so unmarked rows keep the same alignment.
        if(getItem(i).getPreferred())
            holder.mPreferredImage.setVisibility(View.VISIBLE);
        else
            holder.mPreferredImage.setVisibility(View.INVISIBLE);

        Probe thisProbe = getItem(i).getWiFiDeviceProbe();
        if(thisProbe != null)
        {
            //Getting initial probe fields, so update now before adding to view
            UHHAdapter.getInstance().updateProbeInfo(thisProbe.getHandle());

            // Only SERIAL and WIFIDIRECT show an icon, and any other channel text hides it. The
            // channel must be non-null because equals is called on it.
            String connectionType =  thisProbe.getProbeChannel();
            if(connectionType.equals("SERIAL"))
            {
                holder.mConnectionTypeImage.setVisibility(View.VISIBLE);
                holder.mConnectionTypeImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.serial_connection_white_20));
            }
            else if(connectionType.equals("WIFIDIRECT"))
            {
                holder.mConnectionTypeImage.setVisibility(View.VISIBLE);
                holder.mConnectionTypeImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wifi_connection_icon_white_20));
            }
            else
                holder.mConnectionTypeImage.setVisibility(View.INVISIBLE);

            // The button shows whenever an update is available, but it is enabled only while the
            // probe is both present and initialized.
            if(thisProbe.getUpdateAvailable())
            {
                holder.mUpdateBtn.setVisibility(View.VISIBLE);
                holder.mUpdateBtn.setEnabled(false);
                if(thisProbe.isPresent() && thisProbe.isInitialized())
                {
                    holder.mUpdateBtn.setEnabled(true);
                    holder.mUpdateBtn.setOnClickListener(new UpdateBtnOnClickListener(holder, i));
                }
                else
                {
                    holder.mUpdateBtn.setEnabled(false);
                    // Clearing the listener matters because row views are recycled and could
                    // otherwise keep a listener from another position.
                    holder.mUpdateBtn.setOnClickListener(null);
                }
            }
            else
                holder.mUpdateBtn.setVisibility(View.GONE);
        }
        else
        {
            // Without a probe the button is disabled and drops any listener left from a recycled
            // row.
            holder.mConnectionTypeImage.setVisibility(View.INVISIBLE);
            holder.mUpdateBtn.setEnabled(false);
            holder.mUpdateBtn.setOnClickListener(null);
        }

        return convertView;
    }

    public void updateData()
    {
        mPairedDevices = UHHAdapter.getInstance().getWiFiDirectDevices();
        notifyDataSetChanged();
    }

    /**
     * This is a small utility class that is used to quickly load input widgets and labels to prevent
     * the redundant performing of the findViewById method call.
     */
    static class ViewHolder
    {
        private TextView mPairedDeviceTextView; // the textView containing the name of the device.
        private ImageView mPreferredImage;  //shows up if preferred
        private ImageView mConnectionTypeImage; //shows wifi or serial
        private Button mUpdateBtn;  //shows up if update available
    }

    /**
     * Stores the row position rather than the probe, so the probe is looked up from the current
     * list at click time.
     */
    private class UpdateBtnOnClickListener implements View.OnClickListener
    {
        ViewHolder holder;
        int mPosition;

        public UpdateBtnOnClickListener(ViewHolder h, int pos)
        {
            holder = h;
            mPosition = pos;
        }

        @Override
        public void onClick(View v)
        {
            Probe thisProbe = getItem(mPosition).getWiFiDeviceProbe();

            //Launch the firmware update screen
            Intent intent = new Intent(mContext, FirmwareUpdateActivity.class);
            // The probe handle is passed to the firmware screen under the PassedProbeKey extra.
            intent.putExtra("PassedProbeKey", thisProbe.getHandle());
            mContext.startActivity(intent);
        }
    }
}
