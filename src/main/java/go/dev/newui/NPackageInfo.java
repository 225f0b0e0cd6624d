/*
 * Shows the user's subscription details as a list of title and content rows fetched from the
 * server. onCreate sets up the header and calls makeRequest, whose callback inflates one row for
 * each entry of subscriptionInfo and appends it to the root layout in the order received.
 */
package go.dev.newui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.services.SubscribeProcess;
import go.dev.newui.utility.AppUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPackageInfo extends BaseActivity {
    private Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_npackage_info);
        setCurrentBackButton(findViewById(R.id.btnBack));
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.settings_package_info));
        makeRequest();
    }

    /**
     * A JSON error stops the loop and is logged; rows already added stay on screen.
     */
    private void makeRequest(){
        final LinearLayout root = (LinearLayout) findViewById(R.id.root);
        SubscribeProcess.subscriptionInfo(new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject serviceResult) {
                try {
                    JSONArray jArrayInfo = serviceResult.getJSONArray("subscriptionInfo");
                    for(int i=0;i<jArrayInfo.length();i++){
                        JSONObject jObjRow = jArrayInfo.getJSONObject(i);
                        // Inflated without a parent, then attached to root by addView.
                        View rowView = getLayoutInflater().inflate(R.layout.row_sub_info_content, null);
                        TextView txtTitle =(TextView) rowView.findViewById(R.id.txtTitle);
                        TextView txtContent=(TextView) rowView.findViewById(R.id.txtContent);
                        txtTitle.setText(jObjRow.getString("title"));
                        txtContent.setText(jObjRow.getString("content"));
                        root.addView(rowView);
                    }
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });
    }
}
