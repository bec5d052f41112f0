/*
 * Stand-in for the Huawei ads SDK (openalliance), which is not rebuilt here: 
 * the look of the download button.
 */
package com.huawei.openalliance.ad.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class AppDownloadButtonStyle {
    public static class Style {
        Drawable background;
        int textColor = Color.BLACK;

        public void setBackground(Drawable background) {
            this.background = background;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }
    }

    protected final Style normalStyle = new Style();

    public AppDownloadButtonStyle(Context context) {
    }
}
