package com.taldazo.tmr.app.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginFlushesQueuedCriticalEntriesAsGprzWithUsersKey() throws Exception {
        // 有网络（LogUtil 只在有网且已登录时上传）
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        server = new StubServer().start();
        LogUtil.c("Probe", "queued,before");
        AppTestSupport.login(server.baseUrl(), "101", "123456", "1001");

        AppTestSupport.await("gprz upload", () -> server.records("gprz").stream()
                .anyMatch(r -> r.get("rzms").startsWith("LogUtil:初始化生产端")), 10000);
        List<Map<String, String>> sent = server.records("gprz");
        String key = TmrApiService.getInstance().getCurrentUser().getKey();
        assertTrue(sent.stream().allMatch(r -> key.equals(r.get("keym"))));
        // 逗号换成全角，不拆开逗号拼接的字段；c() 记为异常（gpsl 0）
        assertTrue(sent.stream().anyMatch(r -> "Probe:queued，before".equals(r.get("rzms")) && "0".equals(r.get("gpsl"))));
        assertEquals(1, sent.stream().filter(r -> r.get("rzms").startsWith("LogUtil:初始化生产端")).count());
    }
}
