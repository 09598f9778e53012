/*
 * Lists the entries of a log folder on external storage, sorted by path, and lets the user open or
 * delete them. onCreate sets up the navigation drawer and reads the folder once. It then builds a
 * ListLoggedProbesAdapter over an ArrayList that the adapter shares with mLogList, and updateList
 * shows either the list or a no-logs message. A tap starts ListLogs with the entry's absolute
 * path. A long press opens a context menu whose delete item asks for confirmation before
 * deleteRecursive removes the entry from disk and from the shared list.
 */
package com.alrevel.uhhlogviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.ScreenTimeout;
import com.alrevel.mobilemeter.balancing.LoadRegistersNavDrawerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the entries of PredictAir/velletia on external storage. Tapping one opens ListLogs with its
 * absolute path, and a long press offers deletion.
 */
public class ListLoggedProbes extends VelletiaActivity {

    /**
     * The name this screen gives ScreenTimeout; it differs from the name
     * ConfigurationDisplayActivity uses.
     */
    private static final String SCREEN_TIMEOUT_FILE_NAME = "List_Log_Probes_Screen_Timeout";
    /**
     * The last part of the folder path built in onCreate, which sits under a PredictAir folder at
     * the external storage root.
     */
    private static final String ROOT_FILE_NAME = "velletia";

    private DrawerLayout              mDrawer;
    private String[]                  mDrawerMenuItems;
    private ListView                  mDrawerListView;
    private ActionBarDrawerToggle     mDrawerToggle;
    private ListLoggedProbesAdapter   mListAdapter;
    private TextView                  mNoLogsText;
    /**
     * Stays null when the folder is missing or unreadable; otherwise it is the same list object
     * the adapter holds, so removals made through the adapter also change it.
     */
    private ArrayList<File>           mLogList = null;
    private ListView                  mLogListView;
    private ScreenTimeout             mScreenTimeout;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        setContentView( R.layout.activity_list_logs );

        logTrackingMessage( "[ListLoggedProbes] [onCreate]" );

        // The order of these labels matters: the click handler switches on position, and only
        // position 0 has an action.
        mDrawerMenuItems = getResources().getStringArray( R.array.list_probe_logs_drawer_array );
        mDrawerListView = (ListView) findViewById( R.id.list_probe_logs_menu_drawer_list_view );
        mDrawer = (DrawerLayout) findViewById( R.id.list_probe_logs_drawer_layout );
        mDrawer.setDrawerShadow( R.drawable.drawer_shadow, GravityCompat.START );
        // list of menu items
        ArrayList<String> activitiesList = new ArrayList<String>( Arrays.asList( mDrawerMenuItems ) );
        LoadRegistersNavDrawerAdapter adapter = new LoadRegistersNavDrawerAdapter( this, activitiesList );

        mDrawerListView.setAdapter( adapter );
        mDrawerListView.setOnItemClickListener( new OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                mDrawer.closeDrawers();

                switch ( position )
                {
                    case 0:
                        /* Screen Time Out */
                        logTrackingMessage( "[ListLoggedProbes] [onCreate] [Nav Menu Item] - Selected Screen Time Out" );
                        mScreenTimeout.openScreenTimeoutDialog();
                        break;
                }
					// Runs on every drawer tap after the switch, whatever the position, and
					// records a SETUP transaction with this class name in both strings and true as
					// the last argument.
					BranchManager.saveTransaction( Status.SETUP, "",
							"com.alrevel.mobilemeter.uhhlogviewer.ListLoggedProbes",
							"com.alrevel.mobilemeter.uhhlogviewer.ListLoggedProbes",
							true);
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle( this, mDrawer, R.string.drawer_open, R.string.drawer_close );

        // Stays null if the folder does not exist, if listFiles returns null, or if a
        // SecurityException is thrown; each of these leads to the no-logs screen.
        File[] logFiles = null;
		  try
        {
            // The path is the storage root, then PredictAir, then velletia, joined with the
            // platform separator.
            File rootVelletiaFolder = new File( Environment.getExternalStorageDirectory() +
                                                    File.separator + "PredictAir" +
                                                    File.separator + ROOT_FILE_NAME );
            if ( rootVelletiaFolder.exists() )
            {
                logFiles = rootVelletiaFolder.listFiles();
            }
        }
		  catch (SecurityException ex)
        {
			  // The exception is only printed; logFiles stays null and the screen falls back to
			  // the no-logs message.
			  ex.printStackTrace();
		  }

        mLogListView = (ListView) findViewById( R.id.log_list_view );
        mNoLogsText = (TextView) findViewById( R.id.log_list_no_logs_text );
        // An existing but empty folder gives a zero-length array, so the adapter has no rows and
        // updateList still shows the no-logs text.
        if ( logFiles != null ) // first make sure there is a file to select
        {
            // File compares by path string, so the order is plain lexicographic: "log10" sorts
            // before "log2" because '1' is less than '2'.
            Arrays.sort( logFiles );
            mLogList = new ArrayList<File>( Arrays.asList( logFiles ) ); // build the list from the sorted file array

			   mListAdapter = new ListLoggedProbesAdapter( this, mLogList );
            mLogListView.setAdapter( mListAdapter );

            // Tap and long-press handling are installed only when a list exists; on the no-logs
            // path the list view is hidden.
            mLogListView.setOnItemClickListener( new LogListItemOnClickListener( this ) );

            // Register the ListView for Context menu
            registerForContextMenu( mLogListView );

            updateList();
        }
        else
        {
            // mListAdapter is still null here, so updateList takes its no-logs branch.
            updateList();
        }
        mScreenTimeout = new ScreenTimeout( this, SCREEN_TIMEOUT_FILE_NAME );
    }

