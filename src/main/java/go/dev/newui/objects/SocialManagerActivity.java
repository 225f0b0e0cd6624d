/*
 * Base activity that sets up Facebook and Google sign-in and hands each login result to a callback
 * supplied by the caller. onCreate builds both clients, so the login methods depend on it having
 * run first. loginWithFacebook and loginWithGoogle store the caller's callback in a field, then
 * start the provider's flow. Each result returns through onActivityResult: Facebook's
 * CallbackManager gets it first, and then a RC_SIGN_IN result is parsed as a Google result.
 * Failures and cancellations are only logged or dropped, so the caller's callbacks hear only of
 * success.
 */
package go.dev.newui.objects;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.utility.AppUtil;

import java.util.Arrays;

public class SocialManagerActivity extends BaseActivity {
    private CallbackManager callbackManager;
    private CallBackWithArgument<LoginResult> facebookCallback;
    private static final int RC_SIGN_IN = 1;
    private GoogleApiClient mGoogleApiClient;
    private CallBackWithArgument<GoogleSignInAccount> googleCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFacebookConfig();
        setGoogleConfig();
    }

    public void loginWithFacebook(CallBackWithArgument<LoginResult> facebookCallback) {
        this.facebookCallback = facebookCallback;
        // The callback is stored before the flow starts because the result arrives later, through
        // onActivityResult and the callbackManager, and reaches whichever callback the last call
        // stored.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void setFacebookConfig() {
        // The manager must exist before any activity result arrives, because onActivityResult
        // forwards every result to it without checking for null.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        facebookCallback.Invoke(loginResult);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Errors are only printed, so the caller's callback never fires on
                        // failure.
                        AppUtil.printError(exception);
                    }
                });
    }

    public void loginWithGoogle(CallBackWithArgument<GoogleSignInAccount> googleCallback) {
        this.googleCallback = googleCallback;
        // Needs mGoogleApiClient from setGoogleConfig, so this only works after onCreate has run.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void setGoogleConfig() {
        String default_web_client_id = getString(R.string.default_web_client_id);
        System.out.println("GOOGLE AUT" + default_web_client_id);
        // Asks for a server auth code for the web client id, so the resulting account carries a
        // code a backend can exchange.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestServerAuthCode(getString(R.string.default_web_client_id))
                .build();

        GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                String errorMessage = connectionResult.getErrorMessage();
                System.out.println("GOOGLE Error" + errorMessage);
            }
        };
        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle, and sends unresolved connection failures to the listener above.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, onConnectionFailedListener)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to Facebook's manager first, which acts only on its own request codes.
        // Google's result is then picked out by RC_SIGN_IN.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // Only success reaches googleCallback. A failed or cancelled sign-in is only printed.
        if (result.isSuccess()) {
            System.out.println("aa = isSuccess true");
            googleCallback.Invoke(result.getSignInAccount());
        } else {
            System.out.println("aa = isSuccess false");
        }
    }
}
