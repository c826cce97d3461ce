package com.taldazo.tmr.app.core.ble;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import org.junit.Test;

public class BlePermissionHelperTest {

    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;

    @Test
    public void resultIsTrueOnlyForCode1001WithAllGranted() {
        String[] perms = {"a", "b"};
        assertTrue(BlePermissionHelper.onRequestPermissionsResult(1001, perms, new int[]{G, G}));
        assertFalse(BlePermissionHelper.onRequestPermissionsResult(1001, perms, new int[]{G, D}));
        assertFalse(BlePermissionHelper.onRequestPermissionsResult(1001, new String[0], new int[0]));
        assertFalse(BlePermissionHelper.onRequestPermissionsResult(100, perms, new int[]{G, G}));
        assertFalse(BlePermissionHelper.onRequestPermissionsResult(11099, perms, new int[]{G, G}));
    }
}
