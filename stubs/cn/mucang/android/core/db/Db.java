// Stand-in for the core SDK's Db: a small SQLite object mapper (save, delete, queryList) over an SQLiteOpenHelper.
package cn.mucang.android.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.DisplayUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mapping rules: the table of class FooBar is "t_foo_bar"; a field fooBar maps to column "foo_bar";
 * the id field maps to "_id" when the table has it, else to "id". Only the table's own columns are
 * written. Field types: String, primitives and their boxes (boolean as 0/1), byte[] and enums (by name).
 */
public class Db {

    public interface UpgradeCallback {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final SQLiteOpenHelper helper;
    private final Map<String, Set<String>> tableColumns = new HashMap<>();

    Db(String name, final String createSqlFile, int version, final UpgradeCallback upgradeCallback) {
        helper = new SQLiteOpenHelper(AppRuntime.getContext(), name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                if (createSqlFile != null) {
                    for (String sql : DisplayUtils.readFileAsString(createSqlFile).split(";")) {
                        if (sql.trim().length() > 0) {
                            db.execSQL(sql);
                        }
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (upgradeCallback != null) {
                    upgradeCallback.onUpgrade(db, oldVersion, newVersion);
                }
            }
        };
    }

    /** Inserts entity, or replaces the row with the same id; a new row's id is set on entity. */
    public synchronized void save(Object entity) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = tableName(entity.getClass());
        Set<String> columns = columns(db, table);
        Map<String, Field> fields = fields(entity.getClass(), columns);
        Field idField = fields.get(idColumn(columns));
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> e : fields.entrySet()) {
            Object value = get(e.getValue(), entity);
            if (e.getValue() == idField && ((Number) value).longValue() <= 0) {
                continue;
            }
            put(values, e.getKey(), value);
        }
        long rowId = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (idField != null && rowId > 0 && ((Number) get(idField, entity)).longValue() <= 0) {
            set(idField, entity, rowId);
        }
    }

    /** Deletes entity's row by id; without an id, the rows whose columns all equal entity's non-null values. */
    public synchronized void delete(Object entity) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = tableName(entity.getClass());
        Set<String> columns = columns(db, table);
        Map<String, Field> fields = fields(entity.getClass(), columns);
        String idColumn = idColumn(columns);
        Field idField = fields.get(idColumn);
        if (idField != null && ((Number) get(idField, entity)).longValue() > 0) {
            db.delete(table, idColumn + " = ?", new String[]{String.valueOf(get(idField, entity))});
            return;
        }
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (Map.Entry<String, Field> e : fields.entrySet()) {
            Object value = get(e.getValue(), entity);
            if (value == null || e.getValue() == idField || value instanceof byte[]) {
                continue;
            }
            where.append(where.length() == 0 ? "" : " and ").append(e.getKey()).append(" = ?");
            args.add(value instanceof Enum ? ((Enum<?>) value).name()
                    : value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        }
        if (where.length() > 0) {
            db.delete(table, where.toString(), args.toArray(new String[args.size()]));
        }
    }

    /** The rows of query as new instances of type (which needs a no-argument constructor); never null. */
    public synchronized <T> List<T> queryList(Class<T> type, SqlQuery query) {
        List<T> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query.getSql(), query.getArguments());
            String[] names = cursor.getColumnNames();
            Map<String, Field> fields = fields(type, null);
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T item = constructor.newInstance();
                for (int i = 0; i < names.length; i++) {
                    Field field = fields.get("_id".equals(names[i]) ? "id" : names[i]);
                    Object value = field == null || cursor.isNull(i) ? null : read(cursor, i, field.getType());
                    if (value != null) {
                        set(field, item, value);
                    }
                }
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't build " + type.getName(), e);
        } finally {
            DisplayUtils.closeCursor(cursor);
        }
        return list;
    }

    // ---- mapping ----

    private static String tableName(Class<?> type) {
        return "t_" + snake(type.getSimpleName());
    }

    private static String snake(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> columns = tableColumns.get(table);
        if (columns == null) {
            columns = new HashSet<>();
            Cursor cursor = db.rawQuery("pragma table_info(" + table + ")", null);
            try {
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            } finally {
                cursor.close();
            }
            if (columns.isEmpty()) {
                throw new IllegalStateException("no table " + table);
            }
            tableColumns.put(table, columns);
        }
        return columns;
    }

    private static String idColumn(Set<String> columns) {
        return columns.contains("_id") ? "_id" : "id";
    }

    /** Column name to field, subclass fields first; only the given columns unless columns is null. */
    private static Map<String, Field> fields(Class<?> type, Set<String> columns) {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                    continue;
                }
                String column = snake(field.getName());
                if (columns != null && "id".equals(column)) {
                    column = idColumn(columns);
                }
                if ((columns == null || columns.contains(column)) && !fields.containsKey(column)) {
                    field.setAccessible(true);
                    fields.put(column, field);
                }
            }
        }
        return fields;
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            Class<?> t = field.getType();
            if (value instanceof Long && (t == int.class || t == Integer.class)) {
                value = ((Long) value).intValue();
            }
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            values.put(column, ((Number) value).intValue());
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else if (value instanceof Enum) {
            values.put(column, ((Enum<?>) value).name());
        } else {
            values.put(column, String.valueOf(value));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor cursor, int i, Class<?> t) {
        if (t == String.class) {
            return cursor.getString(i);
        } else if (t == int.class || t == Integer.class) {
            return cursor.getInt(i);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(i);
        } else if (t == short.class || t == Short.class) {
            return cursor.getShort(i);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getInt(i) != 0;
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(i);
        } else if (t == double.class || t == Double.class) {
            return cursor.getDouble(i);
        } else if (t == byte[].class) {
            return cursor.getBlob(i);
        } else if (t.isEnum()) {
            return Enum.valueOf((Class<Enum>) t, cursor.getString(i));
        }
        return null;
    }
}
