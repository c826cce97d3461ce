package com.taldazo.tmr.app.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.data.db.BleRecord;
import com.taldazo.tmr.app.data.db.BleRecordDao;
import com.taldazo.tmr.app.data.db.FailRecord;
import com.taldazo.tmr.app.data.db.FailRecordDao;
import com.taldazo.tmr.app.data.db.SensorRecord;
import com.taldazo.tmr.app.data.db.SensorRecordDao;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private Application app;
    private StubServer server;
    private FailRecordDao fails;
    private BleRecordDao ble;
    private SensorRecordDao sensors;
    private ServiceController<SyncService> sync;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer().start();
        AppTestSupport.login(server.baseUrl(), "101", "123456", "1001");
        shadowOf(app).clearStartedServices();
        fails = new FailRecordDao(app);
        ble = new BleRecordDao(app);
        sensors = new SensorRecordDao(app);
        fails.deleteAll();
        ble.deleteAll();
        sensors.deleteAll();
    }

    @After
    public void tearDown() {
        if (sync != null) sync.destroy();
        server.stop();
    }

    /** The params ProcessingFragment/FeedingFragment queue for an offline upload. */
    private static Map<String, String> params(String action, String... kv) {
        Map<String, String> p = new HashMap<>();
        p.put("action", action);
        p.put("ztbh", "001");
        p.put("rlrq", DateUtil.getTodayString());
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return p;
    }

    private void storeBle(String lydm) {
        BleRecord r = new BleRecord();
        r.lydm = lydm;
        r.lysj = DateUtil.formatNow("yyyy-MM-dd HH:mm:ss");
        r.dwjd = "39.916404";
        r.dwwd = "116.410244";
        r.createdAt = System.currentTimeMillis();
        ble.insert(r);
    }

    /** Started as the fragments start it after queueing an offline upload. */
    private void startSync() {
        SyncService.start(app);
        sync = Robolectric.buildService(SyncService.class,
                AppTestSupport.nextStartedService(SyncService.class, "com.taldazo.tmr.app.action.SYNC"))
                .create().startCommand(0, 1);
    }

    @Test
    public void passSendsQueuedAndStoredRowsRemovingAcceptedAndCountingRejected() {
        String now = DateUtil.formatNow("yyyy-MM-dd HH:mm:ss");
        fails.insert("cpjg", params("cpjg", "mxid", "M001", "spsl", "500.00", "jgsj", now));
        fails.insert("cpxl", params("cpxl", "rlid", "R999", "spsl", "100.00", "jgsj", now));
        fails.insert("cpsw", params("cpsw", "rlid", "S001", "nsid", "N01", "spsl", "1000.00", "swsj", now));
        storeBle("C1:00:00:00:00:01");
        storeBle("GPS_ONLY");
        SensorRecord s = new SensorRecord();
        s.address = "C1:00:00:00:00:02";
        s.temperature = 25.5f;
        s.createdAt = System.currentTimeMillis();
        sensors.insert(s);

        startSync();
        AppTestSupport.await("sync pass", () -> fails.getCount() == 1 && ble.getUnuploadedCount() == 0
                && sensors.countUnuploaded() == 0, 10000);

        // errcode 1 删除；R999 不存在 → errcode 0，保留且重试次数 +1
        List<FailRecord> left = fails.getAll();
        assertEquals("cpxl", left.get(0).type);
        assertEquals(1, left.get(0).retryCount);
        assertEquals("M001", server.records("cpjg").get(0).get("mxid"));
        assertEquals("N01", server.records("cpsw").get(0).get("nsid"));
        List<Map<String, String>> cpdw = server.records("cpdw");
        assertEquals(2, cpdw.size());
        assertTrue(cpdw.stream().anyMatch(r -> "C1:00:00:00:00:01".equals(r.get("lydm"))));
        assertTrue(cpdw.stream().anyMatch(r -> "25.5".equals(r.get("lywd"))));
        assertEquals("39.916404", server.records("gps").get(0).get("dwjd"));
    }

    /** On a phone whose language writes decimal commas, the comma-joined lists still get one item a record. */
    @Test
    public void decimalCommaLocaleKeepsUploadListsAligned() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            BleRecord r = new BleRecord();
            r.lydm = "C1:00:00:00:00:01";
            r.lysj = DateUtil.formatNow("yyyy-MM-dd HH:mm:ss");
            r.lyjl = 1.5;
            r.createdAt = System.currentTimeMillis();
            ble.insert(r);
            SensorRecord s = new SensorRecord();
            s.address = "C1:00:00:00:00:02";
            s.temperature = 25.5f;
            s.distance = 1.25;
            s.createdAt = System.currentTimeMillis();
            sensors.insert(s);

            startSync();
            AppTestSupport.await("sync pass", () -> ble.getUnuploadedCount() == 0 && sensors.countUnuploaded() == 0, 10000);
            assertTrue(server.records("cpdw").stream().anyMatch(m -> "1.50".equals(m.get("lyjl"))));
            assertTrue(server.records("cpdw").stream().anyMatch(m -> "25.5".equals(m.get("lywd"))
                    && "1.25".equals(m.get("lyjl"))));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void expiredKeyKeepsEverythingUnchangedAndEndsThePass() {
        fails.insert("cpjg", params("cpjg", "mxid", "M001", "spsl", "500.00",
                "jgsj", DateUtil.formatNow("yyyy-MM-dd HH:mm:ss")));
        storeBle("C1:00:00:00:00:01");
        server.expireKeys();

        startSync();
        AppTestSupport.await("pass to end", () -> shadowOf(sync.get()).isStoppedBySelf(), 10000);

        List<FailRecord> left = fails.getAll();
        assertEquals(1, left.size());
        assertEquals(0, left.get(0).retryCount);
        assertEquals(1, ble.getUnuploadedCount());
        assertTrue(server.records("cpjg").isEmpty());
    }
}
