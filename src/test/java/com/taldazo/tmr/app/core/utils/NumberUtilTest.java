package com.taldazo.tmr.app.core.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumberUtilTest {

    @Test
    public void numericMatchesParserNumbersOnly() {
        for (String frame : new String[]{"  +12.050kg N", ".5", "-3", "0.302N", "100000"}) {
            assertTrue(frame, NumberUtil.isNumeric(WeightFrameParser.parse(frame).numericText));
        }
        for (String s : new String[]{null, "", "上料完成", "12.", ".", "1.2.3", "12kg", "NaN", "1e3"}) {
            assertFalse(s, NumberUtil.isNumeric(s));
        }
    }
}
