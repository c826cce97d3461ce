/*
 * Wraps libVLC into a player with a state machine, listener callbacks and timed reconnects, and
 * reaches libVLC only through reflection so that the app still runs when the library is absent. A
 * separate HTTP snapshot mode polls an image URL about once per second and stores downscaled
 * JPEGs, each dated with the best time the response gives. Playback needs initialize, or the lazy
 * initVLCSafely that playMedia calls, to create LibVLC and MediaPlayer first. VLC events then
 * reach handleVlcEvent through a dynamic proxy, which updates state and notifies the listener
 * list. Saved images are later picked by last-modified time, and failed uploads are kept by
 * renaming them with a fail prefix holding key=value markers, which the cleanups skip and
 * groupMarkedImages parses back. After release, initialize returns early and any play request
 * fails through initVLCSafely.
 */
package com.taldazo.tmr.app.core.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.taldazo.tmr.app.core.utils.JpegExif;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class VlcPlayerUtil {
    
    private static final String TAG = "VlcPlayerUtil";
    /**
     * Delay in milliseconds between two snapshot polls, counted from the moment the previous poll
     * handed its download to the worker thread.
     */
    private static final int IMAGE_REFRESH_INTERVAL = 1000;
    /**
     * Images older than this (30 minutes, 1,800,000 ms) are removed by the sweeps; clearOldImages
     * receives it in seconds, as 1800.
     */
    private static final long IMAGE_RETAIN_MS = 30 * 60 * 1000;
    /**
     * Lower bound for an accepted image timestamp in epoch milliseconds; anything earlier is
     * replaced with the fallback time.
     */
    private static final long MIN_VALID_IMAGE_TIME = 946684800000L;
    /**
     * A resolved timestamp may run ahead of the device clock by up to five minutes (300,000 ms)
     * before it is replaced with the fallback time.
     */
    private static final long FUTURE_TOLERANCE_MS = 5 * 60 * 1000;
    
    public static boolean isDownInterval;
    /**
     * Cached probe result: null until isAvailable first runs, then fixed for the life of the
     * process.
     */
    private static Boolean vlcAvailable = null;
    
    /**
     * Probes for the libVLC class only once. initialize and initVLCSafely check this before any
     * reflection, so a build without the library yields ERROR or false instead of a
     * ClassNotFoundException.
     */
    public static boolean isAvailable() {
        if (vlcAvailable == null) {
            try {
                Class.forName("org.videolan.libvlc.LibVLC");
                vlcAvailable = true;
            } catch (ClassNotFoundException e) {
                vlcAvailable = false;
            }
        }
        return vlcAvailable;
    }
    
    /**
     * RELEASED is set only by release; ERROR comes from a failed initialize, a failed playMedia or
     * a VLC error event.
     */
    public enum PlayerState {
        IDLE, INITIALIZING, BUFFERING, PLAYING, PAUSED, STOPPED, ERROR, RELEASED
    }
    
    /**
     * Callbacks run on the thread that triggers the notification; an exception from one listener
     * is swallowed so that the remaining listeners still get called.
     */
    public interface PlayerListener {
        void onStateChanged(PlayerState state);
        void onVideoSizeChanged(int width, int height);
        void onError(String error);
        void onBuffering(int percent);
        void onEnded();
    }
    
    /**
     * Held as Object because the libVLC types are reached only by reflection; both stay null until
     * initialize succeeds and are set back to null by release.
     */
    private Object libVLC;
    private Object mediaPlayer;
    private View videoLayout;
    /**
     * When set, this is always the application context, because both the constructor and
     * initialize call getApplicationContext.
     */
    private Context context;
    private PlayerState state = PlayerState.IDLE;
    private String currentUrl;
    /**
     * One-way flag set by release. It blocks initialize, initVLCSafely, scheduled reconnects and
     * image polling, and nothing resets it.
     */
    private boolean isReleased = false;
    
    // HTTP图片模式
    private boolean isHttpImageMode = false;
    private String httpImageUrl;
    /**
     * Main-looper handler for the polling loop, created on the first start and reused after that.
     */
    private Handler imageRefreshHandler;
    private File imageSaveDir;
    /**
     * The polling task currently posted; it is replaced on every start and nulled on stop, so the
     * next start can remove any earlier task.
     */
    private Runnable imageRefreshRunnable;
    /**
     * Set while a download runs; a poll that finds it set is skipped instead of queued, so slow
     * responses lower the save rate rather than pile up work.
     */
    private AtomicBoolean isCapturingImage = new AtomicBoolean(false);
    /**
     * Single worker thread for downloads, created lazily and discarded by shutdownImageExecutor.
     */
    private ExecutorService imageExecutor;

    /**
     * Completion time of the last old-image sweep; downloads trigger a new sweep at most every 30
     * seconds.
     */
    private long lastImageCleanupTime = 0;
    
    // 视频信息
    private int videoWidth;
    /**
     * Last size taken from a video-output event; both fields keep their previous values when a
     * later event has no track.
     */
    private int videoHeight;
    
    // 监听器列表
    private final CopyOnWriteArrayList<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    
    // 配置
    private boolean enableHardwareDecoder = true;
    /**
     * Read only by initialize, which adds --no-audio when it is set, so the flag affects only a
     * LibVLC created afterward; mute() sets it and also changes the volume at once.
     */
    private boolean muteAudio = false;
    private boolean enableDeinterlace = true;
    
    // 重连配置
    private boolean autoReconnect = true;
    /**
     * Milliseconds between a VLC error event and the retry it schedules.
     */
    private int reconnectDelay = 2000;
    /**
     * Retries since the last PLAYING event or cancelReconnect. An error event schedules a retry
     * only while this is below maxReconnectAttempts, so with the default of 5, counts 0 to 4 each
     * allow one retry and at most five retries follow a run of failures.
     */
    private int reconnectAttempts = 0;
    private int maxReconnectAttempts = 5;
    
    private Handler reconnectHandler;
    private Runnable reconnectRunnable;
    
    /**
     * Leaves context null; initialize supplies it later.
     */
    public VlcPlayerUtil() {
    }
    
    /**
     * Stores the application context so that initVLCSafely can create the player lazily on the
     * first play call.
     */
    public VlcPlayerUtil(Context context) {
        this.context = context.getApplicationContext();
    }
    
    /**
     * Builds the LibVLC instance with global low-latency options and a MediaPlayer bound to it,
     * then wires up event delivery. Failures never throw to the caller: they set ERROR and reach
     * listeners through onError.
     */
    public void initialize(Context context, View videoLayout) {
        if (isReleased) {
            Log.w(TAG, "播放器已释放，无法初始化");
            return;
        }
        
        if (!isAvailable()) {
            Log.w(TAG, "VLC库不可用，无法初始化");
            state = PlayerState.ERROR;
            notifyError("视频解码库未安装");
            return;
        }
        
        this.context = context.getApplicationContext();
        this.videoLayout = videoLayout;
        
        try {
            // All caching and clock values are set to zero to keep latency low for live streams,
            // and --rtsp-tcp carries RTSP over TCP.
            List<String> options = new ArrayList<>();
            options.add("--file-caching=0");
            options.add("--network-caching=0");
            options.add("--live-caching=0");
            options.add("--disc-caching=0");
            options.add("--clock-jitter=0");
            options.add("--clock-synchro=0");
            options.add("--avcodec-fast");
            options.add("--avcodec-threads=0");
            options.add("--rtsp-tcp");
            if (muteAudio) {
                options.add("--no-audio");
            }
            
            Class<?> libVLCClass = Class.forName("org.videolan.libvlc.LibVLC");
            // The constructor is looked up by its parameter types (Context, List), so the library
            // must offer exactly that signature or the catch below reports an initialization
            // failure.
            libVLC = libVLCClass.getConstructor(Context.class, List.class).newInstance(context, options);
            
            Class<?> mediaPlayerClass = Class.forName("org.videolan.libvlc.MediaPlayer");
            mediaPlayer = mediaPlayerClass.getConstructor(libVLCClass).newInstance(libVLC);
            
            // Must run after mediaPlayer exists, because it looks up setEventListener on that
            // instance.
            setupEventListener();
            
            state = PlayerState.INITIALIZING;
            notifyStateChanged();
            
            Log.i(TAG, "VLC播放器初始化成功");
            
        } catch (Exception e) {
            Log.e(TAG, "VLC播放器初始化失败", e);
            state = PlayerState.ERROR;
            notifyError("初始化失败: " + e.getMessage());
        }
    }
    
    /**
     * EventListener is an interface, so a java.lang.reflect.Proxy can implement it without
     * compile-time access to libVLC. Each call on the proxy reaches the lambda, which forwards
     * only onEvent calls and their first argument to handleVlcEvent.
     */
    private void setupEventListener() throws Exception {
        Class<?> eventListenerClass = Class.forName("org.videolan.libvlc.MediaPlayer$EventListener");
        
        Object proxyListener = java.lang.reflect.Proxy.newProxyInstance(
            eventListenerClass.getClassLoader(),
            new Class<?>[]{eventListenerClass},
            (proxy, method, args) -> {
                if ("onEvent".equals(method.getName()) && args != null && args.length > 0) {
                    handleVlcEvent(args[0]);
                }
                return null;
            }
        );
        
        Class<?> mpClass = mediaPlayer.getClass();
        Method setEventListenerMethod = mpClass.getMethod("setEventListener", eventListenerClass);
        setEventListenerMethod.invoke(mediaPlayer, proxyListener);
    }
    
    /**
     * Reads the public int field type from the event by reflection. If any reflective step fails,
     * the exception is logged and the event is dropped with state unchanged.
     */
    private void handleVlcEvent(Object event) {
        try {
            Class<?> eventClass = event.getClass();
            java.lang.reflect.Field typeField = eventClass.getField("type");
            int eventType = typeField.getInt(event);
            
            // libVLC's MediaPlayer.Event type codes (Opening 0x102 to Vout 0x112) are mapped onto
            // PlayerState. An error event also schedules a reconnect when autoReconnect is on and
            // the attempt count is below the maximum.
            switch (eventType) {
                case 0x102:
                case 0x103:
                    state = PlayerState.BUFFERING;
                    notifyStateChanged();
                    break;
                case 0x104:
                    // A successful start resets the retry budget, so a later drop gets the full
                    // number of reconnect attempts again.
                    reconnectAttempts = 0;
                    state = PlayerState.PLAYING;
                    notifyStateChanged();
                    break;
                case 0x105:
                    state = PlayerState.PAUSED;
                    notifyStateChanged();
                    break;
                case 0x106:
                    state = PlayerState.STOPPED;
                    notifyStateChanged();
                    break;
                // Unlike the code above, this one also fires onEnded after STOPPED, so listeners
                // can tell this event apart from an explicit stop.
                case 0x109:
                    state = PlayerState.STOPPED;
                    notifyStateChanged();
                    notifyEnded();
                    break;
                // Listeners get the ERROR state and then the message before the retry is queued;
                // the retry itself runs through playMedia again.
                case 0x10a:
                    state = PlayerState.ERROR;
                    notifyStateChanged();
                    notifyError("播放错误");
                    if (autoReconnect && reconnectAttempts < maxReconnectAttempts) {
                        scheduleReconnect();
                    }
                    break;
                case 0x112:
                    // The size comes from the player's current video track, null before one is set.
                    Object track = mediaPlayer.getClass().getMethod("getCurrentVideoTrack").invoke(mediaPlayer);
                    if (track != null) {
                        videoWidth = track.getClass().getField("width").getInt(track);
                        videoHeight = track.getClass().getField("height").getInt(track);
                    }
                    // Keeps a zero size from being reported; when the event has no track, the
                    // previous width and height are reported again if they are positive.
                    if (videoWidth > 0 && videoHeight > 0) {
                        notifyVideoSizeChanged(videoWidth, videoHeight);
                    }
                    break;
            }
        } catch (Exception e) {
            Log.w(TAG, "事件处理异常: " + e.getMessage());
        }
    }
    
    /**
     * Used by the next playMedia call when it attaches views; a stream that is already playing is
     * not moved to the new view.
     */
    public void setVideoLayout(View videoLayout) {
        this.videoLayout = videoLayout;
    }
    
    /**
     * Builds a fresh Media on every call, so a first play, a retry and a URL change all take the
     * same path: record the URL, ensure the player exists, set per-media options, hand over the
     * media, attach the view, then play.
     */
    private void playMedia(String url, boolean isRtsp) {
        if (url == null || url.isEmpty()) {
            notifyError("URL不能为空");
            return;
        }
        
        // Stored before initialization, so getCurrentUrl and scheduleReconnect see the requested
        // URL even when the setup below fails.
        currentUrl = url;
        
        if (!initVLCSafely()) {
            notifyError("VLC初始化失败");
            return;
        }
        
        try {
            Class<?> libVLCClass = Class.forName("org.videolan.libvlc.LibVLC");
            Class<?> mediaClass = Class.forName("org.videolan.libvlc.Media");
            
            Object media = mediaClass.getConstructor(libVLCClass, Uri.class)
                .newInstance(libVLC, Uri.parse(url));
            
            // Enables or disables hardware decoding for this media according to
            // enableHardwareDecoder; the second argument is always passed as false.
            mediaClass.getMethod("setHWDecoderEnabled", boolean.class, boolean.class)
                .invoke(media, enableHardwareDecoder, false);
            
            // The leading colon marks these as per-media options, applied on top of the global
            // options given to LibVLC in initialize.
            Method addOption = mediaClass.getMethod("addOption", String.class);
            addOption.invoke(media, ":network-caching=0");
            addOption.invoke(media, ":live-caching=0");
            addOption.invoke(media, ":file-caching=0");
            addOption.invoke(media, ":clock-jitter=0");
            addOption.invoke(media, ":clock-synchro=0");
            
            if (isRtsp) {
                addOption.invoke(media, ":rtsp-tcp");
                addOption.invoke(media, ":rtsp-frame-buffer-size=0");
            }
            
            if (enableDeinterlace) {
                addOption.invoke(media, ":deinterlace=-1");
                addOption.invoke(media, ":deinterlace-mode=auto");
            }
            
            mediaPlayer.getClass().getMethod("setMedia", mediaClass).invoke(mediaPlayer, media);
            // Released only after setMedia, because the media must still be valid at the moment it
            // is handed to the player.
            mediaClass.getMethod("release").invoke(media);
            
            // Passes no display manager and false for both boolean flags. The view must be a
            // VLCVideoLayout, otherwise invoke throws and the catch reports a playback failure
            // after the media was already set.
            if (videoLayout != null) {
                Class<?> vlcVideoLayoutClass = Class.forName("org.videolan.libvlc.util.VLCVideoLayout");
                mediaPlayer.getClass().getMethod("attachViews", 
                    vlcVideoLayoutClass, Class.forName("org.videolan.libvlc.util.DisplayManager"), boolean.class, boolean.class)
                    .invoke(mediaPlayer, videoLayout, null, false, false);
            }
            
            mediaPlayer.getClass().getMethod("play").invoke(mediaPlayer);
            
            // BUFFERING is set right away; PLAYING arrives later from the VLC event.
            state = PlayerState.BUFFERING;
            notifyStateChanged();
            
            Log.i(TAG, "开始播放: " + url);
            
        } catch (Exception e) {
            Log.e(TAG, "播放失败", e);
            state = PlayerState.ERROR;
            notifyError("播放失败: " + e.getMessage());
        }
    }
    
    /**
     * The only entry point that adds the RTSP-specific options.
     */
    public void playRtsp(String rtspUrl) {
        playMedia(rtspUrl, true);
    }
    
    /**
     * playHttp and playFile behave the same: both pass isRtsp false, and Uri.parse handles either
     * kind of string.
     */
    public void playHttp(String httpUrl) {
        playMedia(httpUrl, false);
    }
    
    public void playFile(String filePath) {
        playMedia(filePath, false);
    }
    
    /**
     * Acts only while VLC reports that it is playing, so a second call sends no second pause and
     * no second state notice.
     */
    public void pause() {
        try {
            if (mediaPlayer != null && (boolean) mediaPlayer.getClass().getMethod("isPlaying").invoke(mediaPlayer)) {
                mediaPlayer.getClass().getMethod("pause").invoke(mediaPlayer);
                state = PlayerState.PAUSED;
                notifyStateChanged();
                Log.i(TAG, "已暂停");
            }
        } catch (Exception e) {
            Log.e(TAG, "暂停失败", e);
        }
    }
    
    /**
     * Calls play whenever VLC reports it is not playing, which also restarts a stopped or ended
     * stream. State is set to PLAYING before any VLC event confirms it.
     */
    public void resume() {
        try {
            if (mediaPlayer != null && !(boolean) mediaPlayer.getClass().getMethod("isPlaying").invoke(mediaPlayer)) {
                mediaPlayer.getClass().getMethod("play").invoke(mediaPlayer);
                state = PlayerState.PLAYING;
                notifyStateChanged();
                Log.i(TAG, "已恢复");
            }
        } catch (Exception e) {
            Log.e(TAG, "恢复失败", e);
        }
    }
    
    public void stop() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.getClass().getMethod("stop").invoke(mediaPlayer);
                state = PlayerState.STOPPED;
                notifyStateChanged();
                Log.i(TAG, "已停止");
            }
        } catch (Exception e) {
            Log.e(TAG, "停止失败", e);
        }
    }

    /**
     * Asks VLC directly instead of reading state, so the answer can differ from getState while
     * events are still in flight; returns false when there is no player or reflection fails.
     */
    public boolean isPlaying() {
        try {
            if (mediaPlayer != null) {
                return (boolean) mediaPlayer.getClass().getMethod("isPlaying").invoke(mediaPlayer);
            }
        } catch (Exception e) {
            Log.e(TAG, "检查播放状态失败", e);
        }
        return false;
    }

    /**
     * Returns the requested new state, not a confirmed one: true after asking to resume, false
     * after pausing.
     */
    public boolean togglePlayPause() {
        if (isPlaying()) {
            pause();
            return false;
        } else {
            resume();
            return true;
        }
    }

    public int getProgress() {
        try {
            if (mediaPlayer != null) {
                // The player's position is a fraction from 0 to 1; the progress is a percentage.
                float position = (float) mediaPlayer.getClass().getMethod("getPosition").invoke(mediaPlayer);
                // Example: a position of 0.375 gives 37, because the cast truncates; with no
                // player the method returns 0.
                return (int) (position * 100);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取进度失败", e);
        }
        return 0;
    }

    /**
     * Takes a fraction, not a percentage: seekTo(0.5) jumps to the middle, while a value outside
     * 0..1, such as 50, is silently ignored.
     */
    public void seekTo(float position) {
        try {
            if (mediaPlayer != null && position >= 0 && position <= 1) {
                mediaPlayer.getClass().getMethod("setPosition", float.class).invoke(mediaPlayer, position);
            }
        } catch (Exception e) {
            Log.e(TAG, "设置进度失败", e);
        }
    }

    public int getVolume() {
        try {
            if (mediaPlayer != null) {
                return (int) mediaPlayer.getClass().getMethod("getVolume").invoke(mediaPlayer);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取音量失败", e);
        }
        return 0;
    }

    /**
     * Volumes outside 0..100 are ignored without any notice.
     */
    public void setVolume(int volume) {
        try {
            if (mediaPlayer != null && volume >= 0 && volume <= 100) {
                mediaPlayer.getClass().getMethod("setVolume", int.class).invoke(mediaPlayer, volume);
                Log.d(TAG, "音量设置为: " + volume);
            }
        } catch (Exception e) {
            Log.e(TAG, "设置音量失败", e);
        }
    }

    /**
     * Unmuting sets 100, not the volume in use before muting; the flag also makes a later
     * initialize disable audio entirely.
     */
    public void mute(boolean mute) {
        muteAudio = mute;
        setVolume(mute ? 0 : 100);
    }
    
    // 懒初始化线程池
    private ExecutorService getImageExecutor() {
        if (imageExecutor == null || imageExecutor.isShutdown()) {
            imageExecutor = Executors.newSingleThreadExecutor(r -> 
                new Thread(r, "image-download"));
        }
        return imageExecutor;
    }
    
    // 停止线程池
    private void shutdownImageExecutor() {
        if (imageExecutor != null && !imageExecutor.isShutdown()) {
            imageExecutor.shutdownNow();
            imageExecutor = null;
        }
    }

    public File getImageSaveDir() {
        return imageSaveDir;
    }
    
    /**
     * Only records the URL and folder and creates the folder. Polling begins with
     * startPeriodicCapture, which does nothing until this has run.
     */
    public void startHttpImageMode(String httpUrl, File saveDir) {
        this.httpImageUrl = httpUrl;
        this.imageSaveDir = saveDir;
        this.isHttpImageMode = true;
        
        if (saveDir != null && !saveDir.exists()) {
            saveDir.mkdirs();
        }
    }
    
    public void stopHttpImageMode() {
        isHttpImageMode = false;
        stopImageRefresh();
        shutdownImageExecutor();
    }
    
    public void startPeriodicCapture() {
        if (isHttpImageMode && !isReleased) {
            startImageRefresh();
        }
    }
    
    public void stopPeriodicCapture() {
        stopImageRefresh();
    }
    
    /**
     * Removes any earlier task before posting a new one, so repeated starts never run two loops.
     * The first poll is posted right away; each run reposts itself while the mode is on and stops
     * rescheduling once the mode is off or the player is released.
     */
    private void startImageRefresh() {
        if (imageRefreshHandler == null) {
            imageRefreshHandler = new Handler(Looper.getMainLooper());
        }
        
        if (imageRefreshRunnable != null) {
            imageRefreshHandler.removeCallbacks(imageRefreshRunnable);
        }
        
        imageRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (isHttpImageMode && !isReleased) {
                    fetchAndSaveImage();
                    imageRefreshHandler.postDelayed(this, IMAGE_REFRESH_INTERVAL);
                }
            }
        };
        
        imageRefreshHandler.post(imageRefreshRunnable);
    }
    
    private void stopImageRefresh() {
        if (imageRefreshHandler != null && imageRefreshRunnable != null) {
            imageRefreshHandler.removeCallbacks(imageRefreshRunnable);
        }
        imageRefreshRunnable = null;
    }
    
    private void fetchAndSaveImage() {
        fetchAndSaveImage(System.currentTimeMillis());
    }
    
    /**
     * fallbackTime is the poll moment on the main thread, used when the image yields no accepted
     * time. The URL and folder are copied into locals first, so later changes to the fields do not
     * mix within one download.
     */
    private void fetchAndSaveImage(long fallbackTime) {
        String url = this.httpImageUrl;
        File saveDir = this.imageSaveDir;
        
        if (url == null || url.isEmpty() || saveDir == null) {
            return;
        }
        
        // Skips this poll when the previous download still holds the flag.
        if (!isCapturingImage.compareAndSet(false, true)) {
            return;
        }
        
        getImageExecutor().execute(() -> {
            java.net.HttpURLConnection conn = null;
            java.io.InputStream is = null;
            try {
                java.net.URL imageUrl = new java.net.URL(url);
                conn = (java.net.HttpURLConnection) imageUrl.openConnection();
                // Five-second limits on connect and read bound how long one stuck request can hold
                // the capture flag.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();
                
                if (conn.getResponseCode() == 200) {
                    is = conn.getInputStream();
                    byte[] imageBytes = readAll(is);
                    if (imageBytes == null || imageBytes.length == 0) {
                        // The finally block below still runs on this early return, closing the
                        // stream and clearing the flag.
                        return;
                    }
                    Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    
                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // Example: a 1920x1080 image gives ratio 400/1920 = 0.2083 and height
                        // (int)(1080 * 0.2083) = 225, so it is saved at 400x225; images 400 pixels
                        // wide or narrower keep their size.
                        int targetWidth = 400;
                        if (width > targetWidth) {
                            float ratio = (float) targetWidth / width;
                            int targetHeight = (int) (height * ratio);
                            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                            // createScaledBitmap can return the same object when no scaling is
                            // needed, so the original is recycled only when a new bitmap came
                            // back.
                            if (scaled != bitmap) {
                                bitmap.recycle();
                            }
                            bitmap = scaled;
                        }

                        // Read from the downloaded bytes, since the re-encoded bitmap carries no
                        // EXIF. The Last-Modified and Date headers are tried in turn only when the
                        // earlier source gave zero or less.
                        long timestamp = JpegExif.readDateTimeOriginal(imageBytes);
                        String source = "exif";
                        if (timestamp <= 0) {
                            timestamp = conn.getHeaderFieldDate("Last-Modified", 0);
                            source = "last-modified";
                        }
                        if (timestamp <= 0) {
                            timestamp = parseHttpDate(conn.getHeaderField("Date"));
                            source = "date";
                        }
                        long now = System.currentTimeMillis();
                        // Example: an image time ten minutes ahead of the device clock exceeds the
                        // five-minute tolerance, so the file gets the poll time instead and source
                        // reads fallback.
                        if (timestamp < MIN_VALID_IMAGE_TIME || timestamp > now + FUTURE_TOLERANCE_MS) {
                            timestamp = fallbackTime;
                            source = "fallback";
                        }
                        
                        if (!saveDir.exists()) {
                            saveDir.mkdirs();
                        }
                        
                        // The name carries the chosen timestamp in milliseconds, so two images
                        // resolved to the same timestamp write to the same file.
                        File outputFile = new File(saveDir, "camera_" + timestamp + ".jpg");
                        FileOutputStream fos = new FileOutputStream(outputFile);
                        try {
                            // Quality 50 keeps stored files small; getImage re-encodes at 80 when
                            // it produces Base64.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        bitmap.recycle();
                        
                        // The time lookups and the sweeps read lastModified, not the name, so this
                        // is what lets them find and age the file by its image time rather than
                        // its save time.
                        outputFile.setLastModified(timestamp);
                        Log.d(TAG, "保存HTTP图片: " + outputFile.getName() + " 时间来源=" + source + " remote=" + timestamp);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "下载HTTP图片失败", e);
            } finally {
                if (is != null) {
                    try { is.close(); } catch (Exception ignored) {}
                }
                if (conn != null) {
                    conn.disconnect();
                }
                // Cleared on every exit path, including failures and the early return, so one bad
                // response never stops later polls.
                isCapturingImage.set(false);
                long cleanupNow = System.currentTimeMillis();
                // Sweeps at most once every 30 seconds, removing unmarked images whose
                // lastModified is more than 1800 seconds old.
                if (cleanupNow - lastImageCleanupTime >= 30000) {
                    lastImageCleanupTime = cleanupNow;
                    clearOldImages((int) (IMAGE_RETAIN_MS / 1000));
                }
            }
        });
    }

    /**
     * Reads to the end of the stream with an 8 KB buffer and keeps the whole body in memory, since
     * decoding and EXIF reading both need the full bytes.
     */
    private byte[] readAll(java.io.InputStream is) throws java.io.IOException {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) != -1) {
            baos.write(buf, 0, len);
        }
        return baos.toByteArray();
    }

    /**
     * Expects the day-name, day, month-name, year, time and zone form used in HTTP Date headers,
     * with US locale so the English names parse. A missing or malformed value gives 0, which the
     * caller treats as no timestamp.
     */
    private long parseHttpDate(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            java.util.Date date = format.parse(value.trim());
            return date != null ? date.getTime() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the saved image whose last-modified time is closest to jgsj minus windowSeconds,
     * earlier or later alike. jgsj is parsed as yyyy-MM-dd HH:mm:ss in the device time zone; an
     * empty value falls back to getLatestImage and a malformed one returns null. Files with the
     * fail_ prefix are candidates too, since only the .jpg suffix is filtered.
     */
    public File getjgsjLatestImage(String jgsj, int windowSeconds) {
        if (imageSaveDir == null || !imageSaveDir.exists()) {
            return null;
        }
        if (jgsj == null || jgsj.isEmpty()) {
            return getLatestImage(windowSeconds);
        }
        try {
            java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            long target = fmt.parse(jgsj).getTime() - windowSeconds * 1000L;
            File[] files = imageSaveDir.listFiles((dir, name) -> name.endsWith(".jpg"));
            if (files == null || files.length == 0) {
                return null;
            }
            File best = null;
            long bestDelta = Long.MAX_VALUE;
            for (File f : files) {
                // Example: jgsj at 10:00:00 with windowSeconds 5 targets 09:59:55, so a file at
                // 09:59:53 (2 s off) beats one at 10:00:00 (5 s off).
                long delta = Math.abs(f.lastModified() - target);
                if (delta < bestDelta) {
                    bestDelta = delta;
                    best = f;
                }
            }
            return best;
        } catch (java.text.ParseException e) {
            return null;
        }
    }
    
    /**
     * Picks the image whose last-modified time is nearest to now minus windowSeconds; with 0 that
     * is the file timed closest to the present. On a tie the file listed first is kept, because
     * only a strictly smaller delta replaces it.
     */
    public File getLatestImage(int windowSeconds) {
        if (imageSaveDir == null || !imageSaveDir.exists()) {
            return null;
        }
        
        long now = System.currentTimeMillis();
        long target = now - windowSeconds * 1000L;
        
        File[] files = imageSaveDir.listFiles((dir, name) -> name.endsWith(".jpg"));
        if (files == null || files.length == 0) {
            return null;
        }
        
        File best = null;
        long bestDelta = Long.MAX_VALUE;
        for (File f : files) {
            long delta = Math.abs(f.lastModified() - target);
            if (delta < bestDelta) {
                bestDelta = delta;
                best = f;
            }
        }
        
        return best;
    }
    
    /**
     * Deletes every unmarked .jpg whatever its age; files whose names start with fail_ are kept.
     */
    public void clearSavedImages() {
        if (imageSaveDir == null || !imageSaveDir.exists()) {
            return;
        }
        
        File[] files = imageSaveDir.listFiles((dir, name) -> name.endsWith(".jpg"));
        if (files != null) {
            for (File f : files) {
                if (!isMarkedImage(f)) {
                    try {
                        f.delete();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Example: keepSeconds 1800 at time T removes unmarked files last modified before T minus
     * 1,800,000 ms. Age follows the image time set at save, so a file whose image time is already
     * near the limit is removed soon after it is saved.
     */
    public void clearOldImages(int keepSeconds) {
        if (imageSaveDir == null || !imageSaveDir.exists()) {
            return;
        }

        long cutoff = System.currentTimeMillis() - keepSeconds * 1000L;
        File[] files = imageSaveDir.listFiles((dir, name) -> name.endsWith(".jpg"));
        if (files != null) {
            for (File f : files) {
                if (!isMarkedImage(f)) {
                    try {
                        if (f.lastModified() < cutoff) {
                            f.delete();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
    
    /**
     * Decodes the file and re-encodes it at JPEG quality 80 instead of returning the stored bytes,
     * then encodes to Base64 without line breaks; a missing or undecodable file gives null.
     */
    public String getImage(File imageFile) {
        if (imageFile == null || !imageFile.exists()) {
            return null;
        }
        
        try {
            Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            if (bitmap != null) {
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] bytes = baos.toByteArray();
                return Base64.encodeToString(bytes, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Log.e(TAG, "读取图片失败", e);
        }
        
        return null;
    }
    
    /**
     * Marked files are the ones every cleanup method skips and the ones getMarkedImages returns.
     */
    public boolean isMarkedImage(File imageFile) {
        if (imageFile == null) return false;
        String name = imageFile.getName();
        // 支持新格式 fail__xxx 和旧格式 fail_xxx
        return name.startsWith("fail__") || name.startsWith("fail_");
    }
    
    /**
     * Returns null and leaves the original file in place when the rename fails; on success callers
     * must use the returned File. Markers are written in the map's iteration order, which does not
     * matter for grouping because groupMarkedImages sorts the keys.
     */
    public File renameFailedUpload(File imageFile, Map<String, String> markers) {
        if (imageFile == null || !imageFile.exists() || markers == null) {
            return null;
        }
        
        StringBuilder newName = new StringBuilder();
        newName.append("fail");
        
        // 格式：fail__key1=value1__key2=value2__ts=时间戳.jpg
        for (Map.Entry<String, String> entry : markers.entrySet()) {
            String value = entry.getValue() != null ? entry.getValue() : "";
            // 仅替换文件系统不允许的字符
            value = value.replaceAll("[\\\\/:*?\"<>|]", "_");
            // 空格用下划线代替
            value = value.replace(" ", "_");
            newName.append("__").append(entry.getKey()).append("=").append(value);
        }
        // The ts field sets names apart per millisecond and is dropped again when
        // groupMarkedImages builds its key.
        newName.append("__ts=").append(System.currentTimeMillis()).append(".jpg");
        
        File newFile = new File(imageFile.getParent(), newName.toString());
        if (imageFile.renameTo(newFile)) {
            Log.i(TAG, "已重命名失败上传图片: " + newName.toString());
            return newFile;
        }
        
        return null;
    }
    
    /**
     * Removes unmarked files whose age by lastModified exceeds IMAGE_RETAIN_MS; the comparison
     * selects the same files as clearOldImages(1800).
     */
    public void cleanupUnmarkedImages() {
        if (imageSaveDir == null || !imageSaveDir.exists()) {
            return;
        }
        
        File[] files = imageSaveDir.listFiles((dir, name) -> name.endsWith(".jpg"));
        long now = System.currentTimeMillis();
        
        if (files != null) {
            for (File f : files) {
                if (isMarkedImage(f)) {
                    continue;
                }
                
                try {
                    long age = now - f.lastModified();
                    if (age > IMAGE_RETAIN_MS) {
                        f.delete();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void cleanupRetainedImages() {
        clearOldImages((int) (IMAGE_RETAIN_MS / 1000));
    }
    
    /**
     * The list keeps listFiles order, unsorted, and is empty rather than null when the folder is
     * missing.
     */
    public List<File> getMarkedImages() {
        List<File> markedImages = new ArrayList<>();
        
        if (imageSaveDir == null || !imageSaveDir.exists()) {
            return markedImages;
        }
        
        // 同时匹配新格式 fail__xxx 和旧格式 fail_xxx
        File[] files = imageSaveDir.listFiles((dir, name) -> 
            name.startsWith("fail_") && name.endsWith(".jpg"));
        
        if (files != null) {
            for (File f : files) {
                markedImages.add(f);
            }
        }
        
        return markedImages;
    }
    
    /**
     * 解析失败图片的标记信息
     * 适配新格式 fail__xxx: fail__key1=value1__key2=value2__ts=时间戳.jpg
     * 也兼容旧格式 fail_xxx: fail_action_mxid_rlrq_jgsj_xxx.jpg
     * @param imageFile 图片文件
     * @return 标记字段映射
     */
    public Map<String, String> parseMarkers(File imageFile) {
        Map<String, String> markers = new HashMap<>();
        
        String name = imageFile.getName();
        if (!name.startsWith("fail__") && !name.startsWith("fail_")) {
            return markers;
        }
        
        // 移除扩展名
        int dotIndex = name.lastIndexOf('.');
        // Strips only the last extension; a name with no dot is parsed whole.
        if (dotIndex > 0) {
            name = name.substring(0, dotIndex);
        }
        
        if (name.startsWith("fail__")) {
            // 新格式: fail__key1=value1__key2=value2__...
            name = name.substring(6); // 移除 "fail__"，保留后续（第一个字段直接是 key=value）
            // Example: action=up__mxid=7__ts=1234 splits into action=up, mxid=7 and ts=1234. A
            // part with no = or starting with = is skipped, and a value that contains = keeps it,
            // since only the first = splits.
            String[] nameParts = name.split("__");
            for (String part : nameParts) {
                int eqIndex = part.indexOf('=');
                if (eqIndex > 0) {
                    String key = part.substring(0, eqIndex);
                    String value = part.substring(eqIndex + 1);
                    markers.put(key, value);
                }
            }
        } else if (name.startsWith("fail_")) {
            // 旧格式兼容: fail_action_mxid_rlrq_jgsj_xxx，jgsj 可含下划线，最后一段忽略
            String[] parts = name.split("_");
            // Example: fail_up_7_r_10_30_x splits into seven parts, giving action up, mxid 7, rlrq
            // r and jgsj 10_30, with the last part x ignored; a name with fewer than six parts
            // gives an empty map.
            if (parts.length >= 6) {
                markers.put("action", parts[1]);
                markers.put("mxid", parts[2]);
                markers.put("rlrq", parts[3]);
                StringBuilder jgsjBuilder = new StringBuilder(parts[4]);
                for (int i = 5; i < parts.length - 1; i++) {
                    jgsjBuilder.append("_").append(parts[i]);
                }
                markers.put("jgsj", jgsjBuilder.toString());
            }
        }
        
        return markers;
    }
    
    /**
     * Groups marked images whose markers match on everything except ts, with keys such as
     * action=up|mxid=7|. Files whose names yield no markers are left out, and each group is then
     * ordered oldest first by lastModified.
     */
    public Map<String, List<File>> groupMarkedImages() {
        Map<String, List<File>> groups = new HashMap<>();
        
        List<File> markedImages = getMarkedImages();
        
        for (File img : markedImages) {
            Map<String, String> markers = parseMarkers(img);
            
            if (markers.isEmpty()) continue;
            
            // 使用除 ts 以外的标记字段生成分组键
            // 按字段名排序确保一致性
            List<String> sortedKeys = new ArrayList<>(markers.keySet());
            sortedKeys.remove("ts");
            Collections.sort(sortedKeys);
            StringBuilder keyBuilder = new StringBuilder();
            for (String k : sortedKeys) {
                keyBuilder.append(k).append("=").append(markers.get(k)).append("|");
            }
            String key = keyBuilder.toString();
            
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<>());
            }
            groups.get(key).add(img);
        }
        
        for (List<File> list : groups.values()) {
            Collections.sort(list, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
        }
        
        return groups;
    }
    
    /**
     * Tries the TextureView copy first, then falls back to drawing videoLayout into a new bitmap
     * of its current size; returns null when both fail, for example before layout while the width
     * is still 0.
     */
    public Bitmap capture() {
        Bitmap bitmap = captureFromTextureView();
        if (bitmap != null) {
            return bitmap;
        }
        return captureFromVideoLayout();
    }

    private Bitmap captureFromTextureView() {
        try {
            android.view.TextureView textureView = getTextureView();
            if (textureView != null && textureView.isAvailable()) {
                return textureView.getBitmap();
            }
        } catch (Exception e) {
            Log.e(TAG, "TextureView抓图失败", e);
        }
        return null;
    }

    private Bitmap captureFromVideoLayout() {
        try {
            if (videoLayout != null && videoLayout.getWidth() > 0 && videoLayout.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(videoLayout.getWidth(), videoLayout.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                videoLayout.draw(canvas);
                if (!bitmap.isRecycled()) {
                    return bitmap;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "VideoLayout抓图失败", e);
        }
        return null;
    }
    
    /**
     * Reads the private mSurfaceView field by reflection and returns it only if it is a
     * TextureView. getDeclaredField searches the layout's own class alone, so a missing field or
     * any other view type gives null.
     */
    public TextureView getTextureView() {
        try {
            if (videoLayout != null) {
                java.lang.reflect.Field field = videoLayout.getClass().getDeclaredField("mSurfaceView");
                field.setAccessible(true);
                Object surfaceView = field.get(videoLayout);
                if (surfaceView instanceof TextureView) {
                    return (TextureView) surfaceView;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "查找TextureView失败", e);
        }
        return null;
    }
    
    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
    
    public PlayerState getState() {
        return state;
    }
    
    public String getCurrentUrl() {
        return currentUrl;
    }
    
    /**
     * Applied per media in playMedia, so it affects the next play call, not the current stream.
     */
    public void setHardwareDecoder(boolean enable) {
        this.enableHardwareDecoder = enable;
    }
    
    public void setAutoReconnect(boolean enable) {
        this.autoReconnect = enable;
        if (!enable) {
            cancelReconnect();
        }
    }
    
    public void setReconnectDelay(int delayMs) {
        this.reconnectDelay = delayMs;
    }
    
    private void scheduleReconnect() {
        if (isReleased || currentUrl == null) return;
        
        reconnectAttempts++;
        Log.w(TAG, "计划重连 " + reconnectAttempts + "/" + maxReconnectAttempts);
        
        if (reconnectHandler == null) {
            reconnectHandler = new Handler(Looper.getMainLooper());
        }
        
        if (reconnectRunnable != null) {
            reconnectHandler.removeCallbacks(reconnectRunnable);
        }
        
        // Runs on the main looper after reconnectDelay; with the defaults, each error event is
        // followed by a new play attempt about two seconds later, up to five times.
        reconnectRunnable = () -> {
            if (!isReleased) {
                if (currentUrl.startsWith("rtsp://")) {
                    playRtsp(currentUrl);
                } else if (currentUrl.startsWith("http://") || currentUrl.startsWith("https://")) {
                    playHttp(currentUrl);
                } else {
                    playFile(currentUrl);
                }
            }
        };
        
        reconnectHandler.postDelayed(reconnectRunnable, reconnectDelay);
    }
    
    /**
     * Also resets the attempt counter, so turning auto-reconnect off and on again restores all
     * five attempts.
     */
    private void cancelReconnect() {
        if (reconnectHandler != null && reconnectRunnable != null) {
            reconnectHandler.removeCallbacks(reconnectRunnable);
        }
        reconnectAttempts = 0;
    }
    
    /**
     * Background work stops first, so no poll or retry runs against objects being freed. The
     * player is stopped, detached and released before the LibVLC it was created from, and a
     * detachViews failure is ignored. RELEASED is notified even if native release threw, and the
     * listeners stay registered.
     */
    public void release() {
        isReleased = true;
        stopImageRefresh();
        shutdownImageExecutor();

        cancelReconnect();
        
        try {
            if (mediaPlayer != null) {
                mediaPlayer.getClass().getMethod("stop").invoke(mediaPlayer);
                
                try {
                    mediaPlayer.getClass().getMethod("detachViews").invoke(mediaPlayer);
                } catch (Exception e) {
                }
                
                mediaPlayer.getClass().getMethod("release").invoke(mediaPlayer);
                mediaPlayer = null;
            }
            
            if (libVLC != null) {
                libVLC.getClass().getMethod("release").invoke(libVLC);
                libVLC = null;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "释放播放器失败", e);
        }
        
        state = PlayerState.RELEASED;
        notifyStateChanged();
        
        Log.i(TAG, "VLC播放器已释放");
    }
    
    /**
     * CopyOnWriteArrayList lets listeners be added or removed during a notification without
     * disturbing the loop; adding the same listener twice makes it receive every callback twice.
     */
    public void addListener(PlayerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }
    
    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Creates the player on first use from the stored context and layout, and returns true only
     * when both native objects exist afterward, so a failed initialize reports false.
     */
    private boolean initVLCSafely() {
        if (isReleased) return false;
        
        if (!isAvailable()) {
            Log.w(TAG, "VLC库不可用");
            return false;
        }
        
        if (libVLC == null || mediaPlayer == null) {
            initialize(context, videoLayout);
        }
        
        return libVLC != null && mediaPlayer != null;
    }
    
    /**
     * Exceptions from a listener are swallowed so that one failing listener stops neither the
     * others nor the caller; the three notify methods below follow the same pattern.
     */
    private void notifyStateChanged() {
        for (PlayerListener listener : listeners) {
            try {
                listener.onStateChanged(state);
            } catch (Exception e) {
            }
        }
    }
    
    private void notifyError(String error) {
        for (PlayerListener listener : listeners) {
            try {
                listener.onError(error);
            } catch (Exception e) {
            }
        }
    }

    private void notifyVideoSizeChanged(int width, int height) {
        for (PlayerListener listener : listeners) {
            try {
                listener.onVideoSizeChanged(width, height);
            } catch (Exception e) {
            }
        }
    }

    private void notifyEnded() {
        for (PlayerListener listener : listeners) {
            try {
                listener.onEnded();
            } catch (Exception e) {
            }
        }
    }
}
