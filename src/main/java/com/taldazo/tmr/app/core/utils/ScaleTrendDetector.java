/*
 * Classifies each weight reading against the previous one as rising, falling or flat, and raises
 * listener events for sustained moves. feed is the only method that advances detection: a rising
 * step extends the rise run and clears the fall run, and vice versa. It fires onContinuousRise or
 * onContinuousFall once per run when enough samples and a large enough total change accumulate,
 * and reports each change of Trend. Flat readings leave both runs intact. All state is plain
 * fields with no synchronization.
 */
package com.taldazo.tmr.app.core.utils;

/**
 * 重量趋势检测器。
 * <p>
 * 核心思路：
 * 1. 计算前后两次数据差 → 判断当前是涨还是跌还是平
 * 2. 连续 N 次涨 且 涨幅达到 X → 稳定上涨
 * 3. 连续 M 次跌 且 跌幅达到 Y → 稳定下跌
 */
public class ScaleTrendDetector {

    // ==================== 配置区 ====================

    // ---- 涨检测参数 ----
    /** 相邻两次涨超过此值视为"上升"信号 */
    private double riseThreshold = 5.0;
    /** 判定为稳定上涨需要连续涨的次数 */
    private int riseSamples = 10;
    /** 从第一次上升到判定时的总涨幅，需要达到才算有效上涨 */
    private double riseAmount = 100.0;

    // ---- 跌检测参数 ----
    /** 相邻两次跌超过此值视为"下降"信号 */
    private double fallThreshold = 5.0;
    /** 判定为稳定下跌需要连续跌的次数 */
    private int fallSamples = 10;
    /** 从第一次下降到判定时的总跌幅，需要达到才算有效下跌 */
    private double fallAmount = 100.0;

    // ---- 回调接口 ----
    public interface Listener {
        /** 趋势状态发生变化时触发（RISING/FALLING/STABLE 切换） */
        void onTrendChanged(Trend oldTrend, Trend newTrend);

        /** 连续 N 次上涨且涨幅达到 X */
        void onContinuousRise(double startWeight, double currentWeight, double riseAmount);

        /** 连续 M 次下跌且跌幅达到 Y */
        void onContinuousFall(double startWeight, double currentWeight, double fallAmount);

        /** 检测器被重置 */
        void onReset();
    }

    // ==================== 状态 ====================

    public enum Trend {
        UNKNOWN,    // 未知
        RISING,     // 上升
        FALLING,    // 下降
        STABLE      // 持平
    }

    /**
     * Optional: every callback site checks for null, so events are skipped when none is set.
     */
    private Listener listener;

    // 当前趋势
    private Trend trend = Trend.UNKNOWN;

    // 涨趋势状态
    private int riseCount = 0;           // 连续上升次数
    private double riseStartWeight = 0;  // 第一次变涨时的重量
    /**
     * Starts at 0 and returns to 0 on reset, so the first reading is compared with 0: a first feed
     * of 500 counts as a rise of 500 starting at weight 0.
     */
    private double prevWeight = 0;       // 上一次重量
    /**
     * Makes onContinuousRise fire once per run. Only a falling signal or reset clears it; flat
     * readings do not.
     */
    private boolean continuousRiseTriggered = false;

    // 跌趋势状态
    private int fallCount = 0;           // 连续下降次数
    private double fallStartWeight = 0;  // 第一次变跌时的重量
    private boolean continuousFallTriggered = false;

    // ==================== 构造 ====================

    public ScaleTrendDetector() {
    }

    public ScaleTrendDetector(Listener listener) {
        this.listener = listener;
    }

    // ==================== 配置方法 ====================

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setRiseThreshold(double threshold) {
        this.riseThreshold = threshold;
    }

    public void setRiseSamples(int samples) {
        // Clamped to at least 1, so a single rising sample can qualify.
        this.riseSamples = Math.max(1, samples);
    }

    public void setRiseAmount(double amount) {
        this.riseAmount = amount;
    }

