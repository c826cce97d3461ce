/*
 * Confirms or dismisses a large weight drop within a window of limited time. bigDeltaOpen records
 * the baseline, the transition weight and the wall-clock start. Each later frame goes through
 * bigDeltaFeed, which returns a VERDICT_* code. The window stays open until the caller calls
 * bigDeltaReset, so a verdict does not close it.
 */
package com.taldazo.tmr.app.ui.processing;

/**
 * 重量大落差确认窗口（从配料页拆出，纯状态机，无 Android 依赖）。
 *
 * 大落差首帧经 {@code bigDeltaOpen} 开窗，后续帧经 {@code bigDeltaFeed} 送入，
 * 按 VERDICT_* 返回裁决（本类不做 UI 副作用，由调用方分发）。
 */
final class BigDeltaWindow {

    /** 裁决 verdict：0 待定 / 1 恢复 / 2 确认 / 3 R2 误降 / 4 超时。 */
    static final int VERDICT_PENDING = 0;
    static final int VERDICT_RECOVER = 1;
    static final int VERDICT_CONFIRM = 2;
    static final int VERDICT_R2_REJECT = 3;
    static final int VERDICT_TIMEOUT = 4;

    /** 确认窗口时长（ms）。 */
    static final long BIG_DELTA_WINDOW_MS = 3000;

    // ── 子状态 ──
    boolean bigDeltaConfirming = false;
    boolean bigDeltaOriginR2 = false;
    double bigDeltaTransitionWeight = 0;
    double bigDeltaBaseline = 0;
    int bigDeltaFallCount = 0;
    double bigDeltaLastFrame = 0;
    long bigDeltaSince = 0;

    /** 大落差开窗：记录起点基准与上次帧。 */
    void bigDeltaOpen(double weight, double baseline, boolean originR2) {
        bigDeltaConfirming = true;
        bigDeltaOriginR2 = originR2;
        bigDeltaTransitionWeight = weight;
        bigDeltaBaseline = baseline;
        bigDeltaFallCount = 0;
        bigDeltaLastFrame = weight;
        // The start time is the wall-clock time, so the 3000 ms timeout counts from the call to
        // bigDeltaOpen.
        bigDeltaSince = System.currentTimeMillis();
    }

    /** 关闭确认窗口。 */
    void bigDeltaReset() {
        bigDeltaConfirming = false;
        bigDeltaOriginR2 = false;
        bigDeltaTransitionWeight = 0;
        bigDeltaBaseline = 0;
        bigDeltaFallCount = 0;
        bigDeltaLastFrame = 0;
        bigDeltaSince = 0;
    }

    /**
     * 每帧与基准比：回到基准 → VERDICT_RECOVER；连续 confirmFrames 帧低于上一帧 →
     * VERDICT_CONFIRM（R2 起源时为 VERDICT_R2_REJECT）；回弹则计数清零；
     * 超过窗口时长仍未确认 → VERDICT_TIMEOUT。
     */
    int bigDeltaFeed(double weight, double weightVariation, int confirmFrames) {
        // Band around the baseline: a variation of 10 gives 5 kg, and a variation of 2 or less
        // gives 2 kg.
        double stable = Math.max(weightVariation / 2.0, 2.0);
        // Recovery is checked first, so a return to the baseline wins even after the window has
        // timed out.
        if (Math.abs(weight - bigDeltaBaseline) <= stable) return VERDICT_RECOVER;
        // Only a strictly lower reading counts as a fall; an equal or higher reading resets the
        // streak and becomes the new comparison point.
        if (weight < bigDeltaLastFrame) {
            bigDeltaFallCount++;
            bigDeltaLastFrame = weight;
            // Example with confirmFrames 3, opened at 90: readings of 85, 80 and 75 raise the
            // count to 1, 2 and 3, so the verdict comes at 75.
            if (bigDeltaFallCount >= confirmFrames) {
                return bigDeltaOriginR2 ? VERDICT_R2_REJECT : VERDICT_CONFIRM;
            }
        } else {
            bigDeltaFallCount = 0;
            bigDeltaLastFrame = weight;
        }
        // The timeout is checked only after the fall checks, so a frame that confirms returns
        // before time is considered.
        if (System.currentTimeMillis() - bigDeltaSince > BIG_DELTA_WINDOW_MS) return VERDICT_TIMEOUT;
        return VERDICT_PENDING;
    }
}
