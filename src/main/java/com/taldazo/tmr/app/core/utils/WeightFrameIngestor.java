/*
 * Runs each serial weight frame through a fixed pipeline while holding one lock. The raw recorder,
 * when set, sees the frame first; WeightFrameParser then checks that the text is a well-formed
 * number, and the debounce gate decides whether that number passes, waits or is dropped. Only
 * frames that clear both steps update the negative-value and jump statistics and reach the
 * FrameSink. Each call returns an Outcome, and the running counts can be read as a Stats copy.
 * resetGate and resetSession clear debounce state, and resetSession also clears the counters; the
 * byte[] entry decodes with WeightFrameCodec first.
 */
package com.taldazo.tmr.app.core.utils;

import java.util.EnumMap;
import java.util.Map;

/**
 * 串口重量帧的消费入口（Ingestor）。
 *
 * <p>流水线:</p>
 * <pre>
 *   ingest(bytes)
 *      └─ WeightFrameCodec.decode                  // 字节→字符串
 *          └─ RawRecorder.onRawFrame               // 原始帧记录（不过滤）
 *          └─ WeightFrameParser.parse              // 严格解析
 *             └─ 若 accepted:
 *                  └─ WeightFrameSanityGate.feed   // 防抖门
 *                      └─ 若 gate 放行:
 *                           └─ 统计负数帧 / 跳变告警
 *                               └─ FrameSink.onFrameAccepted(numeric, value, seq)
 *      └─ 任一环节拒绝或挂起: 返回对应 Outcome
 * </pre>
 *
 * <p>所有状态访问都在内部锁内完成。</p>
 */
public final class WeightFrameIngestor {

    /** 严格帧过滤开关。 */
    @SuppressWarnings("unused")
    public static final boolean STRICT_FRAME_FILTER_ENABLED = true;

    /** 告警节流周期：负数帧 / 跳变累计计数每到此倍数告警一次。 */
    public static final int WARN_EVERY = 50;

    /** 相邻两次 accepted 值之差超过此阈值时告警（仅告警，不影响数据通路）。 */
    public static final double SAME_DIGIT_EXCURSION_KG = 500.0;

    // ---------- ingest 状态结果 ----------
    public static final String REASON_ACCEPT          = "ACCEPT";
    /**
     * REASON_CONFIRM is used when the gate passes with state 3, and REASON_ACCEPT for any other
     * passing gate state.
     */
    public static final String REASON_CONFIRM         = "CONFIRM";
    public static final String REASON_GATE_PENDING    = "GATE_PENDING";
    public static final String REASON_GATE_REJECT     = "GATE_REJECT";
    public static final String REASON_LEGACY_EMPTY    = "LEGACY_EMPTY";
    public static final String REASON_LEGACY_PARSE_ERROR = "LEGACY_PARSE_ERROR";

    // ---------- Outcome 状态常量 ----------
    public static final int STATE_ACCEPTED = 0;
    /**
     * Values of Outcome.state: pending means the gate held the frame back, so no sequence number
     * was used and the sink was not called.
     */
    public static final int STATE_PENDING  = 1;
    public static final int STATE_REJECTED = 2;

    /**
     * Guards the gate, every counter and the last accepted value; the hook fields are volatile
     * instead and may be swapped without it.
     */
    private final Object lock = new Object();

    /**
     * Fed only frames the parser accepted; its state carries from one frame to the next, so
     * results depend on the order of ingest calls.
     */
    private final WeightFrameSanityGate gate = new WeightFrameSanityGate();

    /**
     * Every ingest call that returns adds one to total and exactly one to accepted, pending or
     * rejected.
     */
    private long total;
    private long accepted;
    private long pending;
    private long rejected;
    private long negative;
    private long excursions;
    /**
     * Counts parser rejections only; gate rejections raise rejected but leave this map alone, so
     * its sum can be lower than rejected.
     */
    private final Map<WeightFrameParser.Reason, Integer> rejectByReason =
            new EnumMap<WeightFrameParser.Reason, Integer>(WeightFrameParser.Reason.class);

