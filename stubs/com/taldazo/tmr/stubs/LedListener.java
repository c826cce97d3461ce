// Stand-in for the LED screen (the app sends it GBK text frames over UDP at the vehicle's
// leddz:leddk): a UDP listener on 127.0.0.1 that decodes, records and prints each frame.
package com.taldazo.tmr.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LED 屏替身：127.0.0.1 空闲端口上的 UDP 监听，每帧按 GBK 解码后记下并打印。
 */
public class LedListener {

    private final DatagramSocket socket;
    private final List<String> frames = new CopyOnWriteArrayList<>();

    public LedListener() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::receiveLoop, "led-listener");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** 收到的帧，按到达顺序 */
    public List<String> frames() {
        return new ArrayList<>(frames);
    }

    /** 等到一帧含 part（最多 timeoutMs），返回该帧；超时返回 null */
    public String await(String part, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String f : frames) {
                if (f.contains(part)) return f;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public void close() {
        socket.close();
    }

    private void receiveLoop() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String frame = new String(packet.getData(), 0, packet.getLength(), Charset.forName("GBK"));
            frames.add(frame);
            System.out.println("[LedListener] " + frame);
        }
    }
}
