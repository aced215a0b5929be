/*
 * Two string helpers: a blank check that treats null and whitespace-only strings as empty, and
 * padZero, which turns "5" into "05" and leaves "12" as it is.
 */
package com.callelor.torrelia.util;

/**
 * 字符串处理工具类
 */
public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static String padZero(String str) {
        if (str.length() == 1) {
            return "0" + str;
        } else
            return str;

    }
}
