package cn.norrovia.module.sdk;

/**
 * AdStatusCodes - 广告状态码定义类
 */
public class AdStatusCodes {
    public static final int LOAD_FAILED_CODE = 1002;
    public static final int SHOW_FAILED_CODE = 1003;
    public static final int CLICK_EVENT_CODE = 4001;
    public static final int CLOSE_EVENT_CODE = 4002;
}
