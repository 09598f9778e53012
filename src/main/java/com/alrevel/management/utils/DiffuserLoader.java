/*
 * Reads diffuser definitions from a versioned CSV, turns diffusers back into record values, and
 * loads, caches and copies diffuser images. A CSV line with a single value, or an empty second
 * value, holds the list version; each other line becomes a Diffuser through convertRecord, whose
 * field order createRecord mirrors. getDiffuserAssets parses the bundled asset list once per
 * loader and keeps the result. Images share a static cache keyed by file name, filled by
 * loadBitmapFromFile and by copyImageAssetsTo after it writes the bundled images to a folder as
 * PNG.
 */
package com.alrevel.management.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alrevel.management.Log.Log;
import com.alrevel.management.types.CapPresent;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Shape;
import com.alrevel.management.types.Type;
import com.alrevel.management.types.Units;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * A loader to load diffusers from csv, including their images.
 */
public class DiffuserLoader {

    private static final String TAG = DiffuserLoader.class.getSimpleName().toUpperCase();

    /**
     * Shared by every loader instance and never cleared; keyed by file name alone, so the same
     * name from two folders maps to one entry.
     */
    private static final HashMap<String, Bitmap> IMAGE_CACHE = new HashMap<>();


    private Context          context;
    /**
     * Stays null until getDiffuserAssets first parses successfully, then holds that list for later
     * calls.
     */
    private List<Diffuser>   diffusers;


    public DiffuserLoader(Context context) { this.context = context; }


    /**
     * Reads a diffuser.
     *
     * @param record the csv to read
     * @return a diffuser from data in a record
     */
    private static Diffuser convertRecord(CSVRecord record) {
        // Fields are read strictly by position; a record with too few values makes next() throw
        // NoSuchElementException, and a non-numeric field or an unmatched enum name throws from
        // valueOf.
        Iterator<String> iterator = record.iterator();
        Diffuser         diffuser = new Diffuser();

        diffuser.setId(                      Integer.valueOf(iterator.next()));
        diffuser.setName(                               iterator.next());
        diffuser.setImageName(                          iterator.next());
        diffuser.setType(                       Type.valueOf(iterator.next()));
        diffuser.setCapPresent(             CapPresent.valueOf(iterator.next()));
        diffuser.setDimensions(                             // Dimensions
            new Diffuser.Dimensions(Double.valueOf(iterator.next()), // Width
                                      Double.valueOf(iterator.next()), // Height
                                              Units.valueOf(iterator.next()), // Units
                                              Shape.valueOf(iterator.next())  // Shape
            ));
        diffuser.setNeckDimensions( // NeckDimensions
            new Diffuser.NeckDimensions(Double.valueOf(iterator.next()), // Width
                                 Double.valueOf(iterator.next()), // Height
                                                 Units.valueOf(iterator.next()), // Units
                                                 Shape.valueOf(iterator.next())  // Shape
            ));
        diffuser.setMaxFlow(          Double.valueOf(iterator.next()));

        // Each coefficient block begins with a marker and a count; both are skipped and a fixed
        // number of values is read: three here, one for the inflection block, four each for high
        // and low.
        iterator.next(); // [BACKFLOWCOEFFICIENTS]
        iterator.next(); // Ignored
        diffuser.setBackflowCoefficients(
            Arrays.asList( // BackflowCoefficients
                Double.valueOf(iterator.next()), 
                Double.valueOf(iterator.next()), 
                Double.valueOf(iterator.next())
            ));
        iterator.next(); // [FLOWCOEFFICIENTINFLECTION]
        iterator.next(); // Ignored
        diffuser.setFlowInflectionCoefficient(Double.valueOf(iterator.next()));
        iterator.next(); // [FLOWCOEFFICIENTHIGH]
        iterator.next(); // Ignored
        diffuser.setFlowHighCoefficients(
            Arrays.asList( // FlowHighCoefficients
                Double.valueOf(iterator.next()), 
                Double.valueOf(iterator.next()), 
                Double.valueOf(iterator.next()), 
                Double.valueOf(iterator.next())
            ));
        iterator.next(); // [FLOWCOEFFICIENTLOW]
        iterator.next(); // Ignored
        diffuser.setFlowLowCoefficients(
            Arrays.asList( // FlowLowCoefficients
                Double.valueOf(iterator.next()), 
                Double.valueOf(iterator.next()), 
                Double.valueOf(iterator.next()), 
                Double.valueOf(iterator.next())
            ));

        return diffuser;
    }


