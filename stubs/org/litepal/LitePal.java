// Stand-in for LitePal's LitePal entry point: a small working replacement over Android's SQLite.
// It keeps the application context and offers the static find and delete calls the app uses.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.ModelTables;

import java.util.List;

public class LitePal {

    private LitePal() {
    }

    /** Keeps the context; the database file is opened on first use. */
    public static void initialize(Context context) {
        ModelTables.init(context);
    }

    /**
     * Deletes the rows of the model's table that match the conditions (all rows when none are
     * given). conditions[0] is the where clause, the rest are its '?' arguments.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = ModelTables.tableFor(modelClass);
        return db.delete(ModelTables.quote(ModelTables.tableName(modelClass)),
                ModelTables.where(conditions), ModelTables.whereArgs(conditions));
    }

    /** Every row of the model's table, in insertion order. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return ModelTables.query(modelClass, null, null);
    }

    /** Starts a query restricted by the conditions, run by FluentQuery.find. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(ModelTables.where(conditions), ModelTables.whereArgs(conditions));
    }
}
