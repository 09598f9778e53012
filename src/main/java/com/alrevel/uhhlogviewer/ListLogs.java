/*
 * Lists the log files of a folder whose path comes from the launching Intent, opens a chosen log
 * in ViewLog and deletes a log after a confirmation dialog. onCreate reads the folder, sorts its
 * files into mLogList and hands that same list to a ListLogsAdapter, so removals made through the
 * adapter are what the list shows. updateList switches between the list and the no-logs text and
 * runs after every change to the adapter's contents. A slide-out drawer offers a screen-timeout
 * dialog, and both the menu key and any options item open or close that drawer.
 */
package com.alrevel.uhhlogviewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.FileSizeException;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.LogDataFile;
import com.alrevel.mobilemeter.ScreenTimeout;
import com.alrevel.mobilemeter.balancing.LoadRegistersNavDrawerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ListLogs extends VelletiaActivity {

	private static final String TAG = "Logging"; 
	private static final String SCREEN_TIMEOUT_FILE_NAME = "List_Log_Screen_Timeout";
	/**
	 * Static and public, and overwritten from the Intent extra on every onCreate, so it holds the
	 * folder of the most recently created instance, or null when the extra was absent.
	 */
	public static String logFileFolder = "com.velletia.uhhlogviewer.MESSAGE";
	public final static String LOG_FILE_PATH_KEY = "Log File Key";
	private ListView mLogListView;
	private TextView mNoLogsAvailableText;
	private ListLogsAdapter mLogAdapter;
	private ArrayList<File> mLogList;
	private String logHeaderMarker;
	private String logDataMarker;
	private String logCommentaMarker;
	private DrawerLayout mDrawer;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerListView;
	private String[] mDrawerMenuItems;
	private ScreenTimeout mScreenTimeout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    setContentView(R.layout.activity_list_logs);
	    logTrackingMessage("[ListLogs] [onCreate]");
	    
	    logHeaderMarker = getString(R.string.logHeaderMarker);
	    logDataMarker = getString(R.string.logDataMarker);
	    logCommentaMarker = getString(R.string.logCommentaMarker);

	    // Slide out Menu Drawer
	    mDrawerMenuItems = getResources().getStringArray(R.array.list_logs_drawer_array);
		
		mDrawerListView = (ListView)findViewById(R.id.list_probe_logs_menu_drawer_list_view);
		mDrawer = (DrawerLayout)findViewById(R.id.list_probe_logs_drawer_layout);
		mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		// Drawer information items
		ArrayList<String> mDrawerMenuList = new ArrayList<String>(Arrays.asList(mDrawerMenuItems));
		LoadRegistersNavDrawerAdapter adapter = new LoadRegistersNavDrawerAdapter(this, mDrawerMenuList);
		mDrawerListView.setAdapter(adapter);
		mDrawerListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				mDrawer.closeDrawers();
				switch(position)
				{
				case 0:
					// mScreenTimeout is only assigned at the end of onCreate, but drawer clicks
					// arrive after onCreate returns, so it is set by the time this runs.
					mScreenTimeout.openScreenTimeoutDialog();
					break;
				}
				
				// Runs for every drawer position, not only for the screen-timeout entry.
				BranchManager.saveTransaction(Status.SETUP, "", "com.alrevel.mobilemeter.uhhlogviewer.ListLogs", "com.alrevel.mobilemeter.uhhlogviewer.ListLogs",true);

			}
		});

		mDrawerToggle = new ActionBarDrawerToggle(this,mDrawer,R.string.drawer_open,R.string.drawer_close);

		Intent intent = getIntent();
		logFileFolder = (String)intent.getStringExtra(LOG_FILE_PATH_KEY);
		LogDataFile logFile = new LogDataFile(logFileFolder, logHeaderMarker, logDataMarker, logCommentaMarker);
		// Runs even when the folder is null, and before the folder is listed, so files it removes
		// are not shown.
		logFile.deleteResidualTempFiles();

		mLogListView = (ListView)findViewById(R.id.log_list_view);
		mNoLogsAvailableText = (TextView)findViewById(R.id.log_list_no_logs_text);
		// Without a folder no adapter is created; mLogAdapter stays null and updateList falls
		// through to the no-logs text.
		if (logFileFolder != null)
		{
			// Register for a context menu to pop up when long pressing an item
			this.registerForContextMenu(mLogListView);

			// Reading the files into a list to be displayed
			File[] logs = (new File(logFileFolder)).listFiles();
			if (logs == null)
			{
				// Folder is missing or unreadable: show no logs
				logs = new File[0];
			}
			// File.compareTo orders by path string, so "Log10.csv" sorts before "Log2.csv".
			Arrays.sort(logs);
			// Arrays.asList is fixed-size; the copy into an ArrayList lets the adapter remove
			// entries later.
			mLogList = new ArrayList<File>(Arrays.asList(logs));
			mLogAdapter = new ListLogsAdapter(this, mLogList);
			mLogListView.setAdapter(mLogAdapter);
			mLogListView.setOnItemClickListener(new LogListOnItemClickListener(this));
			updateList();
		} else
		{
			updateList();
		}
		
		mScreenTimeout = new ScreenTimeout(this, SCREEN_TIMEOUT_FILE_NAME);

	}
	
	private void updateList()
	{
		// The null check covers the case where no folder was given and no adapter exists.
		if (mLogAdapter != null && mLogAdapter.getCount() > 0)
		{
			mLogListView.setVisibility(View.VISIBLE);
			mNoLogsAvailableText.setVisibility(View.GONE);
		} else
		{
			mLogListView.setVisibility(View.GONE);
			mNoLogsAvailableText.setVisibility(View.VISIBLE);
		}
	}

	private class LogListOnItemClickListener implements OnItemClickListener
	{		
		private Context mContext;

		LogListOnItemClickListener(Context context)
		{
			mContext = context;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
		{
			// view log 
			try
			{
				String fileString = mLogAdapter.getItem(position).getAbsolutePath();						
				File file = new File(fileString);
				// The log is reopened from its parent folder and bare name, because LogDataFile
				// takes the folder and the file name separately.
				LogDataFile logDataFile = new LogDataFile(file.getParent(), logHeaderMarker, logDataMarker, logCommentaMarker);
				logDataFile.openFile(file.getName());

				// Anything with one or zero data-section entries counts as having no log data; for
				// example a size of 1 gives error = true.
				boolean error = logDataFile.getDataLogSection().size() > 1 ? false : true;

				if (error)
				{
					showErrorDialog(getResources().getString(R.string.error_no_log_data),false);
				} else
				{
					// When a Log file is selected
					// open up the log in the View Log activity
					Intent viewLogIntent = new Intent(mContext, ViewLog.class);
					// ViewLog receives the path through its static field rather than an Intent
					// extra, so the field must be set before startActivity.
					ViewLog.logFileName = fileString;
					startActivity(viewLogIntent);
				}
				
				// Temp files are cleared after both outcomes, but this step is skipped when a
				// FileSizeException leaves the try block early.
				logDataFile.deleteResidualTempFiles();
				
			} catch (FileSizeException e)
			{
				showErrorDialog(getString(R.string.error_large_file_size),false);
				// The user sees only the generic message; the actual size is written to the log.
				Log.e(TAG, "FileSize is too large!\nFileSize: "+e.getFileSize());
			}
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred
		mDrawerToggle.syncState();
	}

	public void toggleDrawer() {
		if (mDrawer.isDrawerOpen(GravityCompat.START))
		{
			mDrawer.closeDrawer(GravityCompat.START);
		} else
		{
			mDrawer.openDrawer(GravityCompat.START);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware menu key is consumed here to toggle the drawer, so it never reaches the
		// default menu handling.
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			toggleDrawer();
			return true;
		} else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item, including the home/up button enabled in onCreate, only toggles the
		// drawer.
		toggleDrawer();
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // The menu is filled only for the log list, the single view registered for a context menu.
	    if (v.getId() == R.id.log_list_view) {	        
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.list_log_context_menu, menu);
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	
		AdapterContextMenuInfo info;
		int itemId;
		
		// info.position is the adapter index of the long-pressed row and is captured now for the
		// delete dialog.
		info = (AdapterContextMenuInfo) item.getMenuInfo();
		itemId = item.getItemId();
		
		switch (itemId)
		{
		case R.id.list_log_context_delete: 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.log_list_delete_file_title));
			builder.setMessage(getString(R.string.log_list_delete_file_message));
			builder.setPositiveButton(R.string.yes, new DeleteLogPosBtnOnClickListener(info.position));
			builder.setNegativeButton(R.string.no, new DeleteLogNegBtnOnClickListener());
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	private class DeleteLogNegBtnOnClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();		
		}
	}

	/**
	 * Deletes the file at the position captured when the dialog was built, then drops it from the
	 * list the adapter shows.
	 */
	private class DeleteLogPosBtnOnClickListener implements DialogInterface.OnClickListener
	{
		int mLogPosition;
		
		DeleteLogPosBtnOnClickListener(int position)
		{
			mLogPosition = position;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			File logFile;
			
			logFile = mLogAdapter.getItem(mLogPosition);
			if (logFile != null){
				try {
					// The list entry is removed only when the file existed and delete() returned
					// true; otherwise the list is left unchanged.
					if (logFile.exists() && logFile.delete())
					{
						// The entry is removed before notifyDataSetChanged so the redraw sees the
						// shorter list, and updateList then shows the no-logs text once the last
						// file is gone.
						mLogAdapter.removeItem(mLogPosition);
						mLogAdapter.notifyDataSetChanged();
						updateList();
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
	}
		
}
