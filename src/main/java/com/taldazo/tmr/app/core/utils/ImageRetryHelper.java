/*
 * Scans a local failed-image directory for JPGs whose names carry request parameters, rebuilds
 * each request from the parsed name plus the re-encoded Base64 image, posts it to the tmr.ashx
 * endpoint, and deletes the files once the server answers. `fail_` names are grouped by their
 * parsed markers and posted asynchronously, one request per group, with each outcome fed into a
 * shared consecutive-failure counter that can block further process-image uploads for the rest of
 * the run. `fail__` names are posted one file at a time, synchronously, without consulting or
 * updating that counter. `parseMarkers` is the single name parser that both paths rely on.
 */
package com.taldazo.tmr.app.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.http.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 图片重传工具类
 *
 * 扫描本地失败图片目录中的 fail_ / fail__ 标记图片，
 * 解析文件名中的标记参数，与 Base64 图片内容一起上送。
 * 成功上传后删除本地标记文件。
 * 连续上传失败达到阈值后熔断，本次运行期间不再上传图片。
 */
public class ImageRetryHelper {

    private static final String TAG = "ImageRetryHelper";
    /** 连续上传失败触发熔断的阈值 */
    public static final int MAX_CONSECUTIVE_FAILS = 2;
    /** 连续上传失败计数 */
    private static final AtomicInteger consecutiveFails = new AtomicInteger(0);
    /** 上传已熔断：本次运行期间禁止任何图片上传 */
    private static volatile boolean uploadBlocked = false;

    /** 查询当前是否处于上传熔断状态 */
    public static boolean isUploadBlocked() {
        return uploadBlocked;
    }

    /**
     * 记录图片上传结果，维护连续失败计数。
     * 连续失败 {@value #MAX_CONSECUTIVE_FAILS} 次后触发熔断，本次运行期间禁止所有图片上传。
     * @param success 本次上传是否成功
     */
    public static void recordImageResult(boolean success) {
        // Example with the threshold of 2: a failure gives 1, a success resets it to 0, and two
        // failures in a row give 2 and set the block.
        if (success) {
            if (!uploadBlocked) consecutiveFails.set(0); // 已熔断时不清零，需重启APP
        } else {
            int fails = consecutiveFails.incrementAndGet();
            Log.e(TAG, "图片上传失败: 连续失败 " + fails + "/" + MAX_CONSECUTIVE_FAILS);
            // The !uploadBlocked check makes the warning log only once, even though the counter
            // keeps rising on later failures.
            if (fails >= MAX_CONSECUTIVE_FAILS && !uploadBlocked) {
                uploadBlocked = true;
                Log.w(TAG, "图片上传连续失败" + MAX_CONSECUTIVE_FAILS + "次，本次运行期间禁止图片上传（重启APP后复位并登录补传）");
            }
        }
    }

    // =================================================================
    // JPG 补传
    // =================================================================

    /** 补传结果监听器 */
    public interface ResultListener {
        void onResult(boolean success);
    }

    /**
     * 补传失败图片（fail_{action}_{mxid}_...jpg）。
     * 解析标记提取方法名和参数，连同 Base64 图片一起用原始接口调用补传。
     * 不区分业务日期，全量补传。成功上传后删除本地文件。
     *
     * @param dir      本地失败图片目录
     * @param keym     请求参数 keym
     * @param listener 补传完成回调
     */
    public static void retryMarkedProcessImages(File dir, String keym, ResultListener listener) {
        // The block is read only here, so requests already queued by an earlier call still run and
        // report through their callbacks.
        if (uploadBlocked) {
            Log.w(TAG, "图片上传已被熔断（连续失败达上限），跳过补传");
            return;
        }
        if (dir == null || !dir.exists() || keym == null || keym.isEmpty()) return;

        // Groups that share all parsed markers, each sorted oldest first by modification time.
        Map<String, List<File>> compositeGroups = groupMarkedProcessImages(dir);
        if (compositeGroups.isEmpty()) return;

        String url = TmrApiService.getBaseUrl() + "/tmr.ashx";
        Gson gson = new Gson();

        // 每组（同一条数据的图片）独立发送一个请求
        for (Map.Entry<String, List<File>> entry : compositeGroups.entrySet()) {
            List<File> group = entry.getValue();

            // 截取前3张图片
            if (group.size() > 3) {
                group = new ArrayList<>(group.subList(0, 3));
            }

            // The group key is built from every marker, so the first file's markers stand for the
            // whole group.
            Map<String, String> first = parseMarkers(group.get(0));
            if (first.isEmpty()) continue;

            String action = first.get("action");
            if (action == null) continue;
            // `fail__` files also pass the name filter in groupMarkedProcessImages; this action
            // check drops them, including swxp.
            if (!"jgxp".equals(action) && !"xlxp".equals(action)) continue; // 只补传加工/巡料相关

            Map<String, String> params = new HashMap<>();
            params.put("action", action);
            params.put("keym", keym);

            // 从标记解析所有业务参数（跳过合并用的ts）
            for (Map.Entry<String, String> p : first.entrySet()) {
                // The `fail_` parser never stores ts, so only keys parsed from `fail__` names can
                // reach this skip.
                if (p.getKey().equals("ts")) continue;
                String value = p.getValue();
                if (p.getKey().equals("jgsj") && value != null) {
                    // Turns a file-safe jgsj shaped like dddd-dd-dd_HH_mm_ss into dddd-dd-dd
                    // HH:mm:ss; any other value is sent unchanged.
                    Matcher m = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})_(\\d{2})_(\\d{2})_(\\d{2})$").matcher(value);
                    if (m.matches()) {
                        value = m.group(1) + " " + m.group(2) + ":" + m.group(3) + ":" + m.group(4);
                    }
                }
                params.put(p.getKey(), value);
            }

