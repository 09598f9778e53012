/*
 * Defines six states as static constants whose text is stored as the state column. Equality and
 * hashing both rest on that text, so a Status read from the database equals its constant. lookUp
 * finds a constant by its text, and valueOf finds one by its field name.
 */
package com.alrevel.management.types;

import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Field;
import java.util.List;

public class Status extends PersistableEnum{

    @DatabaseField
    private String state;

    public static final String TAG     = Status.class.getSimpleName();
    public static final Status FINAL        = new Status("Final");
    public static final Status SETUP        = new Status("Setup");
    public static final Status BALANCING    = new Status("Balancing");
    public static final Status INITIALIZING = new Status("Initializing");
    public static final Status IN_PROGRESS  = new Status("In Progress");
    public static final Status DONE         = new Status("Done");

    Status() {
    }

    Status(final String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    protected void setState(final String state) {
        this.state = state;
    }

    /**
     * Scans values(Status.class), so lookUp("In Progress") returns IN_PROGRESS. Unknown text gives
     * null, and a null argument throws NullPointerException.
     */
    public static Status lookUp(final String state) {
        final List<Status> statuses = values(Status.class);

        for (final Status status : statuses) {
            if (state.equals(status.getState())) {
                return status;
            }
        }

        return null;
    }

    public static Status valueOf(final String name) {
        return valueOf(Status.class, name);
    }

    @Override
    public boolean equals(final Object reference) {
        return this.matches(reference);
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equals compares, so equal statuses share a hash; a null state
        // hashes to 0.
        return state == null ? 0 : state.hashCode();
    }

    @Override
    public String toString() {
        return state;
    }

    @Override
    public boolean matches(final Object reference) {
        return reference instanceof Status && ((Status) reference).state.equals(state);
    }

    @Override
    public Field[] sortFields(final Field[] fieldArray) {
        // Only state is placed, in slot 0; all other slots are null.
        final Field[] localFields = new Field[fieldArray.length];
        final String[] names = {
                "state"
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
}
