/*
 * Stores a width and height pair, each nullable, with links to a units row and a shape row, as an
 * ORMLite table row. Width and height are bare numbers; toString appends the linked units'
 * abbreviation when there is one. sortFields gives the fixed column order for callers that walk
 * fields reflectively.
 */
package com.alrevel.management.types;

import com.alrevel.management.annotations.MappedSuperclass;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;

@MappedSuperclass
@DatabaseTable
public class Dimensions extends Persistable {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * DOUBLE_OBJ keeps a missing width as a SQL null instead of 0.
     */
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double width;

    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double height;

    /**
     * With foreignAutoRefresh, ORMLite loads the full units row whenever a Dimensions row is read.
     * The column definition makes the database refuse to delete a units row that is still
     * referenced here.
     */
    @DatabaseField(foreign = true,
                   foreignAutoRefresh = true,
                   columnDefinition = UNITS_CONSTRAINT)
    private Units units;

    private static final String UNITS_CONSTRAINT     = "INTEGER REFERENCES units(id) ON DELETE RESTRICT";

    @DatabaseField(foreign = true,
                   foreignAutoRefresh = true,
                   columnDefinition = SHAPE_CONSTRAINT)
    private Shape shape;

    private static final String SHAPE_CONSTRAINT     = "INTEGER REFERENCES shape(id) ON DELETE RESTRICT";

    public Dimensions(){}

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
        // The output has the input's length. Slots 0 to 4 hold the named fields in this order, and
        // every later slot stays null, as does the slot of any name absent from the input. For
        // example, a seven-field input that contains all five names yields id, width, height,
        // units, shape, null, null.
        final Field[] localFields = new Field[fieldArray.length];
        final String[] names = {
                "id",
                "width",
                "height",
                "units",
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

    public Dimensions(final Double width, final Double height, final Units units, final Shape shape) {
        this.width = width;
        this.height = height;
        this.units = units;
        this.shape = shape;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(final Double width) {
        this.width = width;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(final Double height) {
        this.height = height;
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(final Units units) {
        this.units = units;
    }

    public Shape getShape() {
        return shape;
    }

    public void setShape(final Shape shape) {
        this.shape = shape;
    }

    @Override
    public String toString() {
        // When units is null the abbreviation is left out. A null width or height prints as
        // "null".
        return width + " X " + height + (units == null ? "" : " " + units.getAbbreviation());
    }
}
