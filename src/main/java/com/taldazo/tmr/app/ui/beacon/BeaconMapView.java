/*
 * Renders a map loaded from JSON: wall segments plus GPS and BLE beacon points in grid
 * coordinates, drawn through a translate-then-scale transform held in offsetX, offsetY and scale.
 * loadMapData fills parallel per-beacon lists and computes a padded bounding box. onSizeChanged or
 * fitToScreen turns that box into a scale and offsets that center it. onDraw paints grid, axes,
 * labels, walls and beacons in grid space, then the star, legend and scale bar in screen pixels.
 * Touches pan by moving the offsets and pinches change scale within limits. A tap with no drag
 * finds a beacon within 3 grid units and hands its raw JSON to the listener.
 */
package com.taldazo.tmr.app.ui.beacon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 信标地图View
 */
public class BeaconMapView extends View {

    // 数据
    private List<float[]> walls = new ArrayList<>();
    /**
     * The four GPS lists are parallel: index i in each describes the same beacon. loadMapData
     * appends to all four together, and getBeaconInfoList and the tap lookup rely on their sizes
     * matching.
     */
    private List<PointF> gpsPoints = new ArrayList<>();
    private List<Integer> gpsIndices = new ArrayList<>();
    private List<String> gpsNames = new ArrayList<>();
    private List<JSONObject> gpsRawData = new ArrayList<>();

    /**
     * Parallel BLE lists, kept like the GPS ones. bleMacs holds an empty string when the JSON
     * entry has no mac.
     */
    private List<PointF> blePoints = new ArrayList<>();
    private List<Integer> bleIndices = new ArrayList<>();
    private List<String> bleNames = new ArrayList<>();
    private List<String> bleMacs = new ArrayList<>();
    private List<JSONObject> bleRawData = new ArrayList<>();

    /**
     * Bounding box in grid units, including the 10% padding from loadMapData. It is only computed
     * when hasData is true.
     */
    private float minX, minY, maxX, maxY;
    private boolean hasData = false;

    // 变换
    private float scale = 1f;
    /**
     * The transform is screen = grid * scale + offset, which screenToGridX/Y invert. baseScale is
     * the last fit scale and bounds pinch zoom to 0.3x–5x of it.
     */
    private float offsetX = 0, offsetY = 0;
    private float baseScale = 1f;

    // 网格显示
    private boolean showGrid = true;
    private boolean showAxes = false;

    // 星标
    private boolean hasStar = false;
    /**
     * The star position is kept in grid units and converted to screen pixels when drawn, so the
     * star follows pans and zooms but keeps a fixed size.
     */
    private float starX, starY;

    // 触控
    private float lastTouchX, lastTouchY;
    private ScaleGestureDetector scaleDetector;
    /**
     * Set by a second finger or by a move step over 10 px. It suppresses the tap check on
     * ACTION_UP and is reset on each ACTION_DOWN.
     */
    private boolean isDragging = false;

    // 回调
    private OnBeaconClickListener onBeaconClickListener;

    // 配色
    private static final int WALL_COLOR = 0xFF555555;       // 深灰墙壁线
    private static final int GPS_POINT_COLOR = 0xFF2196F3;  // 蓝色节点
    private static final int GPS_LABEL_COLOR = 0xFF333333;  // 深灰标注
    private static final int GPS_NAME_COLOR = 0xFF333333;   // 深灰名称
    private static final int BLE_POINT_COLOR = 0xFF4CAF50;  // 绿色节点
    private static final int BLE_LABEL_COLOR = 0xFF2E7D32;  // 深绿标注
    private static final int BLE_NAME_COLOR = 0xFF2E7D32;   // 深绿名称
    private static final int GRID_LINE_COLOR = 0x22000000;  // 半透明黑
    private static final int AXIS_COLOR = 0xFF888888;
    private static final int GRID_LABEL_COLOR = 0xFF666666;
    private static final int SCALE_TEXT_COLOR = 0xFF666666;
    private static final int STAR_COLOR = 0xFFFFC107;
    private static final int LEGEND_BG_COLOR = 0xAAFFFFFF;  // 半透明白
    private static final int LEGEND_TEXT_COLOR = 0xFF333333;

