/*
 * Writes volume-flow readings from a probe into a CSV log file kept on external storage. The
 * constructor loads the localized labels, the app version and the locale once. The first logPoint
 * call after construction, quickSave or cancelSaveFiles creates a new file and writes its header,
 * comment and column-index sections through initializeLogFile. Each logPoint call then appends one
 * data row built from the probe's VolumeAirFlow sensors (formatted by getReading) and the branch
 * manager's current register. mIsInitialized and mLogFiler are the shared state that decide
 * whether a file must be created; quickSave and cancelSaveFiles clear both so the next point
 * starts a fresh file.
 */
package com.alrevel.mobilemeter.metermode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.alrevel.UHHDuctType;
import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;
import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.FileSizeException;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.LogDataFile;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.uhhinterface.Functions;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.VolumeFlowSensor;

import java.io.File;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Logger implements Serializable {

    /**
     * Fixed version id for Java serialization of the logger.
     */
    private static final long serialVersionUID = 1L;

    private static final String TAG = "Logger";

    /**
     * Used as the file extension appended to every log file name, not as a column separator.
     */
    private static final String FILE_DELIMITER = ".csv";
    /**
     * Folder under PredictAir that holds the project subfolders; the probe-named folder path
     * spells the same name as a literal.
     */
    private static final String ROOT_FOLDER = "velletia";

    /**
     * True once the current log file has been created and its header written; logPoint checks it
     * to decide whether to create a file, and quickSave and cancelSaveFiles set it back to false.
     */
    private boolean mIsInitialized = false;

    /**
     * Header, comment and data-index sections, rebuilt from scratch by initializeLogFile each time
     * a new file is started and handed to mLogFiler.
     */
    private ArrayList<String[]> mHeaderBlock;
    private ArrayList<String[]> mCommentBlock;
    private ArrayList<String[]> mLogDataBlock;

    private Probe mProbe;
    /**
     * One-based index written in the first column of each data row; only clear() resets it, so a
     * new file started after quickSave continues the numbering unless clear() is called.
     */
    private int mPointsLogged;
    private String mFileName;
    private LogDataFile mLogFiler;
    private Locale mLocale;
    private BranchManager mBranchManager;
    /**
     * Marked transient, so the Activity is not part of the serialized state while the rest of the
     * logger is.
     */
    private transient Activity mActivity;

    //region Text Fields
    private String appSettings;
    private String appVersionNum;
    private String appVersionName;
    private String fileDate;
    private String probeTitle;
    private String probeName;
    private String probeId;
    private String sensorSettingsTitle;
    private String sensorRawUnits;
    private String sensorDisplayUnits;
    private String sensorDuctTitle;
    private String sensorDuctType;
    private String sensorDuctDiameter;
    private String sensorDuctHeight;
    private String sensorDuctWidth;
    private String sensorDuctArea;
    private String sensorDuctAreaUnits;
    private String sensorDPKFactor;
    private String sensorDPTitle;
    private String sensorDPKFactorValue;
    private String sensorReadingHeader;
    private String sensorReadingTime;
    private String sensorReadingsSampleUnits;
    private String sensorReadingDisplayUnits;
    private String sensorRegisterName;
    private String sensorDiffuserName;
    /**
     * Section markers passed to every LogDataFile this logger creates.
     */
    private String logHeaderMarker;
    private String logDataMarker;
    private String logCommentaMarker;
    private String productVersionName;
    private int productVersion;
    //endregion

    /**
     * Creates a new Logger instance
     *
     * @param activity      context used for creation
     * @param probe         {@link Probe} that is being added to the Logger
     * @param bm            {@link BranchManager} providing sensor values and the current register
     */
    public Logger(Activity activity,
                  Probe probe,
                  BranchManager bm) {
        // Tracking message only; has no effect on the logger's state.
        VelletiaActivity.logTrackingMessage("[Logger] [Logger]");
        mActivity = activity;
        mBranchManager = bm;

        // Get the package info of the parent activity.
        PackageInfo info = null;

        try {
            // Flags 0 requests the basic package info, which is enough for versionCode and
            // versionName read below.
            info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            VelletiaActivity.errorTracking("Package name not found.");
            Toast.makeText(activity,
                    activity.getString(R.string.error_name_not_found),
                    Toast.LENGTH_LONG)
                    .show();
            e.printStackTrace();
        }

        // All labels are read once from resources here, so the file text follows the app language
        // at construction time, not at logging time.
        appSettings = activity.getString(R.string.log_appsetting_title);
        appVersionNum = activity.getString(R.string.log_appsetting_version_num);
        productVersion = info.versionCode;
        appVersionName = activity.getString(R.string.log_appsetting_version_name);
        productVersionName = info.versionName;
        fileDate = activity.getString(R.string.log_appsetting_file_date);
        probeTitle = activity.getString(R.string.log_appsetting_probe_settings_title);
        probeName = activity.getString(R.string.log_appsetting_probe_name);
        probeId = activity.getString(R.string.log_appsetting_probe_id);
        sensorSettingsTitle = activity.getString(R.string.log_appsetting_sensor_settings_title);
        sensorRawUnits = activity.getString(R.string.log_appsetting_sensor_raw_units);
        sensorDisplayUnits = activity.getString(R.string.log_appsetting_sensor_display_units);
        sensorDuctTitle = activity.getString(R.string.log_appsetting_sensor_vflow_duct_title);
        sensorDuctType = activity.getString(R.string.log_appsetting_sensor_vflow_duct_type);
        sensorDuctDiameter = activity.getString(R.string.log_appsetting_sensor_vflow_duct_diameter);
        sensorDuctHeight = activity.getString(R.string.log_appsetting_sensor_vflow_duct_height);
        sensorDuctWidth = activity.getString(R.string.log_appsetting_sensor_vflow_duct_width);
        sensorDuctArea = activity.getString(R.string.log_appsetting_sensor_vflow_duct_area);
        sensorDuctAreaUnits = activity.getString(R.string.log_appsetting_sensor_vflow_duct_area_units);
        sensorDPKFactor = activity.getString(R.string.log_appsetting_sensor_dp_settings_kfactor);
        sensorDPTitle = activity.getString(R.string.log_appsetting_sensor_dp_settings_title);
        sensorDPKFactorValue = activity.getString(R.string.log_appsetting_sensor_dp_settings_kfactor_value);
        sensorReadingHeader = activity.getString(R.string.log_appsetting_sensor_readings_header_index);
        sensorReadingTime = activity.getString(R.string.log_appsetting_sensor_readings_header_time);
        sensorReadingsSampleUnits = activity.getString(R.string.log_appsetting_sensor_readings_header_sample_units);
        sensorReadingDisplayUnits = activity.getString(R.string.log_appsetting_sensor_readings_header_display_units);
        sensorRegisterName = activity.getString(R.string.log_appsetting_sensor_afh_register_name);
        sensorDiffuserName = activity.getString(R.string.log_appsetting_sensor_afh_diffuser_type);
        logHeaderMarker = activity.getString(R.string.logHeaderMarker);
        logDataMarker = activity.getString(R.string.logDataMarker);
        logCommentaMarker = activity.getString(R.string.logCommentaMarker);
        mProbe = probe;

        // API 24 added a locale list; the first entry is the primary locale, and older versions
        // expose only the single deprecated locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            mLocale = mActivity.getResources()
                    .getConfiguration()
                    .getLocales()
                    .get(0);
        } else {
            mLocale = mActivity.getResources()
                    .getConfiguration().locale;
        }
        // Starts the point index at zero, so the first logged row gets index 1.
        clear();
    }//end of constructor: Logger()


    //region Log Methods

    /**
     * Get the point logged
     *
     * @return number of point logged
     */
    public int getPointsLogged() {
        // Counts every row attempted since the last clear(), including a row whose append failed
        // with FileSizeException.
        return mPointsLogged;
    }//end of getPointsLogged()

    /**
     * Resets the logged point count
     */
    public void clear() {
        // Resets only the counter; any open log file and its initialized state are left untouched.
        VelletiaActivity.logTrackingMessage("[Logger] [clear]");
        mPointsLogged = 0;
    }//end of clear()

    //region Get Methods

    /**
     * Gets the {@link Probe} that uses this log
     *
     * @return {@link Probe} that uses this log
     */
    public Probe getProbe() {
        return mProbe;
    }//end of getProbe()

    //endregion

    @SuppressLint("SimpleDateFormat")
    public void logPoint(boolean fileMatchesProjecT) {
        // Creates the log file on the first call after construction or after a save or cancel,
        // then appends one row per call. fileMatchesProjecT picks the folder only when a file is
        // created; after that, rows keep going to the same file whatever the flag is.
        VelletiaActivity.logTrackingMessage("[Logger] [logPoint] - Is Branch: " + fileMatchesProjecT);

        String filePath;

        Date mDate = new Date();
        SimpleDateFormat sdf;

        // Not a project file: the folder is PredictAir/velletia/<probe text>, named from
        // mProbe.toString().
        if (!this.mIsInitialized && !fileMatchesProjecT) {
            this.probeName = mProbe.toString().trim();
            filePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + File.separator + "PredictAir" + File.separator + "velletia" + File.separator + this.probeName + "";
            mLogFiler = new LogDataFile(filePath, this.logHeaderMarker, this.logDataMarker, this.logCommentaMarker);
            // Name is the probe text, a space, Date.toString() and ".csv", so two files from the
            // same probe differ by their creation time.
            mFileName = this.probeName + " " + mDate.toString() + FILE_DELIMITER;

            // Replaces every colon in the time part, so 12:30:45 becomes 12.30.45; many file
            // systems reject colons in file names.
            mFileName = mFileName.replaceAll(":", ".");
            String file = mFileName != null ? mFileName : "NULL";
            VelletiaActivity.logTrackingMessage("[Logger] [logPoint] - File Name: " + file);

            // The file must exist before initializeLogFile, which hands the sections to mLogFiler
            // and saves them.
            mLogFiler.createFile(mFileName);
            initializeLogFile();
            // Set after the header is written, so later calls skip creation and only append.
            mIsInitialized = true;
        } else if (fileMatchesProjecT & !mIsInitialized) {
            // Project files go under PredictAir/velletia/<project name>, so a current project must
            // exist when fileMatchesProjecT is true.
            String folderName = BranchManager.getCurrentProject().getName();
            this.probeName = mProbe.toString().trim();
            filePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + File.separator + "PredictAir" + File.separator + ROOT_FOLDER + File.separator + folderName + "";
            mLogFiler = new LogDataFile(filePath, this.logHeaderMarker, this.logDataMarker, this.logCommentaMarker);
            mFileName = this.probeName + " " + mDate.toString() + FILE_DELIMITER;

            mFileName = mFileName.replaceAll(":", ".");
            String file = mFileName != null ? mFileName : "NULL";
            VelletiaActivity.logTrackingMessage("[Logger] [logPoint] - File Name: " + file);

            mLogFiler.createFile(mFileName);
            initializeLogFile();
            mIsInitialized = true;
        }

        String tempRegister;
        String tempDiffuser;
        RawAndConvertedValues sensorMeasureVals;

        // Copied so filtering does not touch the probe's own list; the order follows getSensors(),
        // the same order initializeLogFile uses for the column headers.
        ArrayList<Sensor> mSortedSensor = new ArrayList<>(mProbe.getSensors()) ;
        ArrayList<Sensor> mVFlowSensorList = new ArrayList<>();

        for (Sensor sensor : mSortedSensor) {
            // Only sensors whose type is exactly "VolumeAirFlow" get columns in the data row.
            if (sensor.getType().equals("VolumeAirFlow")) {
                mVFlowSensorList.add(sensor);
            }
        }

        // Incremented before the row is built, so the first row after clear() shows 1.
        mPointsLogged++;
        // Layout is index, time, a raw and a converted column per VolumeAirFlow sensor, then
        // register and diffuser; with 2 such sensors that is 2 + 4 + 2 = 8 cells. It must match
        // the header row built in initializeLogFile.
        String[] mDataRow = new String[2 + 2 * mVFlowSensorList.size() + 2];
        int mDataRowIndex = 0;

        mDataRow[mDataRowIndex++] = String.valueOf(mPointsLogged);

        //Time Stamp Row

        if (Build.VERSION.SDK_INT >= 24) {
            Resources resources = mActivity.getResources();
            Configuration configuration = resources.getConfiguration();
            Locale locale = configuration.getLocales().get(0);
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", locale);
        } else {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }

        // Timestamps are written in the device's current default time zone.
        sdf.setTimeZone(TimeZone.getDefault());

        // The row's time comes from the first VolumeAirFlow sensor's own reading time, not from
        // the current clock, so the probe must have at least one such sensor.
        mDataRow[mDataRowIndex++] = sdf.format(mVFlowSensorList.get(0).getDateTime());

        for (Sensor tempSensor1 : mVFlowSensorList) {
            // Raw and Calculated Sensor Values Row
            sensorMeasureVals = getReading(tempSensor1);
            mDataRow[mDataRowIndex++] = sensorMeasureVals.getRawValue();
            mDataRow[mDataRowIndex++] = sensorMeasureVals.getConvertedValue();
        }

        // Register and diffuser names are read from the branch manager at logging time, so each
        // row records the register current at that moment.
        tempRegister = this.mBranchManager.getCurrentRegister().getRegisterName();
        tempDiffuser = this.mBranchManager.getCurrentRegister().getDiffuser().getName();

        mDataRow[mDataRowIndex++] = String.format(mLocale, "%1$s", tempRegister);
        // Not incremented because this is the last cell of the row.
        mDataRow[mDataRowIndex] = String.format(mLocale, "%1$s", tempDiffuser);

        try {
            // The file is reopened on every call before appending.
            mLogFiler.openFile(mFileName);
            mLogFiler.appendData(mDataRow);
        } catch (FileSizeException e) {
            VelletiaActivity.errorTracking(
                    "FileSize is too large!" + "\n"
                            + "FileSize: " + e.getFileSize());
            e.printStackTrace();
            Log.e(TAG, "FileSize is too large!" + "\n" + "FileSize: " + e.getFileSize());
        }
    }//end of logPoint()

    // Gets the Raw and Converted Values of a sensor as formatted strings
    private RawAndConvertedValues getReading(Sensor sensor) {
        VelletiaActivity.logTrackingMessage("[Logger] [getReading]");
        String sensorType;
        float mRawValue;
        float mConvertedValue;
        String mTempString;

        // Default display units come from the app preferences on every call, so a change in
        // preferences affects the next logged row.
        AppPreferences appPreferences = (AppPreferences) PreferenceManager.getPreferences(
                PreferenceTypes.APP, null);

        DefaultUnits mDefaultUnits = appPreferences.getDefaultUnits();

        // Holder used for returning the raw and converted values
        RawAndConvertedValues mSensorMeasureVals = new RawAndConvertedValues();

        sensorType = sensor.getType();
        String sensor1 = sensorType != null ? sensorType : "NULL";
        VelletiaActivity.logTrackingMessage("[Logger] [getReading] - Sensor type: " + sensor1);

        switch (sensorType) {
            case ("Barometer"): {
                // The branch manager value is taken as millibars and converted into the sensor's
                // own raw units.
                mRawValue = UHHUnitConverter.convertPressure(
                        (float) this.mBranchManager.getSensorValue(sensor),
                        UHHUnits.MILLIBARS,
                        sensor.getRawUnits());
                // Converting millibars to millibars leaves the value as read; the formatter then
                // renders it in the default barometric unit as a display string.
                mTempString = DefaultUnits.formatPressureStringReadingFromMBar(
                        UHHUnitConverter.convertPressure(
                                (float) this.mBranchManager.getSensorValue(sensor),
                                UHHUnits.MILLIBARS,
                                UHHUnits.MILLIBARS), mDefaultUnits.getDefaultBarometricPressureUnit());
                // The formatted display string is parsed back into a float in the same default
                // locale it was formatted in. The same applies in every case below.
                mConvertedValue = NumberFormat.getInstance().parse(mTempString, new ParsePosition(0)).floatValue();
            }
            break;
            case ("Humidity"): {
                // Same steps as the barometer case, with percent relative humidity as the base
                // unit.
                mRawValue = UHHUnitConverter.convertHumidity(
                        (float) this.mBranchManager.getSensorValue(sensor),
                        UHHUnits.PERCENT_RELATIVE_HUMIDITY,
                        sensor.getRawUnits());
                mTempString = DefaultUnits.formatHumidityStringReadingFromRH(
                        UHHUnitConverter.convertHumidity((float) this.mBranchManager.getSensorValue(sensor),
                                UHHUnits.PERCENT_RELATIVE_HUMIDITY,
                                UHHUnits.PERCENT_RELATIVE_HUMIDITY),
                        mDefaultUnits.getDefaultHumidityUnit());
                mConvertedValue = NumberFormat.getInstance().parse(mTempString, new ParsePosition(0)).floatValue();
            }
            break;
            case ("Temperature"): {
                // Same steps, with degrees Celsius as the base unit.
                mRawValue = UHHUnitConverter.convertTemperature(
                        (float) this.mBranchManager.getSensorValue(sensor),
                        UHHUnits.DEGREES_CELSIUS,
                        sensor.getRawUnits());
                mTempString = DefaultUnits.formatTemperatureStringReadingFromCelsius(
                        UHHUnitConverter.convertTemperature(
                                (float) this.mBranchManager.getSensorValue(sensor),
                                UHHUnits.DEGREES_CELSIUS,
                                UHHUnits.DEGREES_CELSIUS), mDefaultUnits.getDefaultTemperatureUnit());
                mConvertedValue = NumberFormat.getInstance().parse(mTempString, new ParsePosition(0)).floatValue();
            }
            break;
            case ("VolumeAirFlow"): {
                // Same steps, with cubic feet per minute as the base unit; this is the only case
                // logPoint reaches, since it passes VolumeAirFlow sensors only.
                mRawValue = UHHUnitConverter.convertVolumeFlow(
                        (float) this.mBranchManager.getSensorValue(sensor),
                        UHHUnits.CUBIC_FEET_PER_MINUTE,
                        sensor.getRawUnits());
                mTempString = DefaultUnits.formatVolumeFlowStringReadingFromCFM(
                        UHHUnitConverter.convertVolumeFlow(
                                (float) this.mBranchManager.getSensorValue(sensor),
                                UHHUnits.CUBIC_FEET_PER_MINUTE,
                                UHHUnits.CUBIC_FEET_PER_MINUTE), mDefaultUnits.getDefaultVolumeFlowUnit());
                mConvertedValue = NumberFormat.getInstance().parse(mTempString, new ParsePosition(0)).floatValue();
            }
            break;
            default: {
                // If it doesn't fit into other sensor types then use zero values
                mRawValue = 0f;
                // Any other type, such as Switch or Battery, yields 0 for both values.
                mConvertedValue = 0f;
            }
        }

        //Formats the value to the n'th precision of the sensor. Gets that precision from the Sensor object.
        String unpackedFormatSpecifier = "%%10.%df";
        String formatSpecifier = String.format(mLocale, unpackedFormatSpecifier, sensor.getRawPrecision());
        // The raw value is padded to width 10 with the sensor's precision, so 12.3456 at precision
        // 2 becomes "     12.35".
        mSensorMeasureVals.setRawValue(String.format(mLocale, formatSpecifier, mRawValue));
        // The converted value uses Float's own string form, for example 12.35 becomes "12.35",
        // with no fixed width and no locale formatting.
        mSensorMeasureVals.setConvertedValue(String.valueOf(mConvertedValue).trim());

        return mSensorMeasureVals;
    }

    /**
     * Returns null without touching anything when no file has been started; otherwise stops
     * appending, saves the file and returns it.
     */
    public File quickSave() {
        VelletiaActivity.logTrackingMessage("[Logger] [quickSave]");
        File mFile = null;
        if (mLogFiler != null) {
            this.mLogFiler.appendStop();
            this.mLogFiler.saveFile();
            mFile = this.mLogFiler.getSaveFile();
            // Clearing both fields makes the next logPoint create a new file with a fresh header.
            this.mIsInitialized = false;
            this.mLogFiler = null;
        }
        return mFile;
    }

    /**
     * Needs a file started by logPoint, because mLogFiler is used without a null check; afterwards
     * the logger is ready to start a new file just as after quickSave.
     */
    public void cancelSaveFiles() {
        this.mLogFiler.appendStop();
        this.mLogFiler.cancelSaveFiles();
        this.mIsInitialized = false;
        this.mLogFiler = null;
    }

    // Converts the sensor back to a string for reading data. Filter used in Initialize.
    private String getSensorStringType(String sensorType) {
        VelletiaActivity.logTrackingMessage("[Logger] [getSensorStringType] - Sensor Type: " + (sensorType != null ? sensorType : "NULL"));
        String converted;
        // Converts the sensor back to a string for reading data. Filter used in Initialize.
        switch (sensorType) {
            case "Barometer": {
                converted = mActivity.getString(R.string.sensor_type_string_barometer);
            }
            break;
            case "Humidity": {
                converted = mActivity.getString(R.string.sensor_type_string_humidity);
            }
            break;
            case "Temperature": {
                converted = mActivity.getString(R.string.sensor_type_string_temperature);
            }
            break;
            case "VolumeAirFlow": {
                converted = mActivity.getString(R.string.sensor_type_string_volume_air_flow);
            }
            break;
            case "Switch": {
                converted = mActivity.getString(R.string.sensor_type_string_switch);
            }
            break;
            case "Battery": {
                converted = mActivity.getString(R.string.sensor_type_string_battery);
            }
            break;
            default: {
                converted = "";
            }
            break;
        }
        return converted;
    }//end of getSensorStringType()


    // Initializes Log File. Adds the header file in
    private void initializeLogFile() {
        VelletiaActivity.logTrackingMessage("[Logger] [initializeLogFile]");

        // The file date in the header is taken here, separately from the time used in the file
        // name.
        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);

        mHeaderBlock = null;
        mCommentBlock = null;
        mLogDataBlock = null;

        this.mHeaderBlock = new ArrayList<>();
        this.mCommentBlock = new ArrayList<>();
        this.mLogDataBlock = new ArrayList<>();


        String[] appSettings = {this.appSettings};
        this.mHeaderBlock.add(appSettings);

        // The ":," pattern writes the label with a colon in one CSV cell and the value in the
        // next.
        String[] appVersionNum = {String.format(this.mLocale, "%1$s:, %2$s", this.appVersionNum, this.productVersion)};
        this.mHeaderBlock.add(appVersionNum);

        String[] appVersionName = {String.format(this.mLocale, "%1$s:, %2$s", this.appVersionName, this.productVersionName)};
        this.mHeaderBlock.add(appVersionName);

        // The trailing newline in the cell leaves a blank line after the app settings group in the
        // file.
        String[] fileDate = {String.format(this.mLocale, "%1$s:, %2$s\n", this.fileDate, date.toString())};
        this.mHeaderBlock.add(fileDate);

        String[] probeTitle = {this.probeTitle};
        this.mHeaderBlock.add(probeTitle);

        String probeType = mProbe.getType();
        String probeTypeString = mActivity.getString(R.string.log_appsetting_probe_type_header);
        String[] tempString = {String.format(this.mLocale, "%1$s:, %2$s", probeTypeString, probeType)};
        this.mHeaderBlock.add(tempString);

        probeTypeString = mActivity.getString(R.string.log_appsetting_probe_name);
        String[] tempString1 = {String.format(this.mLocale, "%1$s:,%2$s", probeTypeString, this.mProbe.getProbeName())};
        this.mHeaderBlock.add(tempString1);

        String[] probeId = {String.format(this.mLocale, "%1$s:, %2$s\n", this.probeId, this.mProbe.getSerialNumber())};
        this.mHeaderBlock.add(probeId);


        // printing sensor settings title
        String[] sensorSettingsTitle = {this.sensorSettingsTitle};
        this.mHeaderBlock.add(sensorSettingsTitle);

        // Gets default units from preferences
        AppPreferences mAppPreferences = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
        DefaultUnits mDefaultUnits = mAppPreferences.getDefaultUnits();

        ArrayList<Sensor> mSortedSensor = new ArrayList<>(mProbe.getSensors());
        ArrayList<Sensor> mVFlowSensorList = new ArrayList<>();
        // Same filter as in logPoint, which keeps the unit lines and column headers in the same
        // sensor order as the data cells.
        for (Sensor sensor : mSortedSensor) {
            if (sensor.getType().equals("VolumeAirFlow")) {
                mVFlowSensorList.add(sensor);
            }
        }

        // Method used to print out each sensor that is in the probe object
        for (Sensor sensor : mVFlowSensorList) {
            String sensorType = sensor.getType();

            switch (sensorType) {
                case "Barometer": {
                    // Print Raw and Display Units
                    String[] rawUnits = {String.format(this.mLocale, "%1$s %2$s:, %3$s",
                            getSensorStringType(sensor.getType()), this.sensorRawUnits, sensor.getRawUnits())};
                    this.mHeaderBlock.add(rawUnits);

                    String[] displayUnits = {String.format(this.mLocale, "%1$s %2$s:, %3$s",
                            getSensorStringType(sensor.getType()), this.sensorDisplayUnits, mDefaultUnits.getDefaultBarometricPressureUnit())};
                    this.mHeaderBlock.add(displayUnits);
                }
                break;

                case "Humidity": {
                    // Print Raw and Display Units
                    String[] rawUnits = {String.format(this.mLocale, "%1$s %2$s:, %3$s",
                            getSensorStringType(sensor.getType()), this.sensorRawUnits, sensor.getRawUnits())};
                    this.mHeaderBlock.add(rawUnits);

                    String[] displayUnits = {String.format(this.mLocale, "%1$s %2$s:, %3$s",
                            getSensorStringType(sensor.getType()), this.sensorDisplayUnits, mDefaultUnits.getDefaultHumidityUnit())};
                    this.mHeaderBlock.add(displayUnits);
                }
                break;

                case "Temperature": {
                    // Print Raw and Display Units
                    String[] rawUnits = {String.format(this.mLocale, "%1$s %2$s:, %3$s",
                            getSensorStringType(sensor.getType()), this.sensorRawUnits, sensor.getRawUnits())};
                    this.mHeaderBlock.add(rawUnits);

                    String[] displayUnits = {String.format(this.mLocale, "%1$s %2$s:, %3$s",
                            getSensorStringType(sensor.getType()), this.sensorDisplayUnits, mDefaultUnits.getDefaultTemperatureUnit())};
                    this.mHeaderBlock.add(displayUnits);
                }
                break;

                case "VolumeAirFlow": {
                    // Print Raw and Display Units
                    String[] rawUnits = {String.format(this.mLocale, "%1$s %2$s:, %3$s",
                            getSensorStringType(sensor.getType()), this.sensorRawUnits, sensor.getRawUnits())};
                    this.mHeaderBlock.add(rawUnits);

                    String[] displayUnits = {String.format(this.mLocale, "%1$s %2$s:, %3$s",
                            getSensorStringType(sensor.getType()), this.sensorDisplayUnits, mDefaultUnits.getDefaultVolumeFlowUnit())};
                    this.mHeaderBlock.add(displayUnits);
                }
                break;

                default: {
                    // Do Nothing
                }
            }
        }

        for (Sensor associatedSensor: mVFlowSensorList) {
            // Duct data is written only for sensors whose function is VOLUME_FLOW, which is also
            // what makes the cast to VolumeFlowSensor hold.
            if (associatedSensor.getFunction() == Functions.VOLUME_FLOW) {
                VolumeFlowSensor vFlowSensor = (VolumeFlowSensor) associatedSensor;

                //region Associate Duct Data
                String[] ductTitleTemplate = {"\n" + this.sensorDuctTitle};
                this.mHeaderBlock.add(ductTitleTemplate);

                // Get Duct Shape and Print Duct Shape
                String[] ductType = {String.format(this.mLocale, "%1$s:, %2$s", this.sensorDuctType, vFlowSensor.get("ductType"))};
                this.mHeaderBlock.add(ductType);

                String[] ductData;

                // Duct dimensions depend on the duct shape
                switch ((UHHDuctType) vFlowSensor.get("ductType")) {
                    case CIRCLE:
                        ductData = new String[]{
                                String.format(this.mLocale, "%1$s:, %2$s %3$s",
                                        this.sensorDuctDiameter,
                                        vFlowSensor.get("diameter"),
                                        vFlowSensor.get("lengthUnits"))
                        };

                        this.mHeaderBlock.add(ductData);
                        break;

                    default:
                        ductData = new String[]{
                                String.format(this.mLocale, "%1$s:, %2$s %3$s",
                                        this.sensorDuctHeight,
                                        vFlowSensor.get("dimensionX"),
                                        vFlowSensor.get("lengthUnits"))
                        };
                        this.mHeaderBlock.add(ductData);

                        ductData = new String[]{
                                String.format(this.mLocale, "%1$s:, %2$s %3$s",
                                        this.sensorDuctWidth,
                                        vFlowSensor.get("dimensionY"),
                                        vFlowSensor.get("lengthUnits"))
                        };
                        this.mHeaderBlock.add(ductData);
                        break;
                }

                // Print Duct Area
                ductData = new String[]{
                        String.format(this.mLocale, "%1$s:, %2$s %3$s %4$s",
                                this.sensorDuctArea,
                                vFlowSensor.getArea(),
                                this.sensorDuctAreaUnits,
                                vFlowSensor.get("lengthUnits"))
                };
                this.mHeaderBlock.add(ductData);
            }//end of if ( probe has VFlow sensor )
            //endregion
        }

        // Differential Pressure Readings
        ArrayList<Sensor> mDPSensors = new ArrayList<>();
        // Scans all of the probe's sensors, not just the volume-flow ones, for the
        // differential-pressure section.
        for (Sensor sensor : mSortedSensor){
            if (sensor.getType().equals("Pressure")){
                mDPSensors.add(sensor);
            }
        }

        for (Sensor sensor : mDPSensors) {
            // Only "Pressure" sensors whose function is not PRESSURE get a section, and each one
            // adds four lines: title, k-factor mode, k-factor value and correction setting.
            if (sensor.getFunction() != Functions.PRESSURE) {
                String[] pressureCorrections;
                // Differential Pressure Sensor Print Out

                // Print Title (Note: There may be more than one DP Sensor)
                pressureCorrections = new String[]{
                        String.format(this.mLocale, "\n%1$s %2$s",
                                sensor.getType(),
                                this.sensorDPTitle)
                };
                this.mHeaderBlock.add(pressureCorrections);

                // Print Mode KFactor Was Set At
                pressureCorrections = new String[]{
                        String.format(this.mLocale, "%1$s: %2$s",
                                this.sensorDPKFactor,
                                sensor.get("kFactorMode"))
                };
                this.mHeaderBlock.add(pressureCorrections);

                // Print Current K Factor
                pressureCorrections = new String[]{
                        String.format(this.mLocale, "%1$s: %2$s",
                                this.sensorDPKFactorValue,
                                sensor.get("kFactor"))
                };
                this.mHeaderBlock.add(pressureCorrections);

                // Print Correction Type
                pressureCorrections = new String[]{
                        String.format(this.mLocale, "%1$s: %2$s",
                                this.sensorReadingHeader,
                                sensor.get("correction"))
                };
                this.mHeaderBlock.add(pressureCorrections);
            }
        }



        // The comment section is a single empty cell.
        String[] comment = {""};
        this.mCommentBlock.add(comment);

        // Column headers use the same 2 + 2n + 2 layout as logPoint's data row; adding or
        // reordering a column in one method requires the same change in the other.
        String[] mDataRowIndices = new String[2 + 2 * mVFlowSensorList.size() + 2];
        int mDataRowIndicesIndex = 0;

        // First two columns are for the Index and Time
        mDataRowIndices[mDataRowIndicesIndex++] = this.sensorReadingHeader;
        mDataRowIndices[mDataRowIndicesIndex++] = this.sensorReadingTime;

        for (Sensor tempSensor2 : mVFlowSensorList) {
            // Raw-sample column header, labelled with the sensor's raw units.
            mDataRowIndices[mDataRowIndicesIndex++] = String.format(this.mLocale, "%1$s %2$s: %3$s",
                    getSensorStringType(tempSensor2.getType()), this.sensorReadingsSampleUnits, tempSensor2.getRawUnits());

            // Display column header, labelled with the sensor's converted units as reported by the
            // sensor, while the cell value comes from the default display unit.
            mDataRowIndices[mDataRowIndicesIndex++] = String.format(this.mLocale, "%1$s %2$s: %3$s",
                    getSensorStringType(tempSensor2.getType()), this.sensorReadingDisplayUnits, tempSensor2.getConvertedUnits());
        }

        mDataRowIndices[mDataRowIndicesIndex++] = String.format(this.mLocale, "%1$s", this.sensorRegisterName);
        mDataRowIndices[mDataRowIndicesIndex] = String.format(this.mLocale, "%1$s", this.sensorDiffuserName);

        this.mLogDataBlock.add(mDataRowIndices);

        // Setting Header Log to File
        this.mLogFiler.setHeaderLogSection(this.mHeaderBlock);
        // Setting Comment Log to File
        this.mLogFiler.setCommentLogSection(this.mCommentBlock);
        // Setting Data Index Table to File and Saving Data Index Table to File
        this.mLogFiler.setDataLogSection(this.mLogDataBlock);
        this.mLogFiler.saveFile();

    }//end of initializeLogFile()

    /**
     * Holds the two strings getReading returns, so logPoint can place them in adjacent cells.
     */
    private class RawAndConvertedValues {
        String mRawValue;
        String mConvertedValue;

        public String getConvertedValue() {
            return mConvertedValue;
        }

        public void setConvertedValue(String mConvertedValue) {
            this.mConvertedValue = mConvertedValue;
        }

        public String getRawValue() {
            return mRawValue;
        }

        public void setRawValue(String mRawValue) {
            this.mRawValue = mRawValue;
        }
    }


}//end of class: Logger