    /**
     * Rises by one per accepted frame and survives resetSession; rejected and pending Outcomes
     * carry the last issued value, e.g. 3 after three accepts.
     */
    private long frameSeq;

    /** 是否已有上一个 accepted 值，以及该值（用于跳变告警） */
    private boolean hasLastAccepted;
    /**
     * Meaningful only while hasLastAccepted is true.
     */
    private double lastAcceptedValue = 0.0;

    /**
     * Each hook is read once into a local before use, so a setter running on another thread cannot
     * null it between the check and the call.
     */
    private volatile FrameSink sink;
    private volatile RawRecorder rawRecorder;
    private volatile Diagnostics diagnostics;

    public WeightFrameIngestor() {}

    /**
     * Any hook may be null; a null hook is skipped.
     */
    public WeightFrameIngestor(FrameSink sink, RawRecorder rawRecorder, Diagnostics diag) {
        this.sink = sink;
        this.rawRecorder = rawRecorder;
        this.diagnostics = diag;
    }

    public void setSink(FrameSink sink)        { this.sink = sink; }
    public void setRawRecorder(RawRecorder r)  { this.rawRecorder = r; }
    public void setDiagnostics(Diagnostics d)  { this.diagnostics = d; }

    /**
     * 单帧消费统一入口。
     */
    public Outcome ingest(String frame) {
        // The whole pipeline runs inside the lock, so the sink and the diagnostics hook are also
        // called while it is held.
        synchronized (lock) {
            total++;

            // ---- RAW 并行通道：原始帧不过滤 ----
            RawRecorder recorder = rawRecorder;
            // Runs before parsing, so frames that are later rejected are still recorded; any
            // Throwable, Errors included, is reported and swallowed.
            if (recorder != null) {
                try { recorder.onRawFrame(frame); }
                catch (Throwable t) {
                    // 记录器异常不影响数据通路，只报告
                    diag("RAW 记录异常（已忽略）: " + t, true);
                }
            }

            // ---- 1) 严格解析 ----
            WeightFrameParser.Result pr = WeightFrameParser.parse(frame);
            // The Outcome carries the parser reason both as a name and as the enum, with null text
            // and value 0.
            if (!pr.accepted) {
                rejected++;
                bumpRejectReason(pr.reason);
                diag("严格帧过滤拒绝: reason=" + pr.reason + " raw=" + preview(frame), true);
                return new Outcome(STATE_REJECTED, pr.reason.name(), pr.reason, null, 0.0,
                        frameSeq);
            }

            String numeric = pr.numericText;
            double v = pr.value;

            // ---- 2) 防抖门 ----
            WeightFrameSanityGate.Result gateResult =
                    gate.feed(numeric, System.currentTimeMillis());
            // 门状态：1 = 拒绝
            if (gateResult.state == 1) {
                // This Outcome has a null parserReason, which is how callers tell gate rejections
                // apart from parser rejections.
                rejected++;
                diag("防抖门拒绝: numeric=" + numeric +
                        " prevLen=" + gateResult.prevLen +
                        " curLen=" + gateResult.curLen, true);
                return new Outcome(STATE_REJECTED, REASON_GATE_REJECT,
                        null, null, 0.0, frameSeq);
            }

            // 门状态：2 = 等待确认
            if (gateResult.state == 2) {
                // Pending frames leave frameSeq, the last accepted value and the sink untouched.
                pending++;
                return new Outcome(STATE_PENDING, REASON_GATE_PENDING, null, null, 0.0, frameSeq);
            }

            // 门放行（3 = 两帧确认），优先使用 gate 给出的 text
            String finalNumeric = (gateResult.text != null && !gateResult.text.isEmpty())
                    ? gateResult.text : numeric;
            // The value comes from the gate, not from the parser; the text falls back to the
            // parser's numeric text when the gate gives null or "".
            double finalValue = gateResult.value;
            String reason = gateResult.state == 3 ? REASON_CONFIRM : REASON_ACCEPT;

            // ---- 3) 诊断统计 ----
            accepted++;
            // Incremented before the sink is called, so the sink and the Outcome see the same new
            // number; the first accepted frame gets 1.
            frameSeq++;

            if (finalValue < 0) {
                negative++;
                // Throttled warning: it fires at counts 1, 50, 100 and so on.
                if (negative == 1 || (negative % WARN_EVERY) == 0) {
                    diag("负数重量帧已接受: value=" + finalValue + " 累计=" + negative, true);
                }
            }
            // The difference must strictly exceed the limit, e.g. 100.0 then 700.5 gives 600.5 and
            // counts, while a difference of exactly 500.0 does not; the first frame after a reset
            // is never compared.
            if (hasLastAccepted && Math.abs(finalValue - lastAcceptedValue) > SAME_DIGIT_EXCURSION_KG) {
                excursions++;
                if (excursions == 1 || (excursions % WARN_EVERY) == 0) {
                    diag("同数字事件(跳变)告警: 上次=" + lastAcceptedValue
                            + " 本次=" + finalValue + " seq=" + frameSeq + " 累计=" + excursions, true);
                }
            }
            // Updated even after a jump, so the next frame is compared with this value.
            lastAcceptedValue = finalValue;
            hasLastAccepted = true;

            // ---- 4) 交给下游 ----
            FrameSink s = sink;
            if (s != null) {
                // An exception from the sink leaves ingest after the counters and frameSeq were
                // already updated.
                s.onFrameAccepted(finalNumeric, finalValue, frameSeq);
            }

            return new Outcome(STATE_ACCEPTED, reason, null, finalNumeric, finalValue, frameSeq);
        }
    }

