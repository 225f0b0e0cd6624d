/*
 * Sends payment-list, subscription-info, purchase and click-log requests through ServiceOperator.
 */
package go.dev.newui.services;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.utility.ServiceOperator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SubscribeProcess
{
    public static void paymentList(boolean forCredit, CallBackWithArgument<JSONObject> callBack)
    {
        // A new map on each call, so callers cannot add their own parameters to a payment-list
        // request.
        Map<String, String> params = new HashMap<String, String>();

        // Every payment-list request carries exactly this one pair, whichever list is asked for.
        params.put("pv", "2");

        // forCredit true posts {pv=2} to paymentCredit; false posts the same map to
        // paymentSubscribe.
        ServiceOperator.Post(params, forCredit ? NewServiceList.paymentCredit : NewServiceList.paymentSubscribe, callBack);
    }

    public static void subscriptionInfo(CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.Post(null, NewServiceList.subscribeInfo, callBack);
    }

    public static void paymentPurchase(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.Post(params, NewServiceList.paymentPurchase, callBack);
    }

    public static void paymentClickLog(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        // Only the click log uses PostNotWait; the other three methods here use Post.
        ServiceOperator.PostNotWait(params, NewServiceList.paymentClickLog, callBack);
    }
}
