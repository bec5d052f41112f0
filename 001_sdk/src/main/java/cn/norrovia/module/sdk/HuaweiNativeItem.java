package cn.norrovia.module.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.adv.NativeAdItem;
import cn.norrovia.utils.ResourceUtils;

import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.inter.data.ImageInfo;
import com.huawei.openalliance.ad.inter.data.VideoInfo;
import com.huawei.openalliance.ad.views.AppDownloadButton;
import com.huawei.openalliance.ad.views.AppDownloadButtonStyle;
import com.huawei.openalliance.ad.views.NativeVideoView;
import com.huawei.openalliance.ad.views.PPSNativeView;

import java.util.List;

/**
 * HuaweiNativeItem - 华为原生广告项类
 * 继承自NativeAdItem，用于管理华为原生广告的生命周期和显示
 * 支持视频播放、广告点击和状态变化的回调处理
 */
public abstract class HuaweiNativeItem extends NativeAdItem<INativeAd> {
    private static final String LOG_TAG = "ULAdvHuaweiNativeItem";  // 日志标签
    private NativeVideoView videoView;  // 原生广告视频视图
    /**
     * This is set by onVideoStop. Once it is true, resume no longer restarts playback.
     */
    private boolean videoStopped = false;  // 标记视频是否已停止

    /**
     * 获取广告模板类型
     * 默认返回0
     * @return 广告模板类型
     */
    public int getTemplateType() {return 0; }

    /**
     * 销毁广告项，释放资源
     * 停止并销毁视频视图
     */
    public void destroy() {
        // The null check and clearing the field make repeated calls a no-op.
        if(this.videoView != null) {
            this.videoView.stop();
            this.videoView.destroyView();
            this.videoView = null;
        }
    }

    /**
     * 暂停广告
     */
    @Override
    public void pause() { if(this.videoView != null) {this.videoView.pause(); } }

    /**
     * 恢复广告
     * 如果视频未停止，则恢复播放
     */
    @Override
    public void resume() {
        if(this.videoView != null && !this.videoStopped) {this.videoView.play();}
    }

    /**
     * 获取额外数据
     * 默认返回null
     * @param data 广告数据
     * @return 额外数据对象
     */
    @Override
    public Object getExtraData(INativeAd data) { return null; }

    /**
     * 获取广告标签文本
     * @param data 广告数据
     * @return 标签文本
     */
    @Override
    public String getLabel(INativeAd data) { return data.getLabel();}

    /**
     * 获取广告描述文本
     * @param data 广告数据
     * @return 描述文本
     */
    @Override
    public String getDescription(INativeAd data) { return data.getDescription();}

    /**
     * 获取广告图标URL
     * @param data 广告数据
     * @return 图标URL，如果没有图标则返回null
     */
    @Override
    public String getIconUrl(INativeAd data) {
        ImageInfo icon = data.getIcon();
        return icon != null?icon.getUrl():null;
    }

