package com.taldazo.tmr.app.core.http;

import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP 工具类（单例，基于 OkHttp）
 * 异步方法的回调在 OkHttp 工作线程执行，调用方自行切回主线程；
 * 同步方法失败时返回 null。
 */
public class HttpUtil {

    private static final String TAG = "HttpUtil";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static volatile HttpUtil instance;

    private final OkHttpClient client;

    public interface HttpCallback {
        void onSuccess(String body);
        void onError(String message);
    }

    public static HttpUtil getInstance() {
        if (instance == null) {
            synchronized (HttpUtil.class) {
                if (instance == null) instance = new HttpUtil();
            }
        }
        return instance;
    }

    private HttpUtil() {
        // 超时有上限：离线登录依赖 onError 及时回调
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    // ==================== 异步 ====================

    /** GET，url 可带未编码的查询串，由 OkHttp 解析时编码 */
    public void getAsync(String url, HttpCallback callback) {
        getAsync(url, null, callback);
    }

    public void getAsync(String url, Map<String, String> params, HttpCallback callback) {
        enqueue(url, request(withQuery(url, params), null), callback);
    }

    /** POST JSON 请求体 */
    public void postAsync(String url, String json, HttpCallback callback) {
        enqueue(url, request(HttpUrl.parse(url), RequestBody.create(json, JSON)), callback);
    }

    /** POST 表单 */
    public void postFormAsync(String url, Map<String, String> params, HttpCallback callback) {
        enqueue(url, request(HttpUrl.parse(url), form(params)), callback);
    }

    // ==================== 同步（失败返回 null） ====================

    public String get(String url, Map<String, String> params) {
        return execute(request(withQuery(url, params), null));
    }

    public String post(String url, String json) {
        return execute(request(HttpUrl.parse(url), RequestBody.create(json, JSON)));
    }

    public String postForm(String url, Map<String, String> params) {
        return execute(request(HttpUrl.parse(url), form(params)));
    }

    // ==================== 内部 ====================

    private static HttpUrl withQuery(String url, Map<String, String> params) {
        HttpUrl base = HttpUrl.parse(url);
        if (base == null) return null;
        HttpUrl.Builder b = base.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                b.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        return b.build();
    }

    /** body 为 null 时 GET，否则 POST；地址无效时返回 null */
    private static Request request(HttpUrl url, RequestBody body) {
        if (url == null) return null;
        Request.Builder b = new Request.Builder().url(url);
        return (body == null ? b.get() : b.post(body)).build();
    }

    private static RequestBody form(Map<String, String> params) {
        FormBody.Builder b = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                b.add(e.getKey(), e.getValue() != null ? e.getValue() : "");
            }
        }
        return b.build();
    }

    private void enqueue(String url, Request request, HttpCallback callback) {
        if (request == null) {
            callback.onError("无效地址: " + url);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "请求失败: " + request.url().encodedPath(), e);
                callback.onError("网络请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                int code;
                try (Response r = response) {
                    code = r.code();
                    body = r.body() != null ? r.body().string() : "";
                } catch (IOException e) {
                    Log.e(TAG, "读取响应失败: " + request.url().encodedPath(), e);
                    callback.onError("读取响应失败: " + e.getMessage());
                    return;
                }
                if (code < 200 || code >= 300) {
                    callback.onError("HTTP " + code);
                    return;
                }
                callback.onSuccess(body);
            }
        });
    }

    private String execute(Request request) {
        if (request == null) return null;
        try (Response r = client.newCall(request).execute()) {
            if (!r.isSuccessful()) {
                Log.w(TAG, "HTTP " + r.code() + ": " + request.url().encodedPath());
                return null;
            }
            return r.body() != null ? r.body().string() : "";
        } catch (IOException e) {
            Log.e(TAG, "请求失败: " + request.url().encodedPath(), e);
            return null;
        }
    }
}
