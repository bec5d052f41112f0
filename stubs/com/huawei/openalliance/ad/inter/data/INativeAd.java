/*
 * Stand-in for the Huawei ads SDK (openalliance), which is not rebuilt here: 
 * a loaded native ad. Odd-numbered ads are app ads (with an app to download) and carry a video.
 */
package com.huawei.openalliance.ad.inter.data;

import java.util.Collections;
import java.util.List;

public class INativeAd {
    private final String slotId;
    private final int number;
    private final boolean test;
    private boolean autoDownloadApp = false;

    public INativeAd(String slotId, int number, boolean test) {
        this.slotId = slotId;
        this.number = number;
        this.test = test;
    }

    public String getTitle() {
        return (test ? "Test ad " : "Huawei ad ") + number;
    }

    public String getDescription() {
        return "Ad " + number + " of slot " + slotId;
    }

    public String getLabel() {
        return "AD";
    }

    public ImageInfo getIcon() {
        return new ImageInfo("file:///android_asset/ul_native_ad_icon.png");
    }

    public List<ImageInfo> getImageInfos() {
        return Collections.singletonList(new ImageInfo("file:///android_asset/ul_native_ad_icon.png"));
    }

    public String getCta() {
        return isAppAd() ? "Install" : "Open";
    }

    public VideoInfo getVideoInfo() {
        return isAppAd() ? new VideoInfo("file:///android_asset/huawei_ad_" + number + ".mp4") : null;
    }

    public boolean isAppAd() {
        return number % 2 == 1;
    }

    public void setAutoDownloadApp(boolean autoDownloadApp) {
        this.autoDownloadApp = autoDownloadApp;
    }
}
