/*
 * NorroViaManager.JsonRpcCall passes each outgoing message to onLoginOut before dispatching it.
 */
package cn.norrovia.base.module;

/**
 * A module that hears every reply sent to the game, as {"cmd":...,"data":...}.
 */
public interface ModuleListener {
    String onLoginOut(String jsonStr);
}
