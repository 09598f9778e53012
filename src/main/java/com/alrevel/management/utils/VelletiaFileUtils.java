/*
 * Builds every storage and asset path the app uses and keeps them in static fields that
 * setMainFolder fills from one root folder name under external storage. Those fields stay null
 * until setMainFolder runs, so it must be called before the project, transaction and hash helpers,
 * which all read them. Projects are numbered folders under ProjectDir, and each transaction inside
 * one is a file named by its number plus the .trns extension. The helpers create, list and scan
 * these files to find the highest number in use. The diffuser list that setMainFolder chooses is
 * also the file that getDiffuserListHash digests.
 */
package com.alrevel.management.utils;

import android.content.Context;
import android.os.Environment;

import com.alrevel.management.Log.Log;
import com.alrevel.management.types.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;

public class VelletiaFileUtils
{
    /**
     * Resolved once when the class loads; every external path below hangs off this directory.
     */
    public static final File EXTERNAL_STORAGE = Environment.getExternalStorageDirectory();
    public static File MAIN_FOLDER;
    public static File PROJECTS_FOLDER;
    public static File OLD_PROJECTS_FOLDER;

    public static File EXTERNAL_DIFFUSER_FOLDER;
    public static File EXTERNAL_DIFFUSER_LIST;
    public static File EXTERNAL_DIFFUSER_IMAGES;
    public static String ASSETS_DIFFUSER_LIST;
    public static String ASSETS_DIFFUSER_IMAGES;
    public static File ASSETS_FIRMWARE_VERSION;
    public static File ASSETS_FIRMWARE;
    public static String ASSETS_FIRMWARE_VERSION_PATH;
    public static String ASSETS_FIRMWARE_PATH;
    public static String TEMP_EXTERN_FIRMWARE_FILE_PATH;
    public static String TEMP_EXTERN_FIRMWARE_FOLDER_PATH;
    public static File CONNECTION_LOG_FOLDER;
    public static File CONNECTION_LOG_FILE;
    /**
     * Stays 0 until setMainFolder reads the version from the bundled diffuser list asset.
     */
    public static int ASSETS_DIFFUSER_LIST_VERSION = 0;

    public static File DEFAULT_PROJECT_FOLDER;

    private static final String TAG = "VelletiaFileUtils";
    public final static String PROJECT_EXTENSION = ".prj";
    public final static String TRANSACTION_EXTENSION = ".trns";
    public final static String DIFFUSER_LIST_FOLDER_NAME = "DiffuserList/";
    public final static String ASSETS_DIFFUSER_BASE_PATH = "RegisterAndDiffuserLists/";
    public final static String ASSETS_DEFAULT_PROJECT_BASE_PATH = "DefaultProject/";
    public final static String ASSETS_DEFAULT_PROJECT_BASE_FOLDER_NAME = ASSETS_DEFAULT_PROJECT_BASE_PATH + "Default";
    /**
     * Name of the default project's folder under PROJECTS_FOLDER, which gives ProjectDir/1 with
     * the current value.
     */
    public static String DEFAULT_PROJECT_FILE_NAME = "1";

    public static final String DIFFUSER_LIST_FILENAME = "diffuser_list.csv";
    public static final String DIFFUSER_LIST_NEW_FILENAME = "diffuser_list_new.csv";
    public static final String DIFFUSER_FILE_NAME = "diffuser_list";
    public static final String DIFFUSER_DIRECTORY_NAME = "DiffuserList";
    public static final String DIFFUSER_IMAGE_DIRECTORY_NAME = "DiffuserImages";
    public static final String DIFFUSER_IMAGES_FOLDER_NAME = "DiffuserImages";
    public static final String FIRMWARE_VERSION_FILENAME = "firmware_version.txt";
    public static final String FIRMWARE_FILENAME = "new_firmware.bin";
    public static final String VELLETIA_METADATA = "velletiaMetadata";
    public static final String METADATA_HASH_KEY = "hashCode";

    public static final String CONNECTION_LOG_FILE_NAME = "connection_log";
    public static String CONNECTION_LOG_FOLDER_NAME = "ConnectionLog/";

    public static final String ASSETS_FIRMWARE_FOLDER_PATH = "Firmware/";

