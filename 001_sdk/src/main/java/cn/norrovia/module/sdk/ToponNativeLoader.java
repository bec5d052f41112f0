package cn.norrovia.module.sdk;

import android.app.Activity;

import cn.norrovia.base.adv.AdvLoadListener;
import cn.norrovia.base.adv.AdvLoader;
import cn.norrovia.base.adv.AdvStatistics;

import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.NativeAd;
import com.eclipsesource.json.JsonObject;

import java.util.LinkedList;
import java.util.Queue;

/**
 * ToponNativeLoader - Topon原生广告加载器类
 * 实现广告加载器接口AdvLoader，管理Topon原生广告的加载、队列处理和生命周期
 * 使用队列机制，确保广告按顺序加载
 */
public class ToponNativeLoader implements AdvLoader {
    ATNative atNative;  // Topon原生广告加载器
    // 待处理的广告请求项队列
    private Queue<ToponAdRequestItem> pendingItems = new LinkedList<ToponAdRequestItem>();
    /**
     * Only one request is in flight at a time, and loading stays true until onRequestFinished
     * runs.
     */
    public boolean loading = false;  // 标记是否正在加载广告
    public ToponAdRequestItem currentItem = null;  // 当前正在处理的广告请求项
    static final String LOG_TAG = "ULAdvToponNativeItem";  // 日志标签
    NativeAd nativeAd;  // 原生广告对象

    /**
     * 内部类 - 广告请求项
     * 用于封装单个广告请求的数据
     */
    class ToponAdRequestItem {
        JsonObject data = null;

        /**
         * 构造函数
         * @param data - 广告请求数据
         */
        public ToponAdRequestItem(JsonObject data) {
            this.data = data;
        }

        /**
         * 获取广告请求数据
         * @return JsonObject - 广告请求数据
         */
        public JsonObject getData() {
            return this.data;
        }

        /**
         * 设置广告请求数据
         * @param data - 广告请求数据
         */
        public void setData(JsonObject data) {
            this.data = data;
        }
    }

    String placementId;  // 广告位ID
    String scene;  // 广告场景

    /**
     * 构造函数 - 初始化广告加载器
     * @param context - 活动上下文
     * @param scene - 广告场景
     * @param adUnitId - 广告单元ID
     * @param listener - 广告加载器监听器
     */
    public ToponNativeLoader(final Activity context, String scene, final String adUnitId, final AdvLoadListener listener) {
        placementId = adUnitId;
        this.scene = scene;
        // 创建Topon原生广告加载器并设置加载监听器
        atNative = new ATNative(context, adUnitId, new ToponNativeLoadListener(this, listener, context));
    }

    /**
     * 处理广告请求队列 - 依次处理队列中的广告请求
     */
    private void processQueue() {
        // 如果正在加载，直接返回
        if(this.loading) return;
        // 从队列中取出下一个广告请求项
        ToponAdRequestItem requestItem = this.pendingItems.poll();
        // poll returns null on an empty queue, so an idle loader with nothing pending does
        // nothing.
        if(requestItem != null) {
            this.loading = true;
            this.currentItem = requestItem;

            // The request is counted once per dequeued item, before makeAdRequest. The item data
            // is not passed to the SDK.
            AdvStatistics.recordRequest("ULToponNativeAdv", this.placementId);
            // 请求广告
            this.atNative.makeAdRequest();
        }
    }

    /**
     * 广告请求完成回调 - 当前广告请求完成后调用
     * 重置加载状态并处理队列中的下一个请求
     */
    final void onRequestFinished() {
        // This must run after every finished request, success or failure, or later queued items
        // never start.
        this.loading = false;
        this.processQueue();
    }

    /**
     * 将广告请求加入队列并开始处理
     * @param data - 广告请求数据
     */
    public void enqueueAd(JsonObject data) {
        ToponAdRequestItem item = new ToponAdRequestItem(data);
        // The item is queued before processQueue, so an idle loader starts it at once and a busy
        // one runs it later.
        this.pendingItems.offer(item);
        this.processQueue();
    }

    /**
     * 销毁广告加载器
     * 释放加载器资源
     */
    @Override
    public void destroy() {
        // This only drops the reference and does not release the ATNative.
        if(this.atNative != null) this.atNative = null;
    }


}
