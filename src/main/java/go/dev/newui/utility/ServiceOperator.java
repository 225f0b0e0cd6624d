/*
 * Sends form-encoded POST requests to a server address off the UI thread and routes each reply to
 * caller callbacks. Every public Post* entry point except PostOnly first checks for an active
 * activity and for connectivity. It then hands ThreadOperator a worker callback that builds the
 * body with ParameterString or ParameterStringNotToken and sends it with PostAction. The string
 * result comes back on the handler thread and goes to PostAfterInterpreter, to
 * PostAfterInterpreterNotControl, or unparsed to the caller. The token, push token, language,
 * device id and custom error handlers are all read from static AppControl fields, and most failure
 * paths end in the optional ErrorEvent.
 */
package go.dev.newui.utility;

import android.net.Uri;
import android.util.Log;

import go.dev.newui.BaseActivity;
import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.callback.CallBackWithResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Holds no fields of its own; all shared request state lives in AppControl statics, so concurrent
 * calls read the same token, push token and language values.
 */
public class ServiceOperator {

    /**
     * Overload without an error callback; the failure paths below then only show or log their
     * message.
     */
    public static void Post(Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent) {
        Post(Parameters, ServiceAddress, AfterEvent, null);
    }

    /**
     * Shows a progress dialog through ThreadOperator.Run while the request runs and applies
     * errorcode handling to the reply. Parameters is captured by reference and read on the worker
     * thread, so changes made to the map after this call can still reach the body.
     */
    public static void Post(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent) {
        try {
            // Without an active activity there is no context for the connectivity check or the
            // dialog, so the request is abandoned with only a log line.
            if (AppControl.ActiveActivity != null) {
                if (AppControl.IsInternetConnected(AppControl.ActiveActivity)) {
                    try {
                        // The null first argument is the optional before-hook; the first callback
                        // runs on a new thread and the second on the thread that called Run.
                        ThreadOperator.Run(null, new CallBackWithResult<String>() {
                            @Override
                            public String Result() {
                                // Body building also runs on the worker, so the preference read
                                // for the push token inside ParameterString happens off the
                                // calling thread.
                                return PostAction(ParameterString(Parameters), ServiceAddress);
                            }
                        }, new CallBackWithArgument<String>() {
                                    @Override
                                    public void Invoke(String argument) {
                                        // A worker that threw arrives here as "0", which fails
                                        // JSON parsing in PostAfterInterpreter and so reaches
                                        // ErrorEvent.
                                        PostAfterInterpreter(argument, AfterEvent, ErrorEvent);
                                    }
                                },
                                NWarningMessages.getMessageTitle(),
                                NWarningMessages.getWaitMessage());
                    } catch (Exception ex) {
                        // Run catches its own exceptions, so only failures while evaluating its
                        // arguments, such as the NWarningMessages lookups, reach this block.
                        MessageBox.Show(ex);
                        if (ErrorEvent != null)
                            ErrorEvent.Invoke();
                    }
                } else {
                    // No connection: the user is told at once and no thread is started.
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());

                    if (ErrorEvent != null)
                        ErrorEvent.Invoke();
                }
            } else {
                Log.i("Hata", "ActiveActivity yok.");
                if (ErrorEvent != null)
                    ErrorEvent.Invoke();
            }
        } catch (Exception ex) {
            // Catches anything thrown by the activity or connectivity checks; this overload also
            // shows the message, which most variants below only log.
            Log.i("Hata", ex.getMessage());
            MessageBox.Show(ex.getMessage());
            if (ErrorEvent != null)
                ErrorEvent.Invoke();
        }
    }

    /**
     * Same contract as Post but without a dialog, so the UI stays interactive during the request.
     */
    public static void PostNotWait(Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent) {
        PostNotWait(Parameters, ServiceAddress, AfterEvent, null);
    }

    /**
     * Uses RunInBackground, which drops empty results silently; PostAction never returns an empty
     * string, so that case does not arise on this path.
     */
    public static void PostNotWait(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent) {
        try {
            if (AppControl.ActiveActivity != null) {
                if (AppControl.IsInternetConnected(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.RunInBackground(null, new CallBackWithResult<String>() {
                                    @Override
                                    public String Result() {
                                        return PostAction(ParameterString(Parameters), ServiceAddress);
                                    }
                                }, new CallBackWithArgument<String>() {
                                    @Override
                                    public void Invoke(String argument) {
                                        PostAfterInterpreter(argument, AfterEvent, ErrorEvent);
                                    }
                                }
                        );
                    } catch (Exception ex) {
                        MessageBox.Show(ex);
                        if (ErrorEvent != null)
                            ErrorEvent.Invoke();
                    }
                } else {
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());

                    if (ErrorEvent != null)
                        ErrorEvent.Invoke();
                }
            } else {
                Log.i("Hata", "ActiveActivity yok.");
                if (ErrorEvent != null)
                    ErrorEvent.Invoke();
            }
        } catch (Exception ex) {
            // Unlike Post, the outer catch here only logs and calls ErrorEvent; the user sees no
            // message.
            Log.i("Hata", ex.getMessage());
            if (ErrorEvent != null)
                ErrorEvent.Invoke();
        }
    }

    public static void PostOnly(Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent) {
        PostOnly(Parameters, ServiceAddress, AfterEvent, null);
    }

    /**
     * Skips the activity and connectivity checks. If ActiveActivity is null, RunInBackground only
     * logs and returns, so neither callback runs; a missing connection shows up later as
     * PostAction's connection-error text, which PostAfterInterpreter turns into an ErrorEvent call
     * with no message.
     */
    public static void PostOnly(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent) {
        try {
            ThreadOperator.RunInBackground(null, new CallBackWithResult<String>() {
                        @Override
                        public String Result() {
                            return PostAction(ParameterString(Parameters), ServiceAddress);
                        }
                    }, new CallBackWithArgument<String>() {
                        @Override
                        public void Invoke(String argument) {
                            PostAfterInterpreter(argument, AfterEvent, ErrorEvent);
                        }
                    }
            );
        } catch (Exception ex) {
            // RunInBackground catches Exception itself and shows a message box, so nothing thrown
            // inside it reaches this block.
            if (ErrorEvent != null)
                ErrorEvent.Invoke();
        }
    }

    public static void PostNotToken(Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent) {
        PostNotToken(Parameters, ServiceAddress, AfterEvent, null);
    }

    /**
     * Builds the body with ParameterStringNotToken, so it works before a token exists and never
     * yields the client_error marker; no token or push token is sent, but replies still get
     * errorcode handling.
     */
    public static void PostNotToken(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent) {
        try {
            if (AppControl.ActiveActivity != null) {
                if (AppControl.IsInternetConnected(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.Run(null, new CallBackWithResult<String>() {
                                    @Override
                                    public String Result() {
                                        return PostAction(ParameterStringNotToken(Parameters), ServiceAddress);
                                    }
                                }, new CallBackWithArgument<String>() {
                                    @Override
                                    public void Invoke(String argument) {
                                        PostAfterInterpreter(argument, AfterEvent, ErrorEvent);
                                    }
                                },
                                NWarningMessages.getMessageTitle(),
                                NWarningMessages.getWaitMessage());
                    } catch (Exception ex) {
                        // Reached only when evaluating the arguments to Run fails, as in Post.
                        MessageBox.Show(ex);
                        if (ErrorEvent != null)
                            ErrorEvent.Invoke();
                    }
                } else {
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());

                    if (ErrorEvent != null)
                        ErrorEvent.Invoke();
                }
            } else {
                Log.i("Hata", "ActiveActivity yok.");
                if (ErrorEvent != null)
                    ErrorEvent.Invoke();
            }
        } catch (Exception ex) {
            Log.i("Hata", ex.getMessage());
            if (ErrorEvent != null)
                ErrorEvent.Invoke();
        }
    }

    public static void PostNotControl(Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent) {
        PostNotControl(Parameters, ServiceAddress, AfterEvent, null);
    }

    /**
     * Routes the reply to PostAfterInterpreterNotControl: the errorcode field is not inspected, so
     * with an empty token the caller's AfterEvent receives {"errorcode" : "token_empty"} as an
     * ordinary result.
     */
    public static void PostNotControl(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent) {
        try {
            if (AppControl.ActiveActivity != null) {
                if (AppControl.IsInternetConnected(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.Run(null, new CallBackWithResult<String>() {
                                    @Override
                                    public String Result() {
                                        return PostAction(ParameterString(Parameters), ServiceAddress);
                                    }
                                }, new CallBackWithArgument<String>() {
                                    @Override
                                    public void Invoke(String argument) {
                                        // "Exception= " texts and "0" still reach ErrorEvent here,
                                        // only because they fail to parse as a JSON object.
                                        PostAfterInterpreterNotControl(argument, AfterEvent, ErrorEvent);
                                    }
                                },
                                NWarningMessages.getMessageTitle(),
                                NWarningMessages.getWaitMessage());
                    } catch (Exception ex) {
                        MessageBox.Show(ex);
                        if (ErrorEvent != null)
                            ErrorEvent.Invoke();
                    }
                } else {
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());

                    if (ErrorEvent != null)
                        ErrorEvent.Invoke();
                }
            } else {
                Log.i("Hata", "ActiveActivity yok.");
                if (ErrorEvent != null)
                    ErrorEvent.Invoke();
            }
        } catch (Exception ex) {
            Log.i("Hata", ex.getMessage());
            if (ErrorEvent != null)
                ErrorEvent.Invoke();
        }
    }

    public static void PostNotControlNotWait(Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent) {
        PostNotControlNotWait(Parameters, ServiceAddress, AfterEvent, null);
    }

    /**
     * Background form of PostNotControl: no dialog and no errorcode check, with the same activity
     * and connectivity checks up front.
     */
    public static void PostNotControlNotWait(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent) {
        try {
            if (AppControl.ActiveActivity != null) {
                if (AppControl.IsInternetConnected(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.RunInBackground(null,
                                new CallBackWithResult<String>() {
                                    @Override
                                    public String Result() {
                                        return PostAction(ParameterString(Parameters), ServiceAddress);
                                    }
                                },
                                new CallBackWithArgument<String>() {
                                    @Override
                                    public void Invoke(String argument) {
                                        PostAfterInterpreterNotControl(argument, AfterEvent, ErrorEvent);
                                    }
                                }
                        );
                    } catch (Exception ex) {
                        // As in the other variants, only argument evaluation failures land here
                        // because RunInBackground catches its own.
                        MessageBox.Show(ex);
                        if (ErrorEvent != null)
                            ErrorEvent.Invoke();
                    }
                } else {
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());
                    if (ErrorEvent != null)
                        ErrorEvent.Invoke();
                }
            } else {
                Log.i("Hata", "ActiveActivity yok.");
                if (ErrorEvent != null)
                    ErrorEvent.Invoke();
            }
        } catch (Exception ex) {
            Log.i("Hata", ex.getMessage());
            if (ErrorEvent != null)
                ErrorEvent.Invoke();
        }
    }

    /**
     * Passes the raw reply to AfterEvent with no parsing or errorcode check, so the caller also
     * receives PostAction's "Exception= " texts, the token_empty JSON and the "0" that
     * ThreadOperator substitutes for a thrown worker.
     */
    public static void PostNotJson(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<String> AfterEvent, final CallBack ErrorEvent) {
        try {
            if (AppControl.ActiveActivity != null) {
                if (AppControl.IsInternetConnected(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.Run(null,
                                new CallBackWithResult<String>() {
                                    @Override
                                    public String Result() {
                                        return PostAction(ParameterString(Parameters), ServiceAddress);
                                    }
                                },
                                new CallBackWithArgument<String>() {
                                    @Override
                                    public void Invoke(String argument) {
                                        // AfterEvent must not be null; unlike in the interpreters,
                                        // no catch surrounds this call on the handler thread.
                                        AfterEvent.Invoke(argument);
                                    }
                                },
                                NWarningMessages.getMessageTitle(),
                                NWarningMessages.getWaitMessage()
                        );
                    } catch (Exception ex) {
                        MessageBox.Show(ex);

                        if (ErrorEvent != null)
                            ErrorEvent.Invoke();
                    }
                } else {
                    // There is no two-argument overload for this method, so callers always pass
                    // ErrorEvent explicitly, null allowed.
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());

                    if (ErrorEvent != null)
                        ErrorEvent.Invoke();
                }
            } else {
                Log.i("Hata", "ActiveActivity yok.");
                if (ErrorEvent != null)
                    ErrorEvent.Invoke();
            }
        } catch (Exception ex) {
            Log.i("Hata", ex.getMessage());
            if (ErrorEvent != null)
                ErrorEvent.Invoke();
        }
    }

    public static void PostNotControlNotToken(Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent) {
        PostNotControlNotToken(Parameters, ServiceAddress, AfterEvent, null);
    }

    /**
     * Background, tokenless and uncontrolled: no dialog, body from ParameterStringNotToken, reply
     * parsed to JSON with errorcode left for the caller.
     */
    public static void PostNotControlNotToken(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent) {
        try {
            if (AppControl.ActiveActivity != null) {
                if (AppControl.IsInternetConnected(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.RunInBackground(null,
                                new CallBackWithResult<String>() {
                                    @Override
                                    public String Result() {
                                        return PostAction(ParameterStringNotToken(Parameters), ServiceAddress);
                                    }
                                },
                                new CallBackWithArgument<String>() {
                                    @Override
                                    public void Invoke(String argument) {
                                        // Because the body never carries the client_error marker,
                                        // an errorcode seen by AfterEvent here always comes from
                                        // the server.
                                        PostAfterInterpreterNotControl(argument, AfterEvent, ErrorEvent);
                                    }
                                }
                        );
                    } catch (Exception ex) {
                        MessageBox.Show(ex);

                        if (ErrorEvent != null)
                            ErrorEvent.Invoke();
                    }
                } else {
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());

                    if (ErrorEvent != null)
                        ErrorEvent.Invoke();
                }
            } else {
                Log.i("Hata", "ActiveActivity yok.");
                if (ErrorEvent != null)
                    ErrorEvent.Invoke();
            }
        } catch (Exception ex) {
            Log.i("Hata", ex.getMessage());
            if (ErrorEvent != null)
                ErrorEvent.Invoke();
        }
    }

    public static void Post(final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent) {
        Post(ServiceAddress, AfterEvent, null);
    }

    /**
     * Sends only the fixed fields, namely platform, device id, version, token and the optional
     * push token and language, because ParameterString receives null.
     */
    public static void Post(final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent){
        try {
            if (AppControl.ActiveActivity != null) {
                if (AppControl.IsInternetConnected(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.Run(null,
                                new CallBackWithResult<String>() {
                                    @Override
                                    public String Result() {
                                        // With a null map the loop is skipped and the body starts
                                        // directly with "platform=android".
                                        return PostAction(ParameterString(null), ServiceAddress);
                                    }
                                },
                                new CallBackWithArgument<String>() {
                                    @Override
                                    public void Invoke(String argument) {
                                        PostAfterInterpreter(argument, AfterEvent, ErrorEvent);
                                    }
                                },
                                NWarningMessages.getMessageTitle(),
                                NWarningMessages.getWaitMessage());
                    } catch (Exception ex) {
                        MessageBox.Show(ex);
                        if (ErrorEvent != null)
                            ErrorEvent.Invoke();
                    }
                } else {
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());

                    if (ErrorEvent != null)
                        ErrorEvent.Invoke();
                }
            } else {
                Log.i("Hata", "ActiveActivity yok.");
                if (ErrorEvent != null)
                    ErrorEvent.Invoke();
            }
        } catch (Exception ex) {
            Log.i("Hata", ex.getMessage());
            if (ErrorEvent != null)
                ErrorEvent.Invoke();
        }
    }

    /**
     * Builds the form body for token-bearing requests. Keys and fixed fields are appended
     * unencoded, and only map values go through Uri.encode. When AppControl.Token is empty, the
     * whole body is replaced by the marker "client_error:token_empty", which PostAction answers
     * locally instead of sending a request.
     */
    public static String ParameterString(Map<String, String> Parameters) {
        String Result = "";
        if (Parameters != null) {
            for (Map.Entry<String, String> pairs : Parameters.entrySet()) {
                // Entries are appended as given in the map's iteration order, each value
                // URL-encoded and followed by '&', so the fixed fields join on directly. For
                // example, {a=1&2} with token T yields
                // "a=1%262&platform=android&platformid=…&version=…&token=T".
                Result = Result + pairs.getKey() + "=" + Uri.encode(pairs.getValue()) + "&";
            }
        }

        // The token is checked after the loop, so an empty token discards the already built
        // parameters along with everything else.
        if (!AppControl.Token.isEmpty()) {

            Result = Result + "platform=android" + "&platformid=" + AppControl.GetDeviceID() + "&version=" + AppControl.getVersionCode() + "&token=" + AppControl.Token;

            // Loads the push token from the "fcm_token" preference and caches it in
            // AppControl.PushToken; while nothing is stored it stays empty, so the preference is
            // read again on every call.
            if (AppControl.PushToken.isEmpty()){
                AppControl.PushToken = MyPreference.getInstance().getString(BaseActivity.instance,"fcm_token","");
            }

            // The field is left out entirely when no push token is known, rather than sent empty.
            if (!AppControl.PushToken.isEmpty()){
                Result += "&pushToken=" + AppControl.PushToken;
            }

            // The language is likewise appended only when set, and is sent unencoded.
            if(!AppControl.CurrentLanguage.isEmpty())
                Result = Result + "&lang=" + AppControl.CurrentLanguage;
        } else
            Result = "client_error:token_empty";

        return Result;
    }

    /**
     * Same layout as ParameterString but without token and push token. The platform fields are
     * always appended, so the body never ends with a trailing '&' and is never the client_error
     * marker.
     */
    public static String ParameterStringNotToken(Map<String, String> Parameters) {
        String Result = "";
        if (Parameters != null) {
            for (Map.Entry<String, String> pairs : Parameters.entrySet()) {
                Result = Result + pairs.getKey() + "=" + Uri.encode(pairs.getValue()) + "&";
            }
        }
        Result = Result + "platform=android" + "&platformid=" + AppControl.GetDeviceID() + "&version=" + AppControl.getVersionCode();

        if(!AppControl.CurrentLanguage.isEmpty()){
            Result = Result + "&lang=" + AppControl.CurrentLanguage;
        }

        return Result;
    }

    /**
     * The default server address is read from AppControl at call time.
     */
    public static String PostAction(String Parameters){
        return PostAction(Parameters, AppControl.ApplicationServer);
    }

    /**
     * Sends Parameters as the raw request body and returns the response text. An empty body or a
     * failed request returns a text starting with "Exception= " instead, so the result is never
     * empty. The body is returned as read whatever the HTTP status code.
     */
    public static String PostAction(String Parameters, String ServiceAddress) {
        String result = "";

        // Answers the marker from ParameterString without any network use:
        // "client_error:token_empty" splits on ':' to the code "token_empty", giving {"errorcode"
        // : "token_empty"}.
        if (Parameters.contains("client_error")) {
            String errorCode = Parameters.split(":")[1];
            result = "{" + "\"" + "errorcode" + "\"" + " : \"" + errorCode + "\"" + "}";
            return result;
        }

        // A new client is made for each call; the finally block shuts its connection manager down
        // on both success and failure.
        HttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(ServiceAddress);

            // The body is already form-encoded text, so it is sent as UTF-8 bytes, and the header
            // declares it as form data.
            StringEntity se = new StringEntity(Parameters, "UTF-8");

            post.addHeader("content-type", "application/x-www-form-urlencoded; charset=utf-8");

            post.setEntity(se);

            HttpResponse response = client.execute(post);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

            String line = "";
            // readLine strips line terminators, so the lines of a multi-line reply are joined with
            // no separator.
            while ((line = rd.readLine()) != null) {
                result += line;
            }
            // An empty reply becomes an "Exception= " text, so PostAfterInterpreter treats it as a
            // failure.
            if (result.isEmpty())
                result = "Exception= " + NWarningMessages.getNotFoundData();
        } catch (Exception e) {
            Log.e(e.getClass().getName(), String.valueOf(e.getMessage()));
            // Connection, timeout and read errors all map to the same connection-error text; the
            // exception itself is only logged.
            result = "Exception= " + NWarningMessages.getInternetConnectionError();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return result;
    }


    /**
     * Variant whose name/value pairs UrlEncodedFormEntity encodes itself. It does not map empty or
     * failed replies to "Exception= " texts: on error it returns whatever had been read, possibly
     * "".
     */
    public static String PostAction(List<NameValuePair> Parameters, String ServiceAddress) {
        HttpClient client = new DefaultHttpClient();
        String result = "";
        try {
            HttpPost post = new HttpPost(ServiceAddress);
            post.setEntity(new UrlEncodedFormEntity(Parameters, "UTF-8"));

            HttpResponse response = client.execute(post);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

            String line = "";
            while ((line = rd.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            Log.e(e.getClass().getName(), String.valueOf(e.getMessage()));
        } finally {
            client.getConnectionManager().shutdown();
        }
        return result;
    }


    public static void PostAfterInterpreter(String JSON, CallBackWithArgument<JSONObject> AfterEvent) {
        PostAfterInterpreter(JSON, AfterEvent, null);
    }

    /**
     * Interprets a reply from PostAction. Failure texts and non-object replies go to ErrorEvent;
     * an errorcode goes to a custom handler or a message box and then to ErrorEvent; any other
     * object goes to AfterEvent.
     */
    public static void PostAfterInterpreter(String JSON, CallBackWithArgument<JSONObject> AfterEvent, CallBack ErrorEvent) {
        try {
            if (!JSON.isEmpty()) {
                // PostAction's failure texts are rethrown so they land in the catch below, which
                // calls ErrorEvent without showing a message.
                if (JSON.contains("Exception=")) throw new Exception(JSON);
                // A reply that is not a JSON object throws here. For example, the "0" from a
                // thrown worker causes a JSONException and so reaches ErrorEvent.
                JSONObject jObject = new JSONObject(JSON);
                if (jObject.has("errorcode")) {
                    // getString returns the text "null" for a JSON null, so {"errorcode": null},
                    // an empty code and the string "null" all count as success and pass the whole
                    // object to AfterEvent.
                    if (jObject.getString("errorcode") == null || jObject.getString("errorcode").isEmpty() || jObject.getString("errorcode").equalsIgnoreCase("null")) {

                        AfterEvent.Invoke(jObject);

                    } else {

                        // AppControl.CustomizedErrors maps an error code to a handler that gets
                        // the full object in place of the generic message. The token_empty object
                        // has no errormsg, so without a handler for it getString throws and the
                        // catch calls ErrorEvent.
                        if (AppControl.CustomizedErrors.containsKey(jObject.getString("errorcode")))
                            AppControl.CustomizedErrors.get(jObject.getString("errorcode")).Invoke(jObject);
                        else
                            MessageBox.Show(jObject.getString("errormsg"));

                        // ErrorEvent runs after either the custom handler or the message box, so
                        // the caller learns of the failure in both cases.
                        if (ErrorEvent != null)
                            ErrorEvent.Invoke();
                    }
                } else {
                    AfterEvent.Invoke(jObject);
                }
            } else {
                // Through ThreadOperator an empty string never arrives here, since empty results
                // skip AfterEvent. This branch serves direct callers.
                MessageBox.Show(NWarningMessages.getServerResultError());
                if (ErrorEvent != null)
                    ErrorEvent.Invoke();
            }

        } catch (Exception ex) {
            // Also catches exceptions thrown by AfterEvent or a custom handler, so a failing
            // success handler is reported through ErrorEvent.
            if (ErrorEvent != null)
                ErrorEvent.Invoke();
        }
    }

    public static void PostAfterInterpreterNotControl(String JSON, CallBackWithArgument<JSONObject> AfterEvent) {
        PostAfterInterpreterNotControl(JSON, AfterEvent, null);
    }

    /**
     * Parses the reply and passes any JSON object to AfterEvent, whatever errorcode it holds.
     * Texts that are not an object, including "Exception= " failures and "0", throw and reach
     * ErrorEvent.
     */
    public static void PostAfterInterpreterNotControl(String JSON, CallBackWithArgument<JSONObject> AfterEvent, CallBack ErrorEvent) {
        try {
            if (!JSON.isEmpty()) {
                JSONObject jObject = new JSONObject(JSON);
                AfterEvent.Invoke(jObject);
            } else {
                // An empty reply only shows a message carrying the code 0000; ErrorEvent is not
                // called on this path.
                MessageBox.Show(NWarningMessages.getServerError() + "0000" + "\r\n" + NWarningMessages.getServerResultError());
            }

        } catch (Exception ex) {
            if (ErrorEvent != null)
                ErrorEvent.Invoke();
        }
    }
}
