/*
 * Stores a project row with a name, notes, company, creation stamp, import flag and status link,
 * and attaches a transaction manager that is not persisted. getLastTransaction and
 * setLastTransaction go through that manager. The manager is built lazily from a factory shared by
 * all projects, so setCachedFactory must run before a manager is first needed. copyFrom overwrites
 * this object's instance state with a source's and drops the manager so that the next use rebuilds
 * it.
 */
package com.alrevel.management.types;

import com.alrevel.management.managers.TransactionManager;
import com.alrevel.management.managers.TransactionManagerFactory;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown = true)
public class Project extends Persistable {

    private static final String STATUS_CONSTRAINT      = "INTEGER REFERENCES status(id) ON DELETE RESTRICT";
    private static final String TRANSACTION_CONSTRAINT = "INTEGER REFERENCES transaction(id) ON DELETE RESTRICT";
    /**
     * One class-wide monitor guards both the factory assignment and lazy manager creation for
     * every Project.
     */
    private static final Object lock                   = new Object();
    private static TransactionManagerFactory cachedFactory;
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String notes;
    @DatabaseField
    private String company;
    /**
     * Defaults to the Date.toString text of the moment the object is built; loading a row replaces
     * it with the stored text.
     */
    @DatabaseField
    private String timeDateStamp = new Date().toString();
    @DatabaseField
    private boolean isImportProject;
    @DatabaseField(foreign = true,
                   foreignAutoRefresh = true,
                   columnDefinition = STATUS_CONSTRAINT)
    private Status status;
    /**
     * transient keeps the manager out of Java serialization, and having no DatabaseField keeps it
     * out of the table. volatile lets the unlocked null check in getManager see a fully built
     * manager.
     */
    private transient volatile TransactionManager manager;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(final int id) {
        this.id = id;
    }

    @Override
    public Field[] sortFields(final Field[] fieldArray) {
        // name takes slot 0, ahead of id. The seven named fields fill slots 0 to 6, and any other
        // slots stay null.
        final Field[] localFields = new Field[fieldArray.length];
        final String[] names = {
                "name",
                "id",
                "notes",
                "company",
                "timeDateStamp",
                "status",
                "isImportProject"
        };
        for (int i = 0; i < names.length; i++) {
            for (final Field localField : fieldArray) {
                if (localField.getName().equals(names[i])) {
                    localFields[i] = localField;
                }
            }
        }
        return localFields;
    }

    public String getName() {
        return name;
    }

    public Project setName(final String name) {
        this.name = name;
        return this;
    }

    @JsonIgnore
    public Transaction getLastTransaction() {
        return getManager().last();
    }

    public void setLastTransaction(final Transaction lastTransaction) {
        this.getManager().setLast(lastTransaction);
    }

    @JsonIgnore
    public TransactionManager getManager() {
        // The first check skips the lock once a manager exists. The second stops two threads that
        // both saw null from building two managers.
        if (this.manager == null) {
            synchronized (lock) {
                if (this.manager == null) {
                    this.manager = cachedFactory.newInstance(this);
                }
            }
        }
        return this.manager;
    }

    public void setManager(final TransactionManager manager) {
        this.manager = manager;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(final String notes) {
        this.notes = notes;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(final String company) {
        this.company = company;
    }

    public String getTimeDateStamp() {
        return timeDateStamp;
    }

    public void setTimeDateStamp(final String timeDateStamp) {
        this.timeDateStamp = timeDateStamp;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    public boolean getIsImportProject() {
        return isImportProject;
    }

    public void setIsImportProject(final boolean isImportProject) {
        this.isImportProject = isImportProject;
    }

    public static void setCachedFactory(final TransactionManagerFactory cachedFactory) {
        synchronized (lock) {
            Project.cachedFactory = cachedFactory;
        }
    }

    public Project copyFrom(final Project source) {
        // Covers the fields declared in Project and in Persistable, including id, version and
        // databaseId. References are copied as they are, so both projects then share the same
        // status object.
        for (final Field field : ArrayUtils.addAll(Project.class.getDeclaredFields(), Project.class.getSuperclass().getDeclaredFields())) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    field.set(this, field.get(source));
                } catch (final IllegalAccessException e) {
                    // A field that cannot be set is reported and skipped, and this object keeps
                    // its old value.
                    e.printStackTrace();
                }
            }
        }

        // The copied manager came from source, so it is cleared and getManager will create one for
        // this project.
        this.manager = null;

        return this;
    }
}
