/*
 * NativeAdvManager calls this once per key and activity, passing a listener that answers that
 * loader's queued requests.
 */
package cn.norrovia.base.adv;

import android.app.Activity;

/**
 * Makes the loader of an ad key; format is the ad key.
 */
public interface NativeAdvLoaderFactory {
    AdvLoader create(Activity act, String format, String adUnitId, AdvLoadListener callback);
}
