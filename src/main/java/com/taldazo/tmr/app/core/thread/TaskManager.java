/*
 * Runs application work on five lazily rebuilt thread pools (general, network, disk IO,
 * single-thread UI, scheduled background) and on the main looper, and tracks each submission in a
 * shared id-to-TaskInfo table. Every submit path generates an id, stores a PENDING record, and
 * wraps the task so the worker marks it RUNNING and then COMPLETED or FAILED, forwarding
 * non-IOException failures to CrashHandler. The id can later be passed to cancel, getTaskState or
 * getTaskInfo. Terminal records stay in the table until cleanup runs, which happens automatically
 * once the table holds 200 entries. A pool that has been shut down is rebuilt the next time a
 * submit method targets it.
 */
package com.taldazo.tmr.app.core.thread;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taldazo.tmr.app.CrashHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池任务管理器
 * <p>
 * <ul>
 *   <li>网络线程池 —— {@link #submitNetwork(Runnable)}/{@link #submitNetwork(Runnable, String)}；</li>
 *   <li>本地读取写入线程池 —— {@link #submitIO(Runnable)}；</li>
 *   <li>UI 线程 —— {@link #runOnUi(Runnable)}，基于主线程 Handler 把任务切换到 UI 线程执行；</li>
 *   <li>后台线程池 —— {@link #submitBackground(Runnable)}/{@link #submitBackgroundDelay(Runnable, long)}。</li>
 * </ul>
 * 提交的任务执行时捕获异常，非 IO 异常交给 {@link CrashHandler} 处理。
 */
public class TaskManager {
    private static final String TAG = "TaskManager";
    /** 任务表记录数阈值，达到后自动清理一次已结束的任务 */
    private static final int CLEANUP_THRESHOLD = 200;
    private static TaskManager instance;
    /**
     * One counter is shared by every pool's thread factory, so thread numbers interleave across
     * pools: for example general-1 through general-4, then network-5.
     */
    private static final AtomicInteger threadNum = new AtomicInteger(1);
    /**
     * Feeds generateTaskId. Only the value modulo 10000 appears in an id.
     */
    private static final AtomicInteger taskSeq = new AtomicInteger();
    /**
     * Written by submitting threads, worker threads and the main looper. It can hold one record
     * under two ids when a submitDelay placeholder is replaced by the real record.
     */
    private final ConcurrentHashMap<String, TaskInfo> tasks = new ConcurrentHashMap<>();
    /** 通用线程池 */
    private volatile ExecutorService executor;
    /** 网络请求线程池 */
    private ExecutorService networkExecutor;
    /** 本地读取写入线程池 */
    private ExecutorService ioExecutor;
    /** UI更新显示线程池 (单线程) */
    private ExecutorService uiExecutor;
    /** 后台任务调度线程池 */
    private ScheduledExecutorService backgroundExecutor;
    /**
     * Read only by initExecutor. Changing these values through setPoolSize takes effect only
     * because that method also rebuilds the general pool.
     */
    private int corePoolSize = 4;
    private int maxPoolSize = 8;
    private final Handler mainHandler;

    /**
     * The main looper is obtained explicitly, so the singleton can be created from any thread. All
     * five pools exist once construction returns.
     */
    private TaskManager() {
        mainHandler = new Handler(Looper.getMainLooper());
        initExecutor();
        initNetworkExecutor();
        initIoExecutor();
        initUiExecutor();
        initBackgroundExecutor();
    }

    /**
     * Lazy singleton guarded by the class lock. The pools it owns are rebuilt on demand, so the
     * instance is never replaced after a shutdown.
     */
    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    // ==================== 初始化 ====================

    private synchronized void initExecutor() {
        // Rebuilding happens only when the old pool is missing or shut down. The method is
        // synchronized, so concurrent submit calls that both see a shut-down pool create only one
        // replacement.
        if (executor != null && !executor.isShutdown()) {
            return;
        }
        // Extra threads beyond the 4 core threads start only after the 256-slot queue is full. Up
        // to 4 running, 256 queued and 4 extra threads, 264 tasks in all, are accepted. After that
        // CallerRunsPolicy runs the wrapper on the submitting thread, which may be the main
        // thread.
        executor = new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(256),
                r -> new Thread(r, "general-" + threadNum.getAndIncrement()),
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
        Log.i(TAG, "线程池初始化完成: core=" + corePoolSize + ", max=" + maxPoolSize + ", queue=256");
    }

    /**
     * 网络请求线程池：核心 2 线程、最大 4 线程，有界队列 128，满载时拒绝提交。
     */
    private void initNetworkExecutor() {
        if (networkExecutor != null && !networkExecutor.isShutdown()) {
            return;
        }
        // This pool has no rejection handler, so it uses the default abort policy. With 2 core
        // threads busy and 128 tasks queued, two more threads start, and the 133rd concurrent task
        // throws RejectedExecutionException, which submitTo turns into a FAILED record.
        networkExecutor = new ThreadPoolExecutor(
                2,
                4,
                30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(128),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "network-" + threadNum.getAndIncrement());
                    }
                }
        );
        Log.i(TAG, "网络访问下载线程池初始化完成");
    }

    /**
     * 本地读取写入线程池：固定 2 个线程。
     */
    private void initIoExecutor() {
        if (ioExecutor != null && !ioExecutor.isShutdown()) {
            return;
        }
        // A fixed pool has an unbounded queue, so tasks are rejected here only after shutdown.
        ioExecutor = Executors.newFixedThreadPool(
                2,
                r -> new Thread(r, "io-" + threadNum.getAndIncrement())
        );
        Log.i(TAG, "本地读取写入线程池初始化完成");
    }

    /**
     * UI 更新显示线程池：单线程。
     */
    private void initUiExecutor() {
        if (uiExecutor != null && !uiExecutor.isShutdown()) {
            return;
        }
        uiExecutor = Executors.newSingleThreadExecutor(
                r -> new Thread(r, "ui-" + threadNum.getAndIncrement())
        );
        Log.i(TAG, "UI更新显示线程池初始化完成");
    }

    /**
     * 后台任务调度线程池：2 个线程，支持延迟执行。
     */
    private void initBackgroundExecutor() {
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            return;
        }
        // Serves both immediate submitBackground tasks and the delayed tasks from
        // submitBackgroundDelay. Its queue is unbounded.
        backgroundExecutor = Executors.newScheduledThreadPool(
                2,
                r -> new Thread(r, "background-" + threadNum.getAndIncrement())
        );
        Log.i(TAG, "后台服务线程池初始化完成");
    }

    /**
     * 配置线程池大小
     */
    public void setPoolSize(int coreSize, int maxSize) {
        this.corePoolSize = coreSize;
        this.maxPoolSize = maxSize;
        // 重新创建线程池
        if (executor != null) {
            // Queued tasks that have not started within the 5 seconds are dropped by shutdownNow.
            // Their records stay PENDING, and cancel on them returns false because their futures
            // are already cancelled.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        // The old pool is now shut down, so initExecutor's guard passes and a pool is built with
        // the new sizes.
        initExecutor();
    }

    // ==================== 提交任务 ====================

    /**
     * 提交任务到线程池
     */
    public String submit(Runnable task) {
        return submit(task, null, Priority.NORMAL);
    }

    /**
     * 提交带名称的任务
     */
    public String submit(Runnable task, String name) {
        return submit(task, name, Priority.NORMAL);
    }

    public String submit(Runnable task, String name, Priority priority) {
        // Lazily rebuilds the general pool after shutdown() or setPoolSize.
        if (executor == null || executor.isShutdown()) {
            initExecutor();
        }
        String taskId = generateTaskId();
        if (name == null) {
            name = "Task-" + taskId;
        }

        TaskInfo info = new TaskInfo(taskId, name, null, priority);
        // The record is stored before handing the task to the pool, so the id resolves even if the
        // worker starts and finishes before submit returns.
        tasks.put(taskId, info);

        try {
            final String taskName = name;
            info.future = executor.submit(new Runnable() {
                @Override
                public void run() {
                    info.state = TaskState.RUNNING;
                    try {
                        task.run();
                        setFinalState(info, TaskState.COMPLETED);
                        // Runnable tasks produce no value, so result is cleared and only state and
                        // timing are meaningful.
                        info.result = null;
                    } catch (Exception e) {
                        setFinalState(info, TaskState.FAILED);
                        info.error = e.getMessage();
                        Log.e(TAG, "任务执行失败: " + taskName, e);
                        // IOExceptions are only logged and recorded. Any other Exception is also
                        // reported to CrashHandler on the worker thread. Errors are not caught
                        // here and stay inside the Future.
                        if (!(e instanceof IOException)) {
                            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
                        }
                    } finally {
                        info.finishTime = System.currentTimeMillis();
                        maybeCleanup();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // Set directly instead of through setFinalState, because the task never reached a
            // worker and cannot have been cancelled yet.
            info.state = TaskState.FAILED;
            info.error = "task rejected: " + e.getMessage();
            Log.w(TAG, "任务提交被拒绝(线程池满载)，已忽略: " + name);
        }

        Log.d(TAG, "任务提交成功: " + taskId + " - " + name);
        return taskId;
    }

    /**
     * 提交带返回值的任务
     */
    public <T> String submit(Callable<T> task, TaskCallback<T> callback) {
        return submit(task, null, Priority.NORMAL, callback);
    }

    /**
     * 提交带返回值和名称的任务
     */
    public <T> String submit(Callable<T> task, String name, Priority priority, TaskCallback<T> callback) {
        if (executor == null || executor.isShutdown()) {
            initExecutor();
        }
        String taskId = generateTaskId();
        if (name == null) {
            name = "CallableTask-" + taskId;
        }

        TaskInfo info = new TaskInfo(taskId, name, null, priority);
        tasks.put(taskId, info);

        try {
            final String callableName = name;
            // The callbacks run on whichever thread executes this wrapper: a pool thread, or the
            // caller under CallerRunsPolicy.
            info.future = executor.submit(new Callable<T>() {
                @Override
                public T call() {
                    info.state = TaskState.RUNNING;
                    T result = null;
                    try {
                        result = task.call();
                        // result is stored before onSuccess runs. If onSuccess throws, the catch
                        // below switches the state to FAILED and also calls onError, so a callback
                        // can see both calls.
                        setFinalState(info, TaskState.COMPLETED);
                        info.result = result;
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    } catch (Exception e) {
                        setFinalState(info, TaskState.FAILED);
                        info.error = e.getMessage();
                        Log.e(TAG, "Callable任务执行失败: " + callableName, e);
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        if (!(e instanceof IOException)) {
                            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
                        }
                    } finally {
                        info.finishTime = System.currentTimeMillis();
                        maybeCleanup();
                    }
                    // Returns null on failure instead of rethrowing, so future.get never throws
                    // for a task exception; the failure is visible only through state, error and
                    // the callback.
                    return result;
                }
            });
        } catch (RejectedExecutionException e) {
            info.state = TaskState.FAILED;
            info.error = "task rejected: " + e.getMessage();
            Log.w(TAG, "Callable任务提交被拒绝(线程池满载)，已忽略: " + name);
            if (callback != null) {
                // On rejection, onError runs synchronously on the submitting thread before this
                // method returns the id.
                callback.onError("task rejected");
            }
            return taskId;
        }

        return taskId;
    }

    /**
     * 提交延迟任务
     */
    public String submitDelay(Runnable task, long delayMillis) {
        return submitDelay(task, null, Priority.NORMAL, delayMillis);
    }

    /**
     * 提交延迟任务（带名称和优先级）
     *
     * @param priority 优先级（仅记录在任务信息中，不参与调度排序）
     */
    public String submitDelay(Runnable task, String name, Priority priority, long delayMillis) {
        String taskId = generateTaskId();
        // The delay is counted by the main looper and the task reaches the general pool only after
        // it expires. Until then the id holds a PENDING record without a future, so cancel returns
        // false; afterwards the id refers to the submitted task's record.
        tasks.put(taskId, new TaskInfo(taskId, name != null ? name : "Task-" + taskId, null, priority));
        mainHandler.postDelayed(() -> {
            // Runs on the main thread. The inner submit creates a second id, so after this step
            // the same record is reachable under both ids, and getAllTasks lists it twice.
            TaskInfo submitted = tasks.get(submit(task, name, priority));
            if (submitted != null) {
                tasks.put(taskId, submitted);
            } else {
                // The inner record can already be gone if the task finished and a threshold
                // cleanup removed it before this lookup. The placeholder is then dropped too.
                tasks.remove(taskId);
            }
        }, delayMillis);
        Log.d(TAG, "延迟任务已提交: " + taskId + ", 延迟 " + delayMillis + "ms");
        return taskId;
    }

    // ==================== 网络请求线程池 ====================

    /**
     * 提交网络请求任务到网络线程池。
     */
    public String submitNetwork(Runnable task) {
        return submitNetwork(task, null);
    }

    public String submitNetwork(Runnable task, String name) {
        if (networkExecutor == null || networkExecutor.isShutdown()) {
            initNetworkExecutor();
        }
        return submitTo(task, name, networkExecutor, "network");
    }

    // ==================== 本地读取写入线程池 ====================

    /**
     * 提交本地磁盘 IO 任务到 IO 线程池。
     */
    public String submitIO(Runnable task) {
        return submitIO(task, null);
    }

    public String submitIO(Runnable task, String name) {
        if (ioExecutor == null || ioExecutor.isShutdown()) {
            initIoExecutor();
        }
        return submitTo(task, name, ioExecutor, "io");
    }

    // ==================== UI 更新显示 ====================

    /**
     * 在 UI 线程执行任务（基于主线程 Handler）。
     */
    public void runOnUi(Runnable task) {
        // mainHandler is final and always set in the constructor. The task runs on the main
        // thread; the separate uiExecutor pool is not involved.
        if (mainHandler != null) {
            mainHandler.post(task);
        }
    }

    // ==================== 后台任务调度线程池 ====================

    /**
     * 提交后台任务到后台线程池（立即执行）。
     */
    public String submitBackground(Runnable task) {
        return submitBackground(task, null);
    }

    /**
     * 提交后台任务到后台线程池（带名称）。
     * @param task     要执行的任务
     * @param name     任务名称
     */
    public String submitBackground(Runnable task, String name) {
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            initBackgroundExecutor();
        }
        return submitTo(task, name, backgroundExecutor, "background");
    }

    /**
     * 提交延迟后台任务到后台调度线程池（默认优先级 NORMAL）。
     *
     * @param task        要执行的任务
     * @param delayMillis 延迟毫秒
     */
    public String submitBackgroundDelay(Runnable task, long delayMillis) {
        return submitBackgroundDelay(task, null, delayMillis);
    }

    /**
     * 提交延迟后台任务到后台调度线程池（带名称）。
     * 任务信息在到期执行时才登记到任务表。
     *
     * @param task        要执行的任务
     * @param name        任务名称
     * @param delayMillis 延迟毫秒
     */
    public String submitBackgroundDelay(Runnable task, String name, long delayMillis) {
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            initBackgroundExecutor();
        }
        String taskId = generateTaskId();
        String taskName = name != null ? name : "bg-delay-" + taskId;
        // No record exists until the delay expires. Until then getTaskInfo returns null and cancel
        // logs "not found". Because no future is stored, cancel returns false even while the task
        // runs.
        backgroundExecutor.schedule(() -> {
            TaskInfo info =
                    new TaskInfo(taskId, taskName, null, Priority.NORMAL);
            tasks.put(taskId, info);
            // States here are written directly rather than through setFinalState, and maybeCleanup
            // is not called. These records are removed only by an explicit cleanup or by a
            // threshold cleanup that another task triggers.
            info.state = TaskState.RUNNING;
            try {
                task.run();
                info.state = TaskState.COMPLETED;
            } catch (Exception e) {
                info.state = TaskState.FAILED;
                info.error = e.getMessage();
                Log.e(TAG, "bg-delay任务执行失败: " + taskName, e);
                if (!(e instanceof IOException)) {
                    CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
                }
            } finally {
                info.finishTime = System.currentTimeMillis();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
        return taskId;
    }

    // ==================== 通用内部提交 ====================

    /**
     * 内部统一提交逻辑（网络/IO/后台复用）
     */
    private String submitTo(
            Runnable task,
            String name,
            ExecutorService targetExecutor,
            String threadType) {
        String taskId = generateTaskId();
        if (name == null) {
            // For example, a nameless network task gets a name like
            // "network-task_1700000000000_42", with threadType as its prefix.
            name = threadType + "-" + taskId;
        }
        TaskInfo info = new TaskInfo(taskId, name, null, Priority.NORMAL);
        tasks.put(taskId, info);

        final String taskName = name;
        try {
            // Shared wrapper for the network, IO and background pools. Only the network pool can
            // reject while it is running; the other pools reject only after shutdown.
            info.future = targetExecutor.submit(() -> {
                info.state = TaskState.RUNNING;
                try {
                    task.run();
                    setFinalState(info, TaskState.COMPLETED);
                } catch (Exception e) {
                    setFinalState(info, TaskState.FAILED);
                    info.error = e.getMessage();
                    Log.e(TAG, threadType + "任务执行失败: " + taskName, e);
                    if (!(e instanceof IOException)) {
                        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
                    }
                } finally {
                    info.finishTime = System.currentTimeMillis();
                    maybeCleanup();
                }
            });
        } catch (RejectedExecutionException e) {
            info.state = TaskState.FAILED;
            info.error = "task rejected: " + e.getMessage();
            Log.w(TAG, threadType + "任务提交被拒绝(线程池满载)，已忽略: " + name);
            // The caller still receives an id; its record is already FAILED with the rejection
            // message.
            return taskId;
        }

        return taskId;
    }

    // ==================== 任务管理 ====================

    /**
     * 取消任务
     */
    public boolean cancel(String taskId) {
        TaskInfo info = tasks.get(taskId);
        if (info == null) {
            Log.w(TAG, "任务不存在: " + taskId);
            return false;
        }

        boolean cancelled = false;
        if (info.future != null) {
            // Passing true interrupts a running task. The call returns false once the future is
            // done or already cancelled, so a finished task keeps its final state.
            cancelled = info.future.cancel(true);
            if (cancelled) {
                // Locks on the same record as setFinalState, so a worker finishing at the same
                // moment cannot overwrite CANCELED afterwards.
                synchronized (info) { info.state = TaskState.CANCELED; }
                info.finishTime = System.currentTimeMillis();
                maybeCleanup();
                Log.i(TAG, "任务已取消: " + taskId);
            }
        }
        return cancelled;
    }

    /**
     * 取消所有任务
     */
    public void cancelAll() {
        // Iterates a weakly consistent view, so ids added during the loop may or may not be
        // visited. Delayed placeholders and background-delay tasks are not cancelled, because they
        // have no future.
        for (String taskId : tasks.keySet()) {
            cancel(taskId);
        }
        Log.i(TAG, "已取消所有任务");
    }

    public TaskState getTaskState(String taskId) {
        TaskInfo info = tasks.get(taskId);
        return info != null ? info.state : null;
    }

    public TaskInfo getTaskInfo(String taskId) {
        return tasks.get(taskId);
    }

    public List<TaskInfo> getAllTasks() {
        return new ArrayList<>(tasks.values());
    }

    /**
     * Both counters scan a live table without locking, so the result is a snapshot that may
     * already be stale.
     */
    public int getRunningCount() {
        int count = 0;
        for (TaskInfo info : tasks.values()) {
            if (info.state == TaskState.RUNNING) {
                count++;
            }
        }
        return count;
    }

    public int getPendingCount() {
        int count = 0;
        for (TaskInfo info : tasks.values()) {
            if (info.state == TaskState.PENDING) {
                count++;
            }
        }
        return count;
    }

    /** 清理已完成/失败/取消的任务记录 */
    public void cleanup() {
        int before = tasks.size();
        // PENDING and RUNNING records are kept, so a task still in flight can always be found by
        // its id.
        tasks.entrySet().removeIf(e -> {
            TaskState state = e.getValue().state;
            return state == TaskState.COMPLETED
                    || state == TaskState.FAILED
                    || state == TaskState.CANCELED;
        });
        Log.i(TAG, "清理任务: " + (before - tasks.size()) + "个");
    }

    /** 任务表达到阈值时自动清理 */
    private void maybeCleanup() {
        // Checked after every finish or cancel. If 200 or more records are still PENDING or
        // RUNNING, each check scans the whole table and removes nothing.
        if (tasks.size() >= CLEANUP_THRESHOLD) {
            cleanup();
        }
    }

    /**
     * Closes the pools one after another, each waiting up to 5 seconds, so this can block the
     * caller for up to 25 seconds. Later submit calls rebuild whatever pool they need.
     */
    public void shutdown() {
        shutdownPool(executor, "通用");
        shutdownPool(networkExecutor, "网络");
        shutdownPool(ioExecutor, "IO");
        shutdownPool(uiExecutor, "UI");
        shutdownPool(backgroundExecutor, "后台");
        Log.i(TAG, "所有线程池已关闭");
    }

    private void shutdownPool(ExecutorService pool, String poolName) {
        if (pool == null) {
            return;
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
        Log.i(TAG, poolName + "线程池已关闭");
    }

    // ==================== 辅助类 ====================

    private String generateTaskId() {
        // The & Integer.MAX_VALUE keeps the sequence non-negative after the counter wraps, so %
        // 10000 yields 0 to 9999. For example, sequence 12345 gives suffix 2345. Two ids in the
        // same millisecond are equal only if their sequences differ by a multiple of 10000.
        return "task_" + System.currentTimeMillis() + "_" + (taskSeq.getAndIncrement() & Integer.MAX_VALUE) % 10000;
    }

    /** 仅在任务未被取消时写入结束状态 */
    private static void setFinalState(TaskInfo info, TaskState state) {
        // Shares the record's lock with cancel, so the check and the write cannot interleave with
        // a cancellation.
        synchronized (info) {
            if (info.state != TaskState.CANCELED) {
                info.state = state;
            }
        }
    }

    public enum TaskState {
        PENDING, RUNNING, COMPLETED, FAILED, CANCELED
    }

    public enum Priority {
        LOW, NORMAL, HIGH, URGENT
    }

    /**
     * Fields changed after construction are volatile because they are written by worker threads
     * and read by callers. id, name, priority and submitTime are set only in the constructor.
     */
    public static class TaskInfo {
        public String id;
        public String name;
        public volatile Future<?> future;
        public volatile Object result;
        public volatile String error;
        public Priority priority;
        public volatile TaskState state;
        public long submitTime;
        public volatile long finishTime;

        public TaskInfo(String id, String name, Future<?> future, Priority priority) {
            this.id = id;
            this.name = name;
            this.future = future;
            this.priority = priority;
            this.state = TaskState.PENDING;
            this.submitTime = System.currentTimeMillis();
        }
    }

    /**
     * onError receives only the exception message, which may be null, or the fixed text "task
     * rejected" when the pool refused the task.
     */
    public interface TaskCallback<T> {
        void onSuccess(T result);

        void onError(String error);
    }
}
