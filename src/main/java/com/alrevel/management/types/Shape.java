/*
 * Defines four fixed shape values as static constants whose text is stored in a shape column, with
 * reflective lookup inherited from PersistableEnum.
 */
package com.alrevel.management.types;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;

@DatabaseTable
public class Shape extends PersistableEnum {

    @DatabaseField
    private String shape;

    public static final String TAG     = Shape.class.getSimpleName();
    public static final Shape ROUND    = new Shape("Round");
    public static final Shape SQUARE   = new Shape("Square");
    public static final Shape OVAL     = new Shape("Oval");
    public static final Shape RECTANGLE= new Shape("Rectangle");


    public Shape() {
    }

    protected Shape(final String shape) {
        this.shape = shape;
    }

    /**
     * Looks up by constant name, so "OVAL" gives OVAL while "Oval" gives null.
     */
    public static Shape valueOf(final String name) {
        return valueOf(Shape.class, name);
    }

    public String getShape() {
        return shape;
    }

    protected void setShape(final String shape) {
        this.shape = shape;
    }

    @Override
    public String toString() {
        return shape;
    }

    @Override
    public boolean matches(final Object reference) {
        // Compares only the text, so a Shape loaded from the database matches its constant even
        // though equals still uses object identity.
        return reference instanceof Shape && ((Shape) reference).shape.equals(shape);
    }

    @Override
    public Field[] sortFields(final Field[] fieldArray) {
        // Only the shape field is placed, in slot 0; every other slot, id included, is null.
        final Field[] localFields = new Field[fieldArray.length];
        final String[] names = {
                "shape"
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
