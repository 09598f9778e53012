/*
 * Rebuilds a project saved in an old JSON file layout as current Project and Transaction objects
 * and persists them. migrate reads "<id>.prj" into a Project, then the latest ".trns" file into a
 * Transaction whose application data is a Jackson-serialized BranchManager rebuilt from the nested
 * register-manager JSON. It then renames the old folder to "<id>.OLD" and saves the project plus a
 * dummy and the migrated transaction. copySimpleFields does most field copying by reflection: it
 * matches old key names to fields and calls a migrate<Type> method by name for nested objects. It
 * skips arrays and enums, which several migrate methods set explicitly afterward. Failures in
 * migrate's own steps propagate to the caller, while per-field failures inside copySimpleFields
 * are only logged.
 */
package com.alrevel.mobilemeter.util;

import com.velletia.uuhlib.airbalance.DuctRegister;
import com.velletia.uuhlib.airbalance.PredictiveBalancing;
import com.alrevel.UHHUnits;
import com.alrevel.management.managers.ProjectManager;
import com.alrevel.management.managers.TransactionManager;
import com.alrevel.management.types.CapPresent;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.PersistableEnum;
import com.alrevel.management.types.Project;
import com.alrevel.management.types.Shape;
import com.alrevel.management.types.Status;
import com.alrevel.management.types.Transaction;
import com.alrevel.management.types.Type;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.balancing.BalancingSuggestionFragment;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Scanner;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Migrate projects from the old format to the new format.
 * 
 * The calling code should only call the migrate() method at most once per
 * project.
 */
public class Migrator {
    /**
     * One shared mapper serializes each rebuilt BranchManager into the string stored as
     * transaction application data.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // Transaction names:
    private static final String OLD_TRANSACTION_DESCRIPTION_FIELD = "mTransactionDiscription";
    /**
     * Keys read directly in migrateLatestTransaction; the register-manager key holds the nested
     * object passed to migrateRegisterManager.
     */
    private static final String OLD_TRANSACTION_STATE_FIELD = "mTransactionState";
    private static final String OLD_TRANSACTION_REGMAN_FIELD = "mRegManager";

    // Project names:
    private static final String OLD_PROJECT_STATUS_FIELD = "mProjectStatus";

    private static final String TAG = Migrator.class.getSimpleName();

    /**
     * Migrate a project from the old format to the new format.
     * 
     * @param projectID The id of the project folder to migrate.
     * @return The newly migrated project.
     */
    public static Project migrate(final ProjectManager mgr, final int projectID) throws Exception {
        VelletiaActivity.logTrackingMessage("[Migrator] [migrate]");
        
        File projectFolder = VelletiaFileUtils.getProjectFolder(projectID);

        // Step 1: Migrate the project
        Project migratedProject = migrateProject(projectFolder, projectID);
        // The project carries its folder ID while its latest transaction is located, since
        // migrateLatestTransaction looks up the ID through the project; the ID is reset to 0 just
        // before persisting.
        migratedProject.setId(projectID);

        // Step 1.1: Migrate the transactions
        TransactionManager migratedTransactionMngr = migratedProject.getManager();
        // Both files must be read before the rename below, because projectFolder still points at
        // the old folder name.
        Transaction migratedTransaction = migrateLatestTransaction(projectFolder, migratedProject);

        // Step 2: Ensure the proper project ID
        migratedProject.setId(0);

        // Step 3: Rename the old folder to stop it from getting migrated more than once.
        if (projectFolder.renameTo(new File(VelletiaFileUtils.PROJECTS_FOLDER, String.valueOf(projectID) + ".OLD")) == false) {
            // A failed rename aborts before anything is persisted; once the rename succeeds, the
            // folder no longer has its numeric name, so it cannot be read again under that ID.
            throw new RuntimeException("Didn't move old project!");
        }

        // Step 4: Save the migrated project:
        Project result = mgr.persist(migratedProject);

        // Step 4.1: Save the migrated transactions:
        // Old-format .trns files are unreadable here, so numbering restarts at 1: dummy 2, migrated 3.
        migratedTransactionMngr.setLast(new Transaction(1));
        // The dummy transaction is saved before the migrated one, so the migrated transaction ends
        // up as the manager's last.
        migratedTransactionMngr.next().setDescription("This is a dummy transaction for internal use only.");
        migratedTransactionMngr.save();
        migratedTransactionMngr.setLast(migratedTransaction);
        migratedTransactionMngr.save();

        // Return the persisted project:
    	return result;
    }

