package com.taldazo.tmr.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.thread.TaskManager;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashLeftByPreviousRunReachesSavedServerAtNextStart() throws Exception {
        TmrApplication app = (TmrApplication) RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "crash_logs");
        // 上一次运行：后台任务的异常由 TaskManager 交给 CrashHandler 记入崩溃文件
        TaskManager.getInstance().submit(() -> { throw new IllegalStateException("previous-run-boom"); });
        AppTestSupport.await("crash file", () -> dir.list() != null && dir.list().length == 1, 10000);

        // 服务器回错误应答（errcode 0）：崩溃文件留到下次启动
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger refused = new AtomicInteger();
        refusing.createContext("/", x -> {
            byte[] body = "{\"errcode\":0,\"errmsg\":\"写入失败\"}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
            refused.incrementAndGet();
        });
        refusing.start();
        app.getSharedPreferences("login_pref", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://127.0.0.1:" + refusing.getAddress().getPort()).commit();
        app.onCreate();
        AppTestSupport.await("refused upload", () -> refused.get() == 1, 10000);
        refusing.stop(0);

        StubServer server = new StubServer().start();
        try {
            app.getSharedPreferences("login_pref", Context.MODE_PRIVATE).edit()
                    .putString("server_url", server.baseUrl()).commit();
            // 下次启动：新进程里服务器地址是内置默认值
            TmrApiService.setBaseUrl("http://tmr-server.example");
            app.onCreate();
            AppTestSupport.await("crash upload", () -> dir.list().length == 0, 10000);
            assertTrue(server.records("gprz").stream().anyMatch(r -> r.get("rzms").startsWith("CrashHandler:")
                    && r.get("rzms").contains("previous-run-boom")));
        } finally {
            server.stop();
        }
    }
}
