/*
 * Keeps the last N readings in arrival order and reduces them to one value by clustering on each
 * feed or clustered call. Each entry carries a rising sequence number, so the newest reading can
 * still be found after sorting by value. A cluster starts at a sorted value and takes every
 * following value within tolerance of that start. The largest cluster wins, ties go to the cluster
 * holding the newer reading, and its newest value is returned. describeClusterTrace formats the
 * same computation for logs.
 */
package com.taldazo.tmr.app.core.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 应用层滚动重量缓冲。
 *
 * 结构：内部维护最近 N 帧（默认 5）重量值的滚动窗口。
 * - 每次 feed 后滚动窗口大小 > N 则按到达顺序丢弃最老一帧。
 * - 窗口重算聚类（相邻排序值之差在容差内为同一簇，以簇首值为基准）：
 *   * 取成员数最多的簇；成员数相同时取含最新到达帧的簇
 *   * 输出该簇中最新到达的值
 *   * 窗口为空：返回 0
 */
public final class WeightClusterBuffer {

  private static final int DEFAULT_WINDOW_SIZE = 5;

  private final int windowSize;
  private double tolerance;
  private final ArrayDeque<Entry> buffer = new ArrayDeque<>();
  /**
   * Arrival counter, restarted only by reset; it decides which member is newest and breaks ties
   * between clusters.
   */
  private int seqCounter = 0;
  private double lastOutput = 0;

  public WeightClusterBuffer(double tolerance, int windowSize) {
    this.tolerance = tolerance;
    this.windowSize = Math.max(1, windowSize);
  }

  public WeightClusterBuffer(double tolerance) {
    this(tolerance, DEFAULT_WINDOW_SIZE);
  }

  public double feed(double raw) {
    buffer.addLast(new Entry(raw, seqCounter++));
    while (buffer.size() > windowSize) buffer.removeFirst();
    return recompute();
  }

  /** 按当前窗口重新计算的聚类输出。 */
  public double clustered() {
    // Recomputes without adding a reading, so a tolerance changed by setTolerance is applied to
    // the current window.
    return recompute();
  }

  public void reset() {
    buffer.clear();
    seqCounter = 0;
    lastOutput = 0;
  }

  public int size() {
    return buffer.size();
  }

  /** 滚动窗口内的原始值快照（按到达顺序）。 */
  public List<Double> windowValues() {
    List<Double> out = new ArrayList<>(buffer.size());
    for (Entry e : buffer) out.add(e.value);
    return out;
  }

  /**
   * 滚动窗口 + 聚类诊断，用于调试打印。
   * 形如 "窗=[0.00,0.10,0.05,0.12,40.00] 大簇=[0.00,0.05,0.10,0.12] 缓冲输出=0.12"
   */
  public String describeClusterTrace() {
    if (buffer.isEmpty()) return "窗=[] 缓冲空";
    BestCluster bc = computeBestCluster();
    StringBuilder sb = new StringBuilder("窗=[");
    boolean first = true;
    for (Entry e : buffer) {
      if (!first) sb.append(',');
      sb.append(WeightClusterUtil.fmt(e.value));
      first = false;
    }
    sb.append("] 大簇=[");
    first = true;
    for (double v : bc.membersSorted) {
      if (!first) sb.append(',');
      sb.append(WeightClusterUtil.fmt(v));
      first = false;
    }
    sb.append("] 缓冲输出=").append(WeightClusterUtil.fmt(bc.output));
    return sb.toString();
  }

  /**
   * Takes effect on the next recompute; buffered readings are kept.
   */
  public void setTolerance(double tolerance) {
    this.tolerance = tolerance;
  }

  private double recompute() {
    BestCluster bc = computeBestCluster();
    lastOutput = bc.output;
    return lastOutput;
  }

  private BestCluster computeBestCluster() {
    if (buffer.isEmpty()) return new BestCluster(0, Collections.emptyList());
    // Sorted copy, by value and then by arrival, so equal values keep their arrival order.
    List<Entry> sorted = new ArrayList<>(buffer);
    Collections.sort(sorted, new Comparator<Entry>() {
      @Override public int compare(Entry a, Entry b) {
        int c = Double.compare(a.value, b.value);
        return c != 0 ? c : Integer.compare(a.seq, b.seq);
      }
    });
    int bestCount = 0;
    double bestSeqMax = -1;
    double bestMaxSeqValue = 0;
    List<Double> bestMembers = new ArrayList<>();
    int i = 0;
    while (i < sorted.size()) {
      double startValue = sorted.get(i).value;
      int j = i;
      int count = 0;
      double m = -1;
      double maxSeqVal = 0;
      List<Double> members = new ArrayList<>();
      // Distance is measured from the cluster's first value, not from neighbours: with tolerance
      // 0.5, the values 10.0, 10.4 and 10.8 form [10.0, 10.4] and [10.8].
      while (j < sorted.size() && sorted.get(j).value - startValue <= tolerance) {
        Entry e = sorted.get(j);
        count++;
        members.add(e.value);
        if (e.seq > m) {
          m = e.seq;
          maxSeqVal = e.value;
        }
        j++;
      }
      // The larger count wins; on equal counts the cluster whose newest member arrived later wins.
      // E.g. arrivals 40.0, 0.0, 0.1 at tolerance 0.5 give [0.0, 0.1] (count 2) and [40.0] (count
      // 1), so the output is 0.1.
      if (count > bestCount || (count == bestCount && m > bestSeqMax)) {
        bestCount = count;
        bestSeqMax = m;
        bestMaxSeqValue = maxSeqVal;
        bestMembers = members;
      }
      // The next cluster starts at the first value outside tolerance, so clusters never overlap.
      i = j;
    }
    // A non-empty buffer always yields a count of at least 1, so the output is the newest value of
    // the winning cluster.
    double output = (bestCount >= 1) ? bestMaxSeqValue : 0;
    return new BestCluster(output, bestMembers);
  }

  private static final class Entry {
      final double value;
      final int seq;
      Entry(double value, int seq) {
        this.value = value;
        this.seq = seq;
      }
    }

    private static final class BestCluster {
      final double output;
      final List<Double> membersSorted;
      BestCluster(double output, List<Double> membersSorted) {
        this.output = output;
        this.membersSorted = membersSorted;
      }
    }
}
