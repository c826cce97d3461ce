/*
 * Builds requests for one server endpoint (the base URL plus a fixed path) and sends them through
 * the shared HttpUtil. Results come back through callback interfaces. Login parses the returned
 * account into a User and keeps it in this singleton. Most later calls read that user's key
 * (keym), so login or setCurrentUser must run first; otherwise those calls fail at once with an
 * error callback and send nothing. Most response handlers follow the same sequence: parse the body
 * as JSON, reject errcode 0 or 2 through checkApiError, then return a message, the raw response,
 * or a list flattened by parseWorkOrders. The base URL is a static shared by all calls, so
 * setBaseUrl only affects requests built after it runs.
 */
package com.taldazo.tmr.app.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldazo.tmr.app.core.http.HttpUtil;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.LogUtil;
import com.taldazo.tmr.app.core.utils.NetworkUtil;
import com.taldazo.tmr.app.core.utils.StringUtil;
import com.taldazo.tmr.app.data.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * TMR接口服务类（单例模式）
 * 封装与TMR服务器的接口交互
 * 服务器地址可通过 setBaseUrl 方法修改
 */
public class TmrApiService {
    
    private static final String TAG = "TmrApiService";
    /**
     * Every request, GET or POST, goes to baseUrl followed by this path. The action parameter in
     * the query or body selects the operation.
     */
    private static final String API_PATH = "/tmr.ashx";
    
    // 默认服务器地址（可通过 setBaseUrl 方法修改）
    private static String baseUrl = "http://tmr-server.example";
    
    // 单例模式
    private static TmrApiService instance;
    
    /**
     * All network traffic goes through this one HttpUtil instance, both the async calls and the
     * synchronous postForm used by uploadLogsSync.
     */
    private final HttpUtil httpUtil;
    /**
     * One Gson instance serves two purposes: it parses every response into a JsonObject and
     * serializes POST parameter maps into JSON bodies.
     */
    private final Gson gson;
    
    // 当前登录用户
    private User currentUser;
    
    /**
     * 获取单例实例
     */
    public static synchronized TmrApiService getInstance() {
        // The lazy creation runs under the class lock, so two threads that arrive together on
        // first use still get the same instance.
        if (instance == null) {
            instance = new TmrApiService();
        }
        return instance;
    }
    
    /**
     * The constructor is private so that getInstance is the only way to get the object, and
     * currentUser is shared by every caller.
     */
    private TmrApiService() {
        this.httpUtil = HttpUtil.getInstance();
        this.gson = new Gson();
    }
    
    /**
     * 获取当前服务器地址
     */
    public static String getBaseUrl() {
        return baseUrl;
    }
    
    /**
     * 设置服务器地址（用于测试或配置）
     * @param url 服务器地址，如 http://192.168.1.100
     */
    public static void setBaseUrl(String url) {
        // A null, empty or whitespace-only argument is ignored, and baseUrl keeps its previous
        // value.
        if (url != null && !url.trim().isEmpty()) {
            // 移除末尾的斜杠
            String normalizedUrl = url.trim();
            while (normalizedUrl.endsWith("/")) {
                normalizedUrl = normalizedUrl.substring(0, normalizedUrl.length() - 1);
            }
            baseUrl = normalizedUrl;
            Log.i(TAG, "服务器地址已更新: " + baseUrl);
        }
    }
    
    /**
     * 获取当前用户
     */
    public User getCurrentUser() {
        // Returns null until login succeeds or setCurrentUser is called.
        return currentUser;
    }
    
    /**
     * 设置当前用户
     */
    public void setCurrentUser(User user) {
        // Replaces the user whose key authenticates later calls. Passing null makes every
        // key-requiring method report the not-logged-in error.
        this.currentUser = user;
    }
    
    // ==================== 回调接口 ====================
    
    public interface ApiCallback<T> {
        /**
         * Most methods call exactly one of these two methods once. Validation failures call
         * onError synchronously on the caller's thread, before any request is sent.
         */
        void onSuccess(T result);
        void onError(String message);
    }

    /**
     * Has the same shape as ApiCallback but is a separate type. Only getWorkOrders and
     * getfeedWorkOrders take it, so callers cannot pass an ApiCallback there.
     */
    public interface ApiWorkOrdersCallback<T> {
        void onSuccess(T result);
        void onError(String message);
    }
    // ==================== 1. 系统登录接口 ====================
    
