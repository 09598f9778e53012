package com.alrevel.management.localdb;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.alrevel.management.Log.Log;
import com.alrevel.management.R;
import com.alrevel.management.types.CapPresent;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.ForeignCollectionHolder;
import com.alrevel.management.types.Model;
import com.alrevel.management.types.Persistable;
import com.alrevel.management.types.PersistableEnum;
import com.alrevel.management.types.Project;
import com.alrevel.management.types.Shape;
import com.alrevel.management.types.Status;
import com.alrevel.management.types.Transaction;
import com.alrevel.management.types.Type;
import com.alrevel.management.types.Units;
import com.alrevel.management.utils.DiffuserLoader;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.text.WordUtils;

/**
 * This is a singleton class responsible for creating and maintaining the database. The database
 * will be stored in the local-path database folder.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String DATABASE_NAME = "alreVel.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TAG = DatabaseHelper.class.getSimpleName().toUpperCase();
    private static final String ENABLE_FOREIGN_CONSTRAINTS = "PRAGMA foreign_keys = ON";
    /**
     * Starts with zero permits. triggerCreation blocks on acquire until a DatabaseCreator run
     * finishes and releases one.
     */
    private static final Semaphore mutex = new Semaphore(0);
    /**
     * Held while the enum rows are refreshed and while resetDatabase clears and refills the
     * tables, so neither runs over the other.
     */
    private static final Object enumLock = new Object();
    /**
     * Tables are created and cleared in this order. getDao rejects any class not listed here, and
     * createRecursively only recurses into fields whose type is listed here.
     */
    private static final List<Class<? extends Persistable>> PERSISTENT_CLASSES = Arrays.asList(
            // The order of these should be such that the class most dependent is at the head.
            Diffuser.BackflowCoefficient.class,
            Diffuser.FlowHighCoefficient.class,
            Diffuser.FlowLowCoefficient.class,
            Diffuser.NeckDimensions.class,
            Diffuser.Dimensions.class,
            Transaction.class,
            CapPresent.class,
            Diffuser.class,
            Status.class,
            Project.class,
            Units.class,
            Shape.class,
            Model.class,
            Type.class
    );
    // Field names in the order in which they are processed when persisting recursively.
    private static final Map<Integer, String> PERSISTENT_CLASSES_PRIORITIES =
            new HashMap<Integer, String>() {{
                // Keys must stay consecutive from 0. sortFieldsByPriority looks names up by index
                // and matches them ignoring case.
                put(0, "BACKFLOW_COEFFICIENTS_HEADER");
                put(1, "DIMENSIONS_CONSTRAINT");
                put(2, "FLOW_COEFFICIENT_HIGH");
                put(3, "FLOW_COEFFICIENT_INFLECTION");
                put(4, "FLOW_COEFFICIENT_LOW");
                put(5, "MANUAL_DIFFUSER_IMAGE_NAME");
                put(6, "MANUAL_DIFFUSER_NAME");
                put(7, "MODEL_CONSTRAINT");
                put(8, "NECK_DIMENSIONS_CONSTRAINT");
                put(9, "backflowCoefficients");
                put(10, "dimensions");
                put(11, "flowHighCoefficients");
                put(12, "flowInflectionCoefficient");
                put(13, "flowLowCoefficients");
                put(14, "tempFlowLowCoefficients");
                put(15, "tempFlowHighCoefficients");
                put(16, "model");
                put(17, "neckDimensions");
                put(18, "tempBackflowCoefficients");
                put(19, "maxFlow");
                put(20, "id");
            }};

    /**
     * Builds the accessor suffix from a field name: "mId" gives "Id", "_id" gives "Id", and
     * "model" gives "Model".
     */
    private static String correctFieldName(String fieldName) {
        String name;
        if (fieldName.startsWith("m") && Character.isUpperCase(fieldName.charAt(1))) { //mId
            name = fieldName.substring(1);
        } else if (fieldName.startsWith("_")) { // _id
            name = WordUtils.capitalize(fieldName.substring(1));
        } else {
            name = WordUtils.capitalize(fieldName);
        }
        return name;
    }

    /**
     * The singleton instance of this class. Only one should be around at any point, ever, any way,
     * shape or form.
     */
    private static DatabaseHelper singleton;
    /**
     * Map of all of the DAO instances to be retrieved. This way we aren't redeclaring new ones all
     * of the time.
     */
    private HashMap<Class<? extends Persistable>, Dao<? extends Persistable, ?>> daos =
            new HashMap<>();
    private DiffuserLoader loader;
    private Context context;

    /**
     * Private constructor that prevents construction without the proper context.
     *
     * @param context the context of the class, must not be null.
     */
    private DatabaseHelper(Context context) {
        // Table configuration is read from the raw ormlite_config resource.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
        this.loader = new DiffuserLoader(context);
        this.context = context;
    }

    /**
     * Gets the singleton associated with this class, If it doesn't exist already it will be created.
     *
     * @param context the context of the class to build in.
     *
     * @return the singleton instance of the class.
     *
     * @see DatabaseHelper#getInstance(Context, boolean)
     */
    public static DatabaseHelper getInstance(Context context) {
        return DatabaseHelper.getInstance(context, false);
    }

    /**
     * Gets the singleton associated with this class, if it doesn't exist already it will
     * be created. Additionally, the boolean specifies whether the database should be destroyed and
     * rebuilt.
     *
     * @param context the context of the class to build in
     * @return the singleton instance of the class.
     */
    public static DatabaseHelper getInstance(Context context, boolean recreate) {
        // A recreate closes the existing helper before a new one replaces it. Any other call
        // returns the cached instance and ignores the context.
        if (singleton == null || recreate) {
            if (recreate && singleton != null) {
                Log.e(TAG, "NON-FATAL: A singleton was present before asking for dropRecreate.");
                singleton.close();
            }
            singleton = new DatabaseHelper(context);

            // Checked after construction, because building the helper does not open or create the
            // file.
            boolean databaseExists = singleton.databaseExists();
            if (databaseExists && !recreate) {
                singleton.updateEnumIds();
            }

            // The stored diffuser-list hash decides whether existing data is reloaded. A mismatch,
            // or no hash on either side, clears and repopulates every table. Matching hashes only
            // refresh the enum rows.
            if (databaseExists) {
                SharedPreferences prefs =
                        context.getSharedPreferences("velletiaMetadata", Context.MODE_PRIVATE);
                String newHash = VelletiaFileUtils.getDiffuserListHash();
                String oldHash = prefs.getString("hashCode", null);
                // When no hash has been stored yet, the current one is recorded first. An existing
                // database is therefore kept on the first run.
                if (oldHash == null && newHash != null) {
                    prefs.edit().putString("hashCode", newHash).commit();
                    oldHash = prefs.getString("hashCode", null);
                }
                if (newHash == null || oldHash == null || !newHash.equals(oldHash)) {
                    singleton.resetDatabase();
                    prefs.edit().putString("hashCode", newHash).commit();
                } else {
                    singleton.updateEnumIds();
                }
            } else {
                singleton.triggerCreation();
            }
        }
        return singleton;
    }

    /**
     * Runs on its own thread and returns at once. A SQLException is rethrown there as a
     * RuntimeException and never reaches the caller.
     */
    public void updateEnumIds() {
        final DatabaseHelper self = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (enumLock) {
                    for (Class klass : PERSISTENT_CLASSES) {
                        if (PersistableEnum.class.isAssignableFrom(klass)) {
                            try {
                                self.updateEnumIds(klass);
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
        }).start();
    }

    public boolean databaseExists() {
        return context.getDatabasePath(DATABASE_NAME).exists();
    }

    /**
     * Clears the id and any foreign collections, so the id found or created in createIfNoMatch
     * replaces whatever the object carried.
     */
    private <T extends Persistable> void resetFields(Class<T> klass, T object) {
        object.setId(0);
        if (ForeignCollectionHolder.class.isAssignableFrom(klass)) {
            ((ForeignCollectionHolder) object).resetForeignCollections();
        }
    }

    /**
     * Adds the Persistable to the table corresponding to its class type in the database
     * if no matching row already exists. A boolean is returned specifying whether a new row
     * was created.
     *
     * @param object the object to insert into the database
     * @param <T>    the class type that this object has, this should extend from Persistable
     * @return true if the object was not already found in the database
     * @throws SQLException
     */
    public <T extends Persistable> boolean createIfNoMatch(T object) throws SQLException {
        // Mutates the argument. Its id becomes that of the first matching row, or of the newly
        // inserted one, and refresh reloads its fields from that row.
        Class<T> klass = (Class<T>) object.getClass();
        Dao<T, Integer> dao = getDao(klass);
        resetFields(klass, object);
        List<T> results = dao.queryForMatchingArgs(object);
        final boolean created = results.isEmpty();
        if (created) {
            dao.create(object);
        } else {
            object.setId(results.get(0).getId());
        }
        dao.refresh(object);
        return created;
    }

    /**
     * Inserts the Persistable object into it's corresponding table in the database, but if any of this
     * object's members are also database tables, they are manually inserted as well. If the class
     * declares no fields, the fields of its direct superclass are used instead. A RuntimeException
     * may be thrown if the Reflection api fails somehow.
     *
     * @param object the object to insert
     * @param <T>    the type of the object
     * @throws SQLException
     */
    public <T extends Persistable> void createRecursively(T object) throws SQLException {
        // Members are stored before their owner, so their ids exist when the owner's row
        // references them. Fields taken from the superclass are used unsorted.
        Class<T> klass = (Class<T>) object.getClass();

        ArrayList<Field> fields = sortFieldsByPriority(klass.getDeclaredFields());
        // An empty list here means the class itself declares no persistable fields.
        if (fields.size() == 0) {
            fields =
                    new ArrayList<>(Arrays.asList(klass.getSuperclass().getDeclaredFields()));
            if (fields.size() == 0) {
                Log.i(TAG, "No fields to persist for object of type " + klass.getSimpleName() + ".");
            }
        }

        try {
            for (Field field : fields) {
                // Only @DatabaseField members whose type is a persisted class are recursed into.
                // Their accessors must be public and named "get"/"set" plus the corrected field
                // name, or the reflection error is wrapped in a RuntimeException.
                if (field.isAnnotationPresent(DatabaseField.class) &&
                        PERSISTENT_CLASSES.contains(field.getType())) {
                    String fieldName = correctFieldName(field.getName());
                    Method getter = klass.getMethod("get" + fieldName);
                    Method setter = klass.getMethod("set" + fieldName, field.getType());
                    T value = (T) getter.invoke(object);
                    // The nested call updates the id on this same instance. Setting it back keeps
                    // the owner pointing at the stored row.
                    Object id = value;
                    createRecursively(value);
                    setter.invoke(object, id);
                }
            }
            // Runs last, after every member has its id.
            createIfNoMatch(object);
        } catch (SQLException e) {
            // SQL errors pass through unchanged. Reflection and other failures are wrapped.
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Could not insert object of type " + klass.getSimpleName() + ".", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes passes i = 0 through size(), appending fields whose name matches priority i. Index
     * size() has no entry and matches nothing. The leftover fields are then each inserted at the
     * head. Example: [name, model, id, x] gives [x, name, model, id]. Synthetic fields are always
     * dropped. An empty array returns an empty list.
     */
    private ArrayList<Field> sortFieldsByPriority(Field[] fieldArray) {
        ArrayList<Field> fields = new ArrayList<>(Arrays.asList(fieldArray));
        ArrayList<Field> iterationList = new ArrayList<>(fields);
        ArrayList<Field> orderedFields = new ArrayList<>();
        int i = 0;
        while (iterationList.size() > 0) {
            if (i <= PERSISTENT_CLASSES_PRIORITIES.size()) {
                iterationList.clear();
                iterationList = new ArrayList<>(fields);
                for (Field field : iterationList) {
                    if (field.isSynthetic()) {
                        fields.remove(field);
                        continue;
                    }
                    String name = PERSISTENT_CLASSES_PRIORITIES.get(i);
                    if (field.getName().equalsIgnoreCase(name)) {
                        orderedFields.add(field);
                        fields.remove(field);
                    }
                }
                i++;
            } else {
                iterationList.clear();
                iterationList = new ArrayList<>(fields);
                for (Field field : iterationList) {
                    if (field.isSynthetic() || field.getName().equals("serialVersionUID")) {
                        fields.remove(field);
                    } else {
                        orderedFields.add(0, field);
                        fields.remove(field);
                    }
                }
            }
        }
        return orderedFields;
    }

    /**
     * Resets each constant's id and then matches or inserts it, so the constant ends up carrying
     * its row's id.
     */
    private <T extends PersistableEnum> void updateEnumIds(Class<T> klass) throws SQLException {
        for (PersistableEnum key : PersistableEnum.values(klass)) {
            key.setId(0);
            this.createIfNoMatch(key);
        }
    }

    /**
     * Table creation runs on a separate thread, so this returns before the tables exist.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        Log.i(TAG, "Creating table.");
        Thread thread = new Thread(new DatabaseCreator(connectionSource, database));
        thread.start();
    }

    /**
     * One DAO is cached per class. An unlisted class, or a failure from ORMLite, is logged and
     * rethrown wrapped in a RuntimeException.
     */
    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> klass) {
        try {
            if (daos.containsKey(klass)) {
                return (D) daos.get(klass); // If we already have it, return.
            } else if (!PERSISTENT_CLASSES.contains(klass)) {
                throw new RuntimeException(klass.getSimpleName() + " is not a persisted class.");
            } else {
                D newDao = super.getDao(klass);
                this.daos.put((Class) klass, (Dao) newDao);
                return newDao;
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get DAO for type " + klass.getSimpleName() + ".", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Any version change clears and reloads the data. The old and new version numbers are ignored.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int unused, int unused2) {
        Log.i(TAG, "Database requires upgrade, clearing existing data.");
        this.resetDatabase();
    }

    /**
     * Querying diffusers makes the helper open the database, which runs onCreate for a new file.
     * If the query fails because the tables are not ready yet, this waits for the creator to
     * signal. A successful query returns without waiting.
     */
    private void triggerCreation() {
        try {
            Dao<Diffuser, ?> diffuserDao = singleton.getDao(Diffuser.class);
            diffuserDao.queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, "Error while triggering database creation, assuming it's non-fatal and " +
                    "continuing.", e);
            try {
                // Blocks until DatabaseCreator.run releases a permit.
                mutex.acquire();
            } catch (InterruptedException e1) {
                Log.e(TAG, "[FATAL] This should never ever happen!!", e);
            }
        }
    }

    /**
     * Clears rows in list order but keeps the tables. A table that fails to clear is logged and
     * skipped.
     */
    public void resetDatabase() {
        synchronized (enumLock) {
            ConnectionSource source = getConnectionSource();
            for (Class klass : PERSISTENT_CLASSES) {
                try {
                    if (getDao(klass).isTableExists()) {
                        TableUtils.clearTable(source, klass);
                    }
                } catch (SQLException e) {
                    Log.i(TAG, "Non-fatal exception, continuing: ", e);
                }
            }
            // Joined, so the tables are repopulated by the time this returns.
            try {
                Thread creationThread =
                        new Thread(new DatabaseCreator(getConnectionSource(), getWritableDatabase()));
                creationThread.start();
                try {creationThread.join();}
                catch (InterruptedException e) {
                    Log.e(TAG, "[FATAL] This should never ever happen!!", e);}
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Discards the DAO cache along with the connection.
     */
    @Override
    public void close() {
        super.close();
        this.daos = null;
    }

    /**
     * Order: enable foreign keys, create the tables, insert the enum rows, load diffusers, copy
     * images, store each diffuser, then signal.
     */
    private class DatabaseCreator implements Runnable {
        private final ConnectionSource connectionSource;
        private final SQLiteDatabase database;

        public DatabaseCreator(ConnectionSource connectionSource, SQLiteDatabase database) {
            this.connectionSource = connectionSource;
            this.database = database;
        }


        @Override
        public void run() {
            try {
                Log.i(TAG, "starting the creation process");
                Log.i(TAG, "enabling foreign constraints");
                // Applies to the connection given here and must run before any rows are inserted.
                database.execSQL(ENABLE_FOREIGN_CONSTRAINTS);
                for (Class klass : PERSISTENT_CLASSES) {
                    Log.i(TAG, "creating table for class " + klass.getSimpleName());
                    TableUtils.createTableIfNotExists(connectionSource, klass);
                    if (PersistableEnum.class.isAssignableFrom(klass)) {
                        Log.i(TAG, "and updating its enums");
                        updateEnumIds(klass);
                    }
                }
                List<Diffuser> diffusers;
                File file = VelletiaFileUtils.EXTERNAL_DIFFUSER_LIST;
                try {
                    // Any failure reading the external list, such as a missing or unreadable file,
                    // falls back to the bundled assets.
                    diffusers = DiffuserLoader.loadDiffusers(new FileInputStream(file));
                    Log.i(TAG, "loaded external diffuser list");
                } catch (Exception ignored) {
                    diffusers = loader.getDiffuserAssets();
                    Log.i(TAG, "loaded diffuser list from the assets folder");
                }
                loader.copyImageAssetsTo(VelletiaFileUtils.EXTERNAL_DIFFUSER_IMAGES);
                for (Diffuser diffuser : diffusers) {
                    Log.i(TAG, "recursively creating diffuser " + diffuser.getName());
                    createRecursively(diffuser);
                    diffuser.updateForeignCollections();
                }
                Log.i(TAG, "finished the creation process...");
            } catch (SQLException e) {
                throw new RuntimeException(e);
            } finally {
                // Released on failure too, so triggerCreation never waits forever.
                mutex.release();
            }
        }
    }

}
