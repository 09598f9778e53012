package com.alrevel.mobilemeter.preferences;

import com.alrevel.management.types.Diffuser;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.metermode.LogType;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * class to store App Preferences
 *
 */
public class AppPreferences implements Preferences, Serializable {
    /**
     * A fixed serial version keeps stored instances deserializable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private boolean mDisplayDefaultPreferences = true;
    private boolean mProximityDetection = true;
    /**
     * Keyed by an integer, with a boolean array of filter states per key. It stays null until
     * setDiffuserFilteredStates is called, because the constructor does not create it.
     */
    private HashMap<Integer, boolean[]> mDiffuserFilteredStates;
    private CapType mDefaultCapType = CapType.OLD_CAP;
    /**
     * Holds a LogType index, not the enum itself. The constructor starts it at the manual log
     * type.
     */
    private int mLoggingDurationType;
    /**
     * The constructor defaults this to 1, and setLoggingDuration treats the value as minutes.
     */
    private int mLoggingDuration;
    /**
     * -1 marks that no previous diffuser id has been recorded. No method in this class changes it.
     */
    private int mPreviousDiffuserId;
    /**
     * Null until setAppDefaultUnits is called, so getDefaultUnits can return null.
     */
    private DefaultUnits mDefaultUnits;
    private boolean mShouldResetMeterModeDiffuser = false;
    private boolean mShouldShowTabOptsOverlay = true;
    private boolean mShouldShowNewCapOverlay = true;

    /**
     * Created empty in the constructor. addChosenWiFiDirectDevices never inserts a duplicate.
     */
    private ArrayList<WiFiDirectDevice> mChosenWiFiDirectDevices;
    private Diffuser mPreviousDiffuser;

