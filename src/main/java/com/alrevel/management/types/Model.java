/*
 * Stores a named item with an image name, linked to a type row and a cappresent row, as an ORMLite
 * table row. Both links load their targets on read and block deletion of a target that is still
 * referenced. sortFields fixes a column order that puts the two links ahead of the text columns.
 */
package com.alrevel.management.types;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;

@DatabaseTable
public class Model extends Persistable {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The column definition makes the database reject deleting a type row while a model still
     * points at it.
     */
    @DatabaseField(foreign = true,
            foreignAutoRefresh = true,
            columnDefinition = TYPE_CONSTRAINT)
    private Type type;

    @DatabaseField
    private String name;

    @DatabaseField
    private String imageName;

    /**
     * The same RESTRICT rule applies to cappresent rows, and foreignAutoRefresh fills this object
     * from the database when a model is read.
     */
    @DatabaseField(foreign = true,
            foreignAutoRefresh = true,
            columnDefinition = CAP_PRESENT_CONSTRAINT)
    private CapPresent capPresent;

    private static final String TYPE_CONSTRAINT = "INTEGER REFERENCES type(id) ON DELETE RESTRICT";
    private static final String CAP_PRESENT_CONSTRAINT = "INTEGER REFERENCES cappresent(id) ON DELETE RESTRICT";


    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public Field[] sortFields(Field[] fieldArray) {
        // Slots follow this list rather than declaration order, so type and capPresent come before
        // name and imageName. Unmatched and extra slots are null.
        Field[] localFields = new Field[fieldArray.length];
        String[] names = {
                "id",
                "type",
                "capPresent",
                "name",
                "imageName"
        };
        for (int i = 0; i < names.length; i++) {
            for (Field localField : fieldArray) {
                if (localField.getName().equals(names[i])) {
                    localFields[i] = localField;
                }
            }
        }
        return localFields;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public CapPresent getCapPresent() {
        return capPresent;
    }

    public void setCapPresent(CapPresent capPresent) {
        this.capPresent = capPresent;
    }

    @Override
    public String toString() {
        // type prints through Type.toString, so REGISTER appears as Register.
        return "Model{" +
                "id=" + id +
                ", type=" + type +
                ", capPresent=" + capPresent +
                ", name='" + name + '\'' +
                ", imageName='" + imageName + '\'' +
                '}';
    }
}
