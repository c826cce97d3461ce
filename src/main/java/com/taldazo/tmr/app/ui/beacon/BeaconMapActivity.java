/*
 * Shows a beacon map screen that loads saved map JSON into a BeaconMapView and lets the user step
 * through, import, name, delete and share stored maps, seeding the store from an assets file when
 * it is empty. A menu switches to a trajectory view built from BleRecordDao rows since local
 * midnight, or since a fixed start five minutes before the first refresh press. GPS_ONLY rows
 * become a track, and each beacon MAC gets a least-squares position from its measured distances in
 * a local metre frame. A main-thread Handler repaints the view every ten seconds. A broadcast
 * receiver, registered only while resumed, takes the first scanned device and looks it up on the
 * current map, then on all saved maps.
 */
package com.taldazo.tmr.app.ui.beacon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.ble.BleBackgroundService;
import com.taldazo.tmr.app.core.ble.BlePermissionHelper;
import com.taldazo.tmr.app.core.ble.GpsBackgroundService;
import com.taldazo.tmr.app.data.db.BeaconMapDao;
import com.taldazo.tmr.app.data.db.BleRecordDao;
import com.taldazo.tmr.app.data.db.BeaconMapRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 电子地图查看版块 Activity。
 */
public class BeaconMapActivity extends AppCompatActivity {

    private BeaconMapView mapView;
    private TrajectoryView trajectoryView;
    private EditText etWorkerId;
    private BeaconMapDao mapDao;
    private BleRecordDao bleRecordDao;
    /**
     * Replaced wholesale by reloadMapList and by the management and search paths, so positions in
     * it match currentMapIndex only after one of those assignments.
     */
    private List<BeaconMapRecord> mapList = new ArrayList<>();
    /**
     * Index into mapList of the map currently shown; -1 until one is loaded, and navigateMap steps
     * from it, so from -1 a step of +1 lands on 0 and -1 wraps to the last map.
     */
    private int currentMapIndex = -1;
    /**
     * True while the trajectory view replaces the map; both repeating tasks check their flag on
     * each run and stop re-posting once it is false.
     */
    private boolean trajMode = false;
    /**
     * Bound to the main looper, so both refresh tasks and the database reads they trigger run on
     * the UI thread.
     */
    private final Handler trajHandler = new Handler(Looper.getMainLooper());
    private Runnable trajUpdateTask;
    /**
     * Delay in milliseconds between trajectory refreshes, used by both the whole-day task and the
     * real-time task.
     */
    private static final long TRAJ_UPDATE_INTERVAL = 10_000;
    /**
     * Fixed lower time bound for real-time mode, set once on the first refresh press and kept on
     * later presses, so the window keeps growing rather than sliding.
     */
    private long realTimeStartTime = 0;
    private boolean realTimeMode = false;
    /**
     * Metres per degree of latitude and of longitude at the equator, used by toMeters and its
     * inverse to flatten coordinates around an origin; longitude is further scaled by the cosine
     * of the origin latitude.
     */
    private static final double METERS_PER_DEG_LAT = 110540;
    private static final double METERS_PER_DEG_LON = 111320;
    private static final float HIT_THRESHOLD_GRID = 3.0f;

