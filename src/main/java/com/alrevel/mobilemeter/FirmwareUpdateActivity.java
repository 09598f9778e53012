/*
 * Walks the user through replacing a probe's firmware with an image bundled in the app's assets.
 * The update button asks for confirmation, and then updateFirmware copies the asset to a temporary
 * external folder, records the file length and asks the adapter to start the image loader with
 * that file path. Progress and outcome arrive through onImageLoadingStatus, which drives the
 * progress bar, spinner, buttons and error dialogs from the reported state and error strings.
 * onInfoChange and the WiFi Direct connectivity callback react to the probe rebooting or the
 * preferred device dropping. The flags mUpdateStarted and mIsRebooting gate most of these
 * reactions, and listeners are added in onResume and removed in onPause, which also deletes the
 * temporary folder.
 */
package com.alrevel.mobilemeter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevel.airflowhood.R;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.util.FirmwareUpdateUtil;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;
import com.alrevel.uhhservice.UHHDevice;
import com.alrevel.uhhservice.UHHWirelessListener;
import com.alrevel.uhhservice.UHHWirelessManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FirmwareUpdateActivity extends VelletiaActivity implements UHHAdapter.APIListener,
        Probe.ProbeListener, UHHWirelessListener {

    /**
     * Intent extra key under which the caller passes the probe handle; onCreate looks the probe up
     * by this value and calls finish if it is null or empty.
     */
    public final static String PASSED_PROBE_KEY = "PassedProbeKey";

    private final static String TAG = "VersionError";

    private Probe mProbe;
    private UHHAdapter mUHHAdapter;
    private ProgressBar mProgress;
    private ProgressBar mProgressSpinner;
    private TextView mProgressText;
    private TextView mUpdateStatus;
    private Button mUpdateBtn;
    private Button mCancelBtn;
    private Button mDoneBtn;

    /**
     * Captured once in onCreate; its name suffix is compared with disconnecting devices, and its
     * probe's update-available flag is cleared after a finished update.
     */
    private WiFiDirectDevice mPreferredWiFiDevice;

    /**
     * True from the moment the image loader is started until stopUpdate runs; progress drawing,
     * the cancel and up buttons and the connectivity handling all check it.
     */
    private boolean mUpdateStarted = false;
    /**
     * Byte length of the copied firmware file, used as the progress maximum and shown as the
     * denominator of the progress text.
     */
    private long mFileLength;
    /**
     * Set when the loader reports REBOOTING and cleared after the COMPLETE check; while set, back
     * presses are ignored and a TIMEOUT is handled as a failure after reboot.
     */
    private boolean mIsRebooting = false;




    /**
     * Deletes the temp folder.
     * This is called in onPause() and in copyFromAssetsToExternal
     */
    public static void deleteTempFolder(){
        //Delete temp folder if it exists
        File tempFolder = new File(VelletiaFileUtils.TEMP_EXTERN_FIRMWARE_FOLDER_PATH);
        // Only an existing folder is walked, so calling this with nothing copied is harmless.
        if(tempFolder.exists()){
            deleteTempFile(tempFolder);
        }
    }

    /**
     * Depth-first: for a directory, each child from listFiles is deleted before the directory
     * itself, because File.delete does not remove a non-empty directory; the result of delete is
     * not checked.
     */
    private static void deleteTempFile(File file){
        //recursively delete
        if(file.isDirectory()){
            File[] files = file.listFiles();
            for(File f : files){
                deleteTempFile(f);
            }
        }

        file.delete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_firmware_update);

        // The up arrow is handled in onOptionsItemSelected, which stops a running update before
        // going back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUHHAdapter = UHHAdapter.getInstance();

        // Query mode is switched off while this screen is in front; onResume switches it off again
        // and onPause switches it back on.
        setProbeQueryMode(false);

        // grab probe reference
        String probeKey = getIntent().getStringExtra(PASSED_PROBE_KEY);
        if(probeKey == null || probeKey.equals(""))
            finish();

        // Read before the probe lookup and never refreshed, so later name comparisons use the
        // device preferred at creation time.
        mPreferredWiFiDevice = mUHHAdapter.getPreferredWiFiDirectDevice();
        mProbe = UHHAdapter.getInstance().getProbe(probeKey);
        if (mProbe == null)
            finish();

        mProgress = (ProgressBar) findViewById(R.id.firmware_update_progress);
        mProgressSpinner = (ProgressBar) findViewById(R.id.firmware_update_progress_spinner);
        mUpdateBtn = (Button) findViewById(R.id.firmware_update_btn);
        mCancelBtn = (Button) findViewById(R.id.firmware_cancel_btn);
        mDoneBtn = (Button) findViewById(R.id.firmware_done_btn);
        mUpdateStatus = (TextView) findViewById(R.id.firmware_update_status);
        mProgressText = (TextView) findViewById(R.id.firmware_update_progress_text);
        //Hide spinner at beginning
        mProgressSpinner.setVisibility(View.GONE);
        //Update button asks the user for permission before updating
        mUpdateBtn.setOnClickListener(new UpdateBtnOnclickListener(this, mProbe));
        // Cancel stops a running update but only closes the screen when no update is running.
        mCancelBtn.setOnClickListener(new CancelBtnOnclickListener());
        // The Done button appears only after a successful update or a timeout after reboot.
        mDoneBtn.setVisibility(View.GONE);
        mUpdateBtn.setVisibility(View.VISIBLE);
        mUpdateBtn.setEnabled(false);
        mCancelBtn.setVisibility(View.VISIBLE);
        mUpdateBtn.setEnabled(true);
    }

    /**
     * Branches on mUpdateStarted, so the same button means "abort the loader" during an update and
     * "leave" before one.
     */
    private class CancelBtnOnclickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(mUpdateStarted){
                stopUpdate(mProbe.getHandle());
            }else{
                finish();
            }
        }
    }

    /**
     * Adds this activity to the adapter and, if a probe was found, to that probe; called from
     * onResume and from updateFirmware once the file copy ends.
     */
    private void registerListeners() {
            mUHHAdapter.addListener(this);
            if (mProbe != null)
                mProbe.addListener(this);
    }

    private void unregisterListeners() {
        mUHHAdapter.removeListener(this);
        if (mProbe != null)
            mProbe.removeListener(this);
    }

    @Override
    public void onBluetoothDeviceConnectivityChange(boolean b, String s) {

    }

    @Override
    public void onBindingStatusChange(boolean b) {}


    @Override
    public void onUHHWirlessStatusChange(UHHWirelessManager.UHHWirelessStatus command, UHHDevice uhhDevice){
        // Shows the device name and new wireless status as a long toast.
        Toast.makeText(this, "Device: " + uhhDevice.name + "State: " + command.toString(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUHHWirelessEvent(UHHWirelessManager.UHHWirelessEvent eventType, UHHDevice uhhDevice) {
    }


    /**
     * Draws nothing unless an update is running. Example: progress 2048 with mFileLength 65536
     * sets the bar to 2048 of 65536 and the text to "2048 / 65536".
     */
    private void updateProgress(int progress, long max){
        if(mUpdateStarted){
            mProgress.setProgress(progress);
            mProgress.setMax((int) max);
            String progressStatus = String.valueOf(progress) + " / " + mFileLength;
            mProgressText.setText(progressStatus);
        }
    }

    /**
     * Resets the bar to zero before clearing mUpdateStarted, because updateProgress draws only
     * while that flag is set; then asks the adapter to stop the loader for the probe found by the
     * handle.
     */
    private void stopUpdate(String handle){
        if(mUpdateStarted){
            updateProgress(0, 0L);
            Probe probe = UHHAdapter.getInstance().getProbe(handle);
            mUpdateStarted = false;
            mUHHAdapter.stopImageLoader(probe.getHandle());
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        // The copied firmware file is removed each time the screen leaves the foreground.
        deleteTempFolder();

        unregisterListeners();
        setProbeQueryMode(true);
        setProbeQueryMode(true);
        // The probe's own querying mode is turned back on, matching the switch-off in onResume.
        mProbe.setQueryingMode(true);
    }

    @Override
    public void onResume(){
        super.onResume();

        registerListeners();
        setProbeQueryMode(false);
        mProbe.setQueryingMode(false);
    }

    @Override
    public void onBackPressed() {
        //Do not back out when the device it rebooting
        if(!mIsRebooting){
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                // Stops a running update first, then takes the same path as the back key, which is
                // ignored during a reboot.
                if(mUpdateStarted){
                    stopUpdate(mProbe.getHandle());
                }
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onProbeFound(Probe probe){

    }

    public void onDataChange(Sensor sensor) {

    }

    public void onUnsolicitedEvent(Probe probe, String messageType, String messageBody) {

    }

    public boolean addUHHDeviceListener(UHHDevice device) {
        return  false;
    }

    public boolean removeUHHDeviceListener(UHHDevice device) {
        return false;
    }

    @Override
    public void onZeroResponse(Probe probe, boolean b) {

    }

    @Override
    public void onTimeout(Probe probe) {

    }

    // WiFi Direct callbacks
    @Override
    public void onWiFiStateEvent(boolean enabled) {
    }

    @Override
    public void onWiFiDirectDeviceFound(String deviceName, String deviceAddress, String deviceHandle) {
    }

    @Override
    public void onWiFiDirectDeviceConnectivityChange(boolean connected, String deviceName) {
        // Names prefixed SERIAL- or WIFIBRIDGE- are compared by the text between the first and
        // second hyphen. Example: a disconnect of "SERIAL-1234" while the preferred device is
        // "WIFIBRIDGE-1234" yields "1234" on both sides and stops the update, but only before the
        // reboot phase.
        if(!deviceName.equals("") && (deviceName.startsWith("SERIAL-") || deviceName.startsWith("WIFIBRIDGE-"))){
            Log.i(TAG, "[FirmwareUpdateActivity][onWiFiDirectDeviceConnectivityChange] The device is a SAH");
            if(mUpdateStarted && !mIsRebooting){
                Log.i(TAG, "[FirmwareUpdateActivity][onWiFiDirectDeviceConnectivityChange] IS updating and is NOT rebooting.");
                String deviceHandle = deviceName.split("-")[1];
                String prefDeviceHandle = mPreferredWiFiDevice.getWiFiDeviceName().split("-")[1];
                Log.i(TAG, "[FirmwareUpdateActivity][onWiFiDirectDeviceConnectivityChange] device handle: " + deviceHandle +
                    " pref device Handle: " + prefDeviceHandle + " Is connected: " + connected);
                if(!connected){ //not connected
                    if(deviceHandle.equals(prefDeviceHandle)){
                        Log.i(TAG, "[FirmwareUpdateActivity][onWiFiDirectDeviceConnectivityChange] STOPPING UPDATE");
                        stopUpdate(mPreferredWiFiDevice.getWiFiDeviceProbe().getHandle());
                    }
                }
            }
        }else if(!deviceName.equals("")){
            if(!mUpdateStarted){ //connected, not updating
                if(connected){
                    Log.i(TAG, "[FirmwareUpdateActivity][onWiFiDirectDeviceConnectivityChange] Not updating but reconnected");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mUpdateBtn.setEnabled(true);
                            mProgressSpinner.setVisibility(View.GONE);
                            mUpdateStatus.setText(FirmwareUpdateUtil.FirmwareUpdateStates.NONE.toString());
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBluetoothStateEvent(boolean enabled) {
    }

    @Override
    public void onRegister() {
    }

    /**
     * Response to calls from UHHAdapter. Display the progress status for the firmware update.
     * @param updateState Maps to enum {@link com.alrevel.mobilemeter.util.FirmwareUpdateUtil.FirmwareUpdateStates}
     * @param progress Progress count
     * @param imageLoaderState Maps to enum {@link com.alrevel.mobilemeter.util.FirmwareUpdateUtil.ImageLoaderErrorType}
     */
    @Override
    public void onImageLoadingStatus(Probe probe, String updateState, int progress, String imageLoaderState, int error) {

        // Enum.valueOf throws IllegalArgumentException for a string that is not a constant name,
        // so the state string must match FirmwareUpdateStates exactly.
        FirmwareUpdateUtil.FirmwareUpdateStates state = FirmwareUpdateUtil.FirmwareUpdateStates.valueOf(updateState);

        switch(state){
            case NONE:
                updateProgress(progress, mFileLength);
                break;
            case INITIALIZING:
                updateProgress(progress, mFileLength);
                break;
            case RUNNING:
                updateProgress(progress, mFileLength);
                break;
            // The spinner shows only during an active update, and the bar still advances.
            case VERIFYING:
                if(mUpdateStarted){
                    mProgressSpinner.setVisibility(View.VISIBLE);
                }
                updateProgress(progress, mFileLength);
                break;
            // Marks the reboot phase, hides the up arrow and disables cancel; from now on
            // onInfoChange answers the loader once the probe is back.
            case REBOOTING:
                if(mUpdateStarted){
                    mIsRebooting = true;
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    mProgressSpinner.setVisibility(View.VISIBLE);
                    mCancelBtn.setEnabled(false);
                }
                break;
            // Waits one second before checking whether the rebooted probe is present and
            // initialized. The waits are posted, since this callback runs on the UI thread.
            case COMPLETE:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "[FirmwareUpdateActivity][onImageLoadingStatus] COMPLETE callback");

                        //Device has finished re-booting
                        //Is probe alive ??
                        if(probe.isPresent() && probe.isInitialized()){
                            // A result of zero or more counts as updated; a negative result leaves
                            // the update controls as they are, but the reboot flag and up arrow
                            // are still restored below.
                            int isUpdated = FirmwareUpdateUtil.isNewFWVersion(FirmwareUpdateActivity.this, probe);
                            Log.i(TAG, "[FirmwareUpdateActivity][onImageLoadingStatus] isUpdated: " + isUpdated);
                            if(isUpdated >= 0){
                                //Updated, hide update
                                mUpdateBtn.setVisibility(View.GONE);
                                mCancelBtn.setVisibility(View.GONE);
                                mDoneBtn.setVisibility(View.VISIBLE);
                                mDoneBtn.setOnClickListener(new DoneBtnOnclickListener());
                                mPreferredWiFiDevice.getWiFiDeviceProbe().setUpdateAvailable(false);
                                mProgressSpinner.setVisibility(View.GONE);
                                // Called after the controls are switched, so the progress bar
                                // resets to zero and the loader is told to stop.
                                stopUpdate(probe.getHandle());
                            }

                            mIsRebooting = false;
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        }else{//Probe is not there??
                            // A probe that is not yet present and initialized is released and
                            // owned again two seconds later.
                            probe.release();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    probe.own();
                                }
                            }, 2000);
                        }
                    }
                }, 1000);
                break;
            // A negative version check marks the probe updatable and enables the button; otherwise
            // the button follows the probe's update-available flag.
            case CANCELLED:
                //Check to see if the probe is still updateable
                int newVersionCheck = FirmwareUpdateUtil.isNewFWVersion(this, probe);
                if(newVersionCheck < 0){
                    probe.setUpdateAvailable(true);
                    mUpdateBtn.setEnabled(true);
                }else if(probe.getUpdateAvailable()){
                    mUpdateBtn.setEnabled(true);
                }else{
                    mUpdateBtn.setEnabled(false);
                }
                mProgressSpinner.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // Handled independently of the state switch above, so one callback can both update
        // progress and raise an error dialog; the error string must also match an
        // ImageLoaderErrorType name.
        FirmwareUpdateUtil.ImageLoaderErrorType imageLoaderErrorType = FirmwareUpdateUtil.ImageLoaderErrorType.valueOf(imageLoaderState);
        switch(imageLoaderErrorType){
            case UNKNOWN:
                alertUser(getString(R.string.firmware_update_unknown_error_title), getString(R.string.firmware_update_unknown_error_message));
                break;
            case FILEOPEN:
                alertUser(getString(R.string.firmware_update_file_open_error_title), getString(R.string.firmware_update_file_open_error_message));
                break;
            case WRITE:
                alertUser(getString(R.string.firmware_update_file_write_error_title), getString(R.string.firmware_update_file_write_error_message));
                break;
            case READ:
                alertUser(getString(R.string.firmware_update_file_read_error_title), getString(R.string.firmware_update_file_read_error_message));
                break;
            case HASH:
                alertUser(getString(R.string.firmware_update_version_mismatch_error_title), getString(R.string.firmware_update_version_mismatch_error_message));
                break;
            // Acts only during an update. After the reboot a timeout ends the flow with the Done
            // button and clears update availability; before the reboot it only shows a dialog and
            // the update keeps running.
            case TIMEOUT:
                //update finished and timed out
                if(mUpdateStarted){
                    if(mIsRebooting){
                        alertUser(getString(R.string.firmware_update_timeout_error_title), getString(R.string.firmware_update_timeout_error_message));
                        //Should hide the update button upon failure
                        mUpdateBtn.setVisibility(View.GONE);
                        mCancelBtn.setVisibility(View.GONE);
                        mDoneBtn.setVisibility(View.VISIBLE);
                        mDoneBtn.setOnClickListener(new DoneBtnOnclickListener());
                        mPreferredWiFiDevice.getWiFiDeviceProbe().setUpdateAvailable(false);
                        mProgressSpinner.setVisibility(View.GONE);
                        // The status line then shows the TIMEOUT name rather than the reported
                        // update state.
                        updateState = FirmwareUpdateUtil.ImageLoaderErrorType.TIMEOUT.toString();
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        stopUpdate(probe.getHandle());
                    }else{
                        alertUser(getString(R.string.firmware_update_timeout_error_not_rebooting_title), getString(R.string.firmware_update_timeout_error_not_rebooting_message));
                    }
                }
                break;
            case CMDRESPERR:
                alertUser(getString(R.string.firmware_update_response_error_title), getString(R.string.firmware_update_response_error_message));
                break;
            default:
                break;
        }

        //Set Status display
        mUpdateStatus.setText(updateState);

    }

    /**
     * Util function for alerting user
     */
    private void alertUser(String title, String message){
        // A cancelable dialog with no buttons, closed with the back key.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true);
        builder.create().show();
    }

    @Override
    public void onInfoChange(Probe probe) {
        // Both flags are required so that ordinary info changes do nothing; only a probe that is
        // present and initialized again during the reboot makes the adapter send the connect
        // response.
        if(mUpdateStarted && mIsRebooting && probe.isPresent() && probe.isInitialized()){
            Log.i(TAG, "[FirmwareUpdateActivity][onInfoChange] Sending connection response to image loader");
            mUHHAdapter.connectResponseImageLoader(probe.getHandle());
        }
    }

    public Context getContext() {
        return null;
    }

    @Override
    public void onServerStateEvent(UHHAdapter.ServerState serverState) {
    }

    @Override
    public void onInternalError() {

    }

    @Override
    public void onServiceExit() {

    }

    /**
     * Holds the context and probe given in onCreate, so the version prompt always describes that
     * probe.
     */
    private class UpdateBtnOnclickListener implements View.OnClickListener{

        private Probe mCurrentProbe;
        private Context mContext;

        UpdateBtnOnclickListener(Context context, Probe currentProbe){
            this.mContext = context;
            this.mCurrentProbe = currentProbe;
        }

        @Override
        public void onClick(View v){

            // The two versions fill the placeholders of the permission message; Yes starts
            // updateFirmware, No just closes the dialog.
            String currentVersion = FirmwareUpdateUtil.getCurrentVersion(mCurrentProbe);
            String newVersion = FirmwareUpdateUtil.getNewVersion(mContext);

            //Alert user for agreement
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.firmware_update_update_permission_title)
                    .setMessage(mContext.getString(R.string.firmware_update_update_permission_message, currentVersion, newVersion))
                    .setPositiveButton(R.string.yes, new FirmwarePermissionPosBtnOnClickListener())
                    .setNegativeButton(R.string.no, new FirmwarePermissionNegBtnOnClickListener());
            builder.create().show();
        }
    }

    private class FirmwarePermissionPosBtnOnClickListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismisses first, then runs the update on mProbe, the same probe the update button
            // was built with.
            dialog.dismiss();

            //Update the firmware
            updateFirmware(mProbe);
        }
    }



    /**
     * Function to update the firmware on the device
     */
    private void updateFirmware(Probe probe){

        // Nothing is started unless the preferred WiFi Direct device reports connected; otherwise
        // a lost-connection dialog is shown.
        if(mPreferredWiFiDevice.getConnected()){
            //Disable button to prevent accidental re-updating
            mUpdateBtn.setEnabled(false);
            probe.setQueryingMode(false);

            // Listeners stay removed while the firmware file is copied and are added back just
            // before the loader starts, or when the copy fails.
            unregisterListeners();

            //Sleep to wait for probe to stop
            try {
                // Runs from a dialog click, so this blocks the UI thread for half a second.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //Copy update bin file to sdcard
            if(copyFromAssetsToExternal(VelletiaFileUtils.ASSETS_FIRMWARE_PATH)){

                File updateFile = new File(VelletiaFileUtils.TEMP_EXTERN_FIRMWARE_FILE_PATH);
                // Example: a 65536-byte copy sets the bar maximum to 65536 and later progress text
                // to "n / 65536".
                mFileLength = updateFile.length();
                String filePath = updateFile.getAbsolutePath();

                mProgress.setMax((int) mFileLength);

                //Set listeners now
                registerListeners();

                // mUpdateStarted is set after the loader call, and updateProgress(0, ...) follows
                // it so the bar and text are drawn from zero.
                mUHHAdapter.startImageLoader(probe.getHandle(), filePath);
                mUpdateStarted = true;
                mProgress.setVisibility(View.VISIBLE);
                updateProgress(0, mFileLength);
            }else{
                // On a failed copy the listeners are restored and the button re-enabled so the
                // user can retry.
                registerListeners();
                mUpdateBtn.setEnabled(true);
            }
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpdateActivity.this);
            builder.setTitle(R.string.firmware_update_lost_connection_error_title);
            builder.setMessage(R.string.firmware_update_lost_connection_error_message);
            builder.create().show();
        }
    }

    private class FirmwarePermissionNegBtnOnClickListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    private class DoneBtnOnclickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Closes the screen after a finished or timed-out update.
            finish();
        }
    }

    /**
     * Copy firmware bin file from the assets folder to local storage on sdcard for firmware update
     * @param assetsFilePath Path to bin file in assets
     * @return true if success, false otherwise
     */
    private boolean copyFromAssetsToExternal(String assetsFilePath){

        // Becomes true only after the whole asset has been written, so any exception or a failed
        // mkdirs leaves it false.
        boolean copied = false;
        InputStream in = null;
        OutputStream out = null;

        try {
            //Open input stream from assets
            in = this.getAssets().open(assetsFilePath);

            //Create temp folder to use
            File folder = new File(VelletiaFileUtils.TEMP_EXTERN_FIRMWARE_FOLDER_PATH);
            File newFile = new File(VelletiaFileUtils.TEMP_EXTERN_FIRMWARE_FILE_PATH);

            //File already exists, delete the old temp folder first, this should not be the case
            if(newFile.exists()){
                // A stale file is removed together with its folder so that mkdirs below can create
                // the folder fresh.
                deleteTempFolder();
                folder = new File(VelletiaFileUtils.TEMP_EXTERN_FIRMWARE_FOLDER_PATH);
                newFile = new File(VelletiaFileUtils.TEMP_EXTERN_FIRMWARE_FILE_PATH);
            }

            // mkdirs returns false when the folder already exists, so the copy proceeds only if
            // the folder was just created.
            if(folder.mkdirs()){
                out = new FileOutputStream(newFile);

                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }

                copied = true;
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpdateActivity.this);
                builder.setTitle(R.string.firmware_update_retrieve_update_error_title);
                builder.setMessage(R.string.firmware_update_retrieve_update_error_message);
                builder.create().show();

                deleteTempFolder();
            }

        } catch (IOException e) {
            e.printStackTrace();
            // On any I/O error the stack trace is printed, the partial copy is removed and false
            // is returned.
            deleteTempFolder();
        }finally{
            // Each stream is closed on its own, and close errors are only printed, so they never
            // change the returned result.
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return copied;
    }

}
