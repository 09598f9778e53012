/*
 * Gives classes built from static constants enum-like lookups through reflection. values collects
 * each declared field whose type is the class itself, and valueOf picks one by constant name.
 * getName goes the other way, finding the constant that the subclass's matches accepts. Subclasses
 * supply matches and hold the value text, while the id here is generated by the database.
 */
package com.alrevel.management.types;

import com.alrevel.management.Log.Log;
import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class PersistableEnum extends Persistable{

    @DatabaseField(generatedId = true)
    private int id;

    private static final String TAG = PersistableEnum.class.getSimpleName();

    public PersistableEnum() {
    }

    @Override
    public Field[] sortFields(final Field[] fieldArray) {
        final Field[] localFields = new Field[fieldArray.length];
        final String[] names = {
                "id"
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

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(final int id) {
        this.id = id;
    }

    public abstract boolean matches(final Object reference);

    public void setName(final String name){
    }

    // Returns the name of the static constant of this class that matches this value.
    public String getName() {
        final Class<?> klass = getClass();

        // Only fields typed exactly as the runtime class count, so a String TAG is skipped, and
        // the first matching constant wins. For a Shape holding Oval this returns OVAL. A value
        // that no constant matches yields null.
        for (final Field field : klass.getDeclaredFields()) {
            try {
                if (klass.equals(field.getType())) {
                    if (matches(field.get(null))) {
                        return field.getName();
                    }
                }
            } catch (final IllegalAccessException e) {
                // A failed read is logged and the scan moves on to the next field.
                Log.e(TAG, "Could not get the name of value," + this + ".");
            }
        }
        return null;
    }

    /**
     * name is compared with the constant's field name, not its text, so valueOf(Shape.class,
     * "ROUND") returns the ROUND constant. An unknown name returns null, and a null name throws
     * NullPointerException.
     */
    public static <T extends PersistableEnum> T valueOf(final Class<T> klass, final String name) {
        for (final Field field : klass.getDeclaredFields()) {
            try {
                if (field.getType().equals(klass)) {
                    if (name.equals(field.getName())) {
                        return (T) field.get(null);
                    }
                }
            } catch (final IllegalAccessException e) {
                Log.e(TAG, "Could not get the value of field " + field.getName(), e);
            }
        }

        return null;
    }

    public static <T extends PersistableEnum> List<T> values(final Class<T> klass) {
        final List<T> values = new ArrayList<T>();
        for (final Field field : klass.getDeclaredFields()) {
            try {
                if (field.getType().equals(klass)) {
                    // List order is whatever getDeclaredFields yields, which Java does not promise
                    // to match source order.
                    values.add((T) field.get(null));
                }
            } catch (final IllegalAccessException e) {
                Log.e(TAG, "Could not get the value of field " + field.getName(), e);
            }
        }
        return values;
    }
}
