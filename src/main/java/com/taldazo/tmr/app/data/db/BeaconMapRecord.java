package com.taldazo.tmr.app.data.db;

/**
 * 信标地图记录
 * <p>
 * 对应 beacon_maps 表。
 */
public class BeaconMapRecord {
    /** 自增主键 */
    public long id;
    /** 信标地图名称 */
    public String name;
    /** 信标地图完整 JSON */
    public String dataJson;
    /** 创建时间戳（毫秒） */
    public long createdAt;
}
