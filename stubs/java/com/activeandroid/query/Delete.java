// Stand-in for ActiveAndroid's com.activeandroid.query.Delete (ActiveAndroid is not served on Maven Central).
package com.activeandroid.query;

import com.activeandroid.Model;

/** {@code new Delete().from(Model.class).where(clause, args).execute()}: deletes the matching rows. */
public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
