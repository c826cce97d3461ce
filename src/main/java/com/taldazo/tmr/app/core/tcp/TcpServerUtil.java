/*
 * Runs a TCP server that accepts many clients, reads length-prefixed UTF-8 messages from each, and
 * reports connections, messages, errors and start/stop to the registered listeners. start binds
 * the socket and launches one accept thread. That thread wraps each accepted socket in a
 * ClientHandler, stores it in the clients map under its ip:port id and submits it to a fixed
 * thread pool. Each handler reads frames until an error, timeout, bad length or shutdown, then
 * removes itself from the map and reports the disconnect. Sends look up a handler in that map and
 * write to its output stream; stop closes every handler and the server socket and shuts the pool
 * down.
 */
package com.taldazo.tmr.app.core.tcp;

import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TCP服务器工具类
 * 
 * 支持多客户端、连接回调、数据回调
 */
public class TcpServerUtil implements Closeable {
    
    private static final String TAG = "TcpServerUtil";
    
    // 基础配置
    private int port;
    /**
     * Shared by the caller, the accept thread and every handler. stop clears it first, so their
     * loops exit and the exceptions caused by closing are not logged as errors.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Sizes the worker pool in start. Connections beyond the pool's thread count are still
     * accepted, but their handlers wait in the pool's queue until a worker frees up.
     */
    private int maxConnections = 10;
    /**
     * Read timeout in milliseconds, set on each socket as it is accepted. A client silent for this
     * long (30 s by default) gets a SocketTimeoutException, which is an IOException, and is
     * disconnected.
     */
    private int readTimeout = 30000;
    
    /**
     * Replaced on every successful start and closed by stop.
     */
    private ServerSocket serverSocket;
    /**
     * stop sets this to null after shutdown, and the accept thread treats null the same as a
     * rejected task.
     */
    private ExecutorService executor;
    
    // 客户端管理
    private final Map<String, ClientHandler> clients = new ConcurrentHashMap<>();
    
    // 回调
    private final CopyOnWriteArrayList<ServerListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 服务器事件监听器
     */
    public interface ServerListener {
        /**
         * 客户端连接
         * @param clientId 客户端ID
         * @param remoteAddr 远程地址
         */
        void onClientConnected(String clientId, String remoteAddr);
        
        /**
         * 客户端断开
         * @param clientId 客户端ID
         */
        void onClientDisconnected(String clientId);

        /**
         * 接收数据
         * @param clientId 客户端ID
         * @param data 数据
         */
        void onReceive(String clientId, String data);
        
        /**
         * 错误回调
         * @param error 错误信息
         */
        void onError(String error);
        
        /**
         * 服务器启动
         * @param port 端口
         */
        void onServerStarted(int port);
        
        /**
         * 服务器停止
         */
        void onServerStopped();
    }

    public TcpServerUtil() {
    }

    public TcpServerUtil(int port) {
        this.port = port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMaxConnections(int max) {
        this.maxConnections = max;
    }

    public void setReadTimeout(int timeoutMs) {
        this.readTimeout = timeoutMs;
    }

    /**
     * Ignores null and listeners already registered (by equals), so each is notified once per
     * event. The copy-on-write list lets notifications iterate while listeners are added or
     * removed.
     */
    public void addListener(ServerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ServerListener listener) {
        listeners.remove(listener);
    }

    // ==================== 核心方法 ====================

    /**
     * 启动服务器
     */
    public boolean start() {
        // Uses the values given through the constructor or setters.
        return start(port, maxConnections);
    }

    /**
     * 启动服务器（带参数）
     */
    public boolean start(int port, int maxConnections) {
        // A second start while running returns true and keeps the current port and pool, even if
        // different arguments are passed.
        if (isRunning.get()) {
            Log.w(TAG, "服务端已在运行");
            return true;
        }

        this.port = port;
        this.maxConnections = maxConnections;

        try {
            // The pool has maxConnections + 1 threads, so the default of 10 gives 11 concurrent
            // handlers. The accept thread is a separate Thread and takes no pool slot.
            executor = Executors.newFixedThreadPool(maxConnections + 1);
            
            serverSocket = new ServerSocket();
            // Must be set before bind to take effect. It lets a restart bind a port that still has
            // connections in TIME_WAIT.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            // Set only after bind succeeds, so a failed start leaves the server marked as not
            // running.
            isRunning.set(true);
            
            Log.i(TAG, "服务端启动成功: 端口 " + port);
            notifyServerStarted(port);
            
            // 启动接受连接线程
            new AcceptThread().start();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "服务端启动失败", e);
            notifyError("服务端启动失败: " + e.getMessage());
            // Releases the pool and any socket created. It also fires onServerStopped right after
            // onError.
            stop();
            return false;
        }
    }

