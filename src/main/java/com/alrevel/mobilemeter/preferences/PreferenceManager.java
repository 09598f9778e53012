package com.alrevel.mobilemeter.preferences;

import android.content.Context;

import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.uhhdebugglog.Log;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The PreferenceManager is responsible for keeping track of all the created preferences for all the
 * current probes, sensors, devices and everything in between (branches, diffusers, etc.). It also 
 * controls reading in previous preferences from a saved file. The data is analogous to having 
 * a database.
 */
public class PreferenceManager {

    /**
     * Log tag shared with other classes, so these entries appear under "SensorActivity".
     */
    private static final String TAG = "SensorActivity";

    /**
     * Shared by every caller. It stays null until readPreferences, forceNewSingleton or
     * getPreferences(APP) sets it, and the probe and sensor lookups iterate it without a null
     * check.
     */
    private static ArrayList<Preferences> mPreferencesList;
    private static AppPreferences mAppPreferences;

    public PreferenceManager() {

        VelletiaActivity.logTrackingMessage("[PreferenceManager] [PreferenceManager]");
    }

    /**
     * Returns a list of all the currently active Probe objects.
     *
     * @return A list of all the current Probes.
     */
    public static List<Probe> getAllProbes() {

        VelletiaActivity.logTrackingMessage("[PreferenceManager] [getAllProbes]");

        return Arrays.asList(UHHAdapter.getInstance().getProbes());
    }

