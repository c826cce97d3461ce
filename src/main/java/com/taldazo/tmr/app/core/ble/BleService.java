package com.taldazo.tmr.app.core.ble;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE 服务封装
 */
public class BleService {

    /** 服务 UUID */
    private final UUID uuid;
    /** 类型：0 主服务，1 次服务 */
    private final int type;
    /** 服务下的特征值 */
    private final List<BleCharacteristic> characteristics = new ArrayList<>();

    public BleService(UUID uuid, int type) {
        this.uuid = uuid;
        this.type = type;
    }

    public void addCharacteristic(BleCharacteristic characteristic) {
        characteristics.add(characteristic);
    }
}
