/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which is not rebuilt here: 
 * a native ad's material: the texts and images the app renders.
 */
package com.anythink.nativead.unitgroup.api;

public class CustomNativeAd {
    private final String placementId;
    private final int number;
    private boolean destroyed = false;

    public CustomNativeAd(String placementId, int number) {
        this.placementId = placementId;
        this.number = number;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getTitle() {
        return "Native ad " + number;
    }

    public String getDescriptionText() {
        return "Ad " + number + " of placement " + placementId;
    }

    /** A local image: the stand-in fetches nothing. */
    public String getIconImageUrl() {
        return "file:///android_asset/ul_native_ad_icon.png";
    }

    public String getMainImageUrl() {
        return getIconImageUrl();
    }

    public String getAdType() {
        return "0";
    }

    public String getCallToActionText() {
        return "Open";
    }

    public String getAdFrom() {
        return "TopOn";
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
