/*
 * Shows a summary screen for one CSV log file whose full path is held in the static logFileName
 * field, which callers set before starting the activity. onCreate sets up a navigation drawer and
 * builds a LogDataFile reader from the path's parent directory and three section markers taken
 * from resources, then calls viewLog; onResume builds a new reader and renders the screen again.
 * viewLog opens the file and keeps its header, comment and data sections in fields. It fills the
 * comment text field and adds a title line and a total line for each sensor column. editComment
 * re-reads the file, lets the user edit the comment in a dialog and saves it through the shared
 * _logFiler, while layout-bound button handlers pass the path to the raw-data, chart,
 * configuration and share screens.
 */
package com.alrevel.uhhlogviewer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * logTrackingMessage, errorTracking, showErrorDialog and the isLogChartingOn flag are not declared
 * here and come from the superclass.
 */
public class ViewLog extends VelletiaActivity
{

    /**
     * Full path of the log to display, read by onCreate, onResume and the share and raw-data
     * handlers, so it must be assigned before this activity starts; being static it is shared by
     * every instance and keeps its value between launches.
     */
    public static String logFileName = "com.velletia.uhhlogviewer.MESSAGE";

    private static final String TAG = "Logging";
    /**
     * Copy of logFileName taken once in onCreate; only the chart handler reads it, while the other
     * handlers read the static field at click time.
     */
    private String mLogFileName;

    // columns of the data section that are not sensors
    private static final String DIFFUSER_TYPE = "Diffuser Type";
    /**
     * These four names, together with DIFFUSER_TYPE above, are compared by exact case-sensitive
     * equality with the data header cells; a matching column gets neither a title line nor a total
     * line.
     */
    private static final String REGISTER_NAME = "Register Name";
    private static final String SENSOR_SWITCH_DISPLAY = "Switch Display Units";
    private static final String SENSOR_SWITCH_RAW = "Switch Raw Units";

    /**
     * Created in onCreate after the first viewLog call; drawer item 0 opens its dialog.
     */
    private ScreenTimeout _screenTimeout;
    private static final String SCREENTIMEOUT_FILE_NAME = "View_Log_Screen_Timeout";

    /**
     * Each section is a list of rows, and each row is an array of cells; viewLog replaces all
     * three, and editComment also replaces _commentSection.
     */
    private ArrayList<String[]> _dataSection;
    private ArrayList<String[]> _commentSection;
    private ArrayList<String[]> _headerSection;
    private ListView mDrawerListView;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private String[] mDrawerMenuItems;

    /**
     * Application context, used for error strings and as the context for the FileProvider URI in
     * shareLog.
     */
    private Context _context;
    /**
     * Opened with a bare file name, so it must be built from the directory part of the path;
     * onResume replaces it with a new instance each time.
     */
    private LogDataFile _logFiler;
    /**
     * Filled from string resources in onCreate and reused by onResume, which always runs after
     * onCreate.
     */
    private String logHeaderMarker;
    private String logDataMarker;
    private String logCommentsMarker;

    private Button _openCommentButton;
    private Button _editCommentButton;
    private LinearLayout _commentFieldLayout;
    private EditText _commentTextField;


