/*
 * Supplies ListLogs' log list with one row per file, showing each file name without a trailing
 * ".csv". The constructor keeps the caller's ArrayList itself, so removeItem changes the caller's
 * list too, and the caller must then call notifyDataSetChanged. Row views are recycled through a
 * ViewHolder stored as each view's tag.
 */
package com.alrevel.uhhlogviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrevel.airflowhood.R;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListLogsAdapter extends BaseAdapter
{

	private Context mContext;
	private ArrayList<File> mLogList;
	
	public ListLogsAdapter(Context context, ArrayList<File> logList)
	{
		mContext = context;
		mLogList = logList;
	}
	
	/**
	 * Throws IndexOutOfBoundsException for a position outside the list.
	 */
	public void removeItem (int position)
	{
		mLogList.remove(position);
	}
	
	@Override
	public int getCount() {
		return mLogList.size();
	}

	@Override
	public File getItem(int position) {
		return mLogList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift after a removal.
		return position;
	}
	
	private class ViewHolder
	{
		private TextView mLogName;
	}
	
	private ViewHolder holder;
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A freshly inflated row stores its holder as the tag; a recycled row reuses that tag
		// instead of looking up the TextView again.
		if(view == null)
		{
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.list_log_item_layout, parent, false);
			holder.mLogName = (TextView)view.findViewById(R.id.log_list_item_text);
			view.setTag(holder);
		} else
		{
			holder = (ViewHolder)view.getTag();
		}
		
		// Case-insensitive and applied only to the extension at the end of the name: 'Run1.CSV'
		// shows as 'Run1'.
		Pattern pattern = Pattern.compile("\\.csv$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(mLogList.get(position).getName());
		// The $ anchor limits removal to one extension at the end, so "a.csv.csv" shows as
		// "a.csv", while a name without the extension stays unchanged.
		String name = matcher.replaceAll("");
		
		holder.mLogName.setText(name);
		
		return view;
	}
	
}
