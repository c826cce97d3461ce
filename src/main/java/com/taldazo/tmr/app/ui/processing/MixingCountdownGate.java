/*
 * Tracks a mixing countdown from the weight recorded at start and classifies each frame. A fall of
 * more than max(weightVariation, 2) below that start gives RESULT_TRANSITION_XIALIAO; otherwise
 * the countdown continues.
 */
package com.taldazo.tmr.app.ui.processing;

/**
 * 拌料倒计时门控（从配料页拆出，纯状态，无 Android 依赖）。
 */
final class MixingCountdownGate {

    /** 拌料倒计时门控裁决结果。 */
    static final int RESULT_NONE = 0;                    // 倒计时未激活
    static final int RESULT_TRANSITION_XIALIAO = 1;      // 重量明显下降 → 转下料
    static final int RESULT_MIXING_CONSUME = 2;          // 继续拌料倒计时

    // ── 子状态 ──
    boolean active = false;
    double startWeight = 0;

    /** 启动拌料倒计时，记录起始重量。 */
    void start(double currentWeight) {
        active = true;
        startWeight = currentWeight;
    }

    /** 停止拌料倒计时。 */
    void stop() {
        active = false;
        startWeight = 0;
    }

    /**
     * 未激活 → RESULT_NONE；起始重量 − 当前重量 > max(weightVariation, 2) →
     * RESULT_TRANSITION_XIALIAO；否则 RESULT_MIXING_CONSUME。
     */
    int classifyFrame(double currentWeight, double weightVariation) {
        if (!active) return RESULT_NONE;
        double stableMargin = Math.max(weightVariation, 2.0);
        // Despite its name, rise is the drop from the start; for example, a start of 500, a
        // variation of 3 and a current weight of 496 give 4 > 3, which means a transition.
        double rise = startWeight - currentWeight;
        // A start weight of 0 or less never triggers a transition.
        if (startWeight > 0 && rise > stableMargin) {
            return RESULT_TRANSITION_XIALIAO;
        }
        return RESULT_MIXING_CONSUME;
    }
}
