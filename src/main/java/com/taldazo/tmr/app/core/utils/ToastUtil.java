package com.taldazo.tmr.app.core.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 自定义 Toast 工具类，使用圆角半透明深色背景。
 */
public class ToastUtil {

    // 跟踪活跃的 Toast，使用弱引用
    private static final CopyOnWriteArrayList<WeakReference<Toast>> activeToasts = new CopyOnWriteArrayList<>();

    /**
     * 显示短时间 Toast
     *
     * @param context Context 对象
     * @param text    要显示的文本
     */
    public static void showShort(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_SHORT, 16, Color.WHITE);
    }

    /**
     * 显示长时间 Toast
     *
     * @param context Context 对象
     * @param text    要显示的文本
     */
    public static void showLong(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_LONG, 16, Color.WHITE);
    }

    /**
     * 显示短时间 Toast，指定文字大小
     *
     * @param context   Context 对象
     * @param text      要显示的文本
     * @param textSize  文字大小（单位：sp）
     */
    public static void showShort(Context context, CharSequence text, float textSize) {
        show(context, text, Toast.LENGTH_SHORT, textSize, Color.WHITE);
    }

    /**
     * 显示长时间 Toast，指定文字大小
     *
     * @param context   Context 对象
     * @param text      要显示的文本
     * @param textSize  文字大小（单位：sp）
     */
    public static void showLong(Context context, CharSequence text, float textSize) {
        show(context, text, Toast.LENGTH_LONG, textSize, Color.WHITE);
    }

    /**
     * 显示短时间 Toast，指定文字大小和颜色
     *
     * @param context   Context 对象
     * @param text      要显示的文本
     * @param textSize  文字大小（单位：sp）
     * @param textColor 文字颜色
     */
    public static void showShort(Context context, CharSequence text, float textSize, int textColor) {
        show(context, text, Toast.LENGTH_SHORT, textSize, textColor);
    }

    /**
     * 显示长时间 Toast，指定文字大小和颜色
     *
     * @param context   Context 对象
     * @param text      要显示的文本
     * @param textSize  文字大小（单位：sp）
     * @param textColor 文字颜色
     */
    public static void showLong(Context context, CharSequence text, float textSize, int textColor) {
        show(context, text, Toast.LENGTH_LONG, textSize, textColor);
    }

    private static void show(Context context, CharSequence text, int duration, float textSize, int textColor) {
        // The views and the Toast are built on the application context, so they do not keep the
        // caller's Activity.
        Context appContext = context.getApplicationContext();

        // 1. 创建自定义布局
        LinearLayout layout = new LinearLayout(appContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so the padding does not scale with screen density.
        // setCornerRadius(24) is in pixels too.
        layout.setPadding(32, 16, 32, 16);

        // 2. 设置半透明深灰色圆角背景 (#DD333333)
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xDD333333);
        bg.setCornerRadius(24);
        layout.setBackground(bg);

        // 3. 创建文本视图，设置大小、颜色和行间距
        TextView textView = new TextView(appContext);
        textView.setText(text);
        // The single-argument setTextSize is interpreted in sp.
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.CENTER);
        textView.setLineSpacing(0, 1.2f); // 行间距为 1.2 倍
        layout.addView(textView);

        // 4. 构建 Toast
        Toast toast = new Toast(appContext);
        toast.setView(layout);
        toast.setDuration(duration);
        // 底部居中，距离底部有间距
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 120);

        // 5. 显示并加入追踪
        toast.show();
        track(toast);
    }

    private static void track(Toast toast) {
        // Collected references are pruned on every show, so the list does not grow by one entry
        // per toast forever.
        cleanup();
        activeToasts.add(new WeakReference<>(toast));
    }

    /**
     * 取消所有正在显示的Toast
     */
    public static void cancelAll() {
        // CopyOnWriteArrayList iterates over a snapshot, so a show() on another thread cannot
        // throw ConcurrentModificationException here.
        for (WeakReference<Toast> ref : activeToasts) {
            Toast toast = ref.get();
            if (toast != null) {
                toast.cancel();
            }
        }
        activeToasts.clear();
    }

    /**
     * 清除已被回收的弱引用对象
     */
    private static void cleanup() {
        // Removals are gathered first and applied in one removeAll, because each removal copies
        // the backing array.
        List<WeakReference<Toast>> toRemove = new ArrayList<>();
        for (WeakReference<Toast> ref : activeToasts) {
            if (ref.get() == null) {
                toRemove.add(ref);
            }
        }
        activeToasts.removeAll(toRemove);
    }
}