    // 标注尺寸
    private static final float BEACON_RADIUS = 0.5f;       // 信标半径（格）
    /**
     * Sizes marked 格 are in grid units and get scaled with the canvas: at scale 20 a 0.45 wall
     * stroke draws 9 px wide and a 0.5 beacon radius draws 10 px. GRID_LABEL_STEP spaces both grid
     * lines and their labels. STAR_SIZE is in dp and is multiplied by density because the star is
     * drawn in screen space.
     */
    private static final float WALL_WIDTH = 0.45f;         // 墙壁宽度（格）
    private static final float GRID_LABEL_STEP = 5f;       // 坐标标注间隔（格）
    private static final float STAR_SIZE = 15f;             // 星标半径（dp）

    // 画笔
    private Paint wallPaint;
    private Paint gpsPaint;
    private Paint blePaint;
    private TextPaint labelPaint;
    private TextPaint namePaint;
    private TextPaint bleLabelPaint;
    private TextPaint bleNamePaint;
    private Paint gridLinePaint;
    private Paint axisPaint;
    private TextPaint gridLabelPaint;
    private TextPaint scalePaint;
    private TextPaint legendPaint;
    private Paint starPaint;
    private Paint bgPaint;

    /**
     * Display density, used to turn dp-based text and marker sizes into pixels.
     */
    private float density;

    // 信标点击回调接口
    public interface OnBeaconClickListener {
        /**
         * type is "GPS" or "BLE". dataObj is the same JSONObject reference that loadMapData stored
         * from the map data array.
         */
        void onBeaconClick(String type, JSONObject dataObj);
    }

    // 信标信息
    public static class BeaconInfo {
        /**
         * Flattened view of one beacon built by getBeaconInfoList. latitude and longitude are
         * filled only for GPS entries; BLE entries leave them at 0 with hasGps false.
         */
        public String type;       // GPS or BLE
        public int index;
        public String name;
        public float gridX, gridY;
        public String mac;
        public double latitude;
        public double longitude;
        public boolean hasGps;
    }

    // 获取所有信标信息列表
    public List<BeaconInfo> getBeaconInfoList() {
        // Builds a fresh list with all GPS beacons first, then all BLE beacons, walking the
        // parallel lists by index. mac, latitude and longitude are read from the raw JSON with
        // defaults "" and 0. Before any successful load the result is empty.
        List<BeaconInfo> list = new ArrayList<>();

        // GPS信标
        for (int i = 0; i < gpsPoints.size(); i++) {
            BeaconInfo ib = new BeaconInfo();
            ib.type = "GPS";
            ib.index = gpsIndices.get(i);
            ib.name = gpsNames.get(i);
            ib.gridX = gpsPoints.get(i).x;
            ib.gridY = gpsPoints.get(i).y;
            JSONObject raw = gpsRawData.get(i);
            ib.mac = raw.optString("mac", "");
            ib.latitude = raw.optDouble("latitude", 0);
            ib.longitude = raw.optDouble("longitude", 0);
            ib.hasGps = true;
            list.add(ib);
        }

        // BLE信标
        for (int i = 0; i < blePoints.size(); i++) {
            BeaconInfo ib = new BeaconInfo();
            ib.type = "BLE";
            ib.index = bleIndices.get(i);
            ib.name = bleNames.get(i);
            ib.gridX = blePoints.get(i).x;
            ib.gridY = blePoints.get(i).y;
            JSONObject raw = bleRawData.get(i);
            ib.mac = raw.optString("mac", "");
            ib.hasGps = false;
            list.add(ib);
        }

        return list;
    }

    // 网格显示状态获取
    public boolean isShowGrid() { return showGrid; }
    public boolean isShowAxes() { return showAxes; }

    public BeaconMapView(Context context) {
        super(context);
        // Both constructors run init so the paints and the scale detector exist whether the view
        // is created in code or inflated from XML.
        init();
    }

