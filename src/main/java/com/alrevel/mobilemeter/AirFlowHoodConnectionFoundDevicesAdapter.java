/*
 * List adapter for discovered devices, which the user ticks to choose which ones to add. Each
 * row's checkbox carries its device as a tag, and clicking it flips that device's selected flag
 * and redraws the list. Every row draw then rescans all devices and tells the parent fragment
 * whether its add button should be enabled. The fragment feeds devices in through addFoundDevice
 * or replaces the whole set through updateList.
 */
package com.alrevel.mobilemeter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.alrevel.airflowhood.R;
import com.alrevel.uhhinterface.WiFiDirectDevice;

import java.util.ArrayList;

/**
 * This List View Adapter shows the found devices.
 */

public class AirFlowHoodConnectionFoundDevicesAdapter extends BaseAdapter
{
    private Context mContext;
    private ArrayList<WiFiDirectDevice> mFoundDevices;
    private WiFiDirectDevice mCurrentDevice;
    private AirFlowHoodConnectionFragment mParentFragment;

    /**
     * Shared across getView calls; it points only at the holder of the row currently being drawn.
     */
    private ViewHolder holder;

    public AirFlowHoodConnectionFoundDevicesAdapter(Context context, AirFlowHoodConnectionFragment parentFragment)
    {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFoundDevicesAdapter] [AirFlowHoodConnectionFoundDevicesAdapter]");
        mParentFragment = parentFragment;
        mContext = context;
        mFoundDevices = new ArrayList<>();
    }

    /**
     * Skips a device already present by equals, found with a linear scan, and redraws only when
     * something was added.
     */
    public void addFoundDevice(WiFiDirectDevice device)
    {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFoundDevicesAdapter] [addFoundDevice] - Device to add: " + (device != null ? device.getWiFiDeviceName() : "NULL"));
        boolean isDuplicate = false;

        for(WiFiDirectDevice dev : mFoundDevices)
        {
            if(dev.equals(device))
            {
                isDuplicate = true;
                break;
            }
        }

        if(!isDuplicate)
        {
            mFoundDevices.add(device);
            notifyDataSetChanged();
        }
    }

    /**
     * Null clears the list. Otherwise the caller's list itself is kept, so later changes to it
     * appear on the next redraw.
     */
    public void updateList(ArrayList<WiFiDirectDevice> devices)
    {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFoundDevicesAdapter] [updateList]");
        if (devices == null)
        {
            mFoundDevices = new ArrayList<>();
        }
        else
        {
            mFoundDevices = devices;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mFoundDevices.size();
    }

    @Override
    public WiFiDirectDevice getItem(int i)
    {
        return mFoundDevices.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup)
    {
        mCurrentDevice = getItem(i);

        if(convertView == null)
        {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout parameters of the row's root element are
            // not applied.
            convertView = inflater.inflate(R.layout.air_flow_hood_connection_found_list_item, null);

            holder.mHoodSelected = (CheckBox) convertView.findViewById(R.id.air_flow_hood_connection_found_list_item_checkbox);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener reads the device from the clicked checkbox's tag rather than from the
        // position, so a recycled row toggles the device it was last bound to.
        holder.mHoodSelected.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WiFiDirectDevice dev = (WiFiDirectDevice) ((CheckBox) v).getTag();

                if(dev.getSelected())
                    dev.setSelected(false);
                else
                    dev.setSelected(true);

                notifyDataSetChanged();
            }
        });

        if(mCurrentDevice.getSelected())
            holder.mHoodSelected.setSelected(true);
        else
            holder.mHoodSelected.setSelected(false);

        boolean isDeviceSelected = false;

        // Any one selected device enables the fragment's add button; with none selected, the
        // button is disabled.
        for(WiFiDirectDevice device : mFoundDevices)
        {
            if(device.getSelected())
                isDeviceSelected = true;
        }

        if(isDeviceSelected)
            mParentFragment.updateAddDeviceButton(true);
        else
            mParentFragment.updateAddDeviceButton(false);

        WiFiDirectDevice device = mFoundDevices.get(i);
        // The click listener above depends on the device being tagged here.
        holder.mHoodSelected.setTag(device);
        holder.mHoodSelected.setChecked(mCurrentDevice.getSelected());

        updateHolder(holder, mCurrentDevice);

        return convertView;
    }

    /**
     * Updates the holder's items.
     *
     * @param holder  The holder to update.
     * @param device The WiFiDirectDevice to use for the holder's data.
     */
    private void updateHolder(ViewHolder holder, WiFiDirectDevice device)
    {
        holder.mHoodSelected.setText(device.getWiFiDeviceName());
    }


    /**
     * This is a small utility class that is used to quickly load input widgets and labels to prevent
     * the redundant performing of the findViewById method call.
     */
    static class ViewHolder
    {
        private CheckBox mHoodSelected; //the checkbox containing the name of the device.
    }
}