    /**
     * Converts a diffuser into the list of values of a csv record.
     *
     * @param diffuser the diffuser to use for conversion
     * @return the values of a csv record from the diffuser
     */
    public static List<String> createRecord(Diffuser diffuser) {
        List<String> record = new ArrayList<>();

        // Column order must stay in step with convertRecord; e.g. three backflow coefficients give
        // the marker, "3", then the three values.
        record.add(String.valueOf(diffuser.getId()));
        record.add(diffuser.getName());
        record.add(diffuser.getImageName());
        record.add(diffuser.getType().getName());
        record.add(diffuser.getCapPresent().getName());
        record.add(String.valueOf(diffuser.getDimensions().getWidth()));
        record.add(String.valueOf(diffuser.getDimensions().getHeight()));
        record.add(diffuser.getDimensions().getUnits().getAbbreviation());
        record.add(diffuser.getDimensions().getShape().getName());
        record.add(String.valueOf(diffuser.getNeckDimensions().getWidth()));
        record.add(String.valueOf(diffuser.getNeckDimensions().getHeight()));
        record.add(diffuser.getNeckDimensions().getUnits().getAbbreviation());
        record.add(diffuser.getNeckDimensions().getShape().getName());
        record.add(String.valueOf(diffuser.getMaxFlow()));

        double[] backflowCoefficients = diffuser.getBackflowCoefficientsAsDoubles();
        record.add("[BACKFLOWCOEFFICIENTS]");
        record.add(String.valueOf(backflowCoefficients.length));
        for (double c : backflowCoefficients) record.add(String.valueOf(c));

        record.add("[FLOWCOEFFICIENTINFLECTION]");
        // The inflection block always holds one value, so its count is written as a constant 1.
        record.add(String.valueOf(1));
        record.add(String.valueOf(diffuser.getFlowInflectionCoefficient()));

        double[] flowHighCoefficients = diffuser.getFlowHighCoefficientsAsDoubles();
        record.add("[FLOWCOEFFICIENTHIGH]");
        record.add(String.valueOf(flowHighCoefficients.length));
        for (double coeff : flowHighCoefficients) record.add(String.valueOf(coeff));

        double[] flowLowCoefficients = diffuser.getFlowLowCoefficientsAsDoubles();
        record.add("[FLOWCOEFFICIENTLOW]");
        record.add(String.valueOf(flowLowCoefficients.length));
        for (double coeff : flowLowCoefficients) record.add(String.valueOf(coeff));

        return record;
    }


    /**
     * Whether the external csv needs to be upgraded.
     *
     * @param context the current context
     * @return true if needs update, false otherwise
     * @throws IOException if cvs cannot be opened
     */
    public static boolean csvNeedsUpgrade(Context context) throws IOException {
        // Compares the version line of the external copy with that of the bundled asset; e.g.
        // external 3 against assets 4 returns true, while equal versions return false.
        // loadListVersion closes both streams, and a missing external file throws
        // FileNotFoundException.
        InputStream        externalInputStream = new FileInputStream(VelletiaFileUtils.EXTERNAL_DIFFUSER_LIST);
        int                externalListVersion = loadListVersion(externalInputStream);
        InputStream        assetsInputStream   = context.getAssets().open(VelletiaFileUtils.ASSETS_DIFFUSER_LIST);
        int                assetsListVersion   = loadListVersion(assetsInputStream);

        return (externalListVersion < assetsListVersion);
    }


    /**
     * Reads the version from the first line of a csv input stream.
     *
     * @param inputStream the input stream to use
     * @return the list version of the diffuser csv
     * @throws IOException if problems arise reading the stream
     */
    public static int loadListVersion(InputStream inputStream) throws IOException {
        // The whole stream is parsed although only the first record is used; an empty stream makes
        // get(0) throw IndexOutOfBoundsException, and a non-integer first field throws
        // NumberFormatException.
        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
        CSVParser         parser = new CSVParser(reader, CSVFormat.DEFAULT);
        CSVRecord         record = parser.getRecords().get(0);

        inputStream.close();

        return Integer.valueOf(record.get(0));
    }


    /**
     * The stream is not closed here; getDiffuserAssets, the caller shown, closes it in its finally
     * block.
     */
    public static List<Diffuser> loadDiffusers(InputStream inputStream) throws IOException {
        List<Diffuser>      diffusers = new ArrayList<>();
        InputStreamReader   reader    = new InputStreamReader(inputStream, "UTF-8");
        CSVParser           parser    = new CSVParser(reader, CSVFormat.DEFAULT);

        // Version lines may appear anywhere and are only checked: with
        // ASSETS_DIFFUSER_LIST_VERSION at 5, a line reading 4 aborts the whole load with a
        // RuntimeException, while 5 or 6 is accepted.
        for (CSVRecord record : parser.getRecords())
            if ((record.size() == 1) || record.get(1).equals("")) { // A line with a single value holds the list version
                int       listVersion = Integer.valueOf(record.get(0));
                if (listVersion < VelletiaFileUtils.ASSETS_DIFFUSER_LIST_VERSION)
                    throw new RuntimeException("Diffuser list version does not match expected.");
            } else diffusers.add(convertRecord(record));

        return diffusers;
    }


