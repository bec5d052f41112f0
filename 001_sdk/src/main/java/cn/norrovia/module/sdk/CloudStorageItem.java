package cn.norrovia.module.sdk;

import com.eclipsesource.json.JsonObject;

/**
 * 云存储项类，用于封装云存储数据项的结构
 * 包含用户ID、开放ID、版本号、内容和上传时间等信息
 */
public class CloudStorageItem {
    /** 存储内容 */
    public String content;
    /** 上传时间 */
    public long uploadTime;
    /** 用户ID */
    public String userId;
    /** 开放ID */
    public String openId;
    /** 数据版本号 */
    public int version;

    /**
     * 将CloudStorageItem对象转换为JsonObject
     * @return 转换后的JsonObject对象
     */
    public JsonObject toJsonObject() {
        JsonObject retInfo= new JsonObject();
        // Null strings are left out, while version and uploadTime are always written, as 0 when
        // unset. For example, an empty item gives {"version":0,"uploadTime":0}.
        if(this.openId != null)retInfo.set("openId", this.openId);
        retInfo.set("version", this.version);
        if(this.content != null)retInfo.set("content", content);
        if(this.userId != null)retInfo.set("userId", this.userId);
        retInfo.set("uploadTime", this.uploadTime);

        return retInfo;
    }

    /**
     * 将CloudStorageItem对象转换为JSON字符串
     * @return 转换后的JSON字符串
     */
    public String toJsonString() {
        return this.toJsonObject().toString();
    }

    /**
     * 获取CloudStorageItem对象的字符串表示
     * @return 格式化的字符串，包含所有属性
     */
    @Override
    public String toString() {
        // Unset strings print as the literal text null inside the quotes.
        return "ULCloudStorageItem{" +
                "openId='" + openId + '\'' +
                ", version=" + version +
                ", content='" + content + '\'' +
                ", userId='" + userId + '\'' +
                ", uploadTime=" + uploadTime +
                '}';
    }
}
