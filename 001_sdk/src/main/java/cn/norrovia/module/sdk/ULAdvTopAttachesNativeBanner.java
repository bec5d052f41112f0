/*
 * Banner variant of ULAdvTopAttachesNativeBase, passing it the BANNER type and a key of class
 * name, underscore and data.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.adv.AdvManager;

public class ULAdvTopAttachesNativeBanner extends ULAdvTopAttachesNativeBase {

    public ULAdvTopAttachesNativeBanner(String data) {
        super(data, AdvManager.AdvType.BANNER.name(), String.format("%s%s%s", ULAdvTopAttachesNativeBanner.class.getSimpleName(), "_", data));
    }
}
