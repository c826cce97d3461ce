/*
 * Decides when feeding moves on to the next stage, and whether a running countdown is cancelled,
 * from kg readings the caller passes in. It keeps two baselines. The physical track compares
 * physCum with f93PhysRef, and the account track compares phys with f93AcctBase. A rise on either
 * track that reaches total − max(margin, 1) counts as reached. The caller sets the references with
 * establishReference or establishFirstReadReference and calls markCountdownStart when a countdown
 * begins. It then checks each frame with shouldStartCountdown, shouldAutoSwitch or
 * evaluateCountdown, which returns only CONTINUE or CANCEL. resetSessionReference does not touch
 * countdownStartWeight or the cancel counter.
 */
package com.taldazo.tmr.app.ui.processing;

/**
 * 上料跳档 / 倒计时启停决策门（从配料页拆出，无 Android 依赖）。
 *
 * 入参一律为 double（kg），本类不读 System.currentTimeMillis()。
 * 双轨参考 f93PhysRef / f93AcctBase 由本类持有。
 */
final class AutoFeedSwitchGate {

    /**
     * 上料倒计时的三态动作。
     */
    enum CountdownAction { CONTINUE, RESET, CANCEL }

    // ── 子状态 ──
    double f93PhysRef = 0;
    double f93AcctBase = 0;
    boolean f93TareObscured = false;
    double currentFeedTargetCumulative = 0;
    double cumulativeActualInvested = 0;
    double currentFeedWwcs = 0;
    double countdownStartWeight = 0;
    int Jumpamount = 20;

    /** 连续满足退回条件的帧数达到此值才真正取消倒计时。 */
    private static final int COUNTDOWN_CANCEL_SUSTAIN_TICKS = 2;

    /**
     * 取消持有计数：连续满足退回条件才取消；中间任一帧不满足即清零。
     */
    private int countdownCancelSustain = 0;

    /**
     * 上料倒计时裁决：自倒计时起点回落超过容差、物理轨实涨已退回低位且双轨均未达标，
     * 连续满足 {@link #COUNTDOWN_CANCEL_SUSTAIN_TICKS} 帧时返回 CANCEL，否则 CONTINUE。
     */
    CountdownAction evaluateCountdown(double phys, double physCum, double previousWeight,
                                      double total, double margin, double weightVariation) {
        // fall is positive when physCum has dropped below the weight recorded by
        // markCountdownStart.
        double fall = countdownStartWeight - physCum;
        // The tolerance never goes below 2 kg; for example, a weightVariation of 1 gives 2.
        double fallTol = Math.max(weightVariation, 2.0);
        // A reference of 0 or less means none is set, so the raw physCum is used as the rise.
        double physRise = (f93PhysRef > 0) ? (physCum - f93PhysRef) : physCum;
        // Example: total 100, margin 5 and weightVariation 3 give max(6, 95 × 0.2) = 19, so a rise
        // of 19 kg or less counts as low.
        boolean riseLow = physRise <= Math.max(weightVariation * 2.0, (total - Math.max(margin, 1)) * 0.2);
        boolean reached = dualTrackReached(phys, total, margin, physCum, f93PhysRef, f93AcctBase);
        // At the first qualifying frame the counter becomes 1 and CONTINUE is returned. At the
        // second consecutive frame it returns CANCEL and zeroes the counter, so another cancel
        // needs two fresh frames.
        if (fall > fallTol && riseLow && !reached) {
            if (++countdownCancelSustain >= COUNTDOWN_CANCEL_SUSTAIN_TICKS) {
                countdownCancelSustain = 0;
                return CountdownAction.CANCEL;
            }
        } else {
            // Any frame that fails one condition breaks the streak.
            countdownCancelSustain = 0;
        }
        return CountdownAction.CONTINUE;
    }

