package com.taldazo.tmr.app.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MapSafeUtilTest {

    @Test
    public void getReturnsNullForNullOrOutOfRange() {
        Map<String, Object> a = new HashMap<>();
        a.put("k", "v");
        Map<String, Object> b = new HashMap<>();
        List<Map<String, Object>> list = new ArrayList<>(Arrays.asList(a, b));

        assertSame(a, MapSafeUtil.safeGet(list, 0));
        assertNull(MapSafeUtil.safeGet(list, -1));
        assertNull(MapSafeUtil.safeGet(list, 2));
        assertNull(MapSafeUtil.safeGet((List<Map<String, Object>>) null, 0));
        assertSame(b, MapSafeUtil.safeLast(list));
        assertNull(MapSafeUtil.safeLast(new ArrayList<>()));
        assertNull(MapSafeUtil.safeLast(null));
        assertEquals("v", MapSafeUtil.safeGet(a, "k"));
        assertNull(MapSafeUtil.safeGet((Map<String, Object>) null, "k"));
    }

    @Test
    public void strDblAndEqConvertSafely() {
        assertEquals("", MapSafeUtil.str(null));
        assertEquals("3", MapSafeUtil.str(3));
        assertEquals(2.5, MapSafeUtil.dbl(2.5), 0);
        assertEquals(3.0, MapSafeUtil.dbl(3), 0);
        assertEquals(12.5, MapSafeUtil.dbl(" 12.5 "), 0);
        assertEquals(0.0, MapSafeUtil.dbl(null), 0);
        assertEquals(0.0, MapSafeUtil.dbl("  "), 0);
        assertEquals(0.0, MapSafeUtil.dbl("abc"), 0);
        assertTrue(MapSafeUtil.eq(null, ""));
        assertTrue(MapSafeUtil.eq(0, "0"));
        assertFalse(MapSafeUtil.eq("0", "1"));
    }
}