    public BeaconMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setShowGrid(boolean show) {
        this.showGrid = show;
        // postInvalidate only schedules a redraw, so these setters can be called from any thread.
        postInvalidate();
    }

    public void setShowAxes(boolean show) {
        this.showAxes = show;
        postInvalidate();
    }

    public boolean findAndShowBleDevice(String deviceName) {
        for (int i = 0; i < bleNames.size(); i++) {
            // Exact, case-sensitive match against the displayed names, including generated
            // fallbacks such as "BLE-3". The first match moves the star. With no match it returns
            // false and the star is left as it was.
            if (bleNames.get(i).equals(deviceName)) {
                PointF point = blePoints.get(i);
                setStarPosition(point.x, point.y);
                return true;
            }
        }
        return false;
    }

    /**
     * 根据MAC地址查找BLE设备并显示位置
     */
    public boolean findAndShowBleDeviceByMac(String deviceMac) {
        // MACs are compared case-insensitively by upper-casing both sides. A null query returns
        // false without placing the star.
        if (deviceMac == null) return false;
        String upperMac = deviceMac.toUpperCase();
        for (int i = 0; i < bleMacs.size(); i++) {
            String mac = bleMacs.get(i);
            if (mac != null && mac.toUpperCase().equals(upperMac)) {
                PointF point = blePoints.get(i);
                setStarPosition(point.x, point.y);
                return true;
            }
        }
        return false;
    }

