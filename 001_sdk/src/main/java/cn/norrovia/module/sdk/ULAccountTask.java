/*
 * Writes each account event as one info log line with its id, code and message under the
 * ULAccountTask tag.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.ULLog;

/**
 * Account events (the cloud-save steps), recorded in the log.
 */
public class ULAccountTask {
    private static final String TAG = "ULAccountTask";

    public static void reportEvent(String id, String code, String msg) {
        ULLog.info(TAG, "event:" + id + ",code:" + code + ",msg:" + msg);
    }
}
