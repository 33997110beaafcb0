// Part of the stand-in for LitePal (not a LitePal API): maps LitePalSupport model classes to
// tables of one Android SQLite database and reads rows back by reflection. Used by LitePal,
// FluentQuery and LitePalSupport.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModelTables {
    private static final String DATABASE_NAME = "deerprinter.db";
    /** The row id column; no model has a field of this name. */
    static final String ID = "id";

    private static final Object LOCK = new Object();
    private static SQLiteOpenHelper helper;
    /** Tables made (or checked) on readyDb; cleared when the database changes. */
    private static final Set<Class<?>> ready = new HashSet<>();
    private static SQLiteDatabase readyDb;
    private static final Map<Class<?>, List<Field>> columns = new ConcurrentHashMap<>();

    private ModelTables() {
    }

    /** Keeps the application context; a second call starts over with the new context. */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (LOCK) {
            if (helper != null) {
                helper.close();
            }
            ready.clear();
            readyDb = null;
            // The version stays 1 and onUpgrade does nothing in this stub, so a table made earlier
            // never gains columns for fields added later. LitePal instead takes the database name
            // and version from litepal.xml and alters tables when the version rises.
            helper = new SQLiteOpenHelper(app, DATABASE_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Tables are made on first use of each model.
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    /** The open database, with the model's table made if it did not exist yet. */
    public static SQLiteDatabase tableFor(Class<?> type) {
        if (type == null || !LitePalSupport.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type + " does not extend LitePalSupport");
        }
        synchronized (LOCK) {
            if (helper == null) {
                throw new IllegalStateException("LitePal.initialize(context) has not been called");
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db != readyDb) {
                ready.clear();
                readyDb = db;
            }
            if (!ready.contains(type)) {
                createTable(db, type);
                ready.add(type);
            }
            return db;
        }
    }

    private static void createTable(SQLiteDatabase db, Class<?> type) {
        String table = quote(tableName(type));
        List<Field> fields = fields(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (").append(quote(ID)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            sql.append(", ").append(quote(field.getName())).append(' ').append(sqlType(field.getType()));
        }
        db.execSQL(sql.append(')').toString());
    }

    public static String tableName(Class<?> type) {
        return type.getSimpleName();
    }

    public static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** conditions[0], the where clause; null when there is none. */
    public static String where(String[] conditions) {
        if (conditions == null || conditions.length == 0 || conditions[0] == null
                || conditions[0].trim().isEmpty()) {
            return null;
        }
        return conditions[0];
    }

    /** conditions[1..], the values bound to the where clause's '?' marks; null when there are none. */
    public static String[] whereArgs(String[] conditions) {
        if (where(conditions) == null || conditions.length < 2) {
            return null;
        }
        return Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /** The stored fields of a model: declared, non-static, non-transient, of a supported type. */
    static List<Field> fields(Class<?> type) {
        List<Field> cached = columns.get(type);
        if (cached != null) {
            return cached;
        }
        List<Field> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = type; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || sqlType(field.getType()) == null
                        || !seen.add(field.getName().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                field.setAccessible(true);
                result.add(field);
            }
        }
        result = Collections.unmodifiableList(result);
        columns.put(type, result);
        return result;
    }

    /**
     * A field of any other type, such as double, float or Date, gets no column in this stub and is
     * skipped without error. LitePal stores these types as well.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == long.class || t == Long.class || t == int.class || t == Integer.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        return null;
    }

    /** The row's field values keyed by (quoted) column name; null fields are stored as NULL. */
    static ContentValues values(Object row) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(row.getClass())) {
                String key = quote(field.getName());
                Object value = field.get(row);
                if (value == null) {
                    values.putNull(key);
                } else if (value instanceof String) {
                    values.put(key, (String) value);
                } else if (value instanceof Boolean) {
                    values.put(key, ((Boolean) value) ? 1L : 0L);
                } else {
                    values.put(key, ((Number) value).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** Rows of the model's table matching where/whereArgs, oldest first, as new model objects. */
    public static <T> List<T> query(Class<T> type, String where, String[] whereArgs) {
        SQLiteDatabase db = tableFor(type);
        List<T> rows = new ArrayList<>();
        Cursor cursor = db.query(quote(tableName(type)), null, where, whereArgs, null, null, quote(ID) + " ASC");
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            int idIndex = cursor.getColumnIndexOrThrow(ID);
            List<Field> fields = fields(type);
            while (cursor.moveToNext()) {
                T row = constructor.newInstance();
                ((LitePalSupport) row).rowId(cursor.getLong(idIndex));
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index < 0) {
                        continue;
                    }
                    Class<?> t = field.getType();
                    if (cursor.isNull(index)) {
                        if (!t.isPrimitive()) {
                            field.set(row, null);
                        }
                    } else {
                        field.set(row, read(cursor, index, t));
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + type.getName() + " rows", e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static Object read(Cursor cursor, int index, Class<?> t) {
        if (t == String.class) {
            return cursor.getString(index);
        }
        if (t == long.class || t == Long.class) {
            return cursor.getLong(index);
        }
        if (t == int.class || t == Integer.class) {
            return cursor.getInt(index);
        }
        return cursor.getLong(index) != 0;
    }
}
