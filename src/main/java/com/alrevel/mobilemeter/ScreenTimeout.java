package com.alrevel.mobilemeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import com.alrevel.airflowhood.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Class to maintain screen timeout.
 * 
 */
public class ScreenTimeout {
    
    /**
     * Static, so every instance shares this flag and the last updateFlags call on any instance
     * sets it.
     */
    private static boolean _isScreenTimeoutOn;
    /**
     * Default value, which is what gets written when the setup file does not exist yet.
     */
    private String _screenTimeoutString = "Off";

    private final VelletiaActivity _activity;
    private final Window _window;
    private String _timeoutFileName;
    
    /**
     * Constructs the screen timeout.
     * 
     * @param activity activity that gives access to the features
     */
    public ScreenTimeout(Activity activity, String timeoutFileName) {
        VelletiaActivity.logTrackingMessage("[ScreenTimeout] [ScreenTimeout]");
    	this._activity = (VelletiaActivity) activity;
        this._window = _activity.getWindow();
        _timeoutFileName = timeoutFileName;
        
        // When the file is missing, this read call instead creates the file with the current
        // value.
        readWriteScreenTimeoutFile(false, _timeoutFileName); // Initialize screen timeout with data from setup file
        updateFlags();
    }

    /**
     * Show the alert dialog for selecting an interval.
     */
    public void openScreenTimeoutDialog() {
    	VelletiaActivity.logTrackingMessage("[ScreenTimeout] [openScreenTimeoutDialog]");
        AlertDialog.Builder dialogalert = new AlertDialog.Builder(this._activity);
        dialogalert.setTitle(_activity.getString(R.string.settings_screen_timeout_dialog_title));

        String initTimeoutInterval;
        if (_isScreenTimeoutOn) {
            initTimeoutInterval = _activity.getString(R.string.on);
        } else {
            initTimeoutInterval = _activity.getString(R.string.off);
        }
        String[] onOff = this._activity.getResources().getStringArray(R.array.on_off);
        // indexOf gives -1 when the current label is not in the on_off array, which leaves no item
        // checked.
        int index = Arrays.asList(onOff).indexOf(initTimeoutInterval);
        dialogalert.setSingleChoiceItems(R.array.on_off, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The choice is applied and saved as soon as an item is tapped. OK only shows a
                // confirmation, and dismissing the dialog does not undo the choice.
                _screenTimeoutString = Arrays.asList(_activity.getResources().getStringArray(R.array.on_off)).get(which);
                VelletiaActivity.logTrackingMessage("[ScreenTimeout] [openScreenTimeoutDialog] [Settings Dialog] - Selected: " + (_screenTimeoutString != null ? _screenTimeoutString : "NULL"));
                updateFlags();
                readWriteScreenTimeoutFile(true, _timeoutFileName);
            }
        });
        dialogalert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                VelletiaActivity.logTrackingMessage("[ScreenTimeout] [openScreenTimeoutDialog] [Settings Dialog] - Selected OK");
                String setMessage = _activity.getString(R.string.settings_screen_timeout_dialog_title);
                String displayText;
                if (_isScreenTimeoutOn) {
                	displayText = _activity.getString(R.string.settings_screen_timeout_on_set_message);
                } else {
                	displayText = _activity.getString(R.string.settings_screen_timeout_off_set_message);
                }
                _activity.showDialog(setMessage, displayText, false);
            }
        });
        AlertDialog selectTime = dialogalert.create();
        selectTime.show();
    }

    /**
     * Read or write screen timeout to a file.
     * 
     * @param shouldWrite boolean value to indicate whether file should be written or not
     */
    private void readWriteScreenTimeoutFile(boolean shouldWrite, String fileName) {
    	VelletiaActivity.logTrackingMessage("[ScreenTimeout] [readWriteScreenTimeoutFile] - Should Write To File: " + shouldWrite
                + " File Name: " + (fileName != null ? fileName : "NULL"));
        // Check if the screen timeout file exists and if the boolean is set to read the file, else we are going to create a file
    	if (this._activity.getFileStreamPath(fileName).exists() && !shouldWrite) {
    		FileInputStream in = null;
    		try
    		{
	    		in = this._activity.openFileInput(fileName);
	
	        	// Cleared only after the open succeeds, so a missing file keeps the previous value
	        	// and a failure mid-read leaves it empty. The bytes are decoded together with the
	        	// default charset, the same one used when writing.
	        	_screenTimeoutString = "";
	        	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	        	int carryForward;
	        	while((carryForward = in.read()) != -1) {
	                bytes.write(carryForward);
	            }
	        	_screenTimeoutString = bytes.toString();
    		} catch (FileNotFoundException fnf) {
    		    VelletiaActivity.errorTracking("Could not find screen timeout file: " + fileName);
                fnf.printStackTrace();
            } catch (IOException ioe) {
            	VelletiaActivity.errorTracking("Issues with opening screen timeout file: " + fileName);
                ioe.printStackTrace();
            } finally {
                try {
                    if (in != null)
                        in.close();
                }catch (IOException e) {
            		VelletiaActivity.errorTracking("There was an issue trying to close the input stream. " + e.getMessage());
                    e.printStackTrace();
                }
            }
    	} else {
    		FileOutputStream out = null;
    		try {
	    		// MODE_PRIVATE replaces any earlier content instead of appending.
	    		out = this._activity.openFileOutput(fileName, this._activity.MODE_PRIVATE);
	    		out.write(this._screenTimeoutString.getBytes());
    		} catch (FileNotFoundException fnf) {
    		    VelletiaActivity.errorTracking("Could not find screen timeout file: " + fileName);
                fnf.printStackTrace();
            } catch (IOException ioe) {
            	VelletiaActivity.errorTracking("Issues with opening screen timeout file: " + fileName);
                ioe.printStackTrace();
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                	VelletiaActivity.errorTracking("There was an issue closing the output stream. " + e.getMessage());
                    e.printStackTrace();
                }
            }
    	}
    }

    /**
     * Read the screen timeout on if it's on and read the screen timeout off if it's off.
     * 
     */
    public void resetScreenTimeout() {
    	VelletiaActivity.logTrackingMessage("[ScreenTimeout] [resetScreenTimeout]");
        // Rereads the stored choice and reapplies the window flag.
        readWriteScreenTimeoutFile(false, _timeoutFileName);
        updateFlags();
    }

    /**
     * Indicate whether the screen timeout is on or off.
     * 
     */
    private void updateFlags() {
    	VelletiaActivity.logTrackingMessage("[ScreenTimeout] [updateFlags]");
        // Matches the stored text against the localized on string, ignoring case and surrounding
        // whitespace. Anything else counts as off.
        _isScreenTimeoutOn = _screenTimeoutString.trim().equalsIgnoreCase(_activity.getString(R.string.on));
        // Timeout on lets the screen sleep by clearing FLAG_KEEP_SCREEN_ON. Off keeps the screen
        // awake.
        if(_isScreenTimeoutOn) {
            _window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            _window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
}
