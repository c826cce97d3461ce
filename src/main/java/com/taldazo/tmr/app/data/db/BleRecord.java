/*
 * Mutable holder for one ble_records row, written by BleRecordDao.insert and filled by
 * BleRecordDao.readRecord; the fields ending in 1, 2 and 3 form three parallel groups stored in
 * matching columns.
 */
package com.taldazo.tmr.app.data.db;

/**
 * BLE 定位记录数据模型
 * <p>
 * 对应 ble_records 表。
 */
public class BleRecord {

    /** 自增主键 */
    public long id;

    // ===== 标签基本信息 =====
    /** 标签设备码（BLE 地址） */
    public String lydm;
    public String lymc;
    public String lysj;
    public double lyjl;
    /**
     * These four start as "0"; BleRecordDao's recent-record lookups skip rows whose lywd is '0',
     * so a record left at this default is never returned there.
     */
    public String lysd = "0";
    public String lywd = "0";
    public String nsid = "0";
    public String dqzl = "0";
    /** 数据来源 */
    public int source = 0;

    public int lydl;
    public String dwjd;
    public String dwwd;

    // ===== 基站1 =====
    public String dm1;
    public double jl1;
    public String wd1;
    public String sd1;
    public int dl1;

    // ===== 基站2 =====
    public String dm2;
    public double jl2;
    public String wd2;
    public String sd2;
    public int dl2;

    // ===== 基站3 =====
    public String dm3;
    public double jl3;
    public String wd3;
    public String sd3;
    public int dl3;

    // ===== 上传状态 =====
    /** 上传状态（0=未上传, 1=已上传） */
    public int uploaded;
    /** 上传成功时间戳，未上传时为 0 */
    public long uploadedAt;
    /** 入库时间戳 */
    public long createdAt;
    /** 上传批次ID */
    public String batchId;
}
