/*
 * Base for every stored type here. It adds nullable version and databaseId long columns to each
 * subclass table and requires an integer id and a field ordering.
 */
package com.alrevel.management.types;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.lang.reflect.Field;

public abstract class Persistable implements Serializable {

    @DatabaseField(dataType = DataType.LONG_OBJ)
    protected Long version;

    @DatabaseField(dataType = DataType.LONG_OBJ)
    protected Long databaseId;

    public Long getVersion() {
        return version;
    }

    public void setVersion(final Long version) {
        this.version = version;
    }

    public Long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(final Long databaseId) {
        this.databaseId = databaseId;
    }

    public abstract int getId();

    public abstract void setId(int id);

    /**
     * Implementations return an array as long as the input, with named fields first in a set order
     * and the rest null.
     */
    public abstract Field[] sortFields(Field[] fields);

}
