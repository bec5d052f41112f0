package cn.norrovia.module.sdk;

import android.os.Handler;
import android.os.Looper;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.launch.ULSplashActivity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeEventListener;

import events.core.dispatch.EventDispatcher;

/**
 * ToponNativeEventListener - Topon原生广告事件监听器
 * 实现ATNativeEventListener接口，处理原生广告的各种事件
 * 包括广告点击、展示、视频播放等事件的处理
 */
class ToponNativeEventListener implements ATNativeEventListener {
    /**
     * 持有外部类ToponNativeLoadListener的引用
     */
    final ToponNativeLoadListener loadListener;
    /**
     * This is the view hidden after an impression, kept apart from the view passed into each
     * callback.
     */
    final ATNativeAdView adView;

    /**
     * 构造函数 - 初始化事件监听器
     * @param loadListener 原生广告加载监听器实例
     * @param v 广告视图对象
     */
    ToponNativeEventListener(ToponNativeLoadListener loadListener, ATNativeAdView v) {
        this.loadListener = loadListener;
        adView = v;
    }

    /**
     * 当广告被点击时调用
     * 记录日志，开屏页存在时发送开屏点击事件
     */
    @Override
    public void onAdClicked(ATNativeAdView view, ATAdInfo entity) {
        ULLog.log(ToponNativeLoader.LOG_TAG, "onAdClicked");
        // The splash click event is posted only while a ULSplashActivity instance exists. Other
        // clicks are only logged.
        if(ULSplashActivity.instance != null) {
            EventDispatcher.getInstance().dispatch("eventOnToponNativeSplashClick", null);
        }
    }

    /**
     * 当广告展示时调用
     * 记录日志，将广告视图设为透明并在1秒后隐藏
     */
    @Override
    public void onAdImpressed(ATNativeAdView view, ATAdInfo entity) {
        ULLog.log(ToponNativeLoader.LOG_TAG, "onAdImpressed");
        // Without a current activity the view is left untouched.
        if(NorroViaManager.getActivity() != null) {
            // Alpha 0 hides the view at once. The task posted 1000 ms later on the main thread
            // then sets it INVISIBLE.
            adView.setAlpha(0.0f);
            new Handler(Looper.getMainLooper()).postDelayed(new HideViewRunnable(this), 1000);
        }
    }

    /**
     * 当广告视频播放结束时调用
     * 记录日志
     */
    @Override
    public void onAdVideoEnd(ATNativeAdView view) {
        ULLog.log(ToponNativeLoader.LOG_TAG, "onAdVideoEnd");
    }

    /**
     * 当广告视频播放进度更新时调用
     * 记录日志
     */
    @Override
    public void onAdVideoProgress(ATNativeAdView view, int progress) {
        ULLog.log(ToponNativeLoader.LOG_TAG, "onAdVideoProgress");
    }

    /**
     * 当广告视频开始播放时调用
     * 记录日志
     */
    @Override
    public void onAdVideoStart(ATNativeAdView view) {
        ULLog.log(ToponNativeLoader.LOG_TAG, "onAdVideoStart");
    }
}
