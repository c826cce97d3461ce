package com.taldazo.tmr.app.core.utils;

import java.util.List;
import java.util.Map;

/**
 * 接口行数据（Map）的安全取值。接口返回的值是 String，应用自己也会放入 Double / Integer。
 */
public class MapSafeUtil {

    private MapSafeUtil() {
    }

    /** 取第 index 行；列表为 null 或下标越界（含 -1）时返回 null。 */
    public static Map<String, Object> safeGet(List<Map<String, Object>> list, int index) {
        if (list == null || index < 0 || index >= list.size()) return null;
        return list.get(index);
    }

    /** 取 key 的值；map 为 null 时返回 null。 */
    public static Object safeGet(Map<String, Object> map, String key) {
        return map == null ? null : map.get(key);
    }

    /** 取最后一行；列表为 null 或为空时返回 null。 */
    public static Map<String, Object> safeLast(List<Map<String, Object>> list) {
        if (list == null || list.isEmpty()) return null;
        return list.get(list.size() - 1);
    }

    /** 转字符串，null 为 ""，从不返回 null。 */
    public static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /** 转 double：Number 取其值，字符串去空白后解析；null、空白或无法解析为 0。 */
    public static double dbl(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        String s = str(o).trim();
        if (s.isEmpty()) return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** str(o) 是否等于 s。 */
    public static boolean eq(Object o, String s) {
        return str(o).equals(s);
    }
}
