/*
 * Formats a Huawei ad error code into the text passed to load listeners.
 */
package cn.norrovia.module.sdk;

/**
 * The Huawei ad network's messages.
 */
public class ULAdvHuawei {

    public static String getErrorMessage(int errorCode) {
        return "huawei ad error:" + errorCode;
    }
}
