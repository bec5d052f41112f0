/*
 * Stand-in for the sign-in service (a sign-in SDK is not rebuilt here): a module like the others.
 * On the game's /c/userLogin, or the event eventOnUserLogin, it signs in with the openId given,
 * else the one signed in, else this device's user id, and tells the SDK through
 * eventOnUserLoginCallback. /c/loginOut signs out and answers /c/loginOutResult.
 */
package signin;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.ULUserId;

import com.eclipsesource.json.JsonObject;

import events.core.dispatch.EventDispatcher;

public class SignInModule extends ULModuleBase {

    @Override
    public void onInitModule() {
        EventDispatcher.getInstance().addListener("eventOnUserLogin", 0, event -> signIn(""));
    }

    @Override
    public String onJsonAPI(String json) {
        JsonObject input = JsonObject.readFrom(json);
        String cmd = ULTool.getString(input, "cmd", "");
        if ("/c/userLogin".equals(cmd)) {
            signIn(ULTool.getString(ULTool.getJsonObject(input, "data", null), "openId", ""));
        } else if ("/c/loginOut".equals(cmd)) {
            NorroViaManager.setOpenId("");
            NorroViaManager.JsonRpcCall("/c/loginOutResult", new JsonObject().add("code", 1));
        }
        return null;
    }

    private void signIn(String openId) {
        if (openId.isEmpty()) {
            openId = NorroViaManager.getOpenId().isEmpty()
                    ? ULUserId.get(NorroViaManager.getActivity()) : NorroViaManager.getOpenId();
        }
        NorroViaManager.setOpenId(openId);
        EventDispatcher.getInstance().dispatch("eventOnUserLoginCallback", new JsonObject().add("code", 1)
                .add("loginData", new JsonObject().add("openId", openId)));
    }
}
