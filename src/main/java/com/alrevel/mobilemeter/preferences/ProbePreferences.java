package com.alrevel.mobilemeter.preferences;

import android.content.Context;

import com.alrevel.management.types.Diffuser;
import com.alrevel.mobilemeter.AFHFlowTypes;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.metermode.ViewingMode;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the preference data for each probe. Each probe will hold preferences associated with
 * their list of sensors and other information. The PreferenceManager will be responsible for keeping
 * track of these Preferences objects.
 */
public class ProbePreferences implements Preferences, Serializable {

    /**
     * Creates a new ProbePreferences object for a specified Probe.
     *
     * @param probe The probe to hold preference data for.
     */
    public ProbePreferences(Probe probe) {

        if (probe != null) {
            VelletiaActivity.logTrackingMessage("[ProbePreferences] [ProbePreferences]" +
                    " - Probe: " + (probe != null ? probe.getProbeName() : "NULL"));
        } else {
            VelletiaActivity.logTrackingMessage("[ProbePreferences] [ProbePreferences]" +
                    " - Probe: NULL");
        }

        // The probe must be non-null. The logging above tolerates null, but getType() below does
        // not.
        mProbe = probe;
        // "SAH" probes start in REGISTER mode on the first diffuser, so
        // BranchManager.getDiffusers() must be non-empty here.
        if (mProbe.getType().equals("SAH")) {
            mAFHDiffuserRegister = new Register("Register", (Diffuser) BranchManager.getDiffusers().get(0),
                    0.0);
            mAFHFlowType = AFHFlowTypes.REGISTER;
        }
    }

    /**
     * Accessor method for the probe.
     *
     * @return The Probe corresponding to this preference.
     */
    public Probe getProbe() {

        if (mProbe != null) {
            VelletiaActivity.logTrackingMessage("[ProbePreferences] [getProbe]" +
                    " - Probe: " + (mProbe != null ? mProbe.getProbeName() : "NULL"));
        } else {
            VelletiaActivity.logTrackingMessage("[ProbePreferences] [getProbe]" +
                    " - Probe: NULL");
        }

        return mProbe;
    }

    /**
     * Retrieve the viewing mode preference for the probe. If one has not been set, then the default
     * is set to list view.
     *
     * @return The viewing mode preference for the probe.
     */
    public ViewingMode getViewingMode() {

        VelletiaActivity.logTrackingMessage("[ProbePreferences] [getViewingMode]");

        // Lazy default, which also fills the field on objects deserialized without a viewing mode.
        if (mViewingMode == null) {
            mViewingMode = ViewingMode.LIST;
        }
        return mViewingMode;
    }

    /**
     * Set the viewing mode preference for the probe.
     *
     * @param viewingMode The viewing mode preference you would like to use for the probe.
     */
    public void setViewingMode(ViewingMode viewingMode) {

        VelletiaActivity.logTrackingMessage("[ProbePreferences] [setViewingMode]");

        mViewingMode = viewingMode;
    }

    /**
     * Sets the current flow type (meter mode, diffuser).
     *
     * @param afhFlowType The flow type to set.
     */
    public void setAFHFlowType(AFHFlowTypes afhFlowType) {

        VelletiaActivity.logTrackingMessage("[ProbePreferences] [setAFHFlowType]");

        mAFHFlowType = afhFlowType;
    }

    /**
     * Retrieves the current flow type (meter mode, diffuser).
     *
     * @return The current flow type of the AFH.
     */
    public AFHFlowTypes getAFHFlowType() {

        VelletiaActivity.logTrackingMessage("[ProbePreferences] [getAFHFlowType]");

        // Defaults to REGISTER when unset, matching what the constructor sets for "SAH" probes.
        if (mAFHFlowType == null) {
            mAFHFlowType = AFHFlowTypes.REGISTER;
        }
        return mAFHFlowType;
    }

    /**
     * Retrieve the priority sensor preference that the user has set. The probe object knows its
     * list of sensors and we can iterate through them to find the right one.
     *
     * @return The sensor with the priority preference that the user has set.
     */
    public Sensor getPrioritySensor() {

        VelletiaActivity.logTrackingMessage("[ProbePreferences] [getPrioritySensor]");

        // The result is cached only once found. If no sensor type equals the probe's default
        // priority, this returns null and repeats the search on every call.
        if (mPrioritySensor == null) {
            String priorityType = mProbe.getDefaultPriority();
            List<Sensor> sensors = mProbe.getSensors();
            for (Sensor iter : sensors) {
                if (iter.getType().equals(priorityType)) {
                    mPrioritySensor = iter;
                    break;
                }
            }

        }
        return mPrioritySensor;
    }

    /**
     * Set the default diffuser register for the meter mode flow type for the currently selected
     * diffuser.
     *
     * @param diffuserRegister The register to save for the current diffuser.
     */
    public void setAFHDiffuserRegister(Register diffuserRegister) {

        VelletiaActivity.logTrackingMessage("[ProbePreferences] [setAFHDiffuserRegister]");

        mAFHDiffuserRegister = diffuserRegister;
    }

    /**
     * Retrieve the default diffuser register for the meter mode flow type for the currently
     * selected diffuser.
     *
     * @return The diffuser register for meter mode.
     */
    public Register getAFHDiffuserRegister(Context activity) {

        VelletiaActivity.logTrackingMessage("[ProbePreferences] [getAFHDiffuserRegister]");

        AppPreferences preferences = (AppPreferences) PreferenceManager.getPreferences(
                PreferenceTypes.APP, null);

        //Flag to reset the diffuserRegister in case the name of the diffuser has been changed
        //if so we need to change the name of the register
        boolean reset = preferences.getShouldResetMeterModeDiffuser();
        // The register is rebuilt when missing, or once after the reset flag is set by a diffuser
        // rename.
        if (mAFHDiffuserRegister == null || reset) {

            preferences.setShouldResetMeterModeDiffuser(false);
            // The cleared flag is saved before the new register exists, so the file keeps the old
            // register until the next write.
            PreferenceManager.writePreferences(activity);

            ArrayList<Diffuser> diffusers = (ArrayList<Diffuser>) BranchManager.getDiffuserManager(
                    activity).list();
            Diffuser diffuser;

            //if we don't have a previous diffuser saved we can look for it based on it's id
            diffuser = preferences.getPreviousDiffuser();
            if (diffuser == null) {

                int prevDiffuserId = preferences.getPreviousDiffuserId();
                for (Diffuser d : diffusers) {
                    if (d.getId() == prevDiffuserId) {
                        diffuser = d;
                    }
                }
            }
            //if we get here, it means that the previous diffuser has been deleted
            if (diffuser == null) {

                //just pick the one from the list
                diffuser = diffusers.get(0);
            }
            // A rebuilt register always starts at value 0.0.
            mAFHDiffuserRegister = new Register("Register", diffuser, 0.0);
        }
        return mAFHDiffuserRegister;
    }

    /**
     * Fixed id. Changing it makes existing preference files unreadable, and readPreferences then
     * logs an InvalidClassException.
     */
    private static final long serialVersionUID = -1L;

    // Stored in ProbePreferences to provide database-like data access
    private ViewingMode mViewingMode;
    private AFHFlowTypes mAFHFlowType;
    private Sensor mPrioritySensor;
    private Register mAFHDiffuserRegister;
    /**
     * All these fields are serialized with the object. A non-Serializable value makes
     * writePreferences fail with an IOException that it only logs.
     */
    private Probe mProbe;

}
