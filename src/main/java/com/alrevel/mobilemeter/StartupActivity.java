/*
 * Entry activity that installs a crash handler, makes sure the listed runtime permissions are
 * granted, then sets up the connection log and hands off to MainActivity. onCreate saves the
 * existing default uncaught-exception handler before installing a TopExceptionHandler, and
 * onDestroy puts it back. requestForStorage either asks for the permissions, whose answer arrives
 * in onRequestPermissionsResult, or goes straight to startApplication; a denial finishes the
 * activity instead. startApplication creates the log file, registers it with the application
 * object, writes a timestamped header and starts MainActivity and ApplicationRunningService.
 */
package com.alrevel.mobilemeter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.alrevel.airflowhood.R;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.uhhinterface.Probe;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Initial Activity launched when the application starts
 */
public class StartupActivity extends VelletiaActivity {
	/**
	 * Request code checked in onRequestPermissionsResult, so only the answer to this request can
	 * start the app.
	 */
	private static final int PERMISSIONS_ALL = 1233;
	private LogDataFile mLogFiler;
	/**
	 * Default handler that was in place before onCreate, put back in onDestroy.
	 */
	private Thread.UncaughtExceptionHandler mPreviousHandler;
	private TopExceptionHandler mExceptionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup handler for uncaught exceptions.
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        mExceptionHandler = new TopExceptionHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);

        setContentView(R.layout.activity_startup);
        requestForStorage();
    }

    @Override
    protected void onDestroy() {
        // Restores only if our handler is still the default, so a handler installed later by other
        // code is not replaced.
        if (Thread.getDefaultUncaughtExceptionHandler() == mExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
        }
        super.onDestroy();
    }

    /**
     * Request for file permissions
     */
    public void requestForStorage() {
    	VelletiaActivity.logTrackingMessage("[StartupActivity] [requestForStorage]");
        String[] PERMISSIONS = {
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSIONS_ALL);
        } else {
            startApplication();
        }
    }
    
    /**
     * Check to see if these permissions have been granted
     */
    private boolean hasPermissions(Context context, String... permissions) {
    	VelletiaActivity.logTrackingMessage("[StartupActivity] [hasPermissions]");
        // Below Android M permissions are granted at install, so the loop is skipped and true is
        // returned; a null context or null array also yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    	VelletiaActivity.logTrackingMessage("[StartupActivity] [onRequestPermissionsResult]");
        switch (requestCode) {
            case PERMISSIONS_ALL: {
                boolean granted = true;
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the first negative
                // result stops the loop with granted false; an empty result array leaves granted
                // true.
                for (int res : grantResults) {
                    granted = res >= 0;
                    if (!granted) break;
                }
                if (granted) {
                    startApplication();
                } else {
                    finish();
                }
                return;
            }
        }
    }
    
    private void startApplication() {
    	VelletiaActivity.logTrackingMessage("[StartupActivity] [startApplication]");
    	// The static flag can outlive an earlier run in the same process, so it is cleared before
    	// MainActivity starts.
    	if (MainActivity.getHasInitializedUnits()) {
    		Log.i("MAIN_ACTIVITY", "Setting mHasInitializedUnits to FALSE because of persistence between instances of the application on startup.");
    		MainActivity.setHasInitializedUnits(false);
    	}
        
        MobileMeterApplication app = (MobileMeterApplication) getApplication();
    	String logHeaderMarker = getString(R.string.logHeaderMarker);
        String logDataMarker = getString(R.string.logDataMarker);
        String logCommentaMarker = getString(R.string.logCommentaMarker);        
        String connectionLogFilePath = VelletiaFileUtils.CONNECTION_LOG_FOLDER.getPath();
        
		// create a connection log file the log file is formatted using text.
        mLogFiler = new LogDataFile(connectionLogFilePath, logHeaderMarker, logDataMarker, logCommentaMarker);
        
		Date date = new Date();
		String CONNECTION_LOG_FILE_NAME = "connection_log.txt";
		String sFileName = CONNECTION_LOG_FILE_NAME.replaceAll(":", ".");
		
		// Create the connection log file.
		mLogFiler.createFile(sFileName);
		// The file is created, then registered with the application, before the header is written
		// through the application below.
		app.setLogger(mLogFiler);
		
		// Write header to the connection log file.
		Calendar cal = Calendar.getInstance();
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        // Format is day-month-year with 24-hour time; the two leading newlines separate this
        // header from earlier text in the log.
        String connectionLogHeader = "\n\nNEW LOG: " + fmt.format(cal.getTime()) + "\n";
        app.writeToConnectionLog(connectionLogHeader);
        app.setPreviousConnectionState(Probe.ConnectionState.DISCONNECTED);

        //get branch instance
        BranchManager.getInstance();

        // Start your application.
        Intent heartBeatIntent = new Intent(this, MainActivity.class);
        // MainActivity and the background service start only after the logger and its header are
        // in place.
        startActivity(heartBeatIntent);
        startService(new Intent(getBaseContext(), ApplicationRunningService.class));
    }
    
}
