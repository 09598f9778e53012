/*
 * Keeps the diffuser catalogue as a CSV file in external storage. The constructor and
 * checkDiffuserFile rewrite the file from DiffuserLoader's bundled assets, and copy the image
 * assets, when the file is missing or csvNeedsUpgrade reports that it needs an upgrade. Every read
 * parses the whole file. get, findByName and remove scan the parsed list, and remove and add write
 * the whole file again. The written file starts with the asset list version record, followed by
 * one record per diffuser. Query objects are not supported.
 */
package com.alrevel.management.localfs;

import android.content.Context;

import com.alrevel.management.Log.Log;
import com.alrevel.management.managers.DiffuserManager;
import com.alrevel.management.querying.DiffuserQuery;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.utils.DiffuserLoader;
import com.alrevel.management.utils.VelletiaFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CSVDiffuserManager extends DiffuserManager {

    private static final String TAG = CSVDiffuserManager.class.getSimpleName();
    private Context mContext;
    private final File diffuserList;
    private final File diffuserFolder;

    /**
     * Unlike checkDiffuserFile, this lets an IOException from the loader propagate, so
     * construction fails.
     */
    public CSVDiffuserManager(Context context) throws IOException {
        mContext = context;
        diffuserList = VelletiaFileUtils.EXTERNAL_DIFFUSER_LIST;
        diffuserFolder = VelletiaFileUtils.EXTERNAL_DIFFUSER_FOLDER;
        if (!diffuserList.exists() || DiffuserLoader.csvNeedsUpgrade(context)) {
            DiffuserLoader diffuserLoader = new DiffuserLoader(context);
            writeDiffuserList(diffuserLoader);
        }
    }

    @Override
    public void checkDiffuserFile() {
        try {
            // Same check as the constructor, but a failure here is only logged and the call
            // returns normally.
            if (!diffuserList.exists() || DiffuserLoader.csvNeedsUpgrade(mContext)) {
                DiffuserLoader diffuserLoader = new DiffuserLoader(mContext);
                writeDiffuserList(diffuserLoader);
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not load diffuser file.", e);
            e.printStackTrace();
        }
    }

    @Override
    public List<Diffuser> list() {
        List<Diffuser> diffusers;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(diffuserList);
            // A read error yields an empty list, so callers cannot tell an unreadable file from an
            // empty catalogue. The finally block closes the stream either way.
            diffusers = DiffuserLoader.loadDiffusers(fis);
        } catch (IOException e) {
            Log.e(TAG, "Could not load diffuser file.", e);
            diffusers = new ArrayList<>();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Couldn't close stream
                    e.printStackTrace();
                }
            }
        }

        return diffusers;
    }

    @Override
    public Diffuser get(int id) {
        List<Diffuser> diffusers = list();
        // Parses the whole file on each call, returns the first diffuser with that id, and returns
        // null when none matches.
        for (Diffuser diffuser : diffusers) {
            if (diffuser.getId() == id)
                return diffuser;
        }
        return null;
    }

    @Override
    public boolean remove(Diffuser item) {
        List<Diffuser> diffusers = list();
        int toRemove = -1;
        // Only the first diffuser with a matching id is removed. When none matches, the -1 marker
        // makes this return false without rewriting the file.
        for (int i = 0; i < diffusers.size(); i++) {
            Diffuser d = diffusers.get(i);
            if (item.getId() == d.getId()) {
                toRemove = i;
                break;
            }
        }
        if (toRemove == -1)
            return false;
        diffusers.remove(toRemove);
        // The result is whether rewriting the file succeeded.
        return writeDiffuserList(diffusers);
    }

    @Override
    public Diffuser add(Diffuser item) {
        List<Diffuser> diffusers;
        // Read here and not through list(), whose empty list on a read error would be written
        // back with this item alone. A file that can't be read is left as it is.
        try (FileInputStream fis = new FileInputStream(diffuserList)) {
            diffusers = DiffuserLoader.loadDiffusers(fis);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The item goes at the end of the file. The write result is ignored, so the item is
        // returned even if saving failed.
        diffusers.add(item);
        writeDiffuserList(diffusers);
        return item;
    }

    @Override
    public DiffuserQuery createQuery() {
        // The CSV store offers no queries, so callers must use list() or findByName().
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Diffuser> findByName(String name) {
        List<Diffuser> diffusers = list();
        List<Diffuser> results = new ArrayList<>();
        for (Diffuser diffuser : diffusers) {
            // The comparison is exact and case-sensitive. A null name argument matches nothing.
            if (diffuser.getName().equals(name)) {
                results.add(diffuser);
            }
        }
        return results;
    }

    private boolean writeDiffuserList(DiffuserLoader loader) {
        // The && short-circuits, so images are copied only after the list was written. The result
        // is true only when both steps succeed.
        return writeDiffuserList(loader.getDiffuserAssets()) &&
                loader.copyImageAssetsTo(VelletiaFileUtils.EXTERNAL_DIFFUSER_IMAGES);
    }

    private boolean writeDiffuserList(List<Diffuser> diffusers) {
        try {
            // The mkdirs result is not checked. If the folder cannot be made, the FileWriter below
            // fails and the method returns false.
            if (!diffuserFolder.exists()) diffuserFolder.mkdirs();
            // FileWriter truncates the existing file, so the list is replaced rather than appended
            // to.
            FileWriter writer = new FileWriter(diffuserList);
            CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT);
            // The first record holds ASSETS_DIFFUSER_LIST_VERSION ahead of the diffuser rows.
            csvPrinter.printRecord(VelletiaFileUtils.ASSETS_DIFFUSER_LIST_VERSION);
            for (Diffuser diffuser :
                    diffusers) {
                List<String> record = DiffuserLoader.createRecord(diffuser);
                csvPrinter.printRecord(record);
            }
            csvPrinter.flush();
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "Could not write diffuser list", e);
            return false;
        }
        return true;
    }
}
