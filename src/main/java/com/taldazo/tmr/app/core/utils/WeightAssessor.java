package com.taldazo.tmr.app.core.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 重量评估器（Weight Assessor）
 *
 * <h2>输入</h2>
 * 逐帧接收设备上报的重量值（单位 kg）。调用 {@link #feed(double)} 后内部自动评估。
 *
 * <h2>输出（用户只需关注这些）</h2>
 * <ul>
 *   <li>{@link #getTrend()} 当前趋势：{@code RISING} / {@code FALLING} / {@code STABLE}</li>
 *   <li>{@link #getEstimated()} 当前的稳定估计重量</li>
 *   <li>{@link #getStableCount()} 已经「确认稳定」的样本数</li>
 *   <li>{@link #getTolerance()} 当前容忍阈值（WStol），为初始化时传入的 tolerance，且不小于 1.0</li>
 * </ul>
 *
 * <h2>评估规则</h2>
 * <ul>
 *   <li>窗口收满前不评估；</li>
 *   <li>0 reading 处理：窗口无有效簇且窗口内所有值均不超过 0.5 时，估计值置 0；首个有效满窗只对齐 estimated，不评估趋势；</li>
 *   <li>滑动窗内聚类，取大簇中最新到达的值作为 estimated（大簇成员数需 ≥3）；</li>
 *   <li>状态阈值 +WStol 为上升 / -WStol 为下降，按 delta 带衰减累积（DRIFT_DECAY）；</li>
 *   <li>上升段累积 ≥ 10×WStol 输出 riseThresholdReached，调用 {@link #consumeRiseThresholdReached()} 消费一次；</li>
 *   <li>稳定次数跳过稳定起始的第一次零差值。</li>
 * </ul>
 */
public final class WeightAssessor {

  public enum Trend { RISING, FALLING, STABLE }

  private static final int MIN_STABLE_RUNS = 2;            // 连续零差值达到该次数后才计入稳定次数
  private static final double DRIFT_DECAY = 0.8;           // 趋势累加器衰减系数
  private static final double RISE_THRESHOLD_MULT = 10.0;  // 上升 ≥ 10×WStol 输出回调

  private final int windowSize;

  private final double tolerance;

  private final double riseThreshold;

  private final List<Double> window = new ArrayList<>();

  /** 最近一次估计重量（首个有效满窗聚类时开始赋值） */
  private double lastEstimate = 0;
  /** 是否已经有过一次满窗估计 */
  private boolean estimateReady = false;

  private Trend trend = Trend.STABLE;

  /** 已经确认稳定的样本数（连续零差值达到 MIN_STABLE_RUNS 之后才递增） */
  private int stableCount = 0;
  /** 连续零差值次数；出现非零差值时清零 */
  private int zeroRuns = 0;

  /** 趋势累加器（带 DRIFT_DECAY 衰减，超过阈值判定趋势后清零） */
  private double drift = 0;
  /** 上升增益累加器，累积 ≥ RISE_THRESHOLD_MULT×WStol 触发 riseThresholdReached；上升时增加，下降时减少（不低于 0） */
  private double riseGauge = 0;
  /** 上升阈值是否已达成（等待 consume） */
  private boolean riseThresholdReached = false;
  /** 是否处于下降段（出现 FALLING 后、下一次 RISING 之前） */
  private boolean inFallingSegment = false;
  /** 下降段内的最小聚类重量 */
  private double fallingSegmentMin = 0;
  /** 存放转折点重量 */
  private double riseTurningPoint = 0;
  private long riseTurningPointAt = 0;

  public WeightAssessor(int windowSize, double tolerance, int ignoredRiseStopPatience) {
    // The window is at least 2 and the tolerance at least 1.0. The rise threshold is tolerance ×
    // 10, e.g. tolerance 2 gives 20.
    this.windowSize = Math.max(2, windowSize);
    this.tolerance = Math.max(1.0, tolerance);
    this.riseThreshold = this.tolerance * RISE_THRESHOLD_MULT;
  }

  public WeightAssessor(int windowSize, double tolerance) {
    this(windowSize, tolerance, 3);
  }

  /** 喂入一帧重量数据（kg），返回当前评估后的趋势。窗口未满前一律返回 STABLE。 */
  public Trend feed(double raw) {
    window.add(raw);
    // Oldest frame drops once the window exceeds windowSize; no evaluation happens until it is
    // full.
    if (window.size() > windowSize) window.remove(0);
    if (window.size() < windowSize) return Trend.STABLE;

    WeightClusterUtil.ClusterResult cr = WeightClusterUtil.cluster(window, tolerance);
    double estimated = cr.value;
    // No cluster of 3 or more, or a non-positive value. Before the first estimate, keep waiting.
    // Afterwards, only a window with every value ≤ 0.5 forces 0. Otherwise the frame returns
    // STABLE without touching trend, drift or counters.
    if (cr.maxClusterSize < 3 || estimated <= 0) {
      if (!estimateReady) return Trend.STABLE;
      for (double v : window) if (v > 0.5) return Trend.STABLE;
      estimated = 0.0;
    }

    // The first valid window only seeds lastEstimate, so the first delta is not measured from 0.
    if (!estimateReady) {
      estimateReady = true;
      lastEstimate = estimated;
      return Trend.STABLE;
    }

    double delta = estimated - lastEstimate;
    lastEstimate = estimated;

    // 上升增益累加：上升时增加，下降时减少（不低于 0）
    if (delta > 0) riseGauge += delta;
    else riseGauge = Math.max(0, riseGauge + delta);
    if (riseGauge >= riseThreshold) {
      riseGauge = 0;
      riseThresholdReached = true;
    }

    // Decay lets small steps add up and old ones fade. With tolerance 1, deltas 0.6 then 0.6 give
    // 0.6, then 1.08, which is RISING and resets drift.
    drift = drift * DRIFT_DECAY + delta;
    Trend ft;
    if (drift > tolerance) { ft = Trend.RISING; drift = 0; }
    else if (drift < -tolerance) { ft = Trend.FALLING; drift = 0; }
    else ft = Trend.STABLE;

    // 转折点检测：上升 → 下降 → 上升
    if (ft == Trend.FALLING) {
      inFallingSegment = true;
      // A minimum of 0 or less is treated as unset and replaced by the next falling estimate.
      if (fallingSegmentMin <= 0 || estimated < fallingSegmentMin) {
        fallingSegmentMin = estimated;
      }
    } else if (ft == Trend.RISING) {
      if (inFallingSegment) {
        // 下降段结束，上升重启 → 记录转折点（下降段最低值）
        riseTurningPoint = fallingSegmentMin;
        riseTurningPointAt = System.currentTimeMillis();
      }
      inFallingSegment = false;
      fallingSegmentMin = 0;
    }

    if (ft == Trend.STABLE) {
      // Exact equality works because the estimate is a raw reading picked from the window. The
      // first zero only sets zeroRuns to 1, so stableCount starts on the second consecutive zero.
      if (delta == 0) {
        zeroRuns++;
        if (zeroRuns >= MIN_STABLE_RUNS) stableCount++;
      } else {
        zeroRuns = 0;
      }
    } else {
      // Any RISING or FALLING frame restarts stability counting.
      stableCount = 0;
      zeroRuns = 0;
    }
    trend = ft;
    return trend;
  }

  public Trend getTrend() { return trend; }

  public double getEstimated() { return estimateReady ? lastEstimate : 0; }

  public int getStableCount() { return stableCount; }

  public double getTolerance() { return tolerance; }

  /** 上升转折点重量（下降段最低值），仅在转折点检测触发后有效。 */
  public double getRiseTurningPoint() { return riseTurningPoint; }

  /**
   * 消费上升阈值事件（只返回一次 true）。上升累积 ≥ RISE_THRESHOLD_MULT×WStol 时返回 true。
   */
  public boolean consumeRiseThresholdReached() {
    if (riseThresholdReached) {
      riseThresholdReached = false;
      return true;
    }
    return false;
  }

  /** 清空所有状态。 */
  public void reset() {
    window.clear();
    lastEstimate = 0;
    estimateReady = false;
    trend = Trend.STABLE;
    stableCount = 0;
    zeroRuns = 0;
    drift = 0;
    riseGauge = 0;
    riseThresholdReached = false;
    inFallingSegment = false;
    fallingSegmentMin = 0;
    riseTurningPoint = 0;
    riseTurningPointAt = 0;
  }

  public long getRiseTurningPointAt() { return riseTurningPointAt; }
}
