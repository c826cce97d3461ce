package com.taldazo.tmr.app.core.ble;

import java.util.List;

/**
 * BLE 连接回调接口
 */
public interface BleConnectCallback {

    /** 连接成功 */
    void onConnected(BleDevice device);

    /** 断开连接 */
    default void onDisconnected(BleDevice device, int status) {
        // 默认空实现，子类按需重写
    }

    /** 连接失败 */
    default void onConnectionFailed(String address, int errorCode) {
        // 默认空实现，子类按需重写
    }

    /** 服务发现完成 */
    default void onServicesDiscovered(BleDevice device, List<BleService> services) {
        // 默认空实现，子类按需重写
    }

    /** 特征值读取完成 */
    default void onCharacteristicRead(BleDevice device, BleCharacteristic characteristic, byte[] value) {
        // 默认空实现，子类按需重写
    }

    /** 特征值写入完成 */
    default void onCharacteristicWrite(BleDevice device, BleCharacteristic characteristic) {
        // 默认空实现，子类按需重写
    }

    /** 特征值通知 */
    default void onCharacteristicChanged(BleDevice device, BleCharacteristic characteristic, byte[] value) {
        // 默认空实现，子类按需重写
    }

    /** RSSI 读取完成 */
    default void onReadRemoteRssi(BleDevice device, int rssi) {
        // 默认空实现，子类按需重写
    }

    /** TX 功率读取完成 */
    default void onTxPowerRead(BleDevice device, int txPower) {
        // 默认空实现，子类按需重写
    }
}