    /**
     * capType must be non-null because equals is called on it. Exactly "Old Cap" selects
     * diffuser_list.csv for both the external list and the asset list, and any other value selects
     * diffuser_list_new.csv. If the chosen asset is absent, the asset open at the end throws
     * IOException after all the path fields have already been assigned.
     */
    public static void setMainFolder(Context c, String mainFolderName, String capType) throws IOException {
        MAIN_FOLDER =  new File(EXTERNAL_STORAGE, mainFolderName + "/");
        Log.i(TAG, "MAIN FOLDER: " + MAIN_FOLDER.getAbsolutePath());
        PROJECTS_FOLDER = new File(MAIN_FOLDER, "ProjectDir/");
        OLD_PROJECTS_FOLDER = new File(MAIN_FOLDER, "OldProjects/");

        EXTERNAL_DIFFUSER_FOLDER = new File(MAIN_FOLDER, DIFFUSER_LIST_FOLDER_NAME);
        Log.i(TAG, "EXTERNAL DIFFUSER FOLDER: " + EXTERNAL_DIFFUSER_FOLDER.getAbsolutePath());
        EXTERNAL_DIFFUSER_IMAGES = new File(EXTERNAL_DIFFUSER_FOLDER, DIFFUSER_IMAGES_FOLDER_NAME);

        if (capType.equals("Old Cap")){
            EXTERNAL_DIFFUSER_LIST = new File(EXTERNAL_DIFFUSER_FOLDER, DIFFUSER_LIST_FILENAME);
            ASSETS_DIFFUSER_LIST = ASSETS_DIFFUSER_BASE_PATH + DIFFUSER_LIST_FOLDER_NAME + DIFFUSER_LIST_FILENAME;
        } else {
            EXTERNAL_DIFFUSER_LIST = new File(EXTERNAL_DIFFUSER_FOLDER, DIFFUSER_LIST_NEW_FILENAME);
            ASSETS_DIFFUSER_LIST = ASSETS_DIFFUSER_BASE_PATH + DIFFUSER_LIST_FOLDER_NAME + DIFFUSER_LIST_NEW_FILENAME;
        }

        Log.i(TAG, "EXTERNAL DIFFUSER LIST FOLDER: " + EXTERNAL_DIFFUSER_LIST.getAbsolutePath());
        Log.i(TAG, "ASSETS DIFFUSER LIST FOLDER: " + ASSETS_DIFFUSER_LIST);
        ASSETS_DIFFUSER_IMAGES = ASSETS_DIFFUSER_BASE_PATH + DIFFUSER_LIST_FOLDER_NAME + DIFFUSER_IMAGE_DIRECTORY_NAME;
        // Asset paths are relative to the assets root, so these File objects hold relative paths
        // such as Firmware/firmware_version.txt rather than locations under MAIN_FOLDER.
        ASSETS_FIRMWARE_VERSION = new File(ASSETS_FIRMWARE_FOLDER_PATH, FIRMWARE_VERSION_FILENAME);
        ASSETS_FIRMWARE = new File(ASSETS_FIRMWARE_FOLDER_PATH, FIRMWARE_FILENAME);
        ASSETS_FIRMWARE_VERSION_PATH = ASSETS_FIRMWARE_FOLDER_PATH + FIRMWARE_VERSION_FILENAME;
        ASSETS_FIRMWARE_PATH = ASSETS_FIRMWARE_FOLDER_PATH + FIRMWARE_FILENAME;
        // Mirrors the asset firmware layout under the main folder, for example
        // <main>/Firmware/new_firmware.bin, so this file path sits inside the folder path built on
        // the next line.
        TEMP_EXTERN_FIRMWARE_FILE_PATH = MAIN_FOLDER + File.separator + ASSETS_FIRMWARE_PATH;
        TEMP_EXTERN_FIRMWARE_FOLDER_PATH = MAIN_FOLDER + File.separator + ASSETS_FIRMWARE_FOLDER_PATH;

        DEFAULT_PROJECT_FOLDER = new File(PROJECTS_FOLDER + File.separator + DEFAULT_PROJECT_FILE_NAME);

        CONNECTION_LOG_FOLDER = new File(MAIN_FOLDER, CONNECTION_LOG_FOLDER_NAME);
        CONNECTION_LOG_FILE = new File(CONNECTION_LOG_FOLDER, CONNECTION_LOG_FILE_NAME);

        // Opens the chosen list from the app assets and stores the version that DiffuserLoader
        // reads from it.
        ASSETS_DIFFUSER_LIST_VERSION = DiffuserLoader.loadListVersion(c.getAssets().open(ASSETS_DIFFUSER_LIST));
    }

