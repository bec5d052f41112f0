/*
 * Redeems a CDK code over HTTP and hands the server's JSON reply back to the game. Requests arrive
 * through onJsonAPI with cmd "/c/useCdkey", and useCdkey builds a GET URL from the request fields
 * and the SDK config. The reply is passed on through NorroViaManager.JsonRpcCall under the same
 * command name. The module steps aside when another module already listens for "eventUseCdkey".
 */
package cn.norrovia.module.sdk;

import android.net.Uri;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.utils.ULHttpUtil;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import events.core.dispatch.EventDispatcher;

public class ULCdk extends ULModuleBase {

    private static final String TAG = "ULCdk";
    private static final String cdkUseUrl = "https://common.cdkservice.example/cdk/usecdkv8";


    public static void useCdkey(JsonValue data){
        // 先检测其他模块是否已有该功能
        if (EventDispatcher.getInstance().hasListener("eventUseCdkey")) {
            ULLog.warn(TAG, "检测到有其他模块的cdk兑换,本模块兑换功能不予以使用.");
            return;
        }

        ULLog.debug(TAG, "useCdkey -----> " + data.toString());
        // data must be a JSON object; missing userId or cdkStr fall back to "000".
        JsonObject obj = data.asObject();
        String userId = ULTool.getString(obj, "userId","000");
        String cdkStr = ULTool.getString(obj, "cdkStr","000");
        // The SDK config can replace the default endpoint through s_sdk_common_cdk_url.
        String cdkUrl = ULTool.getString(ULTool.getSdkConfig(), "s_sdk_common_cdk_url", cdkUseUrl);
        String channelId = ULTool.getString(ULTool.getSdkConfig(), "cop_channel_id", "0");
        String gameId = ULTool.getString(ULTool.getSdkConfig(), "s_prj_id", "2");
        String gameVersion = ULTool.getString(obj, "gameVersion", "0");


        // Only userId, cdkStr and gameVersion are URI-encoded, so a userId of "a b" is sent as
        // "a%20b". gameId and channelId come from config and are inserted as they are.
        String finalUrl = String.format("%s?platform=android&userId=%s&cdkStr=%s&gameId=%s&channelId=%s&gameVersion=%s", cdkUrl, Uri.encode(userId), Uri.encode(cdkStr), gameId, channelId, Uri.encode(gameVersion));
        ULLog.debug(TAG, "useCdkey -----> requsturl: " + finalUrl);
        ULHttpUtil.request(new ULHttpUtil.Request(finalUrl), new ULHttpUtil.Callback.JsonCallback() {
            @Override
            public void onJsonResult(JsonValue result) {
                ULLog.info(TAG, "useCdkey:onResult:" + result);
                // The server reply is forwarded unchanged. On failure onError only logs, so the
                // game gets no callback.
                NorroViaManager.JsonRpcCall("/c/useCdkey", result);
                ULLog.warn(TAG, "useCdkey -----> finish1! ");
            }

            @Override
            public void onError(String msg) {
                ULLog.warn(TAG, "onError:" + msg);
            }

            // Casts the raw result to JsonValue so that both callback paths go through
            // onJsonResult.
            public void onResult(Object result) {
                onJsonResult((JsonValue) result);
            }
        });

    }


    @Override
    public void onInitModule() {
        ULLog.info(TAG, "init");
    }

    @Override
    public JsonObject processRequest(JsonObject data) {
        return null;
    }

    @Override
    public String handleSyncCall(String cmd) {
        return null;
    }

    @Override
    public String onJsonAPI(String data) {
        JsonObject dataObj = JsonObject.readFrom(data);
        // onJsonAPI expects a string "cmd" field. Unknown commands are ignored, and the result is
        // always null.
        String cmd = dataObj.get("cmd").asString();
        JsonValue jdata = dataObj.get("data");
        switch (cmd) {
            case "/c/useCdkey":
                useCdkey(jdata);
                break;
        }

        return null;
    }

    @Override
    public void onStop() {

    }
}
