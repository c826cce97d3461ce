package com.taldazo.tmr.app.core.utils;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * 字节 ↔ 字符串的编解码入口。
 *
 * <p>串口通信统一使用 GBK 编解码，而不是平台默认字符集。</p>
 *
 * <p>行为契约:</p>
 * <ul>
 *   <li>{@link #decode(byte[])} 解码后<strong>不做任何修改</strong>，原样返回 GBK
 *       解码结果，包括任何替换字符 U+FFFD。调用方如需识别坏帧请用
 *       {@link #hasReplacement(String)} 判断。</li>
 *   <li>{@link #encode(String)} 使用同一 GBK 字符集编码。</li>
 *   <li>本类无状态。</li>
 * </ul>
 */
public final class WeightFrameCodec {

    /** 解码失败时出现的替换字符 U+FFFD。 */
    public static final char REPLACEMENT = '\ufffd';

    /** 串口通信使用的字符集。 */
    public static final Charset CHANNEL_CHARSET = Charset.forName("GBK");

    /** 默认字节序（大端）；当前模块不使用。 */
    @SuppressWarnings("unused")
    public static final ByteOrder DEFAULT_BYTE_ORDER = ByteOrder.BIG_ENDIAN;

    private WeightFrameCodec() {
    }

    /**
     * 解码一段完整字节。null 或空数组返回 ""。
     */
    public static String decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        // A Charset-based String constructor never throws on malformed bytes; each bad sequence
        // becomes U+FFFD, which hasReplacement detects.
        return new String(bytes, CHANNEL_CHARSET);
    }

    /**
     * 解码 buffer 中 {@code [offset, offset+length)} 这段，越界部分被截掉。
     */
    public static String decode(byte[] bytes, int offset, int length) {
        if (bytes == null || length <= 0) {
            return "";
        }
        // A negative offset is clamped to 0, but length still counts from 0, so offset -3 with
        // length 4 decodes bytes [0, 4).
        int start = Math.max(0, offset);
        // Out-of-range parts are clipped. For example, with 8 bytes, offset 5 and length 10, start
        // is 5 and end is 8, so 3 bytes are decoded. An offset past the end makes end smaller than
        // start, which returns "".
        int end = Math.min(bytes.length, start + length);
        if (end <= start) {
            return "";
        }
        return new String(bytes, start, end - start, CHANNEL_CHARSET);
    }

    /**
     * 判断解码结果是否携带 U+FFFD 替换字符。
     */
    public static boolean hasReplacement(String decoded) {
        return decoded != null && decoded.indexOf('\uFFFD') >= 0;
    }

    /**
     * 编码字符串为字节数组。null 返回空数组。
     */
    public static byte[] encode(String text) {
        if (text == null) {
            return new byte[0];
        }
        // getBytes(Charset) replaces characters GBK cannot map with the charset's replacement
        // bytes instead of throwing.
        return text.getBytes(CHANNEL_CHARSET);
    }
}
