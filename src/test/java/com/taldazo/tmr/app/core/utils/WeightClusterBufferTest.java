package com.taldazo.tmr.app.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeightClusterBufferTest {

    @Test
    public void largestClusterWinsAndGivesItsNewestValue() {
        WeightClusterBuffer b = new WeightClusterBuffer(1.0);
        double out = 0;
        for (double w : new double[]{0.0, 0.1, 40.0, 0.05, 0.12}) out = b.feed(w);
        assertEquals(0.12, out, 0);
        // the spike alone cannot win
        assertEquals(0.12, b.clustered(), 0);
        b.reset();
        assertEquals(0.0, b.clustered(), 0);
    }

    @Test
    public void tieGoesToNewestAndClusterIsMeasuredFromItsFirstValue() {
        WeightClusterBuffer tie = new WeightClusterBuffer(1.0, 4);
        tie.feed(10);
        tie.feed(50.2);
        tie.feed(10.5);
        assertEquals(50.0, tie.feed(50), 0);

        // 0, 0.8, 1.6 with tolerance 1 split into [0, 0.8] and [1.6]
        WeightClusterBuffer chain = new WeightClusterBuffer(1.0);
        chain.feed(0.8);
        chain.feed(0);
        assertEquals(0.0, chain.feed(1.6), 0);
    }

    @Test
    public void windowDropsOldestFrames() {
        WeightClusterBuffer b = new WeightClusterBuffer(1.0, 3);
        for (double w : new double[]{1, 1, 1, 9}) b.feed(w);
        assertEquals(1.0, b.clustered(), 0);
        assertEquals(9.0, b.feed(9), 0);
    }
}