    private Runnable realTimeUpdateTask;
    /**
     * Registered as a field initializer so the registration happens before the activity starts,
     * which the result API requires; a picked document URI goes to readAndImportFile, while
     * cancellation or missing data does nothing.
     */
    private final ActivityResultLauncher<Intent> filePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri != null) {
                        readAndImportFile(uri);
                    }
                }
            });

    /**
     * Kept so that deleting a map from the long-press menu can dismiss the open list before a
     * fresh one is built.
     */
    private AlertDialog managementDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_map);

        mapView = findViewById(R.id.beacon_map_view);
        etWorkerId = findViewById(R.id.et_worker_id);
        mapDao = new BeaconMapDao(this);
        bleRecordDao = new BleRecordDao(this);
        // Clicks on beacons drawn by the map view open a details dialog built from that beacon's
        // JSON.
        mapView.setOnBeaconClickListener((type, info) -> {
            showBeaconInfoDialog(type, info);
        });
        trajectoryView = findViewById(R.id.trajectory_view);
        // Repeats the whole-day load every interval while trajMode holds; it re-posts itself, so
        // callers remove pending copies before posting to keep a single loop.
        trajUpdateTask = () -> {
            if (!trajMode) return;
            loadTrajectoryData();
            trajHandler.postDelayed(trajUpdateTask, TRAJ_UPDATE_INTERVAL);
        };
        // Same loop shape as trajUpdateTask but reloads from the fixed realTimeStartTime; only one
        // of the two stays posted, since each start path removes the other.
        realTimeUpdateTask = () -> {
            if (!realTimeMode) return;
            loadTrajectoryDataFrom(realTimeStartTime);
            trajHandler.postDelayed(realTimeUpdateTask, TRAJ_UPDATE_INTERVAL);
        };

        findViewById(R.id.btn_export_trajectory).setOnClickListener(v -> exportTrajectoryPackage());
        findViewById(R.id.btn_refresh_trajectory).setOnClickListener(v -> reloadTrajectoryFromNow());
        findViewById(R.id.btn_fit_trajectory).setOnClickListener(v -> fitTrajectoryToView());
        findViewById(R.id.btn_menu).setOnClickListener(this::showMenu);
        findViewById(R.id.btn_close_map).setOnClickListener(v -> finish());

        TextView btnGrid = findViewById(R.id.btn_toggle_grid);
        TextView btnAxes = findViewById(R.id.btn_toggle_axes);
        btnGrid.setOnClickListener(v -> {
            boolean showGrid = !mapView.isShowGrid();
            mapView.setShowGrid(showGrid);
            // The primary colour marks the option as on, grey as off.
            btnGrid.setTextColor(showGrid ? getColor(R.color.colorPrimary) : 0xFF999999);
        });

        // Axes start greyed, while the grid button keeps its layout colour until first pressed.
        btnAxes.setTextColor(0xFF999999);
        btnAxes.setOnClickListener(v -> {
            boolean showAxes = !mapView.isShowAxes();
            mapView.setShowAxes(showAxes);
            btnAxes.setTextColor(showAxes ? getColor(R.color.colorPrimary) : 0xFF999999);
        });

        etWorkerId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Moves the star on every edit, including clearing it when the field becomes empty
                // or non-numeric.
                updateStarPosition(s.toString());
            }
        });

        findViewById(R.id.btn_prev_map).setOnClickListener(v -> navigateMap(-1));
        findViewById(R.id.btn_next_map).setOnClickListener(v -> navigateMap(1));

        // Runs after all views and listeners exist, since loading may draw into mapView
        // immediately.
        loadFirstMap();
    }

    private void reloadMapList() {
        // Indices held in currentMapIndex refer to whatever order getAll returns.
        mapList = mapDao.getAll();
    }

    /**
     * Steps one map forward or back with wrap-around; with three maps, index 0 and direction -1
     * gives -1, which wraps to 2, and index 2 with +1 wraps to 0.
     */
    private void navigateMap(int direction) {
        // Rereads first so maps added or deleted since the last step are seen.
        reloadMapList();
        if (mapList.isEmpty()) {
            Toast.makeText(this, "无地图记录", Toast.LENGTH_SHORT).show();
            return;
        }
        int newIndex = currentMapIndex + direction;
        if (newIndex < 0) {
            newIndex = mapList.size() - 1;
        } else if (newIndex >= mapList.size()) {
            newIndex = 0;
        }
        loadMapByIndex(newIndex);
    }

    private void loadMapByIndex(int index) {
        // Out-of-range indices are ignored silently.
        if (index < 0 || index >= mapList.size()) return;
        BeaconMapRecord record = mapList.get(index);
        try {
            JSONObject json = new JSONObject(record.dataJson);
            mapView.loadMapData(json);
            // The index is updated only after the JSON parses and loads, so a corrupt record
            // leaves the previous selection in place.
            currentMapIndex = index;
        } catch (Exception e) {
            Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadFirstMap() {
        reloadMapList();
        if (!mapList.isEmpty()) {
            // Set before loading so the index is 0 even if that record fails to parse.
            currentMapIndex = 0;
            loadMapByIndex(0);
        } else {
            // Load default from assets
            loadDefaultMapFromAssets();
        }
    }

    /**
     * Seeds an empty store from the bundled map_default.json, then saves it so later launches take
     * the database path in loadFirstMap; any failure leaves the map view as it was.
     */
    private void loadDefaultMapFromAssets() {
        try {
            java.io.InputStream is = getAssets().open("map_default.json");
            // Sizes the buffer from available() and fills it with one read call.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(json);
            mapView.loadMapData(obj);
            mapDao.insert("默认地图", json);
            reloadMapList();
            // The list was empty before the insert, so the default record is taken as index 0.
            currentMapIndex = 0;
        } catch (Exception e) {
            // No default map available
        }
    }

    /**
     * Places a star at a position derived only from the numeric ID; empty or non-integer text
     * clears it.
     */
    private void updateStarPosition(String workerId) {
        if (workerId.isEmpty()) {
            mapView.clearStar();
            return;
        }
        try {
            float id = Integer.parseInt(workerId);
            // Map ID to grid coordinates
            float gridX = (id * 7.0f + 3.0f) % 100.0f;
            float gridY = (id * 13.0f + 7.0f) % 80.0f;
            mapView.setStarPosition(gridX, gridY);
        } catch (NumberFormatException e) {
            mapView.clearStar();
        }
    }

    private void showMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor, Gravity.END, 0, 0);
        // Item IDs 1 to 5 here must match the cases in the click switch below.
        popup.getMenu().add(0, 1, 0, "引入地图");
        popup.getMenu().add(0, 2, 0, "地图管理");
        popup.getMenu().add(0, 3, 0, "信标管理");
        popup.getMenu().add(0, 4, 0, "动态轨迹");
        popup.getMenu().add(0, 5, 0, "地图轨迹");
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    showImportDialog();
                    return true;
                case 2:
                    showMapManagementDialog();
                    return true;
                case 3:
                    showBeaconManagementDialog();
                    return true;
                case 4:
                    toggleTrajectory();
                    return true;
                case 5:
                    startActivity(new Intent(this, TencentMapActivity.class));
                    return true;
                default:
                    return false;
            }
        });
        popup.show();
    }

    /**
     * Flips between map and trajectory display. Entering starts the tracking services, resets to
     * whole-day mode with automatic scaling, loads once and schedules the repeating task. Leaving
     * cancels both tasks and restores the map controls.
     */
    private void toggleTrajectory() {
        trajMode = !trajMode;
        if (trajMode) {
            mapView.setVisibility(View.GONE);
            trajectoryView.setVisibility(View.VISIBLE);
            setMapControlsVisible(false);
            // 开启动态轨迹：默认展示当日最新数据，自适应全景
            startTrackingServices();
            realTimeMode = false;
            trajectoryView.setPreserveScale(false);
            loadTrajectoryData();
            // Removing before posting keeps only one copy of the task queued even after repeated
            // toggles.
            trajHandler.removeCallbacks(trajUpdateTask);
            trajHandler.postDelayed(trajUpdateTask, TRAJ_UPDATE_INTERVAL);
            Toast.makeText(this, "动态轨迹已开启，已自适应当日轨迹", Toast.LENGTH_SHORT).show();
        } else {
            trajHandler.removeCallbacks(trajUpdateTask);
            trajHandler.removeCallbacks(realTimeUpdateTask);
            realTimeMode = false;
            trajectoryView.setPreserveScale(false);
            trajectoryView.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);
            setMapControlsVisible(true);
            Toast.makeText(this, "已恢复地图显示", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests BLE permissions when missing but does not wait for the answer; both services are
     * started in either case.
     */
    private void startTrackingServices() {
        if (!BlePermissionHelper.hasBlePermissions(this)) {
            BlePermissionHelper.requestBlePermissions(this);
        }
        BleBackgroundService.start(this);
        GpsBackgroundService.start(this);
    }

    /**
     * Switches trajectory mode to a window starting five minutes before the first press; for a
     * press at 12:00:00 the start is 11:55:00, and later presses reload from that same start.
     */
    private void reloadTrajectoryFromNow() {
        if (!trajMode) {
            Toast.makeText(this, "请先开启动态轨迹", Toast.LENGTH_SHORT).show();
            return;
        }
        // 开启/刷新实时模式：从5分钟前开始
        if (!realTimeMode) {
            realTimeMode = true;
            realTimeStartTime = System.currentTimeMillis() - 5 * 60 * 1000;
            // Passes true to setPreserveScale in real-time mode, unlike the whole-day paths, which
            // pass false.
            trajectoryView.setPreserveScale(true);
        }
        loadTrajectoryDataFrom(realTimeStartTime);
        // The daily task is cancelled so only the real-time loop refreshes from here on.
        trajHandler.removeCallbacks(trajUpdateTask);
        trajHandler.removeCallbacks(realTimeUpdateTask);
        trajHandler.postDelayed(realTimeUpdateTask, TRAJ_UPDATE_INTERVAL);
        Toast.makeText(this, "已开启实时轨迹模式", Toast.LENGTH_SHORT).show();
    }

    /**
     * Fits whichever view is showing; in trajectory mode it refuses when no GPS points are loaded.
     */
    private void fitTrajectoryToView() {
        if (trajMode) {
            if (trajectoryView != null && !trajectoryView.getGpsPoints().isEmpty()) {
                trajectoryView.fitToScreen();
                Toast.makeText(this, "已自适应轨迹", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "暂无轨迹数据", Toast.LENGTH_SHORT).show();
            }
        } else {
            mapView.fitToScreen();
            Toast.makeText(this, "已自适应地图", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the GPS track and estimated beacon positions from records since afterTime and hands
     * both to trajectoryView; it follows the same steps as loadTrajectoryData, with only the start
     * time differing.
     */
    private void loadTrajectoryDataFrom(long afterTime) {
        if (bleRecordDao == null) return;

        List<com.taldazo.tmr.app.data.db.BleRecord> records =
                bleRecordDao.getSince(afterTime);

        List<TrajectoryView.GpsTrk> gpsPoints = new ArrayList<>();
        List<GpsSample> gpsSamples = new ArrayList<>();
        List<RawBle> allB = new ArrayList<>();

        for (com.taldazo.tmr.app.data.db.BleRecord r : records) {
            // Rows with null lydm are skipped. GPS_ONLY rows feed the track, rows whose lydm
            // starts with 88:3F are beacon sightings, and anything else is ignored.
            if (r.lydm == null) continue;
            if ("GPS_ONLY".equals(r.lydm)) {
                double lat = parseCoord(r.dwjd);
                double lon = parseCoord(r.dwwd);
                // parseCoord yields 0 for missing or tiny values, so a row with both coordinates 0
                // is taken as having no fix and dropped.
                if (lat != 0 || lon != 0) {
                    gpsPoints.add(new TrajectoryView.GpsTrk(lat, lon));
                    gpsSamples.add(new GpsSample(r.createdAt, lat, lon));
                }
            } else if (r.lydm.startsWith("88:3F")) {
                double lat = parseCoord(r.dwjd);
                double lon = parseCoord(r.dwwd);
                // A sighting without its own fix is kept and later borrows the coordinates of the
                // GPS sample nearest in time.
                boolean hasGps = lat != 0 || lon != 0;
                allB.add(new RawBle(r.lydm, r.lymc, lat, lon, hasGps, r.lyjl, r.createdAt));
            }
        }

        List<TrajectoryView.BleTrk> blePoints = new ArrayList<>();
        // Beacon positions are solved only when at least one GPS point exists, because the first
        // GPS point is the origin of the metre frame.
        if (!gpsPoints.isEmpty()) {
            double originLat = gpsPoints.get(0).lat;
            double originLon = gpsPoints.get(0).lon;

            // LinkedHashMap keeps MACs in first-seen order, so the output beacon list keeps a
            // stable order across refreshes.
            java.util.Map<String, List<RawBle>> byMac = new java.util.LinkedHashMap<>();
            for (RawBle b : allB) {
                byMac.computeIfAbsent(b.mac, k -> new ArrayList<>()).add(b);
            }

            for (java.util.Map.Entry<String, List<RawBle>> entry : byMac.entrySet()) {
                List<Anchor> anchors = new ArrayList<>();
                for (RawBle b : entry.getValue()) {
                    double aLat, aLon;
                    if (b.hasGps) {
                        aLat = b.lat;
                        aLon = b.lon;
                    } else {
                        // gpsSamples grows alongside gpsPoints, so inside this branch it is
                        // non-empty and a sample is always found.
                        GpsSample g = nearestGps(gpsSamples, b.time);
                        if (g == null) continue;
                        aLat = g.lat;
                        aLon = g.lon;
                    }
                    // Distances outside (0, 5000] are discarded, so a MAC whose sightings are all
                    // out of range gets no anchors and no position.
                    if (b.distance <= 0 || b.distance > 5000) continue;
                    double[] m = toMeters(aLat, aLon, originLat, originLon);
                    anchors.add(new Anchor(m[0], m[1], b.distance));
                }
                double[] pos = solveBeacon(anchors);
                if (pos != null) {
                    // Inverts toMeters, turning y metres back into latitude and x metres back into
                    // longitude using the origin's cosine; for origin latitude 60 the cosine is
                    // 0.5, so 55,660 m east adds one degree of longitude.
                    double bLat = originLat + pos[1] / METERS_PER_DEG_LAT;
                    double bLon = originLon + pos[0] / (METERS_PER_DEG_LON * Math.cos(Math.toRadians(originLat)));
                    // The label is the name from the MAC's first sighting; the fourth argument is
                    // always 0 here.
                    blePoints.add(new TrajectoryView.BleTrk(bLat, bLon, entry.getValue().get(0).name, 0));
                }
            }
        }

        if (trajectoryView != null) {
            trajectoryView.setData(gpsPoints, blePoints);
        }
    }

    /**
     * Exports the track currently held by trajectoryView, not the database rows, as map JSON with
     * walls, gpsPoints and blePoints arrays; it writes the file under the cache directory and
     * opens a share chooser.
     */
    private void exportTrajectoryPackage() {
        if (trajectoryView == null || trajectoryView.getGpsPoints().isEmpty()) {
            Toast.makeText(this, "暂无轨迹数据可导出", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            List<TrajectoryView.GpsTrk> gpsPoints = trajectoryView.getGpsPoints();
            List<TrajectoryView.BleTrk> blePoints = trajectoryView.getBlePoints();

            if (gpsPoints.isEmpty()) {
                Toast.makeText(this, "暂无GPS轨迹数据", Toast.LENGTH_SHORT).show();
                return;
            }

            // 以首个GPS点为原点确定统一坐标系
            double originLat = gpsPoints.get(0).lat;
            double originLon = gpsPoints.get(0).lon;

            // 转为米制坐标
            List<double[]> gpsMeters = new ArrayList<>();
            for (TrajectoryView.GpsTrk p : gpsPoints) {
                gpsMeters.add(toMeters(p.lat, p.lon, originLat, originLon));
            }
            List<double[]> bleMeters = new ArrayList<>();
            for (TrajectoryView.BleTrk p : blePoints) {
                bleMeters.add(toMeters(p.lat, p.lon, originLat, originLon));
            }

            // 预扫描边界，用于规范化到100x80网格坐标系
            double minX = 0, maxX = 0, minY = 0, maxY = 0;
            for (double[] m : gpsMeters) {
                minX = Math.min(minX, m[0]);
                maxX = Math.max(maxX, m[0]);
                minY = Math.min(minY, m[1]);
                maxY = Math.max(maxY, m[1]);
            }
            for (double[] m : bleMeters) {
                minX = Math.min(minX, m[0]);
                maxX = Math.max(maxX, m[0]);
                minY = Math.min(minY, m[1]);
                maxY = Math.max(maxY, m[1]);
            }
            // Each range is floored at 1 metre so a single point, or a purely north-south or
            // east-west track, does not divide by zero.
            double rangeX = Math.max(1, maxX - minX);
            double rangeY = Math.max(1, maxY - minY);

            // 构建地图JSON
            JSONObject root = new JSONObject();
            // walls is written as an empty array; only the point arrays carry data.
            root.put("walls", new org.json.JSONArray());

            // GPS轨迹点：原点归零，实际位置归一化到网格坐标系
            org.json.JSONArray gpsArr = new org.json.JSONArray();
            for (int i = 0; i < gpsPoints.size(); i++) {
                TrajectoryView.GpsTrk p = gpsPoints.get(i);
                // Uses the first GPS point as origin, the same one held in originLat and
                // originLon.
                double[] m = toMeters(p.lat, p.lon, gpsPoints.get(0).lat, gpsPoints.get(0).lon);
                JSONObject o = new JSONObject();
                o.put("index", i + 1);
                o.put("name", "GPS" + (i + 1));
                // Normalises into a 100 by 80 grid; for x spanning -20 to 80 metres, minX is -20
                // and rangeX is 100, so a point at x = 30 gets gridX (30 + 20) / 100 * 100 = 50.
                o.put("gridX", (m[0] - minX) / rangeX * 100.0);
                o.put("gridY", (m[1] - minY) / rangeY * 80.0);
                o.put("latitude", p.lat);
                o.put("longitude", p.lon);
                gpsArr.put(o);
            }
            root.put("gpsPoints", gpsArr);

            // BLE轨迹点：相同坐标系
            org.json.JSONArray bleArr = new org.json.JSONArray();
            for (int i = 0; i < blePoints.size(); i++) {
                TrajectoryView.BleTrk p = blePoints.get(i);
                double[] m = toMeters(p.lat, p.lon, originLat, originLon);
                JSONObject o = new JSONObject();
                o.put("index", i + 1);
                // Falls back to BLE plus a one-based index when the beacon has no name.
                o.put("name", p.name != null ? p.name : ("BLE" + (i + 1)));
                o.put("mac", p.name != null ? p.name : "");
                o.put("gridX", (m[0] - minX) / rangeX * 100.0);
                o.put("gridY", (m[1] - minY) / rangeY * 80.0);
                o.put("latitude", p.lat);
                o.put("longitude", p.lon);
                bleArr.put(o);
            }
            root.put("blePoints", bleArr);

            // 写入缓存目录并通过 FileProvider 分享
            File dir = new File(getCacheDir(), "maps");
            dir.mkdirs();
            // A timestamped name keeps each export from overwriting an earlier one.
            String fileName = "trajectory_map_" + System.currentTimeMillis() + ".json";
            File file = new File(dir, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
            fos.close();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/json");
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
            // Lets the receiving app read the content URI without broader file access.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "导出轨迹地图包"));
            Toast.makeText(this, "导出成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "导出失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * When visible is true, shows the map-only controls and hides export and refresh; when false,
     * the reverse. Views absent from the layout are skipped. The fit, menu and close buttons are
     * not touched, so they stay in both modes.
     */
    private void setMapControlsVisible(boolean visible) {
        int mapVisibility = visible ? View.VISIBLE : View.GONE;
        int trajVisibility = visible ? View.GONE : View.VISIBLE;
        View gridBtn = findViewById(R.id.btn_toggle_grid);
        View axesBtn = findViewById(R.id.btn_toggle_axes);
        View prevBtn = findViewById(R.id.btn_prev_map);
        View nextBtn = findViewById(R.id.btn_next_map);
        View idInput = findViewById(R.id.et_worker_id);
        View exportBtn = findViewById(R.id.btn_export_trajectory);
        View refreshBtn = findViewById(R.id.btn_refresh_trajectory);
        if (gridBtn != null) gridBtn.setVisibility(mapVisibility);
        if (axesBtn != null) axesBtn.setVisibility(mapVisibility);
        if (prevBtn != null) prevBtn.setVisibility(mapVisibility);
        if (nextBtn != null) nextBtn.setVisibility(mapVisibility);
        if (idInput != null) idInput.setVisibility(mapVisibility);
        if (exportBtn != null) exportBtn.setVisibility(trajVisibility);
        if (refreshBtn != null) refreshBtn.setVisibility(trajVisibility);
    }

    /**
     * Whole-day version of the trajectory load: the same classification, grouping and solving as
     * loadTrajectoryDataFrom, starting at local midnight.
     */
    private void loadTrajectoryData() {
        if (bleRecordDao == null) return;

        long dayStart = getTodayStartMillis();

        // 查询当日BLE记录，分离GPS点和带位置的BLE定位点
        List<com.taldazo.tmr.app.data.db.BleRecord> records =
                bleRecordDao.getSince(dayStart);

        List<TrajectoryView.GpsTrk> gpsPoints = new ArrayList<>();
        List<GpsSample> gpsSamples = new ArrayList<>();
        List<RawBle> allB = new ArrayList<>();

        for (com.taldazo.tmr.app.data.db.BleRecord r : records) {
            if (r.lydm == null) continue;
            if ("GPS_ONLY".equals(r.lydm)) {
                double lat = parseCoord(r.dwjd);
                double lon = parseCoord(r.dwwd);
                if (lat != 0 || lon != 0) {
                    gpsPoints.add(new TrajectoryView.GpsTrk(lat, lon));
                    gpsSamples.add(new GpsSample(r.createdAt, lat, lon));
                }
            } else if (r.lydm.startsWith("88:3F")) {
                double lat = parseCoord(r.dwjd);
                double lon = parseCoord(r.dwwd);
                boolean hasGps = lat != 0 || lon != 0;
                allB.add(new RawBle(r.lydm, r.lymc, lat, lon, hasGps, r.lyjl, r.createdAt));
            }
        }

        // 按MAC分组，用时间最近的GPS点进行三角定位
        List<TrajectoryView.BleTrk> blePoints = new ArrayList<>();
        if (!gpsPoints.isEmpty()) {
            double originLat = gpsPoints.get(0).lat;
            double originLon = gpsPoints.get(0).lon;

            java.util.Map<String, List<RawBle>> byMac = new java.util.LinkedHashMap<>();
            for (RawBle b : allB) {
                byMac.computeIfAbsent(b.mac, k -> new ArrayList<>()).add(b);
            }

            for (java.util.Map.Entry<String, List<RawBle>> entry : byMac.entrySet()) {
                List<Anchor> anchors = new ArrayList<>();
                for (RawBle b : entry.getValue()) {
                    double aLat, aLon;
                    if (b.hasGps) {
                        aLat = b.lat;
                        aLon = b.lon;
                    } else {
                        GpsSample g = nearestGps(gpsSamples, b.time);
                        if (g == null) continue;
                        aLat = g.lat;
                        aLon = g.lon;
                    }
                    if (b.distance <= 0 || b.distance > 5000) continue;
                    double[] m = toMeters(aLat, aLon, originLat, originLon);
                    anchors.add(new Anchor(m[0], m[1], b.distance));
                }
                double[] pos = solveBeacon(anchors);
                if (pos != null) {
                    double bLat = originLat + pos[1] / METERS_PER_DEG_LAT;
                    double bLon = originLon + pos[0] / (METERS_PER_DEG_LON * Math.cos(Math.toRadians(originLat)));
                    blePoints.add(new TrajectoryView.BleTrk(bLat, bLon, entry.getValue().get(0).name, 0));
                }
            }
        }

        if (trajectoryView != null) {
            trajectoryView.setData(gpsPoints, blePoints);
        }
    }

    // ---- BLE三角定位辅助 ----

    private static final class RawBle {
        /**
         * One beacon sighting: mac and name come from lydm and lymc, the fix from dwjd and dwwd
         * (hasGps is false when both parsed to 0), distance from lyjl in metres, and time from
         * createdAt for matching a GPS sample.
         */
        String mac, name;
        double lat, lon;
        boolean hasGps;
        double distance;
        long time;
        RawBle(String mac, String name, double lat, double lon, boolean hasGps, double distance, long time) {
            this.mac = mac; this.name = name; this.lat = lat; this.lon = lon;
            this.hasGps = hasGps; this.distance = distance; this.time = time;
        }
    }

    /**
     * A GPS fix with its record time, used only to lend coordinates to sightings that lack their
     * own.
     */
    private static final class GpsSample {
        long time; double lat, lon;
        GpsSample(long time, double lat, double lon) { this.time = time; this.lat = lat; this.lon = lon; }
    }

    /**
     * Linear scan for the sample closest in time; the strict comparison keeps the earlier list
     * entry on ties, and an empty list returns null.
     */
    private GpsSample nearestGps(List<GpsSample> samples, long time) {
        GpsSample best = null;
        long bestDiff = Long.MAX_VALUE;
        for (GpsSample g : samples) {
            long diff = Math.abs(g.time - time);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = g;
            }
        }
        return best;
    }

    /**
     * A reference point in metres relative to the origin, with its measured distance to the
     * beacon.
     */
    private static final class Anchor {
        double x, y, distance;
        Anchor(double x, double y, double d) { this.x = x; this.y = y; this.distance = d; }
    }

    /**
     * Flattens coordinates equirectangularly around the origin, with x east and y north in metres;
     * for origin latitude 30 and a point 0.001 degrees east and north, x is 0.001 * 0.866 * 111320
     * ≈ 96.4 and y is 0.001 * 110540 = 110.54.
     */
    private double[] toMeters(double lat, double lon, double originLat, double originLon) {
        double cosLat = Math.cos(Math.toRadians(originLat));
        double x = (lon - originLon) * cosLat * METERS_PER_DEG_LON;
        double y = (lat - originLat) * METERS_PER_DEG_LAT;
        return new double[]{x, y};
    }

    /**
     * Estimates the beacon position that minimises the squared gaps between each anchor's distance
     * to the estimate and its measured distance; returns null with no anchors, otherwise a point
     * in the same metre frame.
     */
    private double[] solveBeacon(List<Anchor> anchors) {
        if (anchors.isEmpty()) return null;
        // With one anchor the position is underdetermined, so the beacon goes on the line from the
        // anchor toward the origin at the measured distance; an anchor at (30, 40) with distance
        // 10 gives (30 - 6, 40 - 8) = (24, 32).
        if (anchors.size() == 1) {
            Anchor a = anchors.get(0);
            double len = Math.hypot(a.x, a.y);
            // An anchor at the origin has no direction, so the beacon is placed the measured
            // distance along the x axis.
            if (len < 1e-6) return new double[]{a.distance, 0};
            return new double[]{a.x - a.x / len * a.distance, a.y - a.y / len * a.distance};
        }
        // Iteration starts from the centroid of the anchors.
        double cx = 0, cy = 0;
        for (Anchor a : anchors) { cx += a.x; cy += a.y; }
        cx /= anchors.size(); cy /= anchors.size();

        // Gauss-Newton: each anchor contributes the unit vector from it to the estimate and its
        // residual, current range minus measured distance. g is the gradient and h the 2 by 2
        // normal matrix, solved by Cramer's rule for the step.
        for (int iter = 0; iter < 100; iter++) {
            double g0 = 0, g1 = 0, h00 = 0, h01 = 0, h11 = 0;
            for (Anchor a : anchors) {
                double dx = cx - a.x, dy = cy - a.y;
                double r = Math.hypot(dx, dy);
                // An estimate lying exactly on an anchor gives that anchor a zero unit vector, so
                // it adds nothing to this step instead of dividing by zero.
                double inv = r > 1e-6 ? 1.0 / r : 0;
                double ux = dx * inv, uy = dy * inv;
                double di = r - a.distance;
                g0 += ux * di; g1 += uy * di;
                h00 += ux * ux; h01 += ux * uy; h11 += uy * uy;
            }
            double det = h00 * h11 - h01 * h01;
            // A near-singular matrix, as when all unit vectors are parallel, stops iterating and
            // keeps the current estimate.
            if (Math.abs(det) < 1e-9) break;
            double dx = (h11 * g0 - h01 * g1) / det;
            double dy = (h00 * g1 - h01 * g0) / det;
            cx -= dx; cy -= dy;
            // Stops once the step is under 0.1 mm; otherwise at most 100 iterations run.
            if (Math.hypot(dx, dy) < 1e-4) break;
        }
        return new double[]{cx, cy};
    }

    /**
     * Returns 0 for null, empty, non-numeric or near-zero input, so callers treat 0 as no fix;
     * "-0.00005" gives 0 while "30.5" gives 30.5.
     */
    private double parseCoord(String s) {
        if (s == null || s.isEmpty()) return 0;
        try {
            double v = Double.parseDouble(s);
            return Math.abs(v) < 0.0001 ? 0 : v;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Start of today in the device's default time zone, as epoch milliseconds.
     */
    private long getTodayStartMillis() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private void showBeaconInfoDialog(String type, JSONObject info) {
        StringBuilder sb = new StringBuilder();
        sb.append("类型：").append(type).append("\n");
        // Missing fields show as 0 or empty text through the opt defaults; latitude and longitude
        // appear only for type GPS.
        sb.append("编号：").append(info.optInt("index")).append("\n");
        sb.append("名称：").append(info.optString("name", "")).append("\n");
        sb.append("网格X：").append(info.optDouble("gridX", 0)).append("\n");
        sb.append("网格Y：").append(info.optDouble("gridY", 0)).append("\n");
        if ("GPS".equals(type)) {
            sb.append("纬度：").append(info.optDouble("latitude", 0)).append("\n");
            sb.append("经度：").append(info.optDouble("longitude", 0)).append("\n");
        }
        new AlertDialog.Builder(this)
                .setTitle("信标详情")
                .setMessage(sb.toString())
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Lists every beacon of the loaded map in one message dialog, one block per beacon.
     */
    private void showBeaconManagementDialog() {
        List<BeaconMapView.BeaconInfo> beacons = mapView.getBeaconInfoList();
        if (beacons.isEmpty()) {
            Toast.makeText(this, "当前地图无信标", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder sb = new StringBuilder();
        String lastType = "";
        for (BeaconMapView.BeaconInfo b : beacons) {
            // A header is written whenever the type differs from the previous entry, so grouping
            // depends on list order and interleaved types repeat headers.
            if (!b.type.equals(lastType)) {
                sb.append("\n== ").append(b.type).append(" ==\n");
                lastType = b.type;
            }
            sb.append("编号: ").append(b.index).append("  名称: ").append(b.name).append("\n");
            // String.format uses the default locale here, so the decimal separator follows the
            // device setting.
            sb.append("MAC: ").append(b.mac.isEmpty() ? "无" : b.mac)
              .append("  X: ").append(String.format("%.1f", b.gridX))
              .append("  Y: ").append(String.format("%.1f", b.gridY));
            if (b.hasGps) {
                sb.append("  GPS: ").append(String.format("%.6f", b.latitude))
                  .append(",").append(String.format("%.6f", b.longitude));
            }
            sb.append("\n\n");
        }
        new AlertDialog.Builder(this)
                .setTitle("信标管理")
                .setMessage(sb.toString())
                .setPositiveButton("确定", null)
                .show();
    }

    private void showImportDialog() {
        String[] options = {"本地路径", "网络路径"};
        new AlertDialog.Builder(this)
                .setTitle("选择引入方式")
                .setItems(options, (dialog, which) -> {
                    // Index 0 opens the document picker; any other choice asks for a URL.
                    if (which == 0) {
                        pickLocalFile();
                    } else {
                        showNetworkImportDialog();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void pickLocalFile() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to openable documents of
        // the JSON MIME type; the chosen URI comes back through filePickerLauncher.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        filePickerLauncher.launch(intent);
    }

    private void readAndImportFile(Uri uri) {
        try {
            java.io.InputStream is = getContentResolver().openInputStream(uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which leaves JSON structure intact.
                sb.append(line);
            }
            reader.close();
            String json = sb.toString();
            // Validate JSON
            new JSONObject(json);
            showNameAndSaveDialog(json);
        } catch (Exception e) {
            Toast.makeText(this, "读取文件失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void showNetworkImportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("网络地图地址");
        final EditText et = new EditText(this);
        et.setHint("https://...");
        builder.setView(et);
        builder.setPositiveButton("下载", (d, w) -> {
            String url = et.getText().toString().trim();
            if (!url.isEmpty()) {
                downloadMap(url);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void downloadMap(String url) {
        Toast.makeText(this, "正在下载...", Toast.LENGTH_SHORT).show();
        // The blocking OkHttp call runs on a new thread, and every UI update goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder().url(url).build();
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    // The failed response is closed before returning; its status code is still
                    // read for the toast.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(this, "下载失败: " + response.code(), Toast.LENGTH_SHORT).show());
                    return;
                }
                // A missing body becomes an empty string, which fails the JSON check below and
                // reports a download failure.
                String json = response.body() != null ? response.body().string() : "";
                new JSONObject(json); // validate
                runOnUiThread(() -> showNameAndSaveDialog(json));
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "下载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Asks for a name and stores the JSON under it; a blank name becomes a fixed prefix plus the
     * current time in milliseconds.
     */
    private void showNameAndSaveDialog(String json) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("地图名称");
        final EditText et = new EditText(this);
        et.setHint("请输入地图名称");
        builder.setView(et);
        builder.setPositiveButton("保存", (d, w) -> {
            String name = et.getText().toString().trim();
            if (name.isEmpty()) {
                name = "地图_" + System.currentTimeMillis();
            }
            long id = mapDao.insert(name, json);
            // A positive row id counts as a successful insert, and only then is the map shown.
            if (id > 0) {
                Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
                try {
                    JSONObject newJson = new JSONObject(json);
                    mapView.loadMapData(newJson);
                } catch (Exception ignored) { }
            } else {
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void showMapManagementDialog() {
        // One snapshot of the records backs both the list items and the click handlers, so
        // positions match what is shown.
        List<BeaconMapRecord> records = mapDao.getAll();
        if (records.isEmpty()) {
            Toast.makeText(this, "无地图记录", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("地图管理");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String[] items = new String[records.size()];
        for (int i = 0; i < records.size(); i++) {
            items[i] = records.get(i).name + " (" + sdf.format(new Date(records.get(i).createdAt)) + ")";
        }

        builder.setItems(items, (dialog, which) -> {
            BeaconMapRecord record = records.get(which);
            try {
                JSONObject json = new JSONObject(record.dataJson);
                mapView.loadMapData(json);
                // Adopting the snapshot as mapList keeps currentMapIndex aligned with the order
                // the user picked from.
                mapList = records;
                currentMapIndex = which;
                Toast.makeText(this, "已加载: " + record.name, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("取消", null);

        managementDialog = builder.create();
        managementDialog.show();

        // The list view is available once the dialog is created; returning true consumes the long
        // press so the short-click handler does not also load the map.
        managementDialog.getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            BeaconMapRecord record = records.get(position);
            showMapLongPressMenu(record, position);
            return true;
        });
    }

    /**
     * Offers delete and export for one record; the popup is anchored to the menu button rather
     * than the list row.
     */
    private void showMapLongPressMenu(BeaconMapRecord record, int index) {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.btn_menu), Gravity.END);
        popup.getMenu().add(0, 1, 0, "删除");
        popup.getMenu().add(0, 2, 0, "导出");
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    mapDao.delete(record.id);
                    Toast.makeText(this, "已删除: " + record.name, Toast.LENGTH_SHORT).show();
                    // After deletion the dialog is closed and rebuilt from the database; when no
                    // maps remain, the rebuild shows the no-records toast instead.
                    if (managementDialog != null) managementDialog.dismiss();
                    showMapManagementDialog();
                    return true;
                case 2:
                    exportMap(record);
                    return true;
                default:
                    return false;
            }
        });
        popup.show();
    }

    /**
     * Writes the stored JSON to a cache file named after the map and shares it; a later export of
     * a map with the same name replaces that cached file.
     */
    private void exportMap(BeaconMapRecord record) {
        try {
            File dir = new File(getCacheDir(), "maps");
            dir.mkdirs();
            File file = new File(dir, record.name + ".json");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
            fos.write(record.dataJson.getBytes(StandardCharsets.UTF_8));
            fos.close();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/json");
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "导出地图"));
        } catch (Exception e) {
            Toast.makeText(this, "导出失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 在所有地图中查找MAC或名称匹配的blePoints项，找到后自动切换到该地图。
     * 返回 true 表示已找到并加载地图。
     */
    private boolean searchAndLoadMapForDevice(String deviceName, String deviceAddress) {
        // Maps are searched in getAll order and the first match wins; records whose JSON fails to
        // parse are skipped by the catch.
        List<BeaconMapRecord> records = mapDao.getAll();
        for (int i = 0; i < records.size(); i++) {
            BeaconMapRecord record = records.get(i);
            try {
                JSONObject json = new JSONObject(record.dataJson);
                if (json.has("blePoints")) {
                    org.json.JSONArray blePoints = json.getJSONArray("blePoints");
                    for (int j = 0; j < blePoints.length(); j++) {
                        JSONObject point = blePoints.getJSONObject(j);
                        boolean matched = false;
                        // The MAC is compared case-insensitively first; the name is tried only
                        // when the address is empty or does not match, and name matching is exact.
                        if (deviceAddress != null && !deviceAddress.isEmpty()) {
                            String pointMac = point.optString("mac", "");
                            matched = deviceAddress.equalsIgnoreCase(pointMac);
                        }
                        if (!matched) {
                            String pointName = point.optString("name", "");
                            matched = pointName.equals(deviceName);
                        }
                        if (matched) {
                            mapView.loadMapData(json);
                            mapList = records;
                            currentMapIndex = i;
                            // After switching to the matched map, highlights by MAC when one was
                            // given, otherwise by name.
                            if (deviceAddress != null && !deviceAddress.isEmpty()) {
                                mapView.findAndShowBleDeviceByMac(deviceAddress);
                            } else {
                                mapView.findAndShowBleDevice(deviceName);
                            }
                            return true;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Handles BLE list updates while the activity is resumed, locating the first listed device on
     * the current map or any saved map.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.taldazo.tmr.app.action.BLE_DEVICE_LIST_UPDATE".equals(intent.getAction())) {
                String[] names = intent.getStringArrayExtra("device_names");
                String[] addrs = intent.getStringArrayExtra("device_addresses");
                if (names == null || names.length == 0) return;

                // Only the first device in the broadcast is used; a missing address array gives an
                // empty address.
                String name = names[0];
                String addr = (addrs != null && addrs.length > 0) ? addrs[0] : "";

                // An empty or non-matching address returns here, so a device is looked up only
                // when its address starts with 88:3F.
                if (!addr.startsWith("88:3F")) return;

                // Lookup order is current map by MAC, then current map by name, then every saved
                // map, and the last step may switch the displayed map.
                boolean found = mapView.findAndShowBleDeviceByMac(addr);
                if (!found) {
                    found = mapView.findAndShowBleDevice(name);
                }
                if (!found) {
                    // 当前地图未匹配到，在所有已保存地图中搜索
                    found = searchAndLoadMapForDevice(name, addr);
                }
                if (found) {
                    Toast.makeText(BeaconMapActivity.this, "已找到设备: " + name, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BeaconMapActivity.this, "设备 " + name + " 未在任何地图中匹配", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Starts a scan through the background service only when permissions are already granted;
     * otherwise it requests them and returns, so the scan has to be triggered again.
     */
    private void startBleDeviceScan() {
        if (!BlePermissionHelper.hasBlePermissions(this)) {
            BlePermissionHelper.requestBlePermissions(this);
            return;
        }
        // 启动BLE扫描服务
        BleBackgroundService.scan(this, 10000, 1);
        Toast.makeText(this, "正在扫描BLE设备...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册BLE设备列表更新广播
        IntentFilter filter = new IntentFilter("com.taldazo.tmr.app.action.BLE_DEVICE_LIST_UPDATE");
        // Registered here and unregistered in onPause, so each registration is balanced;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(this, bleReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bleReceiver);
    }

    @Override
    protected void onDestroy() {
        // Removing both tasks stops the main-looper handler from running refreshes after the
        // activity is gone.
        trajHandler.removeCallbacks(trajUpdateTask);
        trajHandler.removeCallbacks(realTimeUpdateTask);
        // 管理员登录时退出页面关闭BLE服务
        if (com.taldazo.tmr.app.TmrApplication.isAdminLogin) {
            com.taldazo.tmr.app.TmrApplication.stopBleService(this);
        }
        super.onDestroy();
    }
}
