/*
 * Decides from a stream of scale readings whether they have settled or keep dropping, counting
 * consecutive close readings against consecutive large drops. Rises are measured against a window
 * peak. feed reads lastReading but never assigns it, so the value it compares is whatever the
 * caller last stored in that field; enterPending and reset set it back to 0.
 */
package com.taldazo.tmr.app.ui.processing;

/**
 * 作用：上料稳定判定状态机——根据连续读数判定"稳定"或"持续下跌"事件。
 */
final class ShangliaoStabilityGate {

    /** feed 的返回值：本次读数触发了什么判定事件 */
    static final int CONTINUE           = 0;
    static final int STABLE_TRIGGERED   = 1;
    static final int DECLINE_TRIGGERED  = 2;

    boolean pending = false;
    int stableCount = 0;
    double lastReading = 0;
    int declineCount = 0;
    double windowPeak = 0;

    /**
     * 进入待判定状态；declineCount 保持不变。
     */
    void enterPending() {
        pending = true;
        stableCount = 0;
        lastReading = 0;
        windowPeak = 0;
    }

    /**
     * 全量重置。
     */
    void reset() {
        pending = false;
        stableCount = 0;
        lastReading = 0;
        declineCount = 0;
        windowPeak = 0;
    }

    /**
     * 喂一个新读数，返回事件类型。
     * 相近读数累计到 requiredConsistency 次 → STABLE_TRIGGERED；
     * 相对 lastReading 大幅下跌累计到 requiredConsistency 次 → DECLINE_TRIGGERED。
     */
    int feed(double current, double baseThreshold, int requiredConsistency) {
        final int STABLE_CONFIRM_COUNT  = requiredConsistency;         // 稳定判定次数
        final int DECLINE_CONFIRM_COUNT  = requiredConsistency;         // 下跌判定次数
        // For baseThreshold 1.0, a drop must exceed 2.0 and the tolerance is 0.5. For 20, they are
        // 20 and 2.0.
        final double DECLINE_MAX_JUMP = Math.max(baseThreshold, 2.0);   // 视为大幅下跌的阈值
        final double HIGHER_TOLERANCE = Math.max(baseThreshold / 10.0, 0.5); // 高于窗口峰值的容忍量

        if (lastReading <= 0) {
            // 尚无上一读数：以当前值确立窗口峰值，计数重置
            windowPeak = current; stableCount = 0; declineCount = 0;
        } else if (current > windowPeak + HIGHER_TOLERANCE) {
            // 出现更高峰值：刷新窗口峰值，计数重置
            stableCount = 0; declineCount = 0; windowPeak = current;
        } else if (lastReading - current > DECLINE_MAX_JUMP) {
            // 相比上一读数大幅下跌：下跌计数 +1，稳定计数重置
            stableCount = 0;
            declineCount += 1;
            // Checked with >=, so once the count is reached, every further large drop returns
            // DECLINE_TRIGGERED until a reset or a higher peak.
            if (declineCount >= DECLINE_CONFIRM_COUNT) {
                return DECLINE_TRIGGERED;
            }
        } else {
            // 相近读数：稳定计数 +1，下跌计数重置
            stableCount += 1; declineCount = 0;
            // Checked with ==, so it fires once. With requiredConsistency 3, the third close
            // reading returns STABLE_TRIGGERED and the fourth returns CONTINUE.
            if (stableCount == STABLE_CONFIRM_COUNT) {
                return STABLE_TRIGGERED;
            }
        }
        return CONTINUE;
    }

}