    /** byte[] 入口：字节 → 字符串(GBK) → 字符串 ingest，解码后字符串原样流转。 */
    public Outcome ingest(byte[] bytes) {
        // Null or empty bytes decode to "", which the parser rejects as EMPTY; a U+FFFD from a bad
        // byte sequence is above 0x7F, so the parser rejects it as NON_ASCII.
        String decoded = WeightFrameCodec.decode(bytes);
        return ingest(decoded);
    }

    // ---------- 状态重置 ----------

    /** 仅重置防抖状态（保留累计统计）。 */
    public void resetGate() {
        synchronized (lock) {
            gate.reset();
            // Counters and frameSeq are kept.
            hasLastAccepted = false; // 重置后的第一帧不视为"跳变"
        }
    }

    /** 完全会话重置：防抖 + 累计计数 + 状态归零。 */
    public void resetSession() {
        synchronized (lock) {
            gate.reset();
            // frameSeq is not reset, so sequence numbers keep rising across sessions.
            total = 0; accepted = 0; pending = 0; rejected = 0;
            negative = 0; excursions = 0;
            rejectByReason.clear();
            hasLastAccepted = false;
            lastAcceptedValue = 0.0;
            // frameSeq 不回零
        }
    }

    // ---------- 只读快照 ----------

    /** 当前帧序号（累计 accepted 帧数）。 */
    public long currentFrameSeq() {
        synchronized (lock) {
            // Counts accepts since construction rather than since the last resetSession.
            return frameSeq;
        }
    }

    /**
     * 读取累计统计的快照。
     */
    public Stats stats() {
        synchronized (lock) {
            // The map is copied, so later ingests do not change a snapshot already returned.
            return new Stats(total, accepted, pending, rejected,
                    negative, excursions, frameSeq, new EnumMap<WeightFrameParser.Reason, Integer>(rejectByReason));
        }
    }

    // ---------- 内部工具 ----------

    private void bumpRejectReason(WeightFrameParser.Reason r) {
        // Missing key means zero, so the first rejection for a reason stores 1.
        Integer c = rejectByReason.get(r);
        rejectByReason.put(r, c == null ? 1 : c + 1);
    }

