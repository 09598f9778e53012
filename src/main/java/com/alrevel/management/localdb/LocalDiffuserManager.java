/*
 * Stores and looks up diffusers in a local database through ORMLite DAOs from the shared
 * DatabaseHelper, and rethrows every SQLException as a RuntimeException. A name lookup goes
 * through the model table first: it collects the models with that name, then selects the diffusers
 * whose model_id equals any of them. The inner query class builds one Where clause step by step.
 * Each with... call adds an OR group of equality tests on an "_id" column, and an and() or or()
 * call made before it joins that group to the previous one. Shape, type and name filters first
 * query the dimensions or model table, then filter diffusers by the rows they find.
 */
package com.alrevel.management.localdb;

import android.content.Context;

import com.alrevel.management.managers.DiffuserManager;
import com.alrevel.management.querying.DiffuserQuery;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Model;
import com.alrevel.management.types.Persistable;
import com.alrevel.management.types.Shape;
import com.alrevel.management.types.Type;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LocalDiffuserManager extends DiffuserManager {

    private final Dao<Model, Integer> modelDao;
    private final Dao<Diffuser, Integer> diffuserDao;
    private final DatabaseHelper helper;

    public LocalDiffuserManager(Context context) {
        helper = DatabaseHelper.getInstance(context);
        diffuserDao = helper.getDao(Diffuser.class);
        modelDao = helper.getDao(Model.class);
    }

    @Override
    public Diffuser get(int id) {
        try {
            return diffuserDao.queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Diffuser> findByName(String name) {
        try {
            // Matches the model table's "name" column exactly. Several models may share a name, so
            // the diffuser filter below covers all of them.
            List<Model> results = modelDao.queryForEq("name", name);
            if (!results.isEmpty()) {
                Where<Diffuser, Integer> where = diffuserDao.queryBuilder().where();
                int i;
                // The loop stops one short so that each test but the last is followed by or(), and
                // the last test is added below with nothing left hanging. For model ids 3 and 7
                // this builds model_id = 3 OR model_id = 7.
                for (i = 0; i < results.size() - 1; i++) {
                    where = where.eq("model_id", results.get(i).getId())
                            .or();
                }
                return where.eq("model_id", results.get(i).getId())
                        .query();
            } else {
                // When no model has the name, an empty list comes back without querying diffusers
                // at all.
                return new ArrayList<>();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Diffuser> list() {
        try {
            return diffuserDao.queryForAll();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean remove(Diffuser item) {
        try {
            // delete returns the number of rows removed, so this is true only when exactly one row
            // went.
            return diffuserDao.delete(item) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Diffuser add(Diffuser item) {
        try {
            diffuserDao.create(item);
            return item;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public DiffuserQuery createQuery() {
        // Each call returns a fresh query with its own builder and no conditions yet.
        return new DiffuserQueryImpl();
    }

    /**
     * The database store has no diffuser file, so this does nothing.
     */
    @Override
    public void checkDiffuserFile() {

    }

    private class DiffuserQueryImpl implements DiffuserQuery {

        private QueryBuilder<Diffuser, Integer> queryBuilder;
        /**
         * Stays null until the first filter and is then extended by every later filter.
         * uniqueResult and listResults run it through queryBuilder.
         */
        private Where<Diffuser, Integer> where;
        /**
         * The pending connector from and() or or(). The next genericWith call uses it once and
         * then clears it.
         */
        private DatabaseQuery.LogicalType future;

        DiffuserQueryImpl() {
            queryBuilder = diffuserDao.queryBuilder();
        }

        @Override
        public DiffuserQuery withDimensions(Diffuser.Dimensions... dimensions) {
            return genericWith("dimensions", dimensions);
        }

        @Override
        public DiffuserQuery withNeckDimensions(Diffuser.NeckDimensions... neckDimensions) {
            return genericWith("neckDimensions", neckDimensions);
        }

        @Override
        public DiffuserQuery withModels(Model... models) {
            return genericWith("model", models);
        }

        @Override
        public DiffuserQuery withTypes(Type... types) {
            // The cast hands the array itself over as the varargs array.
            return genericModelEscape("type", (Object[]) types);
        }

        @Override
        public DiffuserQuery withNames(String... name) {
            return genericModelEscape("name", (Object[]) name);
        }

        @Override
        public DiffuserQuery withShapes(Shape... shapes) {
            if (shapes.length == 0)
                return this;
            // Finds the dimension rows that use any of the given shapes, and then filters
            // diffusers by those dimensions.
            Where<Diffuser.Dimensions, Integer> shapeWhere = helper.<Dao<Diffuser.Dimensions, Integer>, Diffuser.Dimensions>getDao(Diffuser.Dimensions.class)
                    .queryBuilder().where();
            try {
                for (Shape s : shapes) {
                    shapeWhere = shapeWhere.eq("shape_id", s.getId());
                }
                // or(n) joins the last n clauses, so shapes 1 and 2 give shape_id = 1 OR shape_id
                // = 2. A single clause needs no joining.
                if (shapes.length > 1)
                    shapeWhere.or(shapes.length);
                List<Diffuser.Dimensions> shapeList = shapeWhere.query();
                if (shapeList.isEmpty()) {
                    // When nothing matches, a fresh Dimensions is still passed, so a filter is
                    // added. Returning without one would leave the diffusers unrestricted by
                    // shape.
                    return withDimensions(new Diffuser.Dimensions());
                }
                Diffuser.Dimensions[] dims = new Diffuser.Dimensions[shapeList.size()];
                shapeList.toArray(dims);
                return withDimensions(dims);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        // Resolves the given values to matching models and filters diffusers by those models
        private DiffuserQuery genericModelEscape(String idName, Object... items) {
            if (items.length == 0)
                return this;
            Where<Model, Integer> modelWhere = helper.<Dao<Model, Integer>, Model>getDao(Model.class).queryBuilder().where();
            try {
                for (Object m : items) {
                    // Persistable values match by id on the "_id" column, for example "type_id"
                    // for types. Plain values such as names match the column itself.
                    if (m instanceof Persistable)
                        modelWhere = modelWhere.eq(idName + "_id", ((Persistable) m).getId());
                    else
                        modelWhere = modelWhere.eq(idName, m);
                }
                if (items.length > 1)
                    modelWhere.or(items.length);
                List<Model> modelList = modelWhere.query();
                // As with shapes, an empty match still adds a filter by passing a fresh Model
                // rather than adding none.
                if (modelList.isEmpty())
                    return withModels(new Model());
                return withModels(modelList.toArray(new Model[modelList.size()]));
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        private <T extends Persistable> DiffuserQuery genericWith(String fieldId, T... items) {
            if (items.length == 0)
                return this;
            // The first filter takes the Where from queryBuilder, so every later filter adds to
            // the same clause.
            if (where == null)
                where = queryBuilder.where();
            for (T t : items) {
                try {
                    where = where.eq(fieldId + "_id", t == null ? null : t.getId());
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            where = where.or(items.length);
            // Joins this call's OR group with the clause before it as two clauses. For example,
            // withModels(a, b).and().withDimensions(d) gives (model_id = a OR model_id = b) AND
            // (dimensions_id = d).
            if (future != null) {
                switch (future) {
                    case AND:
                        where = where.and(2);
                        break;
                    case OR:
                        where = where.or(2);
                        break;
                }
                future = null;
            }
            return this;
        }

        @Override
        public DiffuserQuery and() {
            // Only records the connector. It takes effect when the next filter is added.
            future = DatabaseQuery.LogicalType.AND;
            return this;
        }

        @Override
        public DiffuserQuery or() {
            future = DatabaseQuery.LogicalType.OR;
            return this;
        }

        @Override
        public Diffuser uniqueResult() {
            try {
                // queryForFirst gives the first matching row, or null when none match.
                return queryBuilder.queryForFirst();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public List<Diffuser> listResults() {
            try {
                return queryBuilder.query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public DiffuserQuery limit(Long limit) {
            // Caps the number of rows that listResults and uniqueResult read.
            queryBuilder.limit(limit);
            return this;
        }
    }
}
