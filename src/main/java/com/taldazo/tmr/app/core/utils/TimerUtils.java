/*
 * Measures accumulated running time on the monotonic clock and reports it to a listener at a fixed
 * interval on the main thread. start records the clock reading and posts a runnable that re-posts
 * itself. stop adds the current run to a banked total and removes that runnable. Each tick and
 * getElapsed compute the banked total plus the current run. reset and restart clear the banked
 * total, and destroy stops the timer and drops the listener.
 */
package com.taldazo.tmr.app.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 基于 {@link SystemClock#elapsedRealtime()} 的精确计时器工具类。
 *
 * <p>特点：</p>
 * <ul>
 *   <li>使用系统开机时间计时，不受用户修改系统时间影响</li>
 *   <li>计时精度 1 毫秒（显示层可按需截取）</li>
 *   <li>支持 开始 / 暂停 / 继续 / 重置 / 重启 操作</li>
 *   <li>暂停后继续，已累计时间不会丢失</li>
 *   <li>通过回调返回当前累计毫秒数，由调用方自行格式化</li>
 * </ul>
 */
public class TimerUtils {

    /** 计时回调接口 */
    public interface OnTimerListener {
        /**
         * @param elapsedMs 累计经过的毫秒数（自 start/restart 起算）
         */
        void onTick(long elapsedMs);
    }

    private OnTimerListener mListener;
    private long mInterval = 100; // 默认计时刷新间隔（毫秒）
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop if a queued run fires after stop, so the runnable does not re-post
            // itself.
            if (!mIsRunning) return;
            long now = SystemClock.elapsedRealtime();
            // Banked time plus the current run; e.g. base 5000 ms, started at 20000, now 21500
            // gives 6500.
            long elapsed = mElapsedBase + (now - mStartTime);
            if (mListener != null) {
                mListener.onTick(elapsed);
            }
            // mInterval is read on every reschedule, so setInterval takes effect from the next
            // tick.
            mHandler.postDelayed(this, mInterval);
        }
    };

    /** 是否正在计时 */
    private boolean mIsRunning;
    /** 本次 start/继续 时的 elapsedRealtime */
    private long mStartTime;
    /** 之前暂停前累计的毫秒数 */
    private long mElapsedBase;

    public void setOnTimerListener(OnTimerListener listener) {
        this.mListener = listener;
    }

    /**
     * 设置计时刷新间隔（毫秒）。默认 100ms。
     * 数值过小会导致频繁刷新，过大会不连续。最小为 16ms。
     */
    public void setInterval(long intervalMs) {
        // Values below 16 are raised to 16 (5 becomes 16); 100 stays 100.
        this.mInterval = Math.max(intervalMs, 16);
    }

    /** 当前是否正在计时 */
    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * 开始计时（或继续累计计时）。
     *
     * <p>如果此前 stop 过，会在已累计时间基础上继续；
     * 如果从未开始或已 reset，则从 0 开始。</p>
     */
    public void start() {
        // A second start while running is ignored, so mStartTime is not moved and the runnable is
        // not posted twice.
        if (mIsRunning) return;
        mIsRunning = true;
        mStartTime = SystemClock.elapsedRealtime();
        // A plain post, so the first tick fires as soon as the main looper reaches it rather than
        // after one interval.
        mHandler.post(mRunnable);
    }

    /** 暂停计时 */
    public void stop() {
        if (!mIsRunning) return;
        mIsRunning = false;
        long now = SystemClock.elapsedRealtime();
        // Banks the finished run, so a later start resumes from this total.
        mElapsedBase += now - mStartTime;
        mHandler.removeCallbacks(mRunnable);
    }

    /** 重置计时（清除已累计时间，但保持 isRunning 状态不变） */
    public void reset() {
        boolean wasRunning = mIsRunning;
        // stop banks the time and removes the callback; the banked total is then discarded by
        // zeroing it.
        stop();
        mElapsedBase = 0;
        // 如果原来正在计时，重置后自动继续
        if (wasRunning) {
            // stop removed the runnable, so running must be resumed by hand with a fresh start
            // time and a new post.
            mIsRunning = true;
            mStartTime = SystemClock.elapsedRealtime();
            mHandler.post(mRunnable);
        }
    }

    /** 重启计时（清零并立即开始） */
    public void restart() {
        if (!mIsRunning) {
            // 未在计时状态，直接 start
            start();
            return;
        }
        // The runnable is already scheduled, so only the base and start time change and counting
        // restarts from zero.
        mElapsedBase = 0;
        mStartTime = SystemClock.elapsedRealtime();
    }

    /** 获取当前累计毫秒数 */
    public long getElapsed() {
        if (mIsRunning) {
            return mElapsedBase + (SystemClock.elapsedRealtime() - mStartTime);
        }
        return mElapsedBase;
    }

    /** 销毁计时器，释放资源 */
    public void destroy() {
        stop();
        // Also removes any other callbacks or messages still queued on this handler.
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
