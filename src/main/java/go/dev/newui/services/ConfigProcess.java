/*
 * Sends startup and info requests through ServiceOperator variants, some of which do not take a
 * token.
 */
package go.dev.newui.services;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class ConfigProcess
{
    public static void init(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotControlNotToken(params, NewServiceList.init, callBack);
    }

    public static void variables(CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotControlNotToken(null, NewServiceList.variables, callBack);
    }

    public static void faq(CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotToken(null, NewServiceList.faq, callBack);
    }

    public static void termOfUseAndPrivacy(String service, CallBackWithArgument<JSONObject> callBack)
    {
        // service is used as the whole endpoint path, for example NewServiceList.termsOfUse or
        // NewServiceList.privacy, and no parameters are sent.
        ServiceOperator.PostNotToken(null, service, callBack);
    }

    public static void getMessageCount(CallBackWithArgument<JSONObject> callBack)
    {
        // Posts to the same init endpoint as init, but with no parameters and through PostNotWait
        // instead of PostNotControlNotToken.
        ServiceOperator.PostNotWait(null, NewServiceList.init, callBack);
    }
}
