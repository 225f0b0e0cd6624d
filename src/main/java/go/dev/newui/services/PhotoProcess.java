/*
 * Posts a photo update to the updatePhoto endpoint through ServiceOperator.Post.
 */
package go.dev.newui.services;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class PhotoProcess
{
    public static void updatePhoto(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.Post(params, NewServiceList.updatePhoto, callBack);
    }
}
