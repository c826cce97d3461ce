// Stand-in for the truck's weighing scale (the weight indicator the app reaches over TCP at the
// vehicle's ipdz:ipdk): writes GBK weight lines such as "  12.050kg\r\n" at a steady pace and
// reads the app's "\r\n" heartbeat.
package com.taldazo.tmr.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 地磅替身：127.0.0.1 空闲端口上的 TCP 服务。{@link #setWeight(double)} 之后按 {@link #setInterval(long)}
 * （默认 200 ms）向每个连接写重量行；{@link #dropConnections()} 断开现有连接（重连测试）。
 */
public class ScaleStub {

    private static final Charset GBK = Charset.forName("GBK");

    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger heartbeats = new AtomicInteger();
    private final AtomicInteger connections = new AtomicInteger();
    private volatile Double weight;
    private volatile long intervalMs = 200;

    public ScaleStub() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptLoop, "scale-accept");
        daemon(this::writeLoop, "scale-write");
    }

    public int port() {
        return server.getLocalPort();
    }

    /** 之后每个节拍写这个重量 */
    public void setWeight(double kg) {
        weight = kg;
    }

    public void setInterval(long ms) {
        intervalMs = ms;
    }

    /** 立即向每个连接写一行原文（GBK，补 \r\n），如残帧 */
    public void sendLine(String text) {
        for (Socket s : clients) write(s, text + "\r\n");
    }

    /** 断开现有连接，继续接受新连接 */
    public void dropConnections() {
        for (Socket s : clients) closeClient(s);
    }

    /** 收到的 \r\n 心跳数 */
    public int heartbeats() {
        return heartbeats.get();
    }

    /** 累计接受的连接数 */
    public int connections() {
        return connections.get();
    }

    /** 当前连接数 */
    public int connected() {
        return clients.size();
    }

    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        dropConnections();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                connections.incrementAndGet();
                daemon(() -> readLoop(s), "scale-read");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket s) {
        try (InputStream in = s.getInputStream()) {
            int prev = -1;
            int b;
            while ((b = in.read()) >= 0) {
                if (prev == '\r' && b == '\n') heartbeats.incrementAndGet();
                prev = b;
            }
        } catch (IOException ignored) {
        }
        closeClient(s);
    }

    private void writeLoop() {
        while (!server.isClosed()) {
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                return;
            }
            Double w = weight;
            if (w == null) continue;
            String line = String.format(Locale.ROOT, "%8.3fkg\r\n", w);
            for (Socket s : clients) write(s, line);
        }
    }

    private void write(Socket s, String text) {
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write(text.getBytes(GBK));
                out.flush();
            }
        } catch (IOException e) {
            closeClient(s);
        }
    }

    private void closeClient(Socket s) {
        clients.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
