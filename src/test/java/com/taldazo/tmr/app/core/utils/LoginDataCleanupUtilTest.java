package com.taldazo.tmr.app.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.taldazo.tmr.app.data.db.BleRecord;
import com.taldazo.tmr.app.data.db.BleRecordDao;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.app.ui.login.LoginActivity;
import com.taldazo.tmr.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginDataCleanupUtilTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private static void ble(BleRecordDao dao, String lydm, long age, int uploaded) {
        BleRecord r = new BleRecord();
        r.lydm = lydm;
        r.createdAt = System.currentTimeMillis() - age;
        r.lysj = "2026-01-01 00:00:00";
        r.uploaded = uploaded;
        dao.insert(r);
    }

    private static File file(File dir, String name, long age) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[]{1});
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    /** Run as LoginActivity runs it once the system config of a saved session has loaded. */
    @Test
    public void loginPageRemovesAgedRowsAndFilesAndKeepsTheRest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BleRecordDao dao = new BleRecordDao(app);
        dao.deleteAll();
        ble(dao, "OLD_SENT", 8 * DAY, 1);
        ble(dao, "OLD_UNSENT", 8 * DAY, 0);
        ble(dao, "RECENT_SENT", 6 * DAY, 1);
        File oldLog = file(app.getExternalFilesDir("weight_logs"), "old.csv", 2 * DAY + 1000);
        File newLog = file(app.getExternalFilesDir("weight_logs"), "new.csv", 0);
        File oldImage = file(new File(app.getCacheDir(), "http_images"), "old.jpg", 2 * DAY + 1000);

        server = new StubServer().start();
        AppTestSupport.prepareLogin(server.baseUrl(), true);
        app.getSharedPreferences("login_pref", Context.MODE_PRIVATE).edit()
                .putString("keym", server.keyFor("101", "1001", "1")).commit();
        Robolectric.buildActivity(LoginActivity.class).setup();

        AppTestSupport.await("cleanup", () -> !oldImage.exists() && !oldLog.exists(), 10000);
        List<BleRecord> left = dao.getSince(0);
        assertEquals(2, left.size());
        assertEquals("OLD_UNSENT", left.get(0).lydm);
        assertEquals("RECENT_SENT", left.get(1).lydm);
        assertTrue(newLog.exists());
    }
}