    /**
     * 停止服务器
     */
    public void stop() {
        isRunning.set(false);
        
        // 关闭所有客户端连接
        for (Map.Entry<String, ClientHandler> entry : clients.entrySet()) {
            try {
                // close clears the handler's running flag and closes its socket, so its blocked
                // readInt throws. That handler thread then removes itself (a no-op after the clear
                // below) and fires onClientDisconnected.
                entry.getValue().close();
            } catch (Exception e) {
                // 忽略关闭异常
            }
        }
        clients.clear();

        // 关闭服务端Socket
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                // Closing unblocks accept() with an exception, which ends the accept loop.
                serverSocket.close();
            }
        } catch (Exception e) {
            // 忽略关闭异常
        }

        if (executor != null) {
            // shutdown lets running handlers finish but accepts no new tasks.
            executor.shutdown();
            executor = null;
        }

        Log.i(TAG, "服务端已停止");
        // Fires on every call, including from a failed start and on repeated stops.
        notifyServerStopped();
    }

    @Override
    public void close() {
        // Lets try-with-resources stop the server.
        stop();
    }

    // ==================== 发送方法 ====================

    /**
     * 向指定客户端发送数据
     * @param clientId 客户端ID
     */
    public boolean sendToClient(String clientId, byte[] data) {
        // The id is the ip:port string built by generateClientId and passed to onClientConnected.
        ClientHandler client = clients.get(clientId);
        if (client != null) {
            return client.send(data);
        }
        Log.w(TAG, "客户端不存在: " + clientId);
        return false;
    }

    public boolean sendToClient(String clientId, String text) {
        // Encoded as UTF-8, matching how the receive side decodes.
        return sendToClient(clientId, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 广播数据到所有客户端
     */
    public int broadcast(byte[] data) {
        int success = 0;
        for (Map.Entry<String, ClientHandler> entry : clients.entrySet()) {
            // Each send is independent, so a failure for one client does not stop the rest.
            // Failing clients stay in the map until their own read loop ends.
            if (entry.getValue().send(data)) {
                success++;
            }
        }
        // The size is read after the loop, so it can differ from the number tried if clients
        // joined or left meanwhile.
        Log.d(TAG, "广播完成: " + success + "/" + clients.size());
        return success;
    }

    public int broadcast(String text) {
        return broadcast(text.getBytes(StandardCharsets.UTF_8));
    }

    // ==================== 状态查询 ====================

    /**
     * 获取已连接客户端列表
     */
    public List<String> getConnectedClients() {
        // Returns a copy, so the caller can iterate while clients connect or disconnect.
        return new ArrayList<>(clients.keySet());
    }

    /**
     * 获取客户端数量
     */
    public int getClientCount() {
        return clients.size();
    }

    public boolean isRunning() {
        return isRunning.get();
    }

    /**
     * 断开指定客户端
     */
    public void removeClient(String clientId) {
        // The entry is removed before closing. The handler's loop then ends, its own remove does
        // nothing, and onClientDisconnected still fires from the handler thread.
        ClientHandler client = clients.remove(clientId);
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
                // 忽略
            }
        }
    }

    // ==================== 内部类 ====================

    /**
     * 接受连接线程
     */
    private class AcceptThread extends Thread {
        @Override
        public void run() {
            while (isRunning.get()) {
                try {
                    Socket client = serverSocket.accept();
                    client.setSoTimeout(readTimeout);
                    
                    String clientId = generateClientId(client);
                    Log.i(TAG, "新客户端连接: " + clientId + " - " + client.getInetAddress());
                    
                    ClientHandler handler = new ClientHandler(client, clientId);
                    // Added before execution, so sendToClient can reach the client as soon as its
                    // handler runs.
                    clients.put(clientId, handler);
                    // A local copy, because stop may null the field concurrently. A shut-down pool
                    // throws RejectedExecutionException, and null is routed into the same path.
                    ExecutorService exec = executor;
                    try {
                        if (exec == null) throw new RejectedExecutionException("服务端已停止");
                        exec.execute(handler);
                    } catch (RejectedExecutionException e) {
                        clients.remove(clientId);
                        handler.close();
                        // Rejection means the server is stopping, so accepting ends and this
                        // client gets no connect callback.
                        break;
                    }
                    
                    // Runs on the accept thread after the handler is submitted, so an onReceive
                    // from the handler thread may arrive before this.
                    notifyClientConnected(clientId, client.getInetAddress().getHostAddress());
                } catch (IOException e) {
                    // An exception after stop closed the socket is expected and not logged. In
                    // both cases the loop ends and no more clients are accepted.
                    if (isRunning.get()) {
                        Log.e(TAG, "Accept异常", e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 客户端处理器
     */
    private class ClientHandler implements Runnable {
        private final Socket socket;
        private final String clientId;
        /**
         * Cleared by close, so the read loop exits without logging the exception that the close
         * causes.
         */
        private final AtomicBoolean running = new AtomicBoolean(true);
        private DataInputStream in;
        private DataOutputStream out;

        ClientHandler(Socket socket, String clientId) {
            this.socket = socket;
            this.clientId = clientId;
            try {
                // If obtaining a stream fails, the field stays null; send then returns false.
                this.in = new DataInputStream(socket.getInputStream());
                this.out = new DataOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                Log.e(TAG, "初始化客户端流失败", e);
            }
        }

        @Override
        public void run() {
            // Each frame is a 4-byte big-endian signed length read by readInt, then that many
            // bytes. For example, 00 00 00 05 followed by "hello" yields length 5 and the message
            // "hello".
            while (running.get() && isRunning.get()) {
                try {
                    // 读取消息长度
                    int length = in.readInt();
                    // A zero-length frame produces no callback; reading continues with the next
                    // header.
                    if (length == 0) {
                        continue;
                    }
                    // The limit is 1024 * 1024 = 1,048,576 bytes. A length of 1,048,577, or any
                    // negative value, ends the connection before any buffer is allocated.
                    if (length < 0 || length > 1024 * 1024) {
                        Log.w(TAG, "无效消息长度: " + length);
                        break;
                    }
                    
                    // 读取消息内容
                    byte[] data = new byte[length];
                    // Blocks until every byte arrives. End of stream partway through throws
                    // EOFException, which ends the connection.
                    in.readFully(data);
                    
                    String message = new String(data, StandardCharsets.UTF_8);
                    Log.d(TAG, "收到客户端[" + clientId + "]数据: " + message);
                    // Listeners run on this handler's pool thread, so a slow listener delays
                    // reading from this client.
                    notifyReceive(clientId, message);
                    
                } catch (IOException e) {
                    if (running.get()) {
                        Log.e(TAG, "读取数据异常", e);
                    }
                    break;
                }
            }
            
            // Order: close the socket, drop the client from the map, then notify. Listeners
            // therefore no longer see the client in getConnectedClients.
            close();
            clients.remove(clientId);
            notifyClientDisconnected(clientId);
        }

        /**
         * Writes the bytes as given and adds no length header, unlike the framed reads in run.
         */
        boolean send(byte[] data) {
            if (out == null) return false;
            try {
                // Locks on the stream so concurrent sendToClient and broadcast calls do not
                // interleave their bytes on the wire.
                synchronized (out) {
                    out.write(data);
                    out.flush();
                }
                return true;
            } catch (IOException e) {
                Log.e(TAG, "发送数据失败", e);
                return false;
            }
        }

        void close() {
            // Cleared before closing, so the read loop treats the resulting exception as a normal
            // shutdown.
            running.set(false);
            try {
                if (in != null) in.close();
                if (out != null) out.close();
                if (socket != null) socket.close();
            } catch (Exception e) {
                // 忽略
            }
        }
    }

    // ==================== 辅助方法 ====================

    private String generateClientId(Socket socket) {
        return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

    private void notifyClientConnected(String clientId, String addr) {
        // Each listener is called in its own try block, so one that throws is logged and the
        // others still run. Every notify method follows this pattern.
        for (ServerListener listener : listeners) {
            try {
                listener.onClientConnected(clientId, addr);
            } catch (Exception e) {
                Log.e(TAG, "回调异常", e);
            }
        }
    }

    private void notifyClientDisconnected(String clientId) {
        for (ServerListener listener : listeners) {
            try {
                listener.onClientDisconnected(clientId);
            } catch (Exception e) {
                Log.e(TAG, "回调异常", e);
            }
        }
    }

    private void notifyReceive(String clientId, String data) {
        for (ServerListener listener : listeners) {
            try {
                listener.onReceive(clientId, data);
            } catch (Exception e) {
                Log.e(TAG, "回调异常", e);
            }
        }
    }

    private void notifyError(String error) {
        for (ServerListener listener : listeners) {
            try {
                listener.onError(error);
            } catch (Exception e) {
                Log.e(TAG, "回调异常", e);
            }
        }
    }

    private void notifyServerStarted(int port) {
        for (ServerListener listener : listeners) {
            try {
                listener.onServerStarted(port);
            } catch (Exception e) {
                Log.e(TAG, "回调异常", e);
            }
        }
    }

    private void notifyServerStopped() {
        for (ServerListener listener : listeners) {
            try {
                listener.onServerStopped();
            } catch (Exception e) {
                Log.e(TAG, "回调异常", e);
            }
        }
    }
}
