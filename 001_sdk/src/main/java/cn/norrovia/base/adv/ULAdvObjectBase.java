/*
 * Holds one placement's identity (id, type, key), its show context and the load-state flags that
 * AdvManager reads. Subclasses implement initAdv and showAdv and override the empty hooks they
 * need. Loading goes through startLoad, which sets state 2 and then calls doLoad; retryLoad
 * repeats that after ten seconds on the main thread. Results leave through the notify helpers,
 * which forward to AdvManager with the stored show params, or as dispatcher events through
 * sendEvent.
 */
package cn.norrovia.base.adv;

import android.os.Handler;
import android.os.Looper;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import events.core.dispatch.EventDispatcher;

/**
 * One ad placement, created by AdvManager from the config and keyed "Class_placement".
 */
public abstract class ULAdvObjectBase {
    /**
     * Ten seconds between a retryLoad call and the next load attempt.
     */
    private static final long RETRY_DELAY_MS = 10000;

    private final String advId;
    private final String advType;
    private final String advKey;
    private String sourceName = "";
    private String showType = "";
    private JsonObject showParams;
    private boolean showing = false;

    protected boolean sdkReady = false;
    protected boolean advInitialized = false;
    protected String errorMessage = "";
    /** 1 ready, 2 loading, 3 failed. */
    protected int loadState = 0;

    public ULAdvObjectBase(String advId, String advType, String advKey) {
        this.advId = advId;
        this.advType = advType;
        this.advKey = advKey;
    }

    /** The placement id. */
    public String getAdvId() {
        return advId;
    }

    public String getAdvType() {
        return advType;
    }

    public String getAdvKey() {
        return advKey;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public JsonObject getShowParams() {
        return showParams;
    }

    public void setShowParams(JsonObject showParams) {
        this.showParams = showParams;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
    }

    public int getLoadState() {
        return loadState;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    /** Marks the ad loading, then loads it. */
    protected void startLoad() {
        loadState = 2;
        doLoad();
    }

    /** Loads again after a delay. */
    protected void retryLoad() {
        // Posting to the main looper means doLoad always runs on the main thread, whichever thread
        // called retryLoad. Each call queues its own attempt, so two calls load twice.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoad();
            }
        }, RETRY_DELAY_MS);
    }

    protected void notifyShowFail(JsonObject params, String msg) {
        AdvManager.onShowFailed(advKey, msg, params);
    }

    protected void notifyShown() {
        // Uses the params stored by setShowParams, which must be set before the show; otherwise
        // showData goes out as an empty object.
        AdvManager.notifyShowSuccess(advKey, "展示广告成功", null, showParams);
    }

    protected void notifyRewarded() {
        AdvManager.notifyReward(advKey, showParams);
    }

    /** Tells listeners on the event: {"advKey", "msg"}. */
    protected void sendEvent(String name, String msg) {
        EventDispatcher.getInstance().dispatch(name, new JsonObject().add("advKey", advKey).add("msg", String.valueOf(msg)));
    }

    public void init() {
    }

    public void onStop() {
    }

    protected abstract void initAdv();

    protected void retryInit() {
    }

    public void onSdkInit(boolean ok) {
        sdkReady = ok;
    }

    protected void doLoad() {
    }

    public abstract void showAdv(JsonObject data);

    protected void closeAdv(JsonValue data) {
    }

    protected void destroyAdv() {
    }

    protected void preload() {
    }

    protected void onReset() {
    }

    public String getModuleName() {
        return sourceName;
    }

    public String getAdvResult(String uuid) {
        return null;
    }

    public String getAdvState(String uuid) {
        return null;
    }

    public JsonObject queryAdv(JsonObject data) {
        return null;
    }

    public void onResult(JsonValue data) {
    }
}
