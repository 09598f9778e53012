package com.alrevel.mobilemeter.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.alrevel.airflowhood.R;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.Log;
import com.alrevel.uhhinterface.Probe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This util class contains methods which help compare firmware versions so we
 * know if an upgrade is necessary.
 */
public class FirmwareUpdateUtil {
    /**
     * TAG used for all logging from this class.
     */
    private static final String TAG = "VersionError";

    /**
     * Enum containing info for possible firmware update states.
     */
    public enum FirmwareUpdateStates {
        /**
         * Each toString returns the same text as the constant's name.
         */
        NONE("NONE"),
        INITIALIZING("INITIALIZING"),
        RUNNING("RUNNING"),
        VERIFYING("VERIFYING"),
        REBOOTING("REBOOTING"),
        COMPLETE("COMPLETE"),
        CANCELLED("CANCELLED");

        private String mFWString;

        private FirmwareUpdateStates(String firmwareState) {
            mFWString = firmwareState;
        }

        /**
         * @return String representation of the enum
         */
        @Override
        public String toString() {
            return mFWString;
        }
    }

    /**
     * Enum containing info for possible image loader error types.
     */
    public enum ImageLoaderErrorType {
        NONE("NONE"),
        UNKNOWN("UNKNOWN"),
        FILEOPEN("FILEOPEN"),
        WRITE("WRITE"),
        READ("READ"),
        HASH("HASH"),
        TIMEOUT("TIMEOUT"),
        CMDRESPERR("CMDRESPERR");

        private String mErrorType;

        private ImageLoaderErrorType(String errorType) {
            mErrorType = errorType;
        }

        /**
         * @return String representation of the enum
         */
        @Override
        public String toString() {
            return mErrorType;
        }
    }

    /**
     * This checks if there is a new firmware version available for the passed
     * in Probe instance.
     *
     * @param p
     * @return 0 if same version, -1 if upgrade available or 1 if a newer
     * version is on the probe than the assets.
     */
    public static int isNewFWVersion(Context context, Probe p) {
        // 0 means the versions are equal, or no comparison was done.
        int mVersionCheck = 0;
        // Only "SAH" probes are compared; every other type reports 0.
        if (!p.getType().equals("SAH")) return mVersionCheck;

        // An absent or uninitialised probe also reports 0, the same as equal versions.
        boolean mWriteSafe = p.isPresent() && p.isInitialized();
        if (mWriteSafe) {
            String probeVersion = getCurrentVersion(p);
            String assetsVersion = getNewVersion(context);

            String tag = "[FirmwareUpdateUtil][isNewFWVersion] ";
            Log.i(TAG, tag + "probeVersion: " + probeVersion);
            Log.i(TAG, tag + "assetsVersion: " + assetsVersion);

            // No version could be read from the assets, so no comparison is done.
            if (assetsVersion.equals(context.getString(R.string.firmware_util_unknown_version_error))) {
                return mVersionCheck;
            }

            // split takes a regex, so the dot is escaped; a bare "." would match every character.
            String probeNums[] = probeVersion.split("\\.");

            String assetsNums[] = assetsVersion.split("\\.");

            //Compare each number of the versions in order
            for (int i = 0, length = Math.min(probeNums.length, assetsNums.length); i < length; i++) {
                // A non-numeric part throws NumberFormatException out of this method.
                int probeNum = Integer.valueOf(probeNums[i]);
                int assetsNum = Integer.valueOf(assetsNums[i]);

                if (probeNum < assetsNum) {
                    mVersionCheck = -1;
                    break;
                } else if (probeNum > assetsNum) {
                    mVersionCheck = 1;
                    break;
                }
            }

            //If all version numbers are equal, just check which has more numbers
            if (mVersionCheck == 0 && probeNums.length != assetsNums.length) {
                if (probeNums.length > assetsNums.length) {
                    mVersionCheck = 1;
                } else {
                    mVersionCheck = -1;
                }
            }
        }
        return mVersionCheck;
    }

    /**
     * Gets the current firmware version measured and logged on the probe.
     *
     * @return string of full version number including build number.
     */
    public static String getCurrentVersion(Probe p) {
        return p.getVersionNumber();
    }

    /**
     * Gets the accompanying firmware update file for this application.
     *
     * @return string of full version number including build number.
     */
    public static String getNewVersion(Context context) {
        InputStream mIS = null;
        InputStreamReader mISR = null;
        BufferedReader mBR = null;
        String mVersionString = "";

        try {
            AssetManager mAM = context.getAssets();
            // Only the first line of the asset is read as the version.
            mIS = mAM.open(VelletiaFileUtils.ASSETS_FIRMWARE_VERSION_PATH);
            mISR = new InputStreamReader(mIS);
            mBR = new BufferedReader(mISR);
            mVersionString = mBR.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure, the error text from resources is returned in place of a version.
            mVersionString = context.getString(R.string.firmware_util_unknown_version_error);
        } finally {
            // Each reader is closed in its own try, so one failed close does not skip the rest.
            if (mBR != null) {
                try {
                    mBR.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mISR != null) {
                try {
                    mISR.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mIS != null) {
                try {
                    mIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return mVersionString;
    }
}
