/*
 * Draws a GPS track and BLE points on a flat metre grid whose origin is the first GPS point, with
 * pinch, double-tap and drag to zoom and pan. toMeters turns latitude/longitude into east/north
 * metres, and toScreen negates north so it points up. onDraw then translates the canvas by
 * offsetX/offsetY and scales it by scale, in pixels per metre. setData, onSizeChanged, fitToScreen
 * and setPreserveScale either fit all points into the view (computeTransform) or keep the scale
 * and move the first GPS point to the view centre (recenterOrigin). At draw time, points within 3
 * m of each other are merged into counted clusters.
 */
package com.taldazo.tmr.app.ui.beacon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义轨迹地图 View：蓝色 GPS 轨迹 + 橙色 BLE 蓝牙点 + 五角星终点。
 * 支持双指缩放、双击缩放、拖拽平移，底图为灰色网格代表地图。
 */
public class TrajectoryView extends View {

    // ---- 数据模型 ----

    public static class GpsTrk implements PointData {
        public double lat, lon;

        public GpsTrk(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public double getLat() { return lat; }

        @Override
        public double getLon() { return lon; }

        @Override
        public String getName() { return ""; }
    }

    public static class BleTrk implements PointData {
        public double lat, lon;
        /**
         * Becomes a cluster's label; the first non-empty name within a cluster wins.
         */
        public String name;
        public double distance;

        public BleTrk(double lat, double lon, String name, double dist) {
            this.lat = lat;
            this.lon = lon;
            this.name = name;
            this.distance = dist;
        }

        @Override
        public double getLat() { return lat; }

        @Override
        public double getLon() { return lon; }

        @Override
        public String getName() { return name; }
    }

    // ---- 配色 ----

    private static final int GPS_COLOR = 0xFF2196F3;   // 蓝色
    private static final int BLE_COLOR = 0xFFFF9800;   // 橙色
    private static final int STAR_COLOR = 0xFFE91E63;   // 五角星粉色
    private static final int GRID_COLOR = 0xFFE3E3E3;   // 网格浅灰
    private static final int AXIS_COLOR = 0xFF999999;   // 坐标轴灰色
    private static final int TEXT_COLOR = 0xFF333333;   // 文字深灰

    // ---- 近距离点合并阈值（米）----

    private static final double CLUSTER_TOLERANCE_M = 3.0;

    // ---- 地图变换参数 ----

    private float scale;
    /**
     * These bounds are applied only by the pinch and double-tap handlers. scale is pixels per
     * metre and stays 0 until the first fit. computeTransform sets scale without these bounds, so
     * a fitted view can start outside them.
     */
    private float minScale = 0.5f;
    private float maxScale = 10f;
    /**
     * The screen pixel where world (0,0), the first GPS point, is drawn. Screen x = offsetX +
     * scale·east and screen y = offsetY − scale·north.
     */
    private float offsetX, offsetY;       // 当前画布偏移（像素）
    /**
     * Set when data arrives before layout; the actual fit then happens in onSizeChanged, which
     * fits or recentres whenever the size is positive.
     */
    private boolean needsFit = false;     // 尚未布局时设置了数据
    /**
     * When true, new data and size changes keep scale and only recentre on the first GPS point,
     * instead of refitting.
     */
    private boolean preserveScale = false; // view-first 模式：保持 scale，只居中

    // ---- 原点经纬度（首个 GPS 点）----

    private double originLat, originLon;
    // 赤道方向 1° ≈ 111320 m, 经线方向 1° ≈ 110540 m
    private static final double METERS_PER_DEG_LON = 111320.0;
    private static final double METERS_PER_DEG_LAT = 110540.0;

    // ---- 屏幕密度 ----

    private float density;

    // ---- 数据点列表 ----

    private final List<GpsTrk> gpsPoints = new ArrayList<>();
    private final List<BleTrk> blePoints = new ArrayList<>();

    // ---- Paints ----

    private final Paint gridPaint = new Paint();
    private final Paint axisPaint;
    private final Paint gpsPaint;
    private final Paint blePaint;
    private final Paint starPaint;
    private final Paint linePaint;
    private final Paint textPaint; // 与 gpsPaint 分开创建

    // ---- 手势检测 ----

    private final ScaleGestureDetector scaleGestureDetector;
    private final GestureDetector gestureDetector;