    /**
     * Creates the numbered folder if it is missing and returns PROJECTS_FOLDER/<number>, for
     * example ProjectDir/7 for 7.
     */
    public static File getProjectFolder(final int projectNumber) {
        File projFolder = new File(PROJECTS_FOLDER, String.valueOf(projectNumber));

        if (!projFolder.exists()) {
            projFolder.mkdirs();
        }
        return projFolder;
    }

    public static boolean doesProjectFolderExist() {
        if (PROJECTS_FOLDER.exists())
            return true;
        else
            return false;
    }

    /**
     * Keeps only names ending in .trns; listFiles returns null if the folder cannot be listed.
     */
    public static File[] getTransactions(final int projectNumber) {
        return getProjectFolder(projectNumber).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(TRANSACTION_EXTENSION);
            }
        });
    }

    /**
     * Takes the highest all-digit folder name and ignores files and other names, so folders 3, 12
     * and Old give 12. An empty or unlistable folder gives 0. A digit-only name beyond int range
     * makes Integer.valueOf throw NumberFormatException.
     */
    public static int findLatestProjectId()
    {
        File[] projects = PROJECTS_FOLDER.listFiles();
        int latest = 0;

        if(projects != null)
        {
            for(File project : projects)
            {
                if(project.isDirectory() && StringUtils.isNumeric(project.getName()))
                {
                    Integer projectNum = Integer.valueOf(project.getName());

                    if(projectNum > latest)
                        latest = projectNum;
                }
            }
        }
        return latest;
    }

    public static int findLatestTransactionId(Project project)
    {
        return findLatestTransactionId(project.getId());
    }

    /**
     * Parses the text before .trns as the number, so 4.trns and 10.trns give 10. When the folder
     * holds no transaction files the result is Integer.MIN_VALUE, and callers must test for it. A
     * name like a.trns throws NumberFormatException, and the project folder is created if it is
     * missing.
     */
    public static int findLatestTransactionId(int projectNum)
    {
        File[] trxs = VelletiaFileUtils.getProjectFolder(projectNum).listFiles();
        Integer latest = Integer.MIN_VALUE;

        if(trxs != null)
        {
            for (File trx : trxs)
            {
                if (trx.getName().endsWith(VelletiaFileUtils.TRANSACTION_EXTENSION))
                {
                    Integer temp = Integer.valueOf(trx.getName().substring(0, trx.getName().indexOf(VelletiaFileUtils.TRANSACTION_EXTENSION)));

                    if(temp > latest)
                        latest = temp;
                }
            }
        }
        return latest;
    }

    /**
     * Returns the MD5 of the external diffuser list as lowercase hex. It returns null when MD5 is
     * unavailable or the file cannot be opened, and a read failure surfaces as a RuntimeException.
     */
    public static String getDiffuserListHash()
    {
        MessageDigest digest = null;

        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException e)
        {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        InputStream is = null;

        try
        {
            is = new FileInputStream(EXTERNAL_DIFFUSER_LIST);
        }
        catch(FileNotFoundException e)
        {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;

        try
        {
            while((read = is.read(buffer)) > 0)
            {
                digest.update(buffer, 0, read);
            }

            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            // BigInteger drops leading zero bytes, so the hex is left-padded to 32 characters: a
            // 31-digit result gets one leading space, which replace turns into 0.
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        }
        catch(IOException e)
        {
            throw new RuntimeException("Unable to process file for MD5", e);
        }
        finally
        {
            try
            {
                // Runs both on success and on a read failure, so the stream is closed before the
                // result or the exception leaves.
                is.close();
            }
            catch(IOException e)
            {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }
}
