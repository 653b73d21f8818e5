// Stand-in for ActiveAndroid's com.activeandroid.query.From (ActiveAndroid is not served on Maven Central).
// Arguments are bound as strings, Booleans as 1/0, as ActiveAndroid does.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final TableInfo table;
    private final boolean delete;
    private String where = null;
    private final List<String> arguments = new ArrayList<String>();

    From(Class<? extends Model> type, boolean delete) {
        this.table = TableInfo.of(type);
        this.delete = delete;
    }

    /**
     * Each call replaces the clause and all earlier arguments in this stub, whereas
     * ActiveAndroid's own From joins a further where clause to the earlier one with AND and keeps
     * the earlier arguments.
     */
    public From where(String clause, Object... args) {
        where = clause;
        arguments.clear();
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Boolean) {
                    arguments.add(((Boolean) arg) ? "1" : "0");
                } else if (arg instanceof Model) {
                    arguments.add(String.valueOf(((Model) arg).getId()));
                } else if (arg instanceof Enum) {
                    arguments.add(((Enum<?>) arg).name());
                } else {
                    arguments.add(String.valueOf(arg));
                }
            }
        }
        return this;
    }

    private String[] args() {
        return arguments.isEmpty() ? null : arguments.toArray(new String[arguments.size()]);
    }

    /** Select: the matching rows. Delete: removes them and returns null. */
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = table.getDatabase();
        if (delete) {
            db.delete(table.getTableName(), where, args());
            return null;
        }
        return query(db, null);
    }

    /** Select: the first matching row, or null. Delete: removes the matching rows and returns null. */
    public <T extends Model> T executeSingle() {
        SQLiteDatabase db = table.getDatabase();
        if (delete) {
            db.delete(table.getTableName(), where, args());
            return null;
        }
        List<T> list = query(db, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    private <T extends Model> List<T> query(SQLiteDatabase db, String limit) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table.getTableName());
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        List<T> result = new ArrayList<T>();
        Cursor cursor = db.rawQuery(sql.toString(), args());
        try {
            while (cursor.moveToNext()) {
                T model = table.fromCursor(cursor);
                result.add(model);
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