    public static Bitmap loadBitmapFromFile(File imageDir, String imageName) { return loadBitmapFromFile(imageDir, imageName, false); }
    /**
     * With ignoreCache false, a name already cached is returned without touching imageDir.
     * Otherwise the file is decoded and the result, null if it cannot be decoded, replaces the
     * cache entry. A missing file is logged and null returned with the cache left unchanged.
     */
    public static Bitmap loadBitmapFromFile(File imageDir, String imageName, boolean ignoreCache) {
        Bitmap      bitmap      = null;

        if (!ignoreCache && IMAGE_CACHE.containsKey(imageName)) bitmap = IMAGE_CACHE.get(imageName);
        else {
            InputStream inputStream = null;

            try {
                inputStream = new FileInputStream(new File(imageDir, imageName));
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled    = false; // Keep the image's original pixel size.
                bitmap              = BitmapFactory.decodeStream(inputStream, null, options);

                IMAGE_CACHE.put(imageName, bitmap);
            } catch (IOException e) {
                Log.e(TAG, "Could not load image for name " + imageName, e);
            } finally {
                if (inputStream != null) try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Issues with closing the bitmap file input stream.", e);
                }
            }
        }

        return bitmap;
    }


    public List<Diffuser> getDiffuserAssets() {
        // Parsing happens only while diffusers is null; if it throws, the field stays null and the
        // next call retries. IOExceptions are logged and rethrown unchecked, and the version
        // check's RuntimeException also propagates, so callers never get a partial list.
        if (diffusers == null) {
            InputStream assetStream = null;

            try {
                assetStream = context.getAssets().open(VelletiaFileUtils.ASSETS_DIFFUSER_LIST);
                diffusers   = loadDiffusers(assetStream);
            } catch (IOException e) {
                Log.e(TAG, "Could not load diffusers.", e);
                throw new RuntimeException(e);
            } finally {
                if (assetStream != null) try {
                    assetStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Issues with closing the diffuser assets input stream.", e);
                }
            }
        }

        return diffusers;
    }


    private Map<String, Bitmap> getImageAssets() {
        Map<String, Bitmap> images      = null;
        InputStream         inputStream = null;

        try {
            images              = new HashMap<>();
            // list returns bare names within the folder, so each is joined back to the folder path
            // to open the asset; the map is keyed by that bare name.
            String[] fileNames  = context.getAssets().list(VelletiaFileUtils.ASSETS_DIFFUSER_IMAGES);

            for (String fileName : fileNames) {
                // Only one asset stream is open at a time: the previous one is closed before the
                // next opens, and the last is closed in finally.
                if (inputStream != null) inputStream.close();
                inputStream = context.getAssets().open(VelletiaFileUtils.ASSETS_DIFFUSER_IMAGES + File.separator + fileName);
                images.put(fileName, BitmapFactory.decodeStream(inputStream));
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not load diffusers images.", e);
            throw new RuntimeException(e);
        } finally {
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Issues with closing the image assets input stream.", e);
            }
        }

        return images;
    }


    /**
     * Writes each bundled image as a PNG named after its asset file into dir, overwriting existing
     * files. getImageAssets runs before the try, so an asset read failure propagates as a
     * RuntimeException; a write failure, including a bitmap that decoded to null, returns false,
     * and files already written stay in dir.
     */
    public boolean copyImageAssetsTo(File dir) {
        if (!dir.exists()) dir.mkdirs();

        Map<String, Bitmap> images              = getImageAssets();
        boolean             successfullyLoaded  = true;
        FileOutputStream    outputStream        = null;

        try {
            for (String imageName : images.keySet()) {
                if (outputStream != null) outputStream.close();
                outputStream = new FileOutputStream(new File(dir, imageName));
                images.get(imageName).compress(Bitmap.CompressFormat.PNG, 90, outputStream);
            }

            // Reached only after every file is written, so a failed copy adds none of these images
            // to the shared cache.
            IMAGE_CACHE.putAll(images);
        } catch (Exception e) {
            Log.e(TAG, "Could not copy diffusers images.", e);
            successfullyLoaded = false;
        } finally {
            if (outputStream != null) try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Issues with closing the diffuser output stream.", e);
            }
        }

        return successfullyLoaded;
    }
}
