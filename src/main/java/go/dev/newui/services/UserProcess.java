/*
 * Static gateway from the user screens to the account and relation endpoints: each method hands
 * its params map and callBack unchanged to one ServiceOperator post variant with one
 * NewServiceList address. The variant splits the calls into three groups. PostNotToken serves the
 * account steps taken before sign-in; Post serves profile, password, account deletion, contact and
 * gifts; PostNotWait serves the own profile, app rating and every relation change. The class holds
 * no state, so the methods can be called in any order, and since each returns void the reply
 * reaches the caller only through callBack.
 */
package go.dev.newui.services;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class UserProcess
{
    /**
     * Register, verify, forgot-password and login run before there is a token, so they are posted
     * without one. A type not listed, or null, sends no request.
     */
    public static void registerUserByRegisterType(AppParameters.RegisterType registerType, Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        if(registerType == AppParameters.RegisterType.phone)
            ServiceOperator.PostNotToken(params, NewServiceList.registerByPhone, callBack);
        else if(registerType == AppParameters.RegisterType.email)
            ServiceOperator.PostNotToken(params, NewServiceList.registerByMail, callBack);
    }

    public static void verifyRegisterByRegisterType(AppParameters.RegisterType registerType, Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        // As in registration the enum is compared by identity, and a type that matches neither
        // branch posts nothing, so callBack is never called and the caller gets no reply at all.
        if(registerType == AppParameters.RegisterType.phone)
            ServiceOperator.PostNotToken(params, NewServiceList.verifyByPhone, callBack);
        else if(registerType == AppParameters.RegisterType.email)
            ServiceOperator.PostNotToken(params, NewServiceList.verifyByMail, callBack);
    }

    public static void forgotPasswordByRegisterType(AppParameters.RegisterType registerType, Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        // params pass through untouched, so they must already carry the fields that the phone or
        // the e-mail endpoint reads.
        if(registerType == AppParameters.RegisterType.phone)
            ServiceOperator.PostNotToken(params, NewServiceList.forgotPasswordByPhone, callBack);
        else if(registerType == AppParameters.RegisterType.email)
            ServiceOperator.PostNotToken(params, NewServiceList.forgotPasswordByMail, callBack);
    }

    /**
     * LoginProcess with the e-mail login, which only password login uses.
     */
    public static void loginUserByLoginType(AppParameters.Loginype loginype, Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        // Only email is handled here; phone, the social providers, guest and a null loginype all
        // fall to LoginProcess with the same params and callBack.
        if(loginype == AppParameters.Loginype.email)
            ServiceOperator.PostNotToken(params, NewServiceList.loginByMail, callBack);
        else
            LoginProcess.loginUserByLoginType(loginype, params, callBack);
    }

    /**
     * No wait dialog: the list screen asks for the own profile on every resume.
     */
    public static void getUserInfoById(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotWait(params, NewServiceList.userInfo, callBack);
    }

    public static void profileUpdate(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        // Post, not PostNotWait, is used here and for the password, deletion, contact and gift
        // calls below.
        ServiceOperator.Post(params, NewServiceList.profileUpdate, callBack);
    }

    public static void updatePassword(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.Post(params, NewServiceList.updatePassword, callBack);
    }

    public static void deleteAccount(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        // Only the request is made here; unlike AppUtil.logOut, nothing clears AppControl.Token or
        // the stored user.
        ServiceOperator.Post(params, NewServiceList.deleteAccount, callBack);
    }

    public static void contact(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.Post(params, NewServiceList.contact, callBack);
    }

    public static void giftSend(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.Post(params, NewServiceList.giftSend, callBack);
    }

    public static void appRate(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        // Rating uses PostNotWait like the relation calls, not Post like the other account
        // changes.
        ServiceOperator.PostNotWait(params, NewServiceList.appRate, callBack);
    }

    /**
     * The relation changes show their result at once on screen, so they run without a wait dialog.
     * callBack may be null when the reply is not needed.
     */
    public static void addLike(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotWait(params, NewServiceList.relationAddLike, callBack);
    }

    public static void addFavorite(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        // Favourites are kept under the friend relation: adding and removing post to the
        // relationAddFriend and relationRemoveFriend endpoints.
        ServiceOperator.PostNotWait(params, NewServiceList.relationAddFriend, callBack);
    }

    public static void removeFavorite(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotWait(params, NewServiceList.relationRemoveFriend, callBack);
    }

    public static void addBlock(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotWait(params, NewServiceList.relationAddBlock, callBack);
    }

    public static void removeBlock(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotWait(params, NewServiceList.relationRemoveBlock, callBack);
    }

    public static void addNotifyMe(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        // Notify-me, like favourite and block, has no toggle endpoint: adding and removing post to
        // two separate addresses, so the caller must choose which call to make.
        ServiceOperator.PostNotWait(params, NewServiceList.relationAddNotifyMe, callBack);
    }

    public static void removeNotifyMe(Map<String, String> params, CallBackWithArgument<JSONObject> callBack)
    {
        ServiceOperator.PostNotWait(params, NewServiceList.relationRemoveNotifyMe, callBack);
    }
}