    /**
     * 绑定数据到视图
     * 初始化视频视图、设置广告视图事件监听器和处理下载按钮
     * @param container 广告容器视图
     * @param listener 广告点击和状态变化回调
     */
    public void bindData(ViewGroup container, final NativeAdItem.EventListener listener) {
        final INativeAd ad = this.getAdData();  // 获取广告数据
        // A video view is looked up only when the subclass reports a positive id. Zero or less
        // means there is no video slot.
        if(this.getVideoViewId() > 0) {
            this.videoView = container.findViewById(this.getVideoViewId());
            if(this.videoView != null) {
                this.videoView.setNativeAd(ad);
                this.videoView.setVideoEventListener(new NativeVideoView.VideoEventListener() {
                    public void onControlPanelHide(boolean flag, int time) {
                        ULLog.log(LOG_TAG, "onControlPanelHide");
                    }

                    public void onControlPanelShow(boolean flag, int time) {
                        ULLog.log(LOG_TAG, "onControlPanelShow");
                    }

                    public void onVideoComplete() {
                        ULLog.log(LOG_TAG, "onVideoComplete");
                        // Replaying on completion makes the video loop until it is stopped or
                        // destroyed.
                        HuaweiNativeItem.this.videoView.play();
                    }

                    public void onVideoMute(boolean flag) {
                        ULLog.log(LOG_TAG, "onVideoMute");
                    }

                    public void onVideoPause() {
                        ULLog.log(LOG_TAG, "onVideoPause");
                    }

                    public void onVideoStart() {
                        ULLog.log(LOG_TAG, "onVideoStart");
                    }

                    public void onVideoStop() {
                        ULLog.log(LOG_TAG, "onVideoStop");
                        // A stop is final for this item, because resume checks this flag and will
                        // not replay.
                        HuaweiNativeItem.this.videoStopped = true;
                    }
                });
                // Playback starts as soon as the data is bound.
                this.videoView.play();
            }
        }

        ad.setAutoDownloadApp(true);
        // The template must contain a PPSNativeView with getNativeViewId(). Otherwise nativeView
        // is null and register throws a NullPointerException.
        final PPSNativeView nativeView = container.findViewById(this.getNativeViewId());
        if(this.videoView != null) {
            nativeView.register(ad, this.videoView);
        }
        else {
            nativeView.register(ad);
        }

        // 设置广告点击监听器
        nativeView.setOnNativeAdClickListener(new PPSNativeView.OnNativeAdClickListener() {
            @Override
            public void onClick(View view) {
                ULLog.log(LOG_TAG, "bindData:onClick");
                if(listener != null) {
                    listener.onClick();
                }
            }
        });
        // 设置广告状态变化监听器
        nativeView.setOnNativeAdStatusChangedListener(new PPSNativeView.OnNativeAdStatusChangedListener() {
            @Override
            public void onStatusChanged() {
                ULLog.log(LOG_TAG, "bindData:onStatusChanged");
                if(listener != null) {
                    // A status change is reported to the caller as onShow, not as a separate
                    // status event.
                    listener.onShow();
                }
            }
        });
        // 查找并设置下载按钮样式
        AppDownloadButton downloadButton = container.findViewById(ResourceUtils.getViewId(container.getContext(), "ul_native_ad_button"));
        // The download button is optional. When the template lacks it, the rest of the binding is
        // unchanged.
        if(downloadButton != null) {
            downloadButton.setAppDownloadButtonStyle(new DownloadButtonStyle(container.getContext()));
            // register reports whether the button was accepted. A rejected button is GONE, so it
            // takes no layout space.
            if(nativeView.register(downloadButton)) {
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.refreshStatus();
            } else {
                downloadButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 空实现
     * @param container 广告容器视图
     * @param listener 广告点击和状态变化回调
     */
    public void onBindView(ViewGroup container, NativeAdItem.EventListener listener) {
    }

    /**
     * 获取广告容器视图，默认返回null
     * @return 容器视图
     */
    public ViewGroup getAdContainer() {
        // A null return means this item supplies no container of its own.
        return null;
    }

    /**
     * 获取图片URL
     * 从广告图片信息列表中获取第一张图片的URL
     * @param data 广告数据
     * @return 图片URL，如果没有图片信息则返回null
     */
    @Override
    public String getImageUrl(INativeAd data) {
        List<ImageInfo> imageInfos = data.getImageInfos();
        // Only the first image is used, and a null or empty list gives null.
        if(imageInfos != null && imageInfos.size() > 0) {
            ImageInfo info = imageInfos.get(0);
            return info != null ? info.getUrl() : null;
        }

        return null;
    }

    /**
     * 获取广告操作按钮文本
     * @param data 广告数据
     * @return 操作按钮文本
     */
    @Override
    public String getCta(INativeAd data) {
        return data.getCta();
    }

    /**
     * 获取广告标题
     * @param data 广告数据
     * @return 广告标题
     */
    @Override
    public String getTitle(INativeAd data) {
        return data.getTitle();
    }

    /**
     * 获取视频URL
     * 从广告视频信息中获取视频的下载URL
     * @param data 广告数据
     * @return 视频URL，如果没有视频信息则返回null
     */
    @Override
    public String getVideoUrl(INativeAd data) {
        VideoInfo videoInfo = data.getVideoInfo();
        return videoInfo != null ? videoInfo.getVideoDownloadUrl() : null;
    }


    class DownloadButtonStyle extends AppDownloadButtonStyle {
        public DownloadButtonStyle(Context context) {
            super(context);
            // The drawable is looked up by name at runtime. Only the normal state is restyled,
            // with white text.
            super.normalStyle.setBackground(context.getResources().getDrawable(ResourceUtils.getDrawableId(context, "hiad_app_down_btn_normal_hm")));
            super.normalStyle.setTextColor(Color.WHITE);
        }
    }



}
