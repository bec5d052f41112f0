/*
 * Owns every ad placement object in a static map by advKey. The static report and notify helpers
 * share that map, so ad objects can reach it without a module reference. onInitModule builds,
 * initialises and preloads each configured ad, and onJsonAPI routes show and close commands by
 * key. Lifecycle hooks fan out to all ads. Results flow back from the ad objects through the
 * static helpers, which either log a pipe-joined step or send a result message through
 * NorroViaManager.JsonRpcCall.
 */
package cn.norrovia.base.adv;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.module.sdk.AdStatusCodes;
import cn.norrovia.utils.ULJsonUtil;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ads module: it creates the ad objects the config lists under "a_sdk_advs" ({"class",
 * "id"}, keyed "Class_id"), shows or closes one at the game's "/c/showAdv" or "/c/closeAdv"
 * {"advKey", ...}, and answers the game. "report*" records an event; "notify*", "onShowFailed",
 * "sendResponse", "respondData" and "reportNoReward" answer the game.
 */
public class AdvManager extends ULModuleBase {
    private static final String TAG = "AdvManager";
    public static final String REASON_NO_REWARD = "广告未播放完成,无奖励";

    public enum AdvType {
        BANNER, INTERSTITIAL, VIDEO, n
    }

    public enum AdvShowType {
        INTERSTITIAL
    }

    /**
     * LinkedHashMap keeps config order, so fan-out visits ads in the order they were listed; a
     * later entry with the same key replaces the earlier object but keeps its original position.
     */
    private static final Map<String, ULAdvObjectBase> advs = new LinkedHashMap<>();

    public static List<ULAdvObjectBase> getAdvs() {
        // Returns a copy, so callers can iterate while the map changes and cannot alter the map
        // through the list.
        return new ArrayList<>(advs.values());
    }

    public static ULAdvObjectBase getAdv(String advKey) {
        return advs.get(advKey);
    }

    @Override
    public void onInitModule() {
        // Clearing first means a second init does not keep ad objects from an earlier run.
        advs.clear();
        for (JsonValue item : ULTool.getConfigJsonArray("a_sdk_advs", new JsonArray())) {
            // Each entry must be a JSON object. asObject throws otherwise, and because this line
            // is outside the try, the exception leaves onInitModule.
            JsonObject config = item.asObject();
            try {
                // The named class must have a public constructor taking one String, which receives
                // "id". The map key then comes from the object's own getAdvKey, not from the
                // config.
                ULAdvObjectBase adv = (ULAdvObjectBase) Class.forName(ULJsonUtil.getString(config, "class", ""))
                        .getConstructor(String.class).newInstance(ULJsonUtil.getString(config, "id", ""));
                // The ad is stored before init and preload, so static helpers that look it up by
                // key, such as markLoadFailed, find it during those calls. If init or preload
                // throws, the ad stays in the map and the error is logged.
                advs.put(adv.getAdvKey(), adv);
                adv.init();
                adv.preload();
            } catch (Exception e) {
                ULLog.error(TAG, "adv " + config + ":" + e);
            }
        }
    }

