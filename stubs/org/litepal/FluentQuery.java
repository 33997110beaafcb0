// Stand-in for LitePal's FluentQuery: holds a where clause and its arguments until find runs it
// against Android's SQLite.
package org.litepal;

import org.litepal.crud.ModelTables;

import java.util.List;

public class FluentQuery {
    private final String where;
    private final String[] whereArgs;

    FluentQuery(String where, String[] whereArgs) {
        this.where = where;
        this.whereArgs = whereArgs;
    }

    /** The rows of the model's table matching this query, in insertion order. */
    public <T> List<T> find(Class<T> modelClass) {
        return ModelTables.query(modelClass, where, whereArgs);
    }
}
