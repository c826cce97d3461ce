/*
 * Smooths the weight frames seen during a countdown. feedCountdownWeight keeps a sliding window of
 * recent readings. uiClusterDrivenWeight and isCountdownGenuineRise both use
 * WeightClusterUtil.clusterMedian over that window, with a width of max(weightVariation, 2). The
 * caller sets countdownBaselineWeight and lastCountdownResetMs.
 */
package com.taldazo.tmr.app.ui.processing;

import com.taldazo.tmr.app.core.utils.WeightClusterUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 上料跳档倒计时确认（从配料页拆出，纯状态，无 Android 依赖）。
 *
 * 多帧聚类确认 + 真实回涨识别 + 重置冷却。weightVariation 由调用方传入。
 */
final class CountdownConfirmGate {

    /** 确认队列（近 N 帧重量）。 */
    final List<Double> countdownWeights = new ArrayList<>();
    /** 倒计时基准重量，用于真实上涨判定。 */
    double countdownBaselineWeight = 0;
    /** 上次倒计时重置时刻。 */
    long lastCountdownResetMs = 0;

    /** 倒计时重置冷却时长(ms)。 */
    static final long COUNTDOWN_RESET_COOLDOWN_MS = 2000;

    /** 采样一帧重量进确认队列，维护近 N 帧窗口。 */
    void feedCountdownWeight(double weight, int clusterWindowN) {
        // Each call removes at most one oldest entry, so if clusterWindowN shrinks, the window
        // only shrinks one frame per call. A clusterWindowN of 0 or less keeps the list empty.
        countdownWeights.add(weight);
        if (countdownWeights.size() > clusterWindowN) countdownWeights.remove(0);
    }

    /**
     * 驱动 UI 的倒计时重量：聚簇中位数（滤传感噪音）。
     * 队列为空或聚簇结果<=0 时回退 instantWeight。
     */
    double uiClusterDrivenWeight(double weightVariation, double instantWeight) {
        if (countdownWeights.isEmpty()) return instantWeight;
        double w0 = Math.max(weightVariation, 2.0);
        double positiveMedian = WeightClusterUtil.clusterMedian(countdownWeights, w0);
        // A median of 0 or less is treated as no usable cluster.
        if (positiveMedian > 0) return positiveMedian;
        return instantWeight;
    }

    /**
     * 真实上涨判定：聚簇中位数 − 基准 >= max(countdownRiseKg, W) 视为上涨。
     * 样本少于 3 帧或聚簇结果<=0 返回 false。
     */
    boolean isCountdownGenuineRise(int clusterWindowN, double weightVariation, double countdownRiseKg) {
        // Fewer than three samples are too few to judge a rise.
        if (countdownWeights.isEmpty() || countdownWeights.size() < 3) return false;
        double w0 = Math.max(weightVariation, 2.0);
        double clusterMedian = WeightClusterUtil.clusterMedian(countdownWeights, w0);
        if (clusterMedian <= 0) return false;
        // Example: countdownRiseKg 5 with a variation of 3 gives a threshold of 5, so a baseline
        // of 100 and a median of 105 counts as a rise.
        double riseThreshold = Math.max(countdownRiseKg, w0);
        return clusterMedian - countdownBaselineWeight >= riseThreshold;
    }
}
