package cn.norrovia.module.sdk;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.ULUserId;

import com.eclipsesource.json.JsonObject;

/**
 * 云存储工具类，用于处理云存储相关的数据解析和转换
 */
public class CloudStorageTool {
    /**
     * 将JSON字符串解析为CloudStorageItem对象
     * @param jsonStr 包含云存储数据的JSON字符串
     * @return 解析后的CloudStorageItem对象
     * @apiNote 该方法会从JSON字符串中提取openId、version、content、userId等字段
     *          若解析失败，会返回包含默认值的CloudStorageItem对象
     */
    public static CloudStorageItem parseCloudStorageItem(String jsonStr) {
        CloudStorageItem retItem = new CloudStorageItem();

        // 获取当前用户ID作为默认值
        String defaultUserId = ULUserId.get(NorroViaManager.getActivity());
        // The current user id is read before parsing. It is used only when the JSON parses but has
        // no userId.
        ULLog.log(LOG_TAG, "StringToCloudStorageItem:defaultUserId:" + defaultUserId);
        ULLog.log(LOG_TAG, "StringToCloudStorageItem:jsonStr:" + jsonStr);

        // Any exception during parsing gives empty strings and zeros. Here userId is "", not the
        // current user id.
        try {
            JsonObject itemJson = JsonObject.readFrom(jsonStr);
            // 从JSON中提取各个字段，若不存在则使用默认值
            retItem.openId = ULTool.getString(itemJson, "openId", "");
            retItem.version = ULTool.getInt(itemJson, "version", 0);
            retItem.content = ULTool.getString(itemJson, "content", "");
            // For example, {"version":2} gives openId "", version 2, content "", the current user
            // id and uploadTime 0.
            retItem.userId = ULTool.getString(itemJson, "userId", defaultUserId);
            retItem.uploadTime = ULTool.getLong(itemJson, "uploadTime", 0L);

            ULLog.log(LOG_TAG, "StringToCloudStorageItem:userId:" + retItem.userId);
        } catch (Exception e) {
            // 解析失败时设置默认值
            retItem.openId = "";
            retItem.version = 0;
            retItem.content = "";
            retItem.userId = "";
            retItem.uploadTime = 0L;
        }

        return retItem;
    }

    // 定义日志标签
    private static final String LOG_TAG = "ULCloudStorageTool";

}
