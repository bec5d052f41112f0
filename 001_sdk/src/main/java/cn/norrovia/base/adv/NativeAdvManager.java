/*
 * Keeps, per ad key, a registered factory, the loader it last made, the activity that loader was
 * made for, and a FIFO of waiting requests. load reuses the loader while the activity is the same
 * instance and otherwise replaces all three with fresh ones. Each finished load pops the oldest
 * request from that loader's own queue and answers its listener.
 */
package cn.norrovia.base.adv;

import android.app.Activity;

import com.eclipsesource.json.JsonObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Native ad loads by ad key: each key has one loader for the activity it loads on, made by the
 * factory registered for it, and its requests are answered in the order they were made.
 */
public class NativeAdvManager {

    public interface LoadListener {
        void onLoadFailed(JsonObject object, String adType, String adId, String message);

        void onLoadSuccess(JsonObject object, String adType, String adId, NativeAdvResult adResult);
    }

    private static class Request {
        final JsonObject data;
        final String adId;
        final LoadListener listener;

        Request(JsonObject data, String adId, LoadListener listener) {
            this.data = data;
            this.adId = adId;
            this.listener = listener;
        }
    }

    private final Map<String, NativeAdvLoaderFactory> factories = new HashMap<>();
    private final Map<String, AdvLoader> loaders = new HashMap<>();
    private final Map<String, Activity> loaderActivities = new HashMap<>();
    /**
     * Each queue is captured by its loader's listener. When a key's entry is replaced, results
     * from the old loader still answer the old queue's requests, not the new ones.
     */
    private final Map<String, Queue<Request>> pending = new HashMap<>();

    public void register(String key, NativeAdvLoaderFactory factory) {
        factories.put(key, factory);
    }

    public NativeAdvLoaderFactory getRegistered(String key) {
        return factories.get(key);
    }

    public void load(Activity activity, final String key, String adId, JsonObject data, LoadListener listener) {
        NativeAdvLoaderFactory factory = factories.get(key);
        if (factory == null) {
            // Without a factory, the listener fails at once with the key as adType, and nothing is
            // queued.
            listener.onLoadFailed(data, key, adId, "no loader registered for " + key);
            return;
        }
        AdvLoader loader = loaders.get(key);
        // This is an identity comparison, so a new activity instance for the same key, even of the
        // same class, gets a fresh loader and queue. Only the creating call's adId reaches the
        // factory; later calls reuse the loader and keep their own adId only in the request.
        if (loader == null || loaderActivities.get(key) != activity) {
            final Queue<Request> requests = new LinkedList<>();
            loader = factory.create(activity, key, adId, new AdvLoadListener() {
                @Override
                public void onLoadSuccess(NativeAdvResult result) {
                    // Results are matched to requests purely by order, so the loader must report
                    // exactly one result per enqueueAd, in order. A result with no waiting request
                    // is dropped.
                    Request request = requests.poll();
                    if (request != null) {
                        request.listener.onLoadSuccess(request.data, key, request.adId, result);
                    }
                }

                @Override
                public void onLoadFailed(String message) {
                    Request request = requests.poll();
                    if (request != null) {
                        request.listener.onLoadFailed(request.data, key, request.adId, message);
                    }
                }
            });
            loaders.put(key, loader);
            loaderActivities.put(key, activity);
            pending.put(key, requests);
        }
        // The request is queued before enqueueAd, so a loader that answers synchronously still
        // finds it.
        pending.get(key).offer(new Request(data, adId, listener));
        loader.enqueueAd(data);
    }
}
