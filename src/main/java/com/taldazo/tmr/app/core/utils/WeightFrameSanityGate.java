/*
 * Screens a stream of numeric text frames, one per feed call, and decides whether each becomes the
 * new baseline reading, is rejected, or is held back. Each frame's digit count, with signs and
 * point removed, is compared with the last accepted one. A frame whose count or value jumps by
 * about a power of ten opens a pending window. Only after confirmFrames same-length frames inside
 * one second whose spread stays in a tolerance band does their median replace the baseline. State
 * persists across calls, so one instance serves one stream and reset() starts it over.
 */
package com.taldazo.tmr.app.core.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WeightFrameSanityGate {

    /**
     * Outcome of one feed call: value is the new reading on ACCEPT or CONFIRM and otherwise the
     * last accepted one; prevLen is the baseline digit count after the call, curLen this frame's
     * count (-1 for null input), and text is null on REJECT and PENDING.
     */
    public static final class Result {

        public static final int ACCEPT  = 0;
        public static final int REJECT  = 1;
        public static final int PENDING = 2;
        public static final int CONFIRM = 3;

        public final int state;
        public final double value;
        public final int prevLen;
        public final int curLen;
        public final String text;

        Result(int state, double value, int prevLen, int curLen) {
            this(state, value, prevLen, curLen, null);
        }

        Result(int state, double value, int prevLen, int curLen, String text) {
            this.state = state;
            this.value = value;
            this.prevLen = prevLen;
            this.curLen = curLen;
            this.text = text;
        }
    }

    /**
     * Counted after '.', '+' and '-' are removed, so "-12.5" counts 3 digits.
     */
    private static final int    MIN_LEN = 1;
    private static final int    MAX_LEN = 9;
    /**
     * The band is 10% of the window's first value but never below 2.0, so 150 allows a spread of
     * 15 and 8 allows 2.0.
     */
    private static final double BAND_RATIO  = 0.10;
    private static final double MIN_BAND    = 2.0;
    /**
     * Timed from the frame that opened the window, not the latest one, so a window expires 1000 ms
     * after startPending however many frames arrive.
     */
    private static final long   WINDOW_MS   = 1000;

    private static final int DEFAULT_CONFIRM_FRAMES = 2;

    private final int confirmFrames;

    /**
     * A length of -1 means nothing is accepted yet, and the next parsable frame is taken as is.
     */
    private int    prevLen   = -1;
    private double prevValue = 0.0;
    private String prevDigits = null;

    private boolean pending = false;
    private long   pendingSinceMs = 0;
    private int    pendingLen = 0;

    private double pendingFirst = 0.0;
    private final List<Double> pendingValues = new ArrayList<>();

    public WeightFrameSanityGate() { this(DEFAULT_CONFIRM_FRAMES); }

    public WeightFrameSanityGate(int confirmFrames) {
        // Values below 2 become 2, so a jump is never confirmed by the frame that opened it alone.
        this.confirmFrames = Math.max(2, confirmFrames);
    }

    public Result feed(String text, long nowMs) {
        if (text == null) return new Result(Result.REJECT, prevValue, prevLen, -1);

        // Length is judged on this stripped copy while the value is parsed from the original text,
        // so "12.50" counts 4 digits and parses to 12.5.
        String digits = text.replaceAll("[.+-]", "");
        int curLen = digits.length();
        if (curLen < MIN_LEN || curLen > MAX_LEN) {
            return new Result(Result.REJECT, prevValue, prevLen, curLen);
        }

        double curValue;
        try {
            curValue = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return new Result(Result.REJECT, prevValue, prevLen, curLen);
        }

        // 协议重复帧：偶数长度且后半==前半 → 取前半当新值，并作为新基准录入
        if (prevDigits != null
                && curLen % 2 == 0
                && digits.equals(prevDigits + prevDigits)) {
            // This is only reached when the whole text parses, for example prev "125" then
            // "125125" accepts 125. prevDigits holds no sign or point, so the value is taken from
            // the last accepted reading.
            // The text is that value with two decimals, as for a confirmed reading.
            String stripped = digits.substring(0, curLen / 2);
            prevLen = stripped.length();
            prevDigits = stripped;
            resetPending();
            return new Result(Result.ACCEPT, prevValue, prevLen, curLen,
                    String.format("%.2f", prevValue));
        }

        // Expiry runs before the pending branch, so a late frame is judged against the baseline
        // instead of joining a stale window.
        if (pending && (nowMs - pendingSinceMs) > WINDOW_MS) {
            resetPending();
        }

        if (pending) {
            if (curLen == pendingLen) {
                pendingValues.add(curValue);
                if (pendingValues.size() >= confirmFrames) {
                    // With confirmFrames 2, a window opened at 150 followed by 158 has spread 8,
                    // within 15, and confirms the median 154; 170 instead gives spread 20 and
                    // restarts the window at 170.
                    if (withinBand()) {
                        double confirmed = medianOf(pendingValues);
                        prevLen = pendingLen;
                        prevValue = confirmed;
                        prevDigits = digits;
                        resetPending();
                        return new Result(Result.CONFIRM, confirmed, prevLen, curLen,
                                String.format("%.2f", confirmed));
                    } else {
                        resetPending();
                        startPending(curLen, curValue, nowMs);
                        return new Result(Result.PENDING, prevValue, prevLen, curLen);
                    }
                } else {
                    return new Result(Result.PENDING, prevValue, prevLen, curLen);
                }
            } else if (curLen == prevLen) {
                // 回到 prevLen，视为漏帧，丢弃 pending
                prevLen = curLen;
                // A return to the baseline length is accepted without any jump test against the
                // old value.
                prevValue = curValue;
                prevDigits = digits;
                resetPending();
                return new Result(Result.ACCEPT, curValue, prevLen, curLen, text);
            } else {
                resetPending();
                startPending(curLen, curValue, nowMs);
                return new Result(Result.PENDING, prevValue, prevLen, curLen);
            }
        }

        if (prevLen < 0) {
            prevLen = curLen;
            prevValue = curValue;
            prevDigits = digits;
            return new Result(Result.ACCEPT, curValue, prevLen, curLen, text);
        }

        // For example, baseline "12" then "150" grows one digit with ratio 12.5 ≥ 10 and goes
        // pending, while "9.5" then "12.0" has ratio about 1.26 and is accepted.
        int delta = curLen - prevLen;

        if (delta > 0) {
            // 探测 scale jump
            double scaleRatio = (curValue > 0 && prevValue > 0)
                    ? curValue / prevValue : Double.NaN;
            // If either value is non-positive, neither test holds and the longer frame is accepted
            // directly.
            boolean digitsGrewFar = (delta >= 2 && prevValue > 0);
            boolean scaleMatches = !Double.isNaN(scaleRatio) && scaleRatio >= Math.pow(10, delta);
            if (digitsGrewFar || scaleMatches) {
                startPending(curLen, curValue, nowMs);
                return new Result(Result.PENDING, prevValue, prevLen, curLen);
            }
            prevLen = curLen;
            prevValue = curValue;
            prevDigits = digits;
            return new Result(Result.ACCEPT, curValue, prevLen, curLen, text);
        }

        // Same length is accepted with no value check, so 120 to 999 passes.
        if (delta == 0) {
            prevLen = curLen;
            prevValue = curValue;
            prevDigits = digits;
            return new Result(Result.ACCEPT, curValue, prevLen, curLen, text);
        }

        // delta < 0；任一值非正时按无穷大比值处理
        double dropRatio = (prevValue > 0 && curValue > 0)
                ? prevValue / curValue : Double.POSITIVE_INFINITY;
        // Baseline 120 then 12 gives ratio 10 and goes pending; 120 then 98 has ratio 1.22 and a
        // drop of 22, not above 60, so it is accepted; a drop to 0 takes the infinite ratio and
        // goes pending.
        boolean scaleDrop = dropRatio >= Math.pow(10, -delta);
        boolean hugeDrop = prevValue > 0 && (prevValue - curValue) > prevValue * 0.5;
        if (scaleDrop || hugeDrop) {
            startPending(curLen, curValue, nowMs);
            return new Result(Result.PENDING, prevValue, prevLen, curLen);
        }
        prevLen = curLen;
        prevValue = curValue;
        prevDigits = digits;
        return new Result(Result.ACCEPT, curValue, prevLen, curLen, text);
    }

    public void reset() {
        prevLen = -1;
        prevValue = 0.0;
        prevDigits = null;
        resetPending();
    }

    /**
     * Replaces any open window; the first value counts toward confirmFrames and sets the band
     * tolerance.
     */
    private void startPending(int len, double firstValue, long nowMs) {
        pending = true;
        pendingLen = len;
        pendingFirst = firstValue;
        pendingValues.clear();
        pendingValues.add(firstValue);
        pendingSinceMs = nowMs;
    }

    private void resetPending() {
        pending = false;
        pendingLen = 0;
        pendingFirst = 0;
        pendingValues.clear();
        pendingSinceMs = 0;
    }

    private boolean withinBand() {
        double tol = Math.max(Math.abs(pendingFirst) * BAND_RATIO, MIN_BAND);
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double v : pendingValues) {
            if (v < min) min = v;
            if (v > max) max = v;
        }
        return (max - min) <= tol;
    }

    /**
     * Sorts a copy so pendingValues keeps arrival order; an even count averages the middle two, so
     * [150, 158] gives 154.
     */
    private static double medianOf(List<Double> values) {
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int n = sorted.size();
        if (n == 0) return 0.0;
        if (n % 2 == 1) return sorted.get(n / 2);
        return (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
    }
}
