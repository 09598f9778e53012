/*
 * Hands out per-project transaction managers backed by the transaction table of the local
 * database. The helper is static: the first factory constructed sets it, and later factories reuse
 * it. Managers read it, so a factory must exist before any manager is created. Each manager keeps
 * the latest transaction and a sequence counter. next() builds a new unsaved transaction with the
 * next number, and save() writes the current one. list() and removeAll() work on the rows whose
 * project_id is the project of the last transaction.
 */
package com.alrevel.management.localdb;

import android.content.Context;

import com.alrevel.management.Log.Log;
import com.alrevel.management.managers.TransactionManager;
import com.alrevel.management.managers.TransactionManagerFactory;
import com.alrevel.management.types.Project;
import com.alrevel.management.types.Status;
import com.alrevel.management.types.Transaction;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class LocalTransactionManagerFactory implements TransactionManagerFactory {
    private static final String TAG = "LocalTransactionManager";
    private final Context context;
    /**
     * Shared by all factories. A later factory's context does not replace it.
     */
    private static DatabaseHelper helper;

    public LocalTransactionManagerFactory(Context context) {
        this.context = context;
        if (helper == null)
            helper = DatabaseHelper.getInstance(context);
    }

    @Override
    public TransactionManager newInstance(Project self) {
        return new LocalTransactionManager(self);
    }

    private static class LocalTransactionManager implements TransactionManager {

        private final Dao<Transaction, Integer> dao;
        private Transaction lastTransaction;
        private int sequenceId;

        public LocalTransactionManager(Project self) {
            dao = helper.getDao(Transaction.class);
            Transaction last = null;
            // A null project or one with id 0 has no stored transactions. setLast(null) then
            // starts numbering at 1, because the counter begins at 0.
            if (self != null && self.getId() != 0) {
                last = findLastFor(self);
            }
            setLast(last);
        }

        @Override
        public Transaction last() {
            return lastTransaction;
        }

        @Override
        public Transaction next() {
            // Numbers rise by one per call. Nothing is written until save().
            lastTransaction = new Transaction(++sequenceId);
            return lastTransaction;
        }

        @Override
        public Transaction next(Status status, String projectName, String macToProgram, String timeStarted, boolean transmitOnly) {
            // A transmit-only request returns null and leaves the last transaction and the counter
            // unchanged, so callers must handle null.
            if (transmitOnly) {
                Log.i(TAG, "Local transaction manager was asked to save a transmit only transaction; " +
                        "however, it doesn't care.");
                return null;
            }
            lastTransaction = new Transaction(status, projectName, macToProgram, timeStarted, transmitOnly, ++sequenceId);
            return lastTransaction;
        }

        @Override
        public Transaction save() {
            try {
                // createOrUpdate means saving the same transaction twice updates its row rather
                // than adding another.
                dao.createOrUpdate(lastTransaction);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            return lastTransaction;
        }

        private Transaction findLastFor(Project self) {
            Transaction last = null;
            QueryBuilder<Transaction, Integer> queryBuilder = dao.queryBuilder();
            try {
                queryBuilder.where().eq("project_id", self.getId());
                // The descending order puts the highest sequenceId first. All matching rows are
                // loaded, but only that first one is used.
                queryBuilder.orderBy("sequenceId", false);
                List<Transaction> result = queryBuilder.query();
                if (!result.isEmpty())
                    last = result.get(0);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            return last;
        }

        @Override
        public void setLast(Transaction last) {
            if (last == null) {
                // With no transaction given, a fresh one takes the counter plus one. The counter
                // is then copied from the current transaction, so a loaded transaction with
                // sequence 5 makes the next next() call produce 6.
                lastTransaction = new Transaction(++sequenceId);
            } else
                lastTransaction = last;
            this.sequenceId = lastTransaction.getSequenceId();
        }

        @Override
        public int removeAll() {
            // Deletion is limited to the last transaction's project. If that transaction has no
            // project, this throws before anything is deleted.
            if (last().getProject() == null) {
                throw new NullPointerException("Project was not initialized so... I don't " +
                        "know what to delete");
            }
            try {
                // Deletes every row that list() returns and reports how many. setLast(null) then
                // starts a fresh transaction numbered after the old counter.
                int result = dao.delete(list());
                setLast(null);
                return result;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public List<Transaction> list() {
            try {
                return dao.queryForEq("project_id", last().getProject().getId());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

    }
}
