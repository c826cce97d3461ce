/*
 * Keeps one TCP connection to a configured host and port, reading incoming bytes on a background
 * ReceiveThread that cuts them into frames with TcpFrameBuffer, decodes each frame through
 * WeightFrameCodec and hands the text to every registered TcpListener. Writes from send() and from
 * the optional heartbeat executor lock the same DataOutputStream, so their bytes do not
 * interleave. close(String) is the common teardown path for failed connects, failed writes, idle
 * timeouts, heartbeat errors and receive-thread exit; it stops the heartbeat and the receiver,
 * closes the streams, notifies listeners and, when auto reconnect is on, starts a ReconnectThread.
 * That thread retries reconnect(int) with growing delays and stops after ten failed attempts.
 * receiveString and receiveStringByLength read the same input stream directly on the caller's
 * thread.
 */
package com.taldazo.tmr.app.core.tcp;

import android.util.Log;

import com.taldazo.tmr.app.core.utils.LogUtil;
import com.taldazo.tmr.app.core.utils.WeightFrameCodec;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements Closeable, so try-with-resources ends in close(), which turns auto reconnect off
 * before tearing the connection down.
 */
public class TcpClientUtil implements Closeable {

    private static final String TAG = "TcpClientUtil";

    private static final int CONNECTION_TIMEOUT = 10000; // 10秒连接超时
    /**
     * Base of the backoff: attempt n waits 3000 * 2^min(n-1, 5) ms, capped by MAX_RECONNECT_DELAY,
     * giving 3000, 6000, 12000, 24000, 48000, then 60000 for every later attempt.
     */
    private static final long RECONNECT_DELAY = 3000;  // 重连间隔基数 3秒
    private static final long MAX_RECONNECT_DELAY = 60000; // 最大重连间隔 60秒
    /**
     * With the delays above, ten failed attempts spend at most 3000+6000+12000+24000+48000+5*60000
     * = 393000 ms sleeping before auto reconnect switches itself off.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 10; // 自动重连最大尝试次数
    /**
     * Checked only when a receive read times out, against the later of the last receive and the
     * last heartbeat or connect, so a heartbeat interval under 120000 ms keeps a silent link from
     * being judged dead.
     */
    private static final long RECEIVE_IDLE_TIMEOUT = 120000; // 接收空闲超时：120秒无数据则判定连接死亡

    private String host;
    private int port;

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    /**
     * Set true only after the socket and both streams exist; close paths clear it first so the
     * receive loop and the heartbeat task stop using the streams.
     */
    private final AtomicBoolean isConnected = new AtomicBoolean(false);
    private final AtomicBoolean isKeepAliveEnabled = new AtomicBoolean(false);
    private final AtomicBoolean isReconnectEnabled = new AtomicBoolean(false); // 初始不自动重连

    /**
     * Set by disableAutoReconnect and cleared by enableAutoReconnect; reconnect(int) reads it to
     * decide whether to turn auto reconnect back on after its own attempt.
     */
    private volatile boolean reconnectStopRequested = false; // 用户主动停止过自动重连

    // 超时设置（毫秒）
    private int connectTimeout = 5000;
    /**
     * Used only as the default deadline of receiveString(); connectTimeout, not this value,
     * becomes the socket read timeout in connect() and in the receive loop.
     */
    private int readTimeout = 30000;

    /**
     * Copy-on-write lets the notify loops iterate while listeners are added or removed from other
     * threads or from inside a callback.
     */
    private final CopyOnWriteArrayList<TcpListener> listeners = new CopyOnWriteArrayList<>();
    private ReceiveThread receiveThread;
    /**
     * Replaced on each triggerReconnect; the thread clears this field itself on exit only if it
     * still points at that thread.
     */
    private ReconnectThread reconnectThread;

    // 重连线程存活检测
    private volatile boolean reconnectThreadActive = false;

    // 应用层心跳
    private ScheduledExecutorService heartbeatExecutor;
    private ScheduledFuture<?> heartbeatFuture;
    private byte[] heartbeatData;
    private long heartbeatInterval = 60000; // 默认60秒
    /**
     * Refreshed on connect, reconnect and each heartbeat write; plain send() calls do not touch
     * it, so only those events count as send activity in the idle check.
     */
    private volatile long lastSendTime = System.currentTimeMillis(); // 最后一次发送时间



