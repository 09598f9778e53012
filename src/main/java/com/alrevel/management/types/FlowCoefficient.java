/*
 * Stores one nullable coefficient tied to a diffuser row as an ORMLite table row, with sortFields
 * giving its fixed column order.
 */
package com.alrevel.management.types;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Field;

public class FlowCoefficient extends Persistable {

    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double coefficient;

    /**
     * The column references the diffuser table, and ON DELETE CASCADE makes the database delete
     * these rows when their diffuser is deleted. foreignAutoRefresh loads the diffuser on each
     * read.
     */
    @DatabaseField(foreign = true,
                   foreignAutoRefresh = true,
                   columnDefinition = UNITS_CONSTRAINT)
    private Diffuser diffuser;

    @DatabaseField(generatedId = true)
    private int id;

    private static final String UNITS_CONSTRAINT = "INTEGER REFERENCES diffuser(id) ON DELETE CASCADE";

    public FlowCoefficient() {
    }

    public FlowCoefficient(final Double coefficient) {
        this.coefficient = coefficient;
    }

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
        // Returns an array of the input's length with id, coefficient and diffuser in slots 0 to 2
        // and null elsewhere. A name missing from the input leaves its slot null.
        final Field[] localFields = new Field[fieldArray.length];
        final String[] names = {
                "id",
                "coefficient",
                "diffuser"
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

    public Double getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(final Double coefficient) {
        this.coefficient = coefficient;
    }

    public Diffuser getDiffuser() {
        return diffuser;
    }

    public void setDiffuser(final Diffuser diffuser) {
        this.diffuser = diffuser;
    }
}
