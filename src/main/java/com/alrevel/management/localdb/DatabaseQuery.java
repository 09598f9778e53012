/*
 * Turns Criterion objects into an ORMLite query on one persisted type, then runs it as a count, a
 * list or a single row. The constructor opens the where clause with the first criterion unless
 * that criterion is a wildcard. and() and or() append further criteria, wrapping the clauses built
 * so far whenever the operator changes. Every criterion first goes through escape, which rewrites
 * its property: getProperty replacements, dotted paths resolved by a nested query, foreign objects
 * replaced by their ids, and fields found on a mapped superclass.
 */
package com.alrevel.management.localdb;

import com.alrevel.management.querying.Criteria;
import com.alrevel.management.querying.Criterion;
import com.alrevel.management.querying.Restriction;
import com.alrevel.management.types.Persistable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.List;

/**
 * Criteria implementation that queries the local database.
 *
 * @param <T> the persisted type being queried
 */
public class DatabaseQuery<T extends Persistable> extends Criteria<T> {

    private static final String TAG = "DatabaseQuery";
    private Dao<T, Integer> dao;
    private QueryBuilder<T, Integer> queryBuilder;
    /**
     * Current end of the where chain; each addition returns the builder after the new clause, so
     * it is reassigned every time.
     */
    private Where<T, Integer> where;
    /**
     * Number of clauses on the builder's stack; and()/or() keep them combined into one.
     */
    private int count;
    /**
     * True when the opening criterion is WILDCARD; then no where clause exists, and an
     * unrestricted query returns every row up to the limit.
     */
    private boolean wildcard;
    /**
     * Operator of the current run of clauses. ADD marks the opening criterion. Stays null for a
     * wildcard query until a criterion is added, as it has no where clause.
     */
    private LogicalType lastType;

    private DatabaseQuery(Class<T> klass, Criterion c, Long limit) {
        super(klass);
        // Passes no context, so this relies on the DatabaseHelper singleton having already been
        // created.
        dao = DatabaseHelper.getInstance(null).getDao(klass);
        wildcard = c.restriction == Restriction.WILDCARD;
        // A null limit leaves the query unlimited, which is how the two-argument constructor
        // behaves.
        queryBuilder = dao.queryBuilder().limit(limit);
        if (!wildcard) {
            where = addToWhere(queryBuilder.where(), c);
            lastType = LogicalType.ADD;
            count = 1;
        }
    }

    private DatabaseQuery(Class<T> klass, Criterion c) {
        this(klass, c, null);
    }

    /**
     * Gives true only for a field declared on this exact class, annotated foreign=true, and typed
     * as a Persistable; inherited or missing fields give false.
     */
    protected static boolean isForeign(Class<? extends Persistable> klass, String field) {
        try {
            Field fld = klass.getDeclaredField(field);
            DatabaseField annotation = fld.getAnnotation(DatabaseField.class);
            return annotation != null && annotation.foreign() &&
                    Persistable.class.isAssignableFrom(fld.getType());
        } catch (NoSuchFieldException ignored) {
            return false;
        }
    }

