/*
 * Wraps one shared platform TextToSpeech engine behind a lazily created singleton. The constructor
 * starts creating the engine, and onInit later sets language, pitch and rate and marks the engine
 * ready. speak calls made before then keep only the latest text, which onInit replays. Once ready,
 * speak posts the actual call to the main thread and attaches a progress listener that tracks the
 * speaking flag and forwards start, done and error to the optional callback on the main thread.
 * release shuts the engine down and clears the singleton, so the next getInstance builds a new
 * one.
 */
package com.taldazo.tmr.app.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;

/**
 * 全局语音播报工具类，使用系统 TextToSpeech 引擎。
 *
 * <p>特点：</p>
 * <ul>
 *   <li>单例模式，全局共享</li>
 *   <li>自动初始化 TTS 引擎</li>
 *   <li>初始化完成前的播报请求会暂存，就绪后播报最近一条</li>
 *   <li>新的播报会打断正在进行的播报</li>
 *   <li>支持语速和音调调整</li>
 * </ul>
 */
public class TtsUtil implements TextToSpeech.OnInitListener {

  private static final String TAG = "TtsUtil";
  private static TtsUtil instance;

  private Context context;
  private TextToSpeech tts;
  private boolean isInitialized = false;
  private boolean isSpeaking = false;
  private String pendingText = null;
  private Handler handler;
  private TtsCallback callback;

  /** TTS 播报状态回调 */
  public interface TtsCallback {
    default void onStart() {}
    default void onDone() {}
    default void onError(String error) {}
  }

  private TtsUtil(Context context) {
    // The application context is kept so the singleton does not hold on to an activity.
    this.context = context.getApplicationContext();
    this.handler = new Handler(Looper.getMainLooper());
    // Passing this registers onInit for the engine's result; until it arrives, isInitialized stays
    // false.
    tts = new TextToSpeech(this.context, this);
  }

  /** 获取单例实例 */
  public static synchronized TtsUtil getInstance(Context context) {
    // Only the first caller's context is used; contexts passed later are ignored.
    if (instance == null) {
      instance = new TtsUtil(context);
    }
    return instance;
  }

  /** 释放资源 */
  public void release() {
    if (tts != null) {
      tts.stop();
      tts.shutdown();
      tts = null;
    }
    // Clearing the singleton lets getInstance create a fresh engine afterwards.
    instance = null;
    isInitialized = false;
  }

  @Override
  public void onInit(int status) {
    if (status == TextToSpeech.SUCCESS) {
      int result = tts.setLanguage(Locale.CHINESE);
      // Falls back to the device default locale when Chinese data is missing or unsupported.
      if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
        Log.w(TAG, "Chinese not supported, using default");
        tts.setLanguage(Locale.getDefault());
      }
      tts.setPitch(1.0f);
      tts.setSpeechRate(1.0f);
      isInitialized = true;
      Log.i(TAG, "TTS initialized");
      // Only the last text requested before init is replayed, because each early speak call
      // overwrites pendingText.
      if (pendingText != null) {
        String text = pendingText;
        pendingText = null;
        speak(text);
      }
    } else {
      Log.e(TAG, "TTS init failed");
      if (callback != null) {
        callback.onError("TTS初始化失败");
      }
    }
  }

  /** 播报文本 */
  public void speak(String text) {
    if (!isInitialized) {
      // Overwrites any earlier pending text, so only the latest request survives.
      pendingText = text;
      Log.w(TAG, "TTS not ready, pending: " + text);
      return;
    }
    if (text == null || text.isEmpty()) return;
    // Cuts off current speech; QUEUE_FLUSH below also drops anything still queued in the engine.
    if (isSpeaking) {
      tts.stop();
    }
    handler.post(() -> {
      if (tts == null) return;
      // The listener's methods may run off the main thread, so user callbacks are re-posted to the
      // main handler.
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
          isSpeaking = true;
          Log.d(TAG, "TTS start");
          if (callback != null) handler.post(() -> callback.onStart());
        }
        @Override
        public void onDone(String utteranceId) {
          isSpeaking = false;
          Log.d(TAG, "TTS done");
          if (callback != null) handler.post(() -> callback.onDone());
        }
        @Override
        public void onError(String utteranceId) {
          isSpeaking = false;
          Log.e(TAG, "TTS error");
          if (callback != null) handler.post(() -> callback.onError("播报失败"));
        }
      });
      // The utterance id is built from the current time in milliseconds.
      int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utterance_" + System.currentTimeMillis());
      if (result != TextToSpeech.SUCCESS) {
        Log.e(TAG, "Speak failed: " + result);
        // This runs inside the posted block, already on the main thread, so the callback is called
        // directly.
        if (callback != null) callback.onError("播报失败");
      }
    });
  }

  /** 播报设备发现通知 */
  public void speakDeviceFound(String name, double distance) {
    // A non-positive distance is spoken as unknown; 3.456 formats as one decimal, "3.5米", using
    // the default locale.
    String distText = distance > 0 ? String.format("%.1f米", distance) : "未知距离";
    speak("发现设备，" + name + "，距离" + distText);
  }

  /** 播报设备名称和重量 */
  public void speakWeightFound(String name, double weight) {
    speak(name + "，" + weight);
  }

  /** 停止播报 */
  public void stop() {
    // Acts only while isSpeaking is true, which the progress listener sets in onStart.
    if (tts != null && isSpeaking) {
      tts.stop();
      isSpeaking = false;
    }
  }

  /** 是否正在播报 */
  public boolean isSpeaking() {
    return isSpeaking;
  }

  /** 设置回调 */
  public void setCallback(TtsCallback callback) {
    this.callback = callback;
  }

  /** 设置语速 */
  public void setSpeechRate(float rate) {
    if (tts != null) tts.setSpeechRate(rate);
  }

  /** 设置音调 */
  public void setPitch(float pitch) {
    if (tts != null) tts.setPitch(pitch);
  }
}
