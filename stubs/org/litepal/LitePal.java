// Stand-in for the unserved LitePal library (org.litepal, 2.0+ API): the static entry points the app calls.
// Rows are stored in a real SQLite database through android's SQLiteDatabase (see crud.DataHandler).
package org.litepal;

import android.content.ContentValues;
import android.content.Context;

import org.litepal.crud.DataHandler;

import java.util.List;

public final class LitePal {

    private LitePal() {
    }

    /**
     * Keeps the application context; the database is opened on first use.
     */
    public static void initialize(Context context) {
        DataHandler.initialize(context);
    }

    /**
     * conditions[0] is the where clause with ? placeholders, the rest are its arguments.
     */
    public static FluentQuery where(String... conditions) {
        FluentQuery query = new FluentQuery();
        query.conditions = conditions;
        return query;
    }

    /**
     * All rows of the model's table, or only those with the given ids.
     */
    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        return DataHandler.findAll(modelClass, ids);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return DataHandler.deleteAll(modelClass, conditions);
    }

    public static int update(Class<?> modelClass, ContentValues values, long id) {
        return DataHandler.update(modelClass, values, id);
    }
}