    /**
     * Writes out a serialized file to save preference data to persistent memory.
     *
     * @param activity The activity calling this method.
     */
    public static void writePreferences(Context activity) {

        VelletiaActivity.logTrackingMessage("[PreferenceManager] [writePreferences]");

        ObjectOutputStream oos = null;
        FileOutputStream fout = null;
        try {
            if (UHHAdapter.getInstance() != null) {
                // Each adapter gets its own file, named "<adapter prefix>_Preferences_data", so
                // preferences from different adapters never overwrite each other.
                String DATA_FILE = UHHAdapter.getInstance().getAdapterPrefix() + "_" + PREFERENCES_FILE;
                Log.i(TAG, "Writing file " + DATA_FILE);
                String path = activity.getFilesDir().getPath() +
                        java.io.File.separator + DATA_FILE;
                java.io.File f = new java.io.File(path);// if file doesnt
                // exists, then
                // create it
                if (!f.exists()) {
                    // The file is created even when there is no list to write. Reading an empty
                    // file later fails with an IOException, which readPreferences catches and
                    // logs.
                    f.createNewFile();
                }
                if (mPreferencesList != null) {
                    // MODE_PRIVATE replaces the whole file on every write, so the four objects
                    // below are always a complete set.
                    fout = activity.openFileOutput(DATA_FILE, Context.MODE_PRIVATE);
                    oos = new ObjectOutputStream(fout);
                    // Write order is list, probes, chosen devices, all devices. readPreferences
                    // reads back in exactly this order, so the two must change together.
                    oos.writeObject(mPreferencesList);


                    List<Probe> probes = getAllProbes();
                    // If the list is empty at this point, getPreferences(APP) replaces it with a
                    // new one holding only a fresh AppPreferences. The empty list has already been
                    // written above.
                    ArrayList<WiFiDirectDevice> chosenWiFiDevices = ((AppPreferences)getPreferences(PreferenceTypes.APP, null))
                            .getChosenWiFiDirectDevices();

                    // We want to store all of the devices that the Adapter know about
                    ArrayList<WiFiDirectDevice> devices = UHHAdapter.getInstance().getWiFiDirectDevices();

                    // Java serialization keeps shared references within one stream. Probes that
                    // are also referenced from ProbePreferences entries come back as the same
                    // objects, so the == lookups still match after reading.
                    oos.writeObject(probes);
                    oos.writeObject(chosenWiFiDevices);
                    oos.writeObject(devices);
                }

            }
        } catch (FileNotFoundException e) {
            VelletiaActivity.errorTracking("WritePreferences: Unable to find stored probes");
            Log.e(TAG, "Unable to find stored probes", e);
        } catch (IOException e) {
            VelletiaActivity.errorTracking("WritePreferences: Unable to open stored probes");
            Log.e(TAG, "Unable to open stored probes", e);
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
                if (oos != null) {
                    oos.close();
                }
                try {
                    // Blocks the calling thread for 15 ms after every write attempt, including
                    // failed ones.
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    VelletiaActivity.errorTracking("Sleep thread was interrupted");
                    Log.e(TAG, "Sleep thread was interrupted", e);
                    e.printStackTrace();
                }
            } catch (IOException i) {
                VelletiaActivity.errorTracking("There was an issue closing the object or input files. "
                        + i.getMessage());
                Log.e(TAG, "Unable to open stored probes", i);
            }
        }

    }

    /**
     * Reads in the serialized file from persistent memory and restores the previous preference data. If no
     * preference data exists, create a new preference data set.
     *
     * @param activity The activity calling this method.
     */
    @SuppressWarnings("unchecked")
    public static void readPreferences(Context activity) {

        VelletiaActivity.logTrackingMessage("[PreferenceManager] [readPreferences]");

        ObjectInputStream ois = null;
        FileInputStream fin = null;
        try {
            if (UHHAdapter.getInstance() != null) {
                String DATA_FILE = UHHAdapter.getInstance().getAdapterPrefix() + "_" + PREFERENCES_FILE;
                Log.i(TAG, "Reading file " + DATA_FILE);
                fin = activity.openFileInput(DATA_FILE);
                ois = new ObjectInputStream(fin);
                // Stored data is loaded only when nothing is in memory. If a list already has
                // entries, the file is opened but not read, and the in-memory data wins.
                if (mPreferencesList == null || mPreferencesList.isEmpty()) {
                    try {
                        // On a class-version mismatch the list keeps its previous value and the
                        // remaining objects are still attempted. Changing a serialVersionUID
                        // triggers this.
                        mPreferencesList = (ArrayList<Preferences>) ois.readObject();
                    } catch (InvalidClassException ex) {
                        VelletiaActivity.errorTracking("ReadPreferences Invalid Class Exception: Error retrieving handles");
                        Log.e(TAG, "Error retrieving handles", ex);
                    }


                    try {
                        // Must mirror the write order in writePreferences: probes, chosen devices,
                        // all known devices.
                        List<Probe> probes = (List<Probe>) ois.readObject();
                        List<WiFiDirectDevice> chosenWiFiDevices = (List<WiFiDirectDevice>) ois.readObject();
                        List<WiFiDirectDevice> wiFiDevices = (List<WiFiDirectDevice>) ois.readObject();

                        // Put all of the stored probe references into the adapter
                        for (Probe probe : probes) {
                            // Registers the deserialized probes with the adapter. They are the
                            // same instances referenced by the restored ProbePreferences, so probe
                            // lookups by identity keep working.
                            UHHAdapter.getInstance().putProbe(probe);
                        }

                        // Put all the chosen devices in the chosen devices collection
                        AppPreferences appPreferences = (AppPreferences)getPreferences(PreferenceTypes.APP, null);
                        if (chosenWiFiDevices != null) {
                            for (WiFiDirectDevice device : chosenWiFiDevices) {
                                appPreferences.addChosenWiFiDirectDevices(device);
                            }
                        }

                        if (!wiFiDevices.isEmpty()) {
                            for (WiFiDirectDevice device : wiFiDevices) {
                                UHHAdapter.getInstance().addWiFiDirectDevice(device);
                            }
                        }

                    } catch (InvalidClassException ex) {
                        VelletiaActivity.errorTracking("ReadPreferences Invalid Class Exception: Error retrieving handles");
                        Log.e(TAG, "Error retrieving handles", ex);
                    }
                }


            }
        } catch (IOException i) {
            VelletiaActivity.errorTracking("ReadPreferences IOException: Error retrieving handles");
            Log.e(TAG, "Error retrieving handles", i);
        } catch (ClassNotFoundException c) {
            VelletiaActivity.errorTracking("ReadPreferences Class Not Found Exception: Error retrieving handles");
            Log.e(TAG, "Error retrieving handles", c);
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
                if (ois != null) {
                    ois.close();
                }
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    VelletiaActivity.errorTracking("Sleep thread was interrupted");
                    Log.e(TAG, "Sleep thread was interrupted", e);
                    e.printStackTrace();
                }
            } catch (IOException i) {
                VelletiaActivity.errorTracking("There was an issue with the object or file input stream not closing. "
                        + i.getMessage());
                Log.e(TAG, "Sleep thread was interrupted", i);
                i.printStackTrace();
            }
        }
        // After this call the list is never null, though it may be empty and hold no
        // AppPreferences.
        if (mPreferencesList == null) {
            mPreferencesList = new ArrayList<Preferences>();
        }
    }

    /**
     * Add a new preference to the current list of preference data based on a probe.
     *
     * @param probe The probe that corresponds to the preference.
     *
     * @return If a preference for the probe already existed.
     */
    public static boolean addProbePreference(Probe probe) {

        if (probe != null) {
            VelletiaActivity.logTrackingMessage("[PreferenceManager] [addProbePreference]" +
                    " - Probe: " + (probe != null ? probe.getProbeName() : "NULL"));
        } else {
            VelletiaActivity.logTrackingMessage("[PreferenceManager] [addProbePreference]" +
                    " - Probe: NULL");
        }

        boolean isEqual = false;
        // Matching is by reference (==), not equals(): a distinct Probe object with the same data
        // gets its own entry. Needs the list initialised by readPreferences or forceNewSingleton.
        for (Preferences p : mPreferencesList) {
            if (p instanceof ProbePreferences) {
                ProbePreferences p2 = (ProbePreferences) p;
                if (probe == p2.getProbe()) {
                    isEqual = true;
                    return isEqual;
                }
            }
        }
        if (!isEqual) {
            // The probe must be non-null, since its type and sensors are dereferenced. A probe
            // with 3 sensors adds 4 entries: one ProbePreferences and then one SensorPreferences
            // per sensor.
            ProbePreferences toAdd = new ProbePreferences(probe);
            mPreferencesList.add(toAdd);
            List<Sensor> sensors = probe.getSensors();
            for(Sensor s : sensors) {
                SensorPreferences sp = new SensorPreferences(s);
                mPreferencesList.add(sp);
            }
        }
        // Returns false when new entries were added, and true only when the probe was already
        // present.
        return isEqual;
    }

    /**
     * This method may be implemented if an existing preference list needs to be wiped clean and a
     * new preference list is to be created. It will create a new array list of all preferences, and
     * return the new list.
     *
     * @return A list of all of the preferences.
     */
    public static ArrayList<Preferences> forceNewSingleton() {
        VelletiaActivity.logTrackingMessage("[PreferenceManager] [forceNewSingleton]");
        // Drops every entry, including AppPreferences. The next getPreferences(APP) sees an empty
        // list and creates a new one.
        mPreferencesList = new ArrayList<Preferences>();
        return mPreferencesList;
    }

    /**
     * Grants access to the corresponding preferences object based on the preference type (Sensor,
     * Probe...).
     *
     * @param type   A type of preference (Sensor, Probe...) that you are interested in getting out.
     * @param object An object related to the type of preference. This will NOT be used for Application
     *               preferences.
     *
     * @return A preference object corresponding to the specified parameters.
     */
    public static Preferences getPreferences(PreferenceTypes type, Object object) {
        Preferences preference = null;
        // ALL is not handled and returns null.
        switch (type) {
            case PROBE:
                try {
                    // A wrong argument type is caught and yields null. A null object matches the
                    // first entry whose probe is null.
                    Probe p = (Probe) object;
                    for (Preferences o : mPreferencesList) {
                        if (o instanceof ProbePreferences) {
                            ProbePreferences pp = (ProbePreferences) o;
                            // Identity comparison, same as in addProbePreference.
                            if (p == pp.getProbe()) {
                                preference = pp;
                                break;
                            }
                        }
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    VelletiaActivity.errorTracking("The parameter needs to be a Probe.");
                    Log.i(TAG, "The parameter needs to be a Probe.");
                }
                break;
            case SENSOR:
                try {
                    Sensor s = (Sensor) object;
                    for (Preferences o : mPreferencesList) {
                        if (o instanceof SensorPreferences) {
                            SensorPreferences sp = (SensorPreferences) o;
                            if (s == sp.getSensor()) {
                                preference = sp;
                                break;
                            }
                        }
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    VelletiaActivity.errorTracking("The parameter needs to be a Sensor.");
                    Log.i(TAG, "The parameter needs to be a Sensor.");
                }
                break;
            case APP:
                // Creates the list lazily only when it is null or empty. A non-empty list without
                // an AppPreferences gets a new one appended.
                if (mPreferencesList == null || mPreferencesList.isEmpty()) {
                    mPreferencesList = new ArrayList<Preferences>();
                    mAppPreferences = new AppPreferences();
                    mPreferencesList.add(mAppPreferences);
                }
                for (Preferences o : mPreferencesList) {
                    if (o instanceof AppPreferences) {
                        preference = o;
                        break;
                    }
                }
                if (preference == null) {
                    mAppPreferences = new AppPreferences();
                    mPreferencesList.add(mAppPreferences);
                    preference = mAppPreferences;
                }
        }
        return preference;
    }

    /**
     * Suffix of the per-adapter file name built in writePreferences and readPreferences.
     */
    private static final String PREFERENCES_FILE = "Preferences_data";

}
