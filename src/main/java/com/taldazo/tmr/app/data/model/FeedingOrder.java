package com.taldazo.tmr.app.data.model;

/**
 * 饲喂单（{@link WorkOrder#getFeedingOrders()} 的元素类型）。
 */
public class FeedingOrder {
}
