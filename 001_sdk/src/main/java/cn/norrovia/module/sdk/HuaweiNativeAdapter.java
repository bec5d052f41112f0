package cn.norrovia.module.sdk;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroVia;
import cn.norrovia.base.adv.NativeAdAdapter;
import cn.norrovia.base.adv.NativeAdItem;

import com.huawei.openalliance.ad.inter.HiAd;
import com.huawei.openalliance.ad.inter.NativeAdLoader;
import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.inter.listeners.NativeAdListener;

import java.util.List;
import java.util.Map;

/**
 * HuaweiNativeAdapter - 华为原生广告适配器类
 * 继承自NativeAdAdapter，用于包装和管理华为原生广告加载器
 */
public class HuaweiNativeAdapter extends NativeAdAdapter<INativeAd> {
    private NativeAdLoader adLoader;  // 华为原生广告加载器
    private NativeAdListener adListener;  // 原生广告监听器
    private static final String LOG_TAG = "ULAdvHuaweiNativeAdapter";  // 日志标签

    /**
     * 构造函数 - 初始化广告加载器和监听器
     * @param adUnitId - 广告单元ID
     * @param adClass - 广告类对象
     * @param listener - 广告加载回调
     */
    public HuaweiNativeAdapter(String adUnitId, Class<? extends NativeAdItem> adClass, NativeAdAdapter.LoadCallback<NativeAdItem<INativeAd>> listener) {
        super(adUnitId, (Class) adClass, listener);
        // 创建原生广告监听器，处理广告加载成功和失败事件
        adListener = new NativeAdListener() {
            public void onAdFailed(int errorId) {
                String errorMsg = ULAdvHuawei.getErrorMessage(errorId);  // 根据错误码获取错误信息
                ULLog.error(LOG_TAG, "onAdFailed:" + errorMsg);
                onLoadFailed(errorMsg);  // 处理广告加载失败的情况
            }

            public void onAdsLoaded(Map<String, List<INativeAd>> map) {
                ULLog.log(LOG_TAG, "onAdsLoaded" + map);
                // A null map is ignored, so neither onLoadSuccess nor onLoadFailed runs and the
                // caller gets no callback.
                if (map != null) {
                    // 从返回结果中获取当前广告单元ID对应的广告列表
                    List<INativeAd> ads = map.get(adUnitId);
                    // 处理广告加载成功的情况
                    onLoadSuccess(ads);
                }
            }
        };

        // 初始化华为广告SDK并启用用户信息
        HiAd.getInstance(NorroVia.getApplication()).enableUserInfo(true);
        // The loader is bound to this one ad unit, and onAdsLoaded looks up its results under the
        // same id.
        adLoader = new NativeAdLoader(NorroVia.getApplication(), new String[]{adUnitId});
        adLoader.setListener(adListener);
    }

    /**
     * 启动广告加载流程
     */
    protected void loadAd() {
        // HuaweiNativeLoader passes the same 4 but reads the second argument from config, while
        // this adapter always passes false.
        adLoader.loadAds(4, false);
    }
}
