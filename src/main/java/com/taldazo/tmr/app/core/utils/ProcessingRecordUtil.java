package com.taldazo.tmr.app.core.utils;

import androidx.annotation.Nullable;

import com.taldazo.tmr.app.data.db.FeedingWeightRecord;
import com.taldazo.tmr.app.data.db.ProcessingWeightRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 加工本地记录相关规则（投料侧见 {@link FeedingRecordUtil}）：
 * <ul>
 *   <li>rlrq 回退：传入值、工单 rlrq、当前工作日期依次取首个非空白值，都没有再取今天。</li>
 *   <li>minIntervalSeconds 过滤：交 {@link FeedingRecordUtil#filterByInterval} 判定。</li>
 *   <li>同秒去重、单调性检查、下料锚点与自动关闭判定。</li>
 * </ul>
 */
public class ProcessingRecordUtil {

    /** 重量按两位小数上报，相差不超过 0.005 视为同值。 */
    private static final double SAME_WEIGHT_MARGIN = 0.005;

    private ProcessingRecordUtil() {
    }

    /**
     * 解析上报用的 rlrq：rlrq、order 的 "rlrq"、currentWorkDate 中首个非空白值（原样返回），
     * 都没有则取今天（yyyy-MM-dd）。
     */
    public static String rlrqFallback(@Nullable String rlrq,
                                      @Nullable Map<String, Object> order,
                                      @Nullable String currentWorkDate) {
        if (!StringUtil.isBlank(rlrq)) {
            return rlrq;
        }
        String fromOrder = order != null ? MapSafeUtil.str(order.get("rlrq")) : "";
        if (!StringUtil.isBlank(fromOrder)) {
            return fromOrder;
        }
        if (!StringUtil.isBlank(currentWorkDate)) {
            return currentWorkDate;
        }
        return DateUtil.getTodayString();
    }

    /**
     * 下料开始量锚点是否写入：读数须已从锚点（峰值）回落超过 margin；读数仍在峰值时不写。
     */
    public static boolean shouldAnchorXialiaoStart(double anchor, double current, double margin) {
        return anchor - current > margin;
    }

    /**
     * 按 {@code minIntervalSeconds} 间隔过滤中间加工记录：转为投料记录（id、类型、重量、时间）后按
     * {@link FeedingRecordUtil#filterByInterval} 的规则判定。
     *
     * @return 需要标记无效的记录 id 列表
     */
    public static List<Long> filterByInterval(@Nullable List<ProcessingWeightRecord> records,
                                              int minIntervalSeconds) {
        List<FeedingWeightRecord> copies = new ArrayList<>();
        if (records != null) {
            for (ProcessingWeightRecord r : records) {
                if (r == null) {
                    continue;
                }
                FeedingWeightRecord c = new FeedingWeightRecord();
                c.id = r.id;
                c.recordType = r.recordType;
                c.weight = r.weight;
                c.createdAt = r.createdAt;
                copies.add(c);
            }
        }
        return FeedingRecordUtil.filterByInterval(copies, minIntervalSeconds);
    }

    /**
     * jgsj 按秒上报：与末条 process 同一秒的其他 process 记录会重复该时间，需标无效。
     *
     * @return 与末条 process 同秒的其他 process 记录 id（末条本身保留）
     */
    public static List<Long> sameSecondAsLastProcessInvalidIds(@Nullable List<ProcessingWeightRecord> records) {
        List<Long> out = new ArrayList<>();
        if (records == null) {
            return out;
        }
        ProcessingWeightRecord last = null;
        for (ProcessingWeightRecord r : records) {
            if (r != null && ProcessingWeightRecord.TYPE_PROCESS.equals(r.recordType)) {
                last = r;
            }
        }
        if (last == null) {
            return out;
        }
        long lastSecond = last.createdAt / 1000;
        for (ProcessingWeightRecord r : records) {
            if (r != null && r != last && ProcessingWeightRecord.TYPE_PROCESS.equals(r.recordType)
                    && r.createdAt / 1000 == lastSecond) {
                out.add(r.id);
            }
        }
        return out;
    }

    /**
     * 单调性过滤：按列表顺序，process 记录与上一条保留的重量比较，违反单调的记录标无效
     * （不更新基准）；start 重置基准，end 跳过。
     *
     * @param ascending true 为上料（递增），false 为下料（递减）
     * @return 需要标记无效的记录 id 列表
     */
    public static List<Long> filterNonMonotonic(@Nullable List<ProcessingWeightRecord> records, boolean ascending) {
        List<Long> out = new ArrayList<>();
        if (records == null) {
            return out;
        }
        boolean hasLast = false;
        double last = 0;
        for (ProcessingWeightRecord r : records) {
            if (r == null || ProcessingWeightRecord.TYPE_END.equals(r.recordType)) {
                continue;
            }
            if (ProcessingWeightRecord.TYPE_PROCESS.equals(r.recordType)
                    && hasLast && isMonotonicViolation(last, r.weight, ascending)) {
                out.add(r.id);
                continue;
            }
            hasLast = true;
            last = r.weight;
        }
        return out;
    }

    /**
     * weight 相对上一条有效重量 last 是否违反单调：递增时低于 last、递减时高于 last
     * （相差不超过 0.005 视为同值，不算违反）。
     */
    public static boolean isMonotonicViolation(double last, double weight, boolean ascending) {
        return ascending ? weight < last - SAME_WEIGHT_MARGIN : weight > last + SAME_WEIGHT_MARGIN;
    }

    /**
     * 秤近乎清空时能否自动关闭：须处于下料阶段，且有未上传的下料记录或已确认趋势下降
     * （两者之一证明确实在下料）。
     */
    public static boolean canAutoClose(boolean isXialiaoPhase, boolean hasUnuploadedXialiao,
                                       boolean trendFallConfirmed) {
        return isXialiaoPhase && (hasUnuploadedXialiao || trendFallConfirmed);
    }
}
