/*
 * Contract for a per-placement native loader: queue a request with its data, and release the
 * loader when done.
 */
package cn.norrovia.base.adv;

import com.eclipsesource.json.JsonObject;

/**
 * Loads native ads for one placement, one request at a time in order.
 */
public interface AdvLoader {
    void enqueueAd(JsonObject data);

    void destroy();
}
