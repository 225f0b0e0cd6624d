/*
 * Opens the URL passed in the "url" extra in a full-screen web view with JavaScript enabled, and
 * shows a progress dialog until a page finishes loading. It also exposes a bridge named
 * JSInterface through which the page can close the screen. Each bridge call finishes this activity
 * and then acts on whichever BaseActivity or BaseFragment instance is current, for example opening
 * the store after a high rating.
 */
package go.dev.newui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lordetra.cheeky.R;

import go.dev.newui.fragments.BaseFragment;
import go.dev.newui.fragments.NUserListFragment;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyProgress;

import java.util.HashMap;
import java.util.Map;

public class NGeneralWebViewActivity extends Activity {

    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ngeneral);

        WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A fully transparent background lets the layout show behind the page.
        webView.setBackgroundColor(0x00000000);
        webView.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");
        dialog = new MyProgress(this, false);
        dialog.show();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (dialog != null)
                    dialog.dismiss();
            }

        });

        System.out.println();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // The caller must pass a "url" string extra; without extras, bundle is null here.
        webView.loadUrl(bundle.getString("url"));
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly instead of stepping back through the web view's history.
        finish();
    }

    class JavaScriptInterface {
        private Activity activity;

        public JavaScriptInterface(Activity activity) {
            this.activity = activity;
        }

        // The page calls these on the web view's own thread; their work runs on the main thread.
        @JavascriptInterface
        public void rateApp(String rate) {
            runOnUiThread(() -> {
                // finish only schedules the close, so the rest of this block still runs.
                finish();
                Map<String, String> params = new HashMap<>();
                params.put("rate", rate);

                // The rating reply refreshes the shared user info.
                UserProcess.appRate(params, value -> NUserData.getInstance().loadUserInfo(value));

                // Example: "4" or "5" suppresses the after-rate popup and opens the store, while
                // "3" only sends the rating; a non-numeric rate makes parseInt throw
                // NumberFormatException.
                if (Integer.parseInt(rate) >= 4) {
                    AppControl.isShowAfterRatePopup = false;
                    AppUtil.openMarket(BaseActivity.instance, false);
                }
            });
        }

        @JavascriptInterface
        public void closeScreen(String screenId) {
            runOnUiThread(() -> {
                finish();

                // Menu and Logs act only when the current activity is NMainActivity; AppRate
                // always opens the store; any other id refreshes the user list if that fragment is
                // current.
                if (screenId.equals("Menu") && BaseActivity.instance instanceof NMainActivity) {
                    ((NMainActivity) BaseActivity.instance).goToMenu();
                } else if (screenId.equals("Logs") && BaseActivity.instance instanceof NMainActivity) {
                    BaseActivity.instance.startActivity(NRecordsActivity.class);
                } else if (screenId.equals("AppRate")) {
                    AppControl.isShowAfterRatePopup = false;
                    AppUtil.openMarket(BaseActivity.instance);
                } else {
                    if (BaseFragment.instance instanceof NUserListFragment) {
                        ((NUserListFragment) BaseFragment.instance).requestForUpdateViews();
                    }
                }
            });
        }
    }


}
