/*
 * Callback that takes no argument and produces a T value.
 */
package go.dev.newui.callback;

public interface CallBackWithResult<T> {
    T Result();
}
