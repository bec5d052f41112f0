package cn.norrovia.module.sdk;

import cn.norrovia.base.NorroVia;
import cn.norrovia.utils.ResourceUtils;

/**
 * HuaweiInterNativeItem - 使用inter模板的华为原生广告项
 * 继承自HuaweiNativeItem，提供广告模板布局和广告类型定义
 */
public class HuaweiInterNativeItem extends HuaweiNativeItem {
    /**
     * 返回广告模板布局ID
     * @return 布局资源ID
     */
    public int getLayoutRes() {
        // The layout is found by name at runtime, so renaming the resource breaks this lookup with
        // no compile error.
        return ResourceUtils.getLayoutId(NorroVia.getApplication(), "ul_huawei_native_ad_inter_template");
    }

    /**
     * 返回广告类型
     * @return 广告类型
     */
    public cn.norrovia.base.adv.AdvConfig.AdType getAdType() {
        return cn.norrovia.base.adv.AdvConfig.AdType.INTER;
    }
}
