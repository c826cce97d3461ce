package com.taldazo.tmr.app.core.utils;

/**
 * 十六进制工具。
 */
public class HexUtil {

    private HexUtil() {
    }

    /** 每字节两位十六进制（大写），无分隔符；null 返回空串。 */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