    public void setFallThreshold(double threshold) {
        this.fallThreshold = threshold;
    }

    public void setFallSamples(int samples) {
        this.fallSamples = Math.max(1, samples);
    }

    public void setFallAmount(double amount) {
        this.fallAmount = amount;
    }

    // ==================== 核心计算 ====================

    /**
     * 传入一次重量数据，自动计算趋势和连续涨/跌状态。
     *
     * @param weightKg 当前重量
     * @return 当前趋势
     */
    public Trend feed(double weightKg) {
        // Signals use strict comparisons: with threshold 5, a step of exactly +5 or -5 is STABLE.
        double diff = weightKg - prevWeight;
        Trend newTrend;

        if (diff > riseThreshold) {
            // ---- 上升信号 ----
            newTrend = Trend.RISING;

            if (riseCount == 0) {
                // The start weight is the reading before the first rising step, so the total
                // includes that step.
                riseStartWeight = prevWeight;  // 第一次变涨，记录起始重量
            }
            riseCount++;

            // 重置跌趋势
            fallCount = 0;
            fallStartWeight = 0;
            continuousFallTriggered = false;

            // 检测"连续 N 次涨 且 涨幅达到 X"
            if (!continuousRiseTriggered && riseCount >= riseSamples) {
                double totalRise = weightKg - riseStartWeight;
                if (totalRise >= riseAmount) {
                    continuousRiseTriggered = true;
                    if (listener != null) {
                        listener.onContinuousRise(riseStartWeight, weightKg, totalRise);
                    }
                }
            }

        } else if (diff < -fallThreshold) {
            // ---- 下降信号 ----
            newTrend = Trend.FALLING;

            if (fallCount == 0) {
                fallStartWeight = prevWeight;  // 第一次变跌，记录起始重量
            }
            fallCount++;

            // 重置涨趋势
            riseCount = 0;
            riseStartWeight = 0;
            continuousRiseTriggered = false;

            // 检测"连续 M 次跌 且 跌幅达到 Y"
            if (!continuousFallTriggered && fallCount >= fallSamples) {
                double totalFall = fallStartWeight - weightKg;
                if (totalFall >= fallAmount) {
                    continuousFallTriggered = true;
                    if (listener != null) {
                        listener.onContinuousFall(fallStartWeight, weightKg, totalFall);
                    }
                }
            }

        } else {
            // ---- 持平信号 ----
            newTrend = Trend.STABLE;
            // 不重置涨/跌计数，持平区间不影响连续判定
        }

        // 触发趋势变化通知
        if (newTrend != trend) {
            // Fires only when the category differs from the last one, including the first reading
            // after construction or reset, which leaves UNKNOWN.
            Trend oldTrend = trend;
            trend = newTrend;
            if (listener != null) {
                listener.onTrendChanged(oldTrend, newTrend);
            }
        } else {
            trend = newTrend;
        }

        // Stored last, so the next call's diff and any start weight it records refer to this
        // reading.
        prevWeight = weightKg;
        return trend;
    }

    // ==================== 状态查询 ====================

    public Trend getTrend() { return trend; }
    public double getPrevWeight() { return prevWeight; }
    public double getRiseStartWeight() { return riseStartWeight; }
    public double getFallStartWeight() { return fallStartWeight; }
    public boolean isContinuousRise() { return continuousRiseTriggered; }
    public boolean isContinuousFall() { return continuousFallTriggered; }

    /** 重置检测器 */
    public void reset() {
        // Clears all run state and prevWeight but keeps the thresholds and listener. onReset fires
        // after clearing, and no onTrendChanged is sent even though trend returns to UNKNOWN.
        trend = Trend.UNKNOWN;
        riseCount = 0;
        riseStartWeight = 0;
        continuousRiseTriggered = false;
        fallCount = 0;
        fallStartWeight = 0;
        continuousFallTriggered = false;
        prevWeight = 0;
        if (listener != null) {
            listener.onReset();
        }
    }
}