            // 主图参数名固定为 jgxp；加工另附 xp01(part2) + xp02(part3)
            String mainParam = "jgxp";

            // 主图(part1) - 必须
            String mainBase64 = getImageBase64(group.get(0));
            // An unreadable main image is still sent, as an empty string.
            if (mainBase64 == null) mainBase64 = "";
            params.put(mainParam, mainBase64);

            // 加工: 上传 xp01(part2) + xp02(part3)
            if ("jgxp".equals(action)) {
                // Missing or undecodable second and third images are left out, and an xlxp group
                // sends only the main image.
                String base64_1 = getImageBase64(group.size() > 1 ? group.get(1) : null);
                String base64_2 = getImageBase64(group.size() > 2 ? group.get(2) : null);
                if (base64_1 != null) params.put("xp01", base64_1);
                if (base64_2 != null) params.put("xp02", base64_2);
            }

            String json = gson.toJson(params);

            final List<File> finalGroup = group;
            // The callbacks run later, so the group list is captured in a final local; only those
            // files are deleted.
            HttpUtil.getInstance().postAsync(url, json, new HttpUtil.HttpCallback() {
                @Override public void onSuccess(String response) {
                    for (File f : finalGroup) {
                        // The result of delete is ignored, so a file that cannot be removed is
                        // simply found again on the next scan.
                        try { f.delete(); } catch (Exception e) {}
                    }
                    recordImageResult(true);
                    if (listener != null) listener.onResult(true);
                }
                @Override public void onError(String error) {
                    Log.e(TAG, "重传标记图片失败: " + error);
                    recordImageResult(false);
                    if (listener != null) listener.onResult(false);
                }
            });
        }
    }

    /** 按复合键(所有标记参数)分组特殊前缀图片 */
    private static Map<String, List<File>> groupMarkedProcessImages(File dir) {
        Map<String, List<File>> groups = new HashMap<>();
        // The prefix filter also matches `fail__` names; listFiles returns null when the directory
        // cannot be read.
        File[] files = dir.listFiles((d, name) -> name.startsWith("fail_") && name.endsWith(".jpg"));
        if (files == null) return groups;

        for (File f : files) {
            Map<String, String> markers = parseMarkers(f);
            if (markers.isEmpty()) continue;

            // 复合键: 所有标记参数按key排序+拼接
            List<String> keys = new ArrayList<>(markers.keySet());
            Collections.sort(keys);
            StringBuilder sb = new StringBuilder();
            for (String k : keys) {
                sb.append(k).append("=").append(markers.get(k)).append("|");
            }
            String key = sb.toString();

            List<File> list = groups.get(key);
            if (list == null) {
                list = new ArrayList<>();
                groups.put(key, list);
            }
            list.add(f);
        }
        // 每组按修改时间排序（确保 part1, part2, part3 顺序）
        for (List<File> list : groups.values()) {
            // The order by modification time is what maps files to main image, xp01 and xp02.
            Collections.sort(list, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        }
        return groups;
    }

    /** 读取文件 base64 */
    public static String getImageBase64(File f) {
        // Decodes the file and re-encodes it as JPEG at quality 80, so the sent bytes are not the
        // file's own bytes; returns null for a missing or undecodable file.
        if (f == null || !f.exists()) return null;
        try {
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bmp == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "读取图片失败", e);
            return null;
        }
    }

    /**
     * 重传 fail__ 特殊标记图片。
     * 直接用文件名中的标记参数 + 图片Base64内容，拼成完整请求发回服务端。
     * 只处理 swxp 类(action=swxp)标记。
     */
    public static void retryMarkedFeedingImages(File dir, String keym) {
        // Each file is posted with a blocking call, so this method holds the calling thread for
        // the whole loop.
        if (dir == null || !dir.exists() || keym == null) return;
        File[] files = dir.listFiles((d, name) -> name.startsWith("fail__") && name.endsWith(".jpg"));
        if (files == null) return;

        HttpUtil http = HttpUtil.getInstance();
        String url = TmrApiService.getBaseUrl() + "/tmr.ashx";
        Gson gson = new Gson();

        for (File f : files) {
            try {
                Map<String, String> markers = parseMarkers(f);
                if (markers.isEmpty()) continue;

                // 只处理swxp类标记（action=swxp）
                String action = markers.get("action");
                if (!"swxp".equals(action)) continue;

                // 构建请求：标记参数（跳过时间戳ts）+ keym + 图片Base64
                Map<String, String> params = new HashMap<>(markers);
                params.remove("ts"); // 移除内部用时间戳
                params.put("keym", keym);

                // 追加图片Base64
                String base64 = getImageBase64(f);
                // If decoding fails, the request is still sent without a swxp field.
                if (base64 != null) {
                    params.put("swxp", base64);
                }

                String json = gson.toJson(params);
                String resp = http.post(url, json);
                // Any non-null response counts as success, whatever its content, and the file is
                // deleted.
                if (resp != null) {
                    if (f.delete()) {
                        Log.i(TAG, "重传图片成功并删除: " + f.getName());
                    }
                } else {
                    Log.w(TAG, "重传图片失败(网络): " + f.getName());
                    // 不删除，继续保留，等待下次
                }
            } catch (Exception e) {
                Log.e(TAG, "重传图片异常: " + f.getName(), e);
            }
        }
    }

    /** 解析 fail__ / fail_ 标记为 Map */
    static Map<String, String> parseMarkers(File f) {
        Map<String, String> markers = new HashMap<>();
        String name = f.getName();
        // Every `fail__` name also starts with `fail_`, so the branch below must test the double
        // underscore first.
        if (!name.startsWith("fail__") && !name.startsWith("fail_")) return markers;

        // 去掉扩展名
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole.
        String body = dot > 0 ? name.substring(0, dot) : name;

        if (body.startsWith("fail__")) {
            // 标准标记格式：fail__key=value__key=value...
            String paramPart = body.substring(new String("fail__").length());
            // Example: "fail__action=swxp__id=7__ts=T" gives {action=swxp, id=7, ts=T}; pieces
            // with no '=' or with '=' first are dropped, and a repeated key keeps its last value.
            String[] parts = paramPart.split("__");
            for (String part : parts) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    String k = part.substring(0, eq);
                    String v = part.substring(eq + 1);
                    markers.put(k, v);
                }
            }
        } else if (body.startsWith("fail_")) {
            // 特殊标记格式：fail_{action}_{mxid}_{rlrq}_{jgsj}_{ts}，jgsj 本身可含下划线
            String paramPart = body.substring(new String("fail_").length());
            // Example: "fail_jgxp_M_R_A_B_C_T" splits into 7 parts, giving action=jgxp, mxid=M,
            // rlrq=R and jgsj=A_B_C; T is discarded and not stored.
            String[] parts = paramPart.split("_");
            if (parts.length >= 5) { // 至少5段: action_mxid_rlrq_jgsj_ts
                markers.put("action", parts[0]);
                markers.put("mxid", parts[1]);
                markers.put("rlrq", parts[2]);

                // jgsj: 从 parts[3] 到倒数第2段，用下划线拼接（最后一段是 ts）
                StringBuilder jgsjSb = new StringBuilder(parts[3]);
                // Stopping before the last index rejoins the middle parts, which keeps the
                // underscores inside jgsj.
                for (int i = 4; i < parts.length - 1; i++) {
                    jgsjSb.append('_').append(parts[i]);
                }
                markers.put("jgsj", jgsjSb.toString());
            }
        }
        return markers;
    }
}