    static final String convertStreamToString(InputStream is) {
        VelletiaActivity.logTrackingMessage("[Migrator] [convertStreamToString]");

        // The \A delimiter matches only at the start of input, so the first token is the whole
        // stream; an empty stream returns "", which then fails in the JSONObject constructor.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
      }

    static final String capitalizeFirstLetter(String original) {
        VelletiaActivity.logTrackingMessage("[Migrator] [capitalizeFirstLetter]");

        // Null and empty strings are returned unchanged, so the substring calls below always see
        // at least one character.
        if(original == null || original.length() == 0)
        {
            return original;
        }
        // Locale.ROOT keeps the result the same on every device locale, e.g. "status" gives
        // "Status".
        return original.substring(0, 1).toUpperCase(Locale.ROOT) + original.substring(1);
    }


    private static String migrateRegisterManager(final JSONObject json) throws Exception {
        VelletiaActivity.logTrackingMessage("[Migrator] [migrateRegisterManager]");

        final BranchManager mgr = new BranchManager();
        // Simple fields are copied first; arrays, enums and the register list are set explicitly
        // below, since copySimpleFields skips them.
        copySimpleFields(mgr, json);

        // Get the registers
        final JSONArray regs = json.getJSONArray("mRegisters");
        for (int i = 0; i < regs.length(); ++i) {
            // Registers are added in JSON array order, and this must happen before the
            // max-register lookup below, which finds them by name.
            mgr.addRegister(migrateRegister(regs.getJSONObject(i)));
        }

        // Get the samples
        final JSONArray samples = json.getJSONArray("samples");
        final double[] sampleArray = new double[samples.length()];
        for (int i = 0; i < sampleArray.length; ++i) {
            sampleArray[i] = samples.getDouble(i);
        }
        mgr.setSamples(sampleArray);

        // valueOf throws IllegalArgumentException for an unknown name, which propagates out of
        // migrate.
        mgr.setBalanceState(BranchManager.BalanceState.valueOf(json.getString("mBalanceState")));


        // Both the balancing method and the max predictive register are restored only when this
        // key exists; otherwise the manager keeps its defaults for them.
        if (json.has("mBalancingMethod")) { // It's sometimes missing
            mgr.setBalancingMethod(BalancingSuggestionFragment.PredictiveBalancingMethods.valueOf(json.getString("mBalancingMethod")));

            // Get the max register
            final JSONObject regManJson = json.getJSONObject("mPB");
            // The max register is stored in the old JSON as a nested register; only its ID is
            // used, matching the names set by migrateRegister.
            final String regID = regManJson.getJSONObject("_MaxPredictReg").getString("mRegisterID");

            final Register reg = mgr.getRegisterByName(regID);
            mgr.getPredictiveBalancing().setMaxPredictReg(reg);
        }

        return MAPPER.writeValueAsString(mgr);
    }

    private static Register migrateRegister(final JSONObject json) throws Exception {
        VelletiaActivity.logTrackingMessage("[Migrator] [migrateRegister]");

        final Register reg = new Register();
        copySimpleFields(reg, json);

        // The old register ID becomes the register name, which is what getRegisterByName in
        // migrateRegisterManager matches against.
        reg.setRegisterName(json.getString("mRegisterID"));
        reg.bfcRegCoeff = jsonArrayToDoubleArray(json.getJSONArray("bfcRegCoeff"));
        reg.pbAction = DuctRegister.PredictiveBalancingAction.valueOf(json.getString("pbAction"));
        reg.setReadingState(Register.ReadingState.valueOf(json.getString("mReadingState")));
        reg.setDisplayUnit(UHHUnits.valueOf(json.getString("mCurrentUnit")));

        // A missing diffuser is only logged, and the register is still returned.
        if (reg.getDiffuser() == null) {
            Log.e(TAG, "Register " + reg.getRegisterName() + " has a null diffuser, why??");
        }

        return reg;
    }

    private static Project migrateProject(final File projectFolder, final int projectID) throws Exception {
        VelletiaActivity.logTrackingMessage("[Migrator] [migrateProject]");

        // E.g. projectID 7 reads "7.prj" inside the project's folder.
        final File projectFile = new File(projectFolder, projectID + ".prj");
        final JSONObject json;
        // Try-with-resources closes the stream even if reading throws.
        try (FileInputStream in = new FileInputStream(projectFile)) {
            json = new JSONObject(convertStreamToString(in));
        }

        final Project result = new Project();
        copySimpleFields(result, json);
        result.setStatus(Status.valueOf(json.getString(OLD_PROJECT_STATUS_FIELD)));
        return result;
    }

