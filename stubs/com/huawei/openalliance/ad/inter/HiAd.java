/*
 * Stand-in for the Huawei ads SDK (openalliance), which is not rebuilt here: 
 * the SDK entry.
 */
package com.huawei.openalliance.ad.inter;

import android.content.Context;

public class HiAd {
    private static final HiAd instance = new HiAd();

    public static HiAd getInstance(Context context) {
        return instance;
    }

    /**
     * Ignores its flag in this stub, unlike Huawei's HiAd.
     */
    public void enableUserInfo(boolean enable) {
    }
}
