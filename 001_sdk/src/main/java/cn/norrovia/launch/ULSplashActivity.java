package cn.norrovia.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.norrovia.base.ULLog;
import cn.norrovia.utils.ULTool;

/**
 * The launcher activity: it hands over to the game's activity, named by the config's
 * s_game_activity.
 */
public class ULSplashActivity extends Activity {
    private static final String TAG = "ULSplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openGame();
    }

    private void openGame() {
        try {
            startActivity(new Intent(this, Class.forName(ULTool.getConfigString("s_game_activity", ""))));
        } catch (ClassNotFoundException e) {
            ULLog.error(TAG, "game activity:" + e);
        }
        finish();
    }
}
