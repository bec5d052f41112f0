/*
 * Bridges a game's leaderboard commands to a remote rank service over HTTP and reports each
 * outcome back asynchronously. onJsonAPI parses a JSON command and picks a handler by its "cmd"
 * path. The handler translates the game's rank id into the server's id through a config map,
 * builds a request and hands it to one of three senders. The senders POST to the server URL plus
 * "/rank/<action>", treat a response "code" of 1 as success and call back. The handler's reply
 * helper then pushes a result object with code 1 or 0 to the game, and no state is kept between
 * calls except what each callback captures.
 */
package cn.norrovia.module.sdk;

import android.net.Uri;
import android.text.TextUtils;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.interfaces.callback.ULCompleteCallback;
import cn.norrovia.base.interfaces.callback.ULResultCallback;
import cn.norrovia.utils.ULCipherUtil;
import cn.norrovia.utils.ULHttpUtil;
import cn.norrovia.utils.ULJsonUtil;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ULRankList extends ULModuleBase {
    /**
     * Log tag used by every log line in this module.
     */
    private static final String TAG = "ULRankList";

    /**
     * Config key of a JSON object whose member names are the game's rank ids and whose values are
     * the server's rank ids; getRankIdFromMap reads it on every lookup.
     */
    private static final String RANK_IDS_MAP_KEY = "o_sdk_rank_list_ids_map";

    @Override
    public void onInitModule() {
        // Only logs; the module needs no setup, because each request reads config at call time.
        ULLog.error(TAG, "onInitModule");
    }

    @Override
    public String handleSyncCall(String cmd) {
        // Returns null for any synchronous command; the rank commands are handled only in
        // onJsonAPI.
        return null;
    }

    @Override
    public JsonObject processRequest(JsonObject data) {
        // Returns null for any request object; this module answers only through onJsonAPI.
        return null;
    }

    @Override
    public String onJsonAPI(String jsonString) {
        // Results never come back through the return value. Each command replies later through
        // NorroViaManager.JsonRpcCall on its own "<cmd>Result" path. Input that cannot be parsed and
        // unknown commands return null, and nothing is sent back to the game.
        JsonObject inputJson;
        try {
            inputJson = JsonObject.readFrom(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            ULLog.error(TAG, "onJsonAPI:Parse Json Error:" + jsonString);
            return null;
        }

        // A missing "cmd" becomes the empty string, which matches no case below. A missing "data"
        // is passed on as null, and each handler reads its fields through ULTool getters with
        // defaults.
        String cmd = ULTool.getString(inputJson, "cmd", "");
        JsonObject data = ULTool.getJsonObject(inputJson, "data", null);
        // The case strings must match the game's command paths exactly. Each handler's reply path
        // is the same string with "Result" appended, so renaming one side breaks the pairing.
        switch (cmd) {
            case "/c/getRankInfo":
                handleGetRankInfo(data);
                break;
            case "/c/getUserInfoByIdInRank":
                handleGetUserInfoByIdInRank(data);
                break;
            case "/c/getUserInfoByIdListInRank":
                handleGetUserInfoByIdListInRank(data);
                break;
            case "/c/getUserInfoListByRankId":
                handleGetUserInfoListByRankId(data);
                break;
            case "/c/getUserNumInRank":
                handleGetUserNumInRank(data);
                break;
            case "/c/modifyScoreByArray":
                handleModifyScoreByArray(data);
                break;
            case "/c/reportUserInfoInRank":
                handleReportUserInfoInRank(data);
                break;
            case "/c/updateRankUserData":
                handleUpdateRankUserData(data);
                break;
        }
        return null;
    }

    /**
     * Left empty; the module holds no resources of its own.
     */
    @Override
    public void onDisposeModule() {

    }


    /**
     * 获取排行榜信息
     *
     * @param data in:
     *             rankId       --必须:string 排行的id
     *             isLast       --必须:boolean 是否是该回调的最后一次执行;
     *             userData     --非必须:string 用于标记游戏侧回调返回
     */
    private void handleGetRankInfo(JsonObject data) {
        // isLast is forwarded to the server and echoed in the reply, while userData is only
        // echoed, so the game can match the reply to its call.
        final String rankId = ULTool.getString(data, "rankId", "");
        final boolean isLast = ULTool.getBoolean(data, "isLast", false);
        final String userData = ULTool.getString(data, "userData", "");

        // An unmapped rank id fails at once, without any network call. The reply still carries the
        // game's own rankId, not the server one.
        String sdkRankId = getRankIdFromMap(rankId);
        if (TextUtils.isEmpty(sdkRankId)) {
            replyRankInfoError(userData, rankId, isLast, "rankId not configurate");
            return;
        }

        // Unlike the other queries, this one goes out as flat form fields through
        // sendRankParamRequest, with isLast as "1" or "0". For example, server id 7 with isLast
        // true sends rankId=7 and isLast=1 beside gameId.
        Map<String, String> param = new HashMap<>();
        param.put("rankId", sdkRankId);
        param.put("isLast", isLast ? "1" : "0");

        ULLog.info(TAG, "doGetRankInfo:param:" + param);
        // The reply reuses the game's rankId and puts the server's "msg" object under "info"
        // unchanged.
        sendRankParamRequest("getRankInfo", param, new ULResultCallback<JsonObject>() {
            @Override
            public void onResult(JsonObject result) {
                replyRankInfoSuccess(userData, rankId, isLast, result);
            }

            @Override
            public void onFailure(Object msg) {
                ULLog.error(TAG, "doGetRankInfo:onError:" + msg);
                replyRankInfoError(userData, rankId, isLast, "onFailure:" + msg);
            }
        });
    }

    /**
     * Error reply for getRankInfo: code 0 with the failure text and no "info" member.
     */
    private void replyRankInfoError(String userData, String rankId, boolean isLast, String msg) {
        JsonObject lastResult = new JsonObject();
        lastResult.set("code", 0);
        lastResult.set("msg", msg);
        lastResult.set("userData", userData);
        lastResult.set("rankId", rankId);
        lastResult.set("isLast", isLast);

        NorroViaManager.JsonRpcCall("/c/getRankInfoResult", lastResult);
    }

    /**
     * Success reply: code 1 with the server result under "info"; the other fields echo the
     * request.
     */
    private void replyRankInfoSuccess(String userData, String rankId, boolean isLast, JsonObject info) {
        JsonObject lastResult = new JsonObject();
        lastResult.set("code", 1);
        lastResult.set("msg", "获取成功");
        lastResult.set("userData", userData);
        lastResult.set("rankId", rankId);
        lastResult.set("isLast", isLast);
        lastResult.set("info", info);
        NorroViaManager.JsonRpcCall("/c/getRankInfoResult", lastResult);
    }


    /**
     * 上报用户数据
     *
     * @param data in:
     *             rankId       --必须:string 排行的id
     *             userData     --非必须:string 用于标记游戏侧回调返回
     *             userInfo     --必须:Json 需要上报的用户数据
     */
    private void handleReportUserInfoInRank(JsonObject data) {
        ULLog.info(TAG, "doReportUserInfoInRank:" + data);
        final String rankId = ULTool.getString(data, "rankId", "");
        final String userData = ULTool.getString(data, "userData", "");
        // A missing userInfo becomes an empty object, so the uid check below then fails with its
        // own message.
        final JsonObject userInfo = ULTool.getJsonObject(data, "userInfo", new JsonObject());

        String uid = ULTool.getString(userInfo, "uid", "");
        String score = ULTool.getString(userInfo, "score", "");

        // Checks run in a fixed order (rankId, uid, score, then the id mapping), and only the
        // first failing one is reported.
        if (TextUtils.isEmpty(rankId)) {
            replyReportError(userData, rankId, userInfo, "rankId为空");
            return;
        }

        if (TextUtils.isEmpty(uid)) {
            replyReportError(userData, rankId, userInfo, "uid为空");
            return;
        }

        if (TextUtils.isEmpty(score)) {
            replyReportError(userData, rankId, userInfo, "score为空");
            return;
        }

        String sdkRankId = getRankIdFromMap(rankId);
        if (TextUtils.isEmpty(sdkRankId)) {
            replyReportError(userData, rankId, userInfo, String.format("游戏传入的排行榜类型id:%s对应的数据库排行榜类型id未配置", rankId));
            return;
        }
        // A mapped id that is not an integer is logged and left at 0, and the request is still
        // sent with rank id 0.
        int sdk_rank_id = 0;
        try {
            sdk_rank_id = Integer.parseInt(sdkRankId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The server takes parallel arrays. Here each holds one entry, so index 0 of uidArray,
        // scoreArray and dataArray describes the same player.
        JsonObject postInfo = new JsonObject();
        {
            JsonArray uidArray = new JsonArray();
            uidArray.add(uid);
            postInfo.set("uidArray", uidArray);
        }

        {
            JsonArray scoreArray = new JsonArray();
            scoreArray.add(score);
            postInfo.set("scoreArray", scoreArray);
        }

        {
            JsonArray userDataArray = new JsonArray();
            // The whole userInfo, uid and score included, is serialized and stored as that
            // player's custom data. For example, {"uid":"u1","score":"50"} goes in as that exact
            // text.
            userDataArray.add(userInfo.toString());
            postInfo.set("dataArray", userDataArray);
        }

        // Sent encrypted in a JSON body. Success carries no data, so the reply echoes the
        // submitted userInfo.
        sendRankJsonRequest("updatePlayersData", sdk_rank_id, postInfo.toString(), new ULCompleteCallback() {
            @Override
            public void onSuccess() {
                replyReportSuccess(userData, rankId, userInfo);
            }

            @Override
            public void onFailure(Object msg) {
                ULLog.error(TAG, "doReportUserInfoInRank:onFailure:" + msg);
                replyReportError(userData, rankId, userInfo, String.valueOf(msg));
            }
        });
    }

    /**
     * Error reply for reportUserInfoInRank; userInfo is echoed whether the failure came from
     * validation or from the request.
     */
    private void replyReportError(String userData, String rankId, JsonObject userInfo, String msg) {
        JsonObject reportLastResult = new JsonObject();
        reportLastResult.set("code", 0);
        reportLastResult.set("msg", msg);
        reportLastResult.set("userData", userData);
        reportLastResult.set("rankId", rankId);
        reportLastResult.set("userInfo", userInfo);

        NorroViaManager.JsonRpcCall("/c/reportUserInfoInRankResult", reportLastResult);
    }

    /**
     * Success reply, same shape as the error reply but with code 1.
     */
    private void replyReportSuccess(String userData, String rankId, JsonObject userInfo) {
        JsonObject reportLastResult = new JsonObject();
        reportLastResult.set("code", 1);
        reportLastResult.set("msg", "上报成功");
        reportLastResult.set("userData", userData);
        reportLastResult.set("rankId", rankId);
        reportLastResult.set("userInfo", userInfo);

        NorroViaManager.JsonRpcCall("/c/reportUserInfoInRankResult", reportLastResult);
    }

    /**
     * 获取一个用户在排行榜的数据
     *
     * @param data in:
     *             rankId       --必须:string 需要查询的排行榜Id
     *             uid          --必须:string 需要查询的用户Id
     *             userData     --非必须:string 用于标记游戏侧回调返回
     *             isLast       --必须:boolean 是否是该回调的最后一次执行;
     */
    private void handleGetUserInfoByIdInRank(JsonObject data) {
        final String uid = ULTool.getString(data, "uid", "");
        final String rankId = ULTool.getString(data, "rankId", "");
        final String userData = ULTool.getString(data, "userData", "");
        final boolean finalIsLast = ULTool.getBoolean(data, "isLast", false);

        // Both ids are required here; an empty one fails before the mapping lookup.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(rankId)) {
            replyUserInfoError(userData, rankId, uid, "uid或rankId为空", finalIsLast);
            return;
        }

        String s_rank_id = getRankIdFromMap(rankId);
        if (TextUtils.isEmpty(s_rank_id)) {
            replyUserInfoError(userData, rankId, uid, String.format("游戏传入的排行榜类型id:%s对应的数据库排行榜类型id未配置", rankId), finalIsLast);
            return;
        }

        // As in the other handlers, an id that does not parse as an integer leaves 0 here.
        int sdk_rank_id = 0;
        try {
            sdk_rank_id = Integer.parseInt(s_rank_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Request body: the server rank id, a one-element uid array and "REVRANGE" as sort type.
        // It is wrapped with isLast as 1 or 0 and sent as the form field "data".
        final JsonObject postInfo = new JsonObject();
        postInfo.set("rankId", sdk_rank_id);
        JsonArray uidArray = new JsonArray();
        uidArray.add(uid);
        postInfo.set("uidArray", uidArray);
        postInfo.set("sortType", "REVRANGE");

        JsonObject info = new JsonObject();
        info.set("isLast", finalIsLast ? 1 : 0);
        info.set("info", postInfo);


        // The server result maps each uid to a JSON string; only the member named after the
        // requested uid is read.
        sendRankRequest("getPlayersInfoByUids", info.toString(), new ULResultCallback<JsonObject>() {
            @Override
            public void onResult(JsonObject appResult) {
                ULLog.info(TAG, "onResult:" + appResult);
                // An empty or missing entry for this uid is reported as an error rather than as an
                // empty success.
                String uidData = ULTool.getString(appResult, uid, "");
                if (TextUtils.isEmpty(uidData)) {
                    replyUserInfoError(userData, rankId, uid, String.format("%s信息不存在", uid), finalIsLast);
                    return;
                }

                // The entry is itself JSON text. buildUserInfo then parses its nested "data"
                // string and returns null when that fails.
                JsonObject data = JsonObject.readFrom(uidData);
                JsonObject userInfo = buildUserInfo(data);
                if (userInfo == null) {
                    replyUserInfoError(userData, rankId, uid, String.format("%s信息不存在", uid), finalIsLast);
                    return;
                }

                replyUserInfoSuccess(userData, rankId, uid, userInfo, finalIsLast);
            }

            @Override
            public void onFailure(Object msg) {
                ULLog.error(TAG, "doGetUserInfoByIdInRank:onError:" + msg);
                replyUserInfoError(userData, rankId, uid, String.valueOf(msg), finalIsLast);
            }
        });
    }

    /**
     * Error reply for the single-user query; userInfo is set to an empty object so the member is
     * present on failure too.
     */
    private void replyUserInfoError(String userData, String rankId, String uid, String msg, boolean isLast) {
        JsonObject getUserInfoLastResult = new JsonObject();
        getUserInfoLastResult.set("code", 0);
        getUserInfoLastResult.set("msg", msg);
        getUserInfoLastResult.set("userData", userData);
        getUserInfoLastResult.set("rankId", rankId);
        getUserInfoLastResult.set("uid", uid);
        getUserInfoLastResult.set("userInfo", new JsonObject());
        getUserInfoLastResult.set("isLast", isLast);

        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdInRankResult", getUserInfoLastResult);
    }

    /**
     * Success reply, carrying the merged user object built by buildUserInfo.
     */
    private void replyUserInfoSuccess(String userData, String rankId, String uid, JsonObject userInfo, boolean isLast) {
        JsonObject getUserInfoLastResult = new JsonObject();
        getUserInfoLastResult.set("code", 1);
        getUserInfoLastResult.set("msg", "获取成功");
        getUserInfoLastResult.set("userData", userData);
        getUserInfoLastResult.set("rankId", rankId);
        getUserInfoLastResult.set("uid", uid);
        getUserInfoLastResult.set("userInfo", userInfo);
        getUserInfoLastResult.set("isLast", isLast);

        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdInRankResult", getUserInfoLastResult);
    }


    /**
     * 获取多个用户在一个排行榜的数据
     *
     * @param data in:
     *             rankId       --必须:string 需要查询的排行榜Id
     *             uidList      --必须:List 需要查询的用户Id
     *             userData     --非必须:string 用于标记游戏侧回调返回
     *             isLast       --必须:boolean 是否是该回调的最后一次执行;
     */
    private void handleGetUserInfoByIdListInRank(JsonObject data) {
        final String rankId = ULTool.getString(data, "rankId", "");
        final String userData = ULTool.getString(data, "userData", "");
        final boolean finalIsLast = ULTool.getBoolean(data, "isLast", false);
        // A missing uidList becomes an empty array. It is rejected below together with an unmapped
        // rank id, under one combined message.
        final JsonArray uidList = ULTool.getJsonArray(data, "uidList", new JsonArray());

        String s_rank_id = getRankIdFromMap(rankId);

        if (uidList.isEmpty() || TextUtils.isEmpty(s_rank_id)) {
            replyUserInfoListError(rankId, uidList, finalIsLast, "uidList 为空或rankId未配置", userData);
            return;
        }

        int sdk_rank_id = 0;
        try {
            sdk_rank_id = Integer.parseInt(s_rank_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final JsonObject postInfo = new JsonObject();
        postInfo.set("rankId", sdk_rank_id);
        // The game's uid array is forwarded as given, without checking its entries or removing
        // duplicates.
        postInfo.set("uidArray", uidList);
        postInfo.set("sortType", "REVRANGE");

        JsonObject info = new JsonObject();
        info.set("isLast", finalIsLast ? 1 : 0);
        info.set("info", postInfo);


        sendRankRequest("getPlayersInfoByUids", info.toString(), new ULResultCallback<JsonObject>() {
            @Override
            public void onResult(JsonObject json) {
                // A null result is answered with an error instead of being iterated.
                if (json == null) {
                    replyUserInfoListError(rankId, uidList, finalIsLast, "未获取到相关数据", userData);
                    return;
                }

                // Each member is a uid mapped to a JSON string. Entries that are empty,
                // unparseable or lack a readable nested "data" are skipped, so the success reply
                // may list fewer users than requested, or none.
                Iterator<JsonObject.Member> iterator = json.iterator();
                JsonObject userInfoList = new JsonObject();

                while (iterator.hasNext()) {
                    JsonObject.Member next = iterator.next();
                    String uid = next.getName();

                    String value = ULTool.asString(next.getValue(), "");

                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }

                    JsonObject jsonObject;
                    try {
                        jsonObject = JsonObject.readFrom(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }

                    JsonObject userInfo = buildUserInfo(jsonObject);

                    if (userInfo != null) {
                        // Output is keyed by the uid names the server returned, e.g. {"u1":{...,
                        // "score":"10", "rank":"2"}}.
                        userInfoList.set(uid, userInfo);
                    }
                }

                replyUserInfoListSuccess(rankId, uidList, finalIsLast, userInfoList, userData);
            }

            @Override
            public void onFailure(Object msg) {
                ULLog.error(TAG, "doGetUserInfoByIdInRank:onError:" + msg);
                replyUserInfoListError(rankId, uidList, finalIsLast, String.valueOf(msg), userData);
            }
        });
    }

    /**
     * Error reply for the multi-user query; it echoes uidList and gives an empty userInfoList.
     */
    private void replyUserInfoListError(String rankId, JsonArray uidList, boolean isLast, String msg, String userData) {
        JsonObject getUserInfoListLastResult = new JsonObject();
        getUserInfoListLastResult.set("code", 0);
        getUserInfoListLastResult.set("msg", msg);
        getUserInfoListLastResult.set("userData", userData);
        getUserInfoListLastResult.set("rankId", rankId);
        getUserInfoListLastResult.set("uidList", uidList);
        getUserInfoListLastResult.set("isLast", isLast);
        getUserInfoListLastResult.set("userInfoList", new JsonObject());

        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdListInRankResult", getUserInfoListLastResult);
    }

    /**
     * Success reply; uidList is echoed as requested even when userInfoList holds fewer users.
     */
    private void replyUserInfoListSuccess(String rankId, JsonArray uidList, boolean isLast, JsonObject userInfoList, String userData) {
        JsonObject getUserInfoListLastResult = new JsonObject();
        getUserInfoListLastResult.set("code", 1);
        getUserInfoListLastResult.set("msg", "获取成功");
        getUserInfoListLastResult.set("userData", userData);
        getUserInfoListLastResult.set("rankId", rankId);
        getUserInfoListLastResult.set("uidList", uidList);
        getUserInfoListLastResult.set("isLast", isLast);
        getUserInfoListLastResult.set("userInfoList", userInfoList);

        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdListInRankResult", getUserInfoListLastResult);
    }


    /**
     * 获取一个排名区间的数据
     *
     * @param data in:
     *             rankId       --必须:string 需要查询的排行榜Id
     *             rangeIds     --必须:JsonArray 需要查询的排名区间
     *             userData     --非必须:string 用于标记游戏侧回调返回
     *             isLast       --必须:boolean 是否是该回调的最后一次执行;
     */
    private void handleGetUserInfoListByRankId(JsonObject data) {
        ULLog.info(TAG, "doGetUserInfoListByRankId:" + data);
        final String rankId = ULTool.getString(data, "rankId", "");
        final String userData = ULTool.getString(data, "userData", "");
        // A missing rangeIds becomes an empty array and is sent as is; only an unmapped rank id is
        // rejected here.
        final JsonArray rangeIds = ULTool.getJsonArray(data, "rangeIds", new JsonArray());

        String s_rank_id = getRankIdFromMap(rankId);

        final boolean finalIsLast = ULTool.getBoolean(data, "isLast", false);

        if (TextUtils.isEmpty(s_rank_id)) {
            replyUserInfoListByRankIdError(userData, rangeIds, rankId, "未获取到游戏排行榜id对应的数据库排行榜id", finalIsLast);
            return;
        }

        int sdk_rank_id = 0;
        try {
            sdk_rank_id = Integer.parseInt(s_rank_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final JsonObject postInfo = new JsonObject();
        postInfo.set("rankId", sdk_rank_id);
        // rangeIds goes out under "rankArray" unchanged, without any check of its contents.
        postInfo.set("rankArray", rangeIds);
        postInfo.set("sortType", "REVRANGE");

        JsonObject info = new JsonObject();
        info.set("isLast", finalIsLast ? 1 : 0);
        info.set("info", postInfo);

        sendRankRequest("getPlayersInfoByRankIds", info.toString(), new ULResultCallback<JsonObject>() {
            @Override
            public void onResult(JsonObject json) {
                // Parsing matches the uid-list handler: member names are uids and values are JSON
                // strings. Unusable entries are dropped without failing the reply.
                if (json == null) {
                    replyUserInfoListByRankIdError(userData, rangeIds, rankId, "未获取到相关数据:" + json, finalIsLast);
                    return;
                }

                Iterator<JsonObject.Member> iterator = json.iterator();
                JsonObject userInfoList = new JsonObject();

                while (iterator.hasNext()) {
                    JsonObject.Member next = iterator.next();
                    String uid = next.getName();

                    String value = ULTool.asString(next.getValue(), "");

                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }

                    JsonObject jsonObject;
                    try {
                        jsonObject = JsonObject.readFrom(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }

                    JsonObject userInfo = buildUserInfo(jsonObject);

                    if (userInfo != null) {
                        userInfoList.set(uid, userInfo);
                    }
                }

                replyUserInfoListByRankIdSuccess(userData, rangeIds, rankId, userInfoList, finalIsLast);
            }

            @Override
            public void onFailure(Object msg) {
                ULLog.error(TAG, "doGetUserInfoListByRankId:onError:" + msg);
                replyUserInfoListByRankIdError(userData, rangeIds, rankId, String.valueOf(msg), finalIsLast);
            }
        });
    }

    /**
     * Error reply for the range query; unlike the success reply, it carries no userInfoList
     * member.
     */
    private void replyUserInfoListByRankIdError(String userData, JsonArray rangeIds, String rankId, String msg, boolean isLast) {
        JsonObject getUserInfoListByRankIdLastResult = new JsonObject();
        getUserInfoListByRankIdLastResult.set("code", 0);
        getUserInfoListByRankIdLastResult.set("msg", msg);
        getUserInfoListByRankIdLastResult.set("userData", userData);
        getUserInfoListByRankIdLastResult.set("rangeIds", rangeIds);
        getUserInfoListByRankIdLastResult.set("rankId", rankId);
        getUserInfoListByRankIdLastResult.set("isLast", isLast);

        NorroViaManager.JsonRpcCall("/c/getUserInfoListByRankIdResult", getUserInfoListByRankIdLastResult);
    }

    /**
     * Success reply with the filtered users keyed by uid and the requested ranges echoed.
     */
    private void replyUserInfoListByRankIdSuccess(String userData, JsonArray rangeIds, String rankId, JsonObject userInfoList, boolean isLast) {
        JsonObject getUserInfoListByRankIdLastResult = new JsonObject();
        getUserInfoListByRankIdLastResult.set("code", 1);
        getUserInfoListByRankIdLastResult.set("msg", "获取成功");
        getUserInfoListByRankIdLastResult.set("userData", userData);
        getUserInfoListByRankIdLastResult.set("rangeIds", rangeIds);
        getUserInfoListByRankIdLastResult.set("rankId", rankId);
        getUserInfoListByRankIdLastResult.set("userInfoList", userInfoList);
        getUserInfoListByRankIdLastResult.set("isLast", isLast);

        NorroViaManager.JsonRpcCall("/c/getUserInfoListByRankIdResult", getUserInfoListByRankIdLastResult);
    }

    /**
     * 获取多个排行榜的用户数量
     *
     * @param data in:
     *             rankIds       --必须List 需要查询的id列表
     *             userData      --非必须:string 用于标记游戏侧回调返回
     *             isLast        --必须:boolean 是否是该回调的最后一次执行;
     */
    private void handleGetUserNumInRank(JsonObject data) {
        final JsonArray rankIds = ULTool.getJsonArray(data, "rankIds", new JsonArray());
        final boolean finalIsLast = ULTool.getBoolean(data, "isLast", false);
        final String userData = ULTool.getString(data, "userData", "");


        // Game ids without a mapping are dropped silently. The request goes out even when none
        // map, with an empty rankIdArray.
        JsonArray sdkRankIds = new JsonArray();
        // Reverse map from server id back to game id, used to rename the counts in the reply. If
        // two game ids map to the same server id, the later one wins here and that server id is
        // sent twice.
        final Map<String, String> rankIdMap = new HashMap<>();

        for (int i = 0; i < rankIds.size(); i++) {
            String rankId = ULTool.asString(rankIds.get(i), "");

            String sdkRankId = getRankIdFromMap(rankId);
            if (!TextUtils.isEmpty(sdkRankId)) {
                sdkRankIds.add(sdkRankId);

                rankIdMap.put(sdkRankId, rankId);
            }
        }

        final JsonObject postInfo = new JsonObject();
        postInfo.set("rankIdArray", sdkRankIds);

        JsonObject info = new JsonObject();
        info.set("isLast", finalIsLast ? 1 : 0);
        info.set("info", postInfo);

        // Here the "data" payload holds only rankIdArray, with no single rank id beside it.
        sendRankRequest("getUserNumInRank", info.toString(), new ULResultCallback<JsonObject>() {
            @Override
            public void onResult(JsonObject info) {

                JsonObject outInfo = new JsonObject();

                Iterator<JsonObject.Member> iterator = info.iterator();
                while (iterator.hasNext()) {
                    JsonObject.Member next = iterator.next();
                    String name = next.getName();
                    // Counts are read as strings with "0" as fallback and stored under the game's
                    // id. For example, a server result {"12":"340"}, where 12 was mapped from
                    // "weekly", gives {"weekly":"340"}.
                    String value = ULTool.asString(next.getValue(), "0");

                    outInfo.set(rankIdMap.get(name), value);
                }

                // The reply echoes the original rankIds, including any that had no mapping.
                replyUserNumSuccess(userData, rankIds, outInfo, finalIsLast);
            }

            @Override
            public void onFailure(Object msg) {
                ULLog.error(TAG, "doGetUserNumInRank:onError:" + msg);
                replyUserNumError(userData, rankIds, String.valueOf(msg), finalIsLast);
            }
        });
    }

    /**
     * Error reply for the count query; it has no "info" member.
     */
    private void replyUserNumError(String userData, JsonArray rankIds, String msg, boolean isLast) {
        JsonObject getUserNumLastResult = new JsonObject();
        getUserNumLastResult.set("code", 0);
        getUserNumLastResult.set("msg", msg);
        getUserNumLastResult.set("userData", userData);
        getUserNumLastResult.set("rankIds", rankIds);
        getUserNumLastResult.set("isLast", isLast);

        NorroViaManager.JsonRpcCall("/c/getUserNumInRankResult", getUserNumLastResult);
    }

    private void replyUserNumSuccess(String userData, JsonArray rankIds, JsonObject info, boolean isLast) {
        JsonObject getUserNumLastResult = new JsonObject();
        getUserNumLastResult.set("code", 1);
        getUserNumLastResult.set("msg", "获取成功");
        getUserNumLastResult.set("userData", userData);
        getUserNumLastResult.set("rankIds", rankIds);
        getUserNumLastResult.set("info", info);
        getUserNumLastResult.set("isLast", isLast);

        NorroViaManager.JsonRpcCall("/c/getUserNumInRankResult", getUserNumLastResult);
    }


    /**
     * 修改用户分数
     *
     * @param data in:
     *             info       --必须:Json Values:{
     *             uids       --必须:List 需要上报的uid列表
     *             scores     --必须:List 需要上报的分数
     *             rankid     --必须:string 排行的id
     *             }
     *             userData   --非必须:string 用于标记游戏侧回调返回
     */
    private void handleModifyScoreByArray(JsonObject data) {
        // Unlike the other commands, the parameters sit inside a nested "info" object, and the
        // rank key is the lowercase "rankid".
        JsonObject info = ULTool.getJsonObject(data, "info", new JsonObject());

        JsonArray uids = ULTool.getJsonArray(info, "uids", null);
        JsonArray scores = ULTool.getJsonArray(info, "scores", null);
        final String rankid = ULTool.getString(info, "rankid", "");
        final String userData = ULTool.getString(data, "userData", "");

        // Checks run in order: uids, scores, rankid, then the mapping. An empty array counts as
        // missing, and the two arrays are not compared in length.
        if (uids == null || uids.isEmpty()) {
            replyModifyScoreError(userData, rankid, info, "未传入uid数据");
            return;
        }

        if (scores == null || scores.isEmpty()) {
            replyModifyScoreError(userData, rankid, info, "未传入score数据");
            return;
        }

        if (TextUtils.isEmpty(rankid)) {
            replyModifyScoreError(userData, rankid, info, "未传入rankid");
            return;
        }

        String s_rank_id = getRankIdFromMap(rankid);

        if (TextUtils.isEmpty(s_rank_id)) {
            replyModifyScoreError(userData, rankid, info, "未找到与游戏传入排行榜id对应的数据库排行榜id");
            return;
        }


        int sdk_rank_id = 0;
        try {
            sdk_rank_id = Integer.parseInt(s_rank_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // uidArray and scoreArray are paired by index. The rank id travels outside the encrypted
        // payload, in sendRankJsonRequest.
        JsonObject modifyInfo = new JsonObject();
        modifyInfo.set("uidArray", uids);
        modifyInfo.set("scoreArray", scores);

        sendRankJsonRequest("modifyUsersScore", sdk_rank_id, modifyInfo.toString(), new ULCompleteCallback() {
            @Override
            public void onSuccess() {
                // Success replies with an empty msg, and both replies echo the game's info object.
                replyModifyScoreSuccess(userData, rankid, info, "");
            }

            @Override
            public void onFailure(Object msg) {
                ULLog.error(TAG, "doModifyScoreByArray:onFailure:" + msg);
                replyModifyScoreError(userData, rankid, info, "onFailure:" + msg);
            }
        });
    }

    private void replyModifyScoreError(String userData, String rankid, JsonObject info, String msg) {
        JsonObject modifyLastResult = new JsonObject();
        modifyLastResult.set("code", 0);
        modifyLastResult.set("msg", msg);
        modifyLastResult.set("userData", userData);
        modifyLastResult.set("rankid", rankid);
        modifyLastResult.set("info", info);

        NorroViaManager.JsonRpcCall("/c/modifyScoreByArrayResult", modifyLastResult);
    }

    /**
     * msg comes from the caller; the one call here passes an empty string.
     */
    private void replyModifyScoreSuccess(String userData, String rankid, JsonObject info, String msg) {
        JsonObject modifyLastResult = new JsonObject();
        modifyLastResult.set("code", 1);
        modifyLastResult.set("msg", msg);
        modifyLastResult.set("userData", userData);
        modifyLastResult.set("rankid", rankid);
        modifyLastResult.set("info", info);

        NorroViaManager.JsonRpcCall("/c/modifyScoreByArrayResult", modifyLastResult);
    }


    /**
     * 批量更新用户自定义数据
     *
     * @param data in:
     *             rankId       --必须:string 排行的id
     *
     *             data         --必须:Json Values:{
     *             uidArray     --必须:JsonArray 需要更新的uid
     *             dataArray    --必须:JsonArray 更新后的数据
     *             }
     *             userData     --非必须:string 用于标记游戏侧回调返回
     */
    private void handleUpdateRankUserData(JsonObject data) {
        ULLog.info(TAG, "doUpdateRankUserData:" + data);
        final String rankId = ULTool.getString(data, "rankId", "");
        // The update arrays sit inside the nested "data" object of the command payload.
        JsonObject dataObj = ULTool.getJsonObject(data, "data", null);
        final String userData = ULTool.getString(data, "userData", "");

        String s_rank_id = getRankIdFromMap(rankId);

        JsonArray uidArray = ULTool.getJsonArray(dataObj, "uidArray", null);
        JsonArray dataArray = ULTool.getJsonArray(dataObj, "dataArray", null);
        // One combined check: a missing data object, either array, or an unmapped rankId fails
        // with a single message. The two arrays are not compared in length.
        if (dataObj == null || uidArray == null || dataArray == null || TextUtils.isEmpty(s_rank_id)) {
            replyUpdateError(rankId, userData, "data ,uidArray 或 dataArray为 null 或 rankid 未配置");
            return;
        }

        int sdk_rank_id = 0;
        try {
            sdk_rank_id = Integer.parseInt(s_rank_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each entry is re-serialized to its JSON text so the server receives strings. An object
        // {"lv":3} becomes the text {"lv":3}, and a string "abc" becomes the quoted text "abc"
        // with its quotes kept.
        JsonArray dataArr = new JsonArray();
        for (int i = 0; i < dataArray.size(); i++) {
            dataArr.add(dataArray.get(i).toString());
        }


        JsonObject updateInfo = new JsonObject();
        updateInfo.set("uidArray", uidArray);
        updateInfo.set("dataArray", dataArr);

        sendRankJsonRequest("updateUserData", sdk_rank_id, updateInfo.toString(), new ULCompleteCallback() {
            @Override
            public void onSuccess() {
                replyUpdateSuccess(rankId, userData);
            }

            @Override
            public void onFailure(Object msg) {
                ULLog.error(TAG, "doUpdateRankUserData:onError:" + msg);
                replyUpdateError(rankId, userData, "onError:" + msg);
            }
        });
    }

    /**
     * Replies for updateRankUserData echo only rankId and userData, not the arrays.
     */
    private void replyUpdateError(String rankId, String userData, String msg) {
        JsonObject updateLastResult = new JsonObject();
        updateLastResult.set("code", 0);
        updateLastResult.set("msg", msg);
        updateLastResult.set("userData", userData);
        updateLastResult.set("rankId", rankId);

        NorroViaManager.JsonRpcCall("/c/updateRankUserDataResult", updateLastResult);
    }

    private void replyUpdateSuccess(String rankId, String userData) {
        JsonObject updateLastResult = new JsonObject();
        updateLastResult.set("code", 1);
        updateLastResult.set("msg", "更新成功");
        updateLastResult.set("userData", userData);
        updateLastResult.set("rankId", rankId);

        NorroViaManager.JsonRpcCall("/c/updateRankUserDataResult", updateLastResult);
    }

    /**
     * 取地址的 scheme://host[:port] 部分, 解析失败时返回原地址
     */
    private String getOriginUrl(String urlStr) {
        // The catch keeps the input unchanged when parsing or formatting throws.
        try {
            Uri uri = Uri.parse(urlStr);

            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            if (port > 0) {
                urlStr = String.format("%s://%s:%d", scheme, host, port);
            } else {
                urlStr = String.format("%s://%s", scheme, host);
            }
        } catch (Exception e) {

        }
        return urlStr;
    }

    private String getRankBaseUrl() {
        // Every sender appends "/<action>" to this base, so each action resolves to <server
        // url>/rank/<action>.
        return ULConfig.getServerUrl() + "/rank";
    }

    private String getRankIdFromMap(String rankId) {
        // The map is fetched from config on each lookup rather than cached here. Looking up the
        // game's id gives the server id as a string, and callers treat an empty result as
        // unmapped.
        JsonObject map = ULTool.getConfigJsonObject(RANK_IDS_MAP_KEY, null);
        return ULTool.getString(map, rankId, "");
    }

    /**
     * Turns one server entry into the object sent to the game. The entry's "data" string is parsed
     * as the base, then uid (only if non-empty), score and rank are written over it, with "0" as
     * default for score and rank. For example, data {"name":"a"} with uid u1, score 120 and rank 3
     * gives {"name":"a","uid":"u1","score":"120","rank":"3"}.
     */
    private JsonObject buildUserInfo(JsonObject uidData) {
        JsonObject userInfo = null;
        String data = ULTool.getString(uidData, "data", "");

        try {
            // An empty or malformed "data" string makes readFrom throw, which leaves userInfo
            // null, so callers skip or reject the entry.
            userInfo = JsonObject.readFrom(data);

            String uid = ULTool.getString(uidData, "uid", "");
            String score = ULTool.getString(uidData, "score", "0");
            String rank = ULTool.getString(uidData, "rank", "0");

            if (!TextUtils.isEmpty(uid)) {
                userInfo.set("uid", uid);
            }

            // These overwrite any members of the same name in the custom data.
            userInfo.set("score", score);
            userInfo.set("rank", rank);
        } catch (Exception e) {
            if (ULLog.isDebug()) e.printStackTrace();
        }

        return userInfo;
    }

    /**
     * Form POST with gameId and the request JSON as the single "data" field. A response counts as
     * success only when its "code" is 1; then its "msg" object goes to onResult, and otherwise the
     * whole raw response goes to onFailure.
     */
    private void sendRankRequest(final String action, String postData, final ULResultCallback<JsonObject> callback) {
        String postUrl = getRankBaseUrl() + "/" + action;
        Map<String, Object> map = ULHttpUtil.paramsBuilder()
                .put("gameId", ULConfig.getGameId())
                .put("data", postData)
                .build();

        ULHttpUtil.Request request = new ULHttpUtil.Request(postUrl, null, map, ULHttpUtil.RequestType.FORM);
        ULHttpUtil.request(request, new ULHttpUtil.Callback.JsonCallback() {
            @Override
            public void onJsonResult(JsonValue result) {
                ULLog.info(TAG, "rankListService:" + action + ":onResult:" + result);
                // A response that is not an object becomes an empty one, whose code reads as 0 and
                // so fails.
                JsonObject json = ULJsonUtil.asJsonObject(result, new JsonObject());
                int code = ULJsonUtil.getInt(json, "code", 0);
                if (code == 1) {
                    JsonObject msg = ULJsonUtil.getJsonObject(json, "msg", new JsonObject());

                    callback.onResult(msg);
                    return;
                }

                callback.onFailure(result);
            }

            @Override
            public void onError(String msg) {
                ULLog.error(TAG, "error:" + msg);

                // Transport errors pass the error text, so onFailure may receive either a String
                // or the raw JsonValue.
                callback.onFailure(msg);
            }
        });
    }

    /**
     * Used by the three write commands. The payload is encrypted with ULCipherUtil and sent as
     * {"gameId", "rankId", "data"} in a JSON body, so the rank id stays outside the encrypted
     * text.
     */
    private void sendRankJsonRequest(final String action, int sdkRankId, String postJsonStr, final ULCompleteCallback callback) {
        String rankBaseUrl = getRankBaseUrl();
        String postUrl = rankBaseUrl + "/" + action;
        String data = ULCipherUtil.encrypt(postJsonStr);

        JsonObject json = new JsonObject();
        json.set("gameId", ULConfig.getGameIdValue());
        json.set("rankId", sdkRankId);
        json.set("data", data);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=utf-8");

        // getBytes with no charset uses the platform default, which on Android is UTF-8, matching
        // the declared header.
        ULHttpUtil.Request request = new ULHttpUtil.Request(postUrl, headers, json.toString().getBytes(), ULHttpUtil.RequestType.BODY);
        ULHttpUtil.request(request, new ULHttpUtil.Callback.JsonCallback() {
            @Override
            public void onJsonResult(JsonValue result) {
                ULLog.info(TAG, "rankListJsonEncipherService:" + action + ":onResult:" + result);

                JsonObject json = ULJsonUtil.asJsonObject(result, new JsonObject());
                int code = ULJsonUtil.getInt(json, "code", 0);
                if (code == 1) {
                    // The success text is only logged; callers learn nothing beyond success.
                    String msgStr = ULJsonUtil.getString(json, "msg", "");
                    ULLog.info(TAG, "msg:" + msgStr);

                    callback.onSuccess();
                    return;
                }

                callback.onFailure(result);
            }

            @Override
            public void onError(String msg) {
                ULLog.error(TAG, "rankListJsonEncipherService:onError:" + msg);
                callback.onFailure(msg);
            }
        });
    }

    /**
     * Variant for flat form fields. gameId is added first and the caller's params after it, so a
     * caller key named gameId would replace it.
     */
    private void sendRankParamRequest(final String action, Map<String, String> param, final ULResultCallback<JsonObject> callback) {
        String postUrl = getRankBaseUrl() + "/" + action;
        Map<String, Object> map = ULHttpUtil.paramsBuilder()
                .put("gameId", ULConfig.getGameId())
                .build();
        // A null param map sends only gameId.
        if (param != null) {
            map.putAll(param);
        }

        ULHttpUtil.Request request = new ULHttpUtil.Request(postUrl, null, map, ULHttpUtil.RequestType.FORM);
        ULHttpUtil.request(request, new ULHttpUtil.Callback.JsonCallback() {
            @Override
            public void onJsonResult(JsonValue result) {
                ULLog.info(TAG, "rankListParamService:" + action + ":onResult:" + result);
                JsonObject json = ULJsonUtil.asJsonObject(result, new JsonObject());
                int code = ULJsonUtil.getInt(json, "code", 0);
                if (code == 1) {
                    JsonObject msg = ULJsonUtil.getJsonObject(json, "msg", new JsonObject());

                    callback.onResult(msg);
                    return;
                }

                // As in the other senders, any code other than 1 passes the raw response to
                // onFailure.
                callback.onFailure(result);
            }

            @Override
            public void onError(String msg) {
                ULLog.error(TAG, "error:" + msg);

                callback.onFailure(msg);
            }
        });
    }

}
