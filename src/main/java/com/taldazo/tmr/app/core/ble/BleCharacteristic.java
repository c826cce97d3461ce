/*
 * Holds one GATT characteristic's UUID, its owning service UUID, property and permission bit
 * masks, and a cached value. It answers capability questions by masking the property bits. The
 * PROPERTY_ constants follow the Bluetooth characteristic property bits: read 0x02, write without
 * response 0x04, write 0x08, notify 0x10 and indicate 0x20.
 */
package com.taldazo.tmr.app.core.ble;

import java.util.UUID;

/**
 * BLE 特征值封装
 */
public class BleCharacteristic {

    /** 属性：可读 */
    public static final int PROPERTY_READ = 0x02;
    /** 属性：可写 */
    public static final int PROPERTY_WRITE = 0x08;
    /** 属性：可写无响应 */
    public static final int PROPERTY_WRITE_NO_RESPONSE = 0x04;
    /** 属性：可通知 */
    public static final int PROPERTY_NOTIFY = 0x10;
    /** 属性：可指示 */
    public static final int PROPERTY_INDICATE = 0x20;

    /** 权限：可读 */
    public static final int PERMISSION_READ = 0x01;
    /** 权限：可写 */
    public static final int PERMISSION_WRITE = 0x02;

    /** 服务 UUID */
    private UUID serviceUuid;
    /** 特征值 UUID */
    private UUID uuid;
    /** 属性 */
    private int properties;
    /** 权限 */
    private int permissions;
    /** 缓存的值 */
    private byte[] value;

    /**
     * Leaves serviceUuid null and properties 0, so every can* query returns false until
     * setProperties is called.
     */
    public BleCharacteristic(UUID uuid) {
        this.uuid = uuid;
    }

    public BleCharacteristic(UUID uuid, UUID serviceUuid, int properties) {
        this.uuid = uuid;
        this.serviceUuid = serviceUuid;
        this.properties = properties;
    }

    // ==================== 属性判断 ====================

    /** 是否支持读取 */
    public boolean canRead() {
        // Only properties are tested, never permissions. For example, properties 0x12 gives
        // canRead true, canWrite false and canNotify true.
        return (properties & PROPERTY_READ) != 0;
    }

    /** 是否支持写入 */
    public boolean canWrite() {
        // Either write kind counts: 0x04 alone or 0x08 alone returns true.
        return (properties & PROPERTY_WRITE) != 0
                || (properties & PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

    /** 是否支持通知 */
    public boolean canNotify() {
        // Notify and indicate are both treated as notification, so 0x20 alone returns true.
        return (properties & PROPERTY_NOTIFY) != 0
                || (properties & PROPERTY_INDICATE) != 0;
    }

    // ==================== Getters / Setters ====================

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public int getProperties() {
        return properties;
    }

    public void setProperties(int properties) {
        this.properties = properties;
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Stores the caller's array reference without copying it, so later changes to that array
     * appear here, and getValue returns the same array.
     */
    public void setValue(byte[] value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Omits the service UUID, permissions and value, and prints properties in decimal; for
        // example, 0x12 prints as 18.
        return String.format("BleCharacteristic{uuid=%s, properties=%d}", uuid, properties);
    }
}
