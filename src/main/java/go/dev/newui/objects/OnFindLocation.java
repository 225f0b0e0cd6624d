/*
 * Callback with two outcomes: onFind receives a string array, or cancel is called.
 */
package go.dev.newui.objects;

public interface OnFindLocation {
    void onFind(String[] strings);
    void cancel();
}
