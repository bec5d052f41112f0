/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which is not rebuilt here: 
 * the info of a shown ad.
 */
package com.anythink.core.api;

public class ATAdInfo {
    private final String adsourceId;

    public ATAdInfo(String adsourceId) {
        this.adsourceId = adsourceId;
    }

    public String getAdsourceId() {
        return adsourceId;
    }
}
