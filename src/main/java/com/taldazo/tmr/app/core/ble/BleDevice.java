/*
 * Holds one peripheral's address, name, signal and connection data, plus constants for the service
 * and characteristic UUIDs used with it. setRssi smooths incoming samples into rssi, and
 * calculateDistance turns that value into a distance with a log-distance path-loss formula, which
 * getDistanceLevel sorts into display bands. equals and hashCode rest on the address alone.
 */
package com.taldazo.tmr.app.core.ble;

import java.util.UUID;

public class BleDevice {
    // UUID 定义
    // .  FF80: 服务UUID
    // .  FF88：模块蓝牙名称及广播时间特征值UUID
    // .  FF89：APP退出特征UUID

    // .  180F：标准服务UUID
    // .  2A19：标准电量特征值UUID

    //  测温数据
    public static final UUID UUID_IBEACONS_CURRENT_TEMP = UUID.fromString("0000ff8c-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBEACONS_HISTORY_TEMP = UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBEACONS_SERVICE = UUID.fromString("0000ff80-0000-1000-8000-00805f9b34fb");
    public  static final UUID UUID_IBEACONS_SBMC_SERVICE = UUID.fromString("0000ff88-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBEACONS_EXIT_SERVICE = UUID.fromString("0000ff89-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBEACONS_BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBEACONS_BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_HEART_RATE_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_TEMPERATURE_SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CUSTOM_SERVICE = UUID.fromString("0000FFFF-0000-1000-8000-00805f9b34fb");

    public enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
    }

    public enum DistanceLevel {
        UNKNOWN("未知"), IMMEDIATE("极近<0.5m"), NEAR("近<3m"),
        FAR("中<10m"), FAR_AWAY("远>10m");

        private final String description;

        DistanceLevel(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private String address;
    private String name;
    /**
     * Holds the smoothed value, where 0 means no reading yet; the three-argument constructor
     * stores its argument here directly, without smoothing.
     */
    private int rssi;
    private int rawRssi;
    private long lastSeen;
    private int txPower;
    private byte[] scanRecord;
    private boolean isConnected;
    /**
     * Null after the no-argument constructor; the three-argument constructor starts it at
     * DISCONNECTED.
     */
    private ConnectionState connectionState;

    private static final float DEFAULT_RSSI_SMOOTHING = 0.3f;
    /**
     * Weight of the newest sample in setRssi, kept within 0.1 to 1.0 by setSmoothingFactor.
     */
    private float smoothingFactor = DEFAULT_RSSI_SMOOTHING;


    public BleDevice() {
    }

    public BleDevice(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.lastSeen = System.currentTimeMillis();
        this.connectionState = ConnectionState.DISCONNECTED;
    }

    /**
     * 计算距离（米）- 简化公式
     */
    public double calculateDistance() {
        // With the defaults -59 and 2.0, rssi -69 gives 10^(10/20) ≈ 3.16 m, and rssi -59 gives
        // exactly 1 m.
        return calculateDistance(-59, 2.0);
    }

    public double calculateDistance(int measuredPower, double pathLossExponent) {
        if (rssi == 0) return -1.0;
        // Every 10·n dB below measuredPower multiplies the distance by ten; with n 2, rssi -79
        // gives 10 m. An rssi of 0 counts as no reading and returns -1.
        return Math.pow(10.0, (measuredPower - rssi) / (10.0 * pathLossExponent));
    }

    /**
     * 获取距离级别（简化版，用于显示）
     */
    public DistanceLevel getDistanceLevel() {
        double distance = calculateDistance();
        // The bands are half-open: 3.16 m is FAR, exactly 3.0 is also FAR, and exactly 10.0 is
        // FAR_AWAY.
        if (distance < 0) return DistanceLevel.UNKNOWN;
        if (distance < 0.5) return DistanceLevel.IMMEDIATE;
        if (distance < 3.0) return DistanceLevel.NEAR;
        if (distance < 10.0) return DistanceLevel.FAR;
        return DistanceLevel.FAR_AWAY;
    }

    public String getDisplayName() {
        if (name != null && !name.isEmpty()) return name;
        // The fallback uses the last five characters of the address, so AA:BB:CC:DD:EE:FF becomes
        // Unknown-EE:FF.
        return "Unknown-" + (address != null ? address.substring(address.length() - 5) : "???");
    }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getRssi() { return rssi; }
    public int getRawRssi() { return rawRssi; }

    /**
     * rawRssi keeps the unsmoothed sample. rssi 0 counts as no previous value, so the first sample
     * is taken as is. After that the result is new*f + old*(1-f), rounded to the nearest integer
     * and moved at least one step toward the new sample. For example, old -60, new -64 and f 0.3
     * give -19.2 - 42 = -61.2, stored as -61.
     */
    public void setRssi(int newRssi) {
        this.rawRssi = newRssi;
        if (this.rssi == 0) {
            this.rssi = newRssi;
        } else {
            int smoothed = Math.round(newRssi * smoothingFactor + this.rssi * (1 - smoothingFactor));
            // Example of the extra step: old -60, new -61 and f 0.3 give -18.3 - 42 = -60.3, which
            // rounds back to -60, so signum(-1) moves the result to -61.
            if (smoothed == this.rssi && newRssi != this.rssi) {
                smoothed += Integer.signum(newRssi - this.rssi);
            }
            this.rssi = smoothed;
        }
        this.lastSeen = System.currentTimeMillis();
    }

    public void setSmoothingFactor(float factor) {
        // Out-of-range values are clamped, so 0 becomes 0.1 and 2 becomes 1.0; at 1.0 rssi simply
        // follows each new sample.
        this.smoothingFactor = Math.max(0.1f, Math.min(1.0f, factor));
    }

    public long getLastSeen() { return lastSeen; }
    public void setLastSeen(long lastSeen) { this.lastSeen = lastSeen; }

    public int getTxPower() { return txPower; }
    public void setTxPower(int txPower) { this.txPower = txPower; }

    public byte[] getScanRecord() { return scanRecord; }
    public void setScanRecord(byte[] scanRecord) { this.scanRecord = scanRecord; }

    public boolean isConnected() { return isConnected; }
    public void setConnected(boolean connected) { isConnected = connected; }

    public ConnectionState getConnectionState() { return connectionState; }
    public void setConnectionState(ConnectionState state) { this.connectionState = state; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BleDevice that = (BleDevice) o;
        // Two devices with null addresses are equal only when they are the same object, although
        // both hash to 0.
        return address != null && address.equals(that.address);
    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : 0;
    }

    @Override
    public String toString() {
        // While rssi is 0 the distance prints as -1.00m.
        return String.format("BleDevice{name=%s, address=%s, rssi=%d, distance=%.2fm, state=%s}",
                getDisplayName(), address, rssi, calculateDistance(), connectionState);
    }
}
