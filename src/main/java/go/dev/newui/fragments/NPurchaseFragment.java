/*
 * Shows purchasable items in a two-column grid, plus a tariff list opened from a text link; both
 * are loaded by SubscribeProcess.paymentList. The subscription flag from NUserData decides which
 * list and info keys are read, and it is read again before and after each load. Each resume and
 * each reloadPage reloads the data, and a tapped item is logged to the server. A purchase result
 * arriving through onActivityResult is forwarded with its signature to
 * SubscribeProcess.paymentPurchase, and a true result shows a success toast.
 */
package go.dev.newui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.NPriceListActivity;
import go.dev.newui.adapters.PurchaseListAdapter;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.ItemPack;
import go.dev.newui.models.Price;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.SubscribeProcess;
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

public class NPurchaseFragment extends BaseFragment implements View.OnClickListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView listViewItem;
    private LinearLayout layoutItemArea;
    private TextView txtTariff;
    /**
     * Rebuilt on every load, and the grid is given the new instance each time.
     */
    PurchaseListAdapter purchaseListAdapter;
    /**
     * Holds the itemRatio of the last pack in the most recent reply.
     */
    private double itemRatio;
    /**
     * Filled by makeRequest and handed to NPriceListActivity when the tariff link is tapped.
     */
    List<Price> priceList = new ArrayList<>();
    List<ItemPack> itemPack = new ArrayList<>();
    boolean startedBillingService = false;
    NUserData nUser;
    /**
     * Cached subscription flag; makeRequest refreshes it from NUserData before sending and again
     * after handling the reply.
     */
    boolean isSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View   view = inflater.inflate(R.layout.fragment_purchase, container, false);

        nUser      = NUserData.getInstance();
        isSubscription = nUser.getFinance().isSubscription();
        init(view);
        return view;
    }

    private void init(View v) {
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        layoutItemArea     = (LinearLayout) v.findViewById(R.id.layoutItemArea);
        listViewItem       = (RecyclerView) v.findViewById(R.id.listViewItem);
        txtTariff          = (TextView) v.findViewById(R.id.txtTariff);

        swipeRefreshLayout.setOnRefreshListener(()-> makeRequest());
        txtTariff.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            // Contains whatever the latest completed load put there; before any load finishes, it
            // is empty.
            bundle.putSerializable("data", (Serializable) priceList);
            startActivity(NPriceListActivity.class, bundle);
        });
    }

    /**
     * Empty; this class never registers itself as a click listener.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void reloadPage() {
        makeRequest();
    }

    /**
     * Reads the subscription flag, requests the payment list, and in the reply rebuilds the item
     * list, the price list and the grid adapter.
     */
    private void makeRequest() {
        isSubscription = nUser.getFinance().isSubscription();
        SubscribeProcess.paymentList(isSubscription, jsonObject -> {
            // User data is refreshed before parsing, so this happens even when parsing fails.
            nUser.loadUserInfo(jsonObject);
            itemPack.clear();
            try {
                // Subscribers get the pack list and pack info, everyone else the subscription list
                // and info.
                String listKey = isSubscription ? "packList" : "subsList";
                String infoKey = isSubscription ? "packInfo" : "subsInfo";

                JSONArray array = jsonObject.getJSONArray(listKey);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonPack = (JSONObject) array.get(i);
                    itemPack.add(new ItemPack(jsonPack.getString("item_id"), jsonPack.getString("image")));
                    itemRatio = jsonPack.getDouble("itemRatio");
                }

                // Uses the area's measured height, while the cell size below uses its laid-out
                // height. Item taps only send a click log.
                purchaseListAdapter = new PurchaseListAdapter(BaseActivity.instance, R.layout.row_purchase_item, itemPack, layoutItemArea.getMeasuredHeight(), new CallBackWithArgument<String>() {
                    @Override
                    public void Invoke(String code) {
                        // The log sends type 0 for subscribers and 1 otherwise, together with the
                        // tapped item's code.
                        int type = isSubscription ? 0 : 1;
                        Map<String, String> params = new HashMap<>();
                        params.put("type", String.valueOf(type));
                        params.put("item", code);

                        // A null callback means the log reply is not handled.
                        SubscribeProcess.paymentClickLog(params, null);
                    }
                });

                // Cleared only after the item list has parsed, so a failure earlier leaves the
                // previous tariffs in place.
                priceList.clear();
                JSONArray tariffList = jsonObject.getJSONArray("tariffList");
                for (int i = 0; i < tariffList.length(); i++) {
                    Price item = new Price();
                    JSONObject object = tariffList.getJSONObject(i);
                    item.key = object.getString("name");
                    item.value = object.getString("value");
                    priceList.add(item);
                }

                int recyclerGridW = listViewItem.getWidth();
                int recyclerGridH = layoutItemArea.getHeight() / 3;

                // Cells are sized to the smaller of half the grid width and a third of the area
                // height. Example: a width of 1080 and a height of 1500 give 540 against 500, so
                // the size is 500.
                int size = recyclerGridW / 2 < recyclerGridH ? recyclerGridW / 2 : recyclerGridH;
                purchaseListAdapter.setSize(size);

                // Layout manager, animator and adapter are set again on every load, replacing the
                // earlier ones.
                listViewItem.setLayoutManager(new GridLayoutManager(BaseActivity.instance, 2));
                listViewItem.setItemAnimator(new DefaultItemAnimator());
                listViewItem.setAdapter(purchaseListAdapter);

                // Fails the parse when the info object is missing
                jsonObject.getJSONObject(infoKey);
            } catch (JSONException e) {
                AppUtil.printError(e);
            } finally {
                // Re-read once the reply is handled, so later item taps log the flag as it stands
                // now.
                isSubscription = nUser.getFinance().isSubscription();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any failure here is caught and logged, including a null data intent.
        try {
            String purchaseData      = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature     = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Forwarded only when both the purchase data and its signature are non-empty; the
            // request and result codes are not checked.
            if (!StringUtils.isEmpty(purchaseData) && !StringUtils.isEmpty(dataSignature)) {
                paymentPurchase(purchaseData, dataSignature);
            }
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    private void paymentPurchase(String signedData, String signature){
        Map<String, String> params = new HashMap<>();
        params.put("signedData", signedData);
        params.put("signature",  signature);
        System.out.println("PURCHASE ALEX => " + signedData + " <=> " + signature);
        // User data is refreshed from any reply before the result flag is read.
        SubscribeProcess.paymentPurchase(params, jsonObject -> {
            System.out.println("PURCHASE ALEX => " + jsonObject);
            NUserData.getInstance().loadUserInfo(jsonObject);
            try {
                boolean result = jsonObject.getBoolean("result");
                // A false result shows nothing; a missing result throws and is only logged.
                if (result) toast(getString(R.string.purchase_success_message));

            } catch (Exception e) {
                AppUtil.printError(e);
            }
        });
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so coming back to this screen shows fresh data.
        makeRequest();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