    public TrajectoryView(Context context) {
        this(context, null);
    }

    public TrajectoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Device pixels per dp, so any size written as N·density is N dp.
        density = getResources().getDisplayMetrics().density;

        gridPaint.setColor(GRID_COLOR);
        gridPaint.setStrokeWidth(1f);

        axisPaint = new Paint();
        axisPaint.setColor(AXIS_COLOR);
        axisPaint.setStrokeWidth(2f * density);

        gpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpsPaint.setColor(GPS_COLOR);
        gpsPaint.setStyle(Paint.Style.FILL);

        blePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blePaint.setColor(BLE_COLOR);
        blePaint.setStyle(Paint.Style.FILL);

        starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        starPaint.setColor(STAR_COLOR);
        starPaint.setTextAlign(Paint.Align.CENTER);
        starPaint.setTextSize(22f * density);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(GPS_COLOR);
        linePaint.setStrokeWidth(3f * density);
        linePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(11f * density);

        // 缩放手势
        scaleGestureDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        float newScale = scale * d.getScaleFactor();
                        // Clamping comes first, so a gesture that pushes past a bound leaves the
                        // view unchanged and skips invalidate.
                        newScale = Math.max(minScale, Math.min(maxScale, newScale));
                        if (newScale != scale) {
                            float fx = d.getFocusX(), fy = d.getFocusY();
                            float scaleChange = newScale / scale;
                            scale = newScale;
                            // Keeps the world point under the fingers fixed. With offsetX 100,
                            // focus 300 and scaleChange 2, the result is 300 − 200·2 = −100, and
                            // (300 + 100)/(2·scale) equals the old (300 − 100)/scale.
                            offsetX = fx - (fx - offsetX) * scaleChange;
                            offsetY = fy - (fy - offsetY) * scaleChange;
                            invalidate();
                        }
                        return true;
                    }
                });

        // 拖拽 + 双击
        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true lets GestureDetector go on to report scrolls and double
                        // taps for this touch.
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        float fx = e.getX(), fy = e.getY();
                        // Each double tap zooms in 1.5× about the tap point, using the same focus
                        // arithmetic as pinch; at maxScale nothing changes.
                        float newScale = scale * 1.5f;
                        newScale = Math.max(minScale, Math.min(maxScale, newScale));
                        if (newScale != scale) {
                            float scaleChange = newScale / scale;
                            scale = newScale;
                            offsetX = fx - (fx - offsetX) * scaleChange;
                            offsetY = fy - (fy - offsetY) * scaleChange;
                            invalidate();
                        }
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float dx, float dy) {
                        // dx/dy are the distance moved since the last event, measured against the
                        // finger's direction, so subtracting them moves the map with the finger.
                        offsetX -= dx;
                        offsetY -= dy;
                        invalidate();
                        return true;
                    }
                });
    }

    // ---- 公开 API ----

    /**
     * 设置地图数据并触发重绘。
     */
    public void setData(List<GpsTrk> gps, List<BleTrk> ble) {
        // The incoming lists are copied into the view's own lists; null stands for no points.
        gpsPoints.clear();
        if (gps != null) gpsPoints.addAll(gps);
        blePoints.clear();
        if (ble != null) blePoints.addAll(ble);

        // Before layout the size is 0, and a fit would squeeze the data into a 1-pixel box, so the
        // fit is left to onSizeChanged.
        if (getWidth() > 0 && getHeight() > 0) {
            if (preserveScale) {
                recenterOrigin();
            } else {
                computeTransform();
            }
        } else {
            needsFit = true;
        }
        invalidate();
    }

    /**
     * 强制重新适配屏幕（默认行为，忽略 preserveScale）。
     */
    public void fitToScreen() {
        // Leaves view-first mode. Without a size yet, the fit waits for onSizeChanged.
        preserveScale = false;
        if (getWidth() > 0 && getHeight() > 0) {
            computeTransform();
            invalidate();
        }
    }

    /**
     * 设置是否使用 view-first 模式：
     * 调用后保持当前 scale，仅将首个 GPS 点对齐屏幕中心。
     */
    public void setPreserveScale(boolean preserve) {
        this.preserveScale = preserve;
        // Turning the mode off does not refit; the next setData, size change or fitToScreen does.
        if (preserve && getWidth() > 0 && getHeight() > 0) {
            recenterOrigin();
            invalidate();
        }
    }

    public List<GpsTrk> getGpsPoints() {
        // Returns a copy of the list, but the point objects are shared with the view.
        return new ArrayList<>(gpsPoints);
    }

    public List<BleTrk> getBlePoints() {
        return new ArrayList<>(blePoints);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to both detectors, so pinches and drags are recognised from the same
        // stream. Returning true keeps the view receiving the rest of the gesture.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs on first layout and on every resize, so it also performs any fit that setData
        // skipped before layout.
        if (w > 0 && h > 0) {
            if (preserveScale) {
                recenterOrigin();
            } else {
                computeTransform();
            }
        }
        invalidate();
    }

    // ---- 居中（view-first 模式）----

    /**
     * 保持 scale 不变，仅将首个 GPS 点对准屏幕中心。
     */
    private void recenterOrigin() {
        // A view that was never fitted has no scale yet, so fit it once before centering.
        if (scale == 0f) computeTransform();
        // With no GPS points, the view centre is used and originLat/originLon keep their earlier
        // values.
        if (gpsPoints.isEmpty()) {
            offsetX = getWidth() / 2f;
            offsetY = getHeight() / 2f;
            return;
        }

        // 原点使用首个 GPS 点
        originLat = gpsPoints.get(0).lat;
        originLon = gpsPoints.get(0).lon;

        // 首个 GPS 点 → 屏幕坐标 (0, 0) 即坐标系原点
        offsetX = getWidth() / 2f;
        offsetY = getHeight() / 2f;
    }

    // ---- 坐标变换 ----

    /**
     * 计算经纬度→屏幕坐标的变换矩阵（fit-to-screen 模式）。
     */
    private void computeTransform() {
        // Empty track: scale is 1 pixel per metre and the origin sits at the view centre. onDraw
        // shows only the no-data text in this state.
        if (gpsPoints.isEmpty()) {
            scale = 1f;
            offsetX = getWidth() / 2f;
            offsetY = getHeight() / 2f;
            return;
        }

        // 原点（使用第一个 GPS 点）
        originLat = gpsPoints.get(0).lat;
        originLon = gpsPoints.get(0).lon;

        // 计算所有数据点的经纬度范围 → 米
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

        // The bounding box covers both GPS and BLE points in metres, so BLE points away from the
        // track also fit on screen.
        for (GpsTrk p : gpsPoints) {
            double[] m = toMeters(p.lat, p.lon);
            minX = Math.min(minX, m[0]);
            maxX = Math.max(maxX, m[0]);
            minY = Math.min(minY, m[1]);
            maxY = Math.max(maxY, m[1]);
        }
        for (BleTrk p : blePoints) {
            double[] m = toMeters(p.lat, p.lon);
            minX = Math.min(minX, m[0]);
            maxX = Math.max(maxX, m[0]);
            minY = Math.min(minY, m[1]);
            maxY = Math.max(maxY, m[1]);
        }

        // A 48 dp margin per side. For example, a 1080 px wide view at density 3 leaves 1080 − 288
        // = 792 px for data.
        float pad = 48f * density;
        float viewW = getWidth() - 2 * pad;
        float viewH = getHeight() - 2 * pad;
        if (viewW < 1) viewW = 1;
        if (viewH < 1) viewH = 1;

        double dataW = maxX - minX;
        double dataH = maxY - minY;

        // 单点时至少保持一定可见范围
        if (dataW < 50) {
            double mid = (minX + maxX) / 2;
            dataW = 50;
            minX = mid - 25;
            maxX = mid + 25;
        }
        if (dataH < 50) {
            double mid = (minY + maxY) / 2;
            dataH = 50;
            minY = mid - 25;
            maxY = mid + 25;
        }

        double scaleX = viewW / dataW;
        double scaleY = viewH / dataH;
        // The smaller ratio makes both axes fit. A 200 m by 100 m box in 792 × 1500 px gives
        // min(3.96, 15.0) = 3.96 px per metre.
        scale = (float) Math.min(scaleX, scaleY);

        // 居中
        double worldCx = (minX + maxX) / 2;
        double worldCy = (minY + maxY) / 2;

        // Solving offsetX + scale·worldCx = width/2 and offsetY − scale·worldCy = height/2 places
        // the box centre at the view centre; y is negated because toScreen flips it.
        offsetX = getWidth() / 2f - (float) (worldCx * scale);
        offsetY = getHeight() / 2f + (float) (worldCy * scale);  // Y 翻转
    }

    /**
     * 经纬度→以米为单位的平面坐标（原点在首个 GPS 点）。
     * 返回 double[] {x, y}，x 向东为正，y 向北为正。
     */
    private double[] toMeters(double lat, double lon) {
        // Flat approximation around the origin: a degree of longitude is shortened by
        // cos(originLat). At 30° that is about 0.866 × 111320 ≈ 96400 m.
        double dx = (lon - originLon) * Math.cos(Math.toRadians(originLat))
                * METERS_PER_DEG_LON;
        double dy = (lat - originLat) * METERS_PER_DEG_LAT;
        return new double[]{dx, dy};
    }

    /**
     * 经纬度→屏幕坐标。
     */
    private float[] toScreen(double lat, double lon) {
        // Returns canvas units (metres, with y pointing down), not pixels; onDraw's translate and
        // scale turn them into pixels.
        double[] m = toMeters(lat, lon);
        // Y 翻转：北向上
        return new float[]{(float) m[0], (float) -m[1]};
    }

    // ---- 绘制 ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth(), h = getHeight();

        // 无数据提示
        if (gpsPoints.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(11f * density);
            canvas.drawText("暂无当日 GPS 轨迹数据", w / 2f, h / 2f, textPaint);
            return;
        }

        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);

        // 可见区域计算（世界坐标）
        float inv = 1f / scale;
        // Maps the screen rectangle back to canvas units, so drawGrid only spans the area that can
        // be visible.
        float left = -offsetX / scale;
        float top = -offsetY / scale;
        float right = (w - offsetX) / scale;
        float bottom = (h - offsetY) / scale;

        // 更新画笔宽度（抵消缩放）
        gridPaint.setStrokeWidth(1f * density * inv);
        axisPaint.setStrokeWidth(2f * density * inv);
        linePaint.setStrokeWidth(2f * density * inv);
        textPaint.setTextSize(9f * density * inv);
        starPaint.setTextSize(16f * density * inv);

        // 绘制网格
        drawGrid(canvas, left, top, right, bottom);

        // 绘制 GPS 轨迹连线
        Path path = new Path();
        // Joins the GPS points in list order. The line uses every raw point, while the dots below
        // use clusters.
        for (int i = 0; i < gpsPoints.size(); i++) {
            float[] pt = toScreen(gpsPoints.get(i).lat, gpsPoints.get(i).lon);
            if (i == 0) path.moveTo(pt[0], pt[1]);
            else path.lineTo(pt[0], pt[1]);
        }
        canvas.drawPath(path, linePaint);

        // 绘制 GPS 点（合并近距离）
        float gpsRadius = 2.5f * density * inv;
        // Clustering runs on every frame and works in world metres, so which points merge does not
        // change with zoom.
        List<PointCluster> gpsClusters = clusterPoints(gpsPoints, CLUSTER_TOLERANCE_M);
        for (PointCluster c : gpsClusters) {
            float[] pt = toScreen(c.lat, c.lon);
            canvas.drawCircle(pt[0], pt[1], gpsRadius, gpsPaint);
            if (c.count > 1) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(String.valueOf(c.count),
                        pt[0] + gpsRadius + 2 * density * inv,
                        pt[1] + 4 * density * inv,
                        textPaint);
            }
        }

        // 绘制 BLE 点（合并近距离，显示设备名称）
        float bleRadius = 4f * density * inv;
        textPaint.setTextAlign(Paint.Align.LEFT);
        List<PointCluster> bleClusters = clusterPoints(blePoints, CLUSTER_TOLERANCE_M);
        for (PointCluster c : bleClusters) {
            float[] pt = toScreen(c.lat, c.lon);
            canvas.drawCircle(pt[0], pt[1], bleRadius, blePaint);
            // The label is the cluster's first non-empty name, drawn to the right. A count above 1
            // goes centred above the dot.
            String label = c.name != null && !c.name.isEmpty() ? c.name : "";
            if (!label.isEmpty()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label,
                        pt[0] + bleRadius + 2 * density * inv,
                        pt[1] + 4 * density * inv,
                        textPaint);
            }
            if (c.count > 1) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("(" + c.count + ")", pt[0], pt[1] - bleRadius - 4 * density * inv, textPaint);
            }
        }

        // 绘制终点五角星（最后一个 GPS 点）
        GpsTrk last = gpsPoints.get(gpsPoints.size() - 1);
        float[] lastPt = toScreen(last.lat, last.lon);
        canvas.drawText("★", lastPt[0], lastPt[1] + 11 * density * inv, starPaint);

        canvas.restore();
    }

    // ---- 近距离点合并 ----

    /**
     * 按距离阈值合并近距离点，返回合并后的点簇列表。
     */
    private List<PointCluster> clusterPoints(List<? extends PointData> points,
                                              double toleranceMeters) {
        // Greedy single pass: each point not yet used starts a cluster and takes every later
        // unused point within toleranceMeters of that first point, not of the running average.
        // With points at 0, 2 and 4 m east and a 3 m tolerance, the first two merge and the 4 m
        // point starts its own cluster. Cost grows quadratically with point count.
        List<PointCluster> clusters = new ArrayList<>();
        boolean[] used = new boolean[points.size()];

        for (int i = 0; i < points.size(); i++) {
            if (used[i]) continue;

            PointData center = points.get(i);
            double[] cm = toMeters(center.getLat(), center.getLon());
            List<PointData> group = new ArrayList<>();
            group.add(center);
            used[i] = true;

            for (int j = i + 1; j < points.size(); j++) {
                if (used[j]) continue;
                PointData p = points.get(j);
                double[] pm = toMeters(p.getLat(), p.getLon());
                double dist = Math.hypot(pm[0] - cm[0], pm[1] - cm[1]);
                if (dist <= toleranceMeters) {
                    group.add(p);
                    used[j] = true;
                }
            }

            // 计算簇中心
            double avgLat = 0, avgLon = 0;
            // The cluster position is the plain mean of latitude and longitude. The name is the
            // first non-empty one in list order, so GPS clusters get "" because GpsTrk names are
            // empty.
            String repName = "";
            for (PointData p : group) {
                avgLat += p.getLat();
                avgLon += p.getLon();
                if (repName.isEmpty() && p.getName() != null && !p.getName().isEmpty()) {
                    repName = p.getName();
                }
            }
            avgLat /= group.size();
            avgLon /= group.size();

            clusters.add(new PointCluster(avgLat, avgLon, repName, group.size()));
        }

        return clusters;
    }

    /**
     * Output of clusterPoints: mean position, representative name and the number of merged points.
     */
    private static class PointCluster {
        double lat, lon;
        String name;
        int count;

        PointCluster(double lat, double lon, String name, int count) {
            this.lat = lat;
            this.lon = lon;
            this.name = name;
            this.count = count;
        }
    }

    /**
     * Lets clusterPoints treat GpsTrk and BleTrk alike.
     */
    private interface PointData {
        double getLat();
        double getLon();
        String getName();
    }
    /**
     * Runs inside the scaled canvas, so one unit is one metre: lines are 1 m apart and the origin
     * cross reaches 10 m each way. The line count grows as the view zooms out, e.g. about 2160
     * vertical lines across a 1080 px view at scale 0.5.
     */
    private void drawGrid(Canvas canvas, float left, float top,
                           float right, float bottom) {
        // 网格间距：约 1 米
        float space = 1f;

        // 垂直线
        float startX = (float) Math.floor(left / space) * space;
        // Starting at floor(left) keeps lines on whole metres wherever the view is panned.
        for (float x = startX; x <= right; x += space) {
            canvas.drawLine(x, top, x, bottom, gridPaint);
        }

        // 水平线
        float startY = (float) Math.floor(top / space) * space;
        for (float y = startY; y <= bottom; y += space) {
            canvas.drawLine(left, y, right, y, gridPaint);
        }

        // 原点十字（以首个 GPS 点为原点）
        float[] origin = toScreen(originLat, originLon);
        float ox = origin[0], oy = origin[1];
        float crossSize = 10f;
        canvas.drawLine(ox - crossSize, oy, ox + crossSize, oy, axisPaint);
        canvas.drawLine(ox, oy - crossSize, ox, oy + crossSize, axisPaint);
    }
}
