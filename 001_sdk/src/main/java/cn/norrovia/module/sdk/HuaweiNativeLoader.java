package cn.norrovia.module.sdk;

import android.app.Activity;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.adv.AdvLoadListener;
import cn.norrovia.base.adv.AdvLoader;
import cn.norrovia.base.adv.AdvStatistics;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.huawei.openalliance.ad.inter.HiAd;
import com.huawei.openalliance.ad.inter.NativeAdLoader;
import com.huawei.openalliance.ad.inter.listeners.NativeAdListener;

import java.util.LinkedList;
import java.util.Queue;

/**
 * HuaweiNativeLoader - 华为原生广告加载器类
 * 实现广告加载器接口AdvLoader，管理华为原生广告的加载、队列处理和生命周期
 * 使用队列机制，确保广告按顺序加载
 */
public class HuaweiNativeLoader implements AdvLoader {
    private NativeAdLoader loader;  // 华为原生广告加载器
    private NativeAdListener adListener;  // 原生广告监听器
    // 待处理的广告请求项队列
    private Queue<AdRequestItem> pendingItems = new LinkedList<AdRequestItem>();
    /**
     * Only one request is in flight at a time, and loading stays true until onRequestFinished
     * runs.
     */
    public boolean loading = false;  // 标记是否正在加载广告
    public AdRequestItem currentItem = null;  // 当前正在处理的广告请求项
    static final String LOG_TAG = "ULAdvHuaweiNativeLoader";  // 日志标签

    String adUnitId;  // 广告单元ID
    private AdvLoadListener listener;  // 广告加载器监听器
    String slotId;  // 广告位ID

    /**
     * 内部类 - 广告请求项
     * 用于封装单个广告请求的数据
     */
    public class AdRequestItem {
        JsonObject data = null;

        /**
         * 构造函数
         * @param data - 广告请求数据
         */
        public AdRequestItem(JsonObject data) {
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

    /**
     * 构造函数 - 初始化广告加载器
     * @param context - 活动上下文
     * @param slotId - 广告位ID
     * @param adUnitId - 广告单元ID
     * @param listener - 广告加载器监听器
     */
    public HuaweiNativeLoader(Activity context, final String slotId, String adUnitId, AdvLoadListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
        this.slotId = slotId;

        // 创建广告监听器
        adListener = new HuaweiNativeAdListener(this, listener, adUnitId);

        // 初始化华为广告SDK
        HiAd.getInstance(context).enableUserInfo(true);
        loader = new NativeAdLoader(context, new String[]{this.adUnitId});
        loader.setListener(this.adListener);
    }

    /**
     * 处理广告请求队列 - 依次处理队列中的广告请求
     */
    private void processQueue() {
        // 如果正在加载，直接返回
        if (loading) return;

        // 从队列中取出下一个广告请求项
        AdRequestItem requestItem = pendingItems.poll();
        // poll returns null on an empty queue, so an idle loader with nothing pending does
        // nothing.
        if (requestItem != null) {
            loading = true;
            currentItem = requestItem;
            ULLog.log(LOG_TAG, "handleAdItemQueue:" + currentItem.data);

            // The request is counted once per dequeued item, before the SDK call. Every item loads
            // the same adUnitId, and the item data is only logged and kept in currentItem.
            AdvStatistics.recordRequest("ULHuaweiNativeAdv", this.adUnitId);
            // 检查是否使用测试模式
            boolean isTestMode = ULTool.getBooleanConfig("b_sdk_adv_huawei_test", false);
            loader.loadAds(4, isTestMode);
        }
    }

    /**
     * 广告请求完成回调 - 当前广告请求完成后调用
     * 重置加载状态并处理队列中的下一个请求
     */
    final void onRequestFinished() {
        // This must run after every finished request, success or failure, or later queued items
        // never start.
        loading = false;
        processQueue();
    }

    /**
     * 将广告请求加入队列并开始处理
     * @param data - 广告请求数据
     */
    public void enqueueAd(JsonObject data) {
        ULLog.log(LOG_TAG, "load:" + data);
        AdRequestItem item = new AdRequestItem(data);
        // The item is queued before processQueue, so an idle loader starts it at once and a busy
        // one runs it after the current request.
        pendingItems.offer(item);
        processQueue();
    }

    /**
     * 销毁广告加载器
     * 释放加载器资源
     */
    @Override
    public void destroy() {
        // This only drops the reference and makes no SDK release call.
        if (this.loader != null) this.loader = null;
    }
}
