/*
 * Builds a location label from two parts joined by a separator.
 */
package com.callelor.torrelia.common;

import android.text.TextUtils;

public class TaskHelper {

    /**
     * Example: ("A","B","-") gives "A-(B)", ("","B","-") gives "-B", and an empty locate2 gives
     * "A-"; the separator is always appended.
     */
    public static String locate(String locate1, String locate2, String split) {
        StringBuilder location = new StringBuilder();
        location.append(locate1);
        location.append(split);
        if (!TextUtils.isEmpty(locate2)) {
            if (!TextUtils.isEmpty(locate1) && !TextUtils.isEmpty(locate2)) {
                location.append("(");
                location.append(locate2);
                location.append(")");
            } else {
                location.append(locate2);
            }
        }
        return location.toString();
    }
}
