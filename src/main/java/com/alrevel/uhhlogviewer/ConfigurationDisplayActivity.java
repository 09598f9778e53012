/*
 * Shows the header section of one log file, named by ViewLog.logFileName, as plain text under a
 * red banner, next to a navigation drawer whose first item opens the screen-timeout dialog.
 * onCreate wires up the drawer and splits the path into a folder and a name. It then builds a
 * LogDataFile for that folder with three section markers taken from resources, and calls
 * viewConfiguration, which opens the file and prints each header record on its own line. Errors
 * appear in a dialog instead of being thrown: an empty header section and a FileSizeException each
 * show their own message.
 */
package com.alrevel.uhhlogviewer;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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

public class ConfigurationDisplayActivity extends VelletiaActivity {

	// constants --------------------------
	private final static String TAG                             = "Logging",
                                SCREENTIMEOUT_FILE_NAME         = "Configuration_Screen_Timeout";
	//------------------------------------

	// member variables -------------------
	public TextView      detail;                                               // displays configuration data

	/**
	 * Both start empty and are filled in onCreate from ViewLog.logFileName before
	 * viewConfiguration reads them; logDir goes to the LogDataFile constructor and logFileName
	 * goes to openFile.
	 */
	private String 		logFileName  	= "", 
	                    		logDir       	= "";                                                 // the name and folder of the log file
	/**
	 * Built once in onCreate for logDir; viewConfiguration uses it, so it must be assigned before
	 * that call.
	 */
	private LogDataFile 		mLogFiler;          // data member of LogDataFile class

    private ListView                    mDrawerListView;
    private String[]                    mDrawerMenuItems;
    private ActionBarDrawerToggle       mDrawerToggle;
    private DrawerLayout                mDrawer;

    /**
     * Created as the last step of onCreate, and used only from the drawer's first item, which the
     * user can tap only after onCreate has finished.
     */
    private ScreenTimeout 		_screenTimeout;
    //------------------------------------