    /**
     * Rewrites a criterion until it names a real column of klass, recursing through each rule;
     * gives null when neither klass nor any mapped superclass has the property.
     */
    protected static Criterion escape(Class<? extends Persistable> klass, Criterion criterion) {
        String newProp = getProperty(klass, criterion.property);
        if (criterion.property == null) {
            return criterion;
        } else if (newProp != null) {
            // The replacement name goes through escape again, so it may itself be dotted or
            // foreign.
            return escape(klass, new Criterion(criterion.restriction, newProp, criterion.values));
        } else if (criterion.property.contains(".")) {
            // if there's a period, assume that it's in the form of X.Y, where X and Y are fields.
            // The type of X is queried by Y, and a Criterion on X matching those results is returned.
            int pos = criterion.property.indexOf(".");
            // For "model.name", first is "model" and second is "name"; only the first period
            // splits, so "a.b.c" leaves "b.c" to the nested query.
            String first = criterion.property.substring(0, pos);
            String second = criterion.property.substring(pos + 1);
            // The head of the path is not declared here, so the whole dotted criterion is retried
            // on the mapped superclass.
            if (!hasField(klass, first)) {
                Class superclass = getMappedSuperClass(klass);
                return superclass == null ? null : escape(superclass, criterion);
            }
            try {
                Field fld = klass.getDeclaredField(first);
                Class foreign = fld.getType();
                // Queries the field's own type with the rest of the path, using the same
                // restriction and values; the matching objects become the new values.
                List items = new DatabaseQuery(foreign,
                        new Criterion(criterion.restriction, second, criterion.values)).listResults();
                if (items.isEmpty()) {
                    // An impossible criterion, as nothing has the id of 0.
                    return new Criterion(Restriction.NONE, null);
                }
                // When first is a foreign field, this sends the matched objects through the
                // foreign branch, e.g. [modelA, modelB] become their two ids under "model_id",
                // which addToWhere turns into an IN clause.
                return escape(klass, new Criterion(criterion.restriction, first, items.toArray()));
            } catch (Exception e) {
                // A failed nested query returns null from listResults, so isEmpty fails and ends
                // up here as well.
                throw new RuntimeException(e);
            }
        } else if (isForeign(klass, criterion.property)) {
            try {
                Field fld = klass.getDeclaredField(criterion.property);
                // Foreign objects are replaced by their ids.
                for (int i = 0; i < criterion.values.length; i++) {
                    if (fld.getType().isInstance(criterion.values[i])) {
                        criterion.values[i] = Persistable.class.cast(criterion.values[i]).getId();
                    }
                }

                // ORMLite names a foreign column after its field with an _id suffix by default.
                return new Criterion(criterion.restriction, criterion.property + "_id",
                        criterion.values);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (!hasField(klass, criterion.property)) { // there is no field of the
            // corresponding name, so look into the mapped superclass to see if it has it.
            Class superclass = getMappedSuperClass(klass);
            // A null result reaches addToWhere, whose switch on it fails and is rethrown as a
            // RuntimeException.
            if (superclass == null) {
                return null;
            } else {
                return escape(superclass, criterion);
            }
        } else {
            return criterion;
        }
    }

    @Override
    public long count() {
        try {
            // Counts with the same where clause and limit; a SQL error gives -1, so callers must
            // check for a negative count.
            return this.queryBuilder.countOf();
        } catch (SQLException e) {
            return -1;
        }
    }

    /**
     * When the operator changes, the clauses built so far are first wrapped with the previous
     * operator, so A.or(B).and(C) groups as (A OR B) AND C; count is always 1 there because every
     * addition resets it.
     */
    @Override
    public Criteria<T> and(Criterion criterion) {
        // Skipped for a wildcard query's first criterion, where lastType is null, and for
        // consecutive and() calls, which simply chain.
        if (lastType != null && lastType != LogicalType.AND) {
            if (lastType == LogicalType.ADD) {
                where.and(count);
            } else if (lastType == LogicalType.OR) {
                where.or(count);
            }
            this.count = 0;
        }
        where = addToWhere(where == null ? queryBuilder.where() : where.and(), criterion);
        this.lastType = LogicalType.AND;
        this.count = 1;
        return this;
    }

    /**
     * Mirrors and() with the two operators swapped.
     */
    @Override
    public Criteria<T> or(Criterion criterion) {
        if (lastType != null && lastType != LogicalType.OR) {
            if (lastType == LogicalType.ADD) {
                where.or(count);
            } else if (lastType == LogicalType.AND) {
                where.and(count);
            }
            this.count = 0;
        }
        where = addToWhere(where == null ? queryBuilder.where() : where.or(), criterion);
        this.lastType = LogicalType.OR;
        this.count = 1;
        return this;
    }

    @Override
    public T uniqueResult() {
        try {
            // Returns null both when nothing matches and when the query throws.
            return queryBuilder.queryForFirst();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public List<T> listResults() {
        try {
            // A thrown query gives null rather than an empty list; an empty list means no row
            // matched.
            return queryBuilder.query();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Escapes against tClass before applying the restriction; only WILDCARD, EQ and NONE are
     * handled, and anything else or any escape failure becomes a RuntimeException.
     */
    private Where<T, Integer> addToWhere(Where<T, Integer> where, Criterion criterion) {
        try {
            criterion = escape(tClass, criterion);
            switch (criterion.restriction) {
                case WILDCARD:
                    return where;
                case EQ:
                    // A dotted property can give several matching ids; any of them matches.
                    return criterion.values.length == 1 ? where.eq(criterion.property, criterion.values[0])
                            : where.in(criterion.property, criterion.values);
                case NONE:
                    return where.eq("id", 0);
                default:
                    throw new RuntimeException(
                            "No handler for Criterion of type \"" + criterion.restriction + ".\"");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected enum LogicalType {
        AND, ADD, OR
    }

    /**
     * Builds DatabaseQuery instances for the class given to its constructor, so callers never
     * reach the private constructors.
     */
    public static final class Factory<T extends Persistable> extends Criteria.Factory<T> {

        public Factory(Class<T> klass) {
            super(klass);
        }

        @Override
        public Criteria<T> query(Criterion criterion) {
            return new DatabaseQuery<>(tClass, criterion);
        }

        @Override
        public Criteria<T> query(Criterion criterion, Long limit) {
            // A null limit returns every matching row.
            return new DatabaseQuery<>(tClass, criterion, limit);
        }
    }
}
