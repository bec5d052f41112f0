/*
 * A single shared instance that formats ad steps as pipe-joined fields and writes them at info
 * level, so they print only while ULLog's debug flag is on.
 */
package cn.norrovia.base.adv;

import android.text.TextUtils;

import cn.norrovia.base.ULLog;

/**
 * The ad steps, recorded in the log.
 */
public class AdvEventLog {
    private static final String TAG = "AdvEventLog";
    private static final AdvEventLog instance = new AdvEventLog();

    public static AdvEventLog getInstance() {
        return instance;
    }

    public String build(String[] parts) {
        return TextUtils.join("|", parts);
    }

    public void record(String step) {
        ULLog.info(TAG, step);
    }
}
