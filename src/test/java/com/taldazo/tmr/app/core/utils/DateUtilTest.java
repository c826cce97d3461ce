package com.taldazo.tmr.app.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void nullPathsAndNextDay() {
        assertNull(DateUtil.parse(null, "yyyy-MM-dd"));
        assertNull(DateUtil.parse("上料完成", "yyyy-MM-dd"));
        assertNull(DateUtil.addDays(null, 1));
        assertEquals("", DateUtil.formatDate(null, "yyyy-MM-dd"));
        assertEquals("2024-02-29", DateUtil.formatDate(
                DateUtil.addDays(DateUtil.parse("2024-02-28", "yyyy-MM-dd"), 1), "yyyy-MM-dd"));
    }
}
