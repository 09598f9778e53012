/*
 * Copies each file found under the DefaultProject/Default asset folder into
 * VelletiaFileUtils.DEFAULT_PROJECT_FOLDER, creating that folder first if it does not exist.
 * loadDefaultProjectFromAssets lists the assets, then opens each one and streams it through
 * copyFile into a file of the same name; a failure on one file is logged and the loop moves on to
 * the next.
 */
package com.alrevel.management.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.alrevel.management.Log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DefaultProjectLoader {

    public static void loadDefaultProjectFromAssets(Context context) {
        AssetManager assetManager = context.getAssets();
        String[] fileNames = null;

        try {
            fileNames = assetManager.list("DefaultProject/Default");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }

        if (!VelletiaFileUtils.DEFAULT_PROJECT_FOLDER.exists())
            VelletiaFileUtils.DEFAULT_PROJECT_FOLDER.mkdirs();

        // If listing failed, fileNames stays null and nothing is copied, though the target folder
        // has still been created.
        if (fileNames != null) for (String fileName : fileNames) {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                inputStream = assetManager.open("DefaultProject/Default" + File.separator + fileName);
                // FileOutputStream opens without append, so a file already in the folder under the
                // same name is overwritten.
                outputStream = new FileOutputStream(VelletiaFileUtils.DEFAULT_PROJECT_FOLDER + File.separator + fileName);
                copyFile(inputStream, outputStream);
            } catch (IOException e) {
                Log.e("tag", "Failed to copy asset file: " + fileName, e);
            } finally {
                if (inputStream != null) try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore.
                }
                if (outputStream != null) try {
                    outputStream.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // read returns -1 only at end of stream; writing just the bytes read keeps a short last
        // chunk, e.g. 300 of a 1324-byte file, free of stale buffer data.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
