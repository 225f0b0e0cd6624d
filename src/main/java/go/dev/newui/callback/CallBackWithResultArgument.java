/*
 * Callback that maps a T value to another value of type T.
 */
package go.dev.newui.callback;

public interface CallBackWithResultArgument<T> {
    T Result(T argument);
}
