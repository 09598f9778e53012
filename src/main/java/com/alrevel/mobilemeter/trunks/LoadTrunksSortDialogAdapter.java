/*
 * Lists the sort option labels from the load_trunks_sort_menu string array, one text row per
 * entry, in the array's order. The labels are copied into a list once, in the constructor. getItem
 * returns a label and getItemId its position, so a chosen option is identified by its index in
 * that array.
 */
package com.alrevel.mobilemeter.trunks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class LoadTrunksSortDialogAdapter extends BaseAdapter {

    private ArrayList<String> mSortMethods;

    private Context mContext;
    private ViewHolder holder;


    public LoadTrunksSortDialogAdapter(Context context) {
        VelletiaActivity.logTrackingMessage("[LoadTrunksSortDialogAdapter] [LoadTrunksSortDialogAdapter]");
        mContext = context;

        String[] sortMethodNames = mContext.getResources().getStringArray(R.array.load_trunks_sort_menu);
        // The copy gives a resizable list, unlike the fixed-size list that Arrays.asList returns.
        mSortMethods = new ArrayList<>(Arrays.asList(sortMethodNames));
    }

    @Override
    public int getCount() {
        return mSortMethods.size();
    }

    @Override
    public String getItem(int position) {
        return mSortMethods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // New rows are inflated and keep their ViewHolder in the view tag. Recycled rows only take
        // the holder back and set the label again.
        if(row == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.load_trunks_sort_dialog_item, parent, false);
            holder.mSortMethod = (TextView) row.findViewById(R.id.load_trunks_sort_dialog_text);
            row.setTag(holder);
        }
        else {
            holder = (ViewHolder) row.getTag();
        }

        holder.mSortMethod.setText(mSortMethods.get(position));


        return row;
    }

    static class ViewHolder {
        private TextView mSortMethod;
    }
}
