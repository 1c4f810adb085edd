/*
 * Static helpers for joining, quoting and appending strings.
 */
package com.callavel.d2o.utilities;

import java.util.Collection;

/**
 * 字符串工具类
 */
public class Strings {
    private Strings() {
    }

    /**
     * Writes the delimiter before every element, then cuts the leading one off; e.g. ["a","b"]
     * with "," builds ",a,b" and returns "a,b". Null or empty input gives null, and a null
     * delimiter joins with nothing.
     */
    public static String combStr(Collection<String> ss, String delimeter) {
        if (ss == null)
            return null;
        if (ss.size() == 0)
            return null;
        if (delimeter == null)
            delimeter = "";

        StringBuffer sb = new StringBuffer();
        for (String s : ss) {
            sb.append(delimeter);
            sb.append(s);
        }
        return sb.toString().substring(delimeter.length());
    }

    public static String wapStr(String str) {
        if (str == null)
            return null;
        return "\"" + str + "\"";
    }

    public static void appends(StringBuffer sb, String... ss) {
        for (String s : ss)
            sb.append(s);
    }
}
