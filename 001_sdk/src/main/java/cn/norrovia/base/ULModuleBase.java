/*
 * Base class for SDK modules. Every hook has an empty default, so a subclass overrides only the
 * moments it needs. NorroViaManager calls onInitModule once, after all modules exist, relays
 * activity events and game commands, and calls onDisposeModule from exitGame.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

/**
 * A module that NorroViaManager creates from the config and calls at each moment of the game.
 */
public abstract class ULModuleBase {

    /** At start, once the first activity exists. */
    public void onInitModule() {
    }

    /** Each game command, as {"cmd":...,"data":...}. */
    public String onJsonAPI(String json) {
        return null;
    }

    /** The support check: a module sets its flags on the object, which goes back to the game. */
    public JsonObject onSupportCheck(JsonObject flags) {
        return null;
    }

    public String handleSyncCall(String json) {
        return null;
    }

    public JsonObject processRequest(JsonObject data) {
        return null;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    /** At shutdown. */
    public void onDisposeModule() {
    }
}
