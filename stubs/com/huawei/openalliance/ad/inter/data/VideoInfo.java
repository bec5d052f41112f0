/*
 * Stand-in for the Huawei ads SDK (openalliance), which is not rebuilt here: 
 * an ad video.
 */
package com.huawei.openalliance.ad.inter.data;

public class VideoInfo {
    private final String videoDownloadUrl;

    public VideoInfo(String videoDownloadUrl) {
        this.videoDownloadUrl = videoDownloadUrl;
    }

    public String getVideoDownloadUrl() {
        return videoDownloadUrl;
    }
}
