/*
 * Measures a router's TCP and UDP behaviour from the device and condenses the readings into
 * per-protocol grades and a combined score. evaluate and evaluateQuick each start a new thread.
 * That thread fills one ProbeReport with the measure* helpers in a fixed order, TCP first and then
 * UDP, grades it, and passes it to the Callback on that same worker thread. The full path measures
 * every figure. The quick path takes a few short samples and derives concurrency, jitter and burst
 * from them with fixed rules. TCP setup and concurrency probes connect to port 80, throughput goes
 * to TCP_TEST_PORT on a separate server, and UDP probes expect datagrams echoed from
 * UDP_TEST_PORT.
 */
package com.taldazo.tmr.app.core.utils;

import android.util.Log;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * 路由器 TCP/UDP 能力评测。
 *
 * TCP 评测项:
 *   1. 建连耗时 — TCP 三次握手延迟
 *   2. 最大并发连接数 — 能建立的最大 TCP 连接数
 *   3. TCP 吞吐量
 *
 * UDP 评测项:
 *   1. UDP RTT — 往返延迟
 *   2. UDP 丢包率 — 高负载下的丢包率
 *   3. UDP 延迟波动 — 抖动
 *   4. UDP 并发包数 — 每秒能发送的最大 UDP 包数
 *
 * 使用方式:
 *   RouterTcpUdpProbe.evaluate("192.168.31.1", null, new RouterTcpUdpProbe.Callback() { ... });
 */
public class RouterTcpUdpProbe {

    private static final String TAG = "RouterProbe";
    private static final int TCP_TEST_PORT = 4097;  // 评测用 TCP 端口
    private static final int UDP_TEST_PORT = 4098;  // 评测用 UDP 回显端口
    /**
     * Connect timeout used only for the throughput connection; every other probe passes its own
     * timeout.
     */
    private static final int PROBE_TIMEOUT_MS = 3000;

    /**
     * Invoked on the worker thread, not the caller's, once per run when non-null, with the report
     * as far as it got.
     */
    public interface Callback {
        void onResult(ProbeReport report);
    }

    /**
     * Mutable result holder. Fields a run never reaches keep Java defaults (0, 0.0, null); for
     * example tcpThroughputBps stays 0 when no speed-test server is given, and in the quick path.
     */
    public static class ProbeReport {
        // TCP
        public int tcpSetupTimeMs;          // 建连耗时 (ms)
        public int tcpMaxConcurrent;        // 最大并发连接数
        public long tcpThroughputBps;       // TCP 吞吐量 (bps)
        public String tcpGrade;             // 优/良/中/差

        // UDP
        public int udpRttMs;                // UDP RTT (ms)
        public int udpJitterMs;             // UDP 延迟波动 (ms)
        public double udpLossPercent;       // UDP 丢包率 (%)
        public int udpBurstCapacity;        // UDP 突发容量 (pps)
        public String udpGrade;             // 优/良/中/差

        // 综合
        public int score;
        /**
         * Derived from score by gradeOverall, or set to "错误" when a run catches an exception, in
         * which case score stays 0.
         */
        public String overallGrade;

        /**
         * Builds three lines: TCP, UDP and combined. A report from a failed run prints zero values
         * and null grades; throughput is rendered through formatBps.
         */
        public String toSummary() {
            return "TCP: 建连=" + tcpSetupTimeMs + "ms 并发=" + tcpMaxConcurrent + " 吞吐="
                    + formatBps(tcpThroughputBps) + " [" + tcpGrade + "]\n" +
                    "UDP: RTT=" + udpRttMs + "ms 丢包=" + String.format("%.1f", udpLossPercent) + "% 抖动="
                    + udpJitterMs + "ms 突发=" + udpBurstCapacity + "pps [" + udpGrade + "]\n" +
                    "综合: " + overallGrade + " (" + score + "分)";
        }
    }

    // ==================== 简易评测 ====================

