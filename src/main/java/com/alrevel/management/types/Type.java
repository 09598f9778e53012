/*
 * Defines two fixed type values, REGISTER and RETURN, as static constants whose text is stored in
 * a type column, using PersistableEnum for name lookup.
 */
package com.alrevel.management.types;

import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Field;

public class Type extends PersistableEnum {

    @DatabaseField
    private String type;

    public static final String TAG      = Type.class.getSimpleName();
    public static final Type REGISTER   = new Type("Register");
    public static final Type RETURN     = new Type("Return");

    public Type() {
    }

    protected Type(final String type) {
        this.type = type;
    }

    /**
     * Matches constant names, so "RETURN" gives RETURN and "Return" gives null.
     */
    public static Type valueOf(final String name) {
        return valueOf(Type.class, name);
    }

    public String getType() {
        return type;
    }

    protected void setType(final String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

    @Override
    public boolean matches(final Object reference) {
        // Only the text is compared, so a Type read from the database matches its constant, though
        // equals itself is not overridden.
        return reference instanceof Type && ((Type) reference).type.equals(type);
    }

    @Override
    public Field[] sortFields(final Field[] fieldArray) {
        // Only type is placed, in slot 0; every other slot is null.
        final Field[] localFields = new Field[fieldArray.length];
        final String[] names = {
                "type"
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
