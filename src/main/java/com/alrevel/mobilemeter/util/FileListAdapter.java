/*
 * Feeds a ListView with one row per File in a list it is given, showing the file's name and
 * showing a folder icon only for directories. The list is kept by reference, and a row's position
 * in it also serves as its item id. Inflated rows are reused: each keeps its looked-up child views
 * in a ViewHolder stored as its tag.
 */
package com.alrevel.mobilemeter.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * This class manages the adapter methods necessary for fetching the file list
 * and populating the ListView for the {@link FileChooserActivity}.
 */
public class FileListAdapter extends BaseAdapter {

    /**
     * The context is used only to get a LayoutInflater when a new row must be inflated.
     */
    private Context mContext;

    /**
     * Whatever list the caller passes is shown, and getCount and getItem read it on each call.
     */
    private ArrayList<File> mFileList;

    public FileListAdapter(Context context, ArrayList<File> files) {
        VelletiaActivity.logTrackingMessage("[FileListAdapter] [FileListAdapter]");
        mContext = context;
        mFileList = files;
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public File getItem(int position) {
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id names a different file once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // The item is looked up before the branch because both new and recycled rows are filled
        // from it.
        File mCurrentFile = getItem(position);

        // A null convertView means no recycled row is available, so a row is inflated and its
        // views looked up once.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.file_list_adapter, parent, false);

            holder.mFileName = (TextView) convertView.findViewById(R.id.file_list_item_file_name_text);
            holder.mFolderIcon = (ImageView) convertView.findViewById(R.id.file_list_item_folder_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set visibility, since a recycled row may still show the icon from an
        // earlier directory row.
        if (mCurrentFile.isDirectory()) {
            holder.mFolderIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mFolderIcon.setVisibility(View.GONE);
        }

        holder.mFileName.setText(mCurrentFile.getName());

        return convertView;
    }

    /**
     * Holder class for this view to optimize performance of ListView.
     */
    static class ViewHolder {
        /**
         * The row's name text and folder icon are cached so getView does not look them up again on
         * reuse.
         */
        private TextView mFileName;
        private ImageView mFolderIcon;
    }

}