    /**
     * 简易评测 — TCP 建连耗时 + UDP RTT + UDP 丢包率。
     */
    public static void evaluateQuick(String host, Callback callback) {
        // Work runs off the caller's thread because each probe blocks on socket timeouts of up to
        // 1.5 s.
        new Thread(() -> {
            ProbeReport report = new ProbeReport();
            try {
                long t0 = System.nanoTime();

                // TCP 建连耗时（只测 1 次）
                report.tcpSetupTimeMs = measureTcpSetupTimeOnce(host);
                // Concurrency is not measured here. A slow or failed connect (999 ms) maps to 64,
                // and anything up to 100 ms maps to 1024.
                report.tcpMaxConcurrent = report.tcpSetupTimeMs > 100 ? 64 : 1024;
                // The grade is set directly rather than through gradeTcp, so the quick path never
                // yields "优"; for example, 15 ms gives "良".
                report.tcpGrade = report.tcpSetupTimeMs <= 20 ? "良" : report.tcpSetupTimeMs <= 100 ? "中" : "差";

                // UDP RTT（测 2 次）
                report.udpRttMs = measureUdpRttOnce(host);

                // UDP 丢包率（快速测 3 次）
                report.udpLossPercent = measureQuickLoss(host);
                // Jitter and burst are estimated from RTT alone: 80 ms gives jitter 40, 20 ms
                // gives 10, and 3 ms gives 2. Burst is 500 pps below 10 ms, otherwise 100. A
                // failed RTT (999) gives jitter 499 and burst 100.
                report.udpJitterMs = report.udpRttMs > 50 ? report.udpRttMs / 2 : report.udpRttMs >= 5 ? 10 : 2;
                report.udpBurstCapacity = report.udpRttMs < 10 ? 500 : 100;
                // Example: RTT 8 ms with 33.3% loss from one lost probe fails the loss test in
                // both branches and grades "差".
                report.udpGrade = (report.udpRttMs <= 10 && report.udpLossPercent < 1.0) ? "良"
                        : (report.udpRttMs <= 50 && report.udpLossPercent < 5.0) ? "中" : "差";

                // 综合
                report.score = computeScore(report);
                // computeScore reads only tcpGrade and udpGrade, so the quick path's grades decide
                // the score: "良" plus "中" gives 8, which gradeOverall maps to "中".
                report.overallGrade = gradeOverall(report.score);

                long elapsed = (System.nanoTime() - t0) / 1_000_000;
                log("简易检测完成: " + elapsed + "ms, 评级=" + report.overallGrade);
            } catch (Exception e) {
                log("简易检测异常: " + e.getMessage());
                report.overallGrade = "错误";
            }
            // Reached after success or any caught Exception, so the callback may receive a partly
            // filled report.
            if (callback != null) callback.onResult(report);
        }).start();
    }

    // ==================== 主评测入口 ====================

    /**
     * 执行 TCP/UDP 全量评测。
     *
     * @param routerIp 路由器 IP
     * @param speedTestIp 测速服务器 IP（用于 TCP 吞吐量测试，可为 null）
     */
    public static void evaluate(String routerIp, String speedTestIp, Callback callback) {
        // Steps run strictly in sequence, so the concurrency search has closed all its sockets
        // before throughput and UDP timing start.
        new Thread(() -> {
            ProbeReport report = new ProbeReport();
            try {
                // TCP 评测
                log("开始 TCP 评测...");
                report.tcpSetupTimeMs = measureTcpSetupTime(routerIp);
                log("建连耗时: " + report.tcpSetupTimeMs + "ms");

                report.tcpMaxConcurrent = measureTcpMaxConcurrent(routerIp);
                log("最大并发: " + report.tcpMaxConcurrent);

                // Without a speed-test address throughput stays 0, which earns no throughput
                // points in gradeTcp.
                if (speedTestIp != null) {
                    report.tcpThroughputBps = measureTcpThroughput(speedTestIp);
                    log("TCP 吞吐: " + formatBps(report.tcpThroughputBps));
                }
                // gradeTcp reads all three TCP fields, so it must come after their measurement.
                report.tcpGrade = gradeTcp(report);

                // UDP 评测
                log("开始 UDP 评测...");
                report.udpRttMs = measureUdpRtt(routerIp);
                log("UDP RTT: " + report.udpRttMs + "ms");

                // udpStats[1] is the mean absolute change between consecutive RTTs in ms, or 999
                // when fewer than two replies came back.
                int[] udpStats = measureUdpStress(routerIp);
                // The loss figure comes back in hundredths of a percent.
                report.udpLossPercent = udpStats[0] / 100.0;
                report.udpJitterMs = udpStats[1];
                log("UDP 加压丢包: " + report.udpLossPercent + "% 抖动: " + report.udpJitterMs + "ms");

                report.udpBurstCapacity = measureUdpBurst(routerIp);
                log("UDP 突发容量: " + report.udpBurstCapacity + "pps");
                report.udpGrade = gradeUdp(report);

                // 综合
                report.score = computeScore(report);
                report.overallGrade = gradeOverall(report.score);

            } catch (Exception e) {
                log("评测异常: " + e.getMessage());
                report.overallGrade = "错误";
            }
            if (callback != null) callback.onResult(report);
        }).start();
    }