    public void setOnBeaconClickListener(OnBeaconClickListener listener) {
        this.onBeaconClickListener = listener;
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;

        // 墙壁画笔 - 深灰线
        wallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wallPaint.setColor(WALL_COLOR);
        // Stroke width is in grid units because walls are drawn after canvas.scale, so walls
        // thicken as the user zooms in.
        wallPaint.setStrokeWidth(WALL_WIDTH);
        wallPaint.setStyle(Paint.Style.STROKE);
        wallPaint.setStrokeCap(Paint.Cap.ROUND);

        // GPS信标节点 - 蓝色实心圆
        gpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpsPaint.setColor(GPS_POINT_COLOR);
        gpsPaint.setStyle(Paint.Style.FILL);

        // BLE信标节点 - 绿色实心圆
        blePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blePaint.setColor(BLE_POINT_COLOR);
        blePaint.setStyle(Paint.Style.FILL);

        // GPS标签
        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(GPS_LABEL_COLOR);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        namePaint.setColor(GPS_NAME_COLOR);
        namePaint.setTextAlign(Paint.Align.LEFT);

        // BLE标签
        bleLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        bleLabelPaint.setColor(BLE_LABEL_COLOR);
        bleLabelPaint.setTextAlign(Paint.Align.CENTER);

        bleNamePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        bleNamePaint.setColor(BLE_NAME_COLOR);
        bleNamePaint.setTextAlign(Paint.Align.LEFT);

        // 网格线画笔
        gridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridLinePaint.setColor(GRID_LINE_COLOR);
        // Grid (0.3) and axis (0.8) stroke widths are also grid units and scale with zoom.
        gridLinePaint.setStrokeWidth(0.3f);

        // 坐标轴
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setColor(AXIS_COLOR);
        axisPaint.setStrokeWidth(0.8f);

        // 网格数字标注
        gridLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        gridLabelPaint.setColor(GRID_LABEL_COLOR);
        gridLabelPaint.setTextAlign(Paint.Align.CENTER);

        // 比例尺文字
        scalePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        scalePaint.setColor(SCALE_TEXT_COLOR);
        scalePaint.setTextAlign(Paint.Align.LEFT);

        // 图例
        legendPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        legendPaint.setColor(LEGEND_TEXT_COLOR);
        legendPaint.setTextAlign(Paint.Align.LEFT);

        // 星标画笔
        starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        starPaint.setColor(STAR_COLOR);
        starPaint.setStyle(Paint.Style.FILL);

        // 背景画笔
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // onTouchEvent forwards every event to this detector, which calls ScaleListener.onScale
        // during pinches.
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    /**
     * 设置星标位置
     */
    public void setStarPosition(float gridX, float gridY) {
        // Coordinates are in grid units and are not range-checked, so the star may sit outside the
        // map's bounding box.
        this.hasStar = true;
        this.starX = gridX;
        this.starY = gridY;
        postInvalidate();
    }

    /**
     * 清除星标
     */
    public void clearStar() {
        this.hasStar = false;
        postInvalidate();
    }

    /**
     * 加载地图数据
     */
    public void loadMapData(JSONObject mapData) {
        // Every list and the star are reset first, so a reload never mixes old and new beacons.
        // hasData stays false until loading succeeds.
        walls.clear();
        gpsPoints.clear(); gpsIndices.clear(); gpsNames.clear(); gpsRawData.clear();
        blePoints.clear(); bleIndices.clear(); bleNames.clear(); bleMacs.clear(); bleRawData.clear();
        hasStar = false;
        hasData = false;

        try {
            // 墙壁
            JSONArray wallsArr = mapData.getJSONArray("walls");
            for (int i = 0; i < wallsArr.length(); i++) {
                JSONObject w = wallsArr.getJSONObject(i);
                walls.add(new float[]{
                    (float) w.getDouble("x1"), (float) w.getDouble("y1"),
                    (float) w.getDouble("x2"), (float) w.getDouble("y2")
                });
            }

            // GPS信标
            if (mapData.has("gpsPoints")) {
            JSONArray gpsArr = mapData.getJSONArray("gpsPoints");
            for (int i = 0; i < gpsArr.length(); i++) {
                JSONObject gp = gpsArr.getJSONObject(i);
                gpsPoints.add(new PointF((float) gp.getDouble("gridX"), (float) gp.getDouble("gridY")));
                gpsIndices.add(gp.getInt("index"));
                String gname = gp.optString("name", "");
                // An empty or missing name falls back to "信标" plus the index, for example index 7
                // gives "信标7". BLE beacons fall back to "BLE-7".
                gpsNames.add(gname.isEmpty() ? "信标" + gp.getInt("index") : gname);
                gpsRawData.add(gp);
            }
            }

            // BLE信标
            if (mapData.has("blePoints")) {
                JSONArray bleArr = mapData.getJSONArray("blePoints");
                for (int i = 0; i < bleArr.length(); i++) {
                    JSONObject bp = bleArr.getJSONObject(i);
                    blePoints.add(new PointF((float) bp.getDouble("gridX"), (float) bp.getDouble("gridY")));
                    bleIndices.add(bp.getInt("index"));
                    String bname = bp.optString("name", "");
                    bleNames.add(bname.isEmpty() ? "BLE-" + bp.getInt("index") : bname);
                    bleMacs.add(bp.optString("mac", ""));
                    bleRawData.add(bp);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a missing gridX or index, discards the partial load so the
            // parallel lists never hold half a map. With hasData false, onDraw shows the
            // placeholder text.
            walls.clear();
            gpsPoints.clear(); gpsIndices.clear(); gpsNames.clear(); gpsRawData.clear();
            blePoints.clear(); bleIndices.clear(); bleNames.clear(); bleMacs.clear(); bleRawData.clear();
            postInvalidate();
            return;
        }

        // A map with no walls and no beacons leaves hasData false, and the bounds are not
        // computed.
        if (walls.isEmpty() && gpsPoints.isEmpty() && blePoints.isEmpty()) return;

        hasData = true;
        // The extremes start at opposite ends of the float range so the first coordinate seen
        // replaces both.
        minX = Float.MAX_VALUE; minY = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE; maxY = -Float.MAX_VALUE;

        for (float[] wall : walls) {
            minX = Math.min(minX, Math.min(wall[0], wall[2]));
            minY = Math.min(minY, Math.min(wall[1], wall[3]));
            maxX = Math.max(maxX, Math.max(wall[0], wall[2]));
            maxY = Math.max(maxY, Math.max(wall[1], wall[3]));
        }
        for (PointF p : gpsPoints) {
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
        }
        for (PointF p : blePoints) {
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
        }

        // Pads every side by 10% of the larger extent. For x 0..40 and y 0..20 the padding is 4,
        // giving a box of -4..44 by -4..24. A single beacon with no walls has zero extent, so
        // fitToScreen later returns without touching the transform.
        float padding = Math.max(maxX - minX, maxY - minY) * 0.1f;
        minX -= padding; minY -= padding;
        maxX += padding; maxY += padding;

        // The transform is not refitted here. That happens in onSizeChanged or in an explicit
        // fitToScreen() call.
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change refits the map, discarding any user pan or zoom.
        if (hasData) fitToScreen(w, h);
    }

    /**
     * 自适应屏幕
     */
    public void fitToScreen() {
        // Uses the view's current dimensions, so it gives a meaningful fit only after layout.
        fitToScreen(getWidth(), getHeight());
    }

    private void fitToScreen(int w, int h) {
        float width = maxX - minX;
        float height = maxY - minY;
        // A zero-height or zero-width box would divide by zero, so the current transform is kept
        // instead.
        if (width <= 0 || height <= 0) return;

        // The 50 px margin per side is raw pixels, not dp.
        float padding = 50f;
        float availW = w - padding * 2;
        float availH = h - padding * 2;

        float scaleX = availW / width;
        float scaleY = availH / height;
        // Taking the smaller ratio keeps the whole box visible. For a 1080x1920 view and a 48x28
        // box: 980/48 = 20.42 and 1820/28 = 65, so scale is 20.42. The box center x is 20, so
        // offsetX = 540 - 20 * 20.42 ≈ 131.7.
        float fitScale = Math.min(scaleX, scaleY);

        scale = fitScale;
        baseScale = fitScale;

        float centerX = (minX + maxX) / 2;
        float centerY = (minY + maxY) / 2;
        offsetX = w / 2f - centerX * scale;
        offsetY = h / 2f - centerY * scale;

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!hasData) {
            // When there is no data, only the centered placeholder text is drawn and the transform
            // is ignored.
            Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tipPaint.setColor(0xFF999999);
            tipPaint.setTextSize(18 * density);
            tipPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("暂无地图数据", getWidth() / 2f, getHeight() / 2f, tipPaint);
            return;
        }

        // Text size is 14 dp on screen. It is divided by scale before use because text is drawn
        // inside the scaled canvas.
        float gridTextSize = 14 * density;

        canvas.save();
        // Translate then scale gives screen = grid * scale + offset, the same mapping that
        // screenToGridX/Y and drawStarScreen use.
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);

        float invScale = 1f / scale;
        // The visible screen rectangle mapped back to grid units, so grid lines and axes are drawn
        // only across what is on screen.
        float visLeft = -offsetX / scale;
        float visTop = -offsetY / scale;
        float visRight = (getWidth() - offsetX) / scale;
        float visBottom = (getHeight() - offsetY) / scale;

        // Draw order sets layering: grid, axes, grid labels, walls, BLE, then GPS, so GPS beacons
        // appear above BLE ones where they overlap.
        if (showGrid) {
            drawGridFullscreen(canvas, visLeft, visTop, visRight, visBottom);
        }
        if (showAxes) {
            drawAxes(canvas, visLeft, visTop, visRight, visBottom);
        }
        if (showGrid) {
            drawGridLabels(canvas, gridTextSize * invScale);
        }
        drawWalls(canvas);
        drawBlePoints(canvas, gridTextSize * invScale);
        drawGpsPoints(canvas, gridTextSize * invScale);

        // Restoring the canvas returns it to screen pixels for the fixed-size overlays below.
        canvas.restore();

        // 星标画在屏幕坐标（固定大小）
        if (hasStar) {
            drawStarScreen(canvas);
        }

        // 绘制固定的右下角图例和比例尺
        drawLegend(canvas);
        drawScaleBar(canvas);
    }

    private void drawGridFullscreen(Canvas canvas, float left, float top, float right, float bottom) {
        // Snaps the first line down to a multiple of the step. A left edge of -7.3 gives
        // floor(-1.46) = -2, so the first line is at -10.
        float startX = (float) Math.floor(left / GRID_LABEL_STEP) * GRID_LABEL_STEP;
        float startY = (float) Math.floor(top / GRID_LABEL_STEP) * GRID_LABEL_STEP;

        for (float x = startX; x <= right; x += GRID_LABEL_STEP) {
            canvas.drawLine(x, top, x, bottom, gridLinePaint);
        }
        for (float y = startY; y <= bottom; y += GRID_LABEL_STEP) {
            canvas.drawLine(left, y, right, y, gridLinePaint);
        }
    }

    private void drawAxes(Canvas canvas, float left, float top, float right, float bottom) {
        // An axis is drawn only when grid coordinate 0 lies inside the visible range on that
        // dimension.
        if (0 >= left && 0 <= right) {
            canvas.drawLine(0f, top, 0f, bottom, axisPaint);
        }
        if (0 >= top && 0 <= bottom) {
            canvas.drawLine(left, 0f, right, 0f, axisPaint);
        }
    }

    private void drawGridLabels(Canvas canvas, float baseTextSize) {
        // Recomputes the same visible rectangle as onDraw from the current transform.
        float visLeft = -offsetX / scale;
        float visTop = -offsetY / scale;
        float visRight = (getWidth() - offsetX) / scale;
        float visBottom = (getHeight() - offsetY) / scale;
        float startX = (float) Math.floor(visLeft / GRID_LABEL_STEP) * GRID_LABEL_STEP;
        float startY = (float) Math.floor(visTop / GRID_LABEL_STEP) * GRID_LABEL_STEP;
        // A 12 px screen margin converted to grid units. x labels are pinned along the top edge
        // and y labels along the left edge, so they stay visible while panning.
        float textOffset = 12f / scale;
        gridLabelPaint.setTextSize(baseTextSize);
        for (float x = startX; x <= visRight; x += GRID_LABEL_STEP) {
            canvas.drawText(String.valueOf(Math.round(x)), x, visTop + textOffset + baseTextSize, gridLabelPaint);
        }
        for (float y = startY; y <= visBottom; y += GRID_LABEL_STEP) {
            canvas.drawText(String.valueOf(Math.round(y)), visLeft + textOffset + baseTextSize, y, gridLabelPaint);
        }
    }

    private void drawWalls(Canvas canvas) {
        for (float[] wall : walls) {
            canvas.drawLine(wall[0], wall[1], wall[2], wall[3], wallPaint);
        }
    }

    private void drawGpsPoints(Canvas canvas, float baseTextSize) {
        labelPaint.setTextSize(baseTextSize);
        namePaint.setTextSize(baseTextSize);

        float pointRadius = BEACON_RADIUS;
        // Labels sit the beacon radius plus 4 screen pixels from the center. The index is centered
        // above the dot, and the name starts to the right, shifted down a third of the text size
        // to roughly center it vertically.
        float labelOffset = pointRadius + 4f / scale;
        float nameOffset = pointRadius + 4f / scale;

        for (int i = 0; i < gpsPoints.size(); i++) {
            PointF p = gpsPoints.get(i);
            canvas.drawCircle(p.x, p.y, pointRadius, gpsPaint);
            canvas.drawText(String.valueOf(gpsIndices.get(i)), p.x, p.y - labelOffset, labelPaint);
            canvas.drawText(gpsNames.get(i), p.x + nameOffset, p.y + baseTextSize / 3, namePaint);
        }
    }

    private void drawBlePoints(Canvas canvas, float baseTextSize) {
        bleLabelPaint.setTextSize(baseTextSize);
        bleNamePaint.setTextSize(baseTextSize);

        float pointRadius = BEACON_RADIUS;
        float labelOffset = pointRadius + 4f / scale;
        float nameOffset = pointRadius + 4f / scale;

        for (int i = 0; i < blePoints.size(); i++) {
            PointF p = blePoints.get(i);
            canvas.drawCircle(p.x, p.y, pointRadius, blePaint);
            canvas.drawText(String.valueOf(bleIndices.get(i)), p.x, p.y - labelOffset, bleLabelPaint);
            canvas.drawText(bleNames.get(i), p.x + nameOffset, p.y + baseTextSize / 3, bleNamePaint);
        }
    }

    /**
     * 绘制右下角图例
     */
    private void drawLegend(Canvas canvas) {
        // Drawn in screen pixels. The margin, inner paddings and corner radius are raw pixels,
        // while dot, line and text sizes are dp times density.
        int w = getWidth();
        int h = getHeight();
        float legendMargin = 10;
        float dotRadius = 5 * density;
        float lineH = 20 * density;
        float textSize = 10 * density;

        legendPaint.setTextSize(textSize);

        // 计算图例宽度
        String gpsLabel = "GPS信标";
        String bleLabel = "BLE信标";
        float gpsLabelW = legendPaint.measureText(gpsLabel);
        float bleLabelW = legendPaint.measureText(bleLabel);
        float legendTextW = Math.max(gpsLabelW, bleLabelW);
        // Width is the dot diameter, a 5 dp gap, the wider label and 20 px of padding.
        float legendW = dotRadius * 2 + 5 * density + legendTextW + 20;
        float legendH = lineH * 2 + 20;

        // 右下角位置
        float lx = w - legendMargin - legendW;
        // The extra 44 dp lifts the legend above the scale bar box, which is 22 dp tall.
        float ly = h - legendMargin - legendH - 44 * density;  // 留出空间给比例尺

        // 背景
        bgPaint.setColor(LEGEND_BG_COLOR);
        canvas.drawRoundRect(lx, ly, lx + legendW, ly + legendH, 6, 6, bgPaint);

        float y1 = ly + 10 + lineH / 2;
        float dotX = lx + 10 + dotRadius;

        canvas.drawCircle(dotX, y1, dotRadius, gpsPaint);
        canvas.drawText(gpsLabel, dotX + dotRadius + 5 * density, y1 + textSize / 3, legendPaint);

        float y2 = ly + 10 + lineH + lineH / 2;
        canvas.drawCircle(dotX, y2, dotRadius, blePaint);
        canvas.drawText(bleLabel, dotX + dotRadius + 5 * density, y2 + textSize / 3, legendPaint);
    }

    private void drawStarScreen(Canvas canvas) {
        // Applies the canvas transform by hand, because the star is drawn after restore at a fixed
        // pixel size.
        float screenX = starX * scale + offsetX;
        float screenY = starY * scale + offsetY;

        float outerRadius = STAR_SIZE * density;
        float innerRadius = outerRadius * 0.38f;

        Path starPath = new Path();
        // Ten vertices alternate between outer and inner radius every 36°, starting at -90°
        // (straight up), which gives a five-pointed star. The inner radius is 0.38 of the outer.
        for (int i = 0; i < 10; i++) {
            float angle = (float) (-90 + i * 36);
            float radius = (i % 2 == 0) ? outerRadius : innerRadius;
            float sx = screenX + radius * (float) Math.cos(Math.toRadians(angle));
            float sy = screenY + radius * (float) Math.sin(Math.toRadians(angle));
            if (i == 0) starPath.moveTo(sx, sy);
            else starPath.lineTo(sx, sy);
        }
        starPath.close();
        canvas.drawPath(starPath, starPaint);

        Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(0xFFFFA000);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2f * density);
        canvas.drawPath(starPath, outlinePaint);

        // glow
        Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setColor(0x44FFC107);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(6 * density);
        canvas.drawCircle(screenX, screenY, outerRadius + 10 * density, glowPaint);
    }

