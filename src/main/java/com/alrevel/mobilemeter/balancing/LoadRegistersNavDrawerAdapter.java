/*
 * Adapter for the load-registers navigation drawer that shows a list of strings, one per row, each
 * in the single TextView of load_registers_nav_drawer_layout. An item's id is its position, and
 * recycled rows reuse the TextView cached in their tag.
 */
package com.alrevel.mobilemeter.balancing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;

import java.util.ArrayList;

public class LoadRegistersNavDrawerAdapter extends BaseAdapter {
    private Context mContext = null;
    private ArrayList<String> mDrawerItems = null;

    public LoadRegistersNavDrawerAdapter(Context context, ArrayList<String> drawerItems) {

        VelletiaActivity.logTrackingMessage("[LoadRegistersNavDrawerAdapter] [LoadRegistersNavDrawerAdapter]");

        mContext = context;
        mDrawerItems = drawerItems;

    }

    @Override
    public int getCount() {
        return mDrawerItems.size();
    }

    @Override
    public String getItem(int position) {
        return mDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is local here, so each call works only on its own row.
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The inflater comes from the context given to the constructor, not from the parent
            // view.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.load_registers_nav_drawer_layout, parent, false);
            holder.mDrawerItem = (TextView) convertView.findViewById(R.id.nav_drawer_item_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reads the list again by position, so the list must not shrink between getCount and
        // getView.
        holder.mDrawerItem.setText(mDrawerItems.get(position));

        return convertView;
    }

    static class ViewHolder {
        TextView mDrawerItem;

    }

}