   @Override
   protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       // The up arrow enabled here does not navigate back, because onOptionsItemSelected toggles
       // the drawer for every action bar item.
       getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_configuration_display);
		
		logTrackingMessage( "[ConfigurationDisplayActivity] [onCreate]" );

       // The order of these labels matters: the click handler switches on list position, and only
       // position 0 has an action.
       mDrawerMenuItems = getResources().getStringArray( R.array.log_config_drawer_array );
       mDrawerListView = (ListView) findViewById( R.id.log_config_drawer_list_view );
       mDrawer = (DrawerLayout) findViewById( R.id.log_config_drawer_layout );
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

               // Only position 0 does something here; any other position just closes the drawer.
               switch ( position )
               {
                   case 0:
                       /* Screen Time Out */
                       _screenTimeout.openScreenTimeoutDialog();
                       break;
               }
					// Runs after the switch on every drawer tap, whatever the position, and
					// records a SETUP transaction with this class name in both strings and false
					// as the last argument.
					BranchManager.saveTransaction( Status.SETUP, "",
							"com.alrevel.mobilemeter.uhhlogviewer.ConfigurationDisplayActivity",
							"com.alrevel.mobilemeter.uhhlogviewer.ConfigurationDisplayActivity",
                                  false);
           }
       });

       // Links the drawer to the action bar indicator; the syncState call in onPostCreate then
       // sets the icon to match the drawer's state.
       mDrawerToggle = new ActionBarDrawerToggle( this, mDrawer, R.string.drawer_open, R.string.drawer_close );

		// ViewLog.logFileName is a full path, split here into a folder for LogDataFile and a name
		// for openFile. For example, "/x/velletia/run1.csv" gives logDir "/x/velletia" and logFileName
		// "run1.csv".
		File file =new File(ViewLog.logFileName);
		logDir = file.getParent();
		logFileName = file.getName();

       // These markers tell LogDataFile how to recognise header, data and comment records, so they
       // must match what the log file contains.
       String mLogHeaderMarker = getString( R.string.logHeaderMarker),
			   mLogDataMarker = getString( R.string.logDataMarker),
			   mLogCommentMarker = getString( R.string.logCommentaMarker);
       mLogFiler = new LogDataFile( logDir, mLogHeaderMarker, mLogDataMarker, mLogCommentMarker );

      // Must run after setContentView, which provides configurationLayout and configurationView,
      // and after mLogFiler is built.
      viewConfiguration();
      _screenTimeout = new ScreenTimeout( this, SCREENTIMEOUT_FILE_NAME );
   }

    @Override
    protected void onPostCreate( Bundle savedInstanceState )
    {
        super.onPostCreate( savedInstanceState );
        logTrackingMessage( "[ConfigurationDisplayActivity] [onPostCreate]" );
        mDrawerToggle.syncState();
    }

	public void toggleDrawer()
	{
		// Opens or closes the drawer at the start edge; the menu key and every action bar item
		// call this.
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
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // The menu key is consumed here to toggle the drawer; every other key falls through to the
        // default handling.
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
        toggleDrawer();
        return true;
    }

    public void viewConfiguration() {

        logTrackingMessage("[ConfigurationDisplayActivity] [viewConfiguration]");
        // The banner is appended to configurationLayout on each call, so calling this twice adds a
        // second banner.
        LinearLayout layout =(LinearLayout)findViewById(R.id.configurationLayout);

		int bannerColor 	= getApplicationContext().getResources().getColor(R.color.velletia_red);

		TextView banner = new TextView( this );
		banner.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		banner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		banner.setBackgroundColor(bannerColor);
		banner.setTextColor(Color.WHITE);

		// The banner fills the full width, and its height wraps the 20sp text, which is centred
		// both ways.
		LayoutParams params= new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		banner.setLayoutParams( params );

		banner.setText(getResources().getString(R.string.log_appsetting_probe_configuration));

		layout.addView(banner);

		try
		{
			// open file to verify that it exists
			Log.w( TAG, "Entered Configuration Display Activity" );

			Log.w( TAG, "Calling openFile on CSV file "+ logFileName );
			// openFile receives only the bare name, because the folder was fixed when mLogFiler
			// was built. A FileSizeException from here or from reading the header jumps to the
			// catch below and skips the header display.
			mLogFiler.openFile( logFileName );

			// read the header records from the log file
			Log.w( TAG, "splitting log file into sections" );
			ArrayList<String[]> headerData = mLogFiler.getHeaderLogSection();
			// An empty header section shows the blank-log error, and configurationView keeps
			// whatever the layout gave it.
			if ( headerData.size() > 0 )
			{
				// display data associated with this selection in one textview
				detail = (TextView) findViewById(R.id.configurationView);
				detail.setBackgroundColor( Color.DKGRAY );
				detail.setTextColor( Color.WHITE );
				detail.setPadding( 5, 10, 5, 5);
				// build one line per header record

				StringBuilder sb = new StringBuilder();

				// Each record becomes one line with a space after every field, so the records
				// {"Probe","A1"} and {"Rate","5"} produce "Probe A1 \nRate 5 \n".
				for ( int i = 0; i < headerData.size(); i++ )
				{
					String[] headerString = headerData.get( i );

					for ( String str : headerString )
					{
						sb.append( str );
						sb.append( " " );
					}
					sb.append( "\n" );
				}

				detail.setText( sb.toString() );

			}
			else
			{
				showErrorDialog( getResources().getString( R.string.error_log_blank ) );
			}
		}
		catch( FileSizeException fs )
		{
			// The user sees the large-file message, and the log records the size that the
			// exception reports.
			showErrorDialog( getResources().getString( R.string.error_large_file_size ) );
			Log.e( TAG, "Error in onCreate!" );
			Log.e( TAG, "FileSize is too large!\n" + "FileSize: "+ fs.getFileSize() );
		}

	}

   @Override
   public void onBackPressed() {
       // Back first closes an open drawer, and leaves the screen only when the drawer is already
       // closed.
       if ( mDrawer.isDrawerOpen( GravityCompat.START ) )
       {
           logTrackingMessage( "[ConfigurationDisplayActivity][onCreate]" );
           mDrawer.closeDrawer( GravityCompat.START );
       }
       else
       {
           super.onBackPressed();
       }
   }

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

      @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			logTrackingMessage( "[ConfigurationDisplayActivity][onCreate]" );
			
			// attachToRoot is false because the fragment framework adds the returned view to the
			// container itself.
			View rootView = inflater.inflate(R.layout.fragment_configuration_display, container, false);
			return rootView;
		}

	}

}
