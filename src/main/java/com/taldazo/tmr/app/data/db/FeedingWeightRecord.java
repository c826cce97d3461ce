/*
 * Plain holder for one row of feeding_weight_records, filled by FeedingWeightDao.readRecord; the
 * public fields are set without checks.
 */
package com.taldazo.tmr.app.data.db;

/**
 * 投喂重量记录数据模型
 */
public class FeedingWeightRecord {

    /**
     * Values for record_type; the last-process queries match TYPE_PROCESS.
     */
    public static final String TYPE_START = "start";
    public static final String TYPE_PROCESS = "process";
    public static final String TYPE_END = "end";

    public long id;                  // 记录ID
    public String rlid;
    public String nsid;
    public String rlrq;
    public double weight;            // 重量
    public String recordType;        // 记录类型："start"/"process"/"end"
    public boolean isValid;          // 是否有效
    public boolean uploaded;         // 是否已上传
    public long createdAt;           // 创建时间戳（毫秒）
}
