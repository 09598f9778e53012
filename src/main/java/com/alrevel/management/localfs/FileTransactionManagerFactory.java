/*
 * Creates per-project transaction managers that keep each transaction as a JSON file named
 * <sequenceId>.trns in the project's folder. A manager starts from the newest transaction file
 * found for its project and keeps it, along with a sequence counter. next() makes a new unsaved
 * transaction numbered one higher, and save() writes the current one. list() and removeAll() work
 * on the files that getTransactions returns for the manager's project, which setLast can switch to
 * the last transaction's own project. One Jackson mapper is shared by all managers.
 */
package com.alrevel.management.localfs;

import com.alrevel.management.Log.Log;
import com.alrevel.management.managers.TransactionManager;
import com.alrevel.management.managers.TransactionManagerFactory;
import com.alrevel.management.types.Project;
import com.alrevel.management.types.Status;
import com.alrevel.management.types.Transaction;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileTransactionManagerFactory implements TransactionManagerFactory {

    private static final String TAG = "FileTransactionManager";

    private static final ObjectMapper MAPPER;

    static {
        MAPPER = new ObjectMapper();
    }

    @Override
    public TransactionManager newInstance(Project self) {
        return new FileTransactionManager(self);
    }

    private static class FileTransactionManager implements TransactionManager {

        /**
         * setLast may replace this with another project. save, list and removeAll all use
         * whichever project it holds.
         */
        private Project self;
        private Transaction lastTransaction;
        private int sequenceId;

        public FileTransactionManager(Project self) {
            this.self = self;
            int lastId;
            Transaction last = null;
            if (self != null && self.getId() != 0) {
                // A result of 0 is taken to mean the project has no transaction files.
                lastId = VelletiaFileUtils.findLatestTransactionId(self);
                if (lastId != 0) {
                    File transaction = new File(VelletiaFileUtils.getProjectFolder(self.getId()), lastId + ".trns");
                    // An unreadable file gives null; the counter keeps its id, so numbering
                    // continues after it through setLast(null).
                    last = open(transaction);
                    if (last == null) sequenceId = lastId;
                }
            }
            // With no transaction loaded, the fresh one gets the counter plus one. That gives 1
            // when there are no files, or 10 after an unreadable 9.trns.
            setLast(last);
        }

        private Transaction open(File file) {
            try {
                return MAPPER.readValue(file, Transaction.class);
            } catch (IOException e) {
                // Unreadable transaction files yield null
            }
            return null;
        }

        @Override
        public Transaction last() {
            return lastTransaction;
        }

        @Override
        public Transaction next() {
            lastTransaction = new Transaction(++sequenceId);
            return lastTransaction;
        }

        @Override
        public Transaction next(Status status, String projectName, String macToProgram, String timeStarted, boolean transmitOnly) {
            // A transmit-only request returns null and leaves the last transaction and the counter
            // unchanged.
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
            // save needs a project, because it writes into that project's folder.
            File folder = VelletiaFileUtils.getProjectFolder(self.getId());
            // The file is named by the transaction's sequence id, so saving the same transaction
            // again overwrites its file.
            File file = new File(folder, last().getSequenceId() +
                    ".trns");
            try {
                // The id is set from the counter, which matches the transaction's sequence id
                // after next() or setLast.
                last().setId(sequenceId);
                MAPPER.writeValue(file, last());
                return last();
            } catch (IOException e) {
                Log.e(TAG, "Could not save transaction, " + last() + ".", e);
            }
            return null;
        }

        @Override
        public void setLast(Transaction last) {
            if (last == null) {
                lastTransaction = new Transaction(++sequenceId);
            } else
                lastTransaction = last;
            this.sequenceId = lastTransaction.getSequenceId();
            // If the transaction belongs to a different project, the manager switches to that
            // project, and later saves and listings use its folder.
            if (lastTransaction.getProject() != null &&
                    lastTransaction.getProject().getId() != self.getId())
                self = lastTransaction.getProject();
        }

        @Override
        public int removeAll() {
            File[] transactions = VelletiaFileUtils.getTransactions(self.getId());
            // With no files found, this returns 0 and keeps the current last transaction.
            if (transactions == null) return 0;
            for (File transaction:
                 transactions) {
                // Delete results are not checked, so the count returned is the number of files
                // found, not the number removed.
                transaction.delete();
            }
            // Starts a fresh unsaved transaction numbered after the old counter.
            setLast(null);
            return transactions.length;
        }

        @Override
        public List<Transaction> list() {
            List<Transaction> transactionList = new ArrayList<>();
            File[] transactions = VelletiaFileUtils.getTransactions(self.getId());
            if (transactions != null) {
                for (File file :
                        transactions) {
                    // Unreadable files are left out of the list.
                    Transaction transaction = open(file);
                    if (transaction != null) transactionList.add(transaction);
                }
            }
            return transactionList;
        }
    }
}
