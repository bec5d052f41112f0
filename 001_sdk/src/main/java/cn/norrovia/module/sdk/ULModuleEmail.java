/*
 * Handles two email requests, sending mail to users and fetching a user's mail, by talking to a
 * configured HTTP server. onJsonAPI reads a command envelope and routes each command to a handler.
 * Each handler builds a request, and its callback reports the outcome through
 * NorroViaManager.JsonRpcCall on a matching result path, with code 1 for success and 0 for
 * failure. onInitModule must run first, because until then the module stays disabled and answers
 * every request with "unsupported" without touching the network.
 */
package cn.norrovia.module.sdk;

import android.text.TextUtils;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.utils.ULHttpUtil;
import cn.norrovia.utils.ULJsonUtil;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.HashMap;
import java.util.Map;

public class ULModuleEmail extends ULModuleBase {

    private static final String TAG = "ULModuleEmail";

    /**
     * Base for both request URLs; onInitModule replaces it with the configured value.
     */
    private static String serverUrl = "https://email.example/email2";
    /**
     * Stays false until onInitModule reads the switch. While false, both handlers reply
     * immediately with code 0 and make no HTTP call.
     */
    private static boolean enabled = false;

    @Override
    public void onInitModule() {
        ULLog.info(TAG, "onInitModule");
        serverUrl = ULTool.getConfigString("s_sdk_email_server_url", "http://email.example/email2");
        // Only a configured value of exactly 1 turns the feature on; the default 0 or any other
        // number leaves it off.
        enabled = ULTool.getConfigInt("n_sdk_ul_email_switch", 0) == 1;
    }

    @Override
    public JsonObject onSupportCheck(JsonObject flags) {
        // Reports the switch by mutating the caller's flags object in place; the null return
        // carries nothing.
        flags.set("isSupportULEmail", enabled);
        return null;
    }

    /**
     * Builds the reply for a mailbox query. Every failure path passes null emailData, so the key
     * is then absent and callers must check code before reading it. gameId is echoed as the caller
     * sent it, even when empty and a configured id was used for the request.
     */
    private void sendUserEmailResult(int code, String msg, String gameId, String userId, JsonArray emailData, String userData) {
        JsonObject resultData = new JsonObject();
        resultData.set("code", code);
        resultData.set("msg", msg);
        resultData.set("gameId", gameId);
        resultData.set("userId", userId);

        if (emailData != null) {
            resultData.set("emailData", emailData);
        }
        resultData.set("userData", userData);

        NorroViaManager.JsonRpcCall("/c/getUserEmailResult", resultData);
    }

    /**
     * Echoes every request field back, together with userData, so the caller can match this
     * asynchronous reply to the request that caused it.
     */
    private void sendEmailToUserResult(int code, String msg, String gameId, int expiration,
                                       String title, String content, JsonArray attachment, JsonArray userIds,
                                       String userData) {
        JsonObject resultData = new JsonObject();
        resultData.set("code", code);
        resultData.set("msg", msg);
        resultData.set("gameId", gameId);
        resultData.set("expiration", expiration);
        resultData.set("title", title);
        resultData.set("content", content);
        resultData.set("attachment", attachment);
        resultData.set("userIds", userIds);
        resultData.set("userData", userData);

        NorroViaManager.JsonRpcCall("/c/sendEmailToUserResult", resultData);
    }

    /**
     * Missing fields fall back to empty strings, empty arrays or 0, so a partial request is still
     * sent. The result always arrives later through sendEmailToUserResult, never as a return
     * value.
     */
    private void sendEmailToUser(JsonObject jsonObject) {
        final String userData = ULJsonUtil.getString(jsonObject, "userData", "");
        final String title = ULJsonUtil.getString(jsonObject, "title", "");
        final String content = ULJsonUtil.getString(jsonObject, "content", "");
        final JsonArray attachment = ULJsonUtil.getJsonArray(jsonObject, "attachment", new JsonArray());
        final JsonArray userIds = ULJsonUtil.getJsonArray(jsonObject, "userIds", new JsonArray());
        final int expiration = ULJsonUtil.getInt(jsonObject, "expiration", 0);

        final String gameId = ULJsonUtil.getString(jsonObject, "gameId", "");

        if (!enabled) {
            sendEmailToUserResult(0, "unsupported",
                    gameId, expiration, title, content,
                    attachment, userIds, userData
            );
            return;
        }

        // An empty gameId is replaced by the configured game id, but only for the outgoing
        // request; replies still echo the original value.
        String requestGameId = gameId;
        int nGameId = 0;
        if (TextUtils.isEmpty(requestGameId)) {
            requestGameId = ULConfig.getGameId();
        }

        // The server takes a numeric gameId. A non-numeric id makes the parse throw, the exception
        // is swallowed, and the request goes out with gameId 0.
        try {
            nGameId = Integer.parseInt(requestGameId);
        } catch (Exception e) {
        }

        JsonObject postData = new JsonObject();
        postData.set("gameId", nGameId);
        postData.set("bAll", 0);
        postData.set("expiration", expiration);
        postData.set("title", title);
        postData.set("content", content);
        postData.set("attachment", attachment);
        postData.set("userIds", userIds);
        ULLog.info(TAG, "postData:" + postData.toString());

        // getBytes uses the platform default charset, which on Android is UTF-8 and so matches the
        // Content-Type header.
        byte[] postBytes = postData.toString().getBytes();
        String url = String.format("%s/sendEmailToUser",
                serverUrl
        );

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=utf-8");

        ULHttpUtil.Request request = new ULHttpUtil.Request(url, headers, postBytes,
                ULHttpUtil.Method.POST);

        // A transport error is reported as code 0 with a fixed message. A server "code" of 0 maps
        // to success (1). Any other code, including the -1 used when the key is missing, maps to 0
        // with the server's message.
        ULHttpUtil.request(request, new ULHttpUtil.Callback.JsonCallback() {
            @Override
            public void onError(String errorMessage) {
                ULLog.error(TAG, "onError:" + errorMessage);

                sendEmailToUserResult(0, "请求失败",
                        gameId, expiration, title, content,
                        attachment, userIds, userData
                );
            }

            @Override
            public void onJsonResult(JsonValue result) {
                ULLog.info(TAG, "onResult:" + result);
                JsonObject jsonResult = ULJsonUtil.asJsonObject(result, null);

                int code = ULJsonUtil.getInt(jsonResult, "code", -1);
                // When the server sends no msg, the whole response object's text becomes the
                // message, so the caller still sees what came back.
                String msg = ULJsonUtil.getString(jsonResult, "msg", String.valueOf(jsonResult));

                if (code == 0) {
                    sendEmailToUserResult(1, "success",
                            gameId, expiration, title, content,
                            attachment, userIds, userData
                    );
                } else {
                    sendEmailToUserResult(0, msg,
                            gameId, expiration, title, content,
                            attachment, userIds, userData
                    );
                }
            }

            @Override
            public void onResult(Object result) {
                onJsonResult((JsonValue) result);
            }
        });
    }

