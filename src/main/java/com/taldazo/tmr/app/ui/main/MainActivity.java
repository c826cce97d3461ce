/*
 * Main screen after login: it reads the User from the intent and routes by vehicle type. Mixing
 * and feeding vehicles get their fragment in one container, a title and LED push settings. TuiLiao
 * users go on to TuiLiaoActivity, and missing users or unknown types go back to LoginActivity.
 * onDestroy sends the LED screen-off command, stops the Bluetooth service except for TuiLiao
 * users, and releases the LED manager.
 */
package com.taldazo.tmr.app.ui.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.TmrApplication;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.base.BaseActivity;
import com.taldazo.tmr.app.core.ble.BleBackgroundService;
import com.taldazo.tmr.app.core.ble.GpsBackgroundService;
import com.taldazo.tmr.app.core.led.LedPushManager;
import com.taldazo.tmr.app.data.model.User;
import com.taldazo.tmr.app.ui.feeding.FeedingFragment;
import com.taldazo.tmr.app.ui.login.LoginActivity;
import com.taldazo.tmr.app.ui.processing.ProcessingFragment;
import com.taldazo.tmr.app.ui.tuiliao.TuiLiaoActivity;

public class MainActivity extends BaseActivity{

    private User currentUser;
    private ProcessingFragment processingFragment;
    private FeedingFragment feedingFragment;

    private Fragment currentFragment;
    private Handler handler = new Handler(Looper.getMainLooper());

    private LedPushManager ledPushManager;
    private String ledUrl;
    private int ledPort = 5005;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 获取用户信息
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("user")) {
            currentUser = (User) intent.getSerializableExtra("user");
        }

        if (currentUser == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            // Returning after finish keeps the rest of onCreate, including LED setup and service
            // start, from running without a routed user.
            return;
        }

        // 手机固定竖屏
        if (!isTablet()) {
            // Devices whose screen size class is below large are locked to portrait; large and
            // xlarge screens can rotate.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 根据车辆类型显示不同的界面
        if (currentUser.isMixingVehicle()) {
            // 拌料车 - 显示日粮加工界面
            showProcessingFragment();
        } else if (currentUser.isFeedingVehicle()) {
            // 饲喂车 - 显示日粮饲喂界面
            showFeedingFragment();
        } else if (currentUser.isTuiLiaoVehicle()) {
            // 推料车 - 跳转到推料管理界面
            Intent tuiliaoIntent = new Intent(this, TuiLiaoActivity.class);
            // The same user object is forwarded, so TuiLiaoActivity gets this login, and finish
            // removes this activity from the back stack.
            tuiliaoIntent.putExtra("user", currentUser);
            startActivity(tuiliaoIntent);
            finish();
            return;
        } else {
            // 未知车辆类型
            Toast.makeText(this, "未知车辆类型，请重新登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // 初始化UI
        initViews();

        // 管理员登录不连接车辆蓝牙，也不启动后台服务
        if (currentUser != null && !TmrApplication.isAdminLogin) {
            // Only mixing and feeding vehicles reach this point, so the services start for feeding
            // vehicles on non-admin logins.
            if (!currentUser.isMixingVehicle()) {
                BleBackgroundService.start(this);
                GpsBackgroundService.start(this);
            }
        }
    }

    private void initViews() {
        // LED推送配置
        ledUrl = currentUser.getLedAddress();
        ledPort = currentUser.getLedPort();
        ledPushManager = LedPushManager.getInstance();
        ledPushManager.setLedConfig(this, ledUrl, ledPort);
    }

    private void showProcessingFragment() {

        // The fragment instance is created once and reused; replace swaps out whatever sits in
        // fragment_container.
        if (processingFragment == null) {
            processingFragment = new ProcessingFragment();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, processingFragment);

        transaction.commit();
        currentFragment = processingFragment;

        // 设置标题
        setTitle("日粮加工 - " + currentUser.getVehicleName());
    }

    private void showFeedingFragment() {
        if (feedingFragment == null) {
            feedingFragment = new FeedingFragment();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, feedingFragment);
        transaction.commit();
        currentFragment = feedingFragment;

        // 设置标题
        setTitle("日粮饲喂 - " + currentUser.getVehicleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_logout) {
            // 退出登录时断开蓝牙连接
            TmrApplication.stopBleService(this);
            // 清除用户缓存数据，避免已登录用户绕过登录页
            TmrApiService.getInstance().setCurrentUser(null);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            // Returning true marks logout as handled; other items go to the default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public User getCurrentUser() {
        return currentUser;
    }

    private boolean isTablet() {
        // Masks the screen size class out of screenLayout and compares it with the large class, so
        // large and xlarge count as tablets.
        return (getResources().getConfiguration().screenLayout &
                android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >=
                android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void Ledopen()
    {
    }

    private void Ledclose()
    {
        // Guarded because onCreate can finish before initViews runs, which leaves ledPushManager
        // null.
        if (ledPushManager != null) {
            // 发送熄屏指令
            ledPushManager.sendLedPushPrioritySync("EQ001S0@", 2000);
        }
    }
    @Override
    protected void onDestroy() {
        Ledclose();
        // The Bluetooth service is left running only when this activity closed for a TuiLiao user,
        // who is handed on to TuiLiaoActivity; a null user or any other type stops it.
        if (currentUser == null || !currentUser.isTuiLiaoVehicle()) {
            TmrApplication.stopBleService(this);
        }
        if (ledPushManager != null) {
            // Release comes after Ledclose, so the screen-off command is sent while the manager is
            // still available.
            ledPushManager.release();
        }
        super.onDestroy();
    }
}
