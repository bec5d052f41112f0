/*
 * Subclasses implement loadAd for their network and report back through onLoadSuccess or
 * onLoadFailed. The base turns each raw ad into an item of the given class and passes the whole
 * list to the callback in a single call.
 */
package cn.norrovia.base.adv;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads native ads of one unit and hands them on as items of the given class, one per ad.
 */
public abstract class NativeAdAdapter<T> {

    public interface LoadCallback<I> {
        void onLoadSuccess(List<I> items);

        void onLoadFailed(String message);
    }

    protected final String adUnitId;
    private final Class<? extends NativeAdItem<T>> adClass;
    private final LoadCallback<NativeAdItem<T>> callback;

    public NativeAdAdapter(String adUnitId, Class<? extends NativeAdItem<T>> adClass, LoadCallback<NativeAdItem<T>> callback) {
        this.adUnitId = adUnitId;
        this.adClass = adClass;
        this.callback = callback;
    }

    public void load() {
        loadAd();
    }

    protected abstract void loadAd();

    protected void onLoadSuccess(List<T> ads) {
        List<NativeAdItem<T>> items = new ArrayList<>();
        try {
            for (T ad : ads) {
                // The item class needs an accessible no-argument constructor. If any item fails to
                // build, none are delivered, and the callback instead gets a failure naming the
                // class.
                NativeAdItem<T> item = adClass.getDeclaredConstructor().newInstance();
                item.setAdData(ad);
                items.add(item);
            }
        } catch (Exception e) {
            onLoadFailed("item " + adClass.getName() + ":" + e);
            return;
        }
        callback.onLoadSuccess(items);
    }

    protected void onLoadFailed(String message) {
        callback.onLoadFailed(message);
    }
}
