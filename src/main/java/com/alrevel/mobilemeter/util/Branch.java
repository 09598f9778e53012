/*
 * A Project that carries its own transaction list, so it can be written back out as a new project.
 * Building it from a Project copies that project's fields and loads the transactions from its
 * manager. exportTo persists a copy with id 0, then saves each transaction against the new project
 * in sequence order, renumbered from 1.
 */
package com.alrevel.mobilemeter.util;

import com.alrevel.management.managers.ProjectManager;
import com.alrevel.management.managers.TransactionManager;
import com.alrevel.management.types.Project;
import com.alrevel.management.types.Transaction;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@JsonRootName("Project")
public class Branch extends Project {
    private List<Transaction> transactions;

    /**
     * Leaves transactions null. In that case exportTo persists only the project.
     */
    public Branch() {}

    public Branch(Project project) {
        VelletiaActivity.logTrackingMessage("[Branch] [Branch]");

        copyFrom(project);
        importTransactions();
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<Transaction> transactions) {
        VelletiaActivity.logTrackingMessage("[Branch] [setTransactions]");

        this.transactions = transactions;
    }

    private void importTransactions() {
        VelletiaActivity.logTrackingMessage("[Branch] [importTransactions]");

        setTransactions(getManager().list());
    }

    public void exportTo(ProjectManager manager) {
        VelletiaActivity.logTrackingMessage("[Branch] [exportTo]");

        // The id is zeroed on this branch itself before copying, so the persisted Project carries
        // id 0.
        setId(0);
        Project project = manager.persist(new Project().copyFrom(this));
        TransactionManager tManager = project.getManager();
        if (transactions != null && !transactions.isEmpty()) {
            Collections.sort(transactions, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction t1, Transaction t2) {
                    VelletiaActivity.logTrackingMessage("[Branch] [exportTo] [compare]");
                    // Sorts in ascending sequence order by subtraction.
                    return t1.getSequenceId() - t2.getSequenceId();
                }
            });
            int sequence = 0;
            for (Transaction transaction : transactions) {
                // Sequences 4, 7 and 9 become 1, 2 and 3. Each transaction also gets id 0 and is
                // set as the manager's last entry, then saved one at a time.
                transaction.setSequenceId(++sequence).setProject(project).setId(0);
                tManager.setLast(transaction);
                tManager.save();
            }
        }
    }
}
