package com.taldazo.tmr.app.core.utils;

import java.util.regex.Pattern;

/**
 * 数字文本判断。
 */
public class NumberUtil {

    /** 可带符号的整数或小数，如 "+12.050"、".5"、"-3"（WeightFrameParser 接受的数字部分）。 */
    private static final Pattern NUMERIC = Pattern.compile("[+-]?(?:\\d+(?:\\.\\d+)?|\\.\\d+)");

    private NumberUtil() {
    }

    /** 是否为数字文本；null、空串及状态文字（如 "上料完成"）为 false。 */
    public static boolean isNumeric(String s) {
        return s != null && NUMERIC.matcher(s).matches();
    }
}