    /**
     * Constructor for this class.
     */
    public AppPreferences() {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] [AppPreferences]");
        this.mLoggingDurationType = LogType.MANUAL.getLogTypeIndex();
        this.mLoggingDuration = 1;
        this.mPreviousDiffuserId = -1;
        this.mChosenWiFiDirectDevices = new ArrayList<>();
    }

    /**
     * Collects the probes that the user has chosen for measurement
     * @return  the selected probes
     */
    public ArrayList<Probe> getChosenProbes() {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] [getChosenProbes]");
        ArrayList<Probe> chosenProbes = new ArrayList<>();
        // Probe ownership is the selection state: a probe counts as chosen only while isOwned() is
        // true, and these preferences store no probe list. A null probe array yields an empty
        // list.
        Probe[] probes = UHHAdapter.getInstance().getProbes();
        if (probes != null) {
            for (Probe probe : probes) {
                if (probe.isOwned()) {
                    chosenProbes.add(probe);
                }
            }
        }
        return chosenProbes;
    }

    /**
     * method needed to get the {@link com.alrevel.uhhinterface.Probe} handles of the
     * selected {@link com.alrevel.uhhinterface.Probe}s.
     *
     * @return An Arraylist with the chosen {@link com.alrevel.uhhinterface.Probe} handles.
     */
    public ArrayList<String> getChosenProbeHandles() {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] [getChosenProbeHandles]");
        ArrayList<String> chosenProbeHandles = new ArrayList<>();
        // Uses the same ownership test as getChosenProbes but returns handles instead of probe
        // objects.
        for (Probe probe : UHHAdapter.getInstance().getProbes()) {
            if (probe.isOwned()) {
                chosenProbeHandles.add(probe.getHandle());
            }
        }
        return chosenProbeHandles;
    }

    /**
     * Search through the AppPreferences to get the probe by its handle.
     *
     * @param handle Handle of the probe.
     *
     * @return The requested probe.
     */
    public Probe getChosenProbeFromProbeHandle(String handle) {
        VelletiaActivity.logTrackingMessage(
                "[AppPreferenceFragment] [getChosenProbeFromProbeHandle] - " +
                        "From Handle: " + (handle != null ? handle : "NULL"));
        // Only owned probes are searched, so an existing but unowned probe gives null, as does an
        // unknown handle. The loop does not stop at the first match, so with equal handles the
        // last owned probe is returned.
        ArrayList<Probe> probes = getChosenProbes();
        Probe probe = null;
        for (Probe chosenProbe : probes) {
            if (chosenProbe.getHandle().equals(handle)) {
                probe = chosenProbe;
            }
        }
        return probe;
    }

    /**
     * Marks the given probe as chosen by taking ownership of it.
     * @param probe the selected probe.
     */
    public void addChosenProbe(Probe probe) {
        if (probe != null) {
            VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] " +
                    "[getChosenProbeFromProbeHandle] - Probe: " +
                    (probe != null ? probe.getProbeName() : "NULL"));
        } else {
            VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] " +
                    "[getChosenProbeFromProbeHandle] - From Handle: NULL");
        }
        // Choosing a probe means taking ownership of it. getChosenProbes then includes it until
        // removeChosenProbe releases it.
        probe.own();
    }

    public void removeChosenProbe(Probe probe) {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] [removeChosenProbe]");
        // After release, the probe no longer appears in getChosenProbes or getChosenProbeHandles.
        probe.release();
    }

    /*
     * Get and set functions.
     */

    /**
     * setter for the Logging Duration Type Identifier
     *
     * @param id an int value, used to denote which method of logging the user will use.
     */
    public void setLoggingDurationTypeID(int id) {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] " +
                "[setLoggingDurationTypeID] - ID: " + String.valueOf(id));
        this.mLoggingDurationType = id;
    }

    /**
     * getter method for the Logging Duration Type Identifier.  Used to designate which type
     * of logging the user will use in the next logging session.
     *
     * @return an integer value to determine which method of logging the user will use.
     */
    public int getLoggingDurationTypeID() {
        VelletiaActivity.logTrackingMessage(
                "[AppPreferenceFragment] [getLoggingDurationTypeID]");
        return this.mLoggingDurationType;
    }

    /**
     * Setter for the default logging duration amount.
     *
     * @param minutes the logging duration.
     */
    public void setLoggingDuration(int minutes) {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] " +
                "[setLoggingDuration] - Duration Time: " + String.valueOf(minutes));
        this.mLoggingDuration = minutes;
    }

    /**
     * Getter for the default logging duration time.
     *
     * @return the logging duration.
     */
    public int getLoggingDuration() {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] [getLoggingDuration]");
        return this.mLoggingDuration;
    }

    /**
     * Getter for the default units
     *
     * @return Current Default Units.
     */
    public DefaultUnits getDefaultUnits() {
        return  this.mDefaultUnits;
    }

    /**
     * Setter for the default units
     */
    public void setAppDefaultUnits(DefaultUnits appDefaultUnits) {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] [setAppDefaultUnits]");
        this.mDefaultUnits = appDefaultUnits;
    }

    /**
     * Adds a chosen WiFi Direct device to the arraylist if it is not already there.
     *
     * @param wifiDirectDevice The wifiDirectDevice to add to the arraylist.
     */
    public void addChosenWiFiDirectDevices(WiFiDirectDevice wifiDirectDevice) {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] " +
                "[addChosenWiFiDirectDevices]");
        // contains relies on WiFiDirectDevice.equals, so equal devices are treated as the same
        // entry. Adding one twice leaves a single entry.
        if (mChosenWiFiDirectDevices != null &&
                !mChosenWiFiDirectDevices.contains(wifiDirectDevice)) {
            mChosenWiFiDirectDevices.add(wifiDirectDevice);
        }
    }

    /**
     * Getter method to get the default preferences boolean.
     *
     * @return The boolean to determine whether to display the default preferences screen.
     */
    public boolean getDisplayDefaultPreferences() {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] " +
                "[getDisplayDefaultPreferences]");
        return mDisplayDefaultPreferences;
    }

    /**
     * Setter method to set the default preferences boolean.
     *
     * @param displayDefaultPreferences The boolean to determine whether to display the default
     *                                  preferences screen.
     */
    public void setDisplayDefaultPreferences(boolean displayDefaultPreferences) {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] " +
                "[setDisplayDefaultPreferences] - Should display default pref: " +
                displayDefaultPreferences);
        this.mDisplayDefaultPreferences = displayDefaultPreferences;
    }

    /**
     * Getter method to get the proximity detection boolean.
     *
     * @return The boolean whether "proximity detection" is on.
     */
    public boolean getProximityDetectionPreference() {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] " +
                "[getProximityDetectionPreference]");
        return mProximityDetection;
    }

    /**
     * Setter method to set the proximity detection boolean.
     *
     * @param proximityDetection The boolean to set whether "proximity detection" is on.
     */
    public void setProximityDetectionPreference(boolean proximityDetection) {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] " +
                "[setProximityDetectionPreference] - Is Proximity On: " + proximityDetection);
        this.mProximityDetection = proximityDetection;
    }

    /**
     * allows the user to remove devices from the chosen wifidirect list.
     *
     * @param wifiDirectDevice the device to remove.
     */
    public void removeChosenWiFiDirectDevices(WiFiDirectDevice wifiDirectDevice) {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] " +
                "[removeChosenWiFiDirectDevices]");
        if (mChosenWiFiDirectDevices != null &&
                mChosenWiFiDirectDevices.contains(wifiDirectDevice)) {
            // ArrayList.remove takes out only the first equal entry. Because add refuses
            // duplicates, that is normally the only one.
            mChosenWiFiDirectDevices.remove(wifiDirectDevice);
        }
    }

    /**
     * utility function to retrieve all the chosen wifidirect devices.
     *
     * @return the arraylist of chosen wifidirect devices.
     */
    public ArrayList<WiFiDirectDevice> getChosenWiFiDirectDevices() {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] " +
                "[getChosenWiFiDirectDevices]");
        // Returns the stored list itself, so a caller's changes alter these preferences directly.
        return mChosenWiFiDirectDevices;
    }

    /**
     * Gets the previously used diffuser.
     *
     * @return The previously used diffuser.
     */
    public Diffuser getPreviousDiffuser() {
        return mPreviousDiffuser;
    }

    /**
     * Sets the previously used Diffuser.
     *
     * @param previousDiffuser the previously used diffuser.
     */
    public void setPreviousDiffuser(Diffuser previousDiffuser) {
        this.mPreviousDiffuser = previousDiffuser;
    }

    /**
     * Retrieves the previously used diffuser ID.
     *
     * @return The previous diffusers ID
     */
    public int getPreviousDiffuserId() {
        VelletiaActivity.logTrackingMessage(
                "[AppPreferenceFragment] [getPreviousDiffuserId]");
        return mPreviousDiffuserId;
    }

    /**
     * Retrieves the previously set diffuser filter rules.
     *
     * @return Hashmap of the previously used filter rules.
     */
    public HashMap<Integer, boolean[]> getDiffuserFilteredStates() {
        VelletiaActivity.logTrackingMessage(
                "[AppPreferenceFragment] [getDiffuserFilteredStates]");
        // May be null if never set. This is the stored map itself, not a copy.
        return mDiffuserFilteredStates;
    }

    /**
     * Saves the set diffuser filter rules.
     *
     * @param filteredStates the filter rules to save in the preferences.
     */
    public void setDiffuserFilteredStates(HashMap<Integer, boolean[]> filteredStates) {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] " +
                "[setDiffuserFilteredStates]");
        // Stores the caller's reference, so later changes to that map show up here.
        this.mDiffuserFilteredStates = filteredStates;
    }

    /**
     * Retrieves the default cap type.
     *
     * @return Cap Type to default the gui to.
     */
    public CapType getDefaultCapType() {
        return this.mDefaultCapType;
    }

    /**
     * Option to set the default cap types.
     *
     * @param defaultCapType the cap type to use as the default.
     */
    public void setDefaultCapType(CapType defaultCapType) {
        this.mDefaultCapType = defaultCapType;
    }

    /**
     * Returns whether the meter mode diffuser should be reset next time it's opened.
     *
     * @return Whether to reset the diffuser
     */
    public boolean getShouldResetMeterModeDiffuser() {
        return mShouldResetMeterModeDiffuser;
    }

    /**
     * Set whether the meter mode diffuser should be reset next time it's opened.
     *
     * @param shouldResetMeterModeDiffuser whether to reset the diffuser or not.
     */
    public void setShouldResetMeterModeDiffuser(boolean shouldResetMeterModeDiffuser) {
        this.mShouldResetMeterModeDiffuser = shouldResetMeterModeDiffuser;
    }

    /**
     * Returns whether or not the Logging Tab Options GUI Overlay should be shown.
     *
     * @return whether or not the tab options overlay should be shown.
     */
    public boolean getShouldShowTabOptsOverlay() {
        return mShouldShowTabOptsOverlay;
    }

    /**
     * Sets whether or not the Logging Tab Options GUI Overlay should be shown.
     *
     * @param shouldShowTabOptsOverlay when reopened should the tab options overlay be shown.
     */
    public void setShouldShowTabOptsOverlay(boolean shouldShowTabOptsOverlay) {
        this.mShouldShowTabOptsOverlay = shouldShowTabOptsOverlay;
    }

    /**
     * Returns whether the New Cap Overlay should be shown.
     *
     * @return The boolean whether the new cap overlay should show.
     */
    public boolean getShouldShowNewCapOverlay() {
        return mShouldShowNewCapOverlay;
    }

    /**
     * Sets whether the New Cap Overlay should be shown.
     *
     * @param shouldShowNewCapOverlay Whether the new cap overlay should show.
     */
    public void setShouldShowNewCapOverlay(boolean shouldShowNewCapOverlay) {
        this.mShouldShowNewCapOverlay = shouldShowNewCapOverlay;
    }

    /**
     * Serialized with the preferences as the default cap type. toString gives the display label
     * rather than the constant name.
     */
    public enum CapType {
        OLD_CAP("Old Cap"),
        NEW_CAP("New Cap");

        String mCapTypeString;

        /**
         * Enum constructor to store the String for each Enum constant.
         *
         * @param capTypeString The name of the CapType.
         */
        CapType(String capTypeString) {
            mCapTypeString = capTypeString;
        }

        @Override
        public String toString() {
            // Returns a label such as "Old Cap". name() still gives OLD_CAP, so valueOf needs the
            // constant name, not this label.
            return mCapTypeString;
        }
    }
}
