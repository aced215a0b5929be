// Stand-in for the unserved LitePal library: the query built by LitePal.where(...); the conditions go to
// SQLite as a selection with selectionArgs.
package org.litepal;

import org.litepal.crud.DataHandler;

import java.util.List;

public class FluentQuery {

    String[] conditions;

    FluentQuery() {
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataHandler.find(modelClass, conditions, null);
    }

    /**
     * The first matching row, or null when none matches.
     */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = DataHandler.find(modelClass, conditions, "1");
        return list.isEmpty() ? null : list.get(0);
    }
}
