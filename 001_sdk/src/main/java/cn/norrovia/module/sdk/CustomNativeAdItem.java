package cn.norrovia.module.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.norrovia.base.adv.AdvLoadListener;
import cn.norrovia.base.adv.NativeRenderItem;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;

/**
 * 自渲染广告项，持有CustomNativeAd对象，销毁时一并释放
 */
public class CustomNativeAdItem extends NativeRenderItem {
    /**
     * 构造函数 - 初始化自定义原生广告项
     * @param context 应用上下文
     * @param nativeAd 原生广告对象
     * @param adViewContent 广告展示容器
     * @param adClickViewRoot 广告点击区域容器
     * @param listener 广告监听器
     */
    public CustomNativeAdItem(Activity context, Object nativeAd, ViewGroup adViewContent,
                              View adClickViewRoot, AdvLoadListener listener) {
        super(context, nativeAd, adViewContent, adClickViewRoot, listener);
    }

    /**
     * 销毁广告实例，释放CustomNativeAd
     */
    @Override
    public void destroy() {
        // Base cleanup runs first, then the ad object is destroyed. getAdObject must hold a
        // CustomNativeAd, or the cast throws ClassCastException.
        super.destroy();
        if(getAdObject() != null) ((CustomNativeAd)this.getAdObject()).destroy();
    }
}
