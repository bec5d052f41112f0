/*
 * Callback delivering a result of type T, or an untyped failure reason.
 */
package cn.norrovia.base.interfaces.callback;

public interface ULResultCallback<T> {
    void onResult(T result);

    void onFailure(Object msg);
}
