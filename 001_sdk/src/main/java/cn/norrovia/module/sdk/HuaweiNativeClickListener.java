package cn.norrovia.module.sdk;

import android.view.View;

import cn.norrovia.base.ULLog;

import com.huawei.openalliance.ad.views.PPSNativeView;

/**
 * HuaweiNativeClickListener - 原生广告点击监听器
 * 实现PPSNativeView.OnNativeAdClickListener接口，处理原生广告的点击事件
 */
class HuaweiNativeClickListener implements PPSNativeView.OnNativeAdClickListener {
    /**
     * 持有外部类HuaweiNativeAdListener的引用
     */
    final HuaweiNativeAdListener owner;

    /**
     * 构造函数 - 初始化点击监听器
     * @param adListener 原生广告监听器实例
     */
    HuaweiNativeClickListener(HuaweiNativeAdListener adListener) {
        // owner is stored but not used by onClick.
        owner = adListener;
    }

    /**
     * 当原生广告被点击时调用
     * @param view 被点击的广告视图
     */
    @Override
    public void onClick(View view) {
        // This only logs and forwards no click, unlike the click listener set in
        // HuaweiNativeItem.bindData.
        ULLog.log(HuaweiNativeLoader.LOG_TAG, "onClick");
    }
}
