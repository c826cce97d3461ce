/*
 * Pulls a capture timestamp out of raw JPEG bytes without a full EXIF library. It walks the JPEG
 * segment markers to the APP1 Exif block, reads the TIFF byte order and IFD0 offset, follows the
 * Exif sub-IFD pointer if there is one, and falls back to IFD0. The first ASCII date tag found is
 * parsed in the device's default time zone into epoch milliseconds. Any bounds failure, bad magic,
 * unparsable text or time before the cutoff yields -1.
 */
package com.taldazo.tmr.app.core.utils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 最小化 JPEG EXIF 解析器（仅提取 DateTimeOriginal / DateTime / DateTimeDigitized）。
 *
 * <p>从 JPEG 字节中读出 EXIF 里的拍摄时间，不做完整的 EXIF 解析。
 *
 * <p>线程安全：静态方法，无实例状态。
 */
public class JpegExif {

    private static final int TAG_DATETIME_ORIGINAL = 0x9003; // 36867
    private static final int TAG_DATETIME_DIGITIZED = 0x9004; // 36868
    private static final int TAG_DATETIME = 0x0132;          // 306
    private static final int TAG_EXIF_IFD_POINTER = 0x8769;  // 34665
    private static final int TYPE_ASCII = 2;

    /** 格式 `yyyy:MM:dd HH:mm:ss`，本地时区解析 */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
            // rolling them over.
            sdf.setLenient(false);
            return sdf;
        }
    };

    private JpegExif() { }

    /**
     * 从 JPEG 字节数组中读取 EXIF 日期标签（DateTimeOriginal / DateTime / DateTimeDigitized 中先出现者）。
     *
     * @param jpegBytes JPEG 文件字节（需包含 SOI 从 FFD8 开始）
     * @return 拍摄时间的 ms 时间戳，解析失败或无 EXIF 返回 -1
     */
    public static long readDateTimeOriginal(byte[] jpegBytes) {
        // Arrays shorter than 20 bytes are rejected before any walking.
        if (jpegBytes == null || jpegBytes.length < 20) return -1L;
        try {
            // 定位 TIFF 头（在 APP1 0xFFE1 段的 "Exif\0\0" 后面立即开始）
            int tiffStart = locateTiffHeader(jpegBytes);
            // The TIFF header needs 8 bytes: the byte-order mark, the magic number and the IFD0
            // offset.
            if (tiffStart < 0 || tiffStart + 8 > jpegBytes.length) return -1L;

            // "II" means little-endian; any other mark is read as big-endian, and the magic check
            // below catches garbage.
            boolean littleEndian = (jpegBytes[tiffStart] == 0x49 && jpegBytes[tiffStart + 1] == 0x49);
            // 42 是 TIFF 魔数
            if (readUInt16(jpegBytes, tiffStart + 2, littleEndian) != 42) return -1L;

            // IFD offsets are relative to tiffStart, not to the start of the array.
            long ifd0Offset = readUInt32(jpegBytes, tiffStart + 4, littleEndian);
            if (ifd0Offset <= 0 || tiffStart + ifd0Offset >= jpegBytes.length) return -1L;

            // 先去 EXIF 子 IFD 下找日期标签，找不到再在 IFD0 里找
            long exifOffset = readExifSubIfdOffset(jpegBytes, tiffStart, (int) (tiffStart + ifd0Offset), littleEndian);
            if (exifOffset > 0 && tiffStart + exifOffset < jpegBytes.length) {
                long t = readDateFromIfd(jpegBytes, tiffStart, (int) (tiffStart + exifOffset), littleEndian);
                if (t > 0) return t;
            }
            return readDateFromIfd(jpegBytes, tiffStart, (int) (tiffStart + ifd0Offset), littleEndian);
        } catch (Exception ignored) { }
        return -1L;
    }

    // ------------------------------- helpers -------------------------------

    /** 定位 "Exif\0\0" 后的 TIFF 头，从 APP1 段起偏。找不到返回 -1 */
    private static int locateTiffHeader(byte[] bytes) {
        if (bytes.length < 4) return -1;
        // SOI
        if ((bytes[0] & 0xFF) != 0xFF || (bytes[1] & 0xFF) != 0xD8) return -1;
        int pos = 2;
        while (pos + 4 <= bytes.length) {
            if ((bytes[pos] & 0xFF) != 0xFF) return -1;
            int marker = bytes[pos + 1] & 0xFF;
            // 无长度字段的独立标记，直接跳过
            if (marker == 0xD8 || (marker >= 0xD0 && marker <= 0xD9)) {
                pos += 2;
                continue;
            }
            // The big-endian length counts its own 2 bytes but not the marker; for example, an
            // APP1 at pos 2 with length 100 moves pos to 104.
            int segLen = ((bytes[pos + 2] & 0xFF) << 8) | (bytes[pos + 3] & 0xFF);
            if (segLen < 2 || pos + 2 + segLen > bytes.length) return -1;
            // APP1 (0xFFE1) 是 EXIF 容器
            if (marker == 0xE1 && segLen >= 8) {
                // "Exif\0\0" 6 字节
                if (bytes[pos + 4] == 'E' && bytes[pos + 5] == 'x'
                        && bytes[pos + 6] == 'i' && bytes[pos + 7] == 'f'
                        && bytes[pos + 8] == 0 && bytes[pos + 9] == 0) {
                    // For an Exif APP1 at pos 2, the 6-byte signature sits at 6 to 11, so the TIFF
                    // header starts at 12.
                    return pos + 10;
                }
            }
            pos += 2 + segLen;
        }
        return -1;
    }

    /**
     * Each IFD entry is 12 bytes: tag, type, count and a 4-byte value or offset. The first entry
     * with a date tag of type ASCII decides the result, even if its text then fails to parse.
     */
    private static long readDateFromIfd(byte[] data, int tiffStart, int ifdOffset, boolean littleEndian) {
        if (ifdOffset < 0 || ifdOffset + 2 > data.length) return -1L;
        int entryCount = readUInt16(data, ifdOffset, littleEndian);
        int entryStart = ifdOffset + 2;
        for (int i = 0; i < entryCount; i++) {
            int entry = entryStart + i * 12;
            if (entry + 12 > data.length) return -1L;
            int tag = readUInt16(data, entry, littleEndian);
            int type = readUInt16(data, entry + 2, littleEndian);
            if ((tag == TAG_DATETIME_ORIGINAL || tag == TAG_DATETIME
                    || tag == TAG_DATETIME_DIGITIZED) && type == TYPE_ASCII) {
                long count = readUInt32(data, entry + 4, littleEndian);
                if (count <= 0) continue;
                // ASCII 不超过 4 字节时内联在 value 区，否则 value 是偏移
                int valueOffset;
                // Values of 4 bytes or fewer sit inline in the entry; a count that small is
                // shorter than 19 characters, so parseExifDate returns -1 for it.
                if (count <= 4) {
                    valueOffset = entry + 8;
                    if (valueOffset + count > data.length) return -1L;
                } else {
                    long offsetInTiff = readUInt32(data, entry + 8, littleEndian);
                    if (offsetInTiff < 0 || tiffStart + offsetInTiff + count > data.length) return -1L;
                    valueOffset = (int) (tiffStart + offsetInTiff);
                }
                // 20 covers the 19-character date plus its trailing NUL.
                int len = (int) Math.min(count, 20);
                if (valueOffset < 0 || valueOffset + len > data.length) return -1L;
                String s = new String(data, valueOffset, len, StandardCharsets.ISO_8859_1);
                return parseExifDate(s);
            }
        }
        return -1L;
    }

    /** 从 IFD0 里取 EXIF sub-IFD 指针（tag 34665） */
    private static long readExifSubIfdOffset(byte[] data, int tiffStart, int ifdOffset, boolean littleEndian) {
        if (ifdOffset < 0 || ifdOffset + 2 > data.length) return -1L;
        int entryCount = readUInt16(data, ifdOffset, littleEndian);
        int entryStart = ifdOffset + 2;
        for (int i = 0; i < entryCount; i++) {
            int entry = entryStart + i * 12;
            if (entry + 12 > data.length) return -1L;
            int tag = readUInt16(data, entry, littleEndian);
            int type = readUInt16(data, entry + 2, littleEndian);
            if (tag == TAG_EXIF_IFD_POINTER && type == 4 /* LONG */) {
                return readUInt32(data, entry + 8, littleEndian);
            }
        }
        return -1L;
    }

    /** 解析 "YYYY:MM:DD HH:MM:SS" 到 ms */
    private static long parseExifDate(String s) {
        if (s == null || s.length() < 19) return -1L;
        // 只取前 19 位，去掉多余尾随空白/null
        String trimmed = s.substring(0, 19);
        if (!isDigits(trimmed, 19)) return -1L;
        long ms;
        try {
            SimpleDateFormat sdf = DATE_FORMAT.get();
            // EXIF 时间无时区标记，按本机默认时区处理
            sdf.setTimeZone(TimeZone.getDefault());
            ms = sdf.parse(trimmed).getTime();
        } catch (Exception e) {
            return -1L;
        }
        // 合理性：不早于 2000 年
        if (ms < 946684800000L) return -1L;
        return ms;
    }

    /** 快速数字串校验 */
    private static boolean isDigits(String s, int expectLen) {
        // Accepts text shaped like dddd:dd:dd dd:dd:dd, where positions 4, 7, 10, 13 and 16 may be
        // ':' or ' '; the strict formatter then enforces the exact separators.
        if (s.length() < expectLen) return false;
        for (int i = 0; i < expectLen; i++) {
            char c = s.charAt(i);
            boolean isDigit = c >= '0' && c <= '9';
            boolean isSep = (i == 4 || i == 7 || i == 10 || i == 13 || i == 16) && (c == ':' || c == ' ');
            if (!isDigit && !isSep) return false;
        }
        return true;
    }

    /**
     * Example: bytes 0x2A 0x00 read little-endian give 42, and read big-endian give 10752.
     */
    private static int readUInt16(byte[] b, int off, boolean littleEndian) {
        int hi = b[off] & 0xFF;
        int lo = b[off + 1] & 0xFF;
        return littleEndian ? (lo << 8) | hi : (hi << 8) | lo;
    }

    /**
     * Returned as a long, so offsets up to 0xFFFFFFFF stay non-negative.
     */
    private static long readUInt32(byte[] b, int off, boolean littleEndian) {
        long v0 = b[off] & 0xFF;
        long v1 = b[off + 1] & 0xFF;
        long v2 = b[off + 2] & 0xFF;
        long v3 = b[off + 3] & 0xFF;
        if (littleEndian) {
            return v0 | (v1 << 8) | (v2 << 16) | (v3 << 24);
        }
        return (v0 << 24) | (v1 << 16) | (v2 << 8) | v3;
    }

    /** 2000-01-01 00:00:00 UTC，作为 "合理拍摄时间最小值"参考 */
    public static final long MIN_VALID_TIME = 946684800000L;
}
