package go.dev.newui.services;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.utility.NAppParameters;
import go.dev.newui.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class LoginProcess
{
    /**
     * Each login type has its own endpoint, and every one is posted without a token. A type not
     * listed here, or null, sends no request and callBack never runs.
     */
    public static void loginUserByLoginType(NAppParameters.Loginype loginype, Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        if(loginype == NAppParameters.Loginype.phone)
            ServiceOperator.PostNotToken(params, NewServiceList.loginByPhone, callBack);
        else if(loginype == NAppParameters.Loginype.facebook)
            ServiceOperator.PostNotToken(params, NewServiceList.loginByFacebook, callBack);
        else if(loginype == NAppParameters.Loginype.google)
            ServiceOperator.PostNotToken(params, NewServiceList.loginByGoogle, callBack);
        else if(loginype == NAppParameters.Loginype.twitter)
            ServiceOperator.PostNotToken(params, NewServiceList.loginByTwitter, callBack);
        else if(loginype == NAppParameters.Loginype.guest)
            ServiceOperator.PostNotToken(params, NewServiceList.loginByGuest, callBack);
    }
}
