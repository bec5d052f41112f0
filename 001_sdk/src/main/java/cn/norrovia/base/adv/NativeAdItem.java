/*
 * Wraps one raw ad object of type T, set after construction. Network subclasses must supply the
 * template layout, the screen kind, binding and pause/resume, and readers that pull each text and
 * media field out of a raw ad. The view ids are looked up by name in the app's resources, so a
 * template must contain views with those names.
 */
package cn.norrovia.base.adv;

import android.view.ViewGroup;

import cn.norrovia.base.NorroVia;
import cn.norrovia.utils.ResourceUtils;

/**
 * One loaded native ad of type T, shown with its own template (getLayoutRes): the caller inflates
 * the template, puts it on screen and binds the ad to it.
 */
public abstract class NativeAdItem<T> {
    private T adData;

    /** What the item tells its caller. */
    public interface EventListener {
        void onClick();

        void onShow();
    }

    public T getAdData() {
        return adData;
    }

    public void setAdData(T adData) {
        this.adData = adData;
    }

    /** The template's native view, which the ad is registered with. */
    public int getNativeViewId() {
        return ResourceUtils.getViewId(NorroVia.getApplication(), "ul_native_view");
    }

    /** The template's video view; 0 or less when there is no video slot. */
    public int getVideoViewId() {
        // Like getNativeViewId, this needs NorroVia.onCreate to have run, since the resources come
        // from the application it stored.
        return ResourceUtils.getViewId(NorroVia.getApplication(), "ul_native_video");
    }

    public abstract int getLayoutRes();

    public abstract AdvConfig.AdType getAdType();

    public abstract void bindData(ViewGroup container, EventListener listener);

    public abstract void pause();

    public abstract void resume();

    public abstract Object getExtraData(T data);

    public abstract String getTitle(T data);

    public abstract String getDescription(T data);

    public abstract String getLabel(T data);

    public abstract String getIconUrl(T data);

    public abstract String getImageUrl(T data);

    public abstract String getCta(T data);

    public abstract String getVideoUrl(T data);
}
