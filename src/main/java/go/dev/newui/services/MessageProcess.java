/*
 * Lists and removes message sessions, lists messages and sends a message through ServiceOperator.
 * The list methods use Post when showProgress is true and PostNotWait when it is false, and
 * removeSession always uses PostNotWait. The callback is passed straight through, with no wrapper.
 */
package go.dev.newui.services;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class MessageProcess
{
    public static void messageSessionList(Map<String, String> params, boolean showProgress, CallBackWithArgument<JSONObject> callBack)
    {
        if(showProgress)
        {
            ServiceOperator.Post(params, NewServiceList.sessionList, callBack);
        }
        else
        {
            ServiceOperator.PostNotWait(params, NewServiceList.sessionList, callBack);
        }
    }

    public static void removeSession(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotWait(params, NewServiceList.removeMessageSession, callBack);
    }

    public static void messageList(Map<String, String> params, boolean showProgress, CallBackWithArgument<JSONObject> callBack)
    {
        if(showProgress)
        {
            ServiceOperator.Post(params, NewServiceList.messageList, callBack);
        }
        else
        {
            ServiceOperator.PostNotWait(params, NewServiceList.messageList, callBack);
        }
    }

    public static void sendMessage(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        // sendMessage is the only method here that uses the PostNotControlNotWait variant.
        ServiceOperator.PostNotControlNotWait(params, NewServiceList.sendMessage, callBack);
    }
}
