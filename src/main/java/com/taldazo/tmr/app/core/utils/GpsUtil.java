package com.taldazo.tmr.app.core.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * 定位工具类：坐标统一为 GCJ-02（与 GpsBackgroundService 一致）。
 */
@SuppressLint("MissingPermission")
public class GpsUtil {

    private static final String TAG = "GpsUtil";

    public interface LocationCallback {
        void onLocationChanged(double lat, double lon, float accuracy);
        void onLocationFailed(String error);
    }

    /** 当前监听（同一时间只保留一个） */
    private static LocationListener listener;

    /**
     * 请求持续定位，回调在主线程。再次调用会替换上一个监听。
     */
    public static void requestLocationUpdates(Context context, long intervalMs, LocationCallback callback) {
        removeLocationUpdates(context);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            callback.onLocationFailed("请授予定位权限");
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean net = lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps && !net) {
            callback.onLocationFailed("请开启GPS定位");
            return;
        }
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                double[] gcj = GpsCoordinateConverter.wgs84ToGcj02(location.getLatitude(), location.getLongitude());
                callback.onLocationChanged(gcj[0], gcj[1], location.getAccuracy());
            }

            @Override
            public void onStatusChanged(String p, int s, Bundle e) {}

            @Override
            public void onProviderEnabled(@NonNull String p) {}

            @Override
            public void onProviderDisabled(@NonNull String p) {}
        };
        try {
            if (gps) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0, listener, Looper.getMainLooper());
            if (net) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMs, 0, listener, Looper.getMainLooper());
        } catch (Exception e) {
            Log.e(TAG, "requestLocationUpdates error", e);
            callback.onLocationFailed("定位失败: " + e.getMessage());
        }
    }

    public static void removeLocationUpdates(Context context) {
        if (listener == null) return;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) lm.removeUpdates(listener);
        listener = null;
    }

    /**
     * @return "纬度,经度"（GCJ-02，6 位小数），无定位时返回 null
     */
    public static String getLocationString(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc == null) return null;
        double[] gcj = GpsCoordinateConverter.wgs84ToGcj02(loc.getLatitude(), loc.getLongitude());
        return format(gcj[0], gcj[1]);
    }

    private static String format(double lat, double lon) {
        // Locale.US 保证小数点为 '.'，逗号只作分隔
        return String.format(Locale.US, "%.6f,%.6f", lat, lon);
    }
}
