package com.taldazo.tmr.app.core.tcp;

import java.util.ArrayList;
import java.util.List;

/**
 * 把裸 TCP 字节流按换行切分成"CSV 行"帧的缓冲。
 *
 * <p>上层代码统一用 {@link #append(byte[], int, int)} 切帧。
 *
 * <p>输入边界约定：
 * <ul>
 *   <li>{@code \r} (0x0D)、{@code \n} (0x0A)、成对 {@code \r\n} 都当一个边界（不会产出空帧）；</li>
 *   <li>单帧上限 {@link #MAX_FRAME_BYTES} = 256：超过直接丢帧并丢该帧的已接收部分（重新开始累积）；</li>
 *   <li>单缓冲内存上限 {@link #MAX_BUFFER_BYTES} = 1024：超过直接丢弃整段（含上帧未结束的现场）；
 *       我们只返回丢的字节数，不自己记日志。</li>
 * </ul>
 *
 * <p>线程安全：<b>非线程安全</b>。若需多线程接入，需外层加锁。
 *
 * <p>纯 JVM 实现，无 Android 依赖。
 */
public final class TcpFrameBuffer {

    /**
     * 单帧长度上限。
     * <p>超过此值极有可能是乱码，丢掉避免脏 CSV。</p>
     */
    public static final int MAX_FRAME_BYTES = 256;

    /**
     * 内存总水位线（已 append 但未 flush 的半截帧 + 新来的字节都算）。
     */
    public static final int MAX_BUFFER_BYTES = 1024;

    /** 半截帧缓冲。 */
    private final byte[] buf = new byte[MAX_BUFFER_BYTES];
    /**
     * buf[0..size) holds the current partial frame, and size never exceeds MAX_BUFFER_BYTES.
     */
    private int size;
    /** 缓冲溢出后为 true：该行剩余字节一直丢到下一个边界。 */
    private boolean discarding;

    /** 丢帧原因字符串常量（日志打印方统一口径，避免拼写分歧）。 */
    public static final String DROP_BUFFER_OVERFLOW = "BUFFER_OVERFLOW";
    public static final String DROP_TOO_LONG = "FRAME_TOO_LONG";

    /**
     * 喂入一段原始字节；返回这次切出来的所有完整 CSV 帧 + 本次丢了多少字节。
     *
     * <p>行为（自上而下）：
     * <ol>
     *   <li>已积累的半截帧 + 新字节一起扫，定位下一个边界（{@code \r} / {@code \n}）；
     *       边界前的字节算作当前帧 body；</li>
     *   <li>body 追加到缓冲区；缓冲超 1024 整段丢弃并清空；</li>
     *   <li>遇边界时把 body 作为一帧 emit；body &gt; 256 字节丢帧；
     *       body 为空跳过（\r\n 粘连 / 重复行隔开时不产出空帧）；</li>
     *   <li>整段消化完毕后保留未遇边界的 body 作为半截帧。</li>
     * </ol>
     *
     * @return frames=切出来的 0~N 个完整帧按顺序；droppedBytes=总丢帧字节数；dropReason=第一次丢帧原因
     */
    public Batch append(byte[] data, int off, int len) {
        List<byte[]> frames = new ArrayList<>(4);
        int dropped = 0;
        String dropReason = null;
        if (data == null || len <= 0) {
            return new Batch(frames, 0, null);
        }
        // A negative off is treated as 0 and the range is clipped to the array. An off past the
        // end yields no frames.
        int start = Math.max(0, off);
        int end = Math.min(data.length, start + Math.max(0, len));
        while (start < end) {
            // 找下一个边界：\r 或 \n
            int boundary = indexOfBoundary(data, start, end);
            int segUpto = (boundary >= 0) ? boundary : end;
            int segLen = segUpto - start;
            if (segLen > 0) {
                // Overflow drops both the pending partial frame and the new segment. For example,
                // 1000 pending plus a 30-byte segment gives 1030 > 1024, so 1030 bytes are dropped
                // and the next boundary emits nothing for them.
                if (discarding) {
                    // 溢出行的剩余部分不作为新帧，继续丢到下一个边界
                    dropped += segLen;
                    if (dropReason == null) dropReason = DROP_BUFFER_OVERFLOW;
                } else if (size + segLen > MAX_BUFFER_BYTES) {
                    // 整段丢（含已积累的半截帧，避免半帧里混入不相关字节）
                    dropped += size + segLen;
                    if (dropReason == null) dropReason = DROP_BUFFER_OVERFLOW;
                    size = 0;
                    discarding = true;
                } else {
                    System.arraycopy(data, start, buf, size, segLen);
                    size += segLen;
                }
                start += segLen;
            }
            if (boundary >= 0) {
                // 已找到边界，把当前积累编成一帧
                if (size > 0) {
                    // Bodies of 257 to 1024 bytes are buffered and then dropped whole at the
                    // boundary. For example, 300 bytes followed by \n adds 300 to droppedBytes.
                    if (size > MAX_FRAME_BYTES) {
                        dropped += size;
                        if (dropReason == null) dropReason = DROP_TOO_LONG;
                    } else {
                        byte[] one = new byte[size];
                        System.arraycopy(buf, 0, one, 0, size);
                        frames.add(one);
                    }
                    size = 0;
                }
                // 跳过边界字符；\r\n / \n\r 的第二个字符遇到空 body，不产出帧
                start = boundary + 1;
                discarding = false;
            }
        }
        // dropReason keeps only the first cause; later drops in the same call only add to
        // droppedBytes.
        return new Batch(frames, dropped, dropReason);
    }