    /**
     * 双轨达标判定（物理轨 / 账面轨任一实涨达到 {@code total - max(margin, 1)}）。
     *
     * @param total  该段目标量
     * @param margin 跨档提前量
     */
    private boolean dualTrackReached(double phys, double total, double margin,
                                     double physCum, double f93PhysRef, double f93AcctBase) {
        // With margin 0 the floor of 1 still applies; for example, total 50 needs a rise of 49.
        double threshold = total - Math.max(margin, 1);
        double physRise = (f93PhysRef > 0) ? (physCum - f93PhysRef) : physCum;
        if (physRise >= threshold) return true;
        // The account track uses the same rule as the physical track, so reaching the threshold on
        // either track is enough.
        double acctRise = (f93AcctBase > 0) ? (phys - f93AcctBase) : phys;
        if (acctRise >= threshold) return true;
        return false;
    }

    /**
     * 上料自动跳档条件。仅当双轨实涨（物理轨 / 账面轨）达到 {@code total - margin} 才切档，
     * {@code max(margin, 1)} 保证 margin=0 时仍需实涨 ≥1 kg。
     */
    boolean shouldAutoSwitch(double phys, double total, double margin,
                             double f93PhysRef, double f93AcctBase, double physCum) {
        // Uses the references passed by the caller, not the stored fields of the same names.
        return dualTrackReached(phys, total, margin, physCum, f93PhysRef, f93AcctBase);
    }

    /**
     * 投放是否过半。
     * phys     账面读数
     * physCum  物理读数
     * totalAch 目标量；<=0 时视为过半
     */
    boolean investedOverHalf(double phys, double physCum, double totalAch) {
        // A target of zero or less is treated as over half, so a stage without a target does not
        // block the countdown.
        if (totalAch <= 0) return true;
        // Takes the larger rise of the two tracks. Example: totalAch 40 with rises of 15 and 22
        // gives 22 > 20, which is true.
        double acctInv = Math.max((f93PhysRef > 0 ? physCum - f93PhysRef : physCum),
                                  (f93AcctBase > 0 ? phys - f93AcctBase : phys));
        return acctInv > totalAch * 0.5;
    }

    /**
     * 倒计时启动条件：物理读数为正、投放过半且双轨达 total − margin。
     */
    boolean shouldStartCountdown(double phys, double weight, double total,
                                 double margin, double targetCumulative, double physCum) {
        // A non-positive physical reading never starts a countdown, whatever the account track
        // shows.
        if (physCum <= 0) return false;
        if (!investedOverHalf(phys, physCum, total)) return false;
        return dualTrackReached(phys, total, margin, physCum, f93PhysRef, f93AcctBase);
    }

    /**
     * 清零会话参考与本段累计。
     */
    void resetSessionReference() {
        f93PhysRef = 0;
        f93AcctBase = 0;
        // 风斗遮挡状态随参考一并清零，避免跨会话残留
        f93TareObscured = false;
        cumulativeActualInvested = 0;
        currentFeedTargetCumulative = 0;
        currentFeedWwcs = 0;
    }

    /**
     * 标记本会话风斗遮挡，不重置参考。
     */
    void markTareObscured() {
        f93TareObscured = true;
    }

    /**
     * 固化双轨参考。
     */
    void establishReference(double phys, double acctReading) {
        f93PhysRef = phys;
        f93AcctBase = acctReading;
    }

    /**
     * 以首次有效读数固化会话参考。
     */
    void establishFirstReadReference(double weight, double acctReading) {
        f93PhysRef = weight;
        f93AcctBase = acctReading;
    }

    /**
     * 计算本段目标累计（本段起点 + wwcs）。
     */
    void updateTargetCumulative(double totalActualInvestedCumulative, double wwcs) {
        // Example: 120 already invested plus a wwcs of 30 gives a stage target of 150.
        cumulativeActualInvested = totalActualInvestedCumulative;
        currentFeedWwcs = wwcs;
        currentFeedTargetCumulative = totalActualInvestedCumulative + wwcs;
    }

    double getCurrentFeedTargetCumulative() {
        return currentFeedTargetCumulative;
    }

    /**
     * Zeroing the cancel counter stops a streak from an earlier countdown from carrying over.
     */
    void markCountdownStart(double countdownWeight) {
        countdownStartWeight = countdownWeight;
        countdownCancelSustain = 0;
    }

    boolean shouldSwitchNow(int countdownSeconds, int countdownTotalSeconds) {
        // Switches once the elapsed seconds reach the total; a total of 0 switches at once.
        return countdownSeconds >= countdownTotalSeconds;
    }
}
