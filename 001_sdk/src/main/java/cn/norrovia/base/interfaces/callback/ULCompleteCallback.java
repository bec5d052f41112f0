/*
 * Callback for an operation with no result value; failure carries an untyped reason.
 */
package cn.norrovia.base.interfaces.callback;

public interface ULCompleteCallback {
    void onSuccess();

    void onFailure(Object msg);
}