    /** 便捷重载：直接传一个完整 byte[]。 */
    public Batch append(byte[] data) {
        return append(data, 0, data == null ? 0 : data.length);
    }

    /**
     * 把残留半截帧作为最后一帧吐出去，并清空缓冲。
     */
    public Batch flushResidual() {
        List<byte[]> frames = new ArrayList<>(1);
        discarding = false;
        int dropped = 0;
        String dropReason = null;
        if (size > 0) {
            // The residual frame gets the same 256-byte limit as a frame ended by a boundary.
            if (size > MAX_FRAME_BYTES) {
                dropped = size;
                dropReason = DROP_TOO_LONG;
            } else {
                byte[] one = new byte[size];
                System.arraycopy(buf, 0, one, 0, size);
                frames.add(one);
            }
            size = 0;
        }
        return new Batch(frames, dropped, dropReason);
    }

    /** 清空所有状态。 */
    public void reset() {
        // Only the length is reset. Old bytes remain in buf but are overwritten before they can be
        // read again.
        size = 0;
        discarding = false;
    }

    /** 测试 / 诊断接口：当前缓冲中半截帧的字节数。 */
    public int pending() {
        return size;
    }

    /** 测试 / 诊断接口：缓冲区是否空？ */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * 一次 append 的产出。
     */
    public static final class Batch {
        /** 完整帧（顺序） */
        public final List<byte[]> frames;
        /** 这次 append 被丢弃的字节总数 */
        public final int droppedBytes;
        /**
         * 本次第一个丢弃原因({@link #DROP_BUFFER_OVERFLOW} / {@link #DROP_TOO_LONG})。
         * 没有丢弃时为 null。
         */
        public final String dropReason;

        Batch(List<byte[]> frames, int droppedBytes, String dropReason) {
            this.frames = frames;
            this.droppedBytes = droppedBytes;
            this.dropReason = dropReason;
        }

        public boolean hasFrames() {
            return !frames.isEmpty();
        }

        public boolean hasDropped() {
            return droppedBytes > 0;
        }
    }

    private static int indexOfBoundary(byte[] b, int from, int end) {
        for (int i = from; i < end; i++) {
            byte c = b[i];
            if (c == '\r' || c == '\n') return i;
        }
        return -1;
    }
}
