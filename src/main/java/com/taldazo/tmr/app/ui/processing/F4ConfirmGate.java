/*
 * Holds readings that rise above baseWeight as a candidate before they are accepted. feed is
 * called once per frame with the current time and a frame sequence number. It tracks a single
 * candidate, counts later frames that stay within candTol of it, and returns a RESULT_* code. On
 * RESULT_CONFIRMED the caller reads acceptedValue; on a discard or an abandon it reads
 * lastDiscardedCandidate. reset leaves lastFrameSeq unchanged.
 */
package com.taldazo.tmr.app.ui.processing;

/**
 * F4 候选确认队列（从配料页拆出，纯状态机，无 Android 依赖）。
 *
 * 读数高出基准时不立即当真值，先入队确认：稳定则采纳，突刺则丢弃，继续抬高则刷新候选。
 * 采纳值经 {@code acceptedValue} 交回调用方。
 */
final class F4ConfirmGate {

    /** {@link #feed} 返回结果。 */
    static final int RESULT_NONE = 0;        // 无动作
    static final int RESULT_CANDIDATE = 1;   // 新候选入队
    static final int RESULT_ELEVATED = 2;    // 候选继续抬高(刷新候选/计数)
    static final int RESULT_AWAITING = 3;    // 等待确认
    static final int RESULT_CONFIRMED = 4;   // 确认 → 采纳
    static final int RESULT_DISCARDED = 5;   // 突刺丢弃
    static final int RESULT_ABANDONED = 6;   // 已入队候选在信号消失时放弃

    // ── 确认队列子状态 ──
    private double f4ConfirmCandidate = 0;
    private int f4ConfirmCount = 0;
    /** 当前候选的入队时刻(ms)。 */
    private long f4CandidateSinceMs = 0;
    /** 上次帧 seq，同帧重复调用不计数。 */
    private long lastFrameSeq = -1;

    // ── 裁决结果子状态(调用方按 result 读取) ──
    /** 采纳值(RESULT_CONFIRMED 时有效)。 */
    double acceptedValue = 0;
    /** RESULT_DISCARDED / RESULT_ABANDONED 时被放弃的候选。 */
    double lastDiscardedCandidate = 0;
    /** 当前候选(入队/抬高时写入，终态时清零)。 */
    double candidate = 0;

    /**
     * 推进确认队列。
     *
     * - 读数未高出基准：已有候选 → RESULT_ABANDONED，否则 RESULT_NONE。
     * - 高出量在容差内：清空队列，RESULT_NONE。
     * - 无候选：入队，RESULT_CANDIDATE。
     * - 高出候选超过容差：刷新候选，RESULT_ELEVATED。
     * - forceConfirm：直接采纳当前读数。
     * - 候选超时且读数未明显回落：采纳候选。
     * - 与候选在容差内：非重复帧累计，满 F4_CONFIRM_FRAMES 帧采纳，否则 RESULT_AWAITING。
     * - 其他：丢弃候选，RESULT_DISCARDED。
     */
    int feed(double projectedQty, double baseWeight, double cycWeightVariation,
             boolean forceConfirm, long nowMs, long frameSeq) {
        // rise is measured from the caller's baseWeight on every call, not from the candidate.
        double rise = projectedQty - baseWeight;
        // 同帧多次调用不计数
        boolean isDuplicateSeq = (frameSeq == lastFrameSeq);
        if (!isDuplicateSeq) {
            lastFrameSeq = frameSeq;
        }
        // A candidate is taken to exist only when f4ConfirmCandidate > 0.
        if (rise <= 0) {
            if (f4ConfirmCandidate > 0) {
                lastDiscardedCandidate = f4ConfirmCandidate;
                f4ConfirmCandidate = 0; f4ConfirmCount = 0; f4CandidateSinceMs = 0; candidate = 0;
                return RESULT_ABANDONED;
            }
            return RESULT_NONE;
        }
        // A small rise within max(cycWeightVariation, 2) is treated as noise. It clears any
        // candidate without reporting it as abandoned.
        if (rise <= Math.max(cycWeightVariation, 2.0)) {
            f4ConfirmCandidate = 0; f4ConfirmCount = 0; f4CandidateSinceMs = 0; candidate = 0;
            return RESULT_NONE;
        }
        if (f4ConfirmCandidate <= 0) {
            // 首次入队
            f4ConfirmCandidate = projectedQty;
            f4ConfirmCount = 0;
            f4CandidateSinceMs = nowMs;
            candidate = projectedQty;
            return RESULT_CANDIDATE;
        }
        // Example: a cycWeightVariation of 20 gives a tolerance of 5, and 4 gives 2.
        double candTol = Math.max(cycWeightVariation / 4.0, 2.0);
        // Example: candidate 100, tolerance 5 and a reading of 106 make 106 the new candidate, and
        // both the count and the timer restart.
        if (projectedQty > f4ConfirmCandidate + candTol) {
            f4ConfirmCandidate = projectedQty;
            f4ConfirmCount = 0;
            f4CandidateSinceMs = nowMs;
            candidate = projectedQty;
            return RESULT_ELEVATED;
        }
        // Checked after elevation, so a higher reading first becomes the candidate. forceConfirm
        // accepts the current reading, not the stored candidate.
        if (forceConfirm && projectedQty > 0) {
            acceptedValue = projectedQty;
            lastDiscardedCandidate = 0;
            candidate = 0;
            f4ConfirmCandidate = 0; f4ConfirmCount = 0; f4CandidateSinceMs = 0;
            return RESULT_CONFIRMED;
        }
        // 候选等待超时且读数未明显回落 → 采纳候选
        if (nowMs - f4CandidateSinceMs >= F4_CONFIRM_TIMEOUT_MS && projectedQty >= f4ConfirmCandidate - candTol) {
            acceptedValue = f4ConfirmCandidate;
            lastDiscardedCandidate = 0;
            candidate = 0;
            f4ConfirmCandidate = 0; f4ConfirmCount = 0; f4CandidateSinceMs = 0;
            return RESULT_CONFIRMED;
        }
        // The first frame only creates the candidate with a count of 0. Two further distinct
        // matching frames are needed, so confirmation comes on the third distinct frame.
        if (Math.abs(projectedQty - f4ConfirmCandidate) <= candTol) {
            if (isDuplicateSeq) {
                return RESULT_AWAITING;
            }
            f4ConfirmCount++;
            if (f4ConfirmCount >= F4_CONFIRM_FRAMES) {
                acceptedValue = f4ConfirmCandidate;
                lastDiscardedCandidate = 0;
                candidate = 0;
                f4ConfirmCandidate = 0; f4ConfirmCount = 0; f4CandidateSinceMs = 0;
                return RESULT_CONFIRMED;
            }
            return RESULT_AWAITING;
        }
        // Reaching here means the reading is more than candTol below the candidate yet still
        // clearly above the base, so the candidate is dropped as a spike.
        lastDiscardedCandidate = f4ConfirmCandidate;
        candidate = 0;
        f4ConfirmCandidate = 0; f4ConfirmCount = 0; f4CandidateSinceMs = 0;
        return RESULT_DISCARDED;
    }

    /** 复位确认队列与裁决结果。 */
    void reset() {
        f4ConfirmCandidate = 0;
        f4ConfirmCount = 0;
        f4CandidateSinceMs = 0;
        candidate = 0;
        acceptedValue = 0;
        lastDiscardedCandidate = 0;
    }

    /** 候选稳定确认所需帧数。 */
    static final int F4_CONFIRM_FRAMES = 2;
    /** 候选等待超时(ms)。 */
    static final long F4_CONFIRM_TIMEOUT_MS = 5000;
}
