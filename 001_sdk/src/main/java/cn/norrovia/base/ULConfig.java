/*
 * Reads the JSON config from the app's assets at startup and keeps it in a static object that the
 * getters read by key. A missing file or unparsable text leaves an empty object, so every getter
 * then returns its fallback.
 */
package cn.norrovia.base;

import android.content.Context;

import cn.norrovia.utils.ULJsonUtil;

import com.eclipsesource.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's config: one JSON file in the assets.
 */
public class ULConfig {
    private static final String TAG = "ULConfig";
    private static final String CONFIG_FILE = "norrovia_config.json";

    private static JsonObject config = new JsonObject();

    public static void load(Context context) {
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads in 4096-byte chunks until read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            config = JsonObject.readFrom(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            ULLog.error(TAG, "load:" + e);
            // Resets to empty so that a failed reload does not keep an earlier config.
            config = new JsonObject();
        }
    }

    public static JsonObject getConfigJson() {
        return config;
    }

    public static String getGameId() {
        return ULJsonUtil.getString(config, "s_prj_id", "");
    }

    /**
     * Reads the same s_prj_id key as getGameId, but through ULJsonUtil.getInt with 0 as the
     * fallback.
     */
    public static int getGameIdValue() {
        return ULJsonUtil.getInt(config, "s_prj_id", 0);
    }

    public static String getServerUrl() {
        return ULJsonUtil.getString(config, "s_sdk_server_url", "");
    }
}
