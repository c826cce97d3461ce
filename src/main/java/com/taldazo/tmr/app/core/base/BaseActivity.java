package com.taldazo.tmr.app.core.base;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.taldazo.tmr.app.CrashHandler;

/**
 * Activity 基类
 * 统一异常捕获和日志记录
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // If the base onCreate throws, the exception goes to the crash handler directly and
            // the activity finishes instead of crashing.
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            Log.e(TAG, "onCreate error: " + getClass().getSimpleName(), e);
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
            finish();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        try {
            // Unlike onCreate and onResume, a failure here is logged and rethrown after finishing,
            // so the calling onCreate stops here. It is not passed to the crash handler.
            super.setContentView(layoutResID);
        } catch (Exception e) {
            Log.e(TAG, "setContentView error: " + getClass().getSimpleName(), e);
            finish();
            throw e;
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            Log.e(TAG, "onResume error: " + getClass().getSimpleName(), e);
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
            finish();
        }
    }
}
