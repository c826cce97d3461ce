package com.taldazo.tmr.app.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexUtilTest {

    @Test
    public void twoDigitsPerByteAndNullSafe() {
        assertEquals("00050AFF", HexUtil.bytesToHex(new byte[]{0, 5, 10, (byte) 0xFF}));
        assertEquals("", HexUtil.bytesToHex(null));
    }
}