    private static Transaction migrateLatestTransaction(final File projectFolder, final Project project) throws Exception {
        VelletiaActivity.logTrackingMessage("[Migrator] [migrateLatestTransaction]");

        final int transactionID = VelletiaFileUtils.findLatestTransactionId(project);
        final File transFile = new File(projectFolder, transactionID + ".trns");
        final JSONObject json;
        try (FileInputStream in = new FileInputStream(transFile)) {
            json = new JSONObject(convertStreamToString(in));
        }

        final Transaction result = new Transaction();
        copySimpleFields(result, json);
        // Sequence and ID are both fixed at 3, the number migrate relies on for the migrated
        // transaction.
        result.setSequenceId(3).setId(3);
        result.setDescription(json.getString(OLD_TRANSACTION_DESCRIPTION_FIELD));
        result.setTransmitOnly(false);
        result.setStatus(Status.lookUp(json.getString(OLD_TRANSACTION_STATE_FIELD)));
        // The nested register manager is rebuilt and stored as a JSON string, not as an object.
        result.setApplicationData(migrateRegisterManager(json.getJSONObject(OLD_TRANSACTION_REGMAN_FIELD)));

        result.setProject(project);

        return result;
    }

    /**
     * Not called directly; copySimpleFields finds it by name for a field whose type is
     * PredictiveBalancing. The RuntimeException thrown here reaches that caller wrapped by the
     * reflective invoke, is caught and logged there, and the field keeps its previous value.
     */
    private static PredictiveBalancing migratePredictiveBalancing(final JSONObject json) {
        VelletiaActivity.logTrackingMessage("[Migrator] [migratePredictiveBalancing]");

        final PredictiveBalancing result = new PredictiveBalancing();
        copySimpleFields(result, json);

        try {
            result.setAction(DuctRegister.PredictiveBalancingAction.valueOf(json.getString("_Action")));
            result.setBalanceOrder(PredictiveBalancing.PredictiveBalanceRegOrder.valueOf(json.getString("_BalanceOrder")));

            JSONArray jsonArray = json.getJSONArray("_RegisterListOrder");
            int[] arrayList = new int[jsonArray.length()];

            for(int k = 0; k < arrayList.length; k++)
                    arrayList[k] = jsonArray.getInt(k);

            result.setRegisterListOrder(arrayList);
        } catch (JSONException e) {
            VelletiaActivity.errorTracking("There was an issue retrieving the register list from the JSON Array. "+e.getMessage());
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * Reached only by name through copySimpleFields for a field of type Diffuser; as with
     * migratePredictiveBalancing, a JSON failure leaves that field unchanged.
     */
    private static Diffuser migrateDiffuser(final JSONObject json) {
        VelletiaActivity.logTrackingMessage("[Migrator] [migrateDiffuser]");

        final Diffuser result = new Diffuser();
        copySimpleFields(result, json);

        try {
            result.setImageName(json.getString("mDiffuserImageName"));
            result.setName(json.getString("mDiffuserName"));
            result.setType(Type.valueOf(json.getString("mDiffuserType")));
            result.setCapPresent(CapPresent.valueOf(json.getString("mCapPresent")));
            result.setFlowInflectionCoefficient(json.getDouble("mFlowCoefficientInflection"));

            final JSONObject diffDim = json.getJSONObject("mDimentions"); // key spelled as in the old format
            result.setDimensions(
                    new Diffuser.Dimensions(
                            diffDim.getDouble("mWidth"),
                            diffDim.getDouble("mHeight"),
                            diffDim.getString("mUnit"),
                            Shape.valueOf(diffDim.getString("mShape"))));

            final JSONObject neckDim = json.getJSONObject("mNeckDimensions");
            result.setNeckDimensions(
                    new Diffuser.NeckDimensions(
                            neckDim.getDouble("mWidth"),
                            neckDim.getDouble("mHeight"),
                            neckDim.getString("mUnit"),
                            Shape.valueOf(neckDim.getString("mShape"))));

            result.setBackflowCoefficients(jsonArrayToDoubleArray(json.getJSONArray("mDiffuserBackflowCoefficients")));
            result.setFlowHighCoefficients(jsonArrayToDoubleArray(json.getJSONArray("mFlowCoefficientHigh")));
            result.setFlowLowCoefficients(jsonArrayToDoubleArray(json.getJSONArray("mFlowCoefficientLow")));

        } catch (JSONException e) {
            VelletiaActivity.errorTracking("There was an issue retrieving the register list from the JSON Array. "+e.getMessage());
            throw new RuntimeException(e);
        }

        return result;
    }

    private static double[] jsonArrayToDoubleArray(final JSONArray array) throws JSONException {
        VelletiaActivity.logTrackingMessage("[Migrator] [jsonArrayToDoubleArray]");

        // getDouble throws JSONException for an element that is not a number, and the exception
        // propagates to the caller.
        final double[] result = new double[array.length()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = array.getDouble(i);
        }
        return result;
    }

    /**
     * Copy all the "simple" types from the JSON object to the POJO, as well as
     * resolve the old persister's naming of fields ("m" prefixes) and datatypes.
     */
    private static <T> void copySimpleFields(final T pojo, final JSONObject json) {
        VelletiaActivity.logTrackingMessage("[Migrator] [copySimpleFields]");

        // Only the class and its immediate superclass are scanned, so fields declared higher up
        // the hierarchy are not copied.
        final Class<? extends Object> clazz = pojo.getClass();
        Field[] fields = clazz.getDeclaredFields();

        if (clazz.getSuperclass() != null) {
            fields = ArrayUtils.addAll(fields, clazz.getSuperclass().getDeclaredFields());
        }

        for (final Field field : fields) {
            // Arrays and enums are not copied here
            if (field.getType().isArray() || 
                	field.getType().isEnum() || 
                    PersistableEnum.class.isAssignableFrom(field.getType())) { 
                Log.e(TAG, "Could not simply process field, " + field.getName() + " for " + clazz.getSimpleName()); 
                continue; 
            }

            // Static fields are skipped so the copy never changes state shared by all instances.
            if (Modifier.isStatic(field.getModifiers())) {
                Log.e(TAG, "Cannot process a static field, like " + field.getName());
                continue;
            }

            // Needed because most of the target fields are private.
            field.setAccessible(true);
            Object value = null;

            try {
                // Keys are tried in order; e.g. field "status" on Project tries "status", then
                // "mStatus", then "mProjectStatus", and the first key found wins.
                if (json.has(field.getName())) {
                    value = json.get(field.getName());
                } else if (json.has("m" + capitalizeFirstLetter(field.getName()))) {
                    value = json.get("m" + capitalizeFirstLetter(field.getName()));
                } else if (json.has("m" + clazz.getSimpleName() + capitalizeFirstLetter(field.getName()))) {
                    value = json.get("m" + clazz.getSimpleName() + capitalizeFirstLetter(field.getName()));
                } else {
                    Log.e(TAG, "Field not found for " + clazz.getSimpleName() + ", " + field.getName());
                    continue;
                }

                if (value instanceof JSONObject) {
                    // Nested objects are migrated by the matching migrate<Type> method
                    try {
                        final String fieldTypeName = field.getType().getSimpleName();
                        // The method name comes from the field's type, e.g. a Diffuser field calls
                        // migrateDiffuser(JSONObject) statically.
                        final Method migrateMet = Migrator.class.getDeclaredMethod("migrate" + fieldTypeName, JSONObject.class);
                        value = migrateMet.invoke(null, value);
                    } catch (NoSuchMethodException e) {
                        // When no method exists, the value stays a JSONObject, and field.set below
                        // fails unless the field accepts one; that failure is caught by the outer
                        // catch.
                        VelletiaActivity.errorTracking("No method to migrate field " + field.getName() + e.getMessage());
                        Log.e(TAG, "No method to migrate field " + field.getName(), e);
                     }

                } else if (value instanceof Double && float.class.isAssignableFrom(field.getType())) {
                    value = ((Double) value).floatValue();
                }

                field.set(pojo, value);
            } catch (Exception e) {
                VelletiaActivity.errorTracking("Could not simply process field, " + field.getName() + " for " + clazz.getSimpleName() + ", " + e.getMessage());
                Log.e(TAG, "Could not simply process field, " + field.getName() + " for " + clazz.getSimpleName() + ", " + e.getMessage(), e);

            }
        }
    }
}