    /**
     * 用户登录
     * @param userNo 用户编号
     * @param password 密码
     * @param shift 班次（默认1）
     * @param vehicleNo 车辆编号（默认1001）
     * @param imei 设备IMEI（手机设备识别码）
     * @param appVersion 手机软件版本号
     * @param callback 回调
     */
    public void login(String userNo, String password, String shift, String vehicleNo, 
                      String imei, String appVersion, final ApiCallback<User> callback) {
        // Both credentials must be non-blank. Otherwise onError fires immediately and no request
        // is made.
        if (StringUtil.isBlank(userNo) || StringUtil.isBlank(password)) {
            callback.onError("用户名和密码不能为空");
            return;
        }
        
        Map<String, String> params = new HashMap<>();
        params.put("action", "yhlz");
        params.put("yhbh", userNo);
        params.put("yhmm", password);
        // Only null is replaced by a default: shift becomes "1" and vehicle becomes "1001". An
        // empty string is sent as it is.
        params.put("rlbc", shift != null ? shift : "1");
        params.put("clbh", vehicleNo != null ? vehicleNo : "1001");
        // 传入 IMEI 用于唯一设备识别，以及可选的手机软件版本号
        params.put("imei", imei != null ? imei : "");
        params.put("iver", appVersion != null ? appVersion : "");
        
        String url = buildUrl(params);
        // maskPasswords swaps the yhmm value for *** before the URL reaches the log.
        Log.i(TAG, "登录请求: " + maskPasswords(url));
        
        httpUtil.getAsync(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    Log.d(TAG, "登录响应: " + response);
                    
                    // A body that is not a JSON object throws here. The catch below turns that
                    // into a "解析响应失败" error.
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    // checkApiError catches errcode 0 and 2. Any other code falls through to the
                    // explicit check for 1.
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        callback.onError(errMsg);
                        return;
                    }
                    
                    // 检查登录结果 (1=成功)
                    if (json.has("errcode")) {
                        // Only errcode 1 counts as success. A code such as 3 takes the else branch
                        // and reports errmsg, or the default failure text.
                        int errcode = json.get("errcode").getAsInt();
                        if (errcode == 1) {
                            // 登录成功，解析用户信息
                            JsonArray keyArray = json.getAsJsonArray("key");
                            // Only the first element of the key array is used. An empty or missing
                            // array throws, and the throw is reported as a parse failure.
                            JsonObject keyObj = keyArray.asList().get(0).getAsJsonObject();
                            
                            User user = new User();
                            user.setUserId(getJsonString(keyObj, "yhid"));
                            user.setUserNo(getJsonString(keyObj, "yhbh"));
                            user.setUserName(getJsonString(keyObj, "yhmc"));
                            user.setShift(getJsonString(keyObj, "rlbc"));

                            user.setVehicleNo(getJsonString(keyObj, "clbh"));
                            user.setVehicleName(getJsonString(keyObj, "clmc"));
                            // getJsonInt returns 0 when the field is missing or JSON null.
                            user.setVehicleType(getJsonInt(keyObj, "cllx"));
                            user.setIpAddress(getJsonString(keyObj, "ipdz"));
                            user.setBtmac(getJsonString(keyObj, "mac"));
                            user.setClxh(getJsonString(keyObj, "clxh"));
                            // For each port, a missing or null field makes getJsonString return
                            // "", so the default is used: 9000 here, 554 for video, 5005 for LED.
                            // A non-numeric value throws NumberFormatException, which the catch
                            // reports as a parse failure.
                            user.setIpPort(!StringUtil.isEmpty(getJsonString(keyObj, "ipdk")) ? Integer.valueOf(getJsonString(keyObj, "ipdk")) : 9000);
                            user.setVideoAddress(getJsonString(keyObj, "xpdz"));
                            user.setVideoPort(!StringUtil.isEmpty(getJsonString(keyObj, "xpdk")) ? Integer.valueOf(getJsonString(keyObj, "xpdk")) : 554);
                            user.setLedAddress(getJsonString(keyObj, "leddz"));
                            user.setLedPort(!StringUtil.isEmpty(getJsonString(keyObj, "leddk")) ? Integer.valueOf(getJsonString(keyObj, "leddk")) : 5005);

                            // Only the text after the last dot is parsed: "1.0.23" gives 23.
                            // Without a dot, lastIndexOf returns -1, so the whole string is parsed
                            // and "5" gives 5. A missing value gives 1.
                            user.setVersion(!StringUtil.isEmpty(getJsonString(keyObj, "version")) ? Integer.valueOf(getJsonString(keyObj, "version").substring(getJsonString(keyObj, "version").lastIndexOf(".") + 1)) : 1);
                            user.setCnet(getJsonString(keyObj, "cnet"));
                            user.setCpwd(getJsonString(keyObj, "cpwd"));
                            user.setKey(getJsonString(keyObj, "keym"));
                            // Stores the IMEI passed in by the caller, not a value from the
                            // response.
                            user.setImei(imei);
                            user.setZtbh(getJsonString(keyObj, "ztbh"));
                            user.setLastLoginTime(System.currentTimeMillis());
                            
                            // currentUser is assigned before onSuccess fires, so the callback can
                            // immediately call methods that need the key.
                            currentUser = user;
                            callback.onSuccess(user);
                        } else {
                            String message = json.has("errmsg") ? json.get("errmsg").getAsString() : "登录失败";
                            callback.onError(message);
                        }
                    } else {
                        String message = json.has("errmsg") ? json.get("errmsg").getAsString() : "登录失败";
                        callback.onError(message);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "登录解析失败", e);
                    callback.onError("解析响应失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String message) {
                // Transport errors reach the caller with the HttpUtil message unchanged.
                Log.e(TAG, "登录失败: " + message);
                callback.onError(message);
            }
        });
    }
    
    // ==================== 2. 车辆列表接口 ====================
    
    /**
     * 获取车辆列表
     * @param userNo 用户编号
     * @param password 密码
     * @param callback 回调
     */
    public void getVehicleList(String userNo, String password, 
                               final ApiCallback<ArrayList<Map<String, String>>> callback) {
        // Uses the same blank check as login. The list is only available to holders of valid
        // credentials.
        if (StringUtil.isBlank(userNo) || StringUtil.isBlank(password)) {
            callback.onError("用户编号和密码不能为空");
            return;
        }
        
        Map<String, String> params = new HashMap<>();
        params.put("action", "clzl");
        params.put("yhbh", userNo);
        params.put("yhmm", password);
        
        String url = buildUrl(params);
        Log.i(TAG, "获取车辆列表: " + maskPasswords(url));
        
        httpUtil.getAsync(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        callback.onError(errMsg);
                        return;
                    }
                    
                    // Each entry keeps only the clbh and clmc fields, and any other fields on the
                    // server object are dropped. Missing fields become "".
                    ArrayList<Map<String, String>> vehicleList = new ArrayList<>();
                    JsonArray keyArray = json.getAsJsonArray("key");
                    
                    // A response without a key array is a success with an empty list, not an
                    // error.
                    if (keyArray != null) {
                        for (int i = 0; i < keyArray.size(); i++) {
                            // An element that is not a JSON object throws, which is reported as a
                            // parse failure.
                            JsonObject item = keyArray.get(i).getAsJsonObject();
                            Map<String, String> vehicle = new HashMap<>();
                            vehicle.put("clbh", getJsonString(item, "clbh"));
                            vehicle.put("clmc", getJsonString(item, "clmc"));
                            vehicleList.add(vehicle);
                        }
                    }
                    
                    callback.onSuccess(vehicleList);
                } catch (Exception e) {
                    Log.e(TAG, "解析车辆列表失败", e);
                    callback.onError("解析响应失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String message) {
                Log.e(TAG, "获取车辆列表失败: " + message);
                callback.onError(message);
            }
        });
    }
    
    // ==================== 3. 修改密码接口 ====================
    
    /**
     * 修改密码
     * @param userNo 用户编号
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @param callback 回调
     */
    public void changePassword(String userNo, String oldPassword, String newPassword, final ApiCallback<String> callback) {
        // All three values are required, and the check runs before any request is built.
        if (StringUtil.isBlank(userNo) || StringUtil.isBlank(oldPassword) || StringUtil.isBlank(newPassword)) {
            callback.onError("用户编号、原密码、新密码不能为空");
            return;
        }
        
        Map<String, String> params = new HashMap<>();
        params.put("action", "yhmm");
        params.put("yhbh", userNo);
        params.put("ymm", oldPassword);
        params.put("xmm", newPassword);

        String url = buildUrl(params);
        // maskPasswords hides both ymm and xmm in the logged URL.
        Log.i(TAG, "修改密码: " + maskPasswords(url));
        
        httpUtil.getAsync(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        callback.onError(errMsg);
                        return;
                    }
                    // Success text is the server's errmsg when one is present, otherwise the fixed
                    // "修改成功".
                    String message = json.has("errmsg") ? json.get("errmsg").getAsString() : "修改成功";
                    callback.onSuccess(message);
                } catch (Exception e) {
                    Log.e(TAG, "修改密码解析失败", e);
                    callback.onError("解析响应失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String message) {
                Log.e(TAG, "修改密码失败: " + message);
                callback.onError(message);
            }
        });
    }
    
    /**
     * 找回密码
     * @param userNo 用户编号
     * @param callback 回调
     */
    public void retrievePassword(String userNo, final ApiCallback<JsonObject> callback) {
        if (StringUtil.isBlank(userNo)) {
            callback.onError("用户编号不能为空");
            return;
        }
        
        // Uses the same action as changePassword, but sends only yhbh, without the old and new
        // password fields.
        Map<String, String> params = new HashMap<>();
        params.put("action", "yhmm");
        params.put("yhbh", userNo);
        
        String url = buildUrl(params);
        Log.i(TAG, "找回密码: " + url);
        
        httpUtil.getAsync(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        callback.onError(errMsg);
                        return;
                    }
                    
                    json.getAsJsonArray("key");

                    // A non-empty errmsg goes to onError as it is, and an empty one yields the
                    // fixed not-found message. If errmsg is absent, json.get returns null and the
                    // resulting exception is reported as a parse failure.
                    if (  json.get("errmsg").getAsString().isEmpty() == false) {
                        callback.onError( json.get("errmsg").getAsString() );
                    } else {
                        callback.onError("未找到用户信息");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "找回密码解析失败", e);
                    callback.onError("解析响应失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String message) {
                Log.e(TAG, "找回密码失败: " + message);
                callback.onError(message);
            }
        });
    }
    
    // ==================== 5. 蓝牙定位上报接口 ====================
    
    /**
     * 上报蓝牙定位数据
     * @param deviceName 设备名称（lymc）
     * @param deviceCode 设备编号（lydm）
     * @param temperature 数值（lyjl，保留两位小数）
     * @param humidity 数值（lydl）
     * @param key 用户密钥，为空时使用当前用户密钥
     * @param location 经纬度
     * @param callback 回调
     */
    public void sent(String deviceName, String deviceCode,
                          String temperature, String humidity, String key, String location, final Context context, final ApiCallback<String> callback) {
        // When no key is passed, the key falls back to the logged-in user's key.
        if (StringUtil.isBlank(key) ){
            if (!StringUtil.isBlank(key) ){
                callback.onError("未登录或密钥无效" );
                return;
            }

            // Without a logged-in user, or with a user whose key is null, nothing is sent.
            if (currentUser == null || currentUser.getKey() == null) {
                callback.onError("未登录或密钥无效" );
                return;
            }
            key = currentUser.getKey() ;

            // A fallback key that is empty or whitespace is also rejected.
            if (StringUtil.isBlank(key) ){
                callback.onError("未登录或密钥无效" );
                return;
            }

        }
        // deviceCode and temperature are required. deviceName and humidity may be null, and
        // buildUrl's String.valueOf then sends them as the text "null".
        if (StringUtil.isBlank(deviceCode) || StringUtil.isBlank(temperature)) {
            callback.onError("不能为空");
            return;
        }
        
        Map<String, String> params = new HashMap<>();
        params.put("action", "bluetooth");
        params.put("lydm", deviceCode);
        params.put("lymc", deviceName);
        // The timestamp is the device's local time in the default zone, to the second.
        params.put("lysj", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // The value is rounded to two decimals, so "23.456" is sent as "23.46". A non-numeric
        // string throws NumberFormatException here, before the request and outside any catch, so
        // it reaches the caller of sent.
        params.put("lyjl", String.format("%.2f",Double.parseDouble(temperature)));
        params.put("lydl", humidity);

        // A null location is sent as "0.00,0.00". An empty string is kept.
        params.put("dwjw", location != null ? location : "0.00,0.00");
        params.put("dwdz", "暂未启用");
        // The device ID comes from NetworkUtil for the given Context, not from the IMEI stored at
        // login.
        params.put("imei", NetworkUtil.getDeviceId(context));
        params.put("keym", key);
        
        String url = buildUrl(params );
        Log.i(TAG, "蓝牙定位请求: " + url);
        
        httpUtil.getAsync(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        callback.onError(errMsg);
                        return;
                    }
                    
                    // Only errcode 1 is success. In that branch json.has("errcode") is true, so
                    // onSuccess always receives the string "true".
                    if (json.has("errcode") && json.get("errcode").getAsInt() == 1) {
                        callback.onSuccess("" + json.has("errcode"));
                    } else {
                        // Codes other than 0, 1 and 2, or a missing errcode, end here with the
                        // server's errmsg or "失败".
                        String message = json.has("errmsg") ? json.get("errmsg").getAsString() :"失败";
                        callback.onError(message);
                    }
                } catch (Exception e) {
                    callback.onError("解析响应失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }
    
    // ==================== 待办通知接口 ====================

    /**
     * 获取JB待办列表并解析为工单数据
     */
    public void getWorkOrders(String rlrq, final ApiWorkOrdersCallback<ArrayList<Map<String, Object>>> callback) {
        // Requires a logged-in user with a non-blank key; the key is read again below for the keym
        // parameter.
        if (currentUser == null || StringUtil.isBlank(currentUser.getKey())) {
            callback.onError("未登录或密钥无效");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("action", "rlgd");
        // A null date is replaced by DateUtil's today string. An empty string is passed through
        // unchanged.
        params.put("rlrq", rlrq == null ? DateUtil.getTodayString() : rlrq);
        params.put("keym", currentUser.getKey());
        
        String url = buildUrl(params);
        Log.i(TAG, "获取日粮工单: " + url);
        
        httpUtil.getAsync(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    Log.d(TAG, "PROCESS日粮工单响应: " + response);
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        // errcode 0 with no key field means "nothing for this date" and is
                        // delivered as an empty list. errcode 0 with a key field, or errcode 2,
                        // stays an error.
                        if (isNoDataResult(json)) {
                            LogUtil.c(TAG, "获取PROCESS日粮工单无数据: " + errMsg);
                            callback.onSuccess(new ArrayList<Map<String, Object>>());
                            return;
                        }
                        LogUtil.c(TAG, "获取JB日粮工单失败" + errMsg);
                        callback.onError(errMsg);
                        return;
                    }
                    
                    // parseWorkOrders parses the raw string again and flattens every field of
                    // every key element into a string map.
                    ArrayList<Map<String, Object>> workOrders = parseWorkOrders(response);
                    callback.onSuccess(workOrders);
                } catch (Exception e) {
                    Log.e(TAG, "解析工单失败", e);
                    callback.onError("解析失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * 获取Feed待办列表并解析为工单数据
     */
    public void getfeedWorkOrders(String rlrq, final ApiWorkOrdersCallback<ArrayList<Map<String, Object>>> callback) {
        if (currentUser == null || StringUtil.isBlank(currentUser.getKey())) {
            callback.onError("未登录或密钥无效");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("action", "swld");
        // This flow matches getWorkOrders except for the action value swld, so the no-data and
        // error handling are the same.
        params.put("rlrq", rlrq == null ? DateUtil.getTodayString() : rlrq);
        params.put("keym", currentUser.getKey());

        String url = buildUrl(params);
        Log.i(TAG, "获取日粮工单: " + url);

        httpUtil.getAsync(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    Log.d(TAG, "FEED日粮工单响应: " + response);
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        if (isNoDataResult(json)) {
                            LogUtil.c(TAG, "获取Feed日粮工单无数据: " + errMsg);
                            callback.onSuccess(new ArrayList<Map<String, Object>>());
                            return;
                        }
                        LogUtil.c(TAG, "获取Feed日粮工单失败" + errMsg);
                        callback.onError(errMsg);
                        return;
                    }

                    ArrayList<Map<String, Object>> workOrders = parseWorkOrders(response);
                    callback.onSuccess(workOrders);
                } catch (Exception e) {
                    LogUtil.c(TAG, "获取Feed日粮工单解析工单失败:" + e.getMessage());
                    callback.onError("解析失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                LogUtil.c(TAG, "获取FEED日粮工单error:" + message);
                callback.onError(message);
            }
        });
    }

    /**
     * 获取加工工单
     * @param rlid 日粮ID
     */
    public void getProcessingOrders(String rlid, final ApiCallback<ArrayList<Map<String, Object>>> callback) {
        if (currentUser == null || StringUtil.isBlank(currentUser.getKey())) {
            callback.onError("未登录或密钥无效");
            return;
        }
        
        Map<String, String> params = new HashMap<>();
        params.put("action", "jggd");
        // rlid is sent as given. A null value is encoded as the text "null".
        params.put("rlid", rlid);
        params.put("keym", currentUser.getKey());
        String url = buildUrl(params);
        Log.i(TAG, "获取加工工单: " + url);
        
        httpUtil.getAsync(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        if (isNoDataResult(json)) {
                            LogUtil.c(TAG, "获取PROCESS料单无数据: " + errMsg);
                            callback.onSuccess(new ArrayList<Map<String, Object>>());
                            return;
                        }
                        callback.onError(errMsg);
                        return;
                    }
                    ArrayList<Map<String, Object>> orders = parseWorkOrders(response);
                    callback.onSuccess(orders);
                } catch (Exception e) {
                    LogUtil.c(TAG, "获取日粮明细解析失败"+e.getMessage());
                    callback.onError("解析失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String message) {
                LogUtil.c(TAG, "获取日粮明细失败ERROR"+message);
                callback.onError(message);
            }
        });
    }
    
    /**
     * 获取饲喂工单
     * @param rlid 日粮ID，为 "0" 时附带当天日期
     */
    public void getFeedingOrders(final String rlid, final ApiCallback<ArrayList<Map<String, Object>>> callback) {
        if (currentUser == null || StringUtil.isBlank(currentUser.getKey())) {
            callback.onError("未登录或密钥无效");
            return;
        }
        
        Map<String, String> params = new HashMap<>();
        params.put("action", "swgd");
        params.put("rlid", rlid);
        // rlid 为 "0" 时按当天日期查询
        params.put("rlrq", rlid.equals("0") ? DateUtil.getTodayString() : "");
        params.put("keym", currentUser.getKey());
        
        String url = buildUrl(params);
        Log.i(TAG, "获取饲喂工单: " + url);
        
        httpUtil.getAsync(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        if (isNoDataResult(json)) {
                            callback.onSuccess(new ArrayList<Map<String, Object>>());
                            return;
                        }
                        callback.onError(errMsg);
                        return;
                    }
                    ArrayList<Map<String, Object>> orders = parseWorkOrders(response);
                    callback.onSuccess(orders);
                } catch (Exception e) {
                    callback.onError("解析失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }
    
    /**
     * 获取加工明细
     * @param detailId 明细ID（mxid）
     * @param rlrq 日期（rlrq）
     */
    public void getProcessingDetail(String detailId, String rlrq, final ApiCallback<String> callback) {
        if (currentUser == null || StringUtil.isBlank(currentUser.getKey())) {
            callback.onError("未登录或密钥无效");
            return;
        }
        
        Map<String, String> params = new HashMap<>();
        params.put("action", "jgmx");
        // rlrq is sent exactly as given. Unlike the work-order lists, there is no default for null
        // here.
        params.put("rlrq", rlrq);
        params.put("mxid", detailId);
        params.put("keym", currentUser.getKey());
        
        String url = buildUrl(params);
        Log.i(TAG, "获取加工明细: " + url);
        
        httpUtil.getAsync(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        callback.onError(errMsg);
                        return;
                    }
                    // The raw response text is returned unparsed, and the caller extracts the
                    // detail fields. Only errcode 0 and 2 are filtered out.
                    callback.onSuccess(response);
                } catch (Exception e) {
                    callback.onError("解析失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }
    
    /**
     * 获取饲喂明细
     * @param id 记录ID（rlid）
     * @param nsId 工单ID（nsid）
     */
    public void getFeedingDetail(String id, String nsId, final ApiCallback<String> callback) {
        if (currentUser == null || StringUtil.isBlank(currentUser.getKey())) {
            callback.onError("未登录或密钥无效");
            return;
        }
        
        Map<String, String> params = new HashMap<>();
        params.put("action", "swmx");
        // rlid and nsid are both sent even when null, in which case they appear as the text
        // "null".
        params.put("rlid", id);
        params.put("nsid", nsId);    // 工单ID
        params.put("keym", currentUser.getKey());
        
        String url = buildUrl(params);
        Log.i(TAG, "获取饲喂明细: " + url);
        
        httpUtil.getAsync(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        callback.onError(errMsg);
                        return;
                    }
                    // Like getProcessingDetail, this returns the raw response string once the
                    // errcode check passes.
                    callback.onSuccess(response);
                } catch (Exception e) {
                    callback.onError("解析失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }
    
    // ==================== 工具方法 ====================
    
    /**
     * 构建GET请求URL
     */
    private String buildUrl(Map<String, String> params) {
        // Parameter order in the query follows HashMap iteration order, so it is unspecified. The
        // server must read parameters by name.
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append(API_PATH).append("?");
        
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // String.valueOf turns a null value into the four-character text "null" instead of
            // dropping the parameter.
            String value = String.valueOf(entry.getValue());
            try {
                // Uses form encoding in UTF-8: a space becomes "+", "/" becomes "%2F", and Chinese
                // text becomes percent-encoded bytes.
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 始终可用
            }
            url.append(entry.getKey()).append("=").append(value).append("&");
        }
        
        String result = url.toString();
        // Drops the single trailing "&". An empty map leaves the URL ending in "?", because that
        // case never appends "&".
        if (result.endsWith("&")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * 日志输出前隐藏URL中的密码参数
     */
    private String maskPasswords(String url) {
        // Matches a password parameter name after "?" or "&", up to the next "&". For example,
        // "...&yhmm=abc&yhbh=7" becomes "...&yhmm=***&yhbh=7". Only yhmm, ymm and xmm are covered.
        return url.replaceAll("([?&](?:yhmm|ymm|xmm))=[^&]*", "$1=***");
    }
    
    /**
     * 检查API错误响应
     * @return 错误消息，null表示无错误
     */
    private String checkApiError(JsonObject json) {
        // A response without errcode passes as "no error" here. A non-numeric errcode throws from
        // getAsInt, and callers report that as a parse failure.
        if (json.has("errcode")) {
            int errcode = json.get("errcode").getAsInt();
            // errcode 为 0 或 2 时视为错误
            if (errcode == 0 || errcode == 2) {
                // The error text is errmsg when present, otherwise "未知错误".
                return json.has("errmsg") ? json.get("errmsg").getAsString() : "未知错误";
            }
        }
        return null;
    }

    /**
     * Only called after checkApiError has flagged an error. It separates an empty result (errcode
     * 0, no key field) from a real failure.
     */
    private boolean isNoDataResult(JsonObject json) {
        return json != null
                && json.has("errcode")
                && json.get("errcode").getAsInt() == 0
                && !json.has("key");
    }
    
    /**
     * 解析工单列表
     */
    private ArrayList<Map<String, Object>> parseWorkOrders(String response) {
        // The response string is parsed independently of the caller's JsonObject, so callers need
        // only pass the raw text.
        ArrayList<Map<String, Object>> orders = new ArrayList<>();
        JsonObject json = gson.fromJson(response, JsonObject.class);
        
        // Anything other than errcode 1, including a missing errcode that checkApiError let
        // through, yields an empty list and no error.
        if (!json.has("errcode") || json.get("errcode").getAsInt() != 1) {
            return orders;
        }
        
        JsonArray keyArray = json.getAsJsonArray("key");
        if (keyArray == null) {
            return orders;
        }
        
        for (int i = 0; i < keyArray.size(); i++) {
            // Each element must be a JSON object; otherwise getAsJsonObject throws and the caller
            // reports a parse failure.
            JsonObject obj = keyArray.get(i).getAsJsonObject();
            Map<String, Object> order = new HashMap<>();
            
            for (String key : obj.keySet()) {
                // Every value becomes a string: JSON null becomes "", primitives use getAsString,
                // and nested arrays or objects keep their JSON text. For example,
                // {"a":1,"b":null,"c":[1,2]} becomes a="1", b="", c="[1,2]".
                order.put(key, obj.get(key).isJsonNull() ? "" : (obj.get(key).isJsonPrimitive() ? obj.get(key).getAsString() : obj.get(key).toString()));
            }
            
            orders.add(order);
        }
        
        return orders;
    }
    
    /**
     * 注销账号
     * @param userNo 用户编号
     * @param key 用户密钥
     * @param callback 回调
     */
    public void logoutAccount(String userNo, String key, final ApiCallback<String> callback) {
        // Only the user number is required. The key is optional.
        if (StringUtil.isBlank(userNo)) {
            callback.onError("用户编号不能为空");
            return;
        }
        
        Map<String, String> params = new HashMap<>();
        // Shares the password-change action, sending the literal "logout" as both the old and the
        // new value.
        params.put("action", "yhmm");
        params.put("yhbh", userNo);
        params.put("ymm", "logout");
        params.put("xmm", "logout");
        // keym is sent only when the caller provides a non-blank key. It is not filled in from
        // currentUser here.
        if (!StringUtil.isBlank(key)) {
            params.put("keym", key);
        }
        
        String url = buildUrl(params);
        Log.i(TAG, "账号注销: " + url);
        
        httpUtil.getAsync(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        callback.onError(errMsg);
                        return;
                    }
                    // Success text is the server's errmsg when present, otherwise "注销成功".
                    String message = json.has("errmsg") ? json.get("errmsg").getAsString() : "注销成功";
                    callback.onSuccess(message);
                } catch (Exception e) {
                    Log.e(TAG, "账号注销解析失败", e);
                    callback.onError("解析响应失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String message) {
                Log.e(TAG, "账号注销失败: " + message);
                callback.onError(message);
            }
        });
    }
    
    /**
     * A missing field or JSON null gives "". A number is returned in its text form. A nested
     * object makes getAsString throw.
     */
    private String getJsonString(JsonObject json, String key) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return "";
        }
        return json.get(key).getAsString();
    }
    
    /**
     * A missing field or JSON null gives 0. A numeric string such as "3" parses, and a non-numeric
     * one throws NumberFormatException.
     */
    private int getJsonInt(JsonObject json, String key) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return 0;
        }
        return json.get(key).getAsInt();
    }
    
    /**
     * 提交加工结果（GET方式）
     */
    public void submitProcessingResult(Map<String, String> params, final ApiCallback<String> callback) {
        // The caller's map must already contain action and the other fields. This method only adds
        // keym.
        if (currentUser == null || StringUtil.isBlank(currentUser.getKey())) {
            callback.onError("未登录或密钥无效");
            return;
        }
        
        // The caller's map is changed in place. A keym already present is kept, even if it differs
        // from the current user's key.
        if (!params.containsKey("keym")) {
            params.put("keym", currentUser.getKey());
        }
        
        // Every entry goes into the query string, so large submissions produce long URLs.
        String url = buildUrl(params);
        Log.i(TAG, "提交加工结果: " + url);
        
        httpUtil.getAsync(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        callback.onError(errMsg);
                        return;
                    }
                    // On success the raw response text is handed back, because the caller reads
                    // the server's fields itself.
                    callback.onSuccess(response);
                } catch (Exception e) {
                    callback.onError("解析失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * 提交加工结果（POST方式）
     */
    public void submitProcessingPostResult(Map<String, String> params, final ApiCallback<ArrayList<Map<String, Object>>> callback) {
        if (currentUser == null || StringUtil.isBlank(currentUser.getKey())) {
            callback.onError("未登录或密钥无效");
            return;
        }
        if (!params.containsKey("keym")) {
            params.put("keym", currentUser.getKey());
        }
        // Unlike the GET methods, the URL has no query string; the whole parameter map travels as
        // a JSON object in the body.
        String url = baseUrl + API_PATH;
        // Gson serializes the map as a flat JSON object of string values, for example
        // {"action":"...","keym":"..."}.
        String body = gson.toJson(params);
        Log.i(TAG, "提交加工结果: " + url + " body=" + body);
        httpUtil.postAsync(url, body, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i(TAG, "submitProcessingPostResult 响应: " + response);
                try {
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        callback.onError(errMsg);
                        return;
                    }
                    // The response is flattened the same way as the work-order lists. If errcode
                    // is not 1 or key is missing, the caller gets an empty list.
                    ArrayList<Map<String, Object>> orders = parseWorkOrders(response);
                    if (orders != null && orders.size()==0) {
                        callback.onSuccess(orders);
                    } else {
                        callback.onSuccess(orders);
                    }
                } catch (Exception e) {
                    callback.onError("解析失败: " + e.getMessage());
                }
            }
            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }
    
 
    /**
     * 提交饲喂结果（POST方式）
     */
    public void submitFeedingResult(Map<String, String> params, final ApiCallback<String> callback) {
        if (currentUser == null || StringUtil.isBlank(currentUser.getKey())) {
            callback.onError("未登录或密钥无效");
            return;
        }
        
        // As in submitProcessingResult, the caller's map gains keym only when it lacks one.
        if (!params.containsKey("keym")) {
            params.put("keym", currentUser.getKey());
        }
        
        String url = baseUrl + API_PATH;
        Log.i(TAG, "提交饲喂结果: " + url);
        
        // The same JSON-body POST as submitProcessingPostResult, but the raw response string is
        // returned instead of a parsed list.
        String body = gson.toJson(params);
        httpUtil.postAsync(url, body, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        callback.onError(errMsg);
                        return;
                    }
                    callback.onSuccess(response);
                } catch (Exception e) {
                    callback.onError("解析失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * 提交饲喂结果（POST方式，返回解析后的列表）
     */
    public void submitFeedingPostResult(Map<String, String> params, final ApiCallback<ArrayList<Map<String, Object>>> callback) {
        if (currentUser == null || StringUtil.isBlank(currentUser.getKey())) {
            callback.onError("未登录或密钥无效");
            return;
        }
        // Same keym rule as the other submit methods: fill it in only when the caller left it out.
        if (!params.containsKey("keym")) {
            params.put("keym", currentUser.getKey());
        }
        String url = baseUrl + API_PATH;
        String body = gson.toJson(params);
        Log.i(TAG, "提交加工结果: " + url + " body=" + body);
        httpUtil.postAsync(url, body, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i(TAG, "submitFeedingPostResult 响应: " + response);
                try {
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    String errMsg = checkApiError(json);
                    if (errMsg != null) {
                        callback.onError(errMsg);
                        return;
                    }
                    // Errors are filtered by checkApiError first. The rest is flattened by
                    // parseWorkOrders, and an empty list is still a success.
                    ArrayList<Map<String, Object>> orders = parseWorkOrders(response);
                    if (orders != null && orders.size()==0) {
                        callback.onSuccess(orders);
                    } else {
                        callback.onSuccess(orders);
                    }
                } catch (Exception e) {
                    callback.onError("解析失败: " + e.getMessage());
                }
            }
            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    // ==================== 日志上传接口 ====================

    /**
     * 上传日志（异步），未登录时回调 onError
     * @param gpsl gpsl 参数
     * @param gpsj gpsj 参数
     * @param rzms 日志描述
     * @param callback 回调
     */
    public static void uploadLogs(String gpsl, String gpsj, String rzms, final HttpUtil.HttpCallback callback) {
        // This static method works on the singleton, so the login state is the one stored by login
        // or setCurrentUser.
        TmrApiService service = getInstance();
        if (service.currentUser == null || StringUtil.isBlank(service.currentUser.getKey())) {
            // The callback may be null in this branch. The null check guards only the
            // not-logged-in path.
            if (callback != null) {
                callback.onError("未登录");
            }
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("action", "gprz");
        params.put("keym", service.currentUser.getKey());
        // ztbh comes from the login response and is sent as it is, null included.
        params.put("ztbh", service.currentUser.getZtbh());
        // Only the date is sent, in device-local time.
        params.put("gprq", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
        // gpmc carries the device's local IP as reported by NetworkUtil.
        params.put("gpmc", NetworkUtil.getLocalIP());
        params.put("gpsl", gpsl);
        params.put("gpsj", gpsj);
        params.put("rzms", rzms);

        String url = baseUrl + API_PATH;
        // Sends a form-encoded POST, and the response goes straight to the caller's callback. No
        // errcode check is applied here, unlike the other methods.
        HttpUtil.getInstance().postFormAsync(url, params, callback);
    }

    /**
     * 上传日志（同步），未登录时以空密钥上传
     * @param gpsl gpsl 参数
     * @param gpsj gpsj 参数
     * @param rzms 日志描述
     * @return 是否成功
     */
    public static boolean uploadLogsSync(String gpsl, String gpsj, String rzms) {
        // Every field starts as an empty string, so an upload without a logged-in user still goes
        // out with an empty key and ztbh.
        String keym = "";
        String ztbh = "";
        String wifi = "";
        // Same singleton and login state as uploadLogs, but this version blocks until postForm
        // returns.
        TmrApiService service = getInstance();

        if (service.currentUser != null) {
            if ( service.currentUser.getKey() != null) {
                keym = service.currentUser.getKey();
            }
            if ( service.currentUser.getZtbh() != null) {
                ztbh = service.currentUser.getZtbh();
            }
            if ( service.currentUser.getWifi() != null) {
                // getWifi is converted with toString, so the text depends on that object's type.
                wifi = service.currentUser.getWifi().toString();
            }
            // 使用用户的 IP 地址，为空时回退到本机 IP
            String ip = null;
            if ( service.currentUser.getIpAddress() != null) {
                ip = service.currentUser.getIpAddress();
            }
            // The user's stored IP address wins. When it is null or empty, the device's local IP
            // is used.
            if (StringUtil.isEmpty(ip)) ip = NetworkUtil.getLocalIP();
            wifi += "#" + ip;
        } else {
            String localIp = NetworkUtil.getLocalIP();
            // Without a user, gpmc is just the local IP, with no "#" separator.
            wifi = localIp;
        }

        Map<String, String> params = new HashMap<>();
        params.put("action", "gprz");
        params.put("keym", keym);
        params.put("ztbh", ztbh);
        params.put("gprq", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
        params.put("gpmc", wifi);
        params.put("gpsl", gpsl);
        params.put("gpsj", gpsj);
        params.put("rzms", rzms);

        String url = baseUrl + API_PATH;
        // postForm is synchronous and returns the body text, or null, which the check below treats
        // as failure.
        String response = HttpUtil.getInstance().postForm(url, params);
        // 上传成功：有应答且不是 errcode 0/2 的错误应答
        if (response != null && service.checkApiError(service.gson.fromJson(response, JsonObject.class)) == null) {
            return true;
        }
        return false;
    }


}
