/*
 * Plain data holder for one daily ration order, its create and sync times, and the processing and
 * feeding orders linked to it. All fields are read and written through unchecked getters and
 * setters. The two child lists stay null until a setter supplies them, and they are stored as the
 * very list object passed in. toString shows only the order number, the name and the status.
 */
package com.taldazo.tmr.app.data.model;

import java.util.List;

/**
 * 日料单模型类
 */
public class WorkOrder {
    private long id;
    private String orderNo;          // 订单号
    /**
     * Kept as text, and this class enforces no date format.
     */
    private String orderDate;        // 订单日期
    private String key;              // 唯一标识
    private int status;              // 状态
    private long createTime;         // 创建时间
    private long syncTime;           // 同步时间

    private String rlmc;             // 日料名称
    private String rlbh;             // 日料编号
    private String bc;               // 班次
    /**
     * Held as an int, so a fractional total cannot be stored here.
     */
    private int zsl;                 // 总数量

    // 关联的加工单列表
    private List<ProcessingOrder> processingOrders;

    // 关联的饲喂单列表
    private List<FeedingOrder> feedingOrders;
    // Getter和Setter方法
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getOrderNo() { return orderNo; }
    public void setOrderNo(String orderNo) { this.orderNo = orderNo; }

    public String getOrderDate() { return orderDate; }
    public void setOrderDate(String orderDate) { this.orderDate = orderDate; }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }

    public long getSyncTime() { return syncTime; }
    public void setSyncTime(long syncTime) { this.syncTime = syncTime; }

    public String getRlmc() { return rlmc; }
    public void setRlmc(String rlmc) { this.rlmc = rlmc; }

    public String getRlbh() { return rlbh; }
    public void setRlbh(String rlbh) { this.rlbh = rlbh; }

    public String getBc() { return bc; }
    public void setBc(String bc) { this.bc = bc; }

    public int getZsl() { return zsl; }
    public void setZsl(int zsl) { this.zsl = zsl; }

    /**
     * Returns the stored list object itself, so a caller that modifies it changes this order's
     * children, and it is null if never set.
     */
    public List<ProcessingOrder> getProcessingOrders() { return processingOrders; }
    public void setProcessingOrders(List<ProcessingOrder> processingOrders) { this.processingOrders = processingOrders; }

    public List<FeedingOrder> getFeedingOrders() { return feedingOrders; }
    public void setFeedingOrders(List<FeedingOrder> feedingOrders) { this.feedingOrders = feedingOrders; }
    @Override
    public String toString() {
        // Only three fields appear, so two orders with the same number, name and status print
        // alike.
        return "WorkOrder{" +
                "orderNo='" + orderNo + '\'' +
                ", rlmc='" + rlmc + '\'' +
                ", status=" + status +
                '}';
    }
}
