/*
 * Holds one value in Returned; T reads it from the holder it is given.
 */
package go.dev.newui.callback;

public class CallBackResult<T> {
    public T Returned;

    public T T(CallBackResult<T> callBackResult){
        return callBackResult.Returned;
    }
}
