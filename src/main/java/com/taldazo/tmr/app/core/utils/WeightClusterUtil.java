/*
 * Reduces a window of readings to one value plus the size of its largest cluster. Windows of fewer
 * than three values return the upper-middle sorted value. Larger windows sort positions by value,
 * start a new group wherever adjacent sorted values differ by more than tolerance, and pick the
 * first group with the highest count. A winning group of three or more returns its
 * latest-positioned value, and a smaller group returns its middle sorted value. cluster exposes
 * value and size, clusterMedian only the value, and describeCluster the window, group and value as
 * text.
 */
package com.taldazo.tmr.app.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 重量聚类评估工具。
 *
 * 算法：在滑动窗口内找成员数最多的簇（排序后相邻值之差在容差内为同一簇），成员数相同时取数值较小的簇；
 * 大簇成员数 >=3 返回其中最新到达的值，否则返回大簇中位数（抗毛刺）。
 * 窗口不足 3 个值时直接返回全部值的中位数。
 */
public class WeightClusterUtil {

  private WeightClusterUtil() {}

  public static final class ClusterResult {
    public final double value;
    public final int maxClusterSize;

    public ClusterResult(double value, int maxClusterSize) {
      this.value = value;
      this.maxClusterSize = maxClusterSize;
    }

    @Override
    public String toString() {
      return "ClusterResult{value=" + value + ", maxClusterSize=" + maxClusterSize + "}";
    }
  }

  /**
   * List position stands for arrival order; the highest index is the newest reading.
   */
  public static ClusterResult cluster(List<Double> window, double tolerance) {
    ClusterInfo info = clusterInfo(window, tolerance);
    return new ClusterResult(info.value, info.maxClusterSize);
  }

  private static ClusterInfo clusterInfo(List<Double> window, double tolerance) {
    // A null or empty window gives value 0 and cluster size 0.
    if (window == null || window.isEmpty()) {
      return new ClusterInfo(0, 0, Collections.emptyList());
    }
    int size = window.size();
    // One or two values are not grouped, and the window size is reported as the cluster size; for
    // two values the larger is returned, e.g. [5.0, 3.0] gives 5.0.
    if (size < 3) {
      double[] arr = new double[size];
      List<Double> all = new ArrayList<>(size);
      for (int i = 0; i < size; i++) {
        arr[i] = window.get(i);
        all.add(window.get(i));
      }
      Arrays.sort(arr);
      Collections.sort(all);
      return new ClusterInfo(arr[size / 2], size, all);
    }
    int[] idx = new int[size];
    for (int i = 0; i < size; i++) idx[i] = i;
    // idx now lists positions in ascending value order, with equal values ordered by position.
    sortByValueAndSeq(window, idx);

    int[] groupStart = new int[size];
    int[] groupEnd = new int[size];
    groupStart[0] = 0;
    groupEnd[0] = 1;
    int g = 1;
    for (int i = 1; i < size; i++) {
      double prev = window.get(idx[i - 1]);
      double cur = window.get(idx[i]);
      // Gaps are measured between neighbours, so groups can chain: at tolerance 0.5, the values
      // 10.0, 10.4 and 10.8 form one group of three.
      if (cur - prev > tolerance) {
        groupStart[g] = i;
        groupEnd[g] = i + 1;
        g++;
      } else {
        groupEnd[g - 1] = i + 1;
      }
    }
    int maxGroup = 0;
    int maxCount = groupEnd[0] - groupStart[0];
    for (int k = 1; k < g; k++) {
      int c = groupEnd[k] - groupStart[k];
      // Strict > keeps the earliest, lowest-valued group on a tie; e.g. [1, 5, 9] at tolerance 0.5
      // picks group [1] of size 1.
      if (c > maxCount) {
        maxCount = c;
        maxGroup = k;
      }
    }
    int s = groupStart[maxGroup];
    int e = groupEnd[maxGroup];

    List<Double> bigCluster = new ArrayList<>(maxCount);
    for (int i = s; i < e; i++) {
      bigCluster.add(window.get(idx[i]));
    }

    // idx[i] is the original position, so the largest one marks the newest member.
    if (maxCount >= 3) {
      int bestPos = s;
      int bestSeq = -1;
      for (int i = s; i < e; i++) {
        int seq = idx[i];
        if (seq > bestSeq) {
          bestSeq = seq;
          bestPos = i;
        }
      }
      return new ClusterInfo(window.get(idx[bestPos]), maxCount, bigCluster);
    } else {
      // For a group of one or two, s + maxCount/2 picks its single member or its upper one.
      return new ClusterInfo(window.get(idx[s + maxCount / 2]), maxCount, bigCluster);
    }
  }

  public static double clusterMedian(List<Double> window, double tolerance) {
    return cluster(window, tolerance).value;
  }

  private static void sortByValueAndSeq(final List<Double> arr, int[] idx) {
    Integer[] boxed = new Integer[idx.length];
    for (int i = 0; i < idx.length; i++) boxed[i] = idx[i];
    Arrays.sort(boxed, new Comparator<Integer>() {
      @Override
      public int compare(Integer a, Integer b) {
        int cv = Double.compare(arr.get(a), arr.get(b));
        // Equal values are ordered by index, so the order is deterministic.
        return cv != 0 ? cv : Integer.compare(a, b);
      }
    });
    for (int i = 0; i < idx.length; i++) idx[i] = boxed[i];
  }

  private static final class ClusterInfo {
    final double value;
    final int maxClusterSize;
    final List<Double> bigClusterMembers;
    ClusterInfo(double value, int maxClusterSize, List<Double> bigClusterMembers) {
      this.value = value;
      this.maxClusterSize = maxClusterSize;
      this.bigClusterMembers = bigClusterMembers;
    }
  }

  /** 供 WeightClusterBuffer 复用数值格式化（保留两位小数）。 */
  static String fmt(double v) {
    // Locale.ROOT keeps '.' as the decimal separator whatever the device locale.
    return String.format(Locale.ROOT, "%.2f", v);
  }

  private static void appendValues(StringBuilder sb, List<Double> values) {
    boolean first = true;
    for (double v : values) {
      if (!first) sb.append(',');
      sb.append(fmt(v));
      first = false;
    }
  }

  /** 单次聚类诊断：返回 "窗=[...] 大簇=[...] 输出=x.xx"。 */
  public static String describeCluster(List<Double> window, double tolerance) {
    // A null window prints empty brackets, since clusterInfo returns an empty group for it.
    ClusterInfo info = clusterInfo(window, tolerance);
    StringBuilder sb = new StringBuilder("窗=[");
    if (window != null) appendValues(sb, window);
    sb.append("] 大簇=[");
    appendValues(sb, info.bigClusterMembers);
    sb.append("] 输出=").append(fmt(info.value));
    return sb.toString();
  }
}
