/*
 * Changes settings, lists notifications and removes or marks notifications read through
 * ServiceOperator.
 */
package go.dev.newui.services;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class NotificationProcess
{
    /**
     * The settings change goes to the general settings endpoint, not a notification path, through
     * PostNotWait.
     */
    public static void applyToChangingSetting(Map<String, String> params, final CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotWait(params, NewServiceList.settings, new CallBackWithArgument<JSONObject>()
        {
            @Override
            public void Invoke(JSONObject arg)
            {
                callBack.Invoke(arg);
            }
        });
    }

    public static void notificationList(Map<String, String> params, boolean showProgress, final CallBackWithArgument<JSONObject> callBack)
    {
        // true selects Post and false selects PostNotWait; the path, parameters and forwarded
        // callback are the same either way.
        if(showProgress)
        {
            ServiceOperator.Post(params, NewServiceList.notificationList, new CallBackWithArgument<JSONObject>()
            {
                @Override
                public void Invoke(JSONObject arg)
                {
                    callBack.Invoke(arg);
                }
            });
        }
        else
        {
            ServiceOperator.PostNotWait(params, NewServiceList.notificationList, new CallBackWithArgument<JSONObject>()
            {
                @Override
                public void Invoke(JSONObject arg)
                {
                    callBack.Invoke(arg);
                }
            });
        }
    }

    /**
     * Removal and mark-all-read always use PostNotWait and pass the callback straight through.
     */
    public static void removeNotification(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotWait(params, NewServiceList.notificationRemove, callBack);
    }

    public static void readAllNotification(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotWait(params, NewServiceList.notificationAllRead, callBack);
    }
}
