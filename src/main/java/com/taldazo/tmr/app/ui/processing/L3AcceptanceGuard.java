/*
 * Guards incoming readings in two ways. computeWeightSanityBound derives an upper bound from a
 * base, a hard cap and the time since the last acceptance. feedL3Reject rejects readings at or
 * above that bound unless one elevated level holds for L3_ELEVATION_ANCHOR_FRAMES frames, in which
 * case it anchors that level. feedGateBlocked anchors after GATE_STUCK_FRAMES consecutive frames
 * at or below a threshold. Both write anchoredLevel and stamp lastAcceptedWeightMs, and that time
 * stamp shapes the next bound.
 */
package com.taldazo.tmr.app.ui.processing;

/**
 * L3 超重裁决 + GATE 阻塞裁决（从配料页拆出，纯状态机，无 Android 依赖）。
 *
 * L3：读数不低于动态上限时，持续 K 帧处于同一高位则锚定为新水平，否则拒绝。
 * GATE：连续被阻塞的帧数达到上限且峰值低于阈值时锚定。
 */
final class L3AcceptanceGuard {

    /** L3 裁决结果。 */
    static final int L3_PASS = 0;               // 未触发 L3 裁决
    static final int L3_REJECTED = 1;           // 拒绝
    static final int L3_ELEVATION_ANCHORED = 2; // 持续 K 帧高位 → 锚定

    /** GATE 裁决结果。 */
    static final int GATE_CONTINUE = 0;     // 继续原裁决
    static final int GATE_ANCHORED = 1;     // 锚定

    /** 动态上限的下限(kg)。 */
    private static final double L3_MIN_BOUND_KG = 300.0;
    private static final double L3_MIN_GAP_SEC = 0.1;       // 最小间隔(秒)
    private static final double L3_TIME_RATE_KG_PER_S = 800.0; // 按间隔放宽的速率
    private static final double L3_TIME_BASE_KG = 200.0;    // 按间隔放宽的基值
    private static final double L3_SPIKE_GAP_SEC = 2.0;     // 短间隔阈值(秒)
    private static final double L3_UNKNOWN_GAP_SEC = 15.0;  // 无上次采纳时刻时的假定间隔(秒)

    // ── L3 确认子状态 ──
    private double l3SustainedLevel = 0;
    private int l3SustainedFrames = 0;
    /** 上次采纳时刻(ms)，0 表示未知。 */
    private long lastAcceptedWeightMs = 0;
    /** GATE 连续阻塞帧数与期间最大读数。 */
    private int gateBlockedRejects = 0;
    private double gateBlockedMaxReading = 0;

    /** 锚定的水平(L3_ELEVATION_ANCHORED / GATE_ANCHORED 时有效)。 */
    double anchoredLevel = 0;

    // ── 诊断用 ──
    double lastSanityBound = 0;
    int lastElevationFrames = 0;

    /**
     * 动态上限 = max(300, min(max(10×acceptedBase, 3×hardCap), 时间上限))；
     * 距上次采纳不足 2 秒时时间上限为 max(10×acceptedBase, 100)，否则随间隔线性放宽。
     */
    double computeWeightSanityBound(double acceptedBase, double hardCap) {
        // Example: base 20 and hardCap 50 give a formula bound of max(200, 150) = 200. A gap of 1
        // s gives a time bound of 200, and a gap of 5 s gives 4200. Either way min is 200, and the
        // 300 floor yields 300.
        double warmEstimate = acceptedBase * 10;
        double formulaBound = Math.max(warmEstimate, hardCap * 3);
        double gapSec = (lastAcceptedWeightMs > 0)
                ? (System.currentTimeMillis() - lastAcceptedWeightMs) / 1000.0
                : L3_UNKNOWN_GAP_SEC;
        // With no recorded acceptance the gap is taken as 15 s, giving a time bound of 12200 kg,
        // so the formula bound nearly always decides.
        double timeBound = (gapSec < L3_SPIKE_GAP_SEC) ? Math.max(warmEstimate, 100) : L3_TIME_RATE_KG_PER_S * Math.max(gapSec, L3_MIN_GAP_SEC) + L3_TIME_BASE_KG;
        return Math.max(L3_MIN_BOUND_KG, Math.min(formulaBound, timeBound));
    }

