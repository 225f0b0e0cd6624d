/*
 * Callback with no argument and no result, run through Invoke.
 */
package go.dev.newui.callback;

public interface CallBack {
    void Invoke();
}
