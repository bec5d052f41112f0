/*
 * Stand-in for the Huawei ads SDK (openalliance), which is not rebuilt here: 
 * the button that downloads an app ad's app; it shows its style's normal look.
 */
package com.huawei.openalliance.ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AppDownloadButton extends Button {
    private AppDownloadButtonStyle style;

    public AppDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAppDownloadButtonStyle(AppDownloadButtonStyle style) {
        this.style = style;
    }

    public void refreshStatus() {
        // This stub always shows "Install" in the normal style, while the SDK's button follows the
        // app's download and install state.
        setText("Install");
        if (style != null) {
            setBackground(style.normalStyle.background);
            setTextColor(style.normalStyle.textColor);
        }
    }
}
