/*
 * Picks the login endpoint that matches the login type and posts through PostNotToken.
 */
package go.dev.newui.services;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class LoginProcess
{
    public static void loginUserByLoginType(AppParameters.Loginype loginype, Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        // A type that matches no branch, including null, posts nothing, so the callback is never
        // invoked.
        if(loginype == AppParameters.Loginype.phone)
            ServiceOperator.PostNotToken(params, NewServiceList.loginByPhone, callBack);
        else if(loginype == AppParameters.Loginype.facebook)
            ServiceOperator.PostNotToken(params, NewServiceList.loginByFacebook, callBack);
        else if(loginype == AppParameters.Loginype.google)
            ServiceOperator.PostNotToken(params, NewServiceList.loginByGoogle, callBack);
        else if(loginype == AppParameters.Loginype.twitter)
            ServiceOperator.PostNotToken(params, NewServiceList.loginByTwitter, callBack);
        else if(loginype == AppParameters.Loginype.guest)
            ServiceOperator.PostNotToken(params, NewServiceList.loginByGuest, callBack);
    }
}
