/*
 * Callback that receives one value of type T, returning nothing.
 */
package go.dev.newui.callback;

public interface CallBackWithArgument<T> {
    void Invoke(T argument);
}
