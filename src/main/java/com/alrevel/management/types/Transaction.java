/*
 * Records one entry tied to a project as an ORMLite row: status, description, current and next
 * activity, free-form application data, a transmit-only flag and a sequence number. Rows are
 * deleted along with their project, and a status they reference cannot be deleted. equals and
 * hashCode cover every column declared here, so two objects must agree on id, stamp and project
 * reference to be equal. The inherited version and databaseId are not compared.
 */
package com.alrevel.management.types;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;
import java.util.Date;

@DatabaseTable
public class Transaction extends Persistable {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * ON DELETE CASCADE removes a project's transactions when the project row is deleted, and
     * foreignAutoRefresh loads the project on each read.
     */
    @DatabaseField(foreign = true,
                   foreignAutoRefresh = true,
                   columnDefinition = PROJECT_CONSTRAINT)
    private Project project;
    /**
     * Set from Date.toString when the object is built, so it has one-second resolution, and it
     * takes part in equals.
     */
    @DatabaseField
    private String timeDateStamp = new Date().toString();
    @DatabaseField
    private String description;
    @DatabaseField
    private String currentActivity;
    @DatabaseField
    private String nextActivity;
    @DatabaseField
    private String applicationData;
    @DatabaseField
    private boolean transmitOnly;
    @DatabaseField
    private int sequenceId;
    /**
     * A status row that is still referenced here cannot be deleted.
     */
    @DatabaseField(foreign = true,
                   foreignAutoRefresh = true,
                   columnDefinition = STATUS_CONSTRAINT)
    private Status status;

    private static final String PROJECT_CONSTRAINT     = "INTEGER REFERENCES project(id) ON DELETE CASCADE";
    private static final String STATUS_CONSTRAINT      = "INTEGER REFERENCES status(id) ON DELETE RESTRICT";

    public Transaction() {
    }

    /**
     * Every other field keeps its default, apart from the creation stamp.
     */
    public Transaction(final int sequenceId) {
        this.sequenceId = sequenceId;
    }

    /**
     * Leaves project, id and applicationData unset; the stamp still comes from the field
     * initializer.
     */
    public Transaction(final Status status, final String description, final String currentActivity, final String nextActivity, final boolean transmitOnly, final int sequenceId) {
        this.status = status;
        this.description = description;
        this.currentActivity = currentActivity;
        this.nextActivity = nextActivity;
        this.transmitOnly = transmitOnly;
        this.sequenceId = sequenceId;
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
        // Slots 0 to 9 take the named fields in this order. Remaining slots, and those of names
        // absent from the input, stay null.
        final Field[] localFields = new Field[fieldArray.length];
        final String[] names = {
                "id",
                "project",
                "timeDateStamp",
                "description",
                "currentActivity",
                "nextActivity",
                "applicationData",
                "transmitOnly",
                "sequenceId",
                "status"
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

    public Project getProject() {
        return this.project;
    }

    /**
     * Returns this so that calls can be chained, as setSequenceId also allows.
     */
    public Transaction setProject(final Project project) {
        this.project = project;
        return this;
    }

    public String getTimeDateStamp() {
        return timeDateStamp;
    }

    public void setTimeDateStamp(final String timeDateStamp) {
        this.timeDateStamp = timeDateStamp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(final String currentActivity) {
        this.currentActivity = currentActivity;
    }

    public String getNextActivity() {
        return nextActivity;
    }

    public void setNextActivity(final String nextActivity) {
        this.nextActivity = nextActivity;
    }

    public String getApplicationData() {
        return applicationData;
    }

    public void setApplicationData(final String applicationData) {
        this.applicationData = applicationData;
    }

    public boolean isTransmitOnly() {
        return transmitOnly;
    }

    public void setTransmitOnly(final boolean transmitOnly) {
        this.transmitOnly = transmitOnly;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public Transaction setSequenceId(final int sequenceId) {
        this.sequenceId = sequenceId;
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Shows only the project's name, or null when there is no project. status, sequenceId and
        // applicationData are left out.
        return "Transaction{" +
                "transmitOnly=" + transmitOnly +
                ", nextActivity='" + nextActivity + '\'' +
                ", currentActivity='" + currentActivity + '\'' +
                ", description='" + description + '\'' +
                ", timeDateStamp='" + timeDateStamp + '\'' +
                ", id=" + id +
                ", project=" + (project == null ? null : project.getName()) +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain Transaction.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Transaction that = (Transaction) o;

        if (id != that.id) {
            return false;
        }
        if (transmitOnly != that.transmitOnly) {
            return false;
        }
        if (sequenceId != that.sequenceId) {
            return false;
        }
        // Project does not override equals, so projects are compared by reference. The same row
        // loaded twice gives two unequal transactions.
        if (project != null ? !project.equals(that.project) : that.project != null) {
            return false;
        }
        if (timeDateStamp != null ? !timeDateStamp.equals(that.timeDateStamp) : that.timeDateStamp != null) {
            return false;
        }
        if (description != null ? !description.equals(that.description) : that.description != null) {
            return false;
        }
        if (currentActivity != null ? !currentActivity.equals(that.currentActivity) : that.currentActivity != null) {
            return false;
        }
        if (nextActivity != null ? !nextActivity.equals(that.nextActivity) : that.nextActivity != null) {
            return false;
        }
        if (applicationData != null ? !applicationData.equals(that.applicationData) : that.applicationData != null) {
            return false;
        }
        // Status compares by its state text, so two separately loaded copies of one status count
        // as equal.
        return !(status != null ? !status.equals(that.status) : that.status != null);

    }

    @Override
    public int hashCode() {
        // Folds the same fields as equals in the same order, multiplying by 31 at each step, and
        // int overflow simply wraps. For id 2 with every other field null, false or 0, the first
        // steps give 2, then 62, then 1922.
        int result = id;
        result = 31 * result + (project != null ? project.hashCode() : 0);
        result = 31 * result + (timeDateStamp != null ? timeDateStamp.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (currentActivity != null ? currentActivity.hashCode() : 0);
        result = 31 * result + (nextActivity != null ? nextActivity.hashCode() : 0);
        result = 31 * result + (applicationData != null ? applicationData.hashCode() : 0);
        // true adds 1 and false adds 0 before the next multiplication.
        result = 31 * result + (transmitOnly ? 1 : 0);
        result = 31 * result + sequenceId;
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }
}
