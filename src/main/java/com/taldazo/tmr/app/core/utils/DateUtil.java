package com.taldazo.tmr.app.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具。日期字符串（如 rlrq）统一为 yyyy-MM-dd。
 */
public class DateUtil {

    private DateUtil() {
    }

    /** 今天的日期，yyyy-MM-dd。 */
    public static String getTodayString() {
        return formatNow("yyyy-MM-dd");
    }

    /** 当前毫秒时间戳。 */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /** 按 pattern 格式化当前时间。 */
    public static String formatNow(String pattern) {
        return formatDate(new Date(), pattern);
    }

    /** 按 pattern 格式化日期；date 为 null 时返回空串。 */
    public static String formatDate(Date date, String pattern) {
        if (date == null) return "";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** 按 pattern 解析；text 为 null 或无法解析时返回 null。 */
    public static Date parse(String text, String pattern) {
        if (text == null) return null;
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** date 加 days 天；date 为 null 时返回 null。 */
    public static Date addDays(Date date, int days) {
        if (date == null) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** 毫秒时间戳转 Date。 */
    public static Date timestampToDate(long millis) {
        return new Date(millis);
    }
}
