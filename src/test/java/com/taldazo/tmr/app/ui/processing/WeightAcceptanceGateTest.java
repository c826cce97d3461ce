package com.taldazo.tmr.app.ui.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 重量接收门：去重窗与小待投量中位数滤波（中位数路径写 android.util.Log，故用 Robolectric）。 */
@RunWith(RobolectricTestRunner.class)
public class WeightAcceptanceGateTest {

    @Test
    public void dedupeDropsTheSameTextForFiveSecondsFromItsFirstAcceptance() {
        WeightAcceptanceGate g = new WeightAcceptanceGate();
        assertFalse(g.checkDedupe("12.50", 0));
        assertTrue(g.checkDedupe("12.50", 4999));
        assertFalse(g.checkDedupe("12.50", 5000));
        assertFalse(g.checkDedupe("13.00", 5001));
        g.clearDedup();
        assertFalse(g.checkDedupe("13.00", 5002));
    }

    @Test
    public void smallTargetsAreSmoothedByTheMedianOfTheLastFiveReadings() {
        WeightAcceptanceGate g = new WeightAcceptanceGate();
        assertEquals(10, g.feedCluster(10, 8, 10, false, false, "上料"), 0);
        assertEquals(30, g.feedCluster(30, 8, 10, false, false, "上料"), 0);
        assertEquals(20, g.feedCluster(20, 8, 10, false, false, "上料"), 0);
        assertEquals(30, g.feedCluster(40, 8, 10, false, false, "上料"), 0);   // 偶数个取上中位
        // 计划量超过基准、非上料、或已完成：原值返回且不入窗
        assertEquals(99, g.feedCluster(99, 20, 10, false, false, "上料"), 0);
        assertEquals(99, g.feedCluster(99, 8, 10, false, false, "下料"), 0);
        assertEquals(99, g.feedCluster(99, 8, 10, true, false, "上料"), 0);
        assertEquals(25, g.feedCluster(25, 8, 10, false, false, "上料"), 0);
        g.clearCluster();
        assertEquals(7, g.feedCluster(7, 8, 10, false, false, "上料"), 0);
    }
}
