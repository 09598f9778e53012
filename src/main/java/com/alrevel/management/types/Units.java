/*
 * Persisted length units, one abbreviation per row. valueOf finds a shared constant by
 * abbreviation and matches compares by it. ORMLite stores and reads the rows in the field order
 * that sortFields returns.
 */
package com.alrevel.management.types;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;

@DatabaseTable
public class Units extends PersistableEnum {

    /**
     * The only persisted column, and the single value that matches, valueOf and toString all work
     * from.
     */
    @DatabaseField
    private String abbreviation;

    public static final String TAG = Units.class.getSimpleName();
    /**
     * toString gives the abbreviation, which is also the key for valueOf: the diffuser list stores
     * units by abbreviation.
     */
    public static final Units INCHES      = new Units("in");
    public static final Units FEET        = new Units("ft");
    public static final Units MILLIMETERS = new Units("mm");
    public static final Units CENTIMETERS = new Units("cm");
    public static final Units METERS      = new Units("m");

    /**
     * ORMLite builds rows through this no-argument constructor and then fills abbreviation from
     * the column.
     */
    public Units() {
    }

    protected Units(final String abbreviation) {
        this.abbreviation = abbreviation;
    }

    /**
     * Returns the shared constant with this abbreviation, or null when none has it.
     */
    public static Units valueOf(final String abbreviation) {
        for (final Units units : values(Units.class)) {
            // The comparison is case-sensitive: "IN" finds no constant and valueOf returns null.
            if (units.abbreviation.equals(abbreviation)) {
                return units;
            }
        }
        return null;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    @Override
    public String toString() {
        return abbreviation;
    }

    @Override
    public boolean matches(final Object reference) {
        // Only another Units with an equal abbreviation matches, whatever its identity; a null or
        // non-Units reference gives false.
        return reference instanceof Units && ((Units) reference).abbreviation.equals(abbreviation);
    }

    @Override
    public Field[] sortFields(final Field[] fieldArray) {
        // The result keeps the input's length, with each named field at its index in names. For
        // example, three fields in give [abbreviation, null, null], and if two fields share the
        // name the later one wins.
        final Field[] localFields = new Field[fieldArray.length];
        final String[] names = {
                "abbreviation"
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
