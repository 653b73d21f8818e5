// Stand-in for ActiveAndroid's com.activeandroid.ActiveAndroid (ActiveAndroid is not served on Maven Central).
// Keeps one SQLiteOpenHelper over the database "patient.db"; model tables are created on first use.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    public static final String DATABASE_NAME = "patient.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper helper = null;
    private static final Set<String> createdTables = new HashSet<String>();

    private ActiveAndroid() {
    }

    /** Opens (or re-opens, for a new application context) the database. */
    public static synchronized void initialize(Context context) {
        if (helper != null) {
            helper.close();
        }
        createdTables.clear();
        helper = new SQLiteOpenHelper(context.getApplicationContext() != null
                ? context.getApplicationContext() : context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created from the model classes when first used.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return helper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    /** The database, with the table of {@code type} created if it does not exist yet. */
    static synchronized SQLiteDatabase getDatabase(TableInfo info) {
        SQLiteDatabase db = getDatabase();
        if (!createdTables.contains(info.getTableName())) {
            db.execSQL(info.createTableSql());
            createdTables.add(info.getTableName());
        }
        return db;
    }
}
