package com.taldazo.tmr.app.data.db;

/**
 * 待同步失败记录实体
 * 对应 failed_submissions 表的一行数据
 */
public class FailRecord {

    /**
     * 自增主键
     */
    public long id;

    /**
     * 业务类型
     */
    public String type;

    /**
     * 请求参数 JSON
     */
    public String paramsJson;

    /**
     * 图片 JSON
     */
    public String imagesJson;

    /**
     * 记录创建时间（毫秒时间戳）
     */
    public long createdAt;

    /**
     * 已重试次数
     */
    public int retryCount;

    /**
     * 最后一次失败原因
     */
    public String lastError;
}
