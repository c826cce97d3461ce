/*
 * Null-tolerant emptiness checks plus two truncation helpers: one counts chars, the other counts
 * chars above code 126 as two units.
 */
package com.taldazo.tmr.app.core.utils;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Also true for strings made only of chars that trim removes, such as spaces.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Counts chars above 126 as 2 and others as 1, cutting before the first char that would exceed
     * maxLength: "ab中文" with 4 keeps "ab中".
     */
    public static String truncateChinese(String str, int maxLength) {
        if (str == null || maxLength <= 0) return "";
        int len = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            len += (c > 126) ? 2 : 1;
            if (len > maxLength) return str.substring(0, i);
        }
        return str;
    }

    public static String shotString(String str, int maxLength) {
        if (str == null || maxLength <= 0) return "";
        if (str.length() <= maxLength) return str;
        return str.substring(0, maxLength);
    }
}
