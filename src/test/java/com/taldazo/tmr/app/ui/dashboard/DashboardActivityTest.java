package com.taldazo.tmr.app.ui.dashboard;

import static com.taldazo.tmr.app.testing.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.content.Intent;
import android.widget.GridLayout;
import android.widget.TextView;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** 看板在固定端口监听（心跳 5007、LED 5015），向生产端 5008 要工单；测试在 127.0.0.1 上扮演生产端。 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.taldazo.tmr.app.ui.dashboard")   // 看门狗的 System.currentTimeMillis 走模拟时钟
public class DashboardActivityTest {

    private StubServer server;
    private DatagramSocket producer;   // 生产端的工单请求端口 5008
    private DatagramSocket sender;
    private ActivityController<DashboardActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        producer = new DatagramSocket(5008, InetAddress.getLoopbackAddress());
        producer.setSoTimeout(50);
        sender = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        producer.close();
        sender.close();
        server.stop();
    }

    private void send(int port, String text, Charset cs) {
        byte[] b = text.getBytes(cs);
        try {
            sender.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** 收到看板的工单请求就回工单，回了返回 true */
    private boolean answerRequest() {
        DatagramPacket p = new DatagramPacket(new byte[256], 256);
        try {
            producer.receive(p);
        } catch (SocketTimeoutException e) {
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (!"!@TMR_WO_REQ#@!".equals(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8))) {
            return false;   // 别的进程发到 5008 的报文
        }
        byte[] rsp = ("!@TMR_WO_RSP#@!:{\"pfmc\":\"泌乳牛配方\",\"rlrq\":\"2026-01-05\",\"jhsl\":\"3000\",\"jgcl\":\"1001\"}")
                .getBytes(StandardCharsets.UTF_8);
        try {
            producer.send(new DatagramPacket(rsp, rsp.length, p.getSocketAddress()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return true;
    }

    private static String text(GridLayout grid, int id) {
        return ((TextView) grid.getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void heartbeatWorkOrderLedLinesAndStaleProducer() {
        RuntimeEnvironment.getApplication().getSharedPreferences("login_pref", Context.MODE_PRIVATE)
                .edit().putBoolean("show_dashboard", true).commit();
        Intent next = AppTestSupport.login(server.baseUrl(), "101", "123456", "1001");
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(DashboardActivity.class, next).setup();
        GridLayout grid = controller.get().findViewById(R.id.grid_panels);

        await("work order request after a heartbeat", () -> {
            send(5007, "TMR:PRODUCER:P1", StandardCharsets.UTF_8);
            return answerRequest();
        }, 10000);
        await("work order panel", () -> grid.getChildCount() == 1 && "泌乳牛配方".equals(text(grid, R.id.tv_pfmc)), 10000);
        assertEquals("计划量: 3000", text(grid, R.id.tv_jhsl));
        assertEquals("生产区: 1001", text(grid, R.id.tv_jgcl));

        await("LED lines", () -> {
            send(5015, "!#001上料中%r1234.5kg%r玉米青贮$$", Charset.forName("GBK"));
            return "玉米青贮".equals(text(grid, R.id.tv_udp_line3));
        }, 10000);
        assertEquals("上料中", text(grid, R.id.tv_udp_line1));
        assertEquals("1234.5kg", text(grid, R.id.tv_udp_line2));
        assertEquals("--", text(grid, R.id.tv_udp_line4));

        // 心跳停了：15 s 后变灰，再过 30 s 移除，只剩占位面板
        shadowMainLooper().idleFor(Duration.ofSeconds(25));
        assertEquals(0xFF666666, ((TextView) grid.getChildAt(0).findViewById(R.id.tv_pfmc)).getCurrentTextColor());
        assertEquals("泌乳牛配方", text(grid, R.id.tv_pfmc));
        shadowMainLooper().idleFor(Duration.ofSeconds(35));
        assertEquals(1, grid.getChildCount());
        assertEquals("--", text(grid, R.id.tv_pfmc));
    }
}
