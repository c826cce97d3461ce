/*
 * Checks one raw frame string against a strict weight grammar and returns a Result holding either
 * the number's text and value or a rejection Reason. A frame is first screened for non-ASCII and
 * control characters and then matched against the full grammar; only a match is accepted. Every
 * later step exists only to choose a more specific Reason for a frame that failed the match, by
 * testing patterns for split numbers and dangling dots and then scanning the digits and the tail
 * by hand. The class is stateless.
 */
package com.taldazo.tmr.app.core.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 重量帧严格解析器。
 *
 * <p>接受格式：数字（可带符号，整数/小数各最多 6 位）+ 可选 kg 单位 + 可选 G|N 状态，
 * 前后及中间允许空格/制表符，例如 0.302 / 0.302N / 12.050G / 0.500kg / +0.300。</p>
 *
 * <p>不符合时给出拒绝原因 {@link Reason}。</p>
 */
public final class WeightFrameParser {

    /** 绝对值上限，超过返回 RANGE */
    @SuppressWarnings("unused")
    public static final double MAX_ABS_VALUE = 100000.0;

    /** 整数部位数上限（不含符号） */
    public static final int MAX_INT_DIGITS = 6;
    /** 小数部位数上限 */
    public static final int MAX_FRAC_DIGITS = 6;

    /** 数字部分（如 "0.302"、"+12.5"、".5"） */
    private static final String NUM_SRC =
            "[+-]?(?:\\d{1,6}(?:\\.\\d{1,6})?|\\.\\d{1,6})";

    /** 单位/状态尾：可选 kg，可选 G|N，允许空白 */
    private static final String TAIL_SRC =
            "[ \\t]*(?:[kK][gG])?[ \\t]*([GN])?[ \\t]*";

    /** 完整帧语法；group(1) 为数字部分。 */
    private static final Pattern GRAMMAR = Pattern.compile(
            "^[ \\t]*(" + NUM_SRC + ")" + TAIL_SRC + "$"
    );

    /** 多段连体的数字（如 "1.2-3"、"1.2.3"、".1.2"）。*/
    private static final Pattern CORRUPT_SPLIT = Pattern.compile(
            "^[ \\t]*(?:[+-]?(?:\\d+(?:\\.\\d+)?|\\.\\d+)[ \\t]*[+-][ \\t]*\\d"
                    + "|[+-]?\\d+\\.\\d+\\.\\d+"
                    + "|[+-]?\\.\\d+\\.\\d+)"
    );

    /** 末尾悬空小数点（如 "12."、"."）。*/
    private static final Pattern DANGLING_DOT = Pattern.compile(
            "^[ \\t]*[+-]?(?:\\d+\\.|\\.)[ \\t]*$"
    );

    private WeightFrameParser() {}

    /** 主入口：解析一帧原始字符串。*/
    public static Result parse(String text) {
        if (text == null || text.isEmpty()) {
            return Result.bad(Reason.EMPTY);
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Tab is the only control character allowed, so a frame still carrying a CR or LF
            // terminator is rejected as CONTROL_CHAR.
            if (c > 0x7F) return Result.bad(Reason.NON_ASCII);
            if (c == 0x7F || (c < 0x20 && c != 0x09)) {
                return Result.bad(Reason.CONTROL_CHAR);
            }
        }
        // 无任何可见内容 — 空帧
        if (text.trim().isEmpty()) {
            return Result.bad(Reason.EMPTY);
        }

        // ---------- 1) 语法匹配 ----------
        Matcher m = GRAMMAR.matcher(text);
        // e.g. "12.050G" matches with group(1) "12.050" and value 12.05.
        if (m.matches()) {
            String numeric = m.group(1);
            double value;
            try {
                value = Double.parseDouble(numeric);
            } catch (NumberFormatException e) {
                // Fallback reason for the case where parseDouble fails on text that matched the
                // grammar.
                return Result.bad(Reason.BAD_NUMBER_NO_DIGIT);
            }
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return Result.bad(Reason.RANGE);
            }
            // Same limit as MAX_ABS_VALUE: "999999" passes the grammar's six-digit rule but is
            // rejected here as RANGE.
            if (Math.abs(value) > 100000.0) {
                return Result.bad(Reason.RANGE);
            }
            return Result.ok(numeric, value);
        }

        // ---------- 以下只为分类拒绝原因 ----------

        // ---------- 1b) 多段连体/多小数点 ----------
        if (CORRUPT_SPLIT.matcher(text).find()) {
            // e.g. "1.2.3" or "1.2-3"; find() only needs the frame to start this way, so any tail
            // after it is ignored.
            return Result.bad(Reason.CORRUPT_NUMBER_SPLIT);
        }

        // ---------- 2) 悬空小数点 ----------
        if (DANGLING_DOT.matcher(text).matches()) {
            // e.g. "12." or "-." with only blanks around.
            return Result.bad(Reason.BAD_NUMBER_NO_DIGIT);
        }

        // ---------- 3) 扫描数字部分 ----------
        final int n = text.length();
        int c = skipBlanks(text, 0);
        // Skips one leading sign so the digit counts below exclude it.
        if (c < n && (text.charAt(c) == '+' || text.charAt(c) == '-')) c++;