   /**
    * Called after setup and after each deletion. The list shows only when an adapter exists with
    * at least one row; otherwise the list is hidden and the message is shown.
    */
   private void updateList()
   {
      // if there are no items in the list then show the screen with the 'no logs message'
      if ( mListAdapter != null && mListAdapter.getCount() > 0 )
      {
         // hide the no logs message and show the logs list view
         mLogListView.setVisibility( View.VISIBLE );
			mNoLogsText.setVisibility( View.GONE );
      }
      // else show the 'no logs screen'
      else
      {
         // hide the logs list view and show the no logs screen
			mLogListView.setVisibility( View.GONE );
			mNoLogsText.setVisibility( View.VISIBLE );
      }
   }

   @Override
    protected void onPostCreate( Bundle savedInstanceState )
    {
        super.onPostCreate(savedInstanceState);

        // Sets the drawer indicator to match the drawer's current open or closed state once the
        // activity's state has been restored.
        mDrawerToggle.syncState();
    }

    public void toggleDrawer()
    {
        if ( mDrawer.isDrawerOpen( GravityCompat.START ) )
        {
            mDrawer.closeDrawer( GravityCompat.START );
        }
        else
        {
            mDrawer.openDrawer( GravityCompat.START );
        }
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, v, menuInfo );
        // Only the log list gets the delete menu; any other view registered for a context menu
        // gets only the default items.
        if ( v.getId() == R.id.log_list_view )
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate( R.menu.list_log_context_menu, menu );
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // Holds the long-pressed row's position, which is captured into the confirm listener now
        // so the later dialog click deletes that same row.
        AdapterView.AdapterContextMenuInfo menuInfo = ( AdapterView.AdapterContextMenuInfo ) item.getMenuInfo();
        switch ( item.getItemId() )
        {
            case R.id.list_log_context_delete:
                // Create the builder with required paramters - Context, Title, Message, Yes/No
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setTitle( R.string.log_list_delete_file_title );
                builder.setMessage( R.string.log_list_delete_file_message );
                // The positive button carries the position, and nothing is deleted until the user
                // confirms.
                builder.setPositiveButton( R.string.yes ,
                                            new DeleteLogsPosBtnOnClickListener( menuInfo.position ) );

                builder.setNegativeButton( R.string.no , new DeleteLogsNegBtnOnClickListener() );
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            default:
                return super.onContextItemSelected( item );
        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        if ( keyCode == KeyEvent.KEYCODE_MENU )
        {
            toggleDrawer();
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Every action bar item, including the up arrow, toggles the drawer instead of navigating.
        toggleDrawer();
        return true;
    }

    private class LogListItemOnClickListener implements AdapterView.OnItemClickListener
    {
        private Context mContext;

        LogListItemOnClickListener( Context context )
        {
            mContext = context;
        }

        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id )
        {
            // Reads the file from the adapter by position and passes its path under the key "Log
            // File Key", which the started activity must use to read it.
            String fileName = mListAdapter.getItem( position ).getAbsolutePath();
            Intent intent = new Intent( mContext, ListLogs.class );
            intent.putExtra( "Log File Key", fileName );
            mContext.startActivity( intent );
        }
    }

    /**
     * Works depth-first: a directory's children are deleted before the directory itself, because
     * File.delete removes only an empty directory.
     */
    public void deleteRecursive( File fileOrDirectory )
    {
        if ( fileOrDirectory.isDirectory() )
            for ( File child : fileOrDirectory.listFiles() )
                deleteRecursive( child );

        fileOrDirectory.delete();
    }

    private class DeleteLogsPosBtnOnClickListener implements DialogInterface.OnClickListener
    {
        int mPosition;

        DeleteLogsPosBtnOnClickListener( int position )
        {
            mPosition = position;
        }

        @Override
        public void onClick( DialogInterface dialog, int which )
        {

            // Looks up the file by the position recorded when the menu opened, so the list must
            // not change in between for this to be the same entry.
            File itemToDelete = mListAdapter.getItem( mPosition );

            deleteRecursive( itemToDelete );
            // The row is removed from the shared list after the disk delete, then the view
            // refreshes, and updateList switches to the no-logs text once the last row is gone.
            mListAdapter.removeItem( mPosition );
				mListAdapter.notifyDataSetChanged();

            updateList();

        }
    }

    private class DeleteLogsNegBtnOnClickListener implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            // Cancelling only closes the dialog; the file and the list stay as they were.
            dialog.dismiss();
        }
    }
}
