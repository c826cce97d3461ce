package com.taldazo.tmr.app.core.utils;

import com.taldazo.tmr.app.core.ble.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * BLE 设备分组工具类
 * <p>
 * 按距离由近到远排序:
 * <ul>
 *   <li>距离最近且地址有效的设备为组基准 (primary),
 *       其后的设备视为该基准的跟随 (companion)。</li>
 *   <li>单组内最多 {@link #MAX_COMPANIONS} 个 companion。</li>
 * </ul>
 */
public final class BleGroupUtil {

    /** 单组内最多的 companion 数量 */
    public static final int MAX_COMPANIONS = 3;

    private BleGroupUtil() {}

    /**
     * 由当前的扫描设备集合构造分组信息。
     *
     * @param devices 所有设备,含距离信息(getRssi/calculateDistance)。
     * @return 分组结果;若 devices 为空或没有地址有效的设备则返回 null。
     */
    public static Group build(List<BleDevice> devices) {
        if (devices == null || devices.isEmpty()) {
            return null;
        }

        List<BleDevice> sorted = new ArrayList<>(devices);
        sorted.sort((a, b) -> {
            boolean aInvalid = a == null || a.getAddress() == null;
            boolean bInvalid = b == null || b.getAddress() == null;
            if (aInvalid) return bInvalid ? 0 : 1;
            if (bInvalid) return -1;
            double da = a.calculateDistance();
            double db = b.calculateDistance();
            if (da <= 0) return db <= 0 ? 0 : 1;
            if (db <= 0) return -1;
            return Double.compare(da, db);
        });

        BleDevice primary = null;
        List<BleDevice> companions = new ArrayList<>();
        for (BleDevice d : sorted) {
            if (d == null || d.getAddress() == null) continue;
            if (primary == null) {
                primary = d;
            } else if (companions.size() < MAX_COMPANIONS) {
                companions.add(d);
            }
        }

        if (primary == null) return null;
        return new Group(primary, companions);
    }

    /**
     * 生成组签名,用于判断组内容及状态是否发生变化。
     * 签名包含 primary 的地址与信号强度、各 companion 的地址与距离,以及传入的两个字符串。
     */
    public static String signature(Group group, String todayDate, String nowStr) {
        if (group == null || group.primary == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(group.primary.getAddress()).append(':').append(group.primary.getRssi());
        for (BleDevice c : group.companions) {
            sb.append('|').append(c.getAddress())
              .append(':').append(String.format(Locale.US, "%.2f", c.calculateDistance()));
        }
        sb.append('@')
          .append(todayDate == null ? "" : todayDate)
          .append(',')
          .append(nowStr == null ? "" : nowStr);
        return sb.toString();
    }

    /**
     * 分组结果 - 包含组基准与跟随设备
     */
    public static class Group {
        /** 距离最近的设备 - 组基准 */
        public final BleDevice primary;
        /** 除基准外的其他设备 - 跟随/关联设备 */
        public final List<BleDevice> companions;

        public Group(BleDevice primary, List<BleDevice> companions) {
            this.primary = primary;
            this.companions = companions;
        }
    }
}
