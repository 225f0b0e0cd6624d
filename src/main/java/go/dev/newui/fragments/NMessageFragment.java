/*
 * Shows the user's message sessions in a paged list with swipe-to-refresh, and lets the user
 * delete one session or all of them. makeRequest fetches data through MessageProcess, builds
 * NMessageSession entries from the JSON response, and compares currentPageNumber with the server's
 * pageCount so that endless scrolling stops once every page is loaded. The adapter shares
 * messageSessionList and reports row deletions and footer state through two callbacks set in
 * loadCallBack. Deletions update the list on the device first and then tell the server, loading
 * each response into NUserData.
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
import go.dev.newui.adapters.NMessageRecycleAdapter;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.SlideAnimation;
import go.dev.newui.services.MessageProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NMessageFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Next page to load, starting at 1; it goes up after each parsed response and goes back to 1
     * on refreshes.
     */
    private int currentPageNumber;
    /**
     * Last page reported by the server, never below 1: a null or zero pageCount is stored as 1.
     */
    private int totalPageCount;
    private SwipeRefreshLayout swipeContainer;
    private TextView txtEmptyData;

    private List<NMessageSession> messageSessionList;

    private RecyclerView listViewMessageList;

    private NMessageRecycleAdapter adapter;

    private RelativeLayout layoutFooter;
    private LinearLayout btnAllDelete;
    private boolean loadingMore;
    private boolean loadingMoreIsActive;

    /**
     * True until the first response arrives; while it is set, onResume skips its reload because
     * onCreateView has already started a request.
     */
    private boolean isFirstRequest;

    private SlideAnimation slideAnimation;
    private CallBackWithArgument<Boolean> onAllClearMessageCallBack;
    private CallBackWithArgument<Integer> onRemoveMessageCallBack;

    public NMessageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);

        txtEmptyData = view.findViewById(R.id.txtEmptyData);
        txtEmptyData.setVisibility(View.GONE);
        listViewMessageList = view.findViewById(R.id.listViewMessageList);
        swipeContainer = view.findViewById(R.id.swipeContainer);

        layoutFooter = view.findViewById(R.id.layoutFooter);

        btnAllDelete = view.findViewById(R.id.btnAllDelete);
        btnAllDelete.setOnClickListener(this);

        messageSessionList = new ArrayList<>();

        // Must run before the adapter is built: the adapter receives the current values of the
        // callback fields, which would still be null otherwise.
        loadCallBack();

        LinearLayoutManager layoutManager = new LinearLayoutManager(BaseActivity.instance);

        adapter = new NMessageRecycleAdapter(BaseActivity.instance, messageSessionList, onRemoveMessageCallBack, onAllClearMessageCallBack);
        listViewMessageList.setAdapter(adapter);
        listViewMessageList.setLayoutManager(layoutManager);
        currentPageNumber = 1;
        totalPageCount = 1;
        isFirstRequest = true;
        loadingMore = false;
        loadingMoreIsActive = false;

        // Loads triggered by scrolling pass clear=false and firstPage=false, so they add the next
        // page instead of going back to page 1.
        listViewMessageList.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                makeRequest(false, false);
            }
        });

        slideAnimation = new SlideAnimation.AnimBuilder(BaseActivity.instance)
                .setAnimLayout(layoutFooter)
                .setDefaultOpen(false)
                .load();

        makeRequest(true, true);

        swipeContainer.setColorSchemeResources(android.R.color.holo_red_light);
        // make a request for the new data source
        // call swipeContainer.setRefreshing(false) once the refresh is complete
        swipeContainer.setOnRefreshListener(() -> makeRequest(true, true));

        return view;
    }


    @Override
    public void onClick(View view) {
        if (view == btnAllDelete) {
            removeAllSession();
        }
    }

    private void loadCallBack() {
        onRemoveMessageCallBack = this::removeMessageAt;
        // slideAnimation is read when the callback runs, not here, so the lambda works even though
        // the field is assigned later in onCreateView.
        onAllClearMessageCallBack = open -> slideAnimation.slideBy(open);
    }

    @Override
    public void reloadPage() {
        // Reloads page 1 without clear, so the list is replaced but not scrolled back to the top.
        BaseActivity.instance.runOnUiThread(() -> makeRequest(false, true));
    }

    /**
     * Both clear and firstPage reset paging to page 1 and empty the list when the response
     * arrives; only clear also scrolls back to the top. Example with pageCount 3: a refresh loads
     * and sets currentPageNumber to 2, two scroll loads raise it to 4, and the next scroll load
     * returns at the guard without a request.
     */
    private void makeRequest(boolean clear, boolean firstPage) {

        // runOnUiThread runs this at once on the UI thread and otherwise posts it, so the spinner
        // stop, item closing and footer slide-down may happen after this method returns.
        BaseActivity.instance.runOnUiThread(() -> {
            swipeContainer.setRefreshing(false);
            adapter.closeAllItems();
            slideAnimation.slideDown();
        });

        if (clear || firstPage) {
            currentPageNumber = 1;
        } else {
            loadingMore = true;
        }

        if (currentPageNumber > totalPageCount) {
            return;
        }

        MessageProcess.messageSessionList(null, clear, arg -> {

            // The list is cleared inside the callback rather than before the request, so old rows
            // stay visible until new data arrives.
            if (clear || firstPage) messageSessionList.clear();
            NUserData.getInstance().loadUserInfo(arg);
            try {
                totalPageCount = arg.isNull("pageCount") || arg.getInt("pageCount") == 0 ? 1 : arg.getInt("pageCount");
                JSONArray array = arg.getJSONArray("sessionList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = (JSONObject) array.get(i);
                    NMessageSession session = new NMessageSession();
                    session.id = json.getLong("id");
                    session.userID = json.getString("user_id");
                    session.userName = json.getString("user_name");
                    session.photoUrl = json.getString("photo");
                    session.date = json.getString("timelabel");
                    session.content = json.getString("content");
                    // Flags arrive as strings: new must be "1" to mark an unread session, and type
                    // must be "in" to mark an incoming one; any other value gives false.
                    session.isNew = json.getString("new").equals("1");
                    session.type = json.getString("type").equals("in");

                    messageSessionList.add(session);
                }
                adapter.notifyDataSetChanged();

                // Reached only when the whole response parsed; a JSONException leaves
                // currentPageNumber where it was.
                currentPageNumber++;

                if (messageSessionList.size() > 0) {
                    txtEmptyData.setVisibility(View.GONE);
                } else {
                    txtEmptyData.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                AppUtil.printError(e);
            } finally {
                // The finally block runs even after a parse error, so the refresh spinner stops
                // and the loading flags reset in every case.
                swipeContainer.setRefreshing(false);
                loadingMoreIsActive = true;
                loadingMore = false;
                isFirstRequest = false;
                if (clear) listViewMessageList.smoothScrollToPosition(0);
            }

        });

    }

    /**
     * Removes the row on the device before the server call, so the list does not wait for the
     * response; the server receives the session's userID, not its numeric id.
     */
    private void removeMessageAt(int position) {

        String userID = messageSessionList.get(position).userID;

        messageSessionList.remove(position);

        adapter.notifyDataSetChanged();

        if (messageSessionList.size() > 0) {
            txtEmptyData.setVisibility(View.GONE);
        } else {
            txtEmptyData.setVisibility(View.VISIBLE);
        }

        HashMap<String, String> getMap = new HashMap<>();
        getMap.put("id", userID);
        MessageProcess.removeSession(getMap, arg -> {
            NUserData.getInstance().loadUserInfo(arg);
        });

    }

    /**
     * Clears the list only after the user confirms, then sends the literal id "all" in a single
     * removeSession request.
     */
    private void removeAllSession() {

        NDialog.show(getString(R.string.message_session_all_delete_ask), NDialog.DialogTypeMultiOptions.YesCancel, () -> {

            messageSessionList.clear();

            adapter.notifyDataSetChanged();

            txtEmptyData.setVisibility(View.VISIBLE);

            HashMap<String, String> getMap = new HashMap<>();
            getMap.put("id", "all");
            MessageProcess.removeSession(getMap, arg -> {
                NUserData.getInstance().loadUserInfo(arg);
            });

        });

    }

    @Override
    public void onResume() {
        AnalyticsController.getInstance().sendScreenView(getActivity(), "Session List");
        // Skips the reload on the first resume, because the request started in onCreateView has
        // not come back yet.
        if (!isFirstRequest) reloadPage();
        super.onResume();
    }

}
