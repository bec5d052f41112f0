/*
 * A loader fires this callback once per finished request, with either a result or a reason.
 */
package cn.norrovia.base.adv;

/**
 * Hears each request of an AdvLoader finish.
 */
public interface AdvLoadListener {
    void onLoadSuccess(NativeAdvResult result);

    void onLoadFailed(String message);
}
