package com.taldazo.tmr.app.core.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScaleTrendDetectorTest {

    private final List<String> events = new ArrayList<>();

    private ScaleTrendDetector detector() {
        ScaleTrendDetector d = new ScaleTrendDetector(new ScaleTrendDetector.Listener() {
            @Override public void onTrendChanged(ScaleTrendDetector.Trend o, ScaleTrendDetector.Trend n) {
                events.add(n.name());
            }
            @Override public void onContinuousRise(double start, double cur, double amount) {
                events.add("rise " + start + "->" + cur);
            }
            @Override public void onContinuousFall(double start, double cur, double amount) {
                events.add("fall " + start + "->" + cur);
            }
            @Override public void onReset() {
                events.add("reset");
            }
        });
        d.setRiseThreshold(5);
        d.setRiseSamples(3);
        d.setRiseAmount(30);
        d.setFallThreshold(5);
        d.setFallSamples(3);
        d.setFallAmount(30);
        return d;
    }

    @Test
    public void riseFiresOnceWhenStepsAndAmountAreReached() {
        ScaleTrendDetector d = detector();
        // the first reading is compared with 0; flat readings keep the run
        for (double w : new double[]{6, 12, 12, 18, 24, 30, 100}) d.feed(w);
        assertEquals(List.of("RISING", "STABLE", "RISING", "rise 0.0->30.0"), events);
    }

    @Test
    public void fallFiresFromWeightBeforeFirstDropAndRiseRearmsIt() {
        ScaleTrendDetector d = detector();
        for (double w : new double[]{100, 90, 80, 70}) d.feed(w);
        assertEquals(100.0, d.getFallStartWeight(), 0);
        assertEquals("fall 100.0->70.0", events.get(events.size() - 1));
        // a small step counts as flat, a rise resets the fall run
        for (double w : new double[]{68, 80, 70, 60, 50}) d.feed(w);
        assertEquals("fall 80.0->50.0", events.get(events.size() - 1));
        assertEquals(ScaleTrendDetector.Trend.FALLING, d.getTrend());

        d.reset();
        assertEquals("reset", events.get(events.size() - 1));
        assertEquals(ScaleTrendDetector.Trend.RISING, d.feed(10));
    }
}
