package com.taldazo.tmr.app.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldazo.tmr.app.data.db.ProcessingWeightRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ProcessingRecordUtilTest {

    private static ProcessingWeightRecord rec(long id, String type, double weight, long createdAt) {
        ProcessingWeightRecord r = new ProcessingWeightRecord();
        r.id = id;
        r.recordType = type;
        r.weight = weight;
        r.createdAt = createdAt;
        return r;
    }

    @Test
    public void rlrqFallbackTakesFirstNonBlankThenToday() {
        Map<String, Object> order = new HashMap<>();
        order.put("rlrq", "2024-01-01");
        assertEquals("2024-01-02", ProcessingRecordUtil.rlrqFallback("2024-01-02", order, "2024-01-03"));
        assertEquals("2024-01-01", ProcessingRecordUtil.rlrqFallback(" ", order, "2024-01-03"));
        assertEquals("2024-01-03", ProcessingRecordUtil.rlrqFallback("", null, "2024-01-03"));
        order.put("rlrq", null);
        assertEquals(DateUtil.getTodayString(), ProcessingRecordUtil.rlrqFallback(null, order, " "));
    }

    @Test
    public void anchorOnlyOnceReadingLeftThePeak() {
        assertFalse(ProcessingRecordUtil.shouldAnchorXialiaoStart(600, 600, 0.0));
        assertTrue(ProcessingRecordUtil.shouldAnchorXialiaoStart(600, 599.9, 0.0));
    }

    @Test
    public void filterByIntervalKeepsBoundsLastAndFirstDrop() {
        ProcessingWeightRecord start = rec(1, "start", 10, 0);
        ProcessingWeightRecord first = rec(2, "process", 20, 1000);
        ProcessingWeightRecord tooSoon = rec(3, "process", 30, 4000);
        ProcessingWeightRecord spaced = rec(4, "process", 40, 12000);
        ProcessingWeightRecord drop = rec(5, "process", 5, 13000);
        ProcessingWeightRecord tooSoon2 = rec(6, "process", 50, 14000);
        ProcessingWeightRecord last = rec(7, "process", 60, 15000);
        ProcessingWeightRecord end = rec(8, "end", 60, 15500);
        List<ProcessingWeightRecord> records = new ArrayList<>(Arrays.asList(
                end, last, tooSoon2, drop, spaced, tooSoon, first, start));

        assertEquals(Arrays.asList(3L, 6L), ProcessingRecordUtil.filterByInterval(records, 10));
    }

    @Test
    public void sameSecondAsLastProcessMarksOtherProcessOnly() {
        List<ProcessingWeightRecord> records = Arrays.asList(
                rec(1, "process", 20, 4999),
                rec(2, "start", 10, 5000),
                rec(3, "process", 30, 5100),
                rec(4, "process", 40, 5900),
                rec(5, "end", 40, 5950));
        assertEquals(Collections.singletonList(3L),
                ProcessingRecordUtil.sameSecondAsLastProcessInvalidIds(records));
        assertTrue(ProcessingRecordUtil.sameSecondAsLastProcessInvalidIds(
                Collections.singletonList(rec(1, "end", 0, 5000))).isEmpty());
    }

    @Test
    public void filterNonMonotonicSkipsEndAndKeepsBaseOnViolation() {
        List<ProcessingWeightRecord> down = Arrays.asList(
                rec(1, "process", 600, 0),
                rec(2, "process", 590, 1),
                rec(3, "process", 595, 2),     // rises: invalid, base stays 590
                rec(4, "process", 592, 3),     // still above 590: invalid
                rec(5, "process", 590.004, 4), // same value within 0.005
                rec(6, "process", 0, 5),
                rec(7, "end", 600, 6));
        assertEquals(Arrays.asList(3L, 4L), ProcessingRecordUtil.filterNonMonotonic(down, false));
    }

    @Test
    public void autoCloseNeedsUnloadingPhaseAndEvidence() {
        assertFalse(ProcessingRecordUtil.canAutoClose(false, true, true));
        assertFalse(ProcessingRecordUtil.canAutoClose(true, false, false));
        assertTrue(ProcessingRecordUtil.canAutoClose(true, true, false));
        assertTrue(ProcessingRecordUtil.canAutoClose(true, false, true));
    }
}
