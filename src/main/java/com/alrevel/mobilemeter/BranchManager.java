/*
 * Keeps one shared instance that owns the list of registers for a balancing session, hands each
 * register to a backflow-compensation engine (mBFC) and a predictive-balancing engine (mPB), and
 * turns probe sensor readings into corrected flow values for the current register. Readings arrive
 * through the probe and WiFi device callbacks, pass through getSensorValue, and are copied out to
 * the flow listeners. Static members lazily build and cache the diffuser, project and transaction
 * managers. The whole instance is written as JSON into the current project's transactions and read
 * back from them. After any JSON load, reload must run to put the registers back into the two
 * engines, and registerWiFiDevice must supply a probe before flow listeners are added.
 */
package com.alrevel.mobilemeter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.velletia.uuhlib.airbalance.DuctRegister;
import com.velletia.uuhlib.airbalance.PredictiveBalancing;
import com.velletia.uuhlib.backflowcompensation.BackflowCompensation;
import com.alrevel.UHHAirFlow;
import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;
import com.alrevel.airflowhood.R;
import com.alrevel.management.localdb.DatabaseHelper;
import com.alrevel.management.localdb.DatabaseQuery;
import com.alrevel.management.localdb.LocalDiffuserManager;
import com.alrevel.management.localfs.CSVDiffuserManager;
import com.alrevel.management.localfs.FileProjectManager;
import com.alrevel.management.localfs.FileTransactionManagerFactory;
import com.alrevel.management.managers.DiffuserManager;
import com.alrevel.management.managers.ProjectManager;
import com.alrevel.management.managers.TransactionManager;
import com.alrevel.management.managers.TransactionManagerFactory;
import com.alrevel.management.querying.Criteria;
import com.alrevel.management.querying.Criterion;
import com.alrevel.management.querying.DiffuserQuery;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Model;
import com.alrevel.management.types.Persistable;
import com.alrevel.management.types.Project;
import com.alrevel.management.types.Shape;
import com.alrevel.management.types.Status;
import com.alrevel.management.types.Transaction;
import com.alrevel.management.types.Type;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.balancing.BalancingSuggestionFragment;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.uhhinterface.Functions;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * BranchManager defines class that manages and controls Registers
 * <p/>
 * Register Manager is responsible for the following functions:
 * Creating Registers and Connecting diffusers to these registers
 * Obtain/set readings from Sensor(s)
 * Adjusting the register list
 * ResetAverage the measurements/diffusers etc...
 */


@JsonIgnoreProperties(ignoreUnknown = true)
public class BranchManager implements Probe.ProbeListener, Serializable, WiFiDirectDevice.WiFiDirectDeviceListener {
    /**
     * These four strings are the values stored in mFlowError and copied onto registers with
     * setError. getSensorValue matches the probe's error text against OVER and UNDER
     * case-insensitively, so those two spellings must match what the probe reports; any other
     * error text becomes UNKNOWN.
     */
    public final static transient String FLOW_ERROR_NONE = "NONE";
    public final static transient String FLOW_ERROR_OVER = "OVER";
    public final static transient String FLOW_ERROR_UNDER = "UNDER";
    public final static transient String FLOW_ERROR_UNKNOWN = "UNKNOWN";
    public final static transient String INTENT_BUNDLE_NAME = "IntentBundle";
    public final static transient String INTENT_REGISTER_KEY = "Register";
    public final static transient String REGMANAGER_KEY = "RegManagerKey";
    private static final long serialVersionUID = 1L;
    private static final transient String DIFFUSER_DIRECTORY_NAME = "DiffuserList";

    private static final boolean USE_FILES = true;

    private static transient final String TAG = "RegBalanceScreenFrag";
    /**
     * A single Jackson mapper is shared by saveTransaction, reloadFromTransaction and copy, so all
     * three write and read the same JSON shape. The class-level ignoreUnknown setting lets JSON
     * that carries extra properties still load.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Lazily created by getInstance and replaced by setInstance or resetInstance. Most screens
     * reach the session state through this one object.
     */
    private static BranchManager singleton;
    private static Project currentProject;
    private static TransactionManagerFactory transactionManagerFactory;
    private static ProjectManager projectManager;
    /**
     * There is a single observer slot. registerDiffuserResetComplete replaces whatever observer
     * was there before rather than adding to a list.
     */
    private static diffuserResetCompleteObserver diffuserResetCompleteObserver;
    private static ProgressDialog mProgressDialog;
    /**
     * Assigned by getDiffuserManager or by the reset worker thread. It is set to null while a
     * reset is pending, so getDiffusers and getById cannot be used until the worker assigns a new
     * manager.
     */
    private static DiffuserManager diffuserManager;
    private static LocalDiffuserManager localDiffuserManager;
    private static transient int mDiffuserListVersion = 0;
    /**
     * Guards the one-time database initialisation in getDiffuserManager. resetDiffuserManager with
     * forceClear clears it, but the worker thread sets it back to true as soon as it runs.
     */
    private static boolean databaseWasReset = false;
    private static transient FileInputStream mFileInputStream;
    private static transient BufferedReader mBufferedReader;

    public float mDPValue;
    public float mTempValue;
    public float mRHValue;
    public float mBaroValue;
    public float mAirDensityValue;
    public double mFlowValue;
    /**
     * Holds the latest flow status from getSensorValue. It is passed to flow listeners with every
     * flow value and copied onto the current register.
     */
    public transient String mFlowError = FLOW_ERROR_NONE;
    /**
     * Window length used by adaptiveMovingAverage and the size of samples. setSamples keeps it
     * equal to the array length, and to 0 when the array is null.
     */
    private transient int sampleSize = 15; // the max number of samples that should be taken in
    /**
     * Most reads and writes lock on this list object. getRegisterList hands out a copy, so callers
     * can iterate without holding the lock.
     */
    private ArrayList<Register> mRegisters; // list of registers
    /**
     * Both engines keep their own references to the registers. addRegister, removeRegister,
     * clearRegisters and reload keep them in step with mRegisters.
     */
    private BackflowCompensation mBFC;
    private PredictiveBalancing mPB;
    private transient ArrayList<UpdateReadingObserver> mReadingListeners;
    private transient ArrayList<RegisterManagerAirFlowHoodListener> mFlowListeners;
    /**
     * Selects the branch in setNextRegisterPosition. When true, one register at a time is flagged
     * as balancing; when false, every register is flagged.
     */
    private boolean mIsPredictiveBalancing = false;     // true if predictive balancing is enabled
    /**
     * Set to true only when mPB reports no next register during predictive balancing, or through
     * the setter.
     */
    private boolean mIsDoneBalancing = false;    // true if all registers are balanced
    private double mRequestedReadingNumber = 0;
    /**
     * Stores a position in mRegisters, not a register. -1 means there is none. If the list is
     * reordered or shrunk, the index can point at a different register.
     */
    private int mPreviousRegisterIndex = -1; //Index of the previous register before the current one was set
    private transient WiFiDirectDevice mWiFiDevice;
    private transient Probe mProbe;

    /**
     * Receives every processed flow reading. The sensor and cap paths do nothing for the register
     * while this is null.
     */
    private Register mCurrentRegister = null;        // the current active register
    private boolean mDPReady = false;
    /**
     * Set to true the first time a temperature, humidity or barometer reading arrives. Nothing in
     * this class sets them back to false. Flow is processed only after all three are true, because
     * the standard-flow conversion needs those values.
     */
    private boolean mTempReady = false;
    private boolean mRHReady = false;
    private boolean mBaroReady = false;
    private String mProbeHandle = "";

    private transient Activity mActivity = null;
    private boolean bResetAverage = true;   // reset the modified moving average

    /**
     * A sliding window of the latest values. flowLine keeps the oldest value at index 0 and the
     * newest at the last index.
     */
    private double[] samples;

    /**
     * The cap switch state from the last Switch reading seen while a register was current.
     * onDataChange sends it to listeners.
     */
    private boolean currentCapOn = true;

    private boolean mIsImportedProject = false;

    private BalancingSuggestionFragment.PredictiveBalancingMethods mBalancingMethod = null;

