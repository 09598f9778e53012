/*
 * Registers itself as a process-wide singleton, sets up the main storage folder at startup, and
 * holds state shared across the app: a background flag, the previous probe connection state and a
 * connection logger. Calling startActivityTransitionTimer schedules a one-shot task that sets
 * wasInBackground to true after 2000 ms; stopActivityTransitionTimer cancels it and resets the
 * flag, so the flag is true only if no stop came within that delay. Log rows combine a timestamp,
 * an event text and memory and heap snapshots, written under a lock on the shared logger.
 */
package com.alrevel.mobilemeter;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Debug;
import android.support.multidex.MultiDex;

import com.alrevel.airflowhood.R;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.uhhinterface.Probe;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MobileMeterApplication extends Application{

    private static final String TAG = "MobileMeterApplication";

    /**
     * Assigned in onCreate, so getInstance returns null until the Application has been created.
     */
    public static MobileMeterApplication mInstance;

    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Volatile because the Timer thread writes it while other threads read it.
     */
    public volatile boolean wasInBackground;
    public final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    private int mConnectionIndex = 0;
    private Probe.ConnectionState mPreviousConnectionState;

    private LogDataFile mLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        try {
            // An IOException is only printed, so startup continues without the main folder set.
            VelletiaFileUtils.setMainFolder(this, getString(R.string.main_folder), "New Cap");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * gets the instance of this class for later application level resources
     */
    public static MobileMeterApplication getInstance(){
        return mInstance;
    }

    public void startActivityTransitionTimer() {
        // Each call creates a new Timer and task and replaces the stored references.
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                MobileMeterApplication.this.wasInBackground = true;
            }
        };
        // Runs once, 2000 ms later, unless stopActivityTransitionTimer cancels it first.
        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        // The null checks let stop be called before any start.
        if(this.mActivityTransitionTimerTask != null){
            this.mActivityTransitionTimerTask.cancel();
        }
        if(this.mActivityTransitionTimer != null){
            this.mActivityTransitionTimer.cancel();
        }
        // Reset even if the task already ran, so a stop always marks the app as in the foreground.
        this.wasInBackground = false;
    }

    /**
     * Gets you the current connection index of the connection that has been or will be established/attempts to be established
     */
    public int getConnectionIndex() {
        return mConnectionIndex;
    }

    public Probe.ConnectionState getPreviousConnectionState() {
        return mPreviousConnectionState;
    }

    public void setPreviousConnectionState(Probe.ConnectionState mPreviousConnectionState) {
        this.mPreviousConnectionState = mPreviousConnectionState;
    }

    public LogDataFile getLogger(){
        return mLogger;
    }

    public void setLogger(LogDataFile logger){
        mLogger = logger;
    }

    /**
     * Native heap figures in bytes, formatted with Locale.US so the digits are the same on any
     * device locale.
     */
    public static String getHeap(){
        long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();
        long nativeHeapSize = Debug.getNativeHeapSize();
        long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
        return String.format(Locale.US, "HEAP: NA: %d (b), NS: %d (b), FREE: %d (b)",
                nativeHeapAllocatedSize,
                nativeHeapSize,
                nativeHeapFreeSize);
    }

    /**
     * Gets the Pss (proportional set size) memory info of this process
     * Information is shown for the whole process
     * @param context - the context used to reach the activity manager
     */
    public static String getMyTracksPssMemoryInfo(Context context){

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        // Asks about this process's pid only, so the returned array has a single entry, read at
        // index 0.
        int[] pids = new int[1];
        pids[0] = pid;
        Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
        int totalPss =  memoryInfoArray[0].getTotalPss();

        return String.format(Locale.US,
                "Memory: " +
                        "TPSS: %d (kB), " +
                        "DS: %d (kB), " +
                        "DP: %d, " +
                        "DPSS: %d, " +
                        "NPD: %d, " +
                        "NPSS: %d, " +
                        "NSD: %d, " +
                        "OPD: %d, " +
                        "OPSS: %d, " +
                        "OSD: %d",
                totalPss,
                memoryInfoArray[0].dalvikSharedDirty,
                memoryInfoArray[0].dalvikPrivateDirty,
                memoryInfoArray[0].dalvikPss,
                memoryInfoArray[0].nativePrivateDirty,
                memoryInfoArray[0].nativePss,
                memoryInfoArray[0].nativeSharedDirty,
                memoryInfoArray[0].otherPrivateDirty,
                memoryInfoArray[0].otherPss,
                memoryInfoArray[0].otherSharedDirty);
    }

    /**
     * Writes this event to the connection log file
     * @param event - A textual representation of the event
     */
    public void writeToConnectionLog(String event) {
        // One row with four columns: date, event, PSS memory line and native heap line.
        String[] connectionRow = new String[4];

        LogDataFile connectionLogger = getLogger();
        // With no logger set, the event is dropped without any error.
        if (connectionLogger != null) {
            // Locking on the shared logger stops concurrent callers from interleaving the open,
            // append and save steps.
            synchronized (connectionLogger) {
                connectionRow[0] = new Date().toString();//Time/Date
                connectionRow[1] = event; // Event
                connectionRow[2] = MobileMeterApplication.getMyTracksPssMemoryInfo(this);
                connectionRow[3] = MobileMeterApplication.getHeap();
                try {
                    // Reopens the current save file by name before each append, then saves after
                    // writing the single row.
                    connectionLogger.openFile(connectionLogger.getSaveFile().getName());
                    connectionLogger.appendData(connectionRow);
                    connectionLogger.saveFile();
                } catch (FileSizeException e) {
                    VelletiaActivity.errorTracking("FileSize is too large!\nFileSize: " + e.getFileSize());
                    e.printStackTrace();
                    Log.e(TAG, "FileSize is too large!\nFileSize: " + e.getFileSize());
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }
}
