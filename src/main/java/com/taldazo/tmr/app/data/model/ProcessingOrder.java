package com.taldazo.tmr.app.data.model;

/**
 * 加工单（{@link WorkOrder#getProcessingOrders()} 的元素类型）。
 */
public class ProcessingOrder {
}