    private void diag(String msg, boolean warn) {
        Diagnostics d = diagnostics;
        // Each call in this class passes warn as true.
        if (d != null) d.onDiagnostic(msg, warn);
    }

    /** 旧式清洗：去掉数字、小数点和正负号以外的字符。当前没有调用方。 */
    @SuppressWarnings("unused")
    private static String legacyClean(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        return s.replaceAll("[^0-9.+-]", "");
    }

    private static String preview(String s) {
        if (s == null) return "null";
        // Cuts the frame to 64 chars plus "…" and escapes CR and LF so the diagnostic stays on one
        // line; a 100-char frame keeps its first 64.
        String t = s.length() > 64 ? (s.substring(0, 64) + "…") : s;
        return t.replace("\r", "\\r").replace("\n", "\\n");
    }

    // ---------- 接口 ----------

    /** 消费钩子：每帧被接纳时在 ingest 的调用线程上调用。 */
    public interface FrameSink {
        /** 接纳一帧。numericText = 解析出的数字串,numericValue = 解析值,seq 为本帧序号。 */
        void onFrameAccepted(String numericText, double numericValue, long seq);
    }

    /** 字符层 RAW 记录回调,接收每一帧原始字符串。 */
    public interface RawRecorder {
        /**
         * Called on the ingest thread while the lock is held, for every frame; anything it throws
         * is caught by ingest.
         */
        void onRawFrame(String frame);
    }

    /** 诊断钩子。 */
    public interface Diagnostics {
        void onDiagnostic(String message, boolean warning);
    }

    /**
     * 一次 ingest 的消费结果快照。
     */
    public static final class Outcome {
        /**
         * reason holds a REASON_* constant or a parser reason name; parserReason is set only for
         * parser rejections, and numericText only when the frame was accepted.
         */
        public final int state;
        public final String reason;
        public final WeightFrameParser.Reason parserReason;
        public final String numericText;
        public final double value;
        public final long frameSeq;

        Outcome(int state, String reason,
                WeightFrameParser.Reason parserReason,
                String numericText, double value, long frameSeq) {
            this.state = state;
            this.reason = reason;
            this.parserReason = parserReason;
            this.numericText = numericText;
            this.value = value;
            this.frameSeq = frameSeq;
        }

        public boolean isAccepted()   { return state == STATE_ACCEPTED; }
        public boolean isPending()    { return state == STATE_PENDING;  }
        public boolean isRejected()   { return state == STATE_REJECTED; }

        @Override
        public String toString() {
            return "Outcome{state=" + state + ", reason=" + reason
                    + ", parser=" + parserReason + ", value=" + value
                    + ", seq=" + frameSeq + "}";
        }
    }

    /**
     * 累计统计快照。
     */
    public static final class Stats {
        public final long total;
        public final long accepted;
        public final long pending;
        public final long rejected;
        public final long negative;
        public final long excursions;
        /**
         * This holds frameSeq, which resetSession keeps, so it can be nonzero while accepted is 0.
         */
        public final long lastAcceptedSeq; // 0 表示尚无 accepted
        public final Map<WeightFrameParser.Reason, Integer> rejectByReason;

        Stats(long total, long accepted, long pending, long rejected,
              long negative, long excursions, long lastAcceptedSeq,
              Map<WeightFrameParser.Reason, Integer> byReason) {
            this.total = total;
            this.accepted = accepted;
            this.pending = pending;
            this.rejected = rejected;
            this.negative = negative;
            this.excursions = excursions;
            this.lastAcceptedSeq = lastAcceptedSeq;
            this.rejectByReason = byReason;
        }

        @Override
        public String toString() {
            return "Stats{total=" + total + ", accepted=" + accepted
                    + ", pending=" + pending + ", rejected=" + rejected
                    + ", negative=" + negative + ", excursions=" + excursions
                    + ", lastAcceptedSeq=" + lastAcceptedSeq
                    + ", rejectByReason=" + rejectByReason + "}";
        }
    }
}
