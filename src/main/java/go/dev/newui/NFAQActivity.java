/*
 * Loads the FAQ from the server and shows it as one flat column of rows. makeRequest turns the faq
 * array into MainHeader objects, each holding the question and answer pairs from its rows array.
 * updateViews then inflates one row per header and one per question into the root layout. Headers
 * and questions use the same row layout, with the unused text views hidden.
 */
package go.dev.newui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.services.ConfigProcess;
import go.dev.newui.utility.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NFAQActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    /**
     * Only grows: entries are appended per reply and never cleared, and updateViews adds rows
     * without clearing root; init runs makeRequest once per onCreate.
     */
    private List<MainHeader> faqList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfaq);
        faqList = new ArrayList<>();
        this.init();
    }

    private void init() {
        View btnBack = findViewById(R.id.btnBack);
        this.setCurrentBackButton(btnBack);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.help_faq));

        this.makeRequest();
    }

    private void makeRequest() {
        ConfigProcess.faq(arg -> {
            try {
                // Expected shape: {"faq":[{"header":"H","rows":[{"question":"Q","answer":"A"}]}]}.
                // A missing key throws JSONException; headers parsed before it stay in faqList,
                // but updateViews is skipped, so nothing is shown.
                JSONArray array = arg.getJSONArray("faq");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    MainHeader h = new MainHeader();
                    h.title = object.getString("header");
                    List<SubContent> SubHeaderList = new ArrayList<>();
                    JSONArray subHeaderArray = object.getJSONArray("rows");
                    for (int j = 0; j < subHeaderArray.length(); j++) {
                        JSONObject ob = subHeaderArray.getJSONObject(j);
                        SubContent content = new SubContent();
                        content.title = ob.getString("question");
                        content.content = ob.getString("answer");
                        SubHeaderList.add(content);
                    }
                    h.contentList = SubHeaderList;
                    faqList.add(h);
                }
                this.updateViews();
            } catch (JSONException e) {
                AppUtil.printError(e);
            }
        });
    }

    private void updateViews() {

        LinearLayout root = (LinearLayout) findViewById(R.id.root);

        // Rows follow the reply's order; header H with two questions gives rows H, Q1, Q2, then
        // the next header.
        for (int i = 0; i < faqList.size(); i++) {
            MainHeader h = faqList.get(i);
            // With attachToRoot false, inflate returns the row itself, so the lookups below search
            // only this row; addView attaches it afterwards.
            View mainHeader = getLayoutInflater().inflate(R.layout.row_faq_content, root, false);
            TextView headerMainHeader = (TextView) mainHeader.findViewById(R.id.txtHeader);
            TextView subHeaderMainHeader = (TextView) mainHeader.findViewById(R.id.txtSubHeader);
            TextView contentMainHeader = (TextView) mainHeader.findViewById(R.id.txtContent);

            headerMainHeader.setText(h.title);
            // A header row shows only its title; question rows hide the title and show question
            // and answer instead.
            subHeaderMainHeader.setVisibility(View.GONE);
            contentMainHeader.setVisibility(View.GONE);
            root.addView(mainHeader);

            for (int j = 0; j < h.contentList.size(); j++) {
                SubContent subContent = h.contentList.get(j);
                View content = getLayoutInflater().inflate(R.layout.row_faq_content, root, false);
                TextView headerContentHeader = (TextView) content.findViewById(R.id.txtHeader);
                TextView subHeaderContentHeader = (TextView) content.findViewById(R.id.txtSubHeader);
                TextView contentContentHeader = (TextView) content.findViewById(R.id.txtContent);

                headerContentHeader.setVisibility(View.GONE);
                subHeaderContentHeader.setText(subContent.title);
                // The answer is rendered as HTML markup, while the question is set as plain text.
                contentContentHeader.setText(Html.fromHtml(subContent.content));
                root.addView(content);
            }
        }

    }

    @Override
    protected void onResume() {
        this.setNecessaryTokenInClass(false);
        super.onResume();
    }

    /**
     * Holds one FAQ section: its header text and the question and answer pairs under it.
     */
    class MainHeader {
        public String title;
        public List<SubContent> contentList;
    }

    /**
     * Holds one question as title and its answer, as HTML, as content.
     */
    class SubContent {
        public String title;
        public String content;
    }
}
