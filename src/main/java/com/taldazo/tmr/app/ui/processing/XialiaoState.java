/*
 * Holds the mutable fields of one unloading session for its caller, plus a small window of
 * near-peak readings. feedPeakWeight collects readings close to the highest one seen, and
 * consumeClusteredPeak hands them to WeightClusterUtil and then empties the window.
 */
package com.taldazo.tmr.app.ui.processing;

import com.taldazo.tmr.app.core.utils.WeightClusterUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 作用：下料状态的字段集合——
 *   peak / startAnchored / zeroRecorded / completed / appendBlocked / sessionStartMs
 *   started / waitingDisplay / stableCount / lastReading / peakWeights / peakWindowMax
 */
final class XialiaoState {
    double peak = 0;
    boolean startAnchored = false;
    boolean zeroRecorded = false;
    boolean completed = false;
    boolean appendBlocked = false;
    long sessionStartMs = 0;
    boolean started = false;
    boolean waitingDisplay = false;
    int stableCount = 0;
    double lastReading = 0;
    final List<Double> peakWeights = new ArrayList<>();
    double peakWindowMax = 0;

    /** 全量重置 */
    void resetAll() {
        peak = 0;
        startAnchored = false; zeroRecorded = false; completed = false; appendBlocked = false;
        sessionStartMs = 0;
        started = false; waitingDisplay = false; stableCount = 0; lastReading = 0;
        peakWeights.clear(); peakWindowMax = 0;
    }

    /**
     * 喂一次峰值窗口读数。
     * 窗口为空或新值不低于 peakWindowMax - tolerance 时加入窗口；超出容量时移除最早的读数。
     *
     * @param win 窗口容量（最多保留的读数个数）
     */
    void feedPeakWeight(double current, double tolerance, int win) {
        // For peakWindowMax 100 and tolerance 2, 98.5 is added and 97 is ignored; 105 is added and
        // raises the max.
        if (peakWeights.isEmpty() || current >= peakWindowMax - tolerance) {
            peakWeights.add(current);
            peakWindowMax = Math.max(peakWindowMax, current);
            // peakWindowMax is not lowered when the oldest reading is removed, so it can exceed
            // every reading left in the window.
            if (peakWeights.size() > win) peakWeights.remove(0);
        }
    }

    /** 取窗口的聚类中位数并清窗 */
    double consumeClusteredPeak(double clusterWin) {
        double median = WeightClusterUtil.clusterMedian(peakWeights, clusterWin);
        // Clearing sets the max to 0 and empties the list, so the next reading is accepted
        // whatever its value.
        peakWeights.clear(); peakWindowMax = 0;
        return median;
    }

    /** 重置峰值窗口与稳定计数，不影响 startAnchored/sessionStartMs 等会话状态 */
    void resetPeakState() {
        peakWeights.clear(); peakWindowMax = 0;
        stableCount = 0; lastReading = 0;
    }
}
