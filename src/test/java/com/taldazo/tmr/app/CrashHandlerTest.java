package com.taldazo.tmr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    @Test
    public void directCallOnlyRecordsWhileRealCrashGoesToPreviousHandler() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        Context ctx = RuntimeEnvironment.getApplication();
        CrashHandler handler = CrashHandler.getInstance();
        handler.init(ctx);

        // 直接调用（BaseActivity/TaskManager 对已捕获异常的用法）：记录，进程继续
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("direct-boom"));
        assertTrue(handedOn.isEmpty());
        File[] files = new File(ctx.getFilesDir(), "crash_logs").listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("direct-boom"));
        assertTrue(ShadowLog.getLogsForTag("[C]CrashHandler").stream().anyMatch(l -> l.msg.contains("direct-boom")));

        // 真正的未捕获异常：记录后交给原处理器
        RuntimeException crash = new RuntimeException("real-crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
    }

    @Test
    public void retryUploadsRecordedCrashesAsGprzAndDeletesTheirFiles() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("retry-boom"));
        File dir = new File(ctx.getFilesDir(), "crash_logs");
        StubServer server = new StubServer().start();
        try {
            TmrApiService.setBaseUrl(server.baseUrl());
            CrashHandler.getInstance().retryFailedUploads();
            AppTestSupport.await("crash upload", () -> dir.list().length == 0, 10000);
            assertTrue(server.records("gprz").stream().anyMatch(r -> r.get("rzms").startsWith("CrashHandler:")
                    && r.get("rzms").contains("retry-boom") && "0".equals(r.get("gpsl"))));
        } finally {
            server.stop();
        }
    }
}
