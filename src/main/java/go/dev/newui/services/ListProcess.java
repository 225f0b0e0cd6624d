/*
 * Fetches user and log lists and clears logs through ServiceOperator. A showProgress flag picks
 * Post when true and PostNotWait when false. Each wrapper only forwards the JSON response to the
 * caller.
 */
package go.dev.newui.services;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class ListProcess
{
    public static void userList(final Map<String, String> params, boolean showProgress, final CallBackWithArgument<JSONObject> callBack)
    {
        // The flag changes only which ServiceOperator variant is used; the endpoint, parameters
        // and callback are the same in both branches.
        if(showProgress)
        {
            ServiceOperator.Post(params, NewServiceList.userList, new CallBackWithArgument<JSONObject>()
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
            ServiceOperator.PostNotWait(params, NewServiceList.userList, new CallBackWithArgument<JSONObject>()
            {
                @Override
                public void Invoke(JSONObject arg)
                {
                    callBack.Invoke(arg);
                }
            });
        }
    }

    public static void recordList(final Map<String, String> params, boolean showProgress, final CallBackWithArgument<JSONObject> callBack)
    {
        if(showProgress)
        {
            // recordList and recordRemove use the log endpoints, logList and logClear, not paths
            // named after records.
            ServiceOperator.Post(params, NewServiceList.logList, new CallBackWithArgument<JSONObject>()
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
            ServiceOperator.PostNotWait(params, NewServiceList.logList, new CallBackWithArgument<JSONObject>()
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
     * Always uses PostNotWait, with no progress option.
     */
    public static void recordRemove(final Map<String, String> params, final CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotWait(params, NewServiceList.logClear, new CallBackWithArgument<JSONObject>()
        {
            @Override
            public void Invoke(JSONObject arg)
            {
                callBack.Invoke(arg);
            }
        });
    }
}
