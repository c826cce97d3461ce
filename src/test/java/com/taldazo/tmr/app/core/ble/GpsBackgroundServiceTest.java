package com.taldazo.tmr.app.core.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.taldazo.tmr.app.core.sync.SyncService;
import com.taldazo.tmr.app.core.utils.GpsCoordinateConverter;
import com.taldazo.tmr.app.data.db.BleRecord;
import com.taldazo.tmr.app.data.db.BleRecordDao;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GpsBackgroundServiceTest {

    private Application app;
    private LocationManager lm;
    private BleRecordDao dao;
    private StubServer server;
    private ServiceController<GpsBackgroundService> gps;
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        dao = new BleRecordDao(app);
        dao.deleteAll();
    }

    @After
    public void tearDown() {
        if (gps != null) gps.destroy();
        if (server != null) server.stop();
        Locale.setDefault(locale);
        // the last fix is process-wide: other tests' screens must not see it
        ReflectionHelpers.setStaticField(GpsBackgroundService.class, "hasValidFix", false);
    }

    /** Starts the service from the intent GpsBackgroundService.start sent, as the screens of vehicle users start it. */
    private void startGps() {
        GpsBackgroundService.start(app);
        gps = Robolectric.buildService(GpsBackgroundService.class, AppTestSupport.nextStartedService(GpsBackgroundService.class, null)).create().startCommand(0, 1);
    }

    private void command(String action, String extra, Object value) {
        Intent i = new Intent(app, GpsBackgroundService.class).setAction(action);
        if (value instanceof Boolean) i.putExtra(extra, (Boolean) value); else i.putExtra(extra, (String) value);
        gps.withIntent(i).startCommand(0, 2);
    }

    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowMainLooper().idle();
    }

    private long interval() {
        return shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
    }

    private int gpsRows() {
        return dao.getUnuploadedGpsRecords(100).size();
    }

    @Test
    public void fixIsKeptAsGcj02StoredAsGpsOnlyAndUploaded() throws Exception {
        Locale.setDefault(Locale.GERMANY);   // a decimal-comma language still stores point decimals
        server = new StubServer().start();
        AppTestSupport.login(server.baseUrl(), "101", "123456", "2001");
        startGps();
        fix(39.915, 116.404);

        double[] gcj = GpsCoordinateConverter.wgs84ToGcj02(39.915, 116.404);
        assertTrue(GpsBackgroundService.hasValidFix());
        assertEquals(gcj[0], GpsBackgroundService.getLastLatitude(), 1e-9);
        assertEquals(gcj[1], GpsBackgroundService.getLastLongitude(), 1e-9);

        shadowMainLooper().idleFor(Duration.ofMinutes(5));
        List<BleRecord> rows = dao.getUnuploadedGpsRecords(10);
        assertEquals(1, rows.size());
        assertEquals(String.format(Locale.ROOT, "%.6f", gcj[0]), rows.get(0).dwjd);
        assertEquals(String.format(Locale.ROOT, "%.6f", gcj[1]), rows.get(0).dwwd);

        Intent upload = AppTestSupport.nextStartedService(SyncService.class, "com.taldazo.tmr.app.action.GPS_UPLOAD");
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class, upload).create().startCommand(0, 1);
        AppTestSupport.await("gps upload", () -> gpsRows() == 0, 10000);
        List<Map<String, String>> sent = server.records("gps");
        assertEquals(1, sent.size());
        assertEquals(rows.get(0).dwjd, sent.get(0).get("dwjd"));
        assertEquals(rows.get(0).lysj, sent.get(0).get("dwsj"));
        sync.destroy();
    }

    @Test
    public void stillVehicleSavesOnceWhileModeAndTuiLiaoIntentsChangePace() {
        startGps();
        assertEquals(300_000, interval());
        fix(39.915, 116.404);
        shadowMainLooper().idleFor(Duration.ofMinutes(10));
        assertEquals(1, gpsRows());

        // 混料/撒料界面切换快速模式：3 s 一次，移动 10 m 即存
        command(GpsBackgroundService.ACTION_SET_GPS_MODE, GpsBackgroundService.EXTRA_GPS_MODE, "fast_3s");
        assertEquals(3_000, interval());
        fix(39.91509, 116.404);
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        assertEquals(2, gpsRows());

        // 退出推料回到 NORMAL；推料中 NORMAL 下移动超过 20 m 升级为 FAST_3S
        command(GpsBackgroundService.ACTION_SET_TUI_LIAO, GpsBackgroundService.EXTRA_TUI_LIAO_ACTIVE, false);
        assertEquals(300_000, interval());
        command(GpsBackgroundService.ACTION_SET_TUI_LIAO, GpsBackgroundService.EXTRA_TUI_LIAO_ACTIVE, true);
        fix(39.9154, 116.404);
        shadowMainLooper().idleFor(Duration.ofMinutes(5));
        assertEquals(3_000, interval());
        assertEquals(3, gpsRows());
    }
}