    private transient boolean mIsInReplay = false;
    private boolean mIsBalancingInManualData = false;
    private boolean mIsInInitialFinalReading = false;
    private int mProcessStageIndex;
    private BalanceState mBalanceState = BalanceState.NONE;
    private transient ArrayList<Register> mProcessRegisters;
    private transient Project mLastTrunk;
    /**
     * Holds a register that setCurrentRegister received while mRegisters was empty.
     * setRegisterList resolves it by name once a non-empty list arrives, then clears it.
     */
    private transient Register mCachedCurrentRegister = null;

    /*///////////////////////////////////////////////////////////////////////////////////////////////
                            initialization
    ///////////////////////////////////////////////////////////////////////////////////////////////*/

    /**
     * Constructor for BranchManager Class
     */
    public BranchManager() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [BranchManager]");
        mRegisters = new ArrayList<>();
        mBFC = new BackflowCompensation();
        mPB = new PredictiveBalancing();
        mReadingListeners = new ArrayList<>();
        mFlowListeners = new ArrayList<>();
        // The window starts as sampleSize zeros, 15 by default, so min, max and sums are well
        // defined before any reading arrives.
        samples = new double[sampleSize];
    }

    /**
     * Static access to reset the database.
     */
    public static void resetDatabase(Context context, boolean shouldCreateDatabase) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [resetDatabase]");
        // Only the side effect of getInstance is used here, and the helper it returns is
        // discarded. The flag decides whether the helper may create the database.
        DatabaseHelper.getInstance(context, shouldCreateDatabase);
    }

    /**
     * Every list* method below uses a database-backed factory. It queries with a wildcard
     * criterion plus a parent id, so results are limited to rows belonging to that model or
     * manufacturer.
     */
    private static <T extends Persistable> Criteria.Factory<T> getCriteriaFactory(Class<T> persistableClass) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getCriteriaFactory]");
        return new DatabaseQuery.Factory<>(persistableClass);
    }

    /**
     * Static access to the criteria querying of diffusers.
     */
    public static DiffuserQuery createQuery(Context context) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [createQuery]");
        // Built from the first context passed in. Later calls reuse the same manager and ignore
        // their context argument.
        if (localDiffuserManager == null) {
            localDiffuserManager = new LocalDiffuserManager(context);
        }

        return localDiffuserManager.createQuery();
    }

    /**
     * A means of exposing the list of shapes based on the diffuser model.
     */
    public static List<Shape> listShapes(Long diffuserModelId) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [listShapes]");
        return BranchManager.getCriteriaFactory(Shape.class).query(Criterion.wildcard(), diffuserModelId).listResults();
    }

    /**
     * A means of exposing the list of dimensions based on the diffuser model.
     */
    public static List<Diffuser.Dimensions> listDimensions(Long diffuserModelId) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [listDimensions]");
        return BranchManager.getCriteriaFactory(Diffuser.Dimensions.class).query(Criterion.wildcard(), diffuserModelId).listResults();
    }

    /**
     * A means of exposing the list of diffuser model names based on the manufacturer.
     */
    public static List<String> listNames(Long manufacturerId) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [listNames]");
        // Keeps the order of the returned models, one name per model. If two models share a name,
        // that name appears twice.
        List<String> names = new ArrayList<>();
        List<Model> models = BranchManager.getCriteriaFactory(Model.class).query(Criterion.wildcard(), manufacturerId).listResults();
        for (Model model : models)
            names.add(model.getName());
        return names;
    }

    /**
     * A means of exposing the diffuser types based on the diffuser model.
     */
    public static List<Type> listTypes(Long diffuserModelId) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [listTypes]");
        return BranchManager.getCriteriaFactory(Type.class).query(Criterion.wildcard(), diffuserModelId).listResults();
    }

    /**
     * A means of exposing the diffuser neck sizes based on the diffuser model.
     */
    public static List<Diffuser.NeckDimensions> listNeckSize(Long diffuserModelId) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [listNeckDimensions]");
        return BranchManager.getCriteriaFactory(Diffuser.NeckDimensions.class).query(Criterion.wildcard(), diffuserModelId).listResults();
    }

    /**
     * Resets the diffuser manager in a background thread.
     */
    public static DiffuserManager resetDiffuserManager(Context context, ProgressDialog progressDialog, boolean forceClear) {

        VelletiaActivity.logTrackingMessage("[BranchManager] [resetDiffuserManager]");
        // Clearing the field first means getDiffusers throws until the worker thread assigns the
        // rebuilt manager.
        diffuserManager = null;
        if (forceClear) {
            databaseWasReset = false;
        }
        // The rebuild runs off the calling thread. The new manager reaches callers through the
        // registered diffuserResetCompleteObserver once the worker finishes.
        new Thread(new resetDiffuserRunnable(context, progressDialog, forceClear)).start();

        // The worker thread assigns the field, not this method, so callers should take the manager
        // from the observer callback rather than from this return value.
        return diffuserManager;
    }

    /**
     * Deletes depth first, so each directory is already empty when its own delete runs, as
     * File.delete requires. The boolean result of delete is not checked.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [deleteRecursive] - File Path: " + (fileOrDirectory != null ? fileOrDirectory.getAbsolutePath() : "NULL") + " File Name: " + (fileOrDirectory != null ? fileOrDirectory.getName() : "NULL"));
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Replaces any previous observer. Only the latest one is told when a reset completes.
     */
    public static void registerDiffuserResetComplete(diffuserResetCompleteObserver newListener) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [registerDiffuserResetComplete]");
        diffuserResetCompleteObserver = newListener;
    }

    public static void unregisterDiffuserResetComplete() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [unregisterDiffuserResetComplete]");
        diffuserResetCompleteObserver = null;
    }

    public static DiffuserManager getDiffuserManager(Context context) {

        // Builds the CSV-backed manager on first use and returns the cached one afterwards.
        if (diffuserManager == null) {
            // The first build in the process initialises the database helper without asking it to
            // create the database. The flag stops this from repeating on later builds.
            if (!databaseWasReset) {
                resetDatabase(context, false);
                databaseWasReset = true;
            }
            try {
                diffuserManager = new CSVDiffuserManager(context);
            } catch (IOException e) {

                VelletiaActivity.errorTracking("There was an issue parsing the diffuser manager. " + e.getMessage());
                e.printStackTrace();
                Log.e(TAG, "Error loading diffuser list.", e);
                // On a parse failure the method returns null and leaves the field null, so the
                // next call tries to build the manager again.
                return null;
            }
        }

        return diffuserManager;
    }

    public static TransactionManagerFactory getTransactionManagerFactory(Context context) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getTransactionManagerFactory]");
        // The context is not used. One file-based factory is kept for the whole process.
        if (transactionManagerFactory == null)
            transactionManagerFactory = new FileTransactionManagerFactory();
        return transactionManagerFactory;
    }

    public static ProjectManager getProjectManager(Context context) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getProjectManager]");
        // The project manager is built on the shared transaction factory, so projects and their
        // transactions go through the same factory.
        if (projectManager == null)
            projectManager = new FileProjectManager(BranchManager.getTransactionManagerFactory(context));
        return projectManager;
    }

    /**
     * Accessor for singleton.
     */
    public static BranchManager getInstance() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getInstance]");
        // Creates the instance lazily. Every static save and load path below works on whatever
        // instance this returns.
        if (singleton == null) {
            singleton = new BranchManager();
        }
        return singleton;
    }

    /**
     * Replaces the shared instance without closing the old one. resetInstance is the path that
     * closes it first.
     */
    private static BranchManager setInstance(BranchManager singleton) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setInstance]");
        BranchManager.singleton = singleton;
        return BranchManager.singleton;
    }

    /**
     * Resets the singleton to "new".
     */
    public static BranchManager resetInstance() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [resetInstance]");
        // Closing first detaches the old instance from its probe and device, so they stop calling
        // an instance that is no longer shared.
        if (singleton != null)
            singleton.close();
        return setInstance(new BranchManager());
    }

    /*///////////////////////////////////////////////////////////////////////////////////////////////
                          management and transaction manager
    ///////////////////////////////////////////////////////////////////////////////////////////////*/

    public static Project getCurrentProject() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getCurrentProject]");
        return currentProject;
    }

    public static void setCurrentProject(Project project) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setCurrentProject]");
        currentProject = project;
    }

    public static void saveCurrentProject(Context context) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [saveCurrentProject]");
        // Needs a current project. Whatever project getCurrentProject returns is what gets
        // persisted.
        BranchManager.getProjectManager(context).persist(BranchManager.getCurrentProject());
    }

    @JsonIgnore
    public static TransactionManager getTransactionManager() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getTransactionManager]");
        // Needs a current project, because the manager is taken from it directly.
        return BranchManager.getCurrentProject().getManager();
    }

    public static Transaction saveTransaction(Transaction transaction) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [saveTransaction]");
        // Without a project, the transaction is dropped with a log message and null is returned
        // instead of an exception.
        if (BranchManager.getCurrentProject() == null) {
            Log.e(TAG, "No project was set for the branch manager, ignoring transaction.");
            return null;
        }

        TransactionManager transactionManager = BranchManager.getCurrentProject().getManager();

        // A null transaction also returns null. This check only runs once a project exists.
        if (transaction == null)
            return null;

        // Only the transaction the manager last handed out can be saved. Any other transaction
        // throws, which stops stale or foreign transactions from being stored.
        if (!transaction.equals(transactionManager.last()))
            throw new RuntimeException("Transaction does not match the manager's copy.");

        transaction.setProject(BranchManager.getCurrentProject());
        try {
            // Stores a JSON snapshot of the shared instance, not of any other instance, inside the
            // transaction. Getters marked JsonIgnore are left out. reloadFromTransaction reads
            // this snapshot back.
            transaction.setApplicationData(MAPPER.writeValueAsString(BranchManager.getInstance()));
        } catch (JsonProcessingException e) {
            VelletiaActivity.errorTracking("Issues with writing the transaction as a string." + e.getMessage());
            e.printStackTrace();

            throw new RuntimeException(e);
        }

        return transactionManager.save();
    }

    public static Transaction saveTransaction(Status state, String description, String previousActivity, String nextActivity, boolean saveCurrentStatusOnly) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [saveTransaction] - State: " + (state != null ? state.getName() : "NULL") + " Description: " + (description != null ? description : "NULL") + " Current Activity: " + (previousActivity != null ? previousActivity : "NULL") + " Next Activity: " + (nextActivity != null ? nextActivity : "NULL") + " Transmit Only: " + saveCurrentStatusOnly);
        if (BranchManager.getCurrentProject() == null) {
            Log.e(TAG, "No project was set for the branch manager, ignoring transaction.");
            return null;
        }
        // The transaction from next is passed straight to the one-argument overload, which
        // requires it to equal the manager's last transaction.
        return saveTransaction(getTransactionManager().next(state, description, previousActivity, nextActivity, saveCurrentStatusOnly));
    }

    /*///////////////////////////////////////////////////////////////////////////////////////////////
                                     Diffuser Manager
    ///////////////////////////////////////////////////////////////////////////////////////////////*/

    public static List<Diffuser> getDiffusers() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getDiffusers]");
        // Fails fast when getDiffuserManager has not run yet or a reset is still pending.
        if (BranchManager.diffuserManager == null)
            throw new NullPointerException("Diffuser Manager not yet initialized!");

        return diffuserManager.list();
    }

    /*///////////////////////////////////////////////////////////////////////////////////////////////
                                     transpiration
    ///////////////////////////////////////////////////////////////////////////////////////////////*/

    public static BranchManager reloadFromTransaction(Context context, Transaction transaction, boolean shouldReplaceInstance) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [reloadFromTransaction] - Params: Context, Transaction, Replace");
        String json = transaction.getApplicationData();
        if (json != null) {
            try {
                // Jackson builds the object through the no-argument constructor, so listener lists
                // are fresh and no probe or device is attached. reload then puts the registers
                // back into both engines before the object is used.
                BranchManager branchManager = MAPPER.readValue(json, BranchManager.class);
                BranchManager.reload(branchManager);
                return shouldReplaceInstance ? setInstance(branchManager) : branchManager;
            } catch (IOException e) {

                VelletiaActivity.errorTracking("There was an issue parsing the BranchManager from the JSON file. " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        // Missing application data is reported to the user. The shared instance is then reset to a
        // fresh one, even when shouldReplaceInstance is false.
        Toast.makeText(context, R.string.corrupted_transaction_toast_message, Toast.LENGTH_LONG).show();
        return resetInstance();
    }

    public static BranchManager reloadFromTransaction(Context context, Transaction transaction) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [reloadFromTransaction] - Params: Context, Transaction");
        // The default overload leaves the shared instance untouched and only returns the loaded
        // copy.
        return BranchManager.reloadFromTransaction(context, transaction, false);
    }

    public static void dumpInstance() throws IOException {
        VelletiaActivity.logTrackingMessage("[BranchManager] [dumpInstance]");
        BranchManager branchManager = BranchManager.getInstance();

        // The file name is month, day, hour, minute and second with no year, written in the main
        // folder as a .json file.
        SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmss", Locale.ENGLISH);
        Date date = new Date();
        String dateFilename = formatter.format(date);

        FileWriter writer = new FileWriter(new File(VelletiaFileUtils.MAIN_FOLDER, dateFilename + ".json"));
        // Gson does not read Jackson's annotations and skips transient and static fields by
        // default. This dump's fields can therefore differ from the transaction JSON.
        writer.write(new GsonBuilder().setPrettyPrinting().create().toJson(branchManager));
        writer.flush();
        writer.close();
    }

    public static void reload(BranchManager branchManager) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [reload]");
        // Reset the Bfc and pb
        branchManager.mBFC.Reset();
        branchManager.mPB.Reset();

        //reload the predictive balancing
        int[] predictiveBalancingOrder = branchManager.mPB.getRegisterListOrder();
        if (predictiveBalancingOrder != null && predictiveBalancingOrder.length > 0) {
            // Check that every register in the order is still in the list
            boolean isMissingRegister = false;
            // Once one missing ID is found, the flag stays true for the rest of the loop, so one
            // missing register is enough to discard the order.
            for (int registerId : predictiveBalancingOrder) {
                if (isMissingRegister || !branchManager.hasRegisterWithId(registerId))
                    isMissingRegister = true;
            }

            // A stale order is dropped and the engines fall back to list order below. This stops
            // the engines from referring to registers that no longer exist.
            if (isMissingRegister) {
                predictiveBalancingOrder = null;
                branchManager.clearPredictiveBalancing();
            } else {
                // Adds registers in the stored order. Example: with order [3, 1] and registers
                // with IDs 1, 2 and 3, register 3 is added, then register 1; register 2 is not
                // passed to either engine on this path.
                for (int registerId : predictiveBalancingOrder) {
                    for (Register register : branchManager.getRegisterList()) {
                        if (register.getID() == registerId) {
                            branchManager.mPB.AddRegister(register);
                            branchManager.mBFC.AddRegister(register);
                            break;
                        }
                    }
                }
            }
        }

        // (re)initiate the bfc register
        if (predictiveBalancingOrder == null || predictiveBalancingOrder.length == 0)
            for (Register register : branchManager.mRegisters) {
                branchManager.mBFC.AddRegister(register);
                branchManager.mPB.AddRegister(register);
            }

        //Reload the predictive balancing coefficients and clear errors
        for (Register dupReg : branchManager.mRegisters) {
            for (DuctRegister reg : branchManager.mBFC.getRegisters()) {
                if (reg.getID() == dupReg.getID()) {
                    dupReg.copyBFC(reg);
                    break;
                }
            }
            for (DuctRegister reg : branchManager.mPB.getRegisters()) {
                if (reg.getID() == dupReg.getID()) {
                    dupReg.copyPB(reg);
                    break;
                }
            }
            dupReg.setError(FLOW_ERROR_NONE);
        }

        // Swaps the engine's maximum-prediction register for the object with the same ID in
        // mRegisters, so getMaxPredictReg returns a register that the rest of this class also
        // holds.
        DuctRegister mr = branchManager.mPB.getMaxPredictReg();
        if (mr != null) {
            for (Register dupReg : branchManager.mRegisters) {
                if (mr.getID() == dupReg.getID()) {
                    branchManager.mPB.setMaxPredictReg((Register) dupReg);
                }
            }
        }
        Log.i(TAG, "Is in replay is: " + branchManager.mIsInReplay);
        Log.i(TAG, "Current register after regmanager reload: " + branchManager.mCurrentRegister);
        Log.i(TAG, "Current balancing register after regmanager reload: " + branchManager.getBalancingRegister());
    }

    @Override
    public void onTimeout(Probe probe) {

    }

    @Override
    public void onUnsolicitedEvent(Probe probe, String eventType, String data) {

    }

    public Register getMaxPredictReg() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getMaxPredictReg]");
        // Casts the engine's register to Register. This works as long as only Register objects
        // were given to the engine, which addRegister and reload do.
        return (Register) this.mPB.getMaxPredictReg();
    }

    public void setMaxPredictReg(Register maxPredictReg) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getMaxPredictReg]");
        this.mPB.setMaxPredictReg(maxPredictReg);
    }

    /**
     * Makes a deep copy through a JSON round trip. Fields Jackson does not serialise are not
     * carried over. reload rewires the copy's engines, and the copy starts with no listeners,
     * probe or device.
     */
    public BranchManager copy() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [copy]");
        try {
            String json = BranchManager.MAPPER.writeValueAsString(this);
            BranchManager resultBranchManager = BranchManager.MAPPER.readValue(json, BranchManager.class);
            BranchManager.reload(resultBranchManager);
            return resultBranchManager;
        } catch (Exception e) {

            VelletiaActivity.errorTracking("There was an issue reading/writing the BranchManager from/to the JSON file. " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * After close, the engines and the sample window are null, so the instance is not meant for
     * further readings. Use resetInstance to get a fresh one.
     */
    public void close() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [close]");
        mBFC = null;
        mPB = null;
        mCurrentRegister = null;
        samples = null;
        // Each list is locked while it is cleared, matching the locking used when listeners are
        // added and removed.
        synchronized (mFlowListeners) {
            mFlowListeners.clear();
        }
        synchronized (mReadingListeners) {
            mReadingListeners.clear();
        }
        synchronized (mRegisters) {
            mRegisters.clear();
        }

        // Probe listener
        if (mProbe != null) {
            mProbe.removeListener(this);
            mProbe.unsubcribeFromAll(this);
        }
        if (mWiFiDevice != null) {
            mWiFiDevice.removeWiFiDirectDeviceListener(this);
        }
    }

    public interface UpdateReadingObserver {
        void readingRecieved(double reading);
    }


    /*///////////////////////////////////////////////////////////////////////////////////////////////
                                        data types
    ///////////////////////////////////////////////////////////////////////////////////////////////*/

    public interface RegisterManagerAirFlowHoodListener {
        void capStateChanged(boolean CapOn, boolean capRequired);

        void flowUpdateValue(double flowVal, String error);

        void deviceStatusUpdate(WiFiDirectDevice battState);
    }


    @JsonIgnore
    public Register getPreviousRegister() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getPreviousRegister]");
        Register previousReg = null;
        synchronized (mRegisters) {
            // Returns null when no previous register is recorded. An index at or past the list
            // size would throw instead.
            if (mPreviousRegisterIndex != -1)
                previousReg = mRegisters.get(mPreviousRegisterIndex);
        }

        return previousReg;
    }

    public void setPreviousRegister(Register mRegister) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setPreviousRegister]");
        synchronized (mRegisters) {
            // indexOf compares with equals. A register that is not in the list stores -1, which
            // reads back as no previous register.
            this.mPreviousRegisterIndex = mRegisters.indexOf(mRegister);
        }

    }

    public int getPreviousRegisterIndex() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getPreviousRegisterIndex]");
        return mPreviousRegisterIndex;
    }

    public void setPreviousRegisterIndex(int mPreviousRegisterIndex) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setPreviousRegisterIndex]");
        this.mPreviousRegisterIndex = mPreviousRegisterIndex;
    }

    @JsonIgnore
    public boolean getIsInReplay() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getIsInReplay]");
        return mIsInReplay;
    }

    public void setIsInReplay(boolean isInReplay) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setIsInReplay] - Is In Replay: " + isInReplay);
        this.mIsInReplay = isInReplay;
        // Replay mode needs a probe even with no hardware attached. A probe and a WiFi device are
        // built locally, registered here, forced to the connected state and put into the adapter,
        // so addFlowReadingListener finds a probe.
        if (mIsInReplay) {
            Probe probe = new Probe("121212", false);
            registerWiFiDevice(new WiFiDirectDevice("dummyWifiDevice", probe.getHandle(), "FFFFFFFF"));
            probe.overrideConnectedState();
            UHHAdapter.getInstance().putProbe(probe);
        }
    }

    public Project getLastTrunk() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getLastTrunk]");
        return mLastTrunk;
    }

    public void setLastTrunk(Project lastTrunk) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setLastTrunk] - Last Project: " + (lastTrunk != null ? lastTrunk.getName() : "NULL"));
        this.mLastTrunk = lastTrunk;
    }

    public int getProcessStageIndex() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getProcessStageIndex]");
        return mProcessStageIndex;
    }

    public void setProcessStageIndex(int processStageIndex) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setProcessStageIndex] - Process Stage Index: " + String.valueOf(processStageIndex));
        this.mProcessStageIndex = processStageIndex;
    }

    public BalancingSuggestionFragment.PredictiveBalancingMethods getBalancingMethod() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getBalancingMethod]");
        return mBalancingMethod;
    }

    public void setBalancingMethod(BalancingSuggestionFragment.PredictiveBalancingMethods balancingMethod) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setBalancingMethod] - Balancing Method: " + (balancingMethod != null ? balancingMethod.name() : "NULL"));
        this.mBalancingMethod = balancingMethod;
    }

    public ArrayList<Register> getProcessRegisters() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getProcessRegisters]");
        return mProcessRegisters;
    }

    public void setProcessRegisters(ArrayList<Register> processRegisters) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setProcessRegisters]");
        this.mProcessRegisters = processRegisters;
    }

    public String getProbeHandle() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getProbeHandle]");
        return mProbeHandle;
    }

    public void setProbeHandle(String probeHandle) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setProbeHandle] - Probe Handle: " + (probeHandle != null ? probeHandle : "NULL"));
        this.mProbeHandle = probeHandle;
    }

    public void registerActivity(Activity activity) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [registerActivity]");
        this.mActivity = activity;
    }

    public boolean getIsBalancingInManualData() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getIsBalancingInManualData]");
        return mIsBalancingInManualData;
    }

    public void setIsBalancingInManualData(boolean isBalancing) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setIsBalancingInManualData] - Is Balancing: " + isBalancing);
        this.mIsBalancingInManualData = isBalancing;
    }

    public boolean getIsInInitialFinalReading() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getIsInInitialFinalReading]");
        return mIsInInitialFinalReading;
    }

    public void setIsInInitialFinalReading(boolean isInInitialFinalReading) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setIsInInitialFinalReading]");
        this.mIsInInitialFinalReading = isInInitialFinalReading;
    }

    public BalanceState getBalanceState() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getBalanceState]");
        return mBalanceState;
    }

    public void setBalanceState(BalanceState balanceState) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setBalanceState] - Balancing State: " + (balanceState != null ? balanceState.name() : "NULL"));
        this.mBalanceState = balanceState;
    }

    public void registerWiFiDevice(WiFiDirectDevice wiFiDevice) {
        // A null device is ignored. Otherwise this instance listens to the device, and takes the
        // device's probe and its handle when the device has one.
        if (wiFiDevice != null) {
            VelletiaActivity.logTrackingMessage("[BranchManager] [registerWiFiDevice] - WiFi Device: " + (wiFiDevice != null ? wiFiDevice.getWiFiDeviceName() : "NULL"));
            mWiFiDevice = wiFiDevice;
            mWiFiDevice.addWiFiDirectDeviceListener(this);
            Probe probe = mWiFiDevice.getWiFiDeviceProbe();
            if (probe != null) {
                mProbe = probe;
                mProbeHandle = mProbe.getHandle();
            }
        }
    }

    @JsonIgnore
    public WiFiDirectDevice getWiFiDevice() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getWiFiDevice]");
        return this.mWiFiDevice;
    }

    public void addReadingListener(UpdateReadingObserver newListener) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [addReadingListener]");
        synchronized (mReadingListeners) {
            // Removing before adding means a listener is never held twice; adding one again moves
            // it to the end.
            mReadingListeners.remove(newListener);
            mReadingListeners.add(newListener);
        }
    }

    public void removeReadingListener(UpdateReadingObserver newListener) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [removeReadingListener]");
        synchronized (mReadingListeners) {
            mReadingListeners.remove(newListener);
        }
    }

    public void addFlowReadingListener(RegisterManagerAirFlowHoodListener newListener) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [addFlowReadingListener]");
        // Needs mProbe, so registerWiFiDevice or setIsInReplay must run first. Removing before
        // adding keeps exactly one listener registration and one set of subscriptions on the
        // probe.
        mProbe.removeListener(this);
        mProbe.addListener(this);
        mProbe.unsubcribeFromAll(this);
        mProbe.subscribeToAll(this);
        synchronized (mFlowListeners) {
            mFlowListeners.remove(newListener);
            mFlowListeners.add(newListener);
        }
    }

    public void removeFlowReadingListener(RegisterManagerAirFlowHoodListener newListener) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [removeFlowReadingListener]");
        synchronized (mFlowListeners) {
            mFlowListeners.remove(newListener);
        }
        // When the last flow listener leaves, this instance stops listening to and subscribing
        // from the probe.
        if (mFlowListeners.size() == 0 && mProbe != null) {
            mProbe.removeListener(this);
            mProbe.unsubcribeFromAll(this);
        }
    }

    @JsonIgnore
    private ArrayList<RegisterManagerAirFlowHoodListener> getFlowListenerList() {
        // Return a shallow copy of the list
        synchronized (mFlowListeners) {
            // The copy lets listeners add or remove themselves during a callback without changing
            // the list being iterated.
            return new ArrayList<>(mFlowListeners);
        }
    }

    @JsonIgnore
    public BackflowCompensation getBackFlowCompensator() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getBackFlowCompensator]");
        return this.mBFC;
    }

    public void setBackFlowCompensator(BackflowCompensation bfc) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setBackFlowCompensator]");
        this.mBFC = bfc;
    }

    public PredictiveBalancing getPredictiveBalancing() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getPredictiveBalancing]");
        return this.mPB;
    }

    public void setPredictiveBalancing(PredictiveBalancing pb) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setPredictiveBalancing]");
        // A new engine with no maximum-prediction register inherits the current engine's register.
        // pb must not be null.
        if (pb.getMaxPredictReg() == null)
            pb.setMaxPredictReg(this.mPB.getMaxPredictReg());
        this.mPB = pb;
    }

    public void clearPredictiveBalancing() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [clearPredictiveBalancing]");
        // A null order makes the next reload add registers in plain list order.
        this.mPB.setRegisterListOrder(null);
    }

    public ArrayList<Register> getRegisterList() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getRegisterList]");
        synchronized (mRegisters) {
            // Returns a snapshot, so adding to or removing from it does not change this manager.
            return new ArrayList<>(mRegisters);
        }
    }

    public void setRegisterList(ArrayList<Register> registers) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setRegisterList]");
        synchronized (mRegisters) {
            // The list passed in is kept as it is. Unlike addRegister, this does not pass
            // registers to the engines or reset their errors; reload does that.
            this.mRegisters = registers;
            if (mCachedCurrentRegister != null && !mRegisters.isEmpty()) {
                // A register cached by setCurrentRegister is matched by name in the new list and
                // becomes current. The cache is cleared whether or not the match was found.
                Integer index = findRegisterIndex(mCachedCurrentRegister);
                if (index == null) {
                    Log.e(TAG, "HIGH PRIORITY, COULD NOT FIND REGISTER EVEN AFTER THE LIST WAS INITIALIZED!!");
                } else
                    setCurrentRegisterByIndex(index);
                mCachedCurrentRegister = null;
            }
        }
    }

    public Diffuser getById(Integer databaseId) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getById]");
        // Uses the static diffuser manager, which must already be built.
        return BranchManager.diffuserManager.get(databaseId);
    }

    public Diffuser getById(String databaseId) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getById]");
        // Integer.valueOf throws NumberFormatException for a string that is not a whole number.
        return getById(Integer.valueOf(databaseId));
    }

    public Diffuser getByName(String diffuserName) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getByName]");
        List<Diffuser> result = BranchManager.diffuserManager.findByName(diffuserName);
        // When several diffusers share the name, the first one found wins; no match returns null.
        return result.isEmpty() ? null : result.get(0);
    }

    @JsonIgnore
    public boolean getCapState(Probe probe) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getCapState]");
        if (probe != null) {
            VelletiaActivity.logTrackingMessage(" - Probe: " + probe.getProbeName());
            // Reads the probe's first Switch sensor, so the probe must have at least one. A raw
            // reading of 0.5 or more counts as cap on; for example, 1.0 means on and 0.0 means
            // off.
            ArrayList<Sensor> sensors = (ArrayList<Sensor>) probe.getSensorsForType("Switch");
            if (sensors.get(0).getRawReading() >= 0.5)
                return true;
        }
        return false;
    }

    public void clearRegisters() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [clearRegisters]");
        synchronized (mRegisters) {
            // remove all items
            mRegisters.clear();
            mPB.Reset();
            mBFC.Reset();
        }
    }

    public void addRegister(Register newRegister) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [addRegister] - Register: " + (newRegister != null ? newRegister.getRegisterName() : "NULL"));
        synchronized (mRegisters) {
            // Each new register starts with no error. It is added to the list and to both engines
            // under one lock, so the three stay in step.
            newRegister.setError(FLOW_ERROR_NONE);
            mRegisters.add(newRegister);
            mPB.AddRegister(newRegister);
            mBFC.AddRegister(newRegister);
        }
    }

    public void removeRegister(Register register) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [removeRegister] - Register: " + (register != null ? register.getRegisterName() : "NULL"));
        synchronized (mRegisters) {
            // Removal uses equals, both in the list and in the engines.
            mRegisters.remove(register);
            mPB.RemoveRegister(register);
            mBFC.RemoveRegister(register);
        }
    }

    public void addRegister(String newRegID, Diffuser newDiff, double inputValue) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [addRegister] - Register ID: " + (newRegID != null ? newRegID : "NULL") + " Diffuser: " + (newDiff != null ? newDiff.getName() : "NULL") + " Target Value: " + String.valueOf(inputValue));
        addRegister(new Register(newRegID, newDiff, inputValue));
    }

    @JsonIgnore
    public Register getRegister(int id) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getRegister] - Index: " + id);
        Register returnReg = null;

        synchronized (mRegisters) {
            // An index at or past the list size returns null. A negative index is not checked and
            // throws.
            if (id < mRegisters.size()) {
                returnReg = mRegisters.get(id);
            }
        }
        return returnReg;
    }

    @JsonIgnore
    public Register getRegisterByName(String name) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getRegisterByName] - Name: " + (name != null ? name : "NULL"));
        // Matches the exact name and returns the first match, iterating over a copy of the list.
        for (Register r : getRegisterList()) {
            if (r.getRegisterName().equals(name)) {
                return r;
            }
        }
        return null;
    }

    public boolean hasRegisterWithId(int id) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [hasRegisterWithId] - Id: " + id);
        // Compares numeric IDs. reload uses this to check that a stored balancing order still fits
        // the list.
        for (Register r : mRegisters) {
            if (r.getID() == id) {
                return true;
            }
        }
        return false;
    }

    public void startQueryingProbe(boolean isStart) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [startQueryingProbe] - Should Start: " + isStart);
        Log.i(TAG, "Branch manager received a command to start listening on probe: " + mProbe);
        // Does nothing when no probe is attached.
        if (mProbe != null)
            this.mProbe.setQueryingMode(isStart);
    }

    /*///////////////////////////////////////////////////////////////////////////////////////////////
                                Adjust Register Mode
    ///////////////////////////////////////////////////////////////////////////////////////////////*/

    public Register getCurrentRegister() {
        return mCurrentRegister;
    }

    public void setCurrentRegister(Register currentRegister) {
        // A null argument is ignored. When the list is empty, the register is cached until
        // setRegisterList supplies one; otherwise it is looked up by name.
        if (currentRegister != null) {
            VelletiaActivity.logTrackingMessage("[BranchManager] [setCurrentRegister] - Register: " + (currentRegister != null ? currentRegister.getRegisterName() : "NULL"));
            if (!mRegisters.isEmpty()) {
                Integer i = findRegisterIndex(currentRegister);

                if (i == null) {
                    Log.e(TAG, "ERROR!! THIS IS A BIG DEAL SO DON'T "
                            + "IGNORE IT! Current register not found in list.");
                } else
                    setCurrentRegisterByIndex(mRegisters.indexOf(currentRegister));
            } else {
                Log.i(TAG, "CACHING REGISTER UNTIL THE LIST IS INITIALIZED.");
                mCachedCurrentRegister = currentRegister;
            }
        }
    }

    /**
     * Register names act as the key here. The first register whose name equals the given one wins,
     * and null means there is no match.
     */
    private Integer findRegisterIndex(Register currentRegister) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [findRegisterIndex] - Register: " + (currentRegister != null ? currentRegister.getRegisterName() : "NULL"));
        Integer i = null;

        for (int a = 0; a < mRegisters.size(); a++) {
            if (mRegisters.get(a).getRegisterName().equals(currentRegister.getRegisterName())) {
                i = a; //Found Register
                break;
            }
        }
        return i;
    }

    public void setCurrentRegisterByIndex(int currentRegisterId) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setCurrentRegisterByIndex] - Index: " + String.valueOf(currentRegisterId));
        this.mCurrentRegister = getRegister(currentRegisterId);
        // A register with a null error gets NONE, so later code can rely on a non-null error.
        if (mCurrentRegister.getError() == null)
            mCurrentRegister.setError(FLOW_ERROR_NONE);
    }

    public void setNextRegisterPosition() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setNextRegisterPosition]");
        if (mIsPredictiveBalancing) {
            // Grab the next register thats balancing from the pb and go though the register list until we come across to that reg to set it
            Register nextReg = (Register) mPB.NextRegister();
            if (nextReg != null) {
                //Deactivate each register
                synchronized (mRegisters){
                    for (Register r : mRegisters) {
                        r.setIsBalancing(false);
                    }
                    for (Register r : mRegisters) {
                        if (nextReg == r) {
                            r.setIsBalancing(true);
                            break;
                        }
                    }
                }

                Log.i(TAG, "Set the next register to: " + nextReg);
            } else
                this.mIsDoneBalancing = true;
        } else {
            // Without predictive balancing, every register is flagged as balancing at once.
            synchronized (mRegisters){
                for (Register reg : mRegisters)
                    reg.setIsBalancing(true);
            }
        }
    }

    public boolean getIsPredictiveBalancing() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getIsPredictiveBalancing]");
        return mIsPredictiveBalancing;
    }

    public void setIsPredictiveBalancing(boolean isPredictiveBalancing) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setIsPredictiveBalancing] - Is Predictive: " + isPredictiveBalancing);
        this.mIsPredictiveBalancing = isPredictiveBalancing;
    }

    public boolean getIsDoneBalancing() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getIsDoneBalancing]");
        return mIsDoneBalancing;
    }

    public void setIsDoneBalancing(boolean isDoneBalancing) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [setIsDoneBalancing] - Is Done: " + isDoneBalancing);
        this.mIsDoneBalancing = isDoneBalancing;
    }

    @JsonIgnore
    public Register getBalancingRegister() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getBalancingRegister]");
        // Returns the first flagged register from a copy of the list. Without predictive
        // balancing, that is the first register.
        for (Register reg : getRegisterList()) {
            if (reg.getIsBalancing()) {
                return reg;
            }
        }
        return null;
    }

    public boolean getIsImportedProject() {
        return mIsImportedProject;
    }

    public void setIsImportedProject(boolean isImportedProject) {
        this.mIsImportedProject = isImportedProject;
    }

    /*///////////////////////////////////////////////////////////////////////////////////////////////
                                        processing
    ///////////////////////////////////////////////////////////////////////////////////////////////*/

    @JsonIgnore
    public boolean getCapOnState() {
        // Reads the device's probe directly, unlike currentCapOn, which holds the last Switch
        // reading seen while a register was current. Returns false when there is no device or
        // probe.
        VelletiaActivity.logTrackingMessage("[BranchManager] [getCapOnState]");
        if (mWiFiDevice != null) {
            Probe probe = mWiFiDevice.getWiFiDeviceProbe();
            if (probe != null) {
                return getCapState(probe);
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean isCapRequired() {
        // Returns false when there is no current register. Otherwise the answer comes from the
        // current register's diffuser.
        return mCurrentRegister != null ? mCurrentRegister.getDiffuser().isCapRequired() : false;
    }

    @Override
    public void onInfoChange(Probe probe) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [onInfoChange]");
        // Forwards device information changes to each flow listener, but only when a device is
        // registered.
        if (mWiFiDevice != null) {
            for (RegisterManagerAirFlowHoodListener listener : getFlowListenerList())
                listener.deviceStatusUpdate(mWiFiDevice);
        }
    }

    /**
     * Weights the previous average by numSamples - 1 and the new value by 1. Example: previous
     * 100, value 115, numSamples 15 gives (14 × 100 + 115) / 15 = 101. numSamples must be at least
     * 1, or the result is not a finite average.
     */
    public double modifiedMovingAverage(double value, double previousValue, int numSamples) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [modifiedMovingAverage] - Current Value: " + value + " Previous Value: " + previousValue + " Number of Samples: " + numSamples);
        double average = (((numSamples - 1) * previousValue) + value) / numSamples;
        return average;
    }

    void flowLine(double[] flowline, double arrayNewElement) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [flowLine]");

        // Shift the samples one slot to the left
        try {
            // Shifts every element one slot toward index 0, dropping the oldest value. Example:
            // [1, 2, 3] with a new value of 4 becomes [2, 3, 4].
            System.arraycopy(flowline, 1, flowline, 0, flowline.length - 1);
        } catch (IndexOutOfBoundsException e) {

            VelletiaActivity.errorTracking("Issues with the length of the arrays. " + e.getMessage());
            e.printStackTrace();
        } catch (ArrayStoreException e) {

            VelletiaActivity.errorTracking("Issues with type mismatch. " + e.getMessage());
            e.printStackTrace();
        } catch (NullPointerException e) {

            VelletiaActivity.errorTracking("The array was null. " + e.getMessage());
            e.printStackTrace();
        }


        flowline[flowline.length - 1] = arrayNewElement;
    }

    @JsonIgnore
    public double[] getRangeOfSamples() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getRangeOfSamples]");
        // The maximum search starts at 1.0, so the reported maximum is never below 1.0. The
        // minimum search starts from that maximum. Example: samples {0.5, 2, 3} give max 3 and min
        // 0.5; all zeros give max 1.0 and min 0.
        double[] rangeVlaues = {1.0f, 1.0f};
        double value;

        // Get MAX value
        rangeVlaues[0] = 1.0f;
        value = rangeVlaues[0];
        for (double aSample : samples)
            if (aSample > value) {
                value = aSample;
                rangeVlaues[0] = value;
            }

        // Get Min value
        rangeVlaues[1] = rangeVlaues[0];
        value = rangeVlaues[1];
        for (double aSample : samples)
            if (aSample < value) {
                value = aSample;
                rangeVlaues[1] = value;
            }
        return rangeVlaues;
    }

    @JsonIgnore
    public double getChangesOfSamples() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [getChangesOfSamples]");
        double value = 1.0f;
        // Adds samples two at a time to a starting value of 1.0. With the default 15 samples,
        // pairs (0, 1) through (12, 13) are summed and index 14 is not included.
        for (int i = 0; i < samples.length - 1; i += 2)
            value += samples[i] + samples[i + 1];
        return value;
    }

    public double clearSamples() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [clearSamples]");
        // Zeroes the window in place and always returns 1.0, the same starting value used by
        // getRangeOfSamples and getChangesOfSamples.
        for (int i = 0; i < samples.length; i++)
            samples[i] = 0.0f;
        return 1.0f;
    }

    public double adaptiveMovingAverage(double value, double avergevalue) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [adaptiveMovingAverage] - Value: " + value + " Previous Value: " + avergevalue);

        // Pushes the value into the sample window, then averages it with the previous average,
        // using the current window length as the sample count.
        flowLine(samples, value);
        return modifiedMovingAverage(value, avergevalue, sampleSize);
    }

    public void resetAverage() {
        VelletiaActivity.logTrackingMessage("[BranchManager] [resetAverage]");
        this.bResetAverage = true;
    }

    @Override
    public void onDataChange(Sensor sensor) {
        // getSensorValue runs first because it updates the stored values, the flow error and the
        // cap state that the listeners receive below.
        double valueToReturn = getSensorValue(sensor);

        if (mCurrentRegister != null) {
            ArrayList<RegisterManagerAirFlowHoodListener> listenerList = getFlowListenerList();
            // Flow readings send the processed value and the current flow error to listeners.
            // Switch readings send the cached cap state and whether the current diffuser needs a
            // cap. Other sensor types notify no one.
            if (sensor.getGlobalType().equalsIgnoreCase("VolumeAirFlow")) {
                for (RegisterManagerAirFlowHoodListener listener : listenerList) {
                    listener.flowUpdateValue(valueToReturn, this.mFlowError);
                }
            } else if (sensor.getGlobalType().equalsIgnoreCase("Switch")) {
                for (RegisterManagerAirFlowHoodListener listener : listenerList) {
                    listener.capStateChanged(currentCapOn, this.isCapRequired());
                }
            }
        }
    }

    @Override
    public void onStatusChange(WiFiDirectDevice device) {
        VelletiaActivity.logTrackingMessage("[BranchManager] [onStatusChange] - WiFi Device: " + (device != null ? device.getWiFiDeviceName() : "NULL"));
        // Passes device status straight through to every flow listener.
        for (RegisterManagerAirFlowHoodListener listener : getFlowListenerList())
            listener.deviceStatusUpdate(device);
    }

    @JsonIgnore
    public double getSensorValue(Sensor sensor) {
        double valueToReturn = 0.0f;
        if (!sensor.isReadingError()) {

            if (sensor.getGlobalType().equals("Temperature")) {
                mTempValue = UHHUnitConverter.convertTemperature(sensor.getConvertedReading(), sensor.getConvertedUnits(), UHHUnits.DEGREES_CELSIUS);
                mTempReady = true;
                valueToReturn = mTempValue;
            } else if (sensor.getGlobalType().equals("Humidity")) {
                mRHValue = UHHUnitConverter.convertHumidity(sensor.getConvertedReading(), sensor.getConvertedUnits(), UHHUnits.PERCENT_RELATIVE_HUMIDITY);
                mRHReady = true;
                valueToReturn = mRHValue;
            } else if (sensor.getGlobalType().equals("Barometer")) {
                mBaroValue = UHHUnitConverter.convertPressure(sensor.getConvertedReading(), sensor.getConvertedUnits(), UHHUnits.MILLIBARS);
                mBaroReady = true;
                valueToReturn = mBaroValue;
            } else if (sensor.getGlobalType().equals("Switch") && mCurrentRegister != null) {
                // The cap state is updated only while a register is current, using the same 0.5
                // threshold as getCapState.
                currentCapOn = sensor.getRawReading() >= 0.5;
            } else if (sensor.getGlobalType().equals("Battery")) {
            }

            /*=================================== Receive Current air airflow values======================================*/
            if (sensor.getGlobalType().equals("VolumeAirFlow") && mCurrentRegister != null && mTempReady && mRHReady && mBaroReady) {
                double value = sensor.getRawReading();
                // Readings for return diffusers are negated, so a return reading that comes in
                // negative is checked and corrected as a positive flow.
                if (mCurrentRegister.getDiffuser().getType().matches(Type.RETURN)) {
                    value *= -1;
                }

                // Check for probe errors
                if (value > mCurrentRegister.getDiffuser().getMaxFlow()) { //Out of Range High
                    mFlowError = FLOW_ERROR_OVER;
                } else if (value < 0) { //Out of Range Low
                    mFlowError = FLOW_ERROR_UNDER;
                } else {
                    mFlowError = FLOW_ERROR_NONE;
                    // process output flow value
                    if (mCurrentRegister.getDiffuser().getName().equals("Manual Register")) {
                        value *= (mCurrentRegister.getKfactor());

                    } else if (value < 0) {
                    } else if (value < mCurrentRegister.getDiffuser().getFlowInflectionCoefficient()) {
                        value = (float) value * UHHAirFlow.CalcPolynomialExpansion(value, mCurrentRegister.getDiffuser().getFlowLowCoefficientsAsDoubles());
                    } else {
                        value = (float) value * UHHAirFlow.CalcPolynomialExpansion(value, mCurrentRegister.getDiffuser().getFlowHighCoefficientsAsDoubles());
                    }
                    // Readings from a STANDARD-function sensor are converted from actual to
                    // standard flow using the latest temperature, humidity and pressure.
                    if (sensor.getFunction() == Functions.STANDARD) {
                        value = UHHAirFlow.CalcStandardCFMFromActualCFM((float) value, mTempValue, mRHValue, mBaroValue);
                    }
                }

                // Update the overall flow rate value
                mCurrentRegister.setDisplayUnit(sensor.getConvertedUnits());
                mCurrentRegister.setCurrentReading(value);
                valueToReturn = value;
            }


            // Every reading without an error copies the latest flow error onto the current
            // register, whatever the sensor type.
            if (mCurrentRegister != null) {
                mCurrentRegister.setError(mFlowError);
            }

        } else {
            // A reading error is classified only from the sensor's error text and is copied onto
            // the current register. The returned value stays 0.
            if (sensor.getErrorText().equalsIgnoreCase(BranchManager.FLOW_ERROR_OVER)) {
                mFlowError = BranchManager.FLOW_ERROR_OVER;
            } else if (sensor.getErrorText().equalsIgnoreCase(BranchManager.FLOW_ERROR_UNDER)) {
                mFlowError = BranchManager.FLOW_ERROR_UNDER;
            } else {
                mFlowError = BranchManager.FLOW_ERROR_UNKNOWN;
            }

            if (mCurrentRegister != null) {
                mCurrentRegister.setError(mFlowError);
            }
        }

        return valueToReturn;
    }

    public void setSamples(double[] substitution) {
        // The window length follows the new array. For example, a 10-element array makes
        // adaptiveMovingAverage average over 10 samples.
        samples = substitution;
        sampleSize = substitution == null ? 0 : samples.length;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object object) {
        // Compares every field, including listeners, device, probe and activity, so two managers
        // with the same data but different attachments are not equal.
        if (this == object) return true;
        if (!(object instanceof BranchManager)) return false;

        BranchManager that = (BranchManager) object;

        if (Float.compare(that.mDPValue, mDPValue) != 0) return false;
        if (Float.compare(that.mTempValue, mTempValue) != 0) return false;
        if (Float.compare(that.mRHValue, mRHValue) != 0) return false;
        if (Float.compare(that.mBaroValue, mBaroValue) != 0) return false;
        if (Float.compare(that.mAirDensityValue, mAirDensityValue) != 0) return false;
        if (Double.compare(that.mFlowValue, mFlowValue) != 0) return false;
        if (sampleSize != that.sampleSize) return false;
        if (mIsPredictiveBalancing != that.mIsPredictiveBalancing) return false;
        if (mIsDoneBalancing != that.mIsDoneBalancing) return false;
        if (Double.compare(that.mRequestedReadingNumber, mRequestedReadingNumber) != 0) return false;
        if (mPreviousRegisterIndex != that.mPreviousRegisterIndex) return false;
        if (mDPReady != that.mDPReady) return false;
        if (mTempReady != that.mTempReady) return false;
        if (mRHReady != that.mRHReady) return false;
        if (mBaroReady != that.mBaroReady) return false;
        if (bResetAverage != that.bResetAverage) return false;
        if (currentCapOn != that.currentCapOn) return false;
        if (mProcessStageIndex != that.mProcessStageIndex) return false;
        if (mIsInReplay != that.mIsInReplay) return false;
        if (mIsBalancingInManualData != that.mIsBalancingInManualData) return false;
        if (mIsInInitialFinalReading != that.mIsInInitialFinalReading) return false;
        if (mFlowError != null ? !mFlowError.equals(that.mFlowError) : that.mFlowError != null)
            return false;
        if (mRegisters != null ? !mRegisters.equals(that.mRegisters) : that.mRegisters != null)
            return false;
        if (mReadingListeners != null ? !mReadingListeners.equals(that.mReadingListeners) : that.mReadingListeners != null)
            return false;
        if (mFlowListeners != null ? !mFlowListeners.equals(that.mFlowListeners) : that.mFlowListeners != null)
            return false;
        if (mWiFiDevice != null ? !mWiFiDevice.equals(that.mWiFiDevice) : that.mWiFiDevice != null)
            return false;
        if (mProbe != null ? !mProbe.equals(that.mProbe) : that.mProbe != null)
            return false;
        if (mBFC != null ? !mBFC.equals(that.mBFC) : that.mBFC != null)
            return false;
        if (mPB != null ? !mPB.equals(that.mPB) : that.mPB != null)
            return false;
        if (mCurrentRegister != null ? !mCurrentRegister.equals(that.mCurrentRegister) : that.mCurrentRegister != null)
            return false;
        if (mProbeHandle != null ? !mProbeHandle.equals(that.mProbeHandle) : that.mProbeHandle != null)
            return false;
        if (mActivity != null ? !mActivity.equals(that.mActivity) : that.mActivity != null)
            return false;
        if (mBalancingMethod != that.mBalancingMethod) return false;
        if (mProcessRegisters != null ? !mProcessRegisters.equals(that.mProcessRegisters) : that.mProcessRegisters != null)
            return false;
        if (!Arrays.equals(samples, that.samples)) return false;
        if (mLastTrunk != null ? !mLastTrunk.equals(that.mLastTrunk) : that.mLastTrunk != null)
            return false;
        if (mBalanceState != that.mBalanceState) return false;

        // The cached current register is compared last. Both sides must be null, or equal.
        if (mCachedCurrentRegister != null)
            return mCachedCurrentRegister.equals(that.mCachedCurrentRegister);
        else if (that.mCachedCurrentRegister != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = (mDPValue != +0.0f ? Float.floatToIntBits(mDPValue) : 0);
        result = 31 * result + (mTempValue != +0.0f ? Float.floatToIntBits(mTempValue) : 0);
        result = 31 * result + (mRHValue != +0.0f ? Float.floatToIntBits(mRHValue) : 0);
        result = 31 * result + (mBaroValue != +0.0f ? Float.floatToIntBits(mBaroValue) : 0);
        result = 31 * result + (mAirDensityValue != +0.0f ? Float.floatToIntBits(mAirDensityValue) : 0);
        temp = Double.doubleToLongBits(mFlowValue);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (mFlowError != null ? mFlowError.hashCode() : 0);
        result = 31 * result + sampleSize;
        result = 31 * result + (mRegisters != null ? mRegisters.hashCode() : 0);
        result = 31 * result + (mReadingListeners != null ? mReadingListeners.hashCode() : 0);
        result = 31 * result + (mFlowListeners != null ? mFlowListeners.hashCode() : 0);
        result = 31 * result + (mWiFiDevice != null ? mWiFiDevice.hashCode() : 0);
        result = 31 * result + (mProbe != null ? mProbe.hashCode() : 0);
        result = 31 * result + (mIsPredictiveBalancing ? 1 : 0);
        result = 31 * result + (mIsDoneBalancing ? 1 : 0);
        temp = Double.doubleToLongBits(mRequestedReadingNumber);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (mBFC != null ? mBFC.hashCode() : 0);
        result = 31 * result + (mPB != null ? mPB.hashCode() : 0);
        result = 31 * result + mPreviousRegisterIndex;
        result = 31 * result + (mCurrentRegister != null ? mCurrentRegister.hashCode() : 0);
        result = 31 * result + (mDPReady ? 1 : 0);
        result = 31 * result + (mTempReady ? 1 : 0);
        result = 31 * result + (mRHReady ? 1 : 0);
        result = 31 * result + (mBaroReady ? 1 : 0);
        result = 31 * result + (mProbeHandle != null ? mProbeHandle.hashCode() : 0);
        result = 31 * result + (mActivity != null ? mActivity.hashCode() : 0);
        result = 31 * result + (bResetAverage ? 1 : 0);
        result = 31 * result + (currentCapOn ? 1 : 0);
        result = 31 * result + mProcessStageIndex;
        result = 31 * result + (mBalancingMethod != null ? mBalancingMethod.hashCode() : 0);
        result = 31 * result + (mProcessRegisters != null ? mProcessRegisters.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(samples);
        result = 31 * result + (mIsInReplay ? 1 : 0);
        result = 31 * result + (mLastTrunk != null ? mLastTrunk.hashCode() : 0);
        result = 31 * result + (mIsBalancingInManualData ? 1 : 0);
        result = 31 * result + (mIsInInitialFinalReading ? 1 : 0);
        result = 31 * result + (mBalanceState != null ? mBalanceState.hashCode() : 0);
        result = 31 * result + (mCachedCurrentRegister != null ? mCachedCurrentRegister.hashCode() : 0);
        return result;
    }

    /**
     * The stage of a balancing session. A new manager starts at NONE.
     */
    public enum BalanceState {
        ADJUST, READ, SYSTEMADJUST, FINALREAD, DONE, NOTMANUAL, NONE
    }

    /**
     * Called on the reset worker thread, not on the UI thread. The manager passed in is null if
     * rebuilding failed.
     */
    public interface diffuserResetCompleteObserver {
        void resetComplete(DiffuserManager manager);
    }

    private static class resetDiffuserRunnable implements Runnable {
        ProgressDialog mProgressDialog;
        Context mContext;
        boolean mReCreate;

        resetDiffuserRunnable(Context context, ProgressDialog progressDialog, boolean reCreate) {
            VelletiaActivity.logTrackingMessage("[BranchManager] [resetDiffuserRunnable]");
            mContext = context;
            mProgressDialog = progressDialog;
            mReCreate = reCreate;
        }

        @Override
        public void run() {
            VelletiaActivity.logTrackingMessage("[BranchManager] [resetDiffuserRunnable] [Running]");
            // Marks the database as set up, so getDiffuserManager does not initialise it again
            // after this reset.
            if (!databaseWasReset) {
                databaseWasReset = true;
            }

            // The external diffuser folder is deleted before the rebuild, so the new manager does
            // not read the old files.
            File diffuserSetupFolder = VelletiaFileUtils.EXTERNAL_DIFFUSER_FOLDER;
            if (diffuserSetupFolder.exists())
                deleteRecursive(diffuserSetupFolder);
            try {
                // If loading fails, the field keeps the null that resetDiffuserManager set, and
                // the observer receives null.
                diffuserManager = new CSVDiffuserManager(mContext);
            } catch (IOException e) {

                VelletiaActivity.errorTracking("Error loading diffuser list." + e.getMessage());
                Log.e(TAG, "Error loading diffuser list.", e);
                e.printStackTrace();
            }
            // Reading the field once into a local means the null check and the call see the same
            // observer, even if it is unregistered between them.
            diffuserResetCompleteObserver observer = BranchManager.diffuserResetCompleteObserver;
            // The observer may have been unregistered while the reset was running
            if (observer != null) {
                observer.resetComplete(diffuserManager);
            }
        }
    }


}
