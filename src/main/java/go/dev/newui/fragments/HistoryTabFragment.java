/*
 * Shows one type of the user's records as a paged list fetched through ListProcess.recordList,
 * with pull-to-refresh, loading of the next page near the list end, swipe-removal of single rows
 * and a confirmed delete-all. Every load goes through makeRequest, which sends the page request
 * and, in its callback, parses the reply into NRecord rows appended to recordList, the list the
 * adapter shows. Page counters, loading flags and a request counter are shared by the scroll
 * listener, the refresh listener and the reply callback. setRecordType should be called before the
 * view is created, because the first request is sent from onCreateView.
 */
package go.dev.newui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.adapters.NRecordsAdapter;
import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.models.NRecord;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.SlideAnimation;
import go.dev.newui.services.ListProcess;
import go.dev.newui.utility.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryTabFragment extends Fragment implements View.OnClickListener {

    private LinearLayout btnAllDelete;
    private TextView txtEmptyData;
    private ListView listViewRecords;
    private SwipeRefreshLayout swipeContainer;
    private RelativeLayout layoutFooter;
    private SlideAnimation slideAnimation;

    /**
     * currentPageNumber is the next page to fetch, starting at 1; totalPageCount comes from the
     * last reply; requestCount numbers each sent request so the callback can tell whether it is
     * still the latest one.
     */
    private int currentPageNumber, totalPageCount, requestCount;
    /**
     * loadingMore stops the scroll listener from sending while a request is pending;
     * loadingMoreIsActive stays false until the first reply arrives, so scrolling during the
     * initial load sends nothing.
     */
    private boolean loadingMore, loadingMoreIsActive;
    private List<NRecord> recordList;
    private NRecordsAdapter nRecordsAdapter;
    private CallBackWithArgument<Integer> onRemoveRecordCallBack;
    private CallBackWithArgument<Boolean> onAllClearRecordCallBack;
    private String recordType;

    public HistoryTabFragment() {
    }

    public void setRecordType(String type) {
        // A null or empty type falls back to "all".
        recordType = StringUtils.isEmpty(type) ? "all" : type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_history_tab, container, false);
        txtEmptyData = (TextView) view.findViewById(R.id.txtEmptyData);
        listViewRecords = (ListView) view.findViewById(R.id.listViewRecords);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        layoutFooter = (RelativeLayout) view.findViewById(R.id.layoutFooter);
        btnAllDelete = (LinearLayout) view.findViewById(R.id.btnAllDelete);
        btnAllDelete.setOnClickListener(this);
        loadCallBack();
        recordList = new ArrayList<>();
        nRecordsAdapter = new NRecordsAdapter(BaseActivity.instance, R.layout.row_records, recordList, onRemoveRecordCallBack, onAllClearRecordCallBack);
        listViewRecords.setAdapter(nRecordsAdapter);
        currentPageNumber = 1;
        totalPageCount = 1;
        loadingMore = false;
        loadingMoreIsActive = false;
        txtEmptyData.setText(getString(R.string.call_record_not_found));
        listViewRecords.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row is within 10 rows of the end: with 40 rows
                // loaded, firstVisibleItem 25 plus 6 visible plus 10 is 41, which is at least 40,
                // so the next page is asked for.
                if ((firstVisibleItem + visibleItemCount + 10) >= totalItemCount) {
                    if (!loadingMore && loadingMoreIsActive) {
                        makeRequest(false);
                    }
                }
            }
        });
        // The footer holding the delete-all button starts hidden; the adapter shows or hides it
        // through onAllClearRecordCallBack.
        slideAnimation = new SlideAnimation.AnimBuilder(BaseActivity.instance).setAnimLayout(layoutFooter).setDefaultOpen(false).load();
        // The first load clears the list and starts from page 1.
        makeRequest(true);
        swipeContainer.setColorSchemeResources(android.R.color.holo_red_light);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                makeRequest(true);
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == btnAllDelete) {
            removeAllRecords();
        }
    }

    private void loadCallBack() {
        // The adapter passes the position of the row to remove.
        onRemoveRecordCallBack = new CallBackWithArgument<Integer>() {
            @Override
            public void Invoke(Integer position) {
                removeRecordAt(position);
            }
        };
        onAllClearRecordCallBack = new CallBackWithArgument<Boolean>() {
            @Override
            public void Invoke(Boolean argument) {
                slideAnimation.slideBy(argument);
            }
        };
    }

    private void makeRequest(final boolean clearAllRecords) {
        // Before each request the refresh spinner is stopped, any open swipe rows are closed and
        // the footer is slid away.
        swipeContainer.setRefreshing(false);
        nRecordsAdapter.closeAllItems();
        slideAnimation.slideDown();
        if (clearAllRecords) {
            currentPageNumber = 1;
            recordList.clear();
            nRecordsAdapter.notifyDataSetChanged();
        }
        // loadingMore is set before the page check, so once every page has loaded (say
        // totalPageCount 3 and currentPageNumber 4) this returns with loadingMore still true and
        // scrolling sends nothing more until a refresh reply clears it.
        loadingMore = true;
        if (currentPageNumber > totalPageCount) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("type", recordType);
        map.put("page", String.valueOf(currentPageNumber));
        // Pages hold 40 records, the figure the scroll threshold of 10 rows is measured against.
        map.put("limit","40");
        // Each call takes the next number; a refresh sent while a scroll request is pending makes
        // the older reply stale.
        final int request = ++requestCount;
        ListProcess.recordList(map, clearAllRecords, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject jsonObject) {
                // A reply overtaken by a later request is dropped, so each page shows once.
                if (request != requestCount) return;
                NUserData.getInstance().loadUserInfo(jsonObject);
                // Count of rows before this page, used to take the page's rows out again if
                // parsing fails.
                int shown = recordList.size();
                try {
                    // A missing or zero pageCount is taken as 1, so a single page is assumed.
                    totalPageCount = (!jsonObject.isNull("pageCount") ? (jsonObject.getInt("pageCount") != 0 ? jsonObject.getInt("pageCount") : 1) : 1);
                    JSONArray jsonArray = jsonObject.getJSONArray("logList");
                    for (int x = 0; x < jsonArray.length(); x++) {
                        JSONObject subJson = (JSONObject) jsonArray.get(x);
                        NRecord record = new NRecord();
                        record.userID = subJson.getString("user_id");
                        record.recordID = subJson.getString("id");
                        record.username = subJson.getString("user_name");
                        record.date = subJson.getString("timelabel");
                        record.photo = subJson.getString("photo");
                        record.unit = subJson.getString("unit");
                        record.total = subJson.getString("total");
                        record.giftID = subJson.getString("gift_id");

                        //Amount, duration and timestamp titles
                        record.titleAmount = subJson.getString("amount_title");
                        record.titleDuration = subJson.getString("duration_title");
                        record.titleTimestamp = subJson.getString("timestamp_title");

                        // A gift ID with no match in the local database is cleared, so the row is
                        // treated as a plain record.
                        DBModel.Gift currentGift = MatDB.getInstance(BaseActivity.instance).getGiftByID(record.giftID);
                        if (currentGift == null) {
                            record.giftID = "";
                        }
                        // Without a gift the row shows the reply's "duration" text; with a known
                        // gift it shows the gift's name in that field.
                        record.duration = StringUtils.isEmpty(record.giftID) ? subJson.getString("duration") : currentGift == null ? record.giftID : currentGift.name;
                        // The reply's "type" must equal the name of an NRecord.RecordStatus
                        // constant.
                        record.recordStatus = NRecord.RecordStatus.valueOf(subJson.getString("type"));
                        recordList.add(record);
                    }
                    nRecordsAdapter.notifyDataSetChanged();
                    // The page only advances after the whole page parses. After a JSONException
                    // the records it added are taken out again, and the same page number is
                    // requested next time.
                    currentPageNumber++;
                    // The empty-list message comes from the user info loaded from this same reply.
                    txtEmptyData.setText(NUserData.getInstance().getOtherField().getNoDataMessage());
                    if (recordList.size() > 0) {
                        txtEmptyData.setVisibility(View.GONE);
                    } else {
                        txtEmptyData.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    AppUtil.printError(e);
                    // Example: with 40 rows shown and a reply whose twelfth entry lacks "photo",
                    // the 11 rows already added are removed, leaving the 40.
                    recordList.subList(shown, recordList.size()).clear();
                    nRecordsAdapter.notifyDataSetChanged();
                } finally {
                    swipeContainer.setRefreshing(false);
                    // Scroll loading is switched on after the first reply, whether or not it
                    // parsed.
                    loadingMoreIsActive = true;
                    loadingMore = false;
                    if (clearAllRecords) {
                        // A full reload scrolls back to the top.
                        listViewRecords.smoothScrollToPosition(0);
                    }
                }
            }
        });
    }

    private void removeRecordAt(int position) {
        // The record is read before removal because its ID and status are needed for the server
        // request.
        NRecord record = recordList.get(position);
        recordList.remove(position);
        nRecordsAdapter.notifyDataSetChanged();
        if (recordList.size() > 0) {
            txtEmptyData.setVisibility(View.GONE);
        } else {
            txtEmptyData.setVisibility(View.VISIBLE);
        }
        Map<String, String> map = new HashMap<>();
        map.put("id", record.recordID);
        map.put("type", record.recordStatus.toString());
        // The row is removed locally first; no callback is passed, so the server reply is not
        // handled.
        ListProcess.recordRemove(map, null);
    }

    private void removeAllRecords() {
        // Nothing is cleared until the user confirms the Yes/Cancel dialog.
        final String removeMsg = getString(R.string.record_session_all_delete_ask);
        NDialog.show(removeMsg, NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke() {
                //Clear All Local Data
                recordList.clear();
                nRecordsAdapter.notifyDataSetChanged();
                txtEmptyData.setVisibility(View.VISIBLE);
                //Call API
                ListProcess.recordRemove(new HashMap<String, String>(), new CallBackWithArgument<JSONObject>() {
                    @Override
                    public void Invoke(JSONObject jsonObject) {
                        NUserData.getInstance().loadUserInfo(jsonObject);
                    }
                });
            }
        });
    }
}
