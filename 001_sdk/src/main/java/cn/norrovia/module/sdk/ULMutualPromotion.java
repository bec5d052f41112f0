/*
 * Runs cross-promotion for other games listed in the config array "a_sdk_common_jump_games": it
 * builds a random list of them, launches one or leads to its download, and rewards the player
 * after time spent away. Three pieces of state are shared and persisted through ULPrefs:
 * resourceIndex, which picks which URL variant a user sees; lastJump, the pending jump; and
 * receivedFlags, which records the game indexes already rewarded. onInitModule creates the flags,
 * loads the saved records, then picks a resource index. openJump answers /c/openJumpResult, and
 * jumpOtherGame launches a game and stores lastJump. On the next onResume, settleJumpReward pays
 * out or declines the reward on /c/jumpOtherGameRewardResult and clears lastJump.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.NorroVia;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.utils.DialogHelper;
import cn.norrovia.utils.ULJsonUtil;
import cn.norrovia.utils.ULPrefs;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.Random;

import events.core.dispatch.EventDispatcher;

public class ULMutualPromotion extends ULModuleBase {
    /**
     * A "single" request forces the count to 1 and limits the random pool. Only jumps whose type
     * equals REWARD_TYPE are considered for a reward.
     */
    private static final String SINGLE_TYPE = "single";
    private static final String LIST_TYPE = "list";
    private static final String REWARD_TYPE = "reward";
    private static final String TAG = "ULMutualPromotion";
    private static final String RECORD_PREFS = "mutual_promotion_record";
    private static final String ICON_PATH_PREFIX = "promotion/jumpIcon/";
    private static final String KEY_RESOURCE_INDEX = "jumpResourceIndex";
    private static final String KEY_LAST_JUMP_RECORD = "lastJumpRecord";
    private static final String KEY_RECEIVED_FLAGS = "jumpGameReceivedFlags";
    /**
     * Both are read from the config in onInitModule and used only by jumpToMarket's store
     * fallbacks.
     */
    private static String marketPackage;
    private static String marketUrl = "";

    /**
     * rewardTimeMs is the minimum time in milliseconds the player must be away; rewardType 1 lets
     * a game be rewarded again after its flag is set.
     */
    private static long rewardTimeMs;
    private static int rewardType;

    /**
     * -1 means no index has been chosen yet. initResourceIndex replaces a negative value with a
     * random one, and it is persisted so the same install keeps seeing the same URL variant.
     */
    private int resourceIndex = -1;
    /**
     * Null when no jump is pending. It is set only after a successful launch and cleared on the
     * next resume.
     */
    private JsonObject lastJump;
    /**
     * Maps a game's index string to true once that game's reward has been paid.
     */
    private JsonObject receivedFlags;

    /**
     * Entries without a non-empty "urls" array are skipped. The URL is urls[getResourceIndex() %
     * size]; for example, index 5 with 3 URLs picks urls[2]. bReceived reflects whether that
     * game's reward was already paid.
     */
    private JsonArray buildJumpList() {
        JsonArray jumpInfo = new JsonArray();

        JsonArray jumpGameInfos = ULTool.getConfigJsonArray("a_sdk_common_jump_games", null);
        ULLog.info(TAG, "GetJumpInfo:jumpConfigs=" + jumpGameInfos);

        if (jumpGameInfos != null) {
            for (int i = 0; i < jumpGameInfos.size(); i++) {
                JsonObject jumpInfoOne = ULJsonUtil.getJsonObjectAt(jumpGameInfos, i, null);
                JsonArray urls = ULJsonUtil.getJsonArray(jumpInfoOne, "urls", null);
                if (urls == null || urls.size() == 0) {
                    continue;
                }
                String index = ULJsonUtil.getString(jumpInfoOne, "index", "");
                String url = ULJsonUtil.asString(urls.get(getResourceIndex() % urls.size()), "");
                String name = ULJsonUtil.getString(jumpInfoOne, "appName", "");
                String desc = ULJsonUtil.getString(jumpInfoOne, "desc", "");
                JsonArray rewards = ULJsonUtil.getJsonArray(jumpInfoOne, "rewards", new JsonArray());
                boolean bReceived = ULJsonUtil.getBoolean(receivedFlags, index, false);

                JsonObject oneJumpInfo = new JsonObject();
                oneJumpInfo.set("index", index);
                oneJumpInfo.set("url", url);
                oneJumpInfo.set("appName", name);
                oneJumpInfo.set("desc", desc);
                oneJumpInfo.set("rewards", rewards);
                oneJumpInfo.set("bReceived", bReceived);
                jumpInfo.add(oneJumpInfo);
            }
        }

        return jumpInfo;
    }

    /**
     * In mode 1 each install uses its own stored index; otherwise everyone gets index 0, the first
     * URL of each entry.
     */
    private int getResourceIndex() {
        int resourceMode = ULTool.getConfigInt("n_sdk_jump_game_resource_mode", 0);

        if (resourceMode == 1) {
            return resourceIndex;
        } else {
            return 0;
        }
    }

    /**
     * The activity is started only if some app can handle the URL, which avoids
     * ActivityNotFoundException; otherwise nothing happens.
     */
    private void downloadByBrowser(Activity activity, String url) {
        ULLog.info(TAG, "downloadByBrowser");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName cn = intent.resolveActivity(activity.getPackageManager());
        if (cn != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Finds the config entry whose "index" string equals gameIndex and takes its "id" as the
     * package name. If the app is installed, it is launched, success is reported and lastJump is
     * recorded. If not, failure is reported and the user is offered a browser download when a
     * downloadUrl exists, or sent to a store otherwise.
     */
    private void jumpOtherGame(JsonValue jsonValue) {
        ULLog.info(TAG, "jumpOtherGame:" + jsonValue.toString());

        JsonObject jsonObject = jsonValue.asObject();
        String gameIndex = ULTool.getString(jsonObject, "gameIndex", "-1");
        String type = ULTool.getString(jsonObject, "type", "");

        String target = "";
        String downloadUrl = "";

        JsonArray gameInfos = ULTool.getConfigJsonArray("a_sdk_common_jump_games", null);

        JsonArray rewards = null;
        for (int i = 0; i < gameInfos.size(); i++) {
            JsonObject jumpInfoOne = ULJsonUtil.asJsonObject(gameInfos.get(i), null);
            String index = ULJsonUtil.getString(jumpInfoOne, "index", "");

            ULLog.info(TAG, String.format("index=%s,gameIndex=%s", index, gameIndex));
            if (TextUtils.equals(index, gameIndex)) {
                target = ULJsonUtil.getString(jumpInfoOne, "id", "");
                downloadUrl = ULJsonUtil.getString(jumpInfoOne, "downloadUrl", "");
                rewards = ULJsonUtil.getJsonArray(jumpInfoOne, "rewards", new JsonArray());
                break;
            }

        }

        // No matching entry, or a match with an empty id, ends here with a failure result.
        if (TextUtils.isEmpty(target)) {
            sendJumpResult(0, "目标游戏未找到", jsonValue);
            return;
        }

        final String pkgName = target;
        final String url = downloadUrl;
        final Activity activity = NorroViaManager.getActivity();

        if (ULTool.isAppInstalled(activity, pkgName)) {
            try {
                launchPackage(activity, pkgName);

                sendJumpResult(1, "跳转互推游戏成功", jsonValue);

                // The jump is saved immediately, so the pending reward survives if the process
                // dies while the user is in the other game.
                lastJump = new JsonObject();
                lastJump.set("gameIndex", gameIndex);
                lastJump.set("jumpTime", System.currentTimeMillis());
                lastJump.set("type", type);
                lastJump.set("rewards", rewards);
                saveRecords();
            } catch (Exception e) {
                e.printStackTrace();
                ULLog.info(TAG, "exception:" + e.getMessage());
                sendJumpResult(0, "跳转互推游戏失败", jsonValue);
            }
        } else {
            ULLog.info(TAG, "游戏未安装:" + pkgName);
            sendJumpResult(0, "跳转互推游戏失败", jsonValue);

            if (url != null && !url.isEmpty()) {
                ULLog.info(TAG, "尝试通过浏览器下载" + url);

                // The dialog must be shown on the UI thread; the action listener passed to it
                // starts the browser download.
                NorroViaManager.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.getInstance().showDialog(
                                NorroViaManager.getActivity(),
                                "即将跳转浏览器进行下载?",
                                "取消", "确定",
                                null,
                                new DialogHelper.OnActionListener() {
                                    @Override
                                    public void onAction(View view) {
                                        // 使用浏览器下载
                                        downloadByBrowser(NorroViaManager.getActivity(), url);
                                    }
                                }
                        );
                    }
                });
            } else {
                // 跳转渠道下载
                jumpToMarket(activity, pkgName);
            }
        }
    }

    /**
     * Echoes gameIndex, type and userData from the original request, defaulting to "-1" and
     * "none", so the caller can match the result.
     */
    private void sendJumpResult(int code, String msg, JsonValue jsonValue) {
        JsonObject jsonObject = jsonValue.asObject();
        String gameIndex = ULTool.getString(jsonObject, "gameIndex", "-1");
        String type = ULTool.getString(jsonObject, "type", "none");
        String userData = ULTool.getString(jsonObject, "userData", "");

        JsonObject rpcObject = new JsonObject();
        rpcObject.add("code", code);
        rpcObject.add("msg", msg);

        rpcObject.add("gameIndex", gameIndex);
        rpcObject.add("type", type);
        rpcObject.add("userData", userData);

        NorroViaManager.JsonRpcCall("/c/jumpOtherGameResult", rpcObject);
    }

    private void jumpToMarket(Activity activity, String pkgName) {
        ULLog.info(TAG, "jumpToMarket:" + pkgName);

        JsonObject jumpObject = new JsonObject();
        jumpObject.set("id", pkgName);
        if (EventDispatcher.getInstance().dispatch("eventOpenAppStore", jumpObject)) {
            return;
        }

        Intent market = new Intent(Intent.ACTION_VIEW);
        market.setData(Uri.parse("market://details?id=" + pkgName));
        market.setPackage(marketPackage);
        market.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ComponentName cn = market.resolveActivity(activity.getPackageManager());
        if (cn != null) {
            activity.startActivity(market);
            return;
        }

        market = new Intent(Intent.ACTION_VIEW);
        market.setData(Uri.parse(marketUrl + "details?id=" + pkgName));
        cn = market.resolveActivity(activity.getPackageManager());
        if (cn != null) {
            activity.startActivity(market);
        }
    }

    /**
     * resourceIndex defaults to its current value, -1 on a fresh install. Parse failures are
     * swallowed, which leaves lastJump null and keeps the empty receivedFlags object that
     * onInitModule created before this call.
     */
    private void loadRecords() {
        resourceIndex = ULPrefs.getInstance().getInt(NorroVia.getApplication(), RECORD_PREFS, KEY_RESOURCE_INDEX, resourceIndex);

        String lastJumpStr = ULPrefs.getInstance().getString(NorroVia.getApplication(), RECORD_PREFS, KEY_LAST_JUMP_RECORD, null);
        String receivedFlagsStr = ULPrefs.getInstance().getString(NorroVia.getApplication(), RECORD_PREFS, KEY_RECEIVED_FLAGS, "{}");

        try {
            lastJump = JsonObject.readFrom(lastJumpStr);
        } catch (Exception e) {

        }

        try {
            receivedFlags = JsonObject.readFrom(receivedFlagsStr);
        } catch (Exception e) {

        }
    }

    /**
     * Runs on every resume, but acts only on a pending jump, and only reward-type jumps produce an
     * RPC. For example, with rewardTimeMs 20000, a return after 15000 ms reports failure, while a
     * return after 25000 ms pays the reward unless the game was already rewarded and rewardType is
     * not 1.
     */
    private void settleJumpReward() {
        if (lastJump == null) {
            ULLog.info(TAG, "onGameResume:不存在上次跳转游戏");
            return;
        }

        String indexStr = ULJsonUtil.getString(lastJump, "gameIndex", "");

        String type = ULJsonUtil.getString(lastJump, "type", "");

        String recordKey = String.format("%s_%d", indexStr, getResourceIndex());
        long jumpTime = ULJsonUtil.getLong(lastJump, "jumpTime", 0L);
        JsonArray rewards = ULJsonUtil.getJsonArray(lastJump, "rewards", new JsonArray());

        // 离开时长超过发奖时间才达到发奖条件
        boolean bReachedTime = System.currentTimeMillis() - jumpTime > rewardTimeMs;

        if (TextUtils.equals(type, REWARD_TYPE)) {
            if (bReachedTime) {
                if (!ULJsonUtil.getBoolean(receivedFlags, indexStr, false) || rewardType == 1) {
                    JsonObject rpcObject = new JsonObject();
                    rpcObject.set("code", 1);
                    rpcObject.set("msg", "跳转其他游戏成功，并达到发奖条件");
                    rpcObject.set("rewards", rewards);

                    NorroViaManager.JsonRpcCall("/c/jumpOtherGameRewardResult", rpcObject);

                    // 发过奖后立即标记为已领取
                    receivedFlags.set(indexStr, true);
                    saveRecords();
                } else {
                    JsonObject rpcObject = new JsonObject();
                    rpcObject.set("code", 0);
                    rpcObject.set("msg", "该游戏已经发过奖");
                    rpcObject.set("rewards", rewards);

                    NorroViaManager.JsonRpcCall("/c/jumpOtherGameRewardResult", rpcObject);
                }
            } else {
                JsonObject rpcObject = new JsonObject();
                rpcObject.set("code", 0);
                rpcObject.set("msg", "跳转其他游戏失败");
                rpcObject.set("rewards", rewards);

                NorroViaManager.JsonRpcCall("/c/jumpOtherGameRewardResult", rpcObject);
            }
        }

        // Clearing and saving the pending jump means only the first resume after a jump is
        // settled; later resumes see no pending jump.
        lastJump = null;
        saveRecords();
    }

    /**
     * The count defaults to every entry when it is 0 or less, is forced to 1 for "single", and is
     * capped at the list size. Entries are tagged with their original position, drawn at random
     * without repeats, put back into config order, and then stripped of the tag.
     */
    private void openJump(JsonValue jsonValue) {
        JsonObject jsonObject = jsonValue.asObject();
        String type = ULTool.getString(jsonObject, "type", "");
        String userData = ULTool.getString(jsonObject, "userData", "");
        int count = ULTool.getInt(jsonObject, "count", 0);

        JsonArray infos = buildJumpList();
        JsonArray showInfos = new JsonArray();

        if (SINGLE_TYPE.equals(type)) {
            count = 1;
        }
        if (count <= 0) {
            count = infos.size();
        }

        int newCount = count;

        for (int i = 0; i < infos.size(); i++) {
            JsonObject info = ULJsonUtil.asJsonObject(infos.get(i), null);
            if (info != null) {
                info.set("raw_order", i);
                infos.set(i, info);
            }
        }

        // 设置跳转次数
        newCount = Math.min(newCount, infos.size());

        // 取出单独随机的数量
        int singleRandomLength = ULTool.getConfigInt("n_sdk_jump_single_random_length", infos.size());

        // Each drawn entry is removed from infos, so no game appears twice. For "single", the draw
        // is limited to the first singleRandomLength entries, at least one; for example, with 5
        // entries and a length of 2, only the first two can be chosen.
        for (int i = 0; i < newCount; i++) {

            int index = infos.size();
            if (TextUtils.equals(type, SINGLE_TYPE)) {
                // 单独随机限制数量
                index = Math.max(1, singleRandomLength);
                index = Math.min(index, infos.size());
                singleRandomLength--;
            }

            index = new Random().nextInt(index);

            JsonValue temp = infos.get(index);
            infos.remove(index);
            showInfos.add(temp);
        }

        // 按原始顺序排序
        for (int i = 0; i < showInfos.size() - 1; i++) {
            for (int j = i + 1; j < showInfos.size(); j++) {
                JsonObject first = ULJsonUtil.asJsonObject(showInfos.get(i), null);
                JsonObject second = ULJsonUtil.asJsonObject(showInfos.get(j), null);

                int s1 = ULJsonUtil.getInt(first, "raw_order", 0);
                int s2 = ULJsonUtil.getInt(second, "raw_order", 0);

                if (s1 > s2) {
                    JsonValue v1 = showInfos.get(i);
                    showInfos.set(i, showInfos.get(j));
                    showInfos.set(j, v1);
                }
            }
        }

        // 排序后删除多余字段
        ULLog.info(TAG, "删除raw_order");
        // Removes the temporary tag so the caller receives the same fields that buildJumpList
        // produced.
        for (int i = 0; i < showInfos.size(); i++) {
            JsonObject showInfo = ULJsonUtil.asJsonObject(showInfos.get(i), null);
            if (showInfo != null) {
                showInfo.remove("raw_order");
                showInfos.set(i, showInfo);
            }
        }

        ULLog.info(TAG, "jumpInfo:" + showInfos);

        JsonObject rpcObject = new JsonObject();
        rpcObject.set("code", 1);
        rpcObject.set("msg", "获取成功");
        rpcObject.set("jumpInfo", showInfos);
        rpcObject.set("type", type);
        // Reports the count actually shown after the cap, which may be lower than the count
        // requested.
        rpcObject.set("count", newCount);
        rpcObject.set("userData", userData);
        NorroViaManager.JsonRpcCall("/c/openJumpResult", rpcObject);
    }

    /**
     * Writes all three records together. A null lastJump is stored as null so loadRecords sees no
     * pending jump. receivedFlags must not be null here, which is why onInitModule creates it
     * before anything can call this.
     */
    private void saveRecords() {
        ULPrefs.getInstance().putInt(NorroVia.getApplication(), RECORD_PREFS, KEY_RESOURCE_INDEX, resourceIndex);
        ULPrefs.getInstance().putString(NorroVia.getApplication(), RECORD_PREFS, KEY_LAST_JUMP_RECORD,
                lastJump == null ? null : lastJump.toString());
        ULPrefs.getInstance().putString(NorroVia.getApplication(), RECORD_PREFS, KEY_RECEIVED_FLAGS,
                receivedFlags.toString());
    }

    /**
     * Any exception from this launch propagates to jumpOtherGame's catch, which reports the jump
     * as failed.
     */
    private void launchPackage(Activity activity, String pkg) throws Exception {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pkg);

        activity.startActivity(intent);
    }

    /**
     * Acts only while no index has been stored. The index is chosen at random below the number of
     * URLs in the first config entry, counted as at least 1; for example, 3 URLs give 0, 1 or 2.
     * If the first entry has no URLs the index becomes 0, and without any config it stays -1. The
     * index is persisted at the next saveRecords.
     */
    public void initResourceIndex() {
        ULLog.info(TAG, "initUserJumpGameInfo:jumpResourceIndex=" + resourceIndex);

        // 检查是否为随机缺省值
        if (resourceIndex < 0) {
            JsonArray jumpGameInfos = ULTool.getConfigJsonArray("a_sdk_common_jump_games", null);

            // 取第一个元素判断artifacts的数量
            if (jumpGameInfos != null) {
                JsonObject info = ULJsonUtil.getJsonObjectAt(jumpGameInfos, 0, null);
                JsonArray artifacts = ULJsonUtil.getJsonArray(info, "urls", null);
                if (info != null && artifacts != null) {
                    int resourceCount = artifacts.size();
                    if (resourceCount <= 1) {
                        resourceCount = 1;
                    }

                    resourceIndex = new Random().nextInt(resourceCount);
                } else {
                    resourceIndex = 0;
                }
            }
        }
    }

    @Override
    public String handleSyncCall(String jsonString) {
        return null;
    }

    /**
     * Order matters here: receivedFlags exists before loadRecords so that a failed load keeps an
     * empty object, and loadRecords runs before initResourceIndex so a stored index wins over a
     * new random one.
     */
    @Override
    public void onInitModule() {
        ULLog.info(TAG, "onInitModule");
        receivedFlags = new JsonObject();

        marketPackage = ULTool.getString(ULConfig.getConfigJson(), "app_market_package_name", "");
        marketUrl = ULTool.getString(ULConfig.getConfigJson(), "app_market_url", "");

        loadRecords();
        initResourceIndex();

        // The player must be away for more than 20 seconds by default before a reward is paid.
        rewardTimeMs = ULTool.getConfigLong("n_sdk_jump_game_reward_time", 20000L);
        rewardType = ULTool.getConfigInt("n_sdk_jump_game_reward_type", 0);

        ULLog.info(TAG, "jumpGameReceivedFlags:" + receivedFlags);
    }

    @Override
    public JsonObject onSupportCheck(JsonObject flags) {
        flags.set("isSupportJumpList", true);
        return null;
    }

    /**
     * Uses the same {"cmd", "data"} envelope as the email module. Exceptions from parsing or from
     * the handlers are swallowed, so no result RPC is sent in that case.
     */
    @Override
    public String onJsonAPI(String jsonString) {
        ULLog.info(TAG, "onJsonAPI:" + jsonString);
        try {
            JsonObject jsonObject = JsonObject.readFrom(jsonString);
            String cmd = ULJsonUtil.getString(jsonObject, "cmd", "");
            JsonObject jsonData = ULJsonUtil.getJsonObject(jsonObject, "data", null);
            switch (cmd) {
                case "/c/openJump": {
                    openJump(jsonData);
                }
                break;

                case "/c/jumpOtherGame": {
                    jumpOtherGame(jsonData);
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

    /**
     * Each return to the game settles the last jump's reward, if there is one.
     */
    @Override
    public void onResume() {
        super.onResume();

        settleJumpReward();
    }
}
