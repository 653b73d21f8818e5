// Stand-in for ActiveAndroid's com.activeandroid.query.Select (ActiveAndroid is not served on Maven Central).
package com.activeandroid.query;

import com.activeandroid.Model;

/** {@code new Select().from(Model.class).where(clause, args).execute()}: reads all columns. */
public final class Select {
    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
