/*
 * Keeps a process-wide count of ad requests under the key "source/adId" and logs each request.
 * Both methods lock the class, so the read-then-increment in recordRequest cannot interleave
 * across threads.
 */
package cn.norrovia.base.adv;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the ad requests made, by source and placement.
 */
public class AdvStatistics {
    private static final Map<String, Integer> requests = new HashMap<>();

    public static synchronized void recordRequest(String source, String adId) {
        requests.put(source + "/" + adId, getRequestCount(source, adId) + 1);
        AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(new String[]{"request", source, adId}));
    }

    public static synchronized int getRequestCount(String source, String adId) {
        Integer count = requests.get(source + "/" + adId);
        return count == null ? 0 : count;
    }
}
