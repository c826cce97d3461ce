/*
 * Full-screen admin home screen for a user passed in as the "user" Intent extra, made of a drawer
 * menu, business capability tiles and a grid of today's order statistics. onCreate finishes at
 * once when no user arrives; otherwise it finds the views, applies a saved server URL, fills the
 * drawer header and menus, and starts the menu and statistics requests. Request callbacks go
 * through runOnUiThread before touching views. On failure the dynamic menu area is hidden and the
 * stats grid falls back to zero values. The base URL saved under "server_url" is shared with the
 * settings dialog, and getKeym supplies the key sent with the menu request.
 */
package com.taldazo.tmr.app.ui.admin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.TmrApplication;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.base.BaseActivity;
import com.taldazo.tmr.app.core.http.HttpUtil;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.data.model.User;
import com.taldazo.tmr.app.ui.beacon.BeaconMapActivity;
import com.taldazo.tmr.app.ui.login.BleDeviceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdminActivity extends BaseActivity {

    private static final String TAG = "AdminActivity";

    /**
     * Preferences file holding both the "server_url" written by the settings dialog and the
     * fallback key read by getKeym.
     */
    private static final String PREF_NAME = "login_pref";
    private static final String KEY_KEYM = "keym";

    // 固定菜单项
    private static final String[][] FIXED_MENUS = {
            {"\u2699", "设置"},     // gear
            {"\u25A1", "设备"},     // square (手机/设备)
            {"\u21E7", "升级"},     // arrow-up
            {"\u23FB", "退出"},     // power-off
    };

    // 业务能力名称到图标的映射
    private static final Map<String, String> CAP_ICONS = new LinkedHashMap<>();
    static {
        // Insertion order of this LinkedHashMap sets the tile order, and the keys double as the
        // match strings in the tile click handler, so a key renamed here without changing
        // loadBizCapabilities gives a tile that does nothing.
        CAP_ICONS.put("日粮料单",   "\uF0CA");
        CAP_ICONS.put("信标",      "\uF3C5");
    }

    private DrawerLayout drawerLayout;
    private TextView tvAvatar;
    private GridView gvStats;
    private ViewGroup layoutDynamicMenu;
    private ViewGroup layoutFixedMenu;
    private User currentUser;
    private Typeface faTypeface;
    private final Gson gson = new Gson();
    /**
     * Time of the last back press that showed the exit hint; starting at 0 means the first press
     * always only shows the hint.
     */
    private long backPressedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title request has to come before super.onCreate and setContentView, because
        // window features are fixed once content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_admin);

        // A missing extra ends the screen here, because the header, the menu request and getKeym
        // all read currentUser.
        currentUser = (User) getIntent().getSerializableExtra("user");
        if (currentUser == null) {
            finish();
            return;
        }

        // Order matters: views must be found before anything fills them, and loadSettings must set
        // the base URL before loadDynamicMenus reads it.
        initViews();
        loadSettings();
        setupDrawerHeader();
        loadDynamicMenus();
        loadFixedMenus();
        loadStats();
        loadBizCapabilities();
    }

    // ==================== initViews ====================

    private void initViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        gvStats = findViewById(R.id.gv_stats);
        layoutDynamicMenu = findViewById(R.id.layout_dynamic_menu);
        layoutFixedMenu = findViewById(R.id.layout_fixed_menu);
        tvAvatar = findViewById(R.id.tv_avatar);
        tvAvatar.setTextColor(0xFF1976D2);

        // 左上角图标按钮打开 Drawer
        TextView btnMenuToggle = findViewById(R.id.btn_menu_toggle);
        btnMenuToggle.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        // 右上角退出按钮
        findViewById(R.id.btn_close).setOnClickListener(v -> showExitConfirmDialog());

        // If the font asset cannot be loaded, faTypeface stays null and the capability tiles keep
        // the default typeface.
        try {
            faTypeface = Typeface.createFromAsset(getAssets(), "fonts/fa-solid-900.ttf");
        } catch (Exception e) {
            faTypeface = null;
        }
    }

    private void showExitConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定退出?")
                .setPositiveButton("确定", (dialog, which) -> {
                    // Stops the BLE service before finishing; the double back press in
                    // onBackPressed does the same.
                    TmrApplication.stopBleService(this);
                    finish();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void loadSettings() {
        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String savedUrl = sp.getString("server_url", "");
        // An empty stored value leaves whatever base URL TmrApiService already holds.
        if (!savedUrl.isEmpty()) {
            TmrApiService.setBaseUrl(savedUrl);
        }
    }

    private void setupDrawerHeader() {
        String name = currentUser.getUserName();
        // Takes the first character of the name for the avatar; a null or empty name shows "U"
        // instead.
        String avatarChar = (name != null && name.length() > 0) ? name.substring(0, 1) : "U";
        tvAvatar.setText(avatarChar);
        TextView tvName = findViewById(R.id.tv_drawer_user_name);
        // A null name leaves this label empty while the avatar shows "U".
        tvName.setText(name);
    }

    // ==================== 动态菜单（从 API 加载） ====================

    private void loadDynamicMenus() {
        String baseUrl = TmrApiService.getBaseUrl();
        String url = baseUrl + "/tmr.ashx";

        Map<String, String> params = new HashMap<>();
        // The action code and the parameter names are what the server is asked with; the key comes
        // from the user or, failing that, from preferences via getKeym.
        params.put("action", "yhcd");
        params.put("yhbh", currentUser.getUserNo());
        params.put("keym", getKeym());

        HttpUtil.getInstance().getAsync(url, params, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JsonObject root = gson.fromJson(result, JsonObject.class);
                    // Only an errcode of exactly 1 with a data array counts as success. Any other
                    // code, a missing field, malformed JSON or a null root from empty input throws
                    // or falls through, and each case ends in hiding the menu area.
                    if (root.has("errcode") && root.get("errcode").getAsInt() == 1) {
                        JsonArray dataArr = root.getAsJsonArray("data");
                        if (dataArr != null) {
                            // runOnUiThread keeps view changes on the UI thread whatever thread
                            // the callback arrives on, and the return skips the hide step below.
                            runOnUiThread(() -> inflateDynamicMenus(dataArr));
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // API 失败时隐藏动态菜单区域
                runOnUiThread(() -> layoutDynamicMenu.setVisibility(View.GONE));
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> layoutDynamicMenu.setVisibility(View.GONE));
            }
        });
    }

    private void inflateDynamicMenus(JsonArray menus) {
        // Clears earlier entries so a repeated load replaces the menu instead of adding to it.
        layoutDynamicMenu.removeAllViews();

        for (int i = 0; i < menus.size(); i++) {
            JsonObject menu = menus.get(i).getAsJsonObject();
            String title = getJsonString(menu, "title");
            String icon = getJsonString(menu, "icon");
            String menuUrl = getJsonString(menu, "url");

            View itemView = getLayoutInflater().inflate(
                    R.layout.admin_menu_item, layoutDynamicMenu, false);

            TextView tvIcon = itemView.findViewById(R.id.tv_menu_icon);
            TextView tvTitle = itemView.findViewById(R.id.tv_menu_title);

            // 设置图标
            if (icon != null && !icon.isEmpty()) {
                tvIcon.setText(icon);
            } else {
                tvIcon.setText("\u25CF"); // 默认圆点
            }

            tvTitle.setText(title);
            // A blank url only closes the drawer. Otherwise the link goes to whatever app handles
            // ACTION_VIEW, and a failure such as having no handler shows a toast instead.
            itemView.setOnClickListener(v -> {
                if (menuUrl != null && !menuUrl.isEmpty()) {
                    try {
                        Uri uri = Uri.parse(menuUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show();
                    }
                }
                drawerLayout.closeDrawer(GravityCompat.START);
            });

            layoutDynamicMenu.addView(itemView);

            // 添加分隔线（最后一条不加）
            if (i < menus.size() - 1) {
                // Dividers go only between entries, so n menus get n-1 dividers; for example, 3
                // menus give 2 dividers.
                View divider = new View(this);
                int dp1 = 1;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp1);
                int dp16 = (int) (16 * getResources().getDisplayMetrics().density);
                divider.setLayoutParams(lp);
                divider.setBackgroundResource(R.color.divider);
                divider.setPaddingRelative(dp16, 0, 0, 0);
                layoutDynamicMenu.addView(divider);
            }
        }
    }

    // ==================== 固定菜单 ====================

    private void loadFixedMenus() {
        layoutFixedMenu.removeAllViews();

        // Builds one row per FIXED_MENUS entry in array order, with a divider after every row
        // except the last.
        for (int i = 0; i < FIXED_MENUS.length; i++) {
            String icon = FIXED_MENUS[i][0];
            String title = FIXED_MENUS[i][1];

            View itemView = getLayoutInflater().inflate(
                    R.layout.admin_menu_item, layoutFixedMenu, false);

            TextView tvIcon = itemView.findViewById(R.id.tv_menu_icon);
            TextView tvTitle = itemView.findViewById(R.id.tv_menu_title);

            tvIcon.setText(icon);
            tvTitle.setText(title);

            // The title string itself is the click key, so it must match a case in
            // handleFixedMenuClick.
            itemView.setOnClickListener(v -> handleFixedMenuClick(title));

            layoutFixedMenu.addView(itemView);

            if (i < FIXED_MENUS.length - 1) {
                View divider = new View(this);
                int dp1 = 1;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp1);
                int dp16 = (int) (16 * getResources().getDisplayMetrics().density);
                divider.setLayoutParams(lp);
                divider.setBackgroundResource(R.color.divider);
                divider.setPaddingRelative(dp16, 0, 0, 0);
                layoutFixedMenu.addView(divider);
            }
        }
    }

    private void handleFixedMenuClick(String title) {
        // The drawer closes for every title, even one that matches no case, which then does
        // nothing more.
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (title) {
            case "设置":
                showSettingsDialog();
                break;
            case "设备":
                startActivity(new Intent(this, BleDeviceActivity.class));
                break;
            case "升级":
                showUpgradeDialog();
                break;
            case "退出":
                showExitConfirmDialog();
                break;
        }
    }

    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("设置API地址");
        // Prefilled with the current base URL and set to select all on focus, so typing replaces
        // it outright.
        final EditText input = new EditText(this);
        input.setText(TmrApiService.getBaseUrl());
        input.setSelectAllOnFocus(true);
        builder.setView(input);
        builder.setPositiveButton("保存", (dialog, which) -> {
            // The input is trimmed. A blank entry is ignored and the current URL is kept. The
            // value is saved under "server_url", which loadSettings reads on the next start.
            String url = input.getText().toString().trim();
            if (!url.isEmpty()) {
                TmrApiService.setBaseUrl(url);
                getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                        .edit().putString("server_url", url).apply();
                Toast.makeText(this, "API地址已更新", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void showUpgradeDialog() {
        new AlertDialog.Builder(this)
                .setTitle("升级")
                .setMessage("是否升级?")
                .setPositiveButton("确定", (dialog, which) -> {
                    Toast.makeText(this, "升级程序已启动", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ==================== 业务能力 ====================

    private void loadBizCapabilities() {
        LinearLayout container = findViewById(R.id.layout_capabilities);
        // Clears the container so the tiles are rebuilt from CAP_ICONS alone.
        container.removeAllViews();

        for (Map.Entry<String, String> entry : CAP_ICONS.entrySet()) {
            String name = entry.getKey();
            String icon = entry.getValue();

            View itemView = getLayoutInflater().inflate(
                    R.layout.capability_item, container, false);

            TextView tvIcon = itemView.findViewById(R.id.tv_cap_icon);
            TextView tvName = itemView.findViewById(R.id.tv_cap_name);

            if (faTypeface != null) {
                tvIcon.setTypeface(faTypeface);
            }

            tvIcon.setText(icon);
            tvName.setText(name);

            // The colour comes from the name's String hash, which Java defines exactly, so each
            // name keeps the same colour on every run and device.
            int color = generateColor(name);
            tvIcon.setTextColor(Color.WHITE);

            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dp2px(8f));
            bg.setColor(color);
            tvIcon.setBackground(bg);

            itemView.setOnClickListener(v -> {
                if ("日粮料单".equals(name)) {
                    Intent intent = new Intent(this, WorkOrderActivity.class);
                    intent.putExtra("user", currentUser);
                    startActivity(intent);
                } else if ("信标".equals(name)) {
                    Intent intent = new Intent(this, BeaconMapActivity.class);
                    startActivity(intent);
                }
            });

            container.addView(itemView);
        }
    }

    private int generateColor(String name) {
        // Maps the hash to an HSV colour: hue 0 to 359, saturation 0.55 to 0.65, value 0.45 or
        // 0.50. For a hash of 725, hue is 725 % 360 = 5, saturation is 0.55 + (725 % 3 = 2) * 0.05
        // = 0.65, and value is 0.45 + (725 % 2 = 1) * 0.05 = 0.50.
        int hash = Math.abs(name.hashCode());
        float hue = (float) (hash % 360);
        float saturation = 0.55f + (hash % 3) * 0.05f;
        float lightness = 0.45f + (hash % 2) * 0.05f;
        return Color.HSVToColor(new float[]{hue, saturation, lightness});
    }

    private float dp2px(float dp) {
        // Converts dp to pixels by screen density; for example, 8 dp at density 2.0 gives 16 px
        // for the tile corner radius.
        return dp * getResources().getDisplayMetrics().density;
    }

    // ==================== 统计卡片 ====================

    private void loadStats() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Screen width in dp picks the column count: 1080 px at density 3.0 is 360 dp and gives 2
        // columns, while 800 px at density 1.0 is 800 dp and gives 4.
        int widthDp = (int) (dm.widthPixels / dm.density);
        int columns = widthDp >= 500 ? 4 : 2;
        gvStats.setNumColumns(columns);

        // Today's date string from DateUtil selects which orders are counted.
        String today = DateUtil.getTodayString();
        TmrApiService.getInstance().getWorkOrders(today,
                new TmrApiService.ApiWorkOrdersCallback<ArrayList<Map<String, Object>>>() {
                    @Override
                    public void onSuccess(ArrayList<Map<String, Object>> orders) {
                        // A null list is treated as no orders.
                        int count = orders != null ? orders.size() : 0;

                        int completed = 0;
                        double totalPlan = 0;
                        if (orders != null) {
                            for (Map<String, Object> order : orders) {
                                // String.valueOf turns a missing status into "null", which never
                                // equals the completed status, so such an order counts as not
                                // done.
                                String status = String.valueOf(order.get("rlzt"));
                                if ("下料完成".equals(status)) {
                                    completed++;
                                }
                                String jhsl = String.valueOf(order.get("jhsl"));
                                try {
                                    // A missing or unparsable amount is skipped and adds nothing
                                    // to the total.
                                    totalPlan += Double.parseDouble(jhsl);
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        // The percentage uses integer division and so truncates: 2 of 3 done gives
                        // 200 / 3 = 66%. The count check avoids dividing by zero when there are no
                        // orders.
                        String progress = count > 0 ? String.format("%d%%", completed * 100 / count) : "0%";
                        // The sum is divided by 1000 and shown with one decimal plus "t"; for
                        // example, a sum of 12345 shows as 12.3t.
                        String planDisplay = String.format("%.1ft", totalPlan / 1000);

                        // The lambda below may only capture effectively final locals, and
                        // completed changes inside the loop, so it needs these copies.
                        final int fCount = count;
                        final int fCompleted = completed;
                        final String fPlanDisplay = planDisplay;
                        final String fProgress = progress;

                        runOnUiThread(() -> {
                            // The order of adds sets the grid order: count, completed, planned
                            // total, progress.
                            ArrayList<StatItem> items = new ArrayList<>();
                            items.add(new StatItem(String.valueOf(fCount), "日粮数量"));
                            items.add(new StatItem(String.valueOf(fCompleted), "下料完成"));
                            items.add(new StatItem(fPlanDisplay, "计划总量"));
                            items.add(new StatItem(fProgress, "完成进度"));
                            gvStats.setAdapter(new StatsAdapter(items));
                        });
                    }

                    @Override
                    public void onError(String error) {
                        // On error the grid still shows the same four labels, each with a zero
                        // value, instead of staying empty.
                        runOnUiThread(() -> {
                            ArrayList<StatItem> items = new ArrayList<>();
                            items.add(new StatItem("0", "日粮数量"));
                            items.add(new StatItem("0", "下料完成"));
                            items.add(new StatItem("0.0t", "计划总量"));
                            items.add(new StatItem("0%", "完成进度"));
                            gvStats.setAdapter(new StatsAdapter(items));
                        });
                    }
                });
    }

    // ==================== 退出确认 ====================

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press, and nothing else happens.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        long now = System.currentTimeMillis();
        // A second press more than 2000 ms after the hint shows the hint again and restarts the
        // window, while one within 2000 ms exits. For example, presses 1.5 s apart exit, but
        // presses 2.5 s apart do not.
        if (now - backPressedTime > 2000) {
            backPressedTime = now;
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
        } else {
            TmrApplication.stopBleService(this);
            finish();
        }
    }

    // ==================== 数据模型 ====================

    private static class StatItem {
        /**
         * Display value and label for one stats card, both fixed at construction.
         */
        final String value;
        final String label;

        StatItem(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    /**
     * Feeds the stats grid from the list given at construction, inflating a card only when the
     * grid offers no view to reuse.
     */
    private class StatsAdapter extends BaseAdapter {
        private final ArrayList<StatItem> items;

        StatsAdapter(ArrayList<StatItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position serves as the id; the adapter has no way to change its list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled view is rebound below, so both texts must be set on every call, not only
            // after inflating.
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.stat_grid_item, parent, false);
            } else {
                view = convertView;
            }

            StatItem item = items.get(position);
            TextView tvValue = view.findViewById(R.id.tv_stat_value);
            TextView tvLabel = view.findViewById(R.id.tv_stat_label);
            tvValue.setText(item.value);
            tvLabel.setText(item.label);

            return view;
        }
    }

    // ==================== 工具方法 ====================

    private String getKeym() {
        // The user's own key wins when it is non-empty; otherwise the key saved under "keym" in
        // preferences is used, or "" if none was saved.
        if (currentUser != null && currentUser.getKey() != null
                && !currentUser.getKey().isEmpty()) {
            return currentUser.getKey();
        }
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_KEYM, "");
    }

    private String getJsonString(JsonObject obj, String key) {
        // A null object, an absent key or a JSON null yields "" rather than null. For icon and
        // url, that "" fails the non-empty checks at the call sites.
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return "";
        }
        // getAsString throws for an object value, so a menu field must hold a plain JSON value.
        return obj.get(key).getAsString();
    }
}
