package com.taldazo.tmr.app.ui.processing;

/**
 * 图片采集窗口的 open/close + epoch 判定（从配料页拆出，纯状态，无 Android 依赖）。
 */
final class ImageCaptureWindow {

    // ── 子状态 ──
    boolean open = false;
    long epoch = 0;

    /** 独占开窗：仅未开时置开 + 写 {@code epoch}。 */
    void open(long epoch) {
        // A second open while already open keeps the first epoch.
        if (open) return;
        open = true;
        this.epoch = epoch;
    }

    /** 关窗。 */
    void close() {
        // The epoch is kept so cleanup can match the window that just closed.
        open = false;
    }

    /** 窗已关且 {@link #epoch} 等于期望值 → 可执行会话清理。 */
    boolean shouldRunSessionCleanup(long expectedEpoch) {
        return !open && epoch == expectedEpoch;
    }
}
