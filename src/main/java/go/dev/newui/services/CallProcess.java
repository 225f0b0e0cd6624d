/*
 * Sends call-related requests through ServiceOperator to the call endpoints in NewServiceList and
 * hands each JSON response to the caller's callback. poke, updateCall and acceptCall use the
 * PostNotWait variant, while randomCall, callToUser and liveMode use Post. callToUser also writes
 * the shared static OpenTokConfig.whoCall before passing on the response.
 */
package go.dev.newui.services;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.utility.OpenTokConfig;
import go.dev.newui.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class CallProcess
{
    public static void poke(final Map<String, String> params, final CallBackWithArgument<JSONObject> callBack)
    {
        // The anonymous wrapper only forwards the response, so a null callBack fails with a
        // NullPointerException when the response arrives, not when poke is called.
        ServiceOperator.PostNotWait(params, NewServiceList.poke, new CallBackWithArgument<JSONObject>()
        {
            @Override
            public void Invoke(JSONObject arg)
            {
                callBack.Invoke(arg);
            }
        });
    }

    public static void updateCall(final Map<String, String> params, final CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotWait(params, NewServiceList.updateCall, new CallBackWithArgument<JSONObject>()
        {
            @Override
            public void Invoke(JSONObject arg)
            {
                callBack.Invoke(arg);
            }
        });
    }

    public static void acceptCall(Map<String, String> params, final CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotWait(params, NewServiceList.acceptCall, new CallBackWithArgument<JSONObject>()
        {
            @Override
            public void Invoke(JSONObject arg)
            {
                callBack.Invoke(arg);
            }
        });
    }

    public static void randomCall(CallBackWithArgument<JSONObject> callBack)
    {
        // Sends no parameters; randomCall and liveMode pass the caller's callback straight through
        // without a wrapper.
        ServiceOperator.Post(null, NewServiceList.randomCall, callBack);
    }

    public static void callToUser(Map<String, String> params, String callType, final CallBackWithArgument<JSONObject> callBack)
    {
        // The match is exact and case-sensitive, so "Video", "voice" or any other text goes to the
        // voice endpoint; a null callType throws before anything is sent.
        if(callType.equals("video"))
        {
            ServiceOperator.Post(params, NewServiceList.callVideo, new CallBackWithArgument<JSONObject>()
            {
                @Override
                public void Invoke(JSONObject arg)
                {
                    // Set inside the response handler before forwarding, so the caller's callback
                    // already sees WhoCall.me; it is set whatever the response contains.
                    OpenTokConfig.whoCall = OpenTokConfig.WhoCall.me;

                    callBack.Invoke(arg);
                }
            });
        }
        else
        {
            ServiceOperator.Post(params, NewServiceList.callVoice, new CallBackWithArgument<JSONObject>()
            {
                @Override
                public void Invoke(JSONObject arg)
                {
                    OpenTokConfig.whoCall = OpenTokConfig.WhoCall.me;

                    callBack.Invoke(arg);
                }
            });
        }
    }

    public static void liveMode(CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.Post(null, NewServiceList.liveMode, callBack);
    }
}
