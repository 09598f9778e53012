/*
 * Supplies rows for a list of log files, each showing the file name with any trailing ".csv"
 * removed. It keeps a reference to the caller's ArrayList instead of its own copy, so removeItem
 * changes the caller's list too. Rows reuse recycled views through a holder stored in each view's
 * tag.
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

public class ListLoggedProbesAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<File> mLogList;
    private ViewHolder holder;

    public ListLoggedProbesAdapter( Context context, ArrayList<File> list )
    {
        mContext = context;
        // The list is stored as given, so the caller and this adapter see the same entries.
        mLogList = list;
    }

    public void removeItem( int position )
    {
        // Removes by index only; the caller must call notifyDataSetChanged afterwards, as
        // ListLoggedProbes does.
        mLogList.remove( position );
    }

    @Override
    public int getCount()
    {
        return mLogList.size();
    }

    @Override
    public File getItem( int position )
    {
        return mLogList.get( position );
    }

    @Override
    public long getItemId( int position )
    {
        // The id is the current position, so after a removal the id of every later row shifts down
        // by one.
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        // A new row is inflated only when no recycled view is offered; otherwise the holder in its
        // tag supplies the text view without another lookup.
        if ( convertView == null )
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from( mContext ).inflate( R.layout.list_log_item_layout, parent, false );
            holder.mFileName = (TextView) convertView.findViewById( R.id.log_list_item_text );
            convertView.setTag( holder );
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only a trailing ".csv" extension is removed, and case is ignored. For example,
        // "Run1.CSV" shows as "Run1" and "A_csv.csv" shows as
        // "A_csv".
        Pattern n_re = Pattern.compile("\\.csv$",Pattern.CASE_INSENSITIVE);
        Matcher m = n_re.matcher(mLogList.get( position ).getName());
        String fileName = m.replaceAll("");
        holder.mFileName.setText( fileName );
        return convertView;
    }

    private class ViewHolder
    {
        private TextView mFileName;
    }
}