    /**
     * L3 裁决。displayWeight 低于动态上限或 stableWeight<=0 时返回 L3_PASS；
     * 否则持续 K 帧高于 stableWeight 的同一水平 → L3_ELEVATION_ANCHORED，其余 L3_REJECTED。
     */
    int feedL3Reject(double displayWeight, double effectiveReading, double stableWeight,
                     double weightVariation, double offeredWeightTarget) {
        // The bound uses weightVariation as the base and offeredWeightTarget as the hard cap.
        double sanityBound = computeWeightSanityBound(weightVariation, offeredWeightTarget);
        lastSanityBound = sanityBound;
        // A reading below the bound passes and leaves the streak state untouched.
        if (displayWeight < sanityBound) {
            return L3_PASS;
        }
        if (stableWeight <= 0) {
            return L3_PASS;
        }
        double tol = Math.max(weightVariation, 2.0);
        // A reading near the current level extends the streak. A reading back near stableWeight
        // clears it. Any other reading starts a new level at one frame.
        if (Math.abs(effectiveReading - l3SustainedLevel) <= tol) {
            l3SustainedFrames++;
        } else if (Math.abs(effectiveReading - stableWeight) <= tol) {
            l3SustainedLevel = 0;
            l3SustainedFrames = 0;
        } else {
            l3SustainedLevel = effectiveReading;
            l3SustainedFrames = 1;
        }
        // Example: stableWeight 400 and five frames near 900 anchor the level set by the first
        // frame of the streak. That level does not follow later readings.
        if (l3SustainedFrames >= L3_ELEVATION_ANCHOR_FRAMES && l3SustainedLevel > stableWeight) {
            anchoredLevel = l3SustainedLevel;
            lastElevationFrames = l3SustainedFrames;
            l3SustainedLevel = 0;
            l3SustainedFrames = 0;
            lastAcceptedWeightMs = System.currentTimeMillis();
            return L3_ELEVATION_ANCHORED;
        }
        return L3_REJECTED;
    }

    /**
     * GATE 阻塞裁决。
     *
     * @param effectiveReading 当前有效读数
     * @param idLoadThreshold  阈值；<=0 或读数超过阈值时计数清零
     */
    int feedGateBlocked(double effectiveReading, double idLoadThreshold) {
        // A threshold of 0 or less turns counting off.
        if (idLoadThreshold > 0 && effectiveReading <= idLoadThreshold) {
            gateBlockedRejects++;
            if (effectiveReading >= gateBlockedMaxReading) {
                gateBlockedMaxReading = effectiveReading;
            }
            // The maximum must stay strictly below the threshold, so a frame exactly at the
            // threshold stops anchoring for that streak. Example: threshold 50 and eight frames
            // between 30 and 40 anchor at the eighth reading, not at the maximum.
            if (gateBlockedRejects >= GATE_STUCK_FRAMES && gateBlockedMaxReading < idLoadThreshold) {
                anchoredLevel = effectiveReading;
                gateBlockedRejects = 0;
                gateBlockedMaxReading = 0;
                lastAcceptedWeightMs = System.currentTimeMillis();
                return GATE_ANCHORED;
            }
        } else {
            gateBlockedRejects = 0;
            gateBlockedMaxReading = 0;
        }
        return GATE_CONTINUE;
    }

    /** 记录采纳时刻。 */
    void markAccepted() {
        lastAcceptedWeightMs = System.currentTimeMillis();
    }

    /** 清除采纳时刻。 */
    void resetAccepted() {
        lastAcceptedWeightMs = 0;
    }

    /** 复位全部状态。 */
    void reset() {
        l3SustainedLevel = 0;
        l3SustainedFrames = 0;
        gateBlockedRejects = 0;
        gateBlockedMaxReading = 0;
        lastAcceptedWeightMs = 0;
        anchoredLevel = 0;
        lastSanityBound = 0;
        lastElevationFrames = 0;
    }

    /** L3 锚定所需的持续帧数。 */
    static final int L3_ELEVATION_ANCHOR_FRAMES = 5;

    /** GATE 锚定所需的连续阻塞帧数。 */
    static final int GATE_STUCK_FRAMES = 8;
}
