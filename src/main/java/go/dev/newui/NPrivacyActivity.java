/*
 * Shows one server-supplied text page. onCreate reads the type, title and url extras, and init
 * sets up the toolbar and header. makeRequest then fetches a JSON object through
 * ConfigProcess.termOfUseAndPrivacy and renders, as HTML, the value stored under the key named by
 * type.
 */
package go.dev.newui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.services.ConfigProcess;
import go.dev.newui.utility.AppUtil;

import org.json.JSONException;

public class NPrivacyActivity extends BaseActivity implements View.OnClickListener {

    private String type;
    private String url;
    private String title;

    private Toolbar toolbar;
    private TextView txtContent;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nprivacy);
        // type is used as the key into the response JSON, so it must match a key the server
        // returns; otherwise getString throws, the error is only logged and the content view stays
        // empty.
        type = getIntent().getStringExtra("type");
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");

        init();
    }

    private void init(){
        setCurrentBackButton(findViewById(R.id.btnBack));
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        TextView txtHeader = (TextView)findViewById(R.id.txtHeader);
        txtHeader.setText(title);
        txtContent = (TextView)findViewById(R.id.txtContent);

        makeRequest();
    }

    private void makeRequest(){
        ConfigProcess.termOfUseAndPrivacy(url, arg -> {
            try {
                String content = arg.getString(type);
                txtContent.setText(Html.fromHtml(content));
            } catch (JSONException e) {
                AppUtil.printError(e);
            }
        });
    }

    @Override
    protected void onResume() {
        // The flag is set before super.onResume runs, so the base class's resume logic already
        // sees it.
        setNecessaryTokenInClass(false);
        super.onResume();
    }
}