    /**
     * Fetches a user's mailbox with a GET request and reports it through sendUserEmailResult,
     * following the same enabled check and code mapping as sendEmailToUser.
     */
    private void queryUserEmail(JsonObject jsonObject) {
        final String userId = ULJsonUtil.getString(jsonObject, "userId", "");

        // gameId为空时，使用配置的GameId
        final String gameId = ULJsonUtil.getString(jsonObject, "gameId", "");

        final String userData = ULJsonUtil.getString(jsonObject, "userData", "");

        if (!enabled) {
            sendUserEmailResult(0, "unsupported",
                    gameId, userId, null, userData);
            return;
        }

        String requestGameId = gameId;
        if (TextUtils.isEmpty(requestGameId)) {
            requestGameId = ULConfig.getGameId();
        }

        // Parameters are inserted as given. For example, gameId "12" and userId "u1" produce
        // serverUrl + "/getUserEmail?gameId=12&userId=u1".
        String url = String.format("%s/getUserEmail?gameId=%s&userId=%s",
                serverUrl, requestGameId, userId);

        ULHttpUtil.Request request = new ULHttpUtil.Request(url);

        ULLog.info(TAG, "url:" + url);
        ULHttpUtil.request(request, new ULHttpUtil.Callback.JsonCallback() {
            @Override
            public void onError(String errorMessage) {
                ULLog.error(TAG, "onError:" + errorMessage);

                sendUserEmailResult(0, "请求失败",
                        gameId, userId, null, userData);
            }

            @Override
            public void onJsonResult(JsonValue result) {
                ULLog.info(TAG, "onResult:" + result);
                JsonObject jsonResult = ULJsonUtil.asJsonObject(result, null);

                int code = ULJsonUtil.getInt(jsonResult, "code", -1);
                String msg = ULJsonUtil.getString(jsonResult, "msg", "");
                // A successful response without "data" still yields an empty array, so a success
                // reply always carries emailData.
                JsonArray emailData = ULJsonUtil.getJsonArray(jsonResult, "data", new JsonArray());

                if (code == 0) {
                    sendUserEmailResult(1, "success",
                            gameId, userId, emailData, userData);
                } else {
                    sendUserEmailResult(0, msg,
                            gameId, userId, null, userData);
                }
            }

            @Override
            public void onResult(Object result) {
                onJsonResult((JsonValue) result);
            }
        });
    }

    /**
     * No synchronous commands exist; every result is delivered through RPC.
     */
    @Override
    public String handleSyncCall(String jsonString) {
        return null;
    }

    /**
     * Expects {"cmd": ..., "data": {...}}. Unknown commands are ignored, and any parse or handler
     * exception is swallowed, in which case no result RPC is sent. The null return is constant.
     */
    @Override
    public String onJsonAPI(String jsonString) {
        try {
            JsonObject jsonObject = JsonObject.readFrom(jsonString);
            String cmd = ULJsonUtil.getString(jsonObject, "cmd", "");
            JsonObject jsonData = ULJsonUtil.getJsonObject(jsonObject, "data", null);
            switch (cmd) {
                case "/c/sendEmailToUser": {
                    sendEmailToUser(jsonData);
                }
                break;

                case "/c/getUserEmail": {
                    queryUserEmail(jsonData);
                }
                break;

                default:
                    break;
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void onDisposeModule() {

    }
}
