package cn.norrovia.module.sdk;

import android.os.Looper;

import backend.BackendServer;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import events.core.dispatch.EventDispatcher;

/** The program as the host starts it, with the stand-in server on the configured port. */
class SdkHarness {
    final BackendServer server;
    final List<JsonObject> replies = new ArrayList<>();

    SdkHarness(String... replyCmds) throws Exception {
        String url = ULTool.getConfigString("s_sdk_server_url", "");
        server = new BackendServer(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)),
                ULTool.getConfigString("s_sdk_rank_cipher_key", "")).start();
        Robolectric.buildActivity(ULSplashActivity.class).setup();
        for (String cmd : replyCmds) {
            EventDispatcher.getInstance().addListener(cmd, 0, event -> replies.add(new JsonObject()
                    .add("cmd", cmd).add("data", (com.eclipsesource.json.JsonValue) event.data)));
        }
    }

    static JsonObject json(String text) {
        return Json.parse(text).asObject();
    }

    /** Sends a command and returns the data of the next reply, or null after 5 s. */
    JsonObject send(String cmd, String data) throws InterruptedException {
        int expected = replies.size() + 1;
        NorroViaManager.callJsonAPI("{\"cmd\":\"" + cmd + "\",\"data\":" + data + "}");
        for (int i = 0; i < 500 && replies.size() < expected; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return replies.size() < expected ? null : replies.get(expected - 1).get("data").asObject();
    }

    void stop() {
        server.stop();
    }
}