    /**
     * Callbacks run on whichever thread causes the event: the receive thread for onReceive, the
     * caller of connect or close, the heartbeat thread or the reconnect thread.
     */
    public interface TcpListener {
        void onConnected();
        void onDisconnected();
        void onReceive(String data);
        void onError(String error);
    }

    public TcpClientUtil() {

    }

    public TcpClientUtil(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setConnectionParams(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setTimeouts(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;

    }

    /**
     * Null and listeners already present, compared with equals, are ignored, so one listener is
     * never called twice per event.
     */
    public void addListener(TcpListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TcpListener listener) {
        listeners.remove(listener);
    }

    /**
     * Rejects a missing host or a non-positive port before any socket is made, reporting through
     * onError, then connects with connectTimeout.
     */
    public boolean connect() {
        if (host == null || host.isEmpty() || port <= 0) {
            notifyError("无效的连接参数");
            return false;
        }
        return connect(host, port, connectTimeout);
    }

    /**
     * Holds the instance lock so it cannot overlap close(String) or reconnect(int); if already
     * connected it returns true without comparing the requested host and port to the current ones.
     */
    public synchronized boolean connect(String host, int port, int timeout) {
        if (isConnected.get()) {
            Log.w(TAG, "已经连接");
            return true;
        }
        this.host = host;
        this.port = port;

        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            // Also the read timeout of the new socket; the receive loop sets the same value again
            // before each read.
            socket.setSoTimeout(connectTimeout);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());

            if (isKeepAliveEnabled.get()) {
                try {
                    socket.setKeepAlive(true);
                } catch (Exception e) {
                    Log.w(TAG, "设置socket keepalive失败", e);
                }
            }

            // Must be set before the receive thread starts, because its loop exits at once while
            // the flag is false.
            isConnected.set(true);
            LogUtil.c(TAG, "连接成功: " + host + ":" + port);
            lastSendTime = System.currentTimeMillis(); // 重置最后发送时间
            // Starting the receiver and heartbeat before notifyConnected means listeners may
            // already get onReceive by the time onConnected runs.
            startReceiveThread();

            // 如果已配置应用层心跳则自动启动
            if (heartbeatData != null && heartbeatData.length > 0) {
                startHeartbeat();
            }

            notifyConnected();
            return true;
        } catch (IOException e) {
            LogUtil.c(TAG, "连接失败: " + host + ":" + port + " " + e.getMessage());
            // close(String) discards the half-built socket and, if auto reconnect is enabled,
            // starts the retry thread; onError follows the disconnect notification.
            close("connect失败:" + host + ":" + port); // 统一用close，自动处理重连调度
            notifyError("连接失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Encodes as UTF-8; the broad catch also turns a null message into an onError callback and a
     * false result.
     */
    public boolean sendString(String msg) {
        if (!isConnected.get() || out == null) {
            Log.w(TAG, "未连接，无法发送");
            return false;
        }
        try {
            return send(msg.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "发送字符串失败", e);
            notifyError("发送失败: " + e.getMessage());
            return false;
        }
    }

    public boolean send(byte[] data) {
        // Copies the stream into a local so that a close on another thread nulling the field
        // cannot cause a NullPointerException between the check and the write.
        DataOutputStream o = out;
        if (!isConnected.get() || o == null) {
            Log.w(TAG, "未连接，无法发送");
            return false;
        }
        try {
            // Locks the stream object that the heartbeat task also locks, so a heartbeat frame
            // never lands in the middle of this write.
            synchronized (o) {
                o.write(data);
                o.flush();
            }
            Log.d(TAG, "发送数据成功: " + data.length + " bytes");
            return true;
        } catch (IOException e) {
            LogUtil.c(TAG, "发送数据失败,关闭连接", e);
            notifyError("发送失败: " + e.getMessage());
            // A failed write tears the connection down, which may start auto reconnect, and the
            // caller gets false.
            close("发送数据失败:" + e.getMessage());
            return false;
        }
    }

    /**
     * Polls in 100 ms socket reads until timeoutMs elapses, returning the first line found; for
     * bytes "12.5\r\nXY" it returns "12.5", and bytes after the first newline are dropped with the
     * local buffer.
     */
    public String receiveString(int timeoutMs) {
        if (!isConnected.get() || in == null) return null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            long startTime = System.currentTimeMillis();
            byte[] buf = new byte[64];

            while (System.currentTimeMillis() - startTime < timeoutMs) {
                // Re-applied on every pass and left at 100 ms on return; the receive loop restores
                // its own timeout before each of its reads.
                socket.setSoTimeout(100);
                try {
                    int read = in.read(buf);
                    if (read > 0) {
                        baos.write(buf, 0, read);
                    }
                } catch (java.io.InterruptedIOException e) {
                    // 超时，检查已有数据
                    byte[] data = baos.toByteArray();
                    // A 100 ms gap after some bytes is treated as the end of a message even
                    // without a line ending; text up to the first newline, minus carriage returns,
                    // is returned.
                    if (data.length > 0) {
                        String line = new String(data, java.nio.charset.StandardCharsets.UTF_8);
                        int nl = line.indexOf('\n');
                        if (nl >= 0) {
                            line = line.substring(0, nl);
                        }
                        line = line.replaceAll("[\r]", "");
                        if (!line.isEmpty()) {
                            Log.d(TAG, "接收文本: [" + line + "]");
                            return line;
                        }
                    }
                    continue;
                }

                // 读到数据后检查是否收到完整行
                byte[] data = baos.toByteArray();
                if (data.length > 0) {
                    String line = new String(data, java.nio.charset.StandardCharsets.UTF_8);
                    // 包含\n或\r才算一行完成
                    if (line.contains("\n") || line.contains("\r")) {
                        int nl = line.indexOf('\n');
                        if (nl >= 0) {
                            line = line.substring(0, nl);
                        }
                        line = line.replaceAll("[\r]", "");
                        if (!line.isEmpty()) {
                            Log.d(TAG, "接收文本: [" + line + "]");
                            return line;
                        }
                    }
                }
            }

            // 超时，返回已有数据
            byte[] data = baos.toByteArray();
            if (data.length > 0) {
                String line = new String(data, java.nio.charset.StandardCharsets.UTF_8);
                // At the deadline every CR and LF is removed from the whole buffer, so several
                // partial lines come back joined into one string.
                line = line.replaceAll("[\r\n]", "");
                if (!line.isEmpty()) {
                    Log.d(TAG, "接收文本(超时): [" + line + "]");
                    return line;
                }
            }
            return null;
        } catch (IOException e) {
            Log.e(TAG, "接收数据失败", e);
            return null;
        }
    }

    public String receiveString() {
        return receiveString(readTimeout);
    }

    /**
     * Expects a four-byte big-endian length, as DataInputStream.readInt reads it, then that many
     * UTF-8 bytes: 00 00 00 05 followed by "hello" returns "hello", a zero length returns an empty
     * string.
     */
    public String receiveStringByLength(int timeoutMs) {
        if (!isConnected.get() || in == null) return null;
        try {
            socket.setSoTimeout(timeoutMs);
            int length = in.readInt();
            if (length < 0) {
                Log.e(TAG, "接收数据长度无效: " + length);
                return null;
            }
            // 按实际到达的数据分块读取，不按长度前缀预先分配整块缓冲
            ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(length, 8192));
            byte[] buf = new byte[8192];
            int remaining = length;
            while (remaining > 0) {
                int read = in.read(buf, 0, Math.min(buf.length, remaining));
                if (read == -1) {
                    // A stream that ends before the promised length is reported as EOFException,
                    // which the catch turns into null.
                    throw new EOFException();
                }
                baos.write(buf, 0, read);
                remaining -= read;
            }
            return new String(baos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "接收数据失败", e);
            return null;
        }
    }

    public boolean isConnected() {
        // Besides the flag, checks the socket itself, so a socket closed underneath the flag reads
        // as disconnected.
        return isConnected.get() && socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void disconnect() {
        // Auto reconnect is turned off first; otherwise close would start the retry thread for a
        // deliberate disconnect.
        disableAutoReconnect();
        close("主动disconnect");
    }

    @Override
    public synchronized void close() {
        disableAutoReconnect();
        close("未知来源");
    }

    public synchronized void close(String source) {
        // Makes repeated closes harmless; after a failed connect the socket field is still set, so
        // the teardown below still runs.
        if (!isConnected.get() && socket == null) {
            LogUtil.c(TAG, "close[" + source + "] 跳过(已关闭)");
            return;
        }
        // Cleared before anything is closed so the receive loop and heartbeat see the shutdown and
        // stay quiet about the errors that closing their streams causes.
        isConnected.set(false);
        stopHeartbeat();

        if (receiveThread != null) {
            receiveThread.stopReceive();
            // When the receive thread itself is closing (EOF, idle timeout, heartbeat or send
            // failure on that thread), joining would only wait on itself, so the join is skipped.
            if (receiveThread != Thread.currentThread()) {
                try {
                    receiveThread.join(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            receiveThread = null;
        }

        try { if (in != null) { in.close(); in = null; } } catch (Exception ignored) {
        }
        try { if (out != null) { out.close(); out = null; } } catch (Exception ignored) {
        }
        try { if (socket != null) { socket.close(); socket = null; } } catch (Exception ignored) {
        }

        LogUtil.c(TAG, "连接关闭[" + source + "]");
        notifyDisconnected();
        // Only this path, not closeSocketOnly, schedules auto reconnect after listeners have been
        // told about the disconnect.
        if (isReconnectEnabled.get()) {
            triggerReconnect();
        }
    }

    // ==================== 接收线程 ====================

    private class ReceiveThread extends Thread {
        /**
         * Cleared by stopReceive without interrupting; a blocked read returns when the stream is
         * closed or the socket timeout fires, and the loop then sees the flag.
         */
        private volatile boolean running = true;
        private long lastReceiveTime = System.currentTimeMillis();
        /**
         * Owned by this thread; holds partial frames across reads so a frame split between two
         * reads is still delivered whole.
         */
        private final TcpFrameBuffer frameBuffer = new TcpFrameBuffer();

        public void run() {
            byte[] buffer = new byte[256];
            while (running && isConnected.get()) {
                try {
                    // Re-applied each pass because receiveString and receiveStringByLength change
                    // the socket timeout.
                    socket.setSoTimeout(connectTimeout);
                    int read = in.read(buffer);

                    // The peer closed the stream; running is still true, so the exit path below
                    // calls close and reconnect can follow.
                    if (read == -1) {
                        Log.w(TAG, "连接已关闭(EOF)");
                        frameBuffer.reset();
                        break;
                    }

                    if (read > 0) {
                        lastReceiveTime = System.currentTimeMillis();
                        dispatchBatch(frameBuffer.append(buffer, 0, read), false);
                    }
                } catch (SocketTimeoutException e) {
                    // 以接收和发送两侧最新活动时间共同判断空闲
                    long lastActivityTime = Math.max(lastReceiveTime, lastSendTime);
                    // Example: last receive at 0 ms and last heartbeat at 60000 ms put the
                    // deadline past 180000 ms; the check runs once per read timeout of silence,
                    // connectTimeout ms (5000 by default).
                    if (System.currentTimeMillis() - lastActivityTime > RECEIVE_IDLE_TIMEOUT) {
                        LogUtil.c(TAG, "接收空闲超时(" + RECEIVE_IDLE_TIMEOUT + "ms 无数据)");
                        frameBuffer.reset();
                        notifyError("连接空闲超时");
                        close("ReceiveThread空闲超时" + RECEIVE_IDLE_TIMEOUT + "ms无数据");
                        // close already ran and stopped this thread, so the exit-path close is
                        // skipped.
                        return;
                    } else {
                        // A quiet gap short of the idle limit flushes whatever unterminated bytes
                        // the buffer holds, delivered in timeout mode.
                        dispatchBatch(frameBuffer.flushResidual(), true);
                    }
                } catch (IOException e) {
                    // Errors are reported only while the connection is still meant to be up;
                    // exceptions caused by close shutting the stream stay silent.
                    if (running && isConnected.get()) {
                        Log.e(TAG, "接收数据异常", e);
                        notifyError("接收失败: " + e.getMessage());
                    }
                    break;
                }
            }
            // 线程退出时统一走 close 方法，自动处理重连调度
            if (running){
                // Runs only when the loop ended by itself, not after stopReceive, so teardown and
                // reconnect scheduling go through one path.
                close("ReceiveThread退出(running="+running +",connected="+isConnected.get()+")");
            }
        }

        /**
         * Logs any bytes the buffer dropped, then decodes each complete frame in order and
         * notifies listeners, skipping frames that decode to empty text.
         */
        private void dispatchBatch(TcpFrameBuffer.Batch batch, boolean timeoutMode) {
            if (batch == null) {
                return;
            }
            if (batch.hasDropped()) {
                Log.w(TAG, "重量通道丢弃坏字节: " + batch.droppedBytes
                        + " bytes, 原因=" + batch.dropReason);
            }
            for (byte[] frame : batch.frames) {
                String text = WeightFrameCodec.decode(frame);
                if (text.isEmpty()) {
                    continue;
                }
                Log.d(TAG, (timeoutMode ? "接收数据(超时): [" : "接收数据: [") + text + "]");
                notifyReceive(text);
            }
        }

        public void stopReceive() {
            running = false;
        }
    }

    private void startReceiveThread() {
        // The old thread is only flagged to stop and not joined; it ends once its read returns.
        if (receiveThread != null) {
            receiveThread.stopReceive();
            receiveThread = null;
        }
        receiveThread = new ReceiveThread();
        receiveThread.start();
    }

    // ==================== 回调通知 ====================

    private void notifyConnected() {
        // Each callback is wrapped on its own so one failing listener does not stop the others
        // from being told.
        for (TcpListener l : listeners) {
            try {
                l.onConnected();
            } catch (Exception e) {
                Log.e(TAG, "回调异常", e);
            }
        }
    }

    private void notifyDisconnected() {
        for (TcpListener l : listeners) {
            try {
                l.onDisconnected();
            } catch (Exception e) {
                Log.e(TAG, "回调异常", e);
            }
        }
    }

    private void notifyReceive(String msg) {
        for (TcpListener l : listeners) {
            try {
                l.onReceive(msg);
            } catch (Exception e) {
                Log.e(TAG, "回调异常", e);
            }
        }
    }

    private void notifyError(String error) {
        for (TcpListener l : listeners) {
            try {
                l.onError(error);
            } catch (Exception e) {
                Log.e(TAG, "回调异常", e);
            }
        }
    }

    // ==================== 连接状态 ====================

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    // ==================== KeepAlive ====================

    public void enableKeepAlive() {
        // Does nothing while disconnected, so a call before connect never sets the flag; once set,
        // the flag also applies keepalive on later connects and reconnects.
        if (!isConnected.get()) return;
        if (isKeepAliveEnabled.compareAndSet(false, true)) {
            try {
                socket.setKeepAlive(true);
            } catch (Exception e) {
                Log.w(TAG, "设置socket keepalive失败", e);
            }
            Log.i(TAG, "心跳保活已启用");
        }
    }

    public void disableKeepAlive() {
        // Only clears the flag for future sockets; the option already set on the current socket is
        // left on.
        isKeepAliveEnabled.set(false);
        Log.i(TAG, "心跳保活已禁用");
    }

    // ==================== 应用层心跳 ====================

    public void enableHeartbeat(byte[] data, long intervalMs) {
        // Keeps the caller's array as given; if connected, the schedule restarts at once,
        // otherwise the next successful connect or reconnect starts it.
        if (data == null || data.length == 0 || intervalMs <= 0) {
            Log.w(TAG, "心跳参数无效");
            return;
        }
        this.heartbeatData = data;
        this.heartbeatInterval = intervalMs;
        if (isConnected.get()) {
            startHeartbeat();
        }
        Log.i(TAG, "应用层心跳已启用: 间隔" + intervalMs + "ms, 数据" + data.length + "字节");
    }

    public void enableHeartbeat(String data, long intervalMs) {
        enableHeartbeat(data.getBytes(java.nio.charset.StandardCharsets.UTF_8), intervalMs);
    }

    /**
     * Clearing the data is what stops later connects from restarting the heartbeat.
     */
    public void disableHeartbeat() {
        stopHeartbeat();
        heartbeatData = null;
        Log.i(TAG, "应用层心跳已禁用");
    }

    private void startHeartbeat() {
        // Any earlier executor is shut down first, so there is at most one heartbeat schedule.
        stopHeartbeat();
        if (heartbeatData == null || heartbeatData.length == 0) return;

        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "TcpHeartbeat");
            // Daemon thread so a forgotten heartbeat does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });

        // Fixed rate with an initial delay of one interval: with 60000 ms the first beat goes out
        // 60 s after start, then every 60 s.
        heartbeatFuture = heartbeatExecutor.scheduleAtFixedRate(() -> {
            DataOutputStream o = out;
            if (!isConnected.get() || o == null) {
                return;
            }
            try {
                // Same lock as send(), so a beat and a user write never interleave on the wire.
                synchronized (o) {
                    o.write(heartbeatData);
                    o.flush();
                }
                lastSendTime = System.currentTimeMillis();
                Log.d(TAG, "心跳已发送: " + heartbeatData.length + " bytes");
            } catch (IOException e) {
                LogUtil.c(TAG, "心跳发送失败"+e.getMessage());
                close("心跳发送失败:"+e.getMessage());
            }
        }, heartbeatInterval, heartbeatInterval, TimeUnit.MILLISECONDS);
    }

    private void stopHeartbeat() {
        if (heartbeatFuture != null) {
            // cancel(false) does not interrupt a beat already running; shutdownNow then ends the
            // executor thread.
            heartbeatFuture.cancel(false);
            heartbeatFuture = null;
        }
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdownNow();
            heartbeatExecutor = null;
        }
    }

    // ==================== 自动重连 ====================

    /**
     * 启用自动重连（指数退避，上限10次）
     */
    public void enableAutoReconnect() {
        // Clears the stop request so reconnect(int) will again restore auto reconnect after its
        // attempts; starts retrying at once if currently disconnected.
        reconnectStopRequested = false;
        isReconnectEnabled.set(true);
        if (!isConnected.get()) {
            triggerReconnect();
        }
        Log.i(TAG, "自动重连已启用");
    }

    public void disableAutoReconnect() {
        // Setting the stop request makes a reconnect attempt in progress leave auto reconnect off
        // when it finishes.
        reconnectStopRequested = true;
        isReconnectEnabled.set(false);
        stopReconnect();
        Log.i(TAG, "自动重连已禁用");
    }

    public boolean isAutoReconnectEnabled() {
        return isReconnectEnabled.get();
    }

    private void stopReconnect() {
        // Interrupting the thread wakes it from its backoff sleep so it exits instead of making
        // one more attempt.
        reconnectThreadActive = false;
        if (reconnectThread != null) {
            reconnectThread.stopReconnect();
            reconnectThread = null;
        }
    }

    private void triggerReconnect() {
        if (!isReconnectEnabled.get()) {
            return;
        }
        if (host == null || host.isEmpty() || port <= 0) {
            LogUtil.c(TAG, "无法重连: 无效的服务器地址");
            return;
        }
        // Prevents a second retry thread while one is still sleeping or attempting; the thread
        // clears the flag when it exits.
        if (reconnectThreadActive) {
            LogUtil.c(TAG, "重连线程已存在，跳过重复创建");
            return;
        }
        stopReconnect();
        reconnectThreadActive = true;
        reconnectThread = new ReconnectThread();
        reconnectThread.start();
    }

    /**
     * 手动触发重连
     *
     * @return true=重连成功，false=重连失败
     */
    public boolean reconnect() {
        return reconnect(connectTimeout);
    }

    /**
     * Locked with connect and close; auto reconnect is switched off during the attempt so nothing
     * inside it starts another retry thread, then restored unless disableAutoReconnect was called
     * meanwhile.
     */
    public synchronized boolean reconnect(int timeout) {
        if (isConnected.get() && socket != null) {
            Log.w(TAG, "已经连接，无需重连");
            return true;
        }
        boolean wasAutoReconnectEnabled = isReconnectEnabled.get();
        isReconnectEnabled.set(false);

        try {
            LogUtil.c(TAG, "主动重连到: " + host + ":" + port);
            // Tears down leftovers without notifying listeners or scheduling a reconnect.
            closeSocketOnly();

            if (host == null) {
                // No host to connect to: hand back to the retry thread, which is skipped if one is
                // already active, and report failure.
                if (wasAutoReconnectEnabled && !reconnectStopRequested) {
                    isReconnectEnabled.set(true);
                    triggerReconnect();
                }
                return false;
            }

            socket = new Socket();
            // Unlike connect(), this path neither checks the port nor sets the socket read
            // timeout; the receive loop sets that before its first read.
            socket.connect(new InetSocketAddress(host, port), timeout);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());

            isConnected.set(true);
            LogUtil.c(TAG, "主动重连成功: " + host + ":" + port);
            lastSendTime = System.currentTimeMillis();
            startReceiveThread();

            if (heartbeatData != null && heartbeatData.length > 0) {
                startHeartbeat();
            }
            if (isKeepAliveEnabled.get()) {
                try {
                    socket.setKeepAlive(true);
                } catch (Exception e) {
                    Log.w(TAG, "重连后设置keepalive失败", e);
                }
            }
            if (wasAutoReconnectEnabled && !reconnectStopRequested) {
                isReconnectEnabled.set(true);
            }
            notifyConnected();
            return true;
        } catch (IOException e) {
            LogUtil.c(TAG, "主动重连失败: " + host + ":" + port + e.getMessage());
            if (wasAutoReconnectEnabled && !reconnectStopRequested) {
                isReconnectEnabled.set(true);
            }
            return false;
        }
    }

    /**
     * Quiet teardown for reconnect: same steps as close but no join, no onDisconnected and no
     * reconnect scheduling.
     */
    private void closeSocketOnly() {
        isConnected.set(false);
        stopHeartbeat();

        if (receiveThread != null) {
            receiveThread.stopReceive();
            receiveThread = null;
        }

        try { if (in != null) { in.close(); in = null; } } catch (Exception ignored) { }
        try { if (out != null) { out.close(); out = null; } } catch (Exception ignored) { }
        try { if (socket != null) { socket.close(); socket = null; } } catch (Exception ignored) { }
    }

    // ==================== 重连线程 ====================

    private class ReconnectThread extends Thread {
        /**
         * Cleared with an interrupt by stopReconnect, which ends both the loop and any sleep in
         * progress.
         */
        private volatile boolean running = true;
        private int attemptCount;

        ReconnectThread() {
            this.attemptCount = 0;
        }

        @Override
        public void run() {
            LogUtil.c(TAG, "重连线程启动");

            // 自动重连上限保护
            while (running && isReconnectEnabled.get()) {
                attemptCount++;
                // The eleventh increment ends retrying after ten failed attempts and turns auto
                // reconnect off, so only reconnect() or enableAutoReconnect resumes.
                if (attemptCount > MAX_RECONNECT_ATTEMPTS) {
                    isReconnectEnabled.set(false);
                    LogUtil.c(TAG, "自动重连达到上限(" + MAX_RECONNECT_ATTEMPTS + "次)，停止重连，等待手动重连");
                    break;
                }

                try {
                    // 退避间隔按本次之前的尝试次数计算
                    long delay = Math.min(RECONNECT_DELAY * (1 << Math.min(attemptCount - 1, 5)), MAX_RECONNECT_DELAY);
                    LogUtil.c(TAG, "线程等待 " + delay + "ms 后尝试重连(第" + attemptCount + "次)");
                    Thread.sleep(delay);

                    // Checked after the sleep, since auto reconnect may have been disabled while
                    // this thread waited.
                    if (running && isReconnectEnabled.get()) {
                        // Also true when some other call connected meanwhile, which ends the
                        // thread the same way.
                        if (reconnect(connectTimeout)) {
                            // 重连成功，重置计数
                            LogUtil.c(TAG, "线程重连成功(尝试" + attemptCount + "次)");
                            attemptCount = 0;
                            break; // 重连成功退出循环
                        }
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            LogUtil.c(TAG, "重连线程结束");
            // Cleared here so the next close can start a new retry thread.
            reconnectThreadActive = false;
            // Only clears the field if no newer thread has replaced this one.
            if (reconnectThread == this) {
                reconnectThread = null;
            }
        }

        public void stopReconnect() {
            running = false;
            // Wakes the thread from Thread.sleep; the InterruptedException ends the loop.
            interrupt();
        }
    }
}
