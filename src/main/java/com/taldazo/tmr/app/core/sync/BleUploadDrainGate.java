package com.taldazo.tmr.app.core.sync;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <h3>BLE 后台批量回传的单例互斥 + 多轮续传闸门</h3>
 *
 * <p>本类通过 <b>互斥闸 + 多轮上传 + 被拦时补提交一次</b> 来串行化批量回传：</p>
 *
 * <ul>
 *   <li>{@link #drain} 是入口 —— 调用方只要把
 *       {@link BatchUploader} / {@link Resubmit} 两个最小契约交进来即可；</li>
 *   <li>内部用 {@link AtomicBoolean} 的 CAS 做互斥，确保「同一时刻只允许一个
 *       drain 在跑」；</li>
 *   <li>被闸门挡住时<b>不丢弃</b>本次请求：记录「还要再来一次」再返回
 *       忙态，由前一个 drain 在退出前复查并重新提交；</li>
 *   <li>本类只做「互斥 + 续传 + 拉下一轮」三件事。</li>
 * </ul>
 *
 * <p>线程安全：闸门本身无锁（仅 {@link AtomicBoolean}），{@code uploader} / {@code rootResubmit}
 * 由调用方保证 thread-safe。</p>
 */
public final class BleUploadDrainGate {

    /** {@link BatchUploader#uploadOnce()} 的结果：本轮有进展，可继续下一轮。 */
    public static final int PROGRESS = 0;
    /** 没东西可发 / 已停下 → 跳出续传。 */
    public static final int STOP_NO_MORE = 1;
    /** 暂不可用，稍后重试；闸门忙时也返回该值。 */
    public static final int STOP_RETRY_LATER = 2;

    /** 单次 drain 的返回值（调用方可以拿到详细原因做日志）。 */
    public static final class Result {
        public final boolean acquired;
        public final int rounds;
        public final int drainedRecords;
        public final int outcome;
        Result(boolean acquired, int rounds, int drainedRecords, int outcome) {
            this.acquired = acquired;
            this.rounds = rounds;
            this.drainedRecords = drainedRecords;
            this.outcome = outcome;
        }
        public boolean isAcquired() { return acquired; }
        public int getRounds() { return rounds; }
        public int getDrainedRecords() { return drainedRecords; }
        public int getOutcome() { return outcome; }
    }

    /** 单轮上传的最小契约：上传一批待发数据，返回 {@link #PROGRESS} / {@link #STOP_NO_MORE} / {@link #STOP_RETRY_LATER}。 */
    public interface BatchUploader {
        int uploadOnce();
    }

    /** 需要再来一轮 drain 时的回调，避免请求被静默丢弃。 */
    public interface Resubmit {
        void submit(String reason);
    }

    private final int roundCap;
    private final int batchSize;
    private final AtomicBoolean uploading = new AtomicBoolean(false);
    private final AtomicBoolean recheck = new AtomicBoolean(false);

    public BleUploadDrainGate(int roundCap, int batchSize) {
        // roundCap is clamped to at least 1, so every acquired drain calls uploadOnce at least
        // once. A batchSize below 1 becomes 0, which keeps drainedRecords at 0.
        this.roundCap = roundCap > 0 ? roundCap : 1;
        this.batchSize = batchSize > 0 ? batchSize : 0;
    }

    /**
     * 连续多轮上传，直到无进展 / 达到轮次上限为止。
     *
     * @param uploader 单轮动作（必填）
     * @param rootResubmit 需要续传或复查时的重新提交回调（可空；空则不会调度）
     * @return 这次 drain 的实际结果
     */
    public Result drain(BatchUploader uploader, Resubmit rootResubmit) {
        // Only the caller that flips the flag from false to true runs. A rejected caller gets
        // acquired=false and depends on the running drain to resubmit on its behalf.
        if (!uploading.compareAndSet(false, true)) {
            // 已在跑 → 记一条 recheck 标记，前一个 drain 退出前要复查
            recheck.set(true);
            // 前一个 drain 可能已在复查之后退出：若闸门已空且标记仍在，由本调用补提交
            if (!uploading.get() && recheck.compareAndSet(true, false) && rootResubmit != null) {
                rootResubmit.submit("ble-recheck");
            }
            return new Result(false, 0, 0, STOP_RETRY_LATER);
        }
        int rounds = 0;
        int drained = 0;
        int lastOutcome = STOP_NO_MORE;
        try {
            for (int i = 0; i < roundCap; i++) {
                int outcome = uploader.uploadOnce();
                rounds++;
                lastOutcome = outcome;
                if (outcome != PROGRESS) break;
                // drainedRecords counts batchSize for each PROGRESS round, not the records
                // actually sent. With roundCap 5 and batchSize 20, three PROGRESS rounds and then
                // STOP_NO_MORE give rounds 4 and drained 60.
                drained += batchSize;
                // 这里不主动 sleep，节流交给 uploadOnce 自身
            }
            // 轮次用完仍有进展 → 再提交一次继续
            if (lastOutcome == PROGRESS && rootResubmit != null) {
                rootResubmit.submit("ble-drain-continue");
            }
        } finally {
            // The flag is cleared before recheck is read, so a request arriving after this line
            // acquires directly instead of only setting recheck. If uploadOnce throws, this block
            // still runs and the exception propagates, but the continue resubmit is skipped.
            uploading.set(false);
            // 补上闸门忙时被挡下的 drain 请求
            if (recheck.getAndSet(false) && rootResubmit != null) {
                rootResubmit.submit("ble-recheck");
            }
        }
        return new Result(true, rounds, drained, lastOutcome);
    }
}