        int intD = 0;
        while (c < n && isDigit(text.charAt(c))) { c++; intD++; }

        final boolean hasDot;
        int fracD = 0;
        int numericEndByPattern;
        if (c < n && text.charAt(c) == '.') {
            hasDot = true;
            c++;
            while (c < n && isDigit(text.charAt(c))) { c++; fracD++; }
            numericEndByPattern = c;
        } else {
            hasDot = false;
            numericEndByPattern = c;
        }

        // Covers frames with no digits before a unit or letter, such as "kg" or "+G".
        if (intD == 0 && fracD == 0) return Result.bad(Reason.BAD_NUMBER_NO_DIGIT);

        // e.g. "1234567kg" has seven integer digits and is rejected as LENGTH even though its unit
        // is valid.
        if (intD > 6 || fracD > 6) return Result.bad(Reason.LENGTH);

        // ---------- 3b) 尾部逐字扫描：单位 / 状态 / 杂质 ----------
        int p = numericEndByPattern;
        boolean hasKg = false;
        p = skipBlanks(text, p);
        if (p < n) {
            char ch = text.charAt(p);
            // A k must be followed straight away by g or G; "0.5kx" and a trailing "0.5k" give
            // BAD_UNIT.
            if (ch == 'k' || ch == 'K') {
                if (p + 1 >= n || (text.charAt(p + 1) != 'g'
                        && text.charAt(p + 1) != 'G')) {
                    return Result.bad(Reason.BAD_UNIT);
                }
                p += 2;
                hasKg = true;
            } else if (ch == 'g') {
                // 单独 g 无 k = 非法单位
                return Result.bad(Reason.BAD_UNIT);
            } else if (isAsciiPunct(ch)) {
                return Result.bad(Reason.ASCII_PUNCT);
            } else if (!isAsciiLetter(ch)) {
                return Result.bad(Reason.TAIL_JUNK);
            }
            // 其他字母交给下面的状态词检查
            int w = skipBlanks(text, p);
            if (w < n && isAsciiLetter(text.charAt(w))) {
                int wordStart = w;
                p = w;
                while (p < n && isAsciiLetter(text.charAt(p))) p++;
                String word = text.substring(wordStart, p);
                // Only the exact words "G" and "N" pass: "0.5kgGN" gives BAD_STATE, while "0.5
                // abc" gives BAD_UNIT.
                if (!"G".equals(word) && !"N".equals(word)) {
                    // kg 之后是非法状态词，否则视为非法单位
                    return Result.bad(hasKg ? Reason.BAD_STATE : Reason.BAD_UNIT);
                }
            }
        }
        p = skipBlanks(text, p);
        // Anything left after the unit and state word is classified by its first character, e.g.
        // "0.5G N" gives TAIL_JUNK and "0.5G;" gives ASCII_PUNCT.
        if (p != n) {
            return Result.bad(isAsciiPunct(text.charAt(p)) ? Reason.ASCII_PUNCT : Reason.TAIL_JUNK);
        }
        // Fallback reason when the scan finds no more specific fault.
        return Result.bad(Reason.TAIL_JUNK);
    }

    // ---------------- helpers ----------------

    private static int skipBlanks(String s, int i) {
        // Only space and tab count as blanks, matching the blank set in the grammar.
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') { i++; continue; }
            break;
        }
        return i;
    }

    private static boolean isAsciiPunct(char c) {
        // Printable ASCII other than space, digits and letters.
        return c > 0x20 && c < 0x7F && !isDigit(c) && !isAsciiLetter(c);
    }

    private static boolean isAsciiLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    // =========================================================================

    /** 解析结果原因。*/
    public enum Reason {
        /**
         * ACCEPT is the reason carried by every accepted Result; each other value names a
         * rejection, and the ingestor counts rejections per value.
         */
        ACCEPT,
        EMPTY,
        NON_ASCII,
        CONTROL_CHAR,
        ASCII_PUNCT,
        BAD_NUMBER_NO_DIGIT,
        CORRUPT_NUMBER_SPLIT,
        LENGTH,
        BAD_UNIT,
        BAD_STATE,
        TAIL_JUNK,
        RANGE
    }

    public static final class Result {
        public final boolean accepted;
        public final Reason reason;
        /** accepted 时：数字部分原文 (例如 ".5" "+12.050")；其余 null。*/
        public final String numericText;
        /** accepted 时：解析得到的数值；非法时为 0。*/
        public final double value;

        private Result(boolean a, Reason r, String t, double v) {
            this.accepted = a; this.reason = r; this.numericText = t; this.value = v;
        }
        /**
         * The only way to build an accepted Result.
         */
        static Result ok(String numericText, double value) {
            return new Result(true, Reason.ACCEPT, numericText, value);
        }
        /**
         * Rejected Results always have null text and value 0.
         */
        static Result bad(Reason r) {
            return new Result(false, r, null, 0.0);
        }

        @Override public String toString() {
            return accepted ? "ACCEPT(" + numericText + ")" : reason.name();
        }
    }

}
