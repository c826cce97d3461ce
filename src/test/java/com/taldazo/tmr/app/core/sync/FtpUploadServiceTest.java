package com.taldazo.tmr.app.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldazo.tmr.app.testing.AppTestSupport;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FtpUploadServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private FtpServer server;
    private File home;
    private File log;
    private ServiceController<FtpUploadService> service;

    /** FTP server on 127.0.0.1; the app finds it through login_pref server_url and tmr_settings ftp_port. */
    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("ftp-home");
        server = AppTestSupport.startFtpServer(home);

        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("login_pref", Context.MODE_PRIVATE).edit()
                .putString("user_no", "101").putString("user_name", "张师傅").putInt("vehicleType", 1).commit();
        log = new File(app.getExternalFilesDir("weight_logs"), "weight_2026-01-01_080000-093000.csv");
        Files.write(log.toPath(), "t,1.00".getBytes());
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tmr_sync.db"), null)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS probe (v TEXT)");
            db.execSQL("INSERT INTO probe VALUES ('kept')");
        }
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        server.stop();
    }

    /** Started as the screens and the exit path start it (FtpUploadService.start); waits for its single run to end. */
    private void runService(String gpLog) {
        app.getSharedPreferences("tmr_settings", Context.MODE_PRIVATE).edit().putString("gp_log", gpLog).commit();
        FtpUploadService.start(app);
        service = Robolectric.buildService(FtpUploadService.class,
                AppTestSupport.nextStartedService(FtpUploadService.class, null)).create().startCommand(0, 1);
        AppTestSupport.await("upload run to end", () -> shadowOf(service.get()).isStoppedBySelf(), 15000);
    }

    @Test
    public void gpLog2UploadsArchivedLogsAndDatabaseBackup() {
        runService("2");

        assertTrue(new File(home, "tmr/weight_logs/" + log.getName()).exists());
        assertFalse(log.exists());
        File[] backups = new File(home, "tmr").listFiles((d, n) -> n.startsWith("tmr_sync_101-张师傅_1_") && n.endsWith(".db"));
        assertEquals(1, backups.length);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(backups[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT v FROM probe", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("kept", c.getString(0));
        }
    }

    @Test
    public void otherGpLogUploadsNothing() {
        runService("1");

        assertEquals(0, home.list().length);
        assertTrue(log.exists());
    }
}
