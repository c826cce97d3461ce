/*
 * Lets a logged-in user pick a barn channel from a server list, show they are near one of that
 * channel's BLE beacons, take a photo and upload it with a remark, sensor readings and a location.
 * onCreate checks the user, starts the BLE and GPS background services and loads the channel list;
 * choosing a channel parses its beacon addresses and resets the range state. Broadcasts from the
 * BLE service flow through handleBleDeviceUpdate into updateBleRange, which sets inRange, starts
 * the 30-minute window kept in rangeEnteredAt, and repaints the status line and buttons. The photo
 * is taken by a camera app into a FileProvider file, shrunk, then posted as Base64. The receiver
 * is registered and the GPS service told about this mode between onResume and onPause, and every
 * UI change from network callbacks is posted to the main-thread handler.
 */
package com.taldazo.tmr.app.ui.tuiliao;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.base.BaseActivity;
import com.taldazo.tmr.app.core.ble.BleBackgroundService;
import com.taldazo.tmr.app.core.ble.GpsBackgroundService;
import com.taldazo.tmr.app.core.http.HttpUtil;
import com.taldazo.tmr.app.core.sync.FtpUploadService;
import com.taldazo.tmr.app.core.utils.DialogUtil;
import com.taldazo.tmr.app.core.utils.GpsUtil;
import com.taldazo.tmr.app.core.utils.ToastUtil;
import com.taldazo.tmr.app.data.db.BleRecord;
import com.taldazo.tmr.app.data.db.BleRecordDao;
import com.taldazo.tmr.app.data.model.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 退料扫码界面
 * 包含：牛舍通道选择、信标列表、BLE信标范围检测、拍照、上传
 */
public class TuiLiaoActivity extends BaseActivity {
    private static final String TAG = "TuiLiaoActivity";

    /**
     * Distinguishes the camera activity result in onActivityResult from the permission callback
     * code below.
     */
    private static final int REQUEST_CAMERA = 1001;
    private static final int REQUEST_PERMISSION_CAMERA = 2001;

    /**
     * Read from the "user" extra; when absent onCreate finishes early, so later methods use it
     * without null checks.
     */
    private User currentUser;
    /**
     * Main-looper handler: network callbacks post UI work through it, and it also runs the scan
     * timeout and the minute-by-minute grace countdown.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // 牛只通道列表
    private ArrayList<Map<String, Object>> channelList = new ArrayList<>();
    /**
     * Points at a map inside channelList; after a sort or refresh the same channel is found again
     * by comparing nsid strings, not by position.
     */
    private Map<String, Object> selectedChannel;
    /**
     * Empty until a channel is selected; uploadPhoto refuses to send while it is empty.
     */
    private String selectedNsid = "";
    /**
     * Beacon addresses of the selected channel; an empty list means the channel needs no beacon
     * and the photo and upload buttons stay available.
     */
    private ArrayList<String> selectedLydmList = new ArrayList<>();

    // UI控件
    private TextView tvWorkOrderName;
    private TextView tvChannelName;
    private TextView tvBleStatus;
    private TextView btnPhoto;
    private TextView btnUpload;
    private ImageView ivPhotoPreview;
    private ImageView ivClose;
    private ImageView ivRefresh;
    private EditText etRemark;
    private TextView tvPhotoHint;
    private View viewBleScanning;

    // BLE扫描动画状态
    private boolean isBleScanning = false;

    // 照片文件
    private File photoFile;
    /**
     * Holds the scaled preview bitmap shown in ivPhotoPreview; dropped after a successful upload.
     */
    private Bitmap capturedBitmap;
    // 是否由拍照按钮发起的权限请求
    private boolean photoRequested = false;

    // BLE状态
    private BroadcastReceiver bleDeviceReceiver;
    /**
     * Must equal the action BleBackgroundService broadcasts; the receiver is registered
     * not-exported, so broadcasts from other apps are not delivered to it.
     */
    private static final String ACTION_BLE_DEVICE_UPDATE = "com.taldazo.tmr.app.action.BLE_DEVICE_LIST_UPDATE";
    /** BLE信标范围阈值（米） */
    private static final double BLE_RANGE_METERS = 10.0;

    // 进入信标范围后的有效时间（30分钟）
    private static final long RANGE_GRACE_PERIOD = 30 * 60 * 1000L;

