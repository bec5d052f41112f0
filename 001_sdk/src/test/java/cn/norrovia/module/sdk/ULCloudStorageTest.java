/*
 * Exercises cloud saves end to end. The tests drive SdkHarness with JSON commands, seed its
 * BackendServer with encoded saves, and read the local copy back through LocalStorage. A save is
 * written locally first; uploads, loads and sign-in conflicts then decide which copy wins by its
 * version. Several tests change ULConfig or local storage before building the harness, so the SDK
 * starts with those settings. Each test's harness is stopped afterwards.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;
import cn.norrovia.base.NorroVia;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULConfig;
import cn.norrovia.utils.DataCodec;
import cn.norrovia.utils.LocalStorage;
import cn.norrovia.utils.ULUserId;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ULCloudStorageTest {
    /**
     * These are the result commands every harness here listens for: save, load, lookup by channel
     * uid, the cover sent after sign-in, support info and sign-out.
     */
    private static final String[] REPLIES = {"/c/setUserCloudStorageResult", "/c/getUserCloudStorageResult",
            "/c/getUserCloudStorageByChannelUidResult", "/c/coverLocalStorage", "/c/getSupportInfoResult",
            "/c/loginOutResult"};
    private SdkHarness sdk;

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * Writes a save the way the server keeps it: the item is serialized to JSON, encoded with
     * DataCodec and stored under "1001", keyed by openId and version.
     */
    private static void putSave(BackendServer server, String openId, String userId, int version, String content) {
        CloudStorageItem item = new CloudStorageItem();
        item.openId = openId;
        item.userId = userId;
        item.version = version;
        item.content = content;
        item.uploadTime = 1700000000000L;
        server.putSave("1001", openId, version, DataCodec.encode(item.toJsonString().getBytes(StandardCharsets.UTF_8)));
    }

    /** The save the server holds, once it is the one expected (an upload may be under way) or after 10 s. */
    private String serverContent(String openId, String expected) throws InterruptedException {
        String content = null;
        // Polls up to 100 times, at once and then every 100 ms, and stops as soon as the server
        // copy equals expected. The last read is returned even when it never matched, so the
        // assert shows what the server held.
        for (int i = 0; i < 100 && !expected.equals(content); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            content = sdk.send("/c/getUserCloudStorageByChannelUid", "{\"channelUid\":\"" + openId + "\"}").getString("data", null);
        }
        return content;
    }

    private static JsonObject stored() {
        String[] stored = {null};
        // LocalStorage.read hands the value to a callback, and the one-element array lets the
        // lambda store it. Parsing right after read relies on the callback having already run.
        LocalStorage.read(NorroVia.getApplication(), "NORROVIA_CloudStorage", value -> stored[0] = value);
        return JsonObject.readFrom(stored[0]);
    }

    private JsonObject set(String data, boolean immediately) throws InterruptedException {
        // immediately is sent as the string "1" or "0", not as a JSON boolean.
        return sdk.send("/c/setUserCloudStorage", "{\"data\":\"" + data + "\",\"immediately\":\"" + (immediately ? 1 : 0) + "\"}");
    }

    private JsonObject load() throws InterruptedException {
        return sdk.send("/c/getUserCloudStorage", "{}");
    }

    @Test
    public void savesLocallyThenUploadsAtOnceOnlyAfterSync() throws Exception {
        sdk = new SdkHarness(REPLIES);
        JsonObject flags = sdk.send("/c/getSupportInfo", "{}");
        assertTrue(flags.getBoolean("isSupportUserCloudStorage", false));
        assertTrue(flags.getBoolean("isSupportJumpList", false));

        // Before any sync with the server, an immediate upload answers 0, while a plain local save
        // answers 1.
        assertEquals(0, set("a", true).getInt("code", -1));
        assertEquals(1, set("a", false).getInt("code", -1));
        JsonObject loaded = load();
        assertEquals("a", loaded.getString("data", ""));
        assertTrue(loaded.getBoolean("bService", false));

        // After the load, the same immediate upload answers 1. serverContent waits until the
        // server copy reads "b", because the upload may still be running.
        assertEquals(1, set("b", true).getInt("code", -1));
        assertEquals("b", serverContent(NorroViaManager.getOpenId(), "b"));

        sdk.post("/c/userLogin", "{}"); // the player signs in, after the sign-in the sync asked for
        assertEquals("b", sdk.next().getString("data", null)); // the cover
    }

    @Test
    public void aSaveThatCannotBeReadFailsTheLoad() throws Exception {
        sdk = new SdkHarness(REPLIES);
        String device = ULUserId.get(NorroVia.getApplication());
        // The server save at version 4 is three raw bytes that cannot be decoded. The load
        // therefore answers bService false, and the lookup by channel uid answers 0.
        sdk.server.putSave("1001", device, 4, new byte[]{1, 2, 3});
        set("local", false);
        assertFalse(load().getBoolean("bService", true));
        assertEquals(0, sdk.send("/c/getUserCloudStorageByChannelUid", "{\"channelUid\":\"" + device + "\"}").getInt("code", -1));
    }

    @Test
    public void immediateUploadAnswersWhenTheServerRefuses() throws Exception {
        sdk = new SdkHarness(REPLIES);
        load();
        // The real backend is stopped, and a bare HttpServer takes its port and answers {"code":0}
        // on every path, so the upload after the earlier load is refused.
        sdk.server.stop();
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), SdkHarness.port()), 0);
        refusing.createContext("/", exchange -> {
            byte[] out = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        refusing.start();
        try {
            // A refused immediate upload still yields a reply, with code 0, instead of leaving the
            // caller waiting.
            assertEquals(0, set("c", true).getInt("code", -1));
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void loadTakesTheServerSaveWhenItIsNewer() throws Exception {
        sdk = new SdkHarness(REPLIES);
        String device = ULUserId.get(NorroVia.getApplication());
        // The server holds version 4 and the local save is newer-written, but the load takes the
        // server copy because its version is higher.
        putSave(sdk.server, device, device, 4, "server");
        set("local", false);
        assertEquals("server", load().getString("data", ""));
    }

    @Test
    public void loadKeepsTheLocalSaveAtTheSameVersion() throws Exception {
        sdk = new SdkHarness(REPLIES);
        String device = ULUserId.get(NorroVia.getApplication());
        // At the same version, 1, the local save wins, so the server copy replaces it only when
        // its version is strictly higher.
        putSave(sdk.server, device, device, 1, "server");
        set("local", false);
        assertEquals("local", load().getString("data", ""));
    }

    @Test
    public void withoutSignInAnswersTheLocalSaveMovedFromTheOldKey() throws Exception {
        JsonArray modules = new JsonArray();
        // Removes every signin.* entry from a_sdk_modules before the harness starts, so no sign-in
        // module is loaded.
        for (JsonValue name : ULConfig.getConfigJson().get("a_sdk_modules").asArray()) {
            if (!name.asString().startsWith("signin.")) {
                modules.add(name);
            }
        }
        ULConfig.getConfigJson().set("a_sdk_modules", modules);
        // The save sits under the older key CloudStorage_Key_1001_7. The load must find it there
        // and answer its content, with bService false since no one is signed in.
        LocalStorage.write(NorroVia.getApplication(), "CloudStorage_Key_1001_7", "{\"version\":2,\"content\":\"v7-save\"}");
        sdk = new SdkHarness(REPLIES);

        JsonObject loaded = load();
        assertEquals("v7-save", loaded.getString("data", ""));
        assertFalse(loaded.getBoolean("bService", true));
    }

    @Test
    public void stopsAskingTheServerPastTheFailCount() throws Exception {
        // A fail count of 1 means one failed server request is enough to stop further requests.
        ULConfig.getConfigJson().set("i_sdk_cloud_storage_max_failCount", 1);
        sdk = new SdkHarness(REPLIES);
        sdk.server.stop();
        set("local", false);
        // With the server down, this load fails and uses up the single allowed failure.
        assertFalse(load().getBoolean("bService", true));

        // A fresh BackendServer on the same port holds a newer save at version 9. The load still
        // answers the local save with bService false, which shows the SDK no longer asks the
        // server.
        BackendServer again = new BackendServer(SdkHarness.port(), "").start();
        try {
            putSave(again, NorroViaManager.getOpenId(), "d", 9, "server");
            JsonObject loaded = load();
            assertEquals("local", loaded.getString("data", ""));
            assertFalse(loaded.getBoolean("bService", true));
        } finally {
            again.stop();
        }
    }

    @Test
    public void userLoginHoldsBackSavesUntilSynced() throws Exception {
        sdk = new SdkHarness(REPLIES);
        // These calls go straight through callJsonAPI rather than send, so the save is issued
        // while the sign-in sync is still running.
        NorroViaManager.callJsonAPI("{\"cmd\":\"/c/userLogin\",\"data\":{\"openId\":\"alice\"}}");
        NorroViaManager.callJsonAPI("{\"cmd\":\"/c/setUserCloudStorage\",\"data\":{\"data\":\"held\"}}");
        assertEquals("", sdk.next().getString("data", null)); // the cover, nothing for the held save
        // Once the cover has arrived the sync is finished, and local saves answer 1 again.
        assertEquals(1, set("after", false).getInt("code", -1));
    }

    @Test
    public void answersAnotherPlayersSave() throws Exception {
        sdk = new SdkHarness(REPLIES);
        putSave(sdk.server, "friend", "d", 3, "level=9");
        // Passing channelUid to getUserCloudStorage fetches that player's save instead of the
        // local one.
        assertEquals("level=9", sdk.send("/c/getUserCloudStorage", "{\"channelUid\":\"friend\"}").getString("data", ""));
        assertEquals("level=9", serverContent("friend", "level=9"));
        // An empty channelUid is refused with a message saying it must not be empty.
        JsonObject empty = sdk.send("/c/getUserCloudStorageByChannelUid", "{\"channelUid\":\"\"}");
        assertEquals("channelUid不能为空", empty.getString("msg", ""));
    }

    @Test
    public void conflictNoKeepsTheLocalSaveAndUploadsIt() throws Exception {
        sdk = new SdkHarness(REPLIES);
        // alice's save from another device sits at version 5. Her sign-in with a different local
        // save therefore raises a choice dialog.
        putSave(sdk.server, "alice", "other-device", 5, "theirs");
        set("mine", false);
        sdk.post("/c/userLogin", "{\"openId\":\"alice\"}");
        // Choosing 否 keeps the local save: it comes back as the cover and is then uploaded, so the
        // server copy becomes "mine" too.
        assertTrue(sdk.click("否").contains(":20:000)"));
        assertEquals("mine", sdk.next().getString("data", ""));
        assertEquals("mine", serverContent("alice", "mine"));
    }

    @Test
    public void conflictYesTakesTheServerSave() throws Exception {
        sdk = new SdkHarness(REPLIES);
        putSave(sdk.server, "alice", "other-device", 5, "theirs");
        set("mine", false);
        sdk.post("/c/userLogin", "{\"openId\":\"alice\"}");
        // Choosing 是 takes the server save, both for the cover and for later loads.
        sdk.click("是");
        assertEquals("theirs", sdk.next().getString("data", ""));
        assertEquals("theirs", load().getString("data", ""));
    }

    @Test
    public void newAccountContinuesOrExits() throws Exception {
        sdk = new SdkHarness(REPLIES);
        set("alice-save", false);
        sdk.post("/c/userLogin", "{\"openId\":\"alice\"}");
        // next() consumes alice's cover, so the following next() reads bob's.
        sdk.next();
        sdk.post("/c/userLogin", "{\"openId\":\"bob\"}");
        // Signing in as a different account raises a dialog. 继续 switches to bob and starts him
        // with an empty save.
        sdk.click("继续");
        assertEquals("", sdk.next().getString("data", null));
        assertEquals("bob", NorroViaManager.getOpenId());

        sdk.post("/c/userLogin", "{\"openId\":\"carol\"}");
        // 退出 keeps the previous account, bob, and finishes the game activity.
        sdk.click("退出");
        assertEquals("bob", NorroViaManager.getOpenId());
        assertTrue(sdk.game.get().isFinishing());
    }

    @Test
    public void uploadsOnPauseOnlyWhenTheSaveChanged() throws Exception {
        sdk = new SdkHarness(REPLIES);
        load();
        String openId = NorroViaManager.getOpenId();
        set("v1", true);
        int version = stored().getInt("version", 0);
        // Pausing with nothing changed since the immediate upload must not upload again.
        sdk.game.pause().resume();
        assertEquals(version, stored().getInt("version", 0)); // an upload takes the next version first

        set("v2", false);
        // Pausing after a local change uploads it, taking the next version.
        sdk.game.pause();
        assertEquals(version + 1, stored().getInt("version", 0));
        assertEquals("v2", serverContent(openId, "v2"));
    }

    @Test
    public void loginOutResetsTheSyncAndTheLocalSave() throws Exception {
        sdk = new SdkHarness(REPLIES);
        load();
        set("x", false);
        // Sign-out answers 1 and empties the local save's content. It also resets the sync, so an
        // immediate upload answers 0 again, as it did before the first load.
        assertEquals(1, sdk.send("/c/loginOut", "{}").getInt("code", 0));
        assertEquals("", stored().getString("content", null));
        assertEquals(0, set("y", true).getInt("code", -1));
    }
}
