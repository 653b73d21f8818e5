// Stand-in for ActiveAndroid's com.activeandroid.Model (ActiveAndroid is not served on Maven Central).
// A row of the table named by the subclass's @Table; its @Column fields are the columns.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /** Inserts the row, or updates it when it was loaded or saved before. Returns its id. */
    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = info.getDatabase();
        ContentValues values = info.toValues(this);
        if (mId == null) {
            mId = db.insert(info.getTableName(), null, values);
        } else {
            int updated = db.update(info.getTableName(), values, info.getIdName() + "=?",
                    new String[]{mId.toString()});
            if (updated == 0) {
                values.put(info.getIdName(), mId);
                mId = db.insert(info.getTableName(), null, values);
            }
        }
        return mId;
    }

    public final void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = TableInfo.of(getClass());
        info.getDatabase().delete(info.getTableName(), info.getIdName() + "=?",
                new String[]{mId.toString()});
    }

    @Override
    public String toString() {
        return TableInfo.of(getClass()).getTableName() + "@" + mId;
    }
}