    @Override
    public String onJsonAPI(String json) {
        // Every module sees every command, so commands other than show and close fall through to
        // return null.
        JsonObject input = JsonObject.readFrom(json);
        String cmd = ULJsonUtil.getString(input, "cmd", "");
        JsonObject data = ULJsonUtil.getJsonObject(input, "data", new JsonObject());
        if ("/c/showAdv".equals(cmd) || "/c/closeAdv".equals(cmd)) {
            String advKey = ULJsonUtil.getString(data, "advKey", "");
            ULAdvObjectBase adv = advs.get(advKey);
            // An unknown or empty advKey answers through sendResponse with code 0 and the original
            // data as the request; for example, advKey "x" gives msg "adv not found:x".
            if (adv == null) {
                sendResponse(data, 0, "adv not found:" + advKey);
            } else if ("/c/showAdv".equals(cmd)) {
                adv.showAdv(data);
            } else {
                adv.closeAdv(data);
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        // The base retryInit does nothing, so only subclasses that override it act on resume.
        for (ULAdvObjectBase adv : getAdvs()) {
            adv.retryInit();
        }
    }

    @Override
    public void onStop() {
        for (ULAdvObjectBase adv : getAdvs()) {
            adv.onStop();
        }
    }

    @Override
    public void onDisposeModule() {
        // destroyAdv runs before onReset for each ad. The map is kept, so the ads stay reachable
        // by key afterwards.
        for (ULAdvObjectBase adv : getAdvs()) {
            adv.destroyAdv();
            adv.onReset();
        }
    }

    /**
     * Joins the fields with "|" into one log line; for example, record(TAG, "loadFail", "Foo_1",
     * "timeout") logs "AdvManager|loadFail|Foo_1|timeout".
     */
    private static void record(String... parts) {
        AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(parts));
    }

    /**
     * Builds the common reply body. msg goes through String.valueOf, so null becomes "null". info
     * is left out when null, and showData is always present, empty when no params were given.
     */
    private static JsonObject answer(String advKey, int code, String msg, JsonValue info, JsonObject params) {
        JsonObject data = new JsonObject().add("code", code).add("msg", String.valueOf(msg)).add("advKey", advKey);
        if (info != null) {
            data.add("info", info);
        }
        return data.add("showData", params == null ? new JsonObject() : params);
    }

    /**
     * The load and show reports only write to the ad event log; they send nothing to the game.
     */
    public static void reportLoadSuccess(String advKey) {
        record(TAG, "loadSuccess", advKey);
    }

    public static void reportLoadFail(String advKey, String msg) {
        record(TAG, "loadFail", advKey, msg);
    }

    public static void onLoadStart(String advKey) {
        record(TAG, "loadStart", advKey);
    }

    /** The ad's last load failed: its next show fails with the error and loads again. */
    public static void markLoadFailed(String advKey) {
        ULAdvObjectBase adv = advs.get(advKey);
        if (adv != null) {
            // State 3 is what onShowFailed checks to choose the load-failed code; an unknown key
            // is ignored.
            adv.setLoadState(3);
        }
    }

    public static void reportShowSuccess(String advKey, String msg, JsonObject params) {
        record(TAG, "showSuccess", advKey, msg);
    }

    public static void reportReward(String advKey, String msg, JsonValue info, JsonObject params) {
        record(TAG, "reward", advKey, msg);
    }

    /** Records a show closed without its reward and tells the game. */
    public static void reportNoReward(String advKey, String reason, JsonObject params) {
        // Both reward outcomes share the /c/advRewardResult cmd and differ only in code: 0 here, 1
        // in notifyReward.
        record(TAG, "noReward", advKey, reason);
        NorroViaManager.JsonRpcCall("/c/advRewardResult", answer(advKey, 0, reason, null, params));
    }

    public static void notifyReward(String advKey, JsonObject params) {
        NorroViaManager.JsonRpcCall("/c/advRewardResult", answer(advKey, 1, "奖励发放", null, params));
    }

    public static void notifyShowSuccess(String advKey, String msg, JsonValue info, JsonObject params) {
        // Code 1 is the value ULSplashActivity treats as shown; any other code on /c/showAdvResult
        // for its key makes it move on.
        NorroViaManager.JsonRpcCall("/c/showAdvResult", answer(advKey, 1, msg, info, params));
    }

    /** A show refused after a failed load answers the load-failed code. */
    public static void onShowFailed(String advKey, String msg, JsonObject params) {
        ULAdvObjectBase adv = advs.get(advKey);
        // For example, after markLoadFailed has set state 3, a refused show answers
        // LOAD_FAILED_CODE, while an ad still loading (state 2) or an unknown key gets
        // SHOW_FAILED_CODE.
        int code = adv != null && adv.getLoadState() == 3 ? AdStatusCodes.LOAD_FAILED_CODE : AdStatusCodes.SHOW_FAILED_CODE;
        NorroViaManager.JsonRpcCall("/c/showAdvResult", answer(advKey, code, msg, null, params));
    }

    public static void notifyClick(String advKey, String msg, JsonValue info, JsonObject params) {
        NorroViaManager.JsonRpcCall("/c/advClickResult", answer(advKey, AdStatusCodes.CLICK_EVENT_CODE, msg, info, params));
    }

    public static void notifyClose(String advKey, JsonObject params) {
        NorroViaManager.JsonRpcCall("/c/advCloseResult", answer(advKey, AdStatusCodes.CLOSE_EVENT_CODE, "关闭广告", null, params));
    }

    /** An interstitial covers the game: the game's side pauses until it closes. */
    public static void onInterstitialShown() {
        // The flag travels in data, so listeners on /c/pauseGame read "pause" as true here and as
        // false when the interstitial closes.
        NorroViaManager.JsonRpcCall("/c/pauseGame", new JsonObject().add("pause", true));
    }

    public static void onInterstitialClosed() {
        NorroViaManager.JsonRpcCall("/c/pauseGame", new JsonObject().add("pause", false));
    }

    /** Answers a game request that carried no ad key of its own. */
    public static void sendResponse(JsonValue request, int code, String msg) {
        // Unlike answer, this body has no advKey or showData. The whole request goes under
        // "request", as an empty object when null.
        NorroViaManager.JsonRpcCall("/c/advResponse", new JsonObject().add("code", code).add("msg", msg)
                .add("request", request == null ? new JsonObject() : request));
    }

    /** Answers the ad data (a native ad's info) for a request. */
    public static void respondData(JsonObject request, String advKey, int code, String msg, JsonValue info) {
        // The request is echoed back as showData, so the reply can be matched to what was asked
        // for.
        NorroViaManager.JsonRpcCall("/c/advDataResult", answer(advKey, code, msg, info, request));
    }
}
