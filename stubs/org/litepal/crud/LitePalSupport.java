// Stand-in for LitePal's LitePalSupport: base class of the stored rows, saving and updating them
// through Android's SQLite (see ModelTables for the table mapping).
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LitePalSupport {

    /** Id of this object's row, 0 until it is saved or loaded. No getter, so JSON leaves it out. */
    private long rowId;

    long rowId() {
        return rowId;
    }

    void rowId(long id) {
        rowId = id;
    }

    /**
     * Inserts this object as a new row, or updates its row if it was saved or loaded before and
     * that row still exists. Returns false if the database refused it.
     */
    public boolean save() {
        try {
            Class<?> type = getClass();
            SQLiteDatabase db = ModelTables.tableFor(type);
            String table = ModelTables.quote(ModelTables.tableName(type));
            ContentValues values = ModelTables.values(this);
            if (rowId > 0) {
                int updated = db.update(table, values,
                        ModelTables.quote(ModelTables.ID) + " = ?",
                        new String[]{String.valueOf(rowId)});
                if (updated > 0) {
                    return true;
                }
            }
            long id = db.insert(table, ModelTables.quote(ModelTables.ID), values);
            if (id == -1) {
                return false;
            }
            rowId = id;
            return true;
        } catch (RuntimeException e) {
            Log.e("LitePal", "save failed for " + getClass().getName(), e);
            return false;
        }
    }

    /**
     * Writes this object's field values into every row matching the conditions (all rows when
     * none are given) and returns how many rows changed. conditions[0] is the where clause, the
     * rest are its '?' arguments.
     */
    public int updateAll(String... conditions) {
        Class<?> type = getClass();
        SQLiteDatabase db = ModelTables.tableFor(type);
        return db.update(ModelTables.quote(ModelTables.tableName(type)), ModelTables.values(this),
                ModelTables.where(conditions), ModelTables.whereArgs(conditions));
    }
}
