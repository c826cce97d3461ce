package com.taldazo.tmr.app.core.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GpsCoordinateConverterTest {

    @Test
    public void offsetsInsideChinaOnly() {
        // Beijing: the standard WGS-84 → GCJ-02 offset (about +0.0014° lat, +0.0062° lon)
        assertArrayEquals(new double[]{39.91640428, 116.41024450},
                GpsCoordinateConverter.wgs84ToGcj02(39.915, 116.404), 1e-7);
        // Paris: outside China, unchanged
        assertArrayEquals(new double[]{48.8566, 2.3522},
                GpsCoordinateConverter.wgs84ToGcj02(48.8566, 2.3522), 0);
    }
}
