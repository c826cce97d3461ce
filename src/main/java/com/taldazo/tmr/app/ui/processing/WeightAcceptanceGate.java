/*
 * Filters incoming scale readings in two independent steps. checkDedupe drops a repeated weight
 * text seen within five seconds, and feedCluster smooths small loads by reporting the median of
 * recent readings. The two steps keep separate state, which is cleared separately or together
 * through reset.
 */
package com.taldazo.tmr.app.ui.processing;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * 作用：重量接收门槛（去重 + 小待投量聚类滤波）
 *   1. checkDedupe：5 秒内相同重量文本视为重复
 *   2. feedCluster：满足小待投量条件时，取最近最多 5 个读数的中位数
 */
final class WeightAcceptanceGate {

    private static final String TAG = "WeightAcceptanceGate";

    /** 相同重量文本的去重时间窗 */
    private static final long WEIGHT_DEDUP_MS = 5000L;

    /** 聚类窗口最多保留的读数个数 */
    private static final int SMALL_SPSL_CLUSTER_SIZE = 5;

    /** 返回 true 表示命中去重（需要丢弃）；false 表示新重量，已记录文本与时间戳 */
    boolean checkDedupe(String weightStr, long nowMs) {
        // weightStr must not be null. A hit does not refresh the timestamp, so "12.5" first seen
        // at 1000 ms is dropped again at 5999 ms but accepted at 6000 ms.
        if (weightStr.equals(lastProcessedWeightStr) && (nowMs - lastProcessedWeightTime) < WEIGHT_DEDUP_MS) {
            return true;
        }
        lastProcessedWeightStr = weightStr;
        lastProcessedWeightTime = nowMs;
        return false;
    }

    private String lastProcessedWeightStr = null;
    private long lastProcessedWeightTime = 0L;

    /**
     * 喂一个新读数，返回应该上报的值。
     *   - 0 < spsl ≤ recipebasic、两个标志均为 false 且状态为"上料"时入窗；窗口内至少 3 个读数时返回中位数。
     *   - 其他情况返回原始值。
     */
    double feedCluster(double current, double spsl, double recipebasic, boolean isNextStatus, boolean isBaseline, String feedStatus) {
        if (spsl > 0 && spsl <= recipebasic && !isNextStatus && !isBaseline && "上料".equals(feedStatus)) {
            smallSpslReadings.addLast(current);
            while (smallSpslReadings.size() > SMALL_SPSL_CLUSTER_SIZE) smallSpslReadings.removeFirst();
            // With fewer than three readings the raw value is returned, but the reading is still
            // stored. Readings that fail the condition leave the window untouched.
            if (smallSpslReadings.size() >= 3) {
                List<Double> sorted = new ArrayList<>(smallSpslReadings);
                Collections.sort(sorted);
                // Index size/2 picks the upper middle for an even count: [1,2,3,4] gives 3, and
                // [10,11,50,12,13] gives 12.
                double median = sorted.get(sorted.size() / 2);
                Log.i(TAG, "小待投量聚类滤波: spsl=" + spsl + " 原始=" + current + " 中位数=" + median + " 窗口=" + smallSpslReadings);
                return median;
            }
        }
        return current;
    }

    /** 清空聚类窗口 */
    void clearCluster() { smallSpslReadings.clear(); }

    /** 清空去重记录 */
    void clearDedup() { lastProcessedWeightStr = null; lastProcessedWeightTime = 0L; }

    /** 全量重置 */
    void reset() {
        clearCluster();
        clearDedup();
    }

    private final Deque<Double> smallSpslReadings = new ArrayDeque<>();
}