    /**
     * True while the last matched beacon reported a distance between 0 and 10 m, or while the
     * selected channel has no beacons.
     */
    private boolean inRange = false;
    /**
     * Last reported distance in metres; -1 means no matching beacon was seen.
     */
    private double currentDistance = -1;
    /**
     * Kept so cancelGraceCountdown can remove the pending tick from the handler.
     */
    private Runnable graceCountdownRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 必须在 super.onCreate() 之前调用，否则 requestFeature() 会 crash
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window flags and content view are set after super.onCreate, and setContentView must
        // run before initViews looks up views.
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_tui_liao);

        // 软键盘弹出时调整布局大小，避免遮挡输入框
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The user arrives as a Serializable extra; a missing extra leaves currentUser null.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("user")) {
            currentUser = (User) intent.getSerializableExtra("user");
        }

        // Returning right after finish() keeps services, UI setup and the channel request from
        // running without a user.
        if (currentUser == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 启动BLE和GPS后台服务
        BleBackgroundService.start(this);
        // Starting GPS early gives GpsBackgroundService time to hold a fix by the time uploadPhoto
        // reads it.
        GpsBackgroundService.start(this);

        // 初始化UI
        initViews();

        // 加载牛只通道
        loadChannels();

        // 请求相机权限
        requestCameraPermission();
    }

    /**
     * Binds views and listeners; it must run before selectChannel, updateBleStatus or
     * updateButtonVisibility, which use these fields.
     */
    private void initViews() {
        tvWorkOrderName = findViewById(R.id.tv_work_order_name);
        tvChannelName = findViewById(R.id.tv_channel_name);
        tvBleStatus = findViewById(R.id.tv_ble_status);
        btnPhoto = findViewById(R.id.btn_photo);
        btnUpload = findViewById(R.id.btn_upload);
        ivPhotoPreview = findViewById(R.id.iv_photo_preview);
        ivClose = findViewById(R.id.iv_close);
        ivRefresh = findViewById(R.id.iv_refresh);
        etRemark = findViewById(R.id.et_remark);
        tvPhotoHint = findViewById(R.id.tv_photo_hint);

        // viewBleDot is declared further down the class; updateBleStatus does nothing until both
        // it and tvBleStatus are set.
        viewBleDot = findViewById(R.id.view_ble_dot);
        viewBleScanning = findViewById(R.id.view_ble_scanning);

        // Tapping the channel name opens the channel picker, tapping the work-order text lists the
        // beacon addresses, and refresh starts an active scan.
        tvChannelName.setOnClickListener(v -> showChannelDialog());

        tvWorkOrderName.setOnClickListener(v -> showLydmListDialog());

        ivRefresh.setOnClickListener(v -> startActiveBleScan());

        btnPhoto.setOnClickListener(v -> {
            // No-beacon channels pass this check too, because selectChannel sets inRange to true
            // for them.
            if (inRange || isWithinGracePeriod()) {
                checkCameraPermissionAndTakePhoto();
            } else {
                ToastUtil.showShort(this, "请在10米范围内操作", 24);
            }
        });

        // Same gate as the photo button: in range now, or still inside the 30-minute window from
        // the first entry.
        btnUpload.setOnClickListener(v -> {
            if (inRange || isWithinGracePeriod()) {
                uploadPhoto();
            } else {
                ToastUtil.showShort(this, "请在10米范围内操作", 24);
            }
        });

        // The cancel callback is an empty lambda; only confirming runs exitApp.
        ivClose.setOnClickListener(v -> {
            DialogUtil.showConfirmDialog(this, "退出确认", "确定要退出系统吗？", "取消", "确定",
                    () -> {}, () -> exitApp());
        });
    }

    // ========== 加载牛只通道 ==========

    private void loadChannels() {
        // A missing or empty key stops the request before any network call.
        String keym = currentUser.getKey();
        if (keym == null || keym.isEmpty()) {
            ToastUtil.showShort(this, "密钥无效", 24);
            return;
        }

        // The list comes from the tmr.ashx endpoint with action "tlns" and the user's key.
        String baseUrl = TmrApiService.getBaseUrl();
        String url = baseUrl + "/tmr.ashx";
        Map<String, String> params = new HashMap<>();
        params.put("action", "tlns");
        params.put("keym", keym);

        HttpUtil.getInstance().getAsync(url, params, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = new Gson().fromJson(response, JsonObject.class);
                    // A missing errcode becomes -1; only errcode 1 counts as success, any other
                    // value shows errmsg or a default message.
                    int errcode = json.has("errcode") ? json.get("errcode").getAsInt() : -1;
                    if (errcode == 1) {
                        // When "key" is absent the list and UI are left unchanged and no message
                        // is shown.
                        JsonArray keyArray = json.getAsJsonArray("key");
                        if (keyArray != null) {
                            ArrayList<Map<String, Object>> list = new ArrayList<>();
                            for (int i = 0; i < keyArray.size(); i++) {
                                JsonObject item = keyArray.get(i).getAsJsonObject();
                                Map<String, Object> map = new HashMap<>();
                                // getStringVal stores "" for missing or JSON-null fields, so later
                                // String.valueOf calls never see null values.
                                map.put("nsid", getStringVal(item, "nsid"));
                                map.put("nsbh", getStringVal(item, "nsbh"));
                                map.put("nsmc", getStringVal(item, "nsmc"));
                                map.put("lydm", getStringVal(item, "lydm"));
                                map.put("swrq", getStringVal(item, "swrq"));
                                map.put("tlrq", getStringVal(item, "tlrq"));
                                list.add(map);
                            }
                            // The list is swapped and the first channel auto-selected on the main
                            // thread, so adapter and views are touched only there.
                            handler.post(() -> {
                                channelList = list;
                                if (!channelList.isEmpty()) {
                                    selectChannel(0);
                                } else {
                                    // An empty server list clears the work-order text and leaves
                                    // the previous range state untouched.
                                    tvChannelName.setText("暂无通道");
                                    tvWorkOrderName.setText("");
                                }
                            });
                        }
                    } else {
                        String errmsg = json.has("errmsg") ? json.get("errmsg").getAsString() : "加载失败";
                        handler.post(() -> ToastUtil.showShort(TuiLiaoActivity.this, errmsg, 24));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析通道数据失败", e);
                    handler.post(() -> ToastUtil.showShort(TuiLiaoActivity.this, "解析失败", 24));
                }
            }

            @Override
            public void onError(String error) {
                // Network failures only toast; channelList keeps whatever it held before.
                handler.post(() -> ToastUtil.showShort(TuiLiaoActivity.this, "网络错误: " + error, 24));
            }
        });
    }

    /**
     * Splits a comma-separated address string, e.g. " A1,B2, ,C3, " trims to "A1,B2, ,C3," then
     * loses the trailing comma and yields [A1, B2, C3], since blank parts are skipped. Entries
     * keep their original case; handleBleDeviceUpdate upper-cases scanned addresses before looking
     * them up here.
     */
    private ArrayList<String> parseLydm(String lydmStr) {
        ArrayList<String> list = new ArrayList<>();
        if (lydmStr == null) return list;
        String trimmed = lydmStr.trim();
        if (trimmed.endsWith(",")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        if (trimmed.isEmpty()) return list;
        for (String part : trimmed.split(",")) {
            String addr = part.trim();
            if (!addr.isEmpty()) list.add(addr);
        }
        return list;
    }

    private void selectChannel(int position) {
        // Out-of-range positions are ignored, so an empty list leaves the current selection as it
        // was.
        if (position < 0 || position >= channelList.size()) return;

        selectedChannel = channelList.get(position);
        selectedNsid = String.valueOf(selectedChannel.get("nsid"));

        String lydmStr = String.valueOf(selectedChannel.get("lydm"));
        selectedLydmList = parseLydm(lydmStr);

        String nsmc = String.valueOf(selectedChannel.get("nsmc"));
        tvChannelName.setText(nsmc);

        // With no beacons the channel counts as in range at once and the refresh button is hidden,
        // since there is nothing to scan for.
        if (selectedLydmList.isEmpty()) {
            inRange = true;
            tvWorkOrderName.setText("无信标");
            ivRefresh.setVisibility(View.GONE);
            updateBleStatus(true, -1, "无需信标");
        } else {
            tvWorkOrderName.setText(selectedLydmList.size() + "个信标");
            ivRefresh.setVisibility(View.VISIBLE);
            // Switching to a channel with beacons clears inRange but leaves rangeEnteredAt and the
            // countdown alone, so a window started earlier still applies.
            inRange = false;
            updateBleStatus(false, -1, "未检测到信标");
        }
        // Also clears isBleScanning, so a scan started for the previous channel no longer blocks
        // the refresh button.
        hideBleScanning();

        updateButtonVisibility();
    }

    /**
     * Empty means the list keeps server order; set only by sortChannelList.
     */
    private String sortField = "";
    private boolean sortAscending = true;

    /**
     * 按指定字段对 channelList 排序，重复点击同一字段时切换升降序。
     */
    private void sortChannelList(String field) {
        // Clicking the same header flips the direction, a new header starts ascending; e.g. nsmc,
        // nsmc, tlrq gives nsmc ascending, nsmc descending, then tlrq ascending.
        if (sortField.equals(field)) {
            sortAscending = !sortAscending;
        } else {
            sortField = field;
            sortAscending = true;
        }
        // Values are compared as strings in lexicographic order, with a missing key compared as
        // "".
        Collections.sort(channelList, (a, b) -> {
            String va = String.valueOf(a.getOrDefault(field, ""));
            String vb = String.valueOf(b.getOrDefault(field, ""));
            int cmp = va.compareTo(vb);
            return sortAscending ? cmp : -cmp;
        });
    }

    /**
     * 根据当前选中通道的 nsid 查找其在排序后 channelList 中的位置。
     */
    private int findCheckedIndex() {
        // Falls back to position 0 when nothing is selected or the selected nsid is no longer in
        // the list.
        if (selectedChannel == null) return 0;
        // This local shadows the field of the same name and is read from selectedChannel, which
        // may be a map from an earlier list.
        String selectedNsid = String.valueOf(selectedChannel.get("nsid"));
        for (int i = 0; i < channelList.size(); i++) {
            if (selectedNsid.equals(String.valueOf(channelList.get(i).get("nsid")))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Stored in a field so the header listeners and the refresh callback notify the same adapter
     * instance.
     */
    private BaseAdapter channelAdapter;

    /**
     * Resets both header labels, then appends ▲ or ▼ to the header of the active sort field.
     */
    private void updateSortIndicator(TextView nsmcHeader, TextView tlrqHeader) {
        nsmcHeader.setText("名称");
        tlrqHeader.setText("扫料时间");
        if ("nsmc".equals(sortField)) {
            nsmcHeader.setText("牛舍名称 " + (sortAscending ? "▲" : "▼"));
        } else if ("tlrq".equals(sortField)) {
            tlrqHeader.setText("扫料时间 " + (sortAscending ? "▲" : "▼"));
        }
    }

    /**
     * 刷新通道数据，静默更新 channelList（不显示加载提示，不清空现有数据）。
     * 成功后调用 onDataUpdated 回调。
     */
    private boolean isRefreshingChannels = false;

    /**
     * Re-fetches the channel list in the background for an open dialog: a second call while one is
     * in flight returns at once, failures are only logged, and on success channelList is replaced
     * without changing the selected channel.
     */
    private void refreshChannels(Runnable onDataUpdated) {
        if (isRefreshingChannels) return;
        String keym = currentUser.getKey();
        if (keym == null || keym.isEmpty()) return;

        isRefreshingChannels = true;
        String baseUrl = TmrApiService.getBaseUrl();
        String url = baseUrl + "/tmr.ashx";
        Map<String, String> params = new HashMap<>();
        params.put("action", "tlns");
        params.put("keym", keym);

        HttpUtil.getInstance().getAsync(url, params, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // Cleared at the start of both callbacks, so a failed parse still lets the next
                // refresh run.
                isRefreshingChannels = false;
                try {
                    JsonObject json = new Gson().fromJson(response, JsonObject.class);
                    int errcode = json.has("errcode") ? json.get("errcode").getAsInt() : -1;
                    if (errcode == 1) {
                        JsonArray keyArray = json.getAsJsonArray("key");
                        if (keyArray != null) {
                            ArrayList<Map<String, Object>> list = new ArrayList<>();
                            for (int i = 0; i < keyArray.size(); i++) {
                                JsonObject item = keyArray.get(i).getAsJsonObject();
                                Map<String, Object> map = new HashMap<>();
                                map.put("nsid", getStringVal(item, "nsid"));
                                map.put("nsbh", getStringVal(item, "nsbh"));
                                map.put("nsmc", getStringVal(item, "nsmc"));
                                map.put("lydm", getStringVal(item, "lydm"));
                                map.put("swrq", getStringVal(item, "swrq"));
                                map.put("tlrq", getStringVal(item, "tlrq"));
                                list.add(map);
                            }
                            // The new list is installed on the main thread before onDataUpdated
                            // runs, so the callback sees the refreshed data.
                            handler.post(() -> {
                                channelList = list;
                                if (onDataUpdated != null) onDataUpdated.run();
                            });
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "静默刷新通道数据失败", e);
                }
            }

            @Override
            public void onError(String error) {
                isRefreshingChannels = false;
                Log.w(TAG, "静默刷新通道网络错误: " + error);
            }
        });
    }

    /**
     * Builds a custom list dialog over channelList with sortable headers, highlights the selected
     * channel, and refreshes the data once the dialog is open.
     */
    private void showChannelDialog() {
        if (channelList.isEmpty()) {
            ToastUtil.showShort(this, "牛舍列表为空", 24);
            return;
        }

        // 找到当前选中项（利用前面已有的排序结果）
        int checkedItem = 0;
        if (selectedChannel != null) {
            String selNsid = String.valueOf(selectedChannel.get("nsid"));
            for (int i = 0; i < channelList.size(); i++) {
                if (selNsid.equals(String.valueOf(channelList.get(i).get("nsid")))) {
                    checkedItem = i;
                    break;
                }
            }
        }

        // The custom layout is set after show(), because AlertDialog builds its own content while
        // being shown and would otherwise replace it.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setContentView(R.layout.dialog_channel_list);

        if (dialog.getWindow() != null) {
            boolean isPortrait = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // 横屏时宽度减半
            float screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Width follows orientation, e.g. a 1080 px portrait screen gives 918 px, a 2400 px
            // landscape screen gives 1200 px.
            lp.width = (int) (screenWidth * (isPortrait ? 0.85 : 0.50));
            // 高度自适应内容
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
        }

        ListView lvChannels = dialog.findViewById(R.id.lv_channels);
        View btnCancel = dialog.findViewById(R.id.btn_channel_cancel);

        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        }

        // Without the list view the dialog stays open with only the cancel button wired.
        if (lvChannels == null) return;

        // 自定义适配器
        final int[] selectedPos = {checkedItem};
        channelAdapter = new BaseAdapter() {
            @Override
            public int getCount() { return channelList.size(); }

            @Override
            public Object getItem(int position) { return channelList.get(position); }

            @Override
            public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, so every row resets its background and text colors
                // below rather than keeping an older row's look.
                if (convertView == null) {
                    convertView = LayoutInflater.from(TuiLiaoActivity.this)
                            .inflate(R.layout.item_channel_row, parent, false);
                }

                Map<String, Object> item = channelList.get(position);
                TextView tvNsmc = convertView.findViewById(R.id.tv_row_nsmc);
                TextView tvSwrq = convertView.findViewById(R.id.tv_row_swrq);
                TextView tvTlrq = convertView.findViewById(R.id.tv_row_tlrq);

                tvNsmc.setText(String.valueOf(item.getOrDefault("nsmc", "")));
                tvSwrq.setText(String.valueOf(item.getOrDefault("swrq", "")));
                tvTlrq.setText(String.valueOf(item.getOrDefault("tlrq", "")));

                boolean isSelected = (selectedPos[0] == position);

                // 背景
                android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                // Selected rows get a translucent blue fill; the ripple uses the same blue at
                // higher alpha over that fill.
                bg.setColor(isSelected ? 0x220078D4 : Color.WHITE);
                bg.setCornerRadius(4 * getResources().getDisplayMetrics().density);
                convertView.setBackground(new android.graphics.drawable.RippleDrawable(
                        ColorStateList.valueOf(0x440078D4), bg, null));
                convertView.setSelected(isSelected);

                // 文字颜色
                int nsmcColor = isSelected ? 0xFF0078D4 : 0xFF333333;
                tvNsmc.setTextColor(nsmcColor);
                tvSwrq.setTextColor(isSelected ? 0xFF0078D4 : 0xFF333333);
                tvTlrq.setTextColor(isSelected ? 0xFF0078D4 : 0xFF333333);

                return convertView;
            }
        };

        // 表头点击排序
        TextView tvNsmcHeader = dialog.findViewById(R.id.tv_header_nsmc);
        TextView tvTlrqHeader = dialog.findViewById(R.id.tv_header_tlrq);

        if (tvNsmcHeader != null) {
            tvNsmcHeader.setOnClickListener(v -> {
                sortChannelList("nsmc");
                updateSortIndicator(tvNsmcHeader, tvTlrqHeader);
                selectedPos[0] = findCheckedIndex();
                channelAdapter.notifyDataSetChanged();
                // Posted so setSelection runs after the list view lays out the re-sorted rows.
                lvChannels.post(() -> lvChannels.setSelection(selectedPos[0]));
            });
        }
        if (tvTlrqHeader != null) {
            tvTlrqHeader.setOnClickListener(v -> {
                sortChannelList("tlrq");
                updateSortIndicator(tvNsmcHeader, tvTlrqHeader);
                selectedPos[0] = findCheckedIndex();
                channelAdapter.notifyDataSetChanged();
                lvChannels.post(() -> lvChannels.setSelection(selectedPos[0]));
            });
        }

        // 恢复之前的排序状态（如果有）
        if (!sortField.isEmpty()) {
            final String lastField = sortField;
            Collections.sort(channelList, (a, b) -> {
                String va = String.valueOf(a.getOrDefault(lastField, ""));
                String vb = String.valueOf(b.getOrDefault(lastField, ""));
                int cmp = va.compareTo(vb);
                return sortAscending ? cmp : -cmp;
            });
            updateSortIndicator(tvNsmcHeader, tvTlrqHeader);
        }

        lvChannels.setAdapter(channelAdapter);

        // The clicked position indexes channelList in its current sorted order, which is the order
        // the adapter shows.
        lvChannels.setOnItemClickListener((parent, clickedView, position, id) -> {
            selectedPos[0] = position;
            selectChannel(position);
            dialog.dismiss();
        });

        // 自动滚动到选中项（post 确保布局已完成）
        lvChannels.post(() -> lvChannels.setSelection(selectedPos[0]));

        // 静默刷新数据（不清空，成功后刷新已打开的对话框并保持选中项）
        refreshChannels(() -> {
            // After a refresh the list is back in server order, so the selection is found, the
            // saved sort re-applied, and the index found again since sorting moves it.
            selectedPos[0] = findCheckedIndex();
            if (!sortField.isEmpty()) {
                final String lastField = sortField;
                Collections.sort(channelList, (a, b) -> {
                    String va = String.valueOf(a.getOrDefault(lastField, ""));
                    String vb = String.valueOf(b.getOrDefault(lastField, ""));
                    int cmp = va.compareTo(vb);
                    return sortAscending ? cmp : -cmp;
                });
                selectedPos[0] = findCheckedIndex();
                updateSortIndicator(tvNsmcHeader, tvTlrqHeader);
            }
            channelAdapter.notifyDataSetChanged();
            lvChannels.post(() -> lvChannels.setSelection(selectedPos[0]));
        });
    }

    // ========== 信标列表 ==========

    private void showLydmListDialog() {
        // Shows the selected channel's beacon addresses as a read-only list; the null item
        // listener makes taps do nothing.
        if (selectedLydmList.isEmpty()) {
            ToastUtil.showShort(this, "当前通道无信标", 24);
            return;
        }
        String[] items = selectedLydmList.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle("信标地址 (" + items.length + ")")
                .setItems(items, null)
                .setPositiveButton("关闭", null)
                .show();
    }

    // ========== 主动BLE扫描（刷新按钮） ==========

    private static final long BLE_SCAN_TIMEOUT = 15000;

    /**
     * Ignored while a scan is running or when the channel has no beacons to look for.
     */
    private void startActiveBleScan() {
        if (isBleScanning) return;
        if (selectedLydmList.isEmpty()) return;

        // BLE_SCAN_TIMEOUT is in milliseconds, the unit the service takes, so it is passed as is.
        isBleScanning = true;
        showBleScanning();

        // 通过 BleBackgroundService 发起主动扫描
        BleBackgroundService.scan(this, (int) BLE_SCAN_TIMEOUT, 1);

        // Hides the indicator after the timeout even if no broadcast arrives; an earlier broadcast
        // hides it sooner through handleBleDeviceUpdate.
        handler.postDelayed(() -> hideBleScanning(), BLE_SCAN_TIMEOUT);
    }

    private void showBleScanning() {
        if (viewBleScanning != null) {
            viewBleScanning.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the scanning flag here so every path that hides the indicator also allows a new scan.
     */
    private void hideBleScanning() {
        isBleScanning = false;
        if (viewBleScanning != null) {
            viewBleScanning.setVisibility(View.GONE);
        }
    }

    // ========== BLE广播监听（接收BleBackgroundService广播） ==========

    private void registerBleReceiver() {
        // Registration happens only once until unregisterBleReceiver clears the field, so repeated
        // onResume calls do not stack receivers.
        if (bleDeviceReceiver == null) {
            bleDeviceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBleDeviceUpdate(intent);
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_BLE_DEVICE_UPDATE);
            ContextCompat.registerReceiver(this, bleDeviceReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.d(TAG, "BLE广播接收器已注册");
        }
    }

    /**
     * Exceptions from unregisterReceiver are logged and the field is still cleared, so onPause
     * followed by onDestroy is harmless.
     */
    private void unregisterBleReceiver() {
        if (bleDeviceReceiver != null) {
            try {
                unregisterReceiver(bleDeviceReceiver);
            } catch (Exception e) {
                Log.e(TAG, "注销BLE广播接收器失败", e);
            }
            bleDeviceReceiver = null;
            Log.d(TAG, "BLE广播接收器已注销");
        }
    }

    /**
     * Address of the beacon last matched to the channel, as spelled in the broadcast; empty when
     * none matched.
     */
    private String matchedLydm = "";
    // 广播中距离最近的BLE设备地址（用于上传时兜底获取传感器数据）
    private String currentBleAddr = "";

    /**
     * Reads the parallel arrays device_addresses and device_distances, takes the first entry that
     * belongs to the selected channel, and passes its distance to updateBleRange.
     */
    private void handleBleDeviceUpdate(Intent intent) {
        hideBleScanning();
        String[] addresses = intent.getStringArrayExtra("device_addresses");
        double[] distances = intent.getDoubleArrayExtra("device_distances");
        // Set before the no-beacon check, so uploads on channels without beacons can still use the
        // first broadcast address for sensor data.
        currentBleAddr = (addresses != null && addresses.length > 0) ? addresses[0] : "";
        if (selectedLydmList.isEmpty()) return;

        if (addresses == null || addresses.length == 0) {
            matchedLydm = "";
            updateBleRange(-1, null);
            return;
        }

        for (int i = 0; i < addresses.length; i++) {
            // Locale.US keeps upper-casing independent of the device language before the lookup in
            // selectedLydmList.
            String addr = addresses[i].toUpperCase(Locale.US);
            if (selectedLydmList.contains(addr)) {
                // A distances array that is missing or shorter gives -1, which updateBleRange
                // treats as no beacon detected.
                double dist = (distances != null && i < distances.length) ? distances[i] : -1;
                matchedLydm = addresses[i];
                updateBleRange(dist, matchedLydm);
                return;
            }
        }

        matchedLydm = "";
        updateBleRange(-1, null);
    }

    /**
     * Decides range from the distance, e.g. 6.2 m is in range, 12.0 m is out of range, and -1
     * means no beacon seen; it then updates status and buttons.
     */
    private void updateBleRange(double distance, String lydm) {
        if (distance >= 0 && distance <= BLE_RANGE_METERS) {
            boolean wasInRange = inRange;
            inRange = true;
            currentDistance = distance;
            // The window starts only on the first entry while rangeEnteredAt is 0; staying in
            // range does not restart it, and only expiry in the countdown resets it.
            if (!wasInRange && rangeEnteredAt == 0) {
                rangeEnteredAt = System.currentTimeMillis();
                startGraceCountdown();
            }
            updateBleStatus(true, distance, lydm);
        } else {
            // Leaving range does not cancel the countdown, so the grace window keeps running from
            // the first entry.
            inRange = false;
            currentDistance = distance;
            if (distance < 0) {
                updateBleStatus(false, -1, "未检测到信标");
            } else {
                updateBleStatus(false, distance, null);
            }
        }
        updateButtonVisibility();
    }

    // ========== 有效期（进入范围后30分钟内可操作） ==========

    private long rangeEnteredAt = 0;

    /**
     * rangeEnteredAt 0 means no window; e.g. entered 29 min 59 s ago is still valid, exactly 30
     * min ago is not.
     */
    private boolean isWithinGracePeriod() {
        return rangeEnteredAt > 0
                && (System.currentTimeMillis() - rangeEnteredAt) < RANGE_GRACE_PERIOD;
    }

    /**
     * Checks once a minute; on expiry it resets rangeEnteredAt so a later entry can start a new
     * window, otherwise it repaints the remaining minutes and schedules itself again.
     */
    private void startGraceCountdown() {
        cancelGraceCountdown();
        graceCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isWithinGracePeriod()) {
                    rangeEnteredAt = 0;
                    updateBleStatus(false, currentDistance, null);
                    updateButtonVisibility();
                } else {
                    updateBleStatus(inRange, currentDistance, null);
                    // Re-posts the same Runnable, so the one kept in graceCountdownRunnable stays
                    // removable by cancelGraceCountdown.
                    handler.postDelayed(this, 60 * 1000);
                }
            }
        };
        // 首次判定完成后每1分钟刷新一次
        handler.postDelayed(graceCountdownRunnable, 60 * 1000);
    }

    /**
     * Called before each new countdown so only one tick chain runs on the handler.
     */
    private void cancelGraceCountdown() {
        if (graceCountdownRunnable != null) {
            handler.removeCallbacks(graceCountdownRunnable);
            graceCountdownRunnable = null;
        }
    }

    // ========== 蓝牙连接状态 ==========

    private View viewBleDot;

    /**
     * The inRange parameter shadows the field; the branch order is in range, then inside the
     * window, then out of range, with green for the first two and red for the last.
     */
    private void updateBleStatus(boolean inRange, double distance, String label) {
        if (tvBleStatus == null || viewBleDot == null) return;

        boolean grace = isWithinGracePeriod();
        if (inRange) {
            // The "无需信标" label falls through to the no-beacon text, while a beacon address label
            // is shown beside the distance.
            if (label != null && !label.isEmpty() && !label.equals("无需信标")) {
                tvBleStatus.setText(String.format(Locale.getDefault(),
                        "BLE: 距离 %.1fm ● %s", distance, label));
            } else if (distance >= 0) {
                tvBleStatus.setText(String.format(Locale.getDefault(),
                        "BLE: 距离 %.1fm ● 已在范围内", distance));
            } else {
                tvBleStatus.setText("BLE: 无需信标");
            }
            tvBleStatus.setTextColor(Color.parseColor("#4CAF50"));
            viewBleDot.setBackgroundResource(R.drawable.bg_ble_dot_green);
        } else if (grace) {
            // Minutes left are floored and then shown plus one, e.g. 12.5 min elapsed leaves 17.5,
            // floored to 17 and shown as 18; with 0.4 min left it shows 1.
            int remaining = (int) ((RANGE_GRACE_PERIOD - (System.currentTimeMillis() - rangeEnteredAt)) / 60000);
            tvBleStatus.setText(String.format(Locale.getDefault(),
                    "BLE: 有效期内剩余 %d分", remaining + 1));
            tvBleStatus.setTextColor(Color.parseColor("#4CAF50"));
            viewBleDot.setBackgroundResource(R.drawable.bg_ble_dot_green);
        } else {
            if (label != null && !label.isEmpty()) {
                tvBleStatus.setText("BLE: " + label);
            } else if (distance >= 0) {
                tvBleStatus.setText(String.format(Locale.getDefault(),
                        "BLE: 距离 %.1fm ● 超出范围", distance));
            } else {
                tvBleStatus.setText("BLE: 未检测到信标");
            }
            tvBleStatus.setTextColor(Color.parseColor("#F44336"));
            viewBleDot.setBackgroundResource(R.drawable.bg_ble_dot_red);
        }
    }

    private void updateButtonVisibility() {
        if (btnPhoto == null || btnUpload == null) return;
        // The buttons are usable when no beacon is needed, a beacon is within range, or the window
        // is still open.
        boolean canOperate = selectedLydmList.isEmpty() || inRange || isWithinGracePeriod();
        // View.INVISIBLE 保持布局位置不变，完全不可见
        int vis = canOperate ? View.VISIBLE : View.INVISIBLE;
        btnPhoto.setVisibility(vis);
        btnUpload.setVisibility(vis);
    }

    // ========== 相机拍照 ==========

    private void requestCameraPermission() {
        // This startup request leaves photoRequested false, so granting it does not open the
        // camera by itself.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_PERMISSION_CAMERA);
        }
    }

    private void checkCameraPermissionAndTakePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Marks the request as coming from the photo button so onRequestPermissionsResult
            // knows to open the camera after a grant.
            photoRequested = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_PERMISSION_CAMERA);
            return;
        }
        takePhoto();
    }

    /**
     * Creates a temp file, exposes it through FileProvider and asks a camera app to write the
     * full-size photo into it.
     */
    private void takePhoto() {
        // 创建临时文件
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            Log.e(TAG, "创建图片文件失败", e);
            ToastUtil.showShort(this, "拍照失败", 24);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The write grant lets the camera app write into the content URI this app owns.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            Uri photoUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            // On failure the empty temp file is deleted so uploadPhoto does not find a file with
            // no photo in it.
            Log.e(TAG, "启动相机失败", e);
            ToastUtil.showShort(this, "未找到相机应用", 24);
            if (photoFile != null && photoFile.exists()) {
                photoFile.delete();
            }
            photoFile = null;
        }
    }

    /**
     * Names files with a TL_ prefix and a timestamp; createTempFile appends random digits, so two
     * photos in the same second still get separate files.
     */
    private File createImageFile() throws IOException {
        // 使用应用外部文件目录存放临时照片
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        String imageFileName = "TL_" + timeStamp;
        // If the external files directory is unavailable storageDir is null and createTempFile
        // falls back to the default temporary directory.
        File storageDir = getExternalFilesDir("tl_photos");
        if (storageDir != null && !storageDir.exists()) {
            storageDir.mkdirs();
        }
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new photo replaces photoFile even if an earlier one was never uploaded.
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK && photoFile != null && photoFile.exists()) {
                // 加载照片
                capturedBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                if (capturedBitmap != null) {
                    // 压缩显示（避免大图占用内存）
                    int maxSize = 800;
                    // Only width is checked; e.g. 4000x3000 becomes 800x600 and 3000x4000 becomes
                    // 800x1066, while a 600 px wide image is kept as is.
                    if (capturedBitmap.getWidth() > maxSize) {
                        int scaledHeight = (int) ((double) capturedBitmap.getHeight()
                                / capturedBitmap.getWidth() * maxSize);
                        Bitmap scaled = Bitmap.createScaledBitmap(capturedBitmap,
                                maxSize, scaledHeight, true);
                        // The full-size bitmap is recycled once the scaled copy exists, to free
                        // its memory.
                        capturedBitmap.recycle();
                        capturedBitmap = scaled;
                        // 覆盖保存压缩后的
                        try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                            // The scaled JPEG overwrites the file at quality 90 so the upload
                            // reads the smaller image; if saving fails the file keeps the
                            // full-size photo.
                            capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        } catch (IOException e) {
                            Log.e(TAG, "保存缩放图片失败", e);
                        }
                    }

                    // The preview replaces the hint text until a successful upload restores it.
                    ivPhotoPreview.setImageBitmap(capturedBitmap);
                    tvPhotoHint.setVisibility(View.GONE);
                }
            } else {
                // 取消拍照，删除临时文件
                if (photoFile != null && photoFile.exists()) {
                    // A cancelled or failed capture removes the temp file and clears photoFile, so
                    // the upload asks for a photo again.
                    photoFile.delete();
                }
                photoFile = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            // The flag is read and cleared before the result is checked, so a denial does not
            // leave it set for the next request.
            boolean fromPhotoButton = photoRequested;
            photoRequested = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only a grant requested from the photo button starts the camera.
                if (fromPhotoButton) {
                    takePhoto();
                }
            } else {
                // Shown on any denial, including the request made at startup.
                ToastUtil.showShort(this, "需要相机权限才能拍照", 24);
            }
        }
    }

    // ========== 上传图片 ==========

    private void uploadPhoto() {
        // Needs an existing photo file and a selected channel; each missing precondition stops
        // with a toast before any work.
        if (photoFile == null || !photoFile.exists()) {
            ToastUtil.showShort(this, "请先拍照", 24);
            return;
        }

        if (selectedNsid.isEmpty()) {
            ToastUtil.showShort(this, "请选择通道", 24);
            return;
        }

        // 压缩并转为Base64
        String base64Image = fileToBase64(photoFile);
        // A file that no longer decodes as an image stops the upload before any network call.
        if (base64Image == null) {
            ToastUtil.showShort(this, "图片读取失败", 24);
            return;
        }

        // Disabled until a callback fires, so repeated taps cannot send the same photo twice.
        btnUpload.setEnabled(false);
        btnUpload.setText("上传中...");

        String baseUrl = TmrApiService.getBaseUrl();
        String url = baseUrl + "/tmr.ashx";
        Map<String, String> params = new HashMap<>();
        params.put("action", "tlup");
        String keym = currentUser.getKey();
        // A null key is sent as an empty value rather than omitted.
        params.put("keym", keym != null ? currentUser.getKey() : "");
        params.put("nsid", selectedNsid);
        params.put("tlch", currentUser.getVehicleNo() != null ? currentUser.getVehicleNo() : "");
        params.put("tlbz", etRemark.getText() != null ? etRemark.getText().toString().trim() : "");

        // 后台采集的传感器记录（30分钟内）
        // 优先使用匹配到的信标地址（matchedLydm），回退到广播中距离最近的地址（currentBleAddr）
        String bleAddr = !matchedLydm.isEmpty() ? matchedLydm : currentBleAddr;
        // Humidity and temperature stay empty unless a stored sensor record is found for the
        // address.
        String httpWd = "";
        String httpSd = "";
        if (!bleAddr.isEmpty()) {
            try {
                BleRecordDao dao = new BleRecordDao(this);
                // Takes the newest stored record for the address from the last 30 minutes (30 * 60
                // * 1000 ms).
                BleRecord sensor = dao.getLatestByAddress(bleAddr, 30 * 60 * 1000L);
                if (sensor != null) {
                    // A stored value of "0" is sent as empty, the same as no reading.
                    if (sensor.lywd != null && !"0".equals(sensor.lywd)) httpWd = sensor.lywd;
                    if (sensor.lysd != null && !"0".equals(sensor.lysd)) httpSd = sensor.lysd;
                }
            } catch (Exception e) {
                Log.e(TAG, "获取传感器记录失败", e);
            }
        }
        params.put("nswd", httpWd);
        params.put("nssd", httpSd);
        // The address used for the sensor lookup is also sent, and it is empty when no beacon was
        // seen.
        params.put("lydm", bleAddr);

        // 优先使用GPS服务保持的最新坐标，回退到即时获取
        String jd = "", wd = "";
        // The fix kept by GpsBackgroundService is used first, formatted to six decimals; otherwise
        // GpsUtil is asked on the spot.
        if (GpsBackgroundService.hasValidFix()) {
            jd = String.format("%.6f", GpsBackgroundService.getLastLatitude());
            wd = String.format("%.6f", GpsBackgroundService.getLastLongitude());
        } else {
            String locStr = GpsUtil.getLocationString(this);
            if (locStr != null && !locStr.isEmpty()) {
                // The fallback string must split into exactly two comma-separated parts; any other
                // shape leaves both coordinates empty.
                String[] parts = locStr.split(",");
                if (parts.length == 2) {
                    jd = parts[0];
                    wd = parts[1];
                }
            }
        }
        params.put("dwjd", jd);
        params.put("dwwd", wd);
        params.put("imei", currentUser.geImei());
        // The Base64 photo goes in the same form body as the other fields.
        params.put("tlxp", base64Image);

        // The path is captured now because photoFile may point to a newer photo by the time the
        // callback runs.
        final String photoPath = photoFile.getAbsolutePath();

        HttpUtil.getInstance().postFormAsync(url, params, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // Any onSuccess callback resets the form: the button is restored, the preview
                // cleared, the uploaded file deleted and the remark emptied.
                handler.post(() -> {
                    btnUpload.setEnabled(true);
                    btnUpload.setText("上传");
                    ToastUtil.showShort(TuiLiaoActivity.this, "上传成功", 24);
                    // 清理临时文件
                    ivPhotoPreview.setImageBitmap(null);
                    tvPhotoHint.setVisibility(View.VISIBLE);
                    deletePhotoFile(photoPath);
                    photoFile = null;
                    capturedBitmap = null;
                    etRemark.setText("");
                });
            }

            @Override
            public void onError(String error) {
                // On error the photo and remark are kept, so the user can retry without taking a
                // new photo.
                handler.post(() -> {
                    btnUpload.setEnabled(true);
                    btnUpload.setText("上传");
                    ToastUtil.showShort(TuiLiaoActivity.this, "上传失败: " + error, 24);
                });
            }
        });
    }

    /**
     * Decodes the file, re-encodes it as JPEG at quality 80 and returns Base64 without line breaks
     * so it fits in one form value; the text is about 4/3 of the byte size, e.g. 150000 bytes
     * gives 200000 characters. Returns null on decode failure or any exception.
     */
    private String fileToBase64(File file) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            bitmap.recycle();
            byte[] bytes = baos.toByteArray();
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "图片转Base64失败", e);
            return null;
        }
    }

    private void deletePhotoFile(String path) {
        // A null path or an already missing file is ignored.
        if (path == null) return;
        try {
            File f = new File(path);
            if (f.exists()) f.delete();
        } catch (Exception e) {
            Log.e(TAG, "删除照片失败", e);
        }
    }

    // ========== 退出应用 ==========

    private void exitApp() {
        // Starts the FTP upload service before finishing every activity in the task.
        FtpUploadService.start(this);
        finishAffinity();
    }

    @Override
    public void onBackPressed() {
        // Back asks for the same exit confirmation as the close icon instead of just closing this
        // screen.
        new AlertDialog.Builder(this)
                .setTitle("退出提示")
                .setMessage("确定要退出系统吗？")
                .setPositiveButton("确定", (dialog, which) -> exitApp())
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BLE broadcasts are received only while the screen is in the foreground, and the GPS
        // service is told this mode is active for the same span.
        registerBleReceiver();
        sendTuiLiaoMode(true);
    }

    @Override
    protected void onPause() {
        // Mirrors onResume in reverse order: the mode is switched off, then the receiver removed.
        sendTuiLiaoMode(false);
        unregisterBleReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the grace countdown so no tick runs after the activity is gone; the repeated mode
        // and receiver calls are harmless because the receiver was already cleared in onPause.
        cancelGraceCountdown();
        sendTuiLiaoMode(false);
        unregisterBleReceiver();
        super.onDestroy();
    }

    /**
     * 通知GpsBackgroundService切换退料模式。
     */
    private void sendTuiLiaoMode(boolean active) {
        // Sent as a startService intent with a custom action and a "tuiliao_active" flag, which
        // GpsBackgroundService reads.
        Intent intent = new Intent(this, GpsBackgroundService.class);
        intent.setAction("com.taldazo.tmr.app.action.SET_TUI_LIAO");
        intent.putExtra("tuiliao_active", active);
        startService(intent);
    }

    // ========== 工具方法 ==========

    private String getStringVal(JsonObject json, String key) {
        // Returns "" for a null object, a missing key or a JSON null; a nested object or array
        // makes getAsString throw, which the callers' try blocks catch.
        return json != null && json.has(key) && !json.get(key).isJsonNull()
                ? json.get(key).getAsString() : "";
    }
}
