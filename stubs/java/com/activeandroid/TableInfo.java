// Part of the ActiveAndroid stand-in (see ActiveAndroid.java): table and column metadata read from a model class.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    private static final Map<Class<?>, TableInfo> CACHE = new HashMap<Class<?>, TableInfo>();

    private final Class<? extends Model> type;
    private final String tableName;
    private final String idName;
    private final List<Field> fields = new ArrayList<Field>();
    private final List<String> columnNames = new ArrayList<String>();

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = CACHE.get(type);
        if (info == null) {
            info = new TableInfo(type);
            CACHE.put(type, info);
        }
        return info;
    }

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        idName = table != null ? table.id() : Table.DEFAULT_ID_NAME;
        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(c);
        }
        Collections.reverse(hierarchy);
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
                columnNames.add(column.name().length() > 0 ? column.name() : field.getName());
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdName() {
        return idName;
    }

    /** The database, with this table created if it does not exist yet. */
    public SQLiteDatabase getDatabase() {
        return ActiveAndroid.getDatabase(this);
    }

    String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (").append(idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < fields.size(); i++) {
            sql.append(", ").append(columnNames.get(i)).append(' ').append(sqlType(fields.get(i).getType()));
        }
        return sql.append(")").toString();
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < fields.size(); i++) {
                String name = columnNames.get(i);
                Object v = fields.get(i).get(model);
                if (v == null) {
                    values.putNull(name);
                } else if (v instanceof Boolean) {
                    values.put(name, ((Boolean) v) ? 1 : 0);
                } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
                    values.put(name, ((Number) v).intValue());
                } else if (v instanceof Long) {
                    values.put(name, (Long) v);
                } else if (v instanceof Float || v instanceof Double) {
                    values.put(name, ((Number) v).doubleValue());
                } else if (v instanceof byte[]) {
                    values.put(name, (byte[]) v);
                } else {
                    // Any other type, such as an enum or another Model, is stored as its
                    // toString() text, so a referenced Model becomes "table@id"; ActiveAndroid
                    // itself stores a referenced Model as that model's id.
                    values.put(name, v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    public <T extends Model> T fromCursor(Cursor cursor) {
        try {
            @SuppressWarnings("unchecked")
            T model = (T) type.getDeclaredConstructor().newInstance();
            int idIndex = cursor.getColumnIndex(idName);
            if (idIndex >= 0 && !cursor.isNull(idIndex)) {
                model.setId(cursor.getLong(idIndex));
            }
            for (int i = 0; i < fields.size(); i++) {
                int index = cursor.getColumnIndex(columnNames.get(i));
                if (index < 0) {
                    continue;
                }
                Field field = fields.get(i);
                Class<?> t = field.getType();
                boolean isNull = cursor.isNull(index);
                if (t == String.class) {
                    field.set(model, isNull ? null : cursor.getString(index));
                } else if (t == int.class) {
                    field.setInt(model, cursor.getInt(index));
                } else if (t == long.class) {
                    field.setLong(model, cursor.getLong(index));
                } else if (t == short.class) {
                    field.setShort(model, cursor.getShort(index));
                } else if (t == byte.class) {
                    field.setByte(model, (byte) cursor.getInt(index));
                } else if (t == boolean.class) {
                    field.setBoolean(model, cursor.getInt(index) != 0);
                } else if (t == float.class) {
                    field.setFloat(model, cursor.getFloat(index));
                } else if (t == double.class) {
                    field.setDouble(model, cursor.getDouble(index));
                } else if (isNull) {
                    field.set(model, null);
                } else if (t == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (t == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (t == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else if (t == Float.class) {
                    field.set(model, cursor.getFloat(index));
                } else if (t == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (t == byte[].class) {
                    field.set(model, cursor.getBlob(index));
                }
            }
            return model;
        } catch (Exception e) {
            throw new RuntimeException("Cannot load " + type.getName() + " from the database", e);
        }
    }
}
