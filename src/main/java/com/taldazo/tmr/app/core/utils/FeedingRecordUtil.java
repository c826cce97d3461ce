package com.taldazo.tmr.app.core.utils;

import androidx.annotation.Nullable;

import com.taldazo.tmr.app.data.db.FeedingWeightRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 投料本地记录相关规则：
 * <ul>
 *   <li>nsid 是否存在：null / 空串 / 纯空白统一视作不存在。</li>
 *   <li>rlrq 解析：优先记录自身的 rlrq，其次备选值，都没有再取给定时刻的日期。</li>
 *   <li>minIntervalSeconds 过滤：相邻记录间隔 < minInterval 的记录不上报，
 *       但 start / end、最后一条 process 以及首条低于起始重量的 process 必须保留。</li>
 * </ul>
 */
public class FeedingRecordUtil {

    private FeedingRecordUtil() {
    }

    /**
     * 判断 nsid 是否有效。
     *
     * @param nsid 原始 nsid（可能为 null / 空串 / 含空白）
     * @return true 表示 nsid 非空
     */
    public static boolean hasNsid(@Nullable String nsid) {
        return nsid != null && !nsid.trim().isEmpty();
    }

    /**
     * 解析本次上报的投料日期（rlrq）。
     * <p>规则：
     * <ol>
     *   <li>记录里的 rlrq 非空（空格不算）→ 直接用记录的；</li>
     *   <li>否则用备选值；</li>
     *   <li>都没有才用 nowMillis 对应的日期。</li>
     * </ol>
     *
     * @param rlrqFromRecord DB 记录的 rlrq（可能为 null / 空串）
     * @param prefSnTime    备选值（可能为 null / 空串）
     * @param nowMillis     兜底用的当前毫秒
     * @return 最终用于上报的 rlrq 字符串；兜底时格式为 yyyy-MM-dd
     */
    public static String resolveRlrq(@Nullable String rlrqFromRecord,
                                     @Nullable String prefSnTime,
                                     long nowMillis) {
        if (rlrqFromRecord != null && !rlrqFromRecord.trim().isEmpty()) {
            // Returns the original string untrimmed; whitespace only matters for the emptiness
            // test.
            return rlrqFromRecord;
        }
        if (prefSnTime != null && !prefSnTime.trim().isEmpty()) {
            return prefSnTime;
        }
        // Only this fallback guarantees yyyy-MM-dd; the other two values are passed through as
        // given.
        return DateUtil.formatDate(new Date(nowMillis), "yyyy-MM-dd");
    }

    /** 不带备选值的重载。 */
    public static String resolveRlrq(@Nullable String rlrqFromRecord, long nowMillis) {
        return resolveRlrq(rlrqFromRecord, null, nowMillis);
    }

    /**
     * 按 {@code minIntervalSeconds} 间隔过滤中间投料记录。
     * <p>
     * 行为：
     * <ul>
     *   <li>minIntervalSeconds ≤ 0：无过滤，返回空列表；</li>
     *   <li>start / end 永远不会被加入返回列表；</li>
     *   <li>第一条非 start / end 记录无条件保留，之后按与上一条保留记录的间隔判定；</li>
     *   <li>最后一条 process 与首条重量低于起始重量的 process 始终保留。</li>
     * </ul>
     *
     * @param records 记录列表，会被原地按 createdAt（相同则按 id）升序排序
     * @param minIntervalSeconds 最小上报间隔（秒）；0 表示关闭过滤
     * @return 需要改为 skipped 的记录 id 列表
     */
    public static List<Long> filterByInterval(@Nullable List<FeedingWeightRecord> records,
                                              int minIntervalSeconds) {
        List<Long> out = new ArrayList<>();
        if (records == null || records.isEmpty()) {
            return out;
        }
        if (minIntervalSeconds <= 0) {
            return out;
        }
        // The long multiply avoids int overflow, e.g. 3,000,000 s × 1000 exceeds int range.
        long minIntervalMillis = minIntervalSeconds * 1000L;
        // Sorts the caller's list in place; ties on createdAt are ordered by id, so the result is
        // deterministic.
        Collections.sort(records, (a, b) -> {
            int result = Long.compare(a.createdAt, b.createdAt);
            return result == 0 ? Long.compare(a.id, b.id) : result;
        });
        // Indexes refer to the sorted order, so this pass must run after the sort.
        int lastProcessIdx = -1;
        for (int i = 0; i < records.size(); i++) {
            FeedingWeightRecord r = records.get(i);
            if (r == null) {
                continue;
            }
            if ("process".equals(r.recordType)) {
                lastProcessIdx = i;
            }
        }
        int firstDropIdx = -1;
        // -1 means no start yet. The > 0 guard means a start weight of zero or below disables drop
        // detection, and a later start replaces the reference weight.
        double startWeight = -1.0;
        for (int i = 0; i < records.size(); i++) {
            FeedingWeightRecord r = records.get(i);
            if (r == null) {
                continue;
            }
            if ("start".equals(r.recordType)) {
                startWeight = r.weight;
                continue;
            }
            if ("process".equals(r.recordType)
                    && startWeight > 0 && r.weight < startWeight) {
                if (firstDropIdx < 0) {
                    firstDropIdx = i;
                }
            }
        }
        // Long.MIN_VALUE marks "no base yet"; only the first start/end sets it. Because
        // hasPreviousProcess is still false, the first other record is kept anyway and becomes the
        // base.
        long prevProcessTime = Long.MIN_VALUE;
        boolean hasPreviousProcess = false;
        for (int i = 0; i < records.size(); i++) {
            FeedingWeightRecord r = records.get(i);
            if (r == null) {
                continue;
            }
            if ("start".equals(r.recordType)
                    || "end".equals(r.recordType)) {
                // start / end 永远放行；仅在尚无基准时间时作为间隔计算的基准。
                if (prevProcessTime == Long.MIN_VALUE) {
                    prevProcessTime = r.createdAt;
                }
                continue;
            }
            // 当前为 start / end 以外的记录
            if (!hasPreviousProcess) {
                hasPreviousProcess = true;
                prevProcessTime = r.createdAt;
                continue;
            }
            // Forced-keep records also become the new base for later intervals.
            if (i == lastProcessIdx || i == firstDropIdx) {
                prevProcessTime = r.createdAt;
                continue;
            }
            // With minInterval 10 s and a base at 0 ms, records at 4000 and 12000 ms: 4000 is
            // skipped and does not move the base, while 12000 is kept and becomes the base. Record
            // types other than process are also filtered here.
            if (r.createdAt - prevProcessTime < minIntervalMillis) {
                out.add(r.id);
            } else {
                prevProcessTime = r.createdAt;
            }
        }
        return out;
    }
}