    // ==================== TCP 评测 ====================

    /** 测量 TCP 建连耗时（多次取平均）。 */
    private static int measureTcpSetupTime(String ip) {
        // Makes five connect attempts to port 80 with a 2 s timeout each and averages only the
        // successes in integer ms. For example, 3, 4, 5 and 8 ms average 5. -1 means none
        // succeeded, which gradeTcp scores as 0.
        int totalMs = 0, count = 0;
        for (int i = 0; i < 5; i++) {
            try {
                long t0 = System.nanoTime();
                Socket s = new Socket();
                s.connect(new InetSocketAddress(ip, 80), 2000);
                long elapsed = (System.nanoTime() - t0) / 1_000_000;
                totalMs += elapsed;
                s.close();
                count++;
            } catch (Exception e) {
            }
        }
        return count > 0 ? totalMs / count : -1;
    }

    /** 快速测量建连耗时（1 次）。 */
    private static int measureTcpSetupTimeOnce(String ip) {
        // Makes a single 1.5 s connect attempt. Any failure, including a timeout, returns 999, so
        // evaluateQuick's thresholds read it as slow.
        try {
            long t0 = System.nanoTime();
            Socket s = new Socket();
            s.connect(new InetSocketAddress(ip, 80), 1500);
            int ms = (int) ((System.nanoTime() - t0) / 1_000_000);
            s.close();
            return ms;
        } catch (Exception e) {
            return 999;
        }
    }

    /** 测量最大并发 TCP 连接数（二分法）。 */
    private static int measureTcpMaxConcurrent(String ip) {
        // Binary search over 1..4096 where each step opens mid simultaneous connections. A step
        // passes when at least 80% connect (integer math: 2048 needs 1638) and raises the lower
        // bound; otherwise it lowers the upper bound. At most 13 steps run, and best ends as the
        // largest passing size or 0.
        int low = 1, high = 4096, best = 0;
        while (low <= high) {
            int mid = (low + high) / 2;
            int connected = tryConnectBatch(ip, mid);
            if (connected >= mid * 80 / 100) {  // 80% 成功率算通过
                best = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return best;
    }

    private static int tryConnectBatch(String ip, int count) {
        // Synchronized because worker threads add to it concurrently; it keeps every connected
        // socket so all can be closed after counting.
        List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
        int success = 0;
        // The cached pool adds threads as tasks block, so the connects are attempted roughly at
        // once.
        ExecutorService pool = Executors.newCachedThreadPool();
        List<Future<Boolean>> futures = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            futures.add(pool.submit(() -> {
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(ip, 80), 3000);
                    sockets.add(s);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }));
        }
        // shutdown only refuses new tasks. The loop below blocks on each Future, so counting ends
        // only when every attempt has connected or failed, each within 3 s.
        pool.shutdown();
        for (Future<Boolean> f : futures) {
            try { if (f.get()) success++; } catch (Exception e) { /* ignore */ }
        }
        // Sockets close only after all futures completed, so the count reflects connections held
        // open at the same time.
        for (Socket s : sockets) {
            try { s.close(); } catch (Exception e) { /* ignore */ }
        }
        return success;
    }

    /** 测量 TCP 吞吐量（单连接，5 秒测试）。 */
    private static long measureTcpThroughput(String speedTestIp) {
        // Writes 64 KiB blocks to TCP_TEST_PORT on one connection for 5 s and reports bits per
        // second from the bytes handed to the stream. Any failure, including the connect, returns
        // 0.
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(speedTestIp, TCP_TEST_PORT), PROBE_TIMEOUT_MS);
            s.setTcpNoDelay(true);

