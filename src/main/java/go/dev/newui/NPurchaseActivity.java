/*
 * Shows the coin and subscription store and runs in-app billing through a BillingProcessor set up
 * in onCreate. On each resume, makeRequest either shows the subscription banner or asks the server
 * for the pack list and fills a two-column grid whose taps start a purchase or subscription.
 * Billing results come back through onActivityResult, where the signed purchase data is saved as a
 * pending row in the local purchase log and then sent to the server by paymentPurchase. When the
 * server replies, the user data is refreshed, the log row is marked granted if the server says so,
 * analytics events are sent and the screen closes.
 */
package go.dev.newui;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.appsflyer.AppsFlyerLib;
import com.lordetra.cheeky.R;

import go.dev.newui.adapters.PurchaseListAdapter;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;
import go.dev.newui.models.ItemPack;
import go.dev.newui.models.Price;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.SubscribeProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPurchaseActivity extends BaseActivity {

    /**
     * Static, so it counts how many times this activity has been created across all instances in
     * the process, not per screen.
     */
    static int openingCount = 0;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView listViewItem;
    boolean isSubscription;
    private LinearLayout layoutItemArea;
    List<Price> priceList = new ArrayList<>();
    List<ItemPack> itemPack = new ArrayList<>();
    PurchaseListAdapter purchaseListAdapter;
    private TextView txtTariff;
    private BillingProcessor bp;
    NUserData nUser;
    /**
     * Subscription product id used by the subscribe button and by the price lookup once billing is
     * initialized.
     */
    private String PACKAGE_SUB = "com.cheeky.goldmembership";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nsubscribe_2);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setCurrentBackButton(findViewById(R.id.btnBack));

        nUser = NUserData.getInstance();

        // Cached flag; makeRequest reads it again before each request and after each response, so
        // this value only holds until the first resume.
        isSubscription = nUser.getFinance().isSubscription();

        openingCount++;

        AnalyticsController.getInstance().sendActionToFirebase("coin_offer_page_visit", "", "");

        // Only warns the user; the billing processor is still created and initialized below.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Toast.makeText(this, "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16", Toast.LENGTH_SHORT).show();
        }

        String base64EncodeLicenseKey = AppParameters.PurchaseBase64EncodedPublicKey;

        bp = new BillingProcessor(this, base64EncodeLicenseKey, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // Consuming the purchase right away lets the same product be bought again.
                bp.consumePurchase(productId);
            }

            @Override
            public void onPurchaseHistoryRestored() {
                System.out.println("PURCHASE nPurchaseHistoryRestored");
                for (String sku : bp.listOwnedProducts())
                    System.out.println("PURCHASE Owned Managed Product: " + sku);
                for (String sku : bp.listOwnedSubscriptions())
                    System.out.println("PURCHASE Owned Subscription: " + sku);
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                // Every billing error is reported under this one cancel event, with no error code
                // attached.
                AnalyticsController.getInstance().sendActionToFirebase("coin_offer_canceled", "", "");
            }

            @Override
            public void onBillingInitialized() {
                // Once billing is ready, the subscription's store price fills tv_price; the local
                // txtTariff here shadows the field, which holds a different view.
                SkuDetails d = bp.getSubscriptionListingDetails(PACKAGE_SUB);
                if(d != null)
                {
                    TextView txtTariff = (TextView)findViewById(R.id.tv_price);
                    txtTariff.setText(d.priceText + " / Month");
                }
            }});
        // Must run after the processor is built, because the handler callbacks read bp.
        bp.initialize();

        init();

        // A pending user-info payload left in AppControl is applied once and then cleared, so a
        // later onCreate does not apply it again.
        if (AppControl.showRatePopup != null) {
            nUser.loadUserInfo(AppControl.showRatePopup);
            AppControl.showRatePopup = null;
        }
    }

    private void init() {
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        layoutItemArea = (LinearLayout) findViewById(R.id.layoutItemArea);
        listViewItem = (RecyclerView) findViewById(R.id.listViewItem);
        txtTariff = (TextView) findViewById(R.id.txtTariff);

        // Pull-to-refresh reruns the same request that onResume makes.
        swipeRefreshLayout.setOnRefreshListener(() -> makeRequest());

        if (nUser.getFinance().isSubscription()) {
            txtHeader.setText(getString(R.string.purchase_title_get_coint));
        }
        // Opens the price list with whatever priceList holds now; it stays empty until a
        // makeRequest response has filled it.
        txtTariff.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", (Serializable) priceList);
            startActivity(NPriceListActivity.class, bundle);
        });
    }

    /**
     * Click handler for the subscription button: starts the subscribe flow for PACKAGE_SUB and
     * logs the click as type 1.
     */
    public void onClick_Subscription(View view) {
        bp.subscribe(this, PACKAGE_SUB);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("type", "1");
        pairs.put("item", PACKAGE_SUB);
        SubscribeProcess.paymentClickLog(pairs, null);
    }

    private void makeRequest() {
        isSubscription = nUser.getFinance().isSubscription();

        // When the flag is true the pack list is shown and fetched; otherwise only the
        // subscription banner is shown and no request is made.
        if(isSubscription)
        {
            findViewById(R.id.layout_package).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_sub_package).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.layout_package).setVisibility(View.GONE);
            findViewById(R.id.layout_sub_package).setVisibility(View.VISIBLE);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int width = size.x;
            // Keeps a 750:445 banner ratio; for example, a 1080 px wide screen gives 1080 * 445 /
            // 750 = 640.8, which is cut to 640 px.
            int height = (int)(width * 445f / 750f);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) findViewById(R.id.iv_package_header).getLayoutParams();
            layoutParams.height = height;

            findViewById(R.id.iv_package_header).setLayoutParams(layoutParams);

            // Leaving here skips paymentList, so the grid and priceList keep their last contents.
            return;
        }

        // The response updates the shared user data first, so the flag read in the finally block
        // reflects the server's latest state.
        SubscribeProcess.paymentList(isSubscription, response -> {
            nUser.loadUserInfo(response);
            itemPack.clear();
            try {

                // The JSON keys depend on the flag as read when the response arrives:
                // packList/packInfo when true, subsList/subsInfo otherwise.
                String packList = "packList";
                String packInfo = "packInfo";
                if (!isSubscription) {
                    packList = "subsList";
                    packInfo = "subsInfo";
                }
                JSONArray packListData = response.getJSONArray(packList);
                for (int m = 0; m < packListData.length(); m++) {
                    JSONObject item = (JSONObject) packListData.get(m);
                    itemPack.add(new ItemPack(item.getString("item_id"), item.getString("image")));
                }
                // The adapter is rebuilt on every response with the freshly parsed items; the
                // area's measured height is passed in for sizing.
                purchaseListAdapter = new PurchaseListAdapter(this, R.layout.row_purchase_item, itemPack, layoutItemArea.getMeasuredHeight(), itemId -> {
                    AnalyticsController.getInstance().sendActionToFirebase("coin_offer_" + itemId + "_selected", "", "");

                    int type;
                    // True flag means a one-time purchase (logged as type 0); false means a
                    // subscription (type 1).
                    if (isSubscription) {
                        type = 0;
                        bp.purchase(this, itemId);
                    } else {
                        type = 1;
                        bp.subscribe(this, itemId);
                    }

                    Map<String, String> pairs = new HashMap<>();
                    pairs.put("type", String.valueOf(type));
                    pairs.put("item", itemId);
                    SubscribeProcess.paymentClickLog(pairs, null);
                });

                // Cleared and refilled so repeated refreshes don't stack duplicate tariffs.
                priceList.clear();


                JSONArray tariffList = response.getJSONArray("tariffList");
                for (int m = 0; m < tariffList.length(); m++) {
                    Price price = new Price();
                    JSONObject dataObject = tariffList.getJSONObject(m);
                    price.key = dataObject.getString("name");
                    price.value = dataObject.getString("value");

                    priceList.add(price);
                }
                // Each cell's height is the smaller of a third of the area's height and half the
                // list width. For example, width 1080 and area 1500 give 500; area 1800 gives 600,
                // which is capped to 540.
                int myWidth = listViewItem.getWidth();
                int myHeight = layoutItemArea.getHeight() / 3;
                if (myWidth / 2 < myHeight)
                    myHeight = myWidth / 2;

                purchaseListAdapter.setSize(myHeight);
                // Two columns, which matches the width / 2 cap used above.
                final GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
                listViewItem.setLayoutManager(gridLayoutManager);
                listViewItem.setItemAnimator(new DefaultItemAnimator());
                listViewItem.setAdapter(purchaseListAdapter);

                JSONObject packInfoData = response.getJSONObject(packInfo);


            } catch (JSONException e) {
                AppUtil.printError(e);
            } finally {
                // Runs even after a JSON error, so the flag is refreshed and the refresh spinner
                // always stops.
                isSubscription = nUser.getFinance().isSubscription();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // The raw purchase extras are read even when the processor has already handled the result,
        // so the server grant happens here.
        try {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signedData = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (!StringUtils.isEmpty(json) && !StringUtils.isEmpty(signedData)) {
                // The purchase JSON is passed as signedData and the signature string as signature.
                // Both must be non-empty.
                // Kept as pending until the server grants it, so that help's "check my order" can send it again.
                ContentValues log = new ContentValues();
                log.put("purchase", json);
                log.put("signature", signedData);
                log.put("status", 0);
                // The insert returns the new row id, which paymentPurchase uses to mark this log
                // row once the server confirms it.
                paymentPurchase(json, signedData, MatDB.getInstance(this).insertTable(MatDBTables.TAG_TABLE_PURCHASE_LOGS, log));
            }
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    /**
     * Sends the purchase JSON and signature to the server. Both the response and any failure end
     * with the activity closing.
     */
    private void paymentPurchase(String signedData, String signature, long logId) {
        Map<String, String> pairs = new HashMap<>();
        pairs.put("signedData", signedData);
        pairs.put("signature", signature);
        System.out.println("PURCHASE DEV => " + signedData + " <=> " + signature);
        SubscribeProcess.paymentPurchase(pairs, response -> {
            System.out.println("PURCHASE DEV => " + response);
            NUserData.getInstance().loadUserInfo(response);
            try {
                // Only a true result marks the log row as granted (status 1) and shows the success
                // message.
                if (response.getBoolean("result")) {
                    MatDB.getInstance(this).updatePurchaseLog(logId, 1);
                    toast(getString(R.string.purchase_success_message));
                }
                // When the server includes revenue details, they are sent as a success event to
                // Firebase and as an af_purchase event to AppsFlyer.
                if (response.has("analytics")) {
                    JSONObject analytickResponse = response.getJSONObject("analytics");

                    double af_revenue = analytickResponse.getDouble("revenue");
                    String af_content_type = analytickResponse.getString("content_type");
                    String af_content_id = analytickResponse.getString("content_id");
                    String af_currency = analytickResponse.getString("currency");
                    AnalyticsController.getInstance().sendActionToFirebase("coin_offer_" + af_content_id + "_success", "", "");

                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_revenue", af_revenue);
                    eventValue.put("af_content_type", af_content_type);
                    eventValue.put("af_content_id", af_content_id);
                    eventValue.put("af_currency", af_currency);
                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_purchase", eventValue);

                }
            } catch (Exception e) {
                AppUtil.printError(e);
            } finally {
                // Runs whether the grant succeeded or parsing failed, so the caller always gets
                // RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // Refreshing on every resume reloads the list after returning from billing or the price
        // list screen.
        AnalyticsController.getInstance().sendScreenView(this, "In-App View");
        makeRequest();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The processor is created in onCreate; it is released here only if that step got far
        // enough to assign it.
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }
}
