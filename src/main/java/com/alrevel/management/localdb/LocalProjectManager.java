/*
 * Keeps projects in the local database through an ORMLite DAO from the shared DatabaseHelper, and
 * rethrows every SQLException as a RuntimeException. The constructor also passes the given
 * transaction manager factory to Project.setCachedFactory. Transaction counts come from the
 * transaction table, matched by project_id.
 */
package com.alrevel.management.localdb;

import android.content.Context;

import com.alrevel.management.managers.ProjectManager;
import com.alrevel.management.managers.TransactionManagerFactory;
import com.alrevel.management.types.Project;
import com.alrevel.management.types.Transaction;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class LocalProjectManager extends ProjectManager {

    private final Dao<Project, Integer> dao;
    private final TransactionManagerFactory factory;
    private final DatabaseHelper helper;

    public LocalProjectManager(Context context, TransactionManagerFactory factory) {
        this.factory = factory;
        helper = DatabaseHelper.getInstance(context);
        dao = helper.getDao(Project.class);
        Project.setCachedFactory(this.factory);
    }

    @Override
    public Project get(int id) {
        try {
            return dao.queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Project> list() {
        try {
            return dao.queryForAll();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Project persist(Project item) {
        try {
            // createOrUpdate inserts a new row or updates the row with the same id, so persist
            // serves both new and existing projects.
            dao.createOrUpdate(item);
            return item;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ProjectManager remove(Project item) {
        try {
            // The number of deleted rows is ignored, and the manager is returned for chaining.
            dao.delete(item);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int numTransactions(Project item) {
        Dao<Transaction, Integer> transactionDao = helper.getDao(Transaction.class);
        try {
            // Loads every matching transaction row and counts them in memory.
            List<Transaction> transactions = transactionDao.queryForEq("project_id", item.getId());
            return transactions.size();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
