/*
 * Shows notifications in a RecyclerView, fetched from NotificationProcess twenty per page.
 * onCreateView builds the views, callbacks and adapter, then loads page 1. Scrolling near the end,
 * pull-to-refresh and reloadPage all go through makeRequest, which owns the paging counters and
 * either replaces or appends to the list it shares with the adapter. The adapter reports single
 * deletions and footer movement through two callbacks, and single and bulk deletes change the list
 * at once before telling the server. Each resume marks all notifications read on the server.
 */
package go.dev.newui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.adapters.NNotificationRecycleAdapter;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.NNotification;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.SlideAnimation;
import go.dev.newui.services.NotificationProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.EndlessRecyclerOnScrollListener;
import go.dev.newui.utility.MyPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NNotificationFragment extends BaseFragment implements View.OnClickListener {
    private RecyclerView listViewNotifyList;
    private TextView txtEmptyData;
    private MyPreference myPreference;
    private NNotificationRecycleAdapter adapter;
    /**
     * currentPageNumber is the 1-based page the next request asks for, totalPageCount is the page
     * count from the last parsed reply, and requestCount numbers each request sent so that stale
     * replies can be recognised.
     */
    private int currentPageNumber, totalPageCount, requestCount;
    /**
     * loadingMore is true from the start of a request until its reply is handled, and blocks
     * scroll-triggered loads meanwhile.
     */
    private boolean loadingMore, loadingMoreIsActive;
    /**
     * The same list object is handed to the adapter, so it is only changed in place and never
     * reassigned.
     */
    private List<NNotification> notifyList;
    private SwipeRefreshLayout swipeContainer;
    private RelativeLayout layoutFooter;
    private SlideAnimation slideAnimation;
    private CallBackWithArgument<Integer> onRemoveNotifyCallBack;
    private CallBackWithArgument<Boolean> onAllClearNotifyCallBack;

    private LinearLayout btnAllDelete;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View   view = inflater.inflate(R.layout.fragment_notification_list, container, false);

        txtEmptyData = (TextView) view.findViewById(R.id.txtEmptyData);
        listViewNotifyList = (RecyclerView) view.findViewById(R.id.listViewNotifyList);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        layoutFooter = (RelativeLayout) view.findViewById(R.id.layoutFooter);
        btnAllDelete = (LinearLayout) view.findViewById(R.id.btnAllDelete);

        btnAllDelete.setOnClickListener(this);

        myPreference = MyPreference.getInstance();
        notifyList = new ArrayList<>();

        // Must run before the adapter is built below, because the adapter receives both callback
        // fields and would otherwise get null.
        loadCallBack();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(BaseActivity.instance);
        adapter = new NNotificationRecycleAdapter(BaseActivity.instance, notifyList, onRemoveNotifyCallBack, onAllClearNotifyCallBack);
        listViewNotifyList.setAdapter(adapter);
        listViewNotifyList.setLayoutManager(layoutManager);

        currentPageNumber = 1;
        totalPageCount = 1;
        loadingMore = false;
        loadingMoreIsActive = false;

        txtEmptyData.setText(getString(R.string.notif_not_found));
        txtEmptyData.setVisibility(View.GONE);

        listViewNotifyList.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // The listener's page number is ignored; currentPageNumber decides which page is
                // fetched. A page still on its way is not asked for again.
                if (!loadingMore) makeRequest(false, false);
            }
        });

        // Built before the first makeRequest, which slides this footer down; the footer starts
        // closed.
        slideAnimation = new SlideAnimation.AnimBuilder(BaseActivity.instance)
                .setAnimLayout(layoutFooter)
                .setDefaultOpen(false)
                .load();

        // Initial load: page 1, with the list cleared and the view scrolled to the top once the
        // reply arrives.
        makeRequest(true, true);

        swipeContainer.setColorSchemeResources(android.R.color.holo_red_light);
        swipeContainer.setOnRefreshListener(() -> {
            makeRequest(true, true);
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == btnAllDelete) removeAllNotify();
    }

    private void loadCallBack() {
        onRemoveNotifyCallBack = new CallBackWithArgument<Integer>() {
            @Override
            public void Invoke(Integer index) {
                removeNotifyAt(index);
            }
        };
        onAllClearNotifyCallBack = new CallBackWithArgument<Boolean>() {
            @Override
            public void Invoke(Boolean value) {
                // Moves the footer holding the delete-all button according to the flag the adapter
                // passes.
                slideAnimation.slideBy(value);
            }
        };
    }


    @Override
    public void reloadPage() {
        BaseActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts again from page 1 and replaces the list like a refresh, but without the
                // refresh flag, so the view is not scrolled back to the top. It is posted to the
                // UI thread because makeRequest changes views.
                makeRequest(false, true);
            }
        });
    }

    /**
     * isRefresh marks a pull or initial load and is also passed on to NotificationProcess;
     * zeroIndex restarts at page 1 without that flag. With both false, it fetches
     * currentPageNumber and appends the results.
     */
    private void makeRequest(boolean isRefresh, boolean zeroIndex) {
        // Every request first stops the spinner, closes any open item rows and hides the footer.
        swipeContainer.setRefreshing(false);
        adapter.closeAllItems();
        slideAnimation.slideDown();

        // For load-more, currentPageNumber was already advanced by the previous successful reply.
        // No load-more is sent while any page, a refresh's too, is on its way.
        loadingMore = true;
        if (isRefresh || zeroIndex) currentPageNumber = 1;
        // Example: with pageCount 3, the third reply leaves currentPageNumber at 4, so later
        // load-more calls return here without sending anything. loadingMore stays true, so no
        // further scroll load is tried until a page-1 request completes.
        if (currentPageNumber > totalPageCount) return;
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(currentPageNumber));
        params.put("limit", "20");

        final int request = ++requestCount;
        NotificationProcess.notificationList(params, isRefresh, json -> {
            // A reply overtaken by a later request is dropped, so each page counts once.
            if (request != requestCount) return;
            // Clearing waits for the reply, so the old items stay on screen while page 1 loads.
            if (isRefresh || zeroIndex) notifyList.clear();
            NUserData.getInstance().loadUserInfo(json);
            // Item count before this reply's items are added, used to undo a partly parsed reply.
            int shown = notifyList.size();
            try {
                // A missing, null or zero pageCount counts as one page, so paging stops after page
                // 1.
                totalPageCount = (json.isNull("pageCount") || json.getInt("pageCount") == 0 ? 1 : json.getInt("pageCount"));
                // One top-level lock message is copied onto every item of this page.
                String lockMessage = json.getString("subscriptionMessage");
                JSONArray arr = json.getJSONArray("notificationList");
                JSONObject obj;
                NNotification item;
                for (int i = 0; i < arr.length(); i++) {
                    obj = (JSONObject) arr.get(i);

                    item = new NNotification();
                    item.userID = obj.getString("user_id");
                    item.userName = obj.getString("user_name");
                    item.recordID = obj.getString("record_id");
                    item.photoUrl = obj.getString("photo");
                    item.date = obj.getString("timelabel");
                    item.giftID = obj.getString("gift_id");
                    item.text = obj.getString("text");
                    item.isNew = obj.getString("new").equals("1");
                    // unlocked is true exactly when the server sends 0.
                    item.unlocked = obj.getInt("unlocked") == 0;
                    item.lockedMessage = lockMessage;
                    // A type the enum does not know leaves item.type null; deleting that item then
                    // sends no type parameter.
                    try {
                        item.type = AppParameters.RecordStatusType.valueOf(obj.getString("type"));
                    } catch (Exception e) {
                    }
                    notifyList.add(item);
                }
                adapter.notifyDataSetChanged();

                // The page advances only after the whole reply has parsed. After a parse error,
                // the items it added are taken out again and the same page is requested again.
                currentPageNumber++;

                if (notifyList.size() > 0)
                    txtEmptyData.setVisibility(View.GONE);
                else
                    txtEmptyData.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                AppUtil.printError(e);
                notifyList.subList(shown, notifyList.size()).clear();
                adapter.notifyDataSetChanged();
            } finally {
                swipeContainer.setRefreshing(false);
                loadingMoreIsActive = true;
                loadingMore = false;
                // Only a refresh scrolls back to the top; load-more and reload keep the current
                // position.
                if (isRefresh) listViewNotifyList.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * index comes from the adapter's remove callback and must be a valid position in notifyList.
     * The row disappears at once, before the server answers, and nothing here puts it back if the
     * call fails.
     */
    private void removeNotifyAt(int index) {
        NNotification notify = notifyList.get(index);
        notifyList.remove(index);
        adapter.notifyDataSetChanged();

        if (notifyList.size() > 0)
            txtEmptyData.setVisibility(View.GONE);
        else
            txtEmptyData.setVisibility(View.VISIBLE);

        Map<String, String> map = new HashMap<>();
        map.put("id", notify.recordID);
        if (notify.type != null) map.put("type", notify.type.toString());

        // The reply is used only to refresh the shared user data.
        NotificationProcess.removeNotification(map, json -> {
            NUserData.getInstance().loadUserInfo(json);
        });
    }

    private void removeAllNotify() {
        // Nothing changes unless the user confirms. After confirmation the list empties locally,
        // and one request with id "all" deletes everything on the server.
        NDialog.show(BaseActivity.instance.getString(R.string.notify_all_delete_ask), NDialog.DialogTypeMultiOptions.YesCancel, () -> {
            notifyList.clear();
            adapter.notifyDataSetChanged();
            txtEmptyData.setVisibility(View.VISIBLE);
            Map<String, String> map = new HashMap<>();
            map.put("id", "all");
            NotificationProcess.removeNotification(map, json -> {
                NUserData.getInstance().loadUserInfo(json);
            });
        });
    }

    private void readAllNotify() {
        Map<String, String> map = new HashMap<>();
        map.put("id", "all");
        // The reply is ignored.
        NotificationProcess.readAllNotification(map, json -> {
        });
    }

    @Override
    public void onResume() {
        AnalyticsController.getInstance().sendScreenView(getActivity(), "Notification List");
        // Every time the screen resumes, all notifications are marked read on the server.
        readAllNotify();
        super.onResume();
    }
}