            byte[] buf = new byte[65536];
            long start = System.nanoTime();
            OutputStream out = s.getOutputStream();
            long end = start + TimeUnit.SECONDS.toNanos(5);
            long total = 0;
            try {
                while (System.nanoTime() < end) {
                    out.write(buf);
                    total += buf.length;
                }
            } catch (Exception e) {
                // Closes before rethrowing; the outer catch then turns the failure into 0.
                s.close();
                throw e;
            }
            long elapsed = System.nanoTime() - start;
            s.close();
            // Example: 62,500,000 bytes over 5e9 ns gives 62,500,000 * 8 / 5e9 * 1e9 = 100,000,000
            // bps.
            return (long) (total * 8.0 / elapsed * 1e9);
        } catch (Exception e) {
            return 0;
        }
    }

    // ==================== UDP 评测 ====================

    /** 测量 UDP RTT（多次取平均）。 */
    private static int measureUdpRtt(String ip) {
        // Sends five 64-byte datagrams, each waiting up to 2 s for any incoming datagram, and
        // averages the successful round trips. -1 means no reply at all or a socket setup failure.
        try {
            DatagramSocket ds = new DatagramSocket();
            ds.setSoTimeout(2000);
            byte[] buf = new byte[64];
            int totalMs = 0, count = 0;
            for (int i = 0; i < 5; i++) {
                try {
                    long t0 = System.nanoTime();
                    ds.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(ip), UDP_TEST_PORT));
                    ds.receive(new DatagramPacket(buf, buf.length));
                    long elapsed = (System.nanoTime() - t0) / 1_000_000;
                    totalMs += elapsed;
                    count++;
                } catch (Exception e) { /* timeout */ }
            }
            ds.close();
            return count > 0 ? totalMs / count : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** 快速测量 UDP RTT（1-2 次）。 */
    private static int measureUdpRttOnce(String ip) {
        // Makes two attempts with a 1 s timeout. 999 rather than -1 signals no reply, which
        // evaluateQuick's RTT thresholds treat as worst case.
        try {
            DatagramSocket ds = new DatagramSocket();
            ds.setSoTimeout(1000);
            byte[] buf = new byte[64];
            int totalMs = 0, count = 0;
            for (int i = 0; i < 2; i++) {
                try {
                    long t0 = System.nanoTime();
                    ds.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(ip), UDP_TEST_PORT));
                    ds.receive(new DatagramPacket(buf, buf.length));
                    totalMs += (System.nanoTime() - t0) / 1_000_000;
                    count++;
                } catch (Exception e) {}
            }
            ds.close();
            return count > 0 ? totalMs / count : 999;
        } catch (Exception e) {
            return 999;
        }
    }

    /** 快速测量 UDP 丢包率（3 次）。 */
    private static double measureQuickLoss(String ip) {
        // Sends three 64-byte probes; each counts as lost if nothing arrives within 500 ms. One
        // loss gives 33.3%, and a setup failure reports 100%.
        try {
            DatagramSocket ds = new DatagramSocket();
            ds.setSoTimeout(500);
            byte[] buf = new byte[64];
            InetAddress target = InetAddress.getByName(ip);
            int lost = 0;
            for (int i = 0; i < 3; i++) {
                try {
                    ds.send(new DatagramPacket(buf, buf.length, target, UDP_TEST_PORT));
                    ds.receive(new DatagramPacket(buf, buf.length));
                } catch (Exception e) { lost++; }
            }
            ds.close();
            return lost / 3.0 * 100;
        } catch (Exception e) {
            return 100.0;
        }
    }

    /** 测量 UDP 高负载下的丢包率和延迟波动（约 200 包/秒 × 3 秒 = 600 包）。 */
    private static int[] measureUdpStress(String ip) {
        // A sender thread stamps System.nanoTime into the first 8 bytes of each 256-byte packet.
        // This thread reads the echoes and subtracts the returned stamp from the current time, so
        // RTTs are meaningful only if the peer echoes the payload unchanged.
        try {
            DatagramSocket ds = new DatagramSocket();
            ds.setSoTimeout(1000);
            final byte[] sendBuf = new byte[256];
            InetAddress target = InetAddress.getByName(ip);

            final int PACKETS_PER_SEC = 200;
            final int TOTAL_PACKETS = PACKETS_PER_SEC * 3;  // 3 秒测试

            // 发送包，发送时间写入包头前 8 字节
            Thread sendThread = new Thread(() -> {
                for (int i = 0; i < TOTAL_PACKETS; i++) {
                    try {
                        long t = System.nanoTime();
                        System.arraycopy(longToBytes(t), 0, sendBuf, 0, 8);
                        DatagramPacket pkt = new DatagramPacket(sendBuf, sendBuf.length, target, UDP_TEST_PORT);
                        ds.send(pkt);
                        // A 5 ms sleep gives roughly 200 packets per second, so 600 packets take
                        // at least 3 s.
                        Thread.sleep(5);  // ~200 pps
                    } catch (Exception e) { break; }
                }
            });
            sendThread.start();

            // 接收回显，测延迟
            byte[] recvBuf = new byte[256];
            int received = 0;
            List<Long> rtts = new ArrayList<>();
            // The 5 s window caps receiving, but the 1 s socket timeout ends the loop earlier, at
            // the first one-second gap without replies.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);

            while (System.nanoTime() < deadline) {
                try {
                    DatagramPacket reply = new DatagramPacket(recvBuf, recvBuf.length);
                    ds.receive(reply);
                    // Stamp and receive time come from the same process clock, so their difference
                    // is a valid elapsed time.
                    long rtt = (System.nanoTime() - bytesToLong(reply.getData())) / 1_000_000;
                    rtts.add(rtt);
                    received++;
                } catch (Exception e) { break; }
            }

            // Waits up to 3 s for the sender before closing the socket it shares.
            sendThread.join(3000);
            ds.close();

            // Example: 588 replies out of 600 gives 2.0% loss, returned as 200.
            double lossPercent = (TOTAL_PACKETS - received) / (double) TOTAL_PACKETS * 100;
            int jitter = 999;
            // Jitter is the mean absolute difference between consecutive RTTs in arrival order:
            // RTTs 3, 5 and 4 ms give (2 + 1) / 2 = 1.
            if (rtts.size() > 1) {
                long sum = 0;
                for (int i = 1; i < rtts.size(); i++) {
                    sum += Math.abs(rtts.get(i) - rtts.get(i - 1));
                }
                jitter = (int) (sum / (rtts.size() - 1));
            }
            // Loss is returned in hundredths of a percent.
            return new int[]{(int) Math.round(lossPercent * 100), jitter};
        } catch (Exception e) {
            // A setup failure reports full loss (10000 hundredths) and the 999 jitter value.
            return new int[]{100 * 100, 999};
        }
    }

    /** 测量 UDP 突发容量（每轮 2 秒连续发包，回包达 95% 时返回该轮发包速率）。 */
    private static int measureUdpBurst(String ip) {
        // Tries rates in order. Each round paces 128-byte sends for 2 s, then counts replies until
        // 1 s passes or a 500 ms gap occurs. The first round with at least 95% echoed returns its
        // measured send rate. If no round passes, or the socket fails, the result is 0.
        try {
            DatagramSocket ds = new DatagramSocket();
            ds.setSoTimeout(500);
            byte[] buf = new byte[128];
            InetAddress target = InetAddress.getByName(ip);
            // Because the order is ascending, the first (lowest) passing rate is returned; higher
            // rates run only after lower ones fail.
            int[] rates = {50, 100, 200, 500, 800, 1000};

            try {
            for (int rate : rates) {
                int sent = 0;
                long start = System.nanoTime();
                long end = start + TimeUnit.SECONDS.toNanos(2);
                // Sends are paced to the round's rate for 2 s.
                while (System.nanoTime() < end) {
                    ds.send(new DatagramPacket(buf, buf.length, target, UDP_TEST_PORT));
                    sent++;
                    // Each send is aimed at start + sent/rate seconds. A negative park returns at
                    // once, so a late loop catches up without sleeping. At 200 pps, sends are 5 ms
                    // apart, about 400 per round.
                    LockSupport.parkNanos(start + sent * 1_000_000_000L / rate - System.nanoTime());
                }
                // Computed over the real elapsed time, so it can differ slightly from the nominal
                // rate.
                double actualRate = sent / ((System.nanoTime() - start) / 1e9);
                // 快速检查是否有丢包
                int received = 0;
                long replyDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
                while (System.nanoTime() < replyDeadline) {
                    try {
                        ds.receive(new DatagramPacket(buf, buf.length));
                        received++;
                    } catch (Exception e) { break; }
                }
                // Example: 400 sent needs 380 replies; integer division rounds the threshold down.
                if (received >= sent * 95 / 100) {  // 95% 成功率
                    ds.close();
                    return (int) actualRate;
                }
            }
            } catch (Exception e) {
                ds.close();
                throw e;
            }
            ds.close();
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    // ==================== 评分 ====================

    private static String gradeTcp(ProbeReport r) {
        // Adds three sub-scores of 0, 1, 3 or 5 points (setup, concurrency, throughput) for 0..15;
        // a negative setup time scores 0. Example: 3 ms, 1024 connections and no throughput give 5
        // + 3 + 0 = 8, grade "良".
        int score = 0;
        // 建连耗时
        if (r.tcpSetupTimeMs < 0) { }
        else if (r.tcpSetupTimeMs <= 5) score += 5;
        else if (r.tcpSetupTimeMs <= 20) score += 3;
        else if (r.tcpSetupTimeMs <= 100) score += 1;
        // 并发
        if (r.tcpMaxConcurrent >= 2048) score += 5;
        else if (r.tcpMaxConcurrent >= 512) score += 3;
        else if (r.tcpMaxConcurrent >= 128) score += 1;
        // 吞吐
        if (r.tcpThroughputBps >= 500_000_000L) score += 5;
        else if (r.tcpThroughputBps >= 100_000_000L) score += 3;
        else if (r.tcpThroughputBps >= 10_000_000L) score += 1;

        if (score >= 12) return "优";
        if (score >= 7) return "良";
        if (score >= 3) return "中";
        return "差";
    }

    /**
     * Adds four sub-scores of 0, 1, 3 or 5 points for 0..20; a negative RTT scores 0. Example: RTT
     * 4 ms (3), loss 0.5% (3), jitter 2 ms (5) and burst 200 pps (3) give 14, grade "良".
     */
    private static String gradeUdp(ProbeReport r) {
        int score = 0;
        // RTT
        if (r.udpRttMs < 0) { }
        else if (r.udpRttMs <= 2) score += 5;
        else if (r.udpRttMs <= 10) score += 3;
        else if (r.udpRttMs <= 50) score += 1;
        // 丢包率
        if (r.udpLossPercent <= 0.1) score += 5;
        else if (r.udpLossPercent <= 1.0) score += 3;
        else if (r.udpLossPercent <= 5.0) score += 1;
        // 抖动
        if (r.udpJitterMs <= 5) score += 5;
        else if (r.udpJitterMs <= 20) score += 3;
        else if (r.udpJitterMs <= 100) score += 1;
        // 突发容量
        if (r.udpBurstCapacity >= 800) score += 5;
        else if (r.udpBurstCapacity >= 200) score += 3;
        else if (r.udpBurstCapacity >= 50) score += 1;

        if (score >= 15) return "优";
        if (score >= 9) return "良";
        if (score >= 4) return "中";
        return "差";
    }

    /**
     * Maps each protocol grade to 10, 6, 2 or 0 points. A null or "错误" grade counts 0, so the
     * total ranges 0..20.
     */
    private static int computeScore(ProbeReport r) {
        int s = 0;
        if ("优".equals(r.tcpGrade)) s += 10;
        else if ("良".equals(r.tcpGrade)) s += 6;
        else if ("中".equals(r.tcpGrade)) s += 2;
        if ("优".equals(r.udpGrade)) s += 10;
        else if ("良".equals(r.udpGrade)) s += 6;
        else if ("中".equals(r.udpGrade)) s += 2;
        return s;
    }

    /**
     * Example: "优" TCP plus "良" UDP gives 16, reaching "优"; two "良" give 12, which maps to "良".
     */
    private static String gradeOverall(int score) {
        if (score >= 16) return "优";
        if (score >= 10) return "良";
        if (score >= 4) return "中";
        return "差";
    }

    // ==================== 工具 ====================

    private static byte[] longToBytes(long v) {
        // Big-endian: the most significant byte goes first, matching bytesToLong.
        return new byte[]{
                (byte) (v >>> 56), (byte) (v >>> 48), (byte) (v >>> 40), (byte) (v >>> 32),
                (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v
        };
    }

    /**
     * Reads the first 8 bytes big-endian; masking with 0xFFL stops sign extension of negative
     * bytes.
     */
    private static long bytesToLong(byte[] b) {
        return (b[0] & 0xFFL) << 56 | (b[1] & 0xFFL) << 48 | (b[2] & 0xFFL) << 40 |
                (b[3] & 0xFFL) << 32 | (b[4] & 0xFFL) << 24 | (b[5] & 0xFFL) << 16 |
                (b[6] & 0xFFL) << 8 | (b[7] & 0xFFL);
    }

    /**
     * Uses decimal units with one decimal place: 150_000_000 gives "150.0Mbps". Values below 1000
     * stay in plain bps.
     */
    private static String formatBps(long bps) {
        if (bps >= 1_000_000_000L) return String.format("%.1fGbps", bps / 1e9);
        if (bps >= 1_000_000L) return String.format("%.1fMbps", bps / 1e6);
        if (bps >= 1_000L) return String.format("%.1fKbps", bps / 1e3);
        return bps + "bps";
    }

    private static void log(String msg) {
        Log.i(TAG, msg);
    }
}