    /**
     * 绘制比例尺
     */
    private void drawScaleBar(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float margin = 10;
        // One grid unit in screen pixels. At scale 20.42 the bar is about 20 px long.
        float lineLen = 1 * scale;

        scalePaint.setTextSize(density * 11);
        String label = "1格=1米";
        float labelW = scalePaint.measureText(label);
        float legendW = labelW + 20;
        float legendH = 22 * density;

        float rx = w - margin - legendW;
        float ry = h - margin - legendH;
        bgPaint.setColor(LEGEND_BG_COLOR);
        canvas.drawRoundRect(rx, ry, rx + legendW, ry + legendH, 6, 6, bgPaint);

        // Below 4 px the bar would be unreadable, so at low zoom only the label is drawn.
        if (lineLen > 4f) {
            Paint scaleLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            scaleLinePaint.setColor(SCALE_TEXT_COLOR);
            scaleLinePaint.setStrokeWidth(1.5f);
            float sy = ry + 7 * density;
            // The bar is right-aligned 10 px inside the box, with 4 px end ticks above and below
            // it.
            float sx = rx + legendW - 10;
            canvas.drawLine(sx - lineLen, sy, sx, sy, scaleLinePaint);
            canvas.drawLine(sx - lineLen, sy - 4, sx - lineLen, sy + 4, scaleLinePaint);
            canvas.drawLine(sx, sy - 4, sx, sy + 4, scaleLinePaint);
        }
        canvas.drawText(label, rx + 10, ry + legendH - 5 * density, scalePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so isInProgress reflects an active pinch in the
        // cases below.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                isDragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                isDragging = true;
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // When one of two fingers lifts, the anchor moves to the finger that stays, so the
                // next move does not jump. Pointer 1 is used when pointer 0 lifts, otherwise
                // pointer 0.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = event.getX(remaining);
                lastTouchY = event.getY(remaining);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Panning uses the first pointer and is skipped during a pinch. The offset is
                // applied on every move, and the 10 px test only marks the gesture as a drag.
                if (!scaleDetector.isInProgress()) {
                    float dx = event.getX() - lastTouchX;
                    float dy = event.getY() - lastTouchY;
                    // The threshold compares against the previous move event, not the touch-down
                    // point, because lastTouchX/Y are updated on each move.
                    if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                        isDragging = true;
                    }
                    offsetX += dx;
                    offsetY += dy;
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    postInvalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // 检测点击：没有拖拽且没有缩放时才触发
                if (!isDragging && !scaleDetector.isInProgress() && onBeaconClickListener != null) {
                    float gridX = screenToGridX(event.getX());
                    float gridY = screenToGridY(event.getY());

                    // 检测是否点击了GPS信标
                    for (int i = 0; i < gpsPoints.size(); i++) {
                        PointF p = gpsPoints.get(i);
                        float dist = (float) Math.sqrt(
                            (gridX - p.x) * (gridX - p.x) + (gridY - p.y) * (gridY - p.y)
                        );
                        if (dist < 3) {  // 点击半径
                            onBeaconClickListener.onBeaconClick("GPS", gpsRawData.get(i));
                            return true;
                        }
                    }

                    // 检测是否点击了BLE信标
                    for (int i = 0; i < blePoints.size(); i++) {
                        PointF p = blePoints.get(i);
                        float dist = (float) Math.sqrt(
                            (gridX - p.x) * (gridX - p.x) + (gridY - p.y) * (gridY - p.y)
                        );
                        if (dist < 3) {  // 点击半径
                            onBeaconClickListener.onBeaconClick("BLE", bleRawData.get(i));
                            return true;
                        }
                    }
                }
                break;
        }
        // Returning true for every event keeps the view receiving the rest of the gesture.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies by the pinch factor, then clamps. With baseScale 20 the allowed range is
            // 6 to 100. Offsets are unchanged, so grid point (0,0) stays fixed on screen while
            // zooming.
            scale *= detector.getScaleFactor();
            scale = Math.max(baseScale * 0.3f, Math.min(scale, baseScale * 5f));
            postInvalidate();
            return true;
        }
    }

    public float screenToGridX(float screenX) {
        // Inverse of the draw transform. With offsetX 131.7 and scale 20.42, screen x 540 maps to
        // grid x 20.
        return (screenX - offsetX) / scale;
    }

    public float screenToGridY(float screenY) {
        return (screenY - offsetY) / scale;
    }
}