    /**
     * Order matters here: the content view must be set before any findViewById, and the markers
     * must be read before the LogDataFile constructor, which must run before viewLog uses
     * _logFiler.
     */
    @Override
    protected void onCreate(Bundle _savedInstanceState)
    { // let superclass do any instantiation

        super.onCreate(_savedInstanceState);
        logTrackingMessage("[ViewLog] [onCreate]");

        // The up arrow shown here is handled by onOptionsItemSelected, which toggles the drawer
        // instead of navigating up.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_view_log);
        // get the strings array from Res
        mDrawerMenuItems = getResources().getStringArray(R.array.view_log_drawer_array);
        // Gets the drawer list
        mDrawerListView = (ListView) findViewById(R.id.view_logs_drawer_list_view);
        // Gets the drawerlayout so we can set the shadow
        mDrawer = (DrawerLayout) findViewById(R.id.view_logs_drawer_layout);
        // Sets the shadow for the drawer so it pops out
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // set up the drawer's list view with items and click listener
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(mDrawerMenuItems));
        // The drawer items come from the view_log_drawer_array resource, in the order they appear
        // there.
        LoadRegistersNavDrawerAdapter adapter = new LoadRegistersNavDrawerAdapter(this, items);
        mDrawerListView.setAdapter(adapter);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The drawer closes on every click, before any action runs.
                mDrawer.closeDrawers();
                // Only the first item has an action of its own; clicks on any other position just
                // close the drawer and record the transaction below.
                if (position == 0)
                {
                    _screenTimeout.openScreenTimeoutDialog();
                }
                // Runs for every drawer click, including position 0.
                BranchManager.saveTransaction(Status.SETUP, "", "com.alrevel.mobilemeter.uhhlogviewer.ViewLog","com.alrevel.mobilemeter.uhhlogviewer.ViewLog", true);
            }
        });

        // The toggle is built without a toolbar and is synced in onPostCreate.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.drawer_open,
                R.string.drawer_close);
        // -------------------------------------
        // 1. Get the log file name from the static field

        mLogFileName = logFileName;
        // The application context is kept because the dialog and FileProvider calls below do not
        // need to hold on to the activity.
        _context = getApplicationContext();
        // The File is used only to split the path; for example "/data/logs/run1.csv" gives
        // directory "/data/logs" and name "run1.csv", and a bare name with no separator gives a
        // null directory.
        File logFile = new File(logFileName);

        // split the log file path into directory and file name
        String directoryPath = logFile.getParent();
        String fileName = logFile.getName();

        logHeaderMarker = getString(R.string.logHeaderMarker);
        logDataMarker = getString(R.string.logDataMarker);
        logCommentsMarker = getString(R.string.logCommentaMarker);

        _logFiler = new LogDataFile( directoryPath ,logHeaderMarker, logDataMarker, logCommentsMarker);

        // -------------------------------------
        // 2. Extract log header and all data from CSV file and store them in ArrayList<String[]> objects
        //    so the data can be manipulated
        viewLog(fileName);

        // The first item's click handler reads this field, so it has to exist before the user can
        // open the drawer.
        _screenTimeout = new ScreenTimeout(this, SCREENTIMEOUT_FILE_NAME);
        // check if chart is enabled.
        Button logChartsButton = (Button) findViewById(R.id.viewrawdatachart);
        // View.GONE removes the chart button from the layout entirely instead of leaving an empty
        // gap.
        if (isLogChartingOn)
        {
            logChartsButton.setVisibility(View.VISIBLE);
        }
        else
        {
            logChartsButton.setVisibility(View.GONE);
        }
    }


    /**
     * When using the ActionBarDrawerToggle, you must call it during onPostCreate() and onConfigurationChanged()...
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Called from both the menu key and the options menu; it opens the left drawer when closed and
     * closes it when open.
     */
    public void toggleDrawer()
    {
        if (mDrawer.isDrawerOpen(Gravity.LEFT))
        {
            mDrawer.closeDrawer(Gravity.LEFT);
        }
        else
        {
            mDrawer.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the menu key so the default menu handling does not run.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            toggleDrawer();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every action-bar item, including the home/up arrow, toggles the drawer; returning true
        // marks the item as handled.
        toggleDrawer();
        return true;
    }


    /**
     * Called from onCreate and again from onResume, and can run repeatedly because it first
     * removes every child of the summary layout; if the file cannot be read, nothing is rendered,
     * but the loading view is still removed at the end.
     */
    public void viewLog(String fileName)
    {

        logTrackingMessage("[ViewLog] [viewLog]");

        LinearLayout viewLogMainLayout = (LinearLayout) findViewById(R.id.viewLogLayout);
        viewLogMainLayout.removeAllViews();

        // Starts as true and is overwritten by openFile's result, or set to false when the file is
        // too large.
        boolean fileReadSuccess = true;

        try
        {
            // A false return, like the size exception, skips all rendering below.
            fileReadSuccess = _logFiler.openFile( fileName );
        }
        catch( FileSizeException e )
        {
            errorTracking("File size was too large. "+e.getMessage());
            showErrorDialog(_context.getString( R.string.error_large_file_size ), true);
            Log.e( TAG, "FileSize is too large!\nFileSize: " + e.getFileSize() );
            fileReadSuccess = false;
        }

        if( fileReadSuccess )
        {
            // The sections are fetched only after a successful open, so they reflect the file as
            // read just now.
            _headerSection = _logFiler.getHeaderLogSection();
            _commentSection = _logFiler.getCommentLogSection();
            _dataSection = _logFiler.getDataLogSection();


            // Get app resources reference to set background colors
            Resources resources = getApplicationContext().getResources();
            TextView appHeaderView = new TextView(this);

            // Heading for the summary, centred both ways, white 20sp text on the red resource
            // colour, full width.
            appHeaderView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            appHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            appHeaderView.setBackgroundColor( resources.getColor(R.color.velletia_red) );
            appHeaderView.setTextColor(Color.WHITE);
            appHeaderView.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            appHeaderView.setText(getResources().getString(R.string.log_appsetting_file_statistics));

            _commentFieldLayout = (LinearLayout) findViewById( R.id.viewlogeditcommentlayout );
            // instantiate the textfield
            _commentTextField = (EditText) findViewById( R.id.viewlogedittextfield );

            // Joins the comment rows into one string: cells within a row are appended with no
            // separator, rows are separated by a newline, and there is no trailing newline. For
            // example rows {"a","b"} and {"c"} give "ab\nc", and an empty section gives "".
            StringBuilder builder = new StringBuilder();

            if( _commentSection.isEmpty( ) )
                builder.append("");
            else
            {
                for( int i=0;i<_commentSection.size(); i++ )
                {
                    String[] line = _commentSection.get( i );
                    for( String column : line )
                        builder.append( column );

                    if( i != _commentSection.size() - 1 )
                        builder.append("\n");
                }
            }
            // add the _commentSection string to the text field
            _commentTextField.setText( builder );

            // add the button that shows or hides the comment field
            _openCommentButton = (Button) findViewById( R.id.viewlogcommentfieldbutton );
            // Each click toggles the comment area; when it is shown, the text is rebuilt from the
            // current _commentSection, which editComment may have updated, so any unsaved typing
            // in the field is replaced.
            _openCommentButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if( _commentFieldLayout.getVisibility() == View.VISIBLE )
                    {
                        _commentFieldLayout.setVisibility( View.GONE );
                    }
                    else
                    {
                        StringBuilder builder = new StringBuilder();

                        _commentFieldLayout.setVisibility( View.VISIBLE );
                        if( _commentSection.isEmpty( ) )
                        builder.append("");
                        else
                        {
                            for( int i=0;i < _commentSection.size(); i++ )
                            {
                                String[] line = _commentSection.get( i );
                                for( String column : line )
                                builder.append( column );
                                if( i != _commentSection.size() - 1 )
                                builder.append("\n");
                            }
                        }
                        // add the _commentSection string to the text field
                        _commentTextField.setText( builder );
                    }
                }
            } );

            // add the edit comment button
            _editCommentButton = (Button) findViewById( R.id.viewlogeditcommentbutton );
            // fileName is captured from viewLog's parameter, so the dialog always reopens the file
            // that was rendered.
            _editCommentButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    editComment( fileName );
                }
            } );
            // Added before any sensor lines so it stays at the top of the summary.
            viewLogMainLayout.addView( appHeaderView );

            // Add Data Lines
            if( _dataSection.size() > 1)
            {
                // Calculate sensors in data section
                // Use first data row as a reference for module count
                String[] headerRow = _dataSection.get(0);

                // Reached only when the data section has a header row plus at least one data row;
                // row 0 supplies column names, and values start at row 1.
                ArrayList<float[]> sensorTotals = new ArrayList<float[]>();
                // US locale with 2 to 5 fraction digits and grouping: 12.5 shows as "12.50",
                // 3.1234567 as "3.12346" and 1234.5 as "1,234.50".
                NumberFormat format = NumberFormat.getInstance( Locale.US );
                format.setMinimumFractionDigits(2);
                format.setMaximumFractionDigits(5);

                // The first two columns are not treated as sensors; a header of 6 cells gives 4
                // candidate columns at indices 2 to 5, and a header with fewer than 2 cells gives
                // a negative count, so the loop does not run.
                final int numOfCol = headerRow.length - 2;

                float[] sensorTotal = null;
                String unit = "";

                for( int i = 0; i < numOfCol; i++ )
                {

                    // i is an offset from column 2, so every data index below also adds 2.
                    final String column = headerRow[ i + 2 ];

                    if( // don't consider the non-sensor columns as a found sensor
                            !column.equals( SENSOR_SWITCH_RAW ) && !column.equals( SENSOR_SWITCH_DISPLAY ) && !column.equals( REGISTER_NAME ) && !column.equals( DIFFUSER_TYPE )
                            )
                    {
                        // add the column title to the layout
                        try
                        {
                            // Failures here are caught and logged so one bad title does not stop
                            // the other columns from rendering.
                            viewLogMainLayout.addView( addHeaderLine( column ) );
                        }
                        catch( Exception e )
                        {
                            errorTracking( " Issue with adding a new header line to the view. Sensor name: " + column + "Parent view: " + viewLogMainLayout.toString() + " " + e.getMessage() );
                            Log.w( TAG, "Error in addHeaderRow: " + e.toString() );
                        }

                        // Only the first data row decides whether a column has data; if its cell
                        // is empty the column shows just its title, even when later rows hold
                        // values.
                        if( !_dataSection.get(1)[ i + 2 ].equals( "" ) )
                        {
                            // Offset 1 skips the header row, so only value rows are summed.
                            sensorTotal = calculateSensor( _dataSection, 1, i + 2 );

                            // One entry is added for each sensor column, and empty columns get a
                            // zero-length array, so entries stay in the same order as the rendered
                            // sensor titles.
                            sensorTotals.add( sensorTotal );

                            Log.w( TAG, "calculations complete, rendering header + detail lines for Sensor" );
                            // using calculations determine how they need to be formatted for the app
                            float[] calcs = sensorTotal;
                            // get the parameter name and/or unit for the specified column
                            String value = getParameterFromArray( _headerSection, headerRow[ i + 2 ] );

                            unit = value;

                            Log.w( TAG, "calculations complete, rendering header line for Sensor" );

                            Log.w( TAG, "calculations complete, rendering detail lines for Sensor" );
                            // append anything that needs to be unit-specific to the layout
                            viewLogMainLayout.addView( addDetailLine( getString(R.string.log_appsetting_total_title), format.format(calcs[ 0 ]) + " " + unit ) );
                        }
                        else
                        {
                            // we still want to add a 0-length array for a column without data.
                            sensorTotals.add( new float[0] );
                        }

                    }

                }


            }
            else
            {
                // Shown when the data section holds only a header row or is empty.
                showErrorDialog(getResources().getString(R.string.error_log_blank), false);
            }
        }

        // Call function to remove Load View after every process is completed
        viewLogMainLayout.removeView(findViewById(R.id.loadView));


    }


    /**
     * Reads the file again so the dialog starts from the comment stored on disk rather than the
     * in-memory copy, and mirrors that text into the on-screen comment field; the dialog is built
     * and shown only when the read succeeds.
     */
    private void editComment( String logfileName )
    {
        logTrackingMessage( "[ViewLog] [editComment] - Log File Name: " + ( logfileName !=null ? logfileName : "NULL" ) );
        // A new EditText is created on each call because it becomes the content of a new dialog.
        final EditText textField = new EditText( this );
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );



        boolean fileReadSuccess = true;

        try
        {
        // Reuses the shared reader, so the sections it holds afterwards are the ones saveFile will
        // write.
        fileReadSuccess = _logFiler.openFile( logfileName );
        }
        catch( FileSizeException e )
        {
        errorTracking("File size was too large. "+e.getMessage());
        showErrorDialog(_context.getString( R.string.error_large_file_size ), false);
        Log.e( TAG, "FileSize is too large!\nFileSize: " + e.getFileSize() );
        fileReadSuccess = false;
        }

        if( fileReadSuccess )
        {
            _commentSection = _logFiler.getCommentLogSection();

            StringBuilder builder = new StringBuilder();

            if( _commentSection.isEmpty( ) )
                builder.append("");
                else
            {
                for( int i=0;i<_commentSection.size(); i++ )
                {
                    String[] line = _commentSection.get( i );
                    for( String column : line )
                    builder.append( column );

                    if( i != _commentSection.size() - 1 )
                    builder.append("\n");
                }
            }
            // add the _commentSection string to the text field
            _commentTextField.setText( builder );


            dialogBuilder.setTitle( getString( R.string.log_view_edit_dialog_title ) );
            dialogBuilder.setMessage( getString( R.string.log_view_edit_dialog_message ) );

            dialogBuilder.setView( textField );
            textField.setText( builder );
            // Height is set in pixels, not dp.
            textField.setHeight( 600 );
            // On OK the whole edited text, newlines included, becomes a single one-cell row, so an
            // earlier comment with rows {"a","b"} and {"c"} is saved as one row "ab\nc".
            dialogBuilder.setPositiveButton( "Ok", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    String _commentString = textField.getText().toString();

                    // The visible comment field is updated straight away so it matches what is
                    // being saved.
                    _commentTextField.setText( _commentString );

                    // store the edited comment as a single row of the comment section
                    ArrayList<String[]>tempCommentHolder = new ArrayList<String[]>();
                    tempCommentHolder.add( new String[]{_commentString} );

                    _logFiler.setCommentLogSection( tempCommentHolder );
                    // write the updated comment section to the file
                    _logFiler.saveFile();

                    // once updated, repopulate _commentSection field to reflect anything that has changed.
                    _commentSection = _logFiler.getCommentLogSection();
                }

            });
            // Cancel leaves the comment section as it was read, but still calls saveFile.
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Canceled.
                    _logFiler.saveFile();
                }
            });
        }



        // Display the dialog
        if( fileReadSuccess )
            dialogBuilder.show( );

    }

    // onClick binding for the "View Raw Data" button
    public void startRawDataIntent(View view)
    {

        // The raw data screen gets the path through its static field rather than an intent extra,
        // so the path is the current value of logFileName at click time.
        logTrackingMessage( "[ViewLog] [startRawDataIntent] - Log File Name: " + ( logFileName !=null ? logFileName : "NULL" ) );
        // hand the name of the selected log file to the raw data view
        String logName = logFileName;
        Intent intent = new Intent(this, ViewLogData.class);
        ViewLogData.mlogFileName = logName;
        startActivity(intent);
    }

    // onClick binding for the log chart button
    public void startLogChartIntent(View view)
    {

        // Unlike the raw-data handler, the chart receives the path as the "LogFileName" extra,
        // taken from the copy made in onCreate.
        logTrackingMessage( "[ViewLog] [startLogChartIntent] - Log File Name: " + ( logFileName !=null ? logFileName : "NULL" ) );
        // pass the log file name to the chart activity
        Intent intent = new Intent(this, LogChartActivity.class);
        intent.putExtra("LogFileName",mLogFileName);
        startActivity(intent);
    }


    // onClick binding for the configuration data button
    public void startConfigurationDataIntent(View view)
    {

        logTrackingMessage( "[ViewLog] [startConfigurationDataIntent]" );
        // No log path is passed to the configuration screen.
        Intent intent = new Intent(this, ConfigurationDisplayActivity.class);

        startActivity(intent);
    }


    // onClick binding for the "Share" button
    public void startShareDataIntent(View view)
    {

        logTrackingMessage( "[ViewLog] [startShareDataIntent] - Log File Name: " + ( logFileName !=null ? logFileName : "NULL" ) );
        // Shares the file at the current static path, not the copy made in onCreate.
        shareLog(new File(logFileName));
    }


    private void shareLog(File file)
    {
        logTrackingMessage( "[ViewLog] [shareLog] - Log File Name: " + ( logFileName !=null ? logFileName : "NULL" ) );

        try
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            // The MIME type limits the chooser to apps that accept CSV content.
            shareIntent.setType("text/csv");
            shareIntent.putExtra(Intent.EXTRA_EMAIL, "");
            // The subject is the current epoch time in milliseconds, a space, then the file name.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, System.currentTimeMillis() + " "+ file.getName() );
            shareIntent.putExtra(Intent.EXTRA_TEXT, "");
            // The authority must match a FileProvider declared for this app, and its configured
            // paths must cover the file, for a content URI to be produced.
            Uri attachmentUri = FileProvider.getUriForFile(_context, "com.alrevel.airflowhood.provider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            // startActivity throws ActivityNotFoundException when no installed app handles this
            // send intent, which leads to the toast below.
            startActivity( shareIntent );
        }
        catch ( ActivityNotFoundException ex )
        {
            errorTracking("Issue starting shareLog activity. "+ex.getMessage());
            Toast.makeText(this, getString(R.string.error_noapps ), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Builds a full-width title view with white text on the red colour and returns it without
     * attaching it; the caller adds it to the layout. Text size uses dip, so unlike the sp heading
     * it does not follow the user's font scale.
     */
    public TextView addHeaderLine(String columnTitle)
    {
        logTrackingMessage( "[ViewLog] [addHeaderLine] - Log File Name: " + ( columnTitle !=null ? columnTitle : "NULL" ) );
        // Create a TextView and add it to the LinearLayout
        TextView errorCreationView = new TextView(this);
        // Get the textview_reference and set background color
        errorCreationView.setBackgroundColor( getApplicationContext().getResources().getColor(R.color.velletia_red) );
        // Get the textview_reference and set text color
        errorCreationView.setTextColor(Color.WHITE);
        errorCreationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,23);
        errorCreationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        errorCreationView.setText(columnTitle);
        return errorCreationView;
    }

    /**
     * Returns an unattached full-width view that joins the label and the value with one space, so
     * label "L" and value "V" show "L V". Padding is given in pixels.
     */
    public TextView addDetailLine(String sensorTitle, String sensorTotal)
    {
        logTrackingMessage( "[ViewLog] [addDetailLine] - Label: " + ( sensorTitle !=null ? sensorTitle : "NULL" ) + " - Value: " + ( sensorTotal !=null ? sensorTotal : "NULL" ) );
        // Create a TextView and add it to the LinearLayout
        TextView errorCreationView = new TextView(this);
        // Get the textview_reference and set background color
        errorCreationView.setBackgroundColor(Color.DKGRAY);
        // Get the textview_reference and set text color
        errorCreationView.setTextColor(Color.WHITE);
        errorCreationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,23);
        errorCreationView.setPadding(5,10,5,5);
        errorCreationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        errorCreationView.setText(String.format("%s %s", sensorTitle, sensorTotal));
        return errorCreationView;
    }

    /**
     * Scans every header row and returns the second cell of the last row whose first cell equals
     * paramName, or "" when none match or the section is empty; rows with no cells are skipped.
     * For example rows {"A","x"} and {"A","y"} give "y".
     */
    public String getParameterFromArray( ArrayList<String[]> headerSection, String paramName )
    {
        logTrackingMessage( "[ViewLog] [addDetailLine] - Parameter Name: " + ( paramName !=null ? paramName : "NULL" ) );
        String units = "";

        if( headerSection.size() > 0 )
        {
            for( String[] line : headerSection )
            {
                if( line.length == 0 )
                {
                    continue;
                }
                if( paramName.equals( line[0] ) )
                {
                    units = line[1];
                }
            }
        }
        return units;
    }


    /**
     * Sums one column as floats from row offset to the end and returns the sum in a one-element
     * array.
     */
    public float[] calculateSensor(ArrayList<String[]> dataSection, int offset, int sensorIndex)
    {
        // A cell that does not parse, including "", is logged and skipped; a row that is missing,
        // too short or has a null cell throws, and the outer catch logs and skips that row. For
        // example cells "1.5", "" and "2" give 3.5.
        logTrackingMessage( "[ViewLog] [addDetailLine] - Offset: " + String.valueOf(offset) + " - Column: " + String.valueOf(sensorIndex) );
        // nest the math calculations so we can set them when completed
        float[] results = new float[1];
        // Float accumulation, so long columns or large values can lose precision in the total.
        float total = 0;
        String[] dataRow;

        for(int rowIndex = offset; rowIndex < dataSection.size(); rowIndex++)
        {
            // if row is null, or if row length is shorter than expected,
            // skip this row and continue to next row
            try
            {
                dataRow = dataSection.get(rowIndex);
                try
                {
                    total += Float.parseFloat(dataRow[sensorIndex]);
                }
                catch(NumberFormatException e)
                {
                    errorTracking( "There was an issue parsing the data in the row. "+e.getMessage() );
                }

            }
            catch(Exception e)
            {
                errorTracking("Error occurred during logparse for column " + Integer.toString(sensorIndex) + " , error = " + e.getMessage());
                Log.w(TAG, "Error occurred during logparse for column " + Integer.toString(sensorIndex) + " , error = " + e.getMessage());
            } // current row contains empty or not enough information, move on
        }

        results[0] = total;

        return results;
    }

    @Override
    public Intent getSupportParentActivityIntent()
    {

        logTrackingMessage( "[ViewLog] [getSupportParentActivityIntent]" );
        return new Intent( this, getIntent().getClass() );
    }

    /**
     * While the drawer is open, Back only closes it; otherwise the activity is finished and the
     * reader's temporary files are deleted.
     */
    @Override
    public void onBackPressed()
    {

        logTrackingMessage( "[ViewLog] [onBackPressed]" );
        // If the drawer is open back will close it
        if( mDrawer.isDrawerOpen( Gravity.START ) )
        {
            mDrawer.closeDrawer( Gravity.START );
        }
        else
        {
            super.onBackPressed();

            // clean up the temporary files left by the log filer
            _logFiler.deleteResidualTempFiles();
            finish();
        }

    }


    @Override
    public void onResume()
    {
        // Builds a new reader and renders the log again, so changes to logFileName or to the file
        // on disk show when returning to this screen. On first launch this follows onCreate, so
        // the file is read and rendered a second time.
        super.onResume();

        logTrackingMessage( "[ViewLog] [onResume] - Log File Name: " + ( logFileName !=null ? logFileName : "NULL" ) );
        File logFile = new File(logFileName);
        // split the log file path into directory and file name
        String directoryPath = logFile.getParent();
        String fileName = logFile.getName();

        _logFiler = new LogDataFile( directoryPath ,logHeaderMarker, logDataMarker, logCommentsMarker);

        viewLog(fileName);
    }


    @Override
    public void onPause()
    {

        super.onPause();
        logTrackingMessage( "[ViewLog] [onPause]" );
        // Temporary files are cleared on every pause, and onResume then creates a new reader
        // before reading again.
        _logFiler.deleteResidualTempFiles();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment
    {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // false keeps the inflated view detached because the fragment framework attaches it to
            // the container itself.
            View rootView = inflater.inflate(R.layout.fragment_view_log, container,
                    false);
            return rootView;
        }
    }
}
