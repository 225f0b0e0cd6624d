/*
 * Shows a paginated, pull-to-refresh list of user cards fetched from the server, with a filter
 * dialog that switches between favourites, popular, new and search results, and camera/microphone
 * toggles that change the sort of the popular list. onCreateView wires the adapter callbacks,
 * restores the saved filter key and sends the first request. makeRequest then builds the query
 * from sorterKey, subKey and any stored search fields, and appends each reply page to the shared
 * userList. A request counter discards stale replies, and an animated header types out the name of
 * the active filter.
 */
package go.dev.newui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.NSelectionInterest;
import go.dev.newui.NGeneralWebViewActivity;
import go.dev.newui.NProfileActivity;
import go.dev.newui.NPurchaseActivity;
import go.dev.newui.NSearchActivity;
import go.dev.newui.adapters.FilterListAdapter;
import go.dev.newui.adapters.NUserListRecycleAdapter2;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.FilterListModel;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.GiftSliderManager;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.ConfigProcess;
import go.dev.newui.services.ListProcess;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.EndlessRecyclerOnScrollListener;
import go.dev.newui.utility.MyPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NUserListFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Request code for the profile screen; onActivityResult applies a result only when it carries
     * this code.
     */
    private static final int RETURN_FROM_PROFILE_ID = 0x1;
    private RadioButton radioBtnCam, radioBtnMic;
    private RadioGroup radioGroup;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private List<NUser> userList;
    /**
     * Page bookkeeping for endless scrolling: currentPageNumber is the next page to fetch, and
     * makeRequest stops once it exceeds totalPageCount, which the server reply sets and which
     * never drops below 1.
     */
    private int totalPageCount;
    private int currentPageNumber;
    /**
     * Counts the requests sent; makeRequest captures its value for each request so that it can
     * compare it when the reply arrives.
     */
    private int requestCount;
    /**
     * sorterKey and subKey become the "sorter" and "sub" request parameters; for the favourites
     * filter subKey is "friends" and sorterKey is empty.
     */
    private String sorterKey = "";
    private String subKey = "";
    /**
     * Local change to the favourite count since the last refresh. It is added to the server's
     * friend count when the filter list is built, and reset to zero when a refreshed reply reloads
     * user info.
     */
    private int offsetCountFavorite;
    private boolean isSearch;
    private boolean isSelectedFilter;
    /**
     * Text typed into the list header; it is kept at even length so the animations, which move two
     * characters per step, land exactly on full and empty.
     */
    private String headerName = "";
    private MyPreference myPreference;
    private NUserListRecycleAdapter2 userListRecycleAdapter;
    CallBackWithArgument<String> onClickUSerProfile;
    CallBackWithArgument<Integer> onLikeCallBack;
    CallBackWithArgument<String> onClickToGift;
    CallBackWithArgument<Integer> onNotifyMeCallBack;
    CallBackWithArgument<Integer> onFavoriteCallBack;
    private TextView txtEmptyData, txtJeton, txtListHeader;
    private SwipeRefreshLayout swipeContainer;
    private Button btnFilter;
    private List<FilterListModel> filterList;
    private Dialog dialogFilter;
    Animation clockwise_rotation, counter_clockwise_rotation = null;
    boolean isOpenListHeader;
    private LinearLayout layoutGetCoin;
    private LinearLayout layoutListHeader;
    public GiftSliderManager giftSliderManager;

    public NUserListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_list, container, false);
        txtListHeader = rootView.findViewById(R.id.txtListHeader);
        txtEmptyData = rootView.findViewById(R.id.txtEmptyData);
        txtEmptyData.setVisibility(View.GONE);
        txtJeton = rootView.findViewById(R.id.txtJeton);
        txtJeton.setVisibility(View.GONE);
        btnFilter = rootView.findViewById(R.id.btnFilter);
        btnFilter.setOnClickListener(this);
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        layoutGetCoin = rootView.findViewById(R.id.layoutGetCoin);
        layoutGetCoin.setOnClickListener(this);
        layoutListHeader = rootView.findViewById(R.id.layoutListHeader);
        layoutListHeader.setOnClickListener(this);
        radioGroup = rootView.findViewById(R.id.radioGroup);
        radioBtnCam = rootView.findViewById(R.id.radioBtnCam);
        radioBtnCam.setOnCheckedChangeListener(this);
        radioBtnMic = rootView.findViewById(R.id.radioBtnMic);
        radioBtnMic.setOnCheckedChangeListener(this);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // One span, so the grid shows a single vertical column.
        layoutManager = new GridLayoutManager(BaseActivity.instance, 1);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(layoutManager);
        // Sending a gift refreshes the credit display.
        giftSliderManager = new GiftSliderManager(rootView.findViewById(R.id.root));
        giftSliderManager.addOnSendGiftCallback(giftId -> updateViews());
        userList = new ArrayList<>();
        filterList = new ArrayList<>();
        myPreference = MyPreference.getInstance();
        // Opens the profile for result so that likes, favourites and notify flags changed there
        // can be copied back into the list in onActivityResult.
        onClickUSerProfile = o -> {
            Intent intent = new Intent(BaseActivity.instance, NProfileActivity.class);
            intent.putExtra("userID", o);
            BaseActivity.instance.startActivityForResult(intent, RETURN_FROM_PROFILE_ID);
        };
        onClickToGift = o -> {
            giftSliderManager.show(o);
        };

        // The adapter passes a list position, and positions at or past the list size are ignored.
        // The local flag is set before the server call, whose result is not awaited.
        onLikeCallBack = o -> {
            if (o < userList.size()) {
                userList.get(o).isLike = true;
                Map<String, String> dataToSend = new HashMap<String, String>();
                dataToSend.put("id", userList.get(o).id);
                UserProcess.addLike(dataToSend, null);
                userListRecycleAdapter.notifyDataSetChanged();
            }
        };
        // Toggles favourite state and keeps offsetCountFavorite in step, so the favourites entry
        // in the filter dialog shows an adjusted count without a refetch. Example: a server friend
        // count of 5 and two removals give an offset of -2 and the label "(3)".
        onFavoriteCallBack = o -> {
            if (o < userList.size()) {
                Map<String, String> dataToSend = new HashMap<String, String>();
                dataToSend.put("id", userList.get(o).id);
                if (userList.get(o).isFavorite) {
                    UserProcess.removeFavorite(dataToSend, null);
                    userList.get(o).isFavorite = false;
                    offsetCountFavorite--;
                } else {
                    userList.get(o).isFavorite = true;
                    UserProcess.addFavorite(dataToSend, null);
                    toast(String.format(getString(R.string.profile_add_favorite_message), userList.get(o).name));
                    offsetCountFavorite++;
                }
                userListRecycleAdapter.notifyDataSetChanged();
            }
        };
        // Toggles the notify-me flag locally and shows the matching toast right away; the server
        // reply is only printed.
        onNotifyMeCallBack = o -> {
            if (o < userList.size()) {
                Map<String, String> dataForSend = new HashMap<String, String>();
                dataForSend.put("id", userList.get(o).id);
                if (userList.get(o).isNotifyMe) {
                    UserProcess.removeNotifyMe(dataForSend, result -> System.out.println("arg = " + result));
                    userList.get(o).isNotifyMe = false;
                    toast(getString(R.string.profile_cancel_notify_message));
                } else {
                    UserProcess.addNotifyMe(dataForSend, result -> System.out.println("arg = " + result));
                    userList.get(o).isNotifyMe = true;
                    toast(getString(R.string.profile_add_notify_message));
                }
                userListRecycleAdapter.notifyDataSetChanged();
            }
        };

        userListRecycleAdapter = new NUserListRecycleAdapter2(userList, onClickUSerProfile, onLikeCallBack, onFavoriteCallBack, onClickToGift, onNotifyMeCallBack);
        recyclerView.setAdapter(userListRecycleAdapter);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        clockwise_rotation = AnimationUtils.loadAnimation(BaseActivity.instance, R.anim.clockwise_rotation);
        counter_clockwise_rotation = AnimationUtils.loadAnimation(BaseActivity.instance, R.anim.counter_clockwise_rotation);

        // Starts at page 1 of at least 1 page, so the first makeRequest passes its page check.
        offsetCountFavorite = 0;
        currentPageNumber = 1;
        totalPageCount = 1;
        isSearch = false;
        isSelectedFilter = false;

        // Restores the last chosen filter; setFilterSections derives subKey and enables the
        // cam/mic toggles only for the popular sort.
        sorterKey = myPreference.getString(BaseActivity.instance, "filter_key", "sortPopular");
        setFilterSections(sorterKey);

        // Each load-more call fetches the next page; the page number comes from currentPageNumber,
        // not from the listener's own page count.
        recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                makeRequest(false);
            }
        });

        loadFilterList();

        // With arguments, the first request is a search using the defaults shown (ages 18 to 99,
        // photo 3, the user's own gender preference); without them, a plain list is loaded. The
        // header name is set after the search starts and is padded to even length.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String username = bundle.getString("user_name");
            int minage = bundle.getInt("minage", 18);
            int maxage = bundle.getInt("maxage", 99);
            int photo = bundle.getInt("photo", 3);
            String countryCode = bundle.getString("country_code");
            int gender = bundle.getInt("gender", NUserData.getInstance().getInfo().getGenderPref());
            reloadPageBySearchData(username, minage, maxage, photo, gender, countryCode);
            if (StringUtils.isEmpty(username)) {
                headerName = getString(R.string.userlist_filter_sort_popular);
            } else {
                headerName = getString(R.string.userlist_filter_search);
            }
            if (headerName.length() % 2 == 1)
                headerName = headerName + " ";
        } else {
            makeRequest(true);
        }

        swipeContainer.setColorSchemeResources(android.R.color.holo_red_light);
        // Pull-to-refresh refetches from page 1 with the current filter.
        swipeContainer.setOnRefreshListener(() -> {
            makeRequest(true);
        });

        // When the adapter reports a position equal to the rate popup's scroll position, the popup
        // page opens; clearing the flag stops it from opening again.
        userListRecycleAdapter.addOnChangeUserListener(newPosition -> {
            if (NUserData.getInstance().getRatePopup().hasRatePopup() && newPosition == NUserData.getInstance().getRatePopup().getScrollPos()) {
                String url = NUserData.getInstance().getRatePopup().getPopupUrl();
                Bundle budle = new Bundle();
                budle.putString("url", url);
                BaseActivity.instance.startActivity(NGeneralWebViewActivity.class, budle);
                NUserData.getInstance().getRatePopup().setHasRatePopup(false);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        AnalyticsController.getInstance().sendScreenView(getActivity(), "User List");

        // Update user info
        Map<String, String> dataToSend = new HashMap<String, String>();
        dataToSend.put("id", NUserData.getInstance().getInfo().getId());
        // Credit is shown at once from cached data, and shown again when the fresh user info
        // arrives.
        UserProcess.getUserInfoById(dataToSend, result -> {
            NUserData.getInstance().loadUserInfo(result);
            updateViews();
        });
        updateViews();
        openListHederWithAnimation();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Tapping either the filter button or the header opens the dialog and erases the header
        // text.
        if (v == btnFilter || v == layoutListHeader) {
            openFilter();
            closeListHederWithAnimation();
        } else if (v == layoutGetCoin) {
            startActivity(NPurchaseActivity.class);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RETURN_FROM_PROFILE_ID && resultCode == Activity.RESULT_OK && data != null) {
            String id = data.getStringExtra("userID");
            boolean isLike = data.getBooleanExtra("isLiked", false);
            boolean isFavorite = data.getBooleanExtra("isFavorite", false);
            boolean isNotifyMe = data.getBooleanExtra("isNotifyMe", false);
            // Only the first user with the returned id is updated.
            for (NUser user : userList) {
                if (user.id.equals(id)) {
                    user.isLike = isLike;
                    user.isFavorite = isFavorite;
                    user.isNotifyMe = isNotifyMe;
                    break;
                }
            }
            userListRecycleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the three filter entries in a fixed order (favourites, popular, new) that
     * openFilter relies on when it maps clicked rows. The favourite count shown is the server
     * count plus the local offset, floored at 0.
     */
    private void loadFilterList() {
        filterList.clear();
        int countFavorite = NUserData.getInstance().getCount().getFriend() + offsetCountFavorite;
        filterList.add(new FilterListModel("friends", getString(R.string.userlist_filter_favorite) + " (" + (countFavorite < 0 ? 0 : countFavorite) + ")", getString(R.string.userlist_filter_sort_favorite)));
        filterList.add(new FilterListModel("sortPopular", getString(R.string.userlist_filter_popular), getString(R.string.userlist_filter_sort_popular)));
        filterList.add(new FilterListModel("sortNew", getString(R.string.userlist_filter_new), getString(R.string.userlist_filter_sort_new)));
        String filterKey = MyPreference.getInstance().getString(BaseActivity.instance, "filter_key"); // filterKey from preference
        // Each non-matching entry resets headerName to the popular name, and the loop stops on a
        // match, so the result is the matched entry's sort name or the popular name.
        for (FilterListModel item : filterList) {
            if (item.getKey().equals(filterKey)) {
                headerName = item.getSortName();
                break;
            } else {
                headerName = getString(R.string.userlist_filter_sort_popular);
            }
        }
        if (headerName.length() % 2 == 1)
            headerName = headerName + " ";
        if (headerName.length() > 0 && isSelectedFilter) {
            openListHederWithAnimation();
            isSelectedFilter = false;
        }
        openListHederWithAnimation();
    }

    /**
     * Favourites are requested as sub "friends" with an empty sorter, except during a search,
     * where sub is cleared; every other key sends an empty sub.
     */
    private void setFilterSections(String key) {
        if (StringUtils.isEmpty(key)) {
            this.subKey = "sortPopular";
        }
        if (key.equals("friends")) {
            this.subKey = key;
            this.sorterKey = "";
            if (isSearch) {
                this.subKey = "";
            }
        } else {
            this.subKey = "";
        }
        // Disable/Enable radioGroup
        setFilterStatus(key);
    }

    /**
     * Reads credit from the cached user data, so it can run before any fetch completes.
     */
    public void updateViews() {
        txtJeton.setVisibility(View.VISIBLE);
        txtJeton.setText("" + NUserData.getInstance().getFinance().getCredit());
    }

    @Override
    public void reloadPage() {
        makeRequest(true);
    }

    /**
     * The user info callback touches views, so the update is switched to the UI thread.
     */
    public void requestForUpdateViews() {
        new Handler().post(() -> {
            ConfigProcess.getMessageCount(result -> {
                NUserData.getInstance().loadUserInfo(result);
                BaseActivity.instance.runOnUiThread(() -> updateViews());
            });
        });
    }

    String srcUsername, srcCountryId;
    int srcMinage, srcMaxage, srcGender, srcPhoto;

    /**
     * Stores the criteria that makeRequest reads on every later page, marks the list as a search,
     * then refetches from page 1.
     */
    private void reloadPageBySearchData(String username, int minage, int maxage, int photo, int gender, String countryId) {
        // Reload Page
        srcUsername = username;
        srcMinage = minage;
        srcMaxage = maxage;
        srcGender = gender;
        srcPhoto = photo;
        srcCountryId = countryId;
        isSearch = true;
        reloadPage();
    }

    /**
     * An empty sorterKey is refilled from the saved preference. For favourites this reads
     * "friends" again, and setFilterSections empties sorterKey once more, so favourites requests
     * keep sending sub "friends" with an empty sorter.
     */
    private void makeRequest(boolean refresh) {
        if (StringUtils.isEmpty(sorterKey)) {
            sorterKey = myPreference.getString(BaseActivity.instance, "filter_key", "sortVideo");
            setFilterSections(sorterKey);
        }
        // A refresh restarts at page 1; otherwise nothing is sent once all pages are loaded.
        // Example: with pageCount 3, loading page 3 moves currentPageNumber to 4, and later scroll
        // requests return here until a refresh.
        if (refresh)
            currentPageNumber = 1;
        if (currentPageNumber > totalPageCount)
            return;
        Map<String, String> dataToSend = new HashMap<String, String>();
        dataToSend.put("sub", subKey);
        dataToSend.put("sorter", sorterKey);
        dataToSend.put("page", String.valueOf(currentPageNumber));
        dataToSend.put("limit", "40");
        // A username search sends only the name; otherwise the age, gender, photo and country
        // filters are sent.
        if (isSearch) {
            if (!StringUtils.isEmpty(srcUsername)) {
                dataToSend.put("user_name", srcUsername);
            } else {
                dataToSend.put("minage", String.valueOf(srcMinage));
                dataToSend.put("maxage", String.valueOf(srcMaxage));
                dataToSend.put("gender", String.valueOf(srcGender));
                dataToSend.put("photo", String.valueOf(srcPhoto));
                dataToSend.put("country_id", srcCountryId == null ? "999" : srcCountryId);
            }
        }
        final int request = ++requestCount;
        ListProcess.userList(dataToSend, refresh, result -> {
            // A reply overtaken by a later request is dropped, so each page shows once.
            if (request != requestCount) return;
            // Only a refresh replaces the list and the cached user info; later pages are appended.
            if (refresh) {
                NUserData.getInstance().loadUserInfo(result);
                offsetCountFavorite = 0;
                userList.clear();
            }
            if (!NUserData.getInstance().getAuth().isProfileComplete()) {
                startActivity(NSelectionInterest.class);
            }
            // List size before this page, so a parse failure can take back only this page's users.
            int shown = userList.size();
            try {

                // A missing or zero pageCount counts as one page.
                totalPageCount = result.isNull("pageCount") || result.getInt("pageCount") == 0 ? 1 : result.getInt("pageCount");
                System.out.printf("currentPage=" + currentPageNumber + ", pageCount=" + totalPageCount);
                JSONArray jsonUserList = result.getJSONArray("usersList");
                for (int i = 0; i < jsonUserList.length(); i++) {
                    JSONObject jsonUser = (JSONObject) jsonUserList.get(i);
                    NUser user = new NUser();

                    user.id = jsonUser.getString("id");
                    user.name = jsonUser.getString("user_name");
                    user.location = jsonUser.getString("location");
                    user.photoUrl = jsonUser.getString("photo");
                    user.gender = jsonUser.getString("gender");
                    user.photoCount = jsonUser.getInt("photo_count");
                    user.liveStatus = NUser.LiveStatus.getLiveStatus(jsonUser.getInt("video_status"));
                    user.cameraStatus = NUser.LiveStatus.getLiveStatus(jsonUser.getInt("video_status"));
                    user.microphoneStatus = NUser.LiveStatus.getLiveStatus(jsonUser.getInt("voice_status"));
                    user.isMessageOpen = jsonUser.getString("chat_status").equals("1");
                    user.age = jsonUser.getString("age");
                    user.isFavorite = jsonUser.getString("is_friend").equals("1");
                    user.isLike = jsonUser.getString("is_liked").equals("1");
                    user.isBlocked = jsonUser.getString("is_blocked").equals("1");
                    user.isNotifyMe = jsonUser.getString("is_available_notification").equals("1");
                    userList.add(user);
                }
                userListRecycleAdapter.notifyDataSetChanged();
                // The page number advances only after a full parse, so a failed page is fetched
                // again on the next scroll.
                currentPageNumber++;
                // An empty list that is neither a search nor favourites leaves the empty-data text
                // as it was.
                if (userList.size() > 0) {
                    txtEmptyData.setVisibility(View.GONE);
                } else if (isSearch) {
                    txtEmptyData.setText(getString(R.string.result_not_found));
                    txtEmptyData.setVisibility(View.VISIBLE);
                } else if (subKey.equals("friends")) {
                    txtEmptyData.setText(getString(R.string.userlist_favorite_not_found));
                    txtEmptyData.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                AppUtil.printError(e);
                // The users of a page that failed part way are taken out again, so the retry of
                // that page adds them once.
                userList.subList(shown, userList.size()).clear();
                userListRecycleAdapter.notifyDataSetChanged();
            } finally {
                // Runs on success and failure alike: stops the refresh spinner, restores the
                // header text, refreshes the credit and, on a refresh, scrolls back to the top.
                swipeContainer.setRefreshing(false);
                txtListHeader.setText(headerName);
                updateViews();
                if (refresh)
                    layoutManager.scrollToPosition(0);
            }
        });
    }

    /**
     * Erases the header text two characters per posted step, then hides it. During a search the
     * stored name is switched to the popular sort name, so the next reveal shows that name.
     */
    public void closeListHederWithAnimation() {
        isOpenListHeader = true;
        btnFilter.startAnimation(clockwise_rotation);
        txtListHeader.setText("");
        if (isSearch) {
            headerName = getString(R.string.userlist_filter_sort_popular);
            if (headerName.length() % 2 == 1)
                headerName = headerName + " ";
        }
        try {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (txtListHeader.length() != 0) {
                        // Removing two characters per step relies on the even-length header. Each
                        // step reposts itself with no delay, so one character pair is removed per
                        // message-loop pass.
                        txtListHeader.setText(txtListHeader.getText().toString().substring(0, txtListHeader.getText().toString().length() - 2));
                        handler.postDelayed(this, 0);
                    } else {
                        txtListHeader.setVisibility(View.GONE);
                    }
                }
            }, 0);
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Types the header name two characters per step, starting from an empty prefix, until the text
     * length equals the name length, then sets the full name.
     */
    private void openListHederWithAnimation() {
        isOpenListHeader = true;
        btnFilter.startAnimation(counter_clockwise_rotation);
        txtListHeader.setVisibility(View.VISIBLE);
        try {
            // Held in a one-element array so the anonymous Runnable can advance it between posts.
            final int[] firstIndex = {0};
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    txtListHeader.setText("" + headerName.substring(0, firstIndex[0]));
                    if (txtListHeader.length() != headerName.length()) {
                        firstIndex[0] += 2;
                        handler.postDelayed(this, 0);
                    } else {
                        txtListHeader.setText(headerName);
                    }
                }
            }, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the dialog fresh each time after reloading the filter entries, so the favourite count
     * and header name are current.
     */
    private void openFilter() {
        loadFilterList();
        dialogFilter = new Dialog(BaseActivity.instance);
        dialogFilter.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogFilter.setContentView(R.layout.dialog_filter_new_picker);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialogFilter.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogFilter.getWindow().setAttributes(lp);
        ListView lvFilter = dialogFilter.findViewById(R.id.filterListView);
        FilterListAdapter filterListAdapter = new FilterListAdapter(BaseActivity.instance, R.layout.row_filter_list, filterList, isSearch);
        ViewGroup header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.row_filter_list, lvFilter, false);
        TextView tv = (TextView) header.findViewById(R.id.txtFilterTitle);
        tv.setText(getString(R.string.userlist_filter_search));
        if (isSearch)
            tv.setBackgroundColor(getResources().getColor(R.color.listNameBgColor));
        else
            tv.setBackgroundColor(Color.TRANSPARENT);
        // The search row is a list header at position 0, so the adapter entries start at position
        // 1.
        lvFilter.addHeaderView(header, null, true);
        lvFilter.setAdapter(filterListAdapter);
        lvFilter.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                AnalyticsController.getInstance().sendActionToFirebase("search_list", "", "");
                Intent searchIntent = new Intent(BaseActivity.instance, NSearchActivity.class);
                BaseActivity.instance.startActivityForResult(searchIntent, BaseActivity.TURN_USER_LIST_SEARCH_CODE);
            } else {

                // Filter rows map to filterList indexes 0 for favourites, 1 for popular and 2 for
                // new, the order loadFilterList builds.
                int filterIndex = position - 1;
                isSearch = false;
                isSelectedFilter = true;
                sorterKey = filterList.get(filterIndex).getKey();
                if (filterIndex == 0) {
                    AnalyticsController.getInstance().sendActionToFirebase("filter_favorites", "", "");
                } else if (filterIndex == 1) {
                    AnalyticsController.getInstance().sendActionToFirebase("filter_sortPopular", "", "");
                } else if (filterIndex == 2) {
                    AnalyticsController.getInstance().sendActionToFirebase("filter_sortNew", "", "");
                }
                // The key is saved before setFilterSections and makeRequest, so an empty sorterKey
                // later restored from the preference matches this choice.
                myPreference.setString(BaseActivity.instance, "filter_key", filterList.get(filterIndex).getKey());
                setFilterSections(filterList.get(filterIndex).getKey());
                makeRequest(true);
                headerName = filterList.get(filterIndex).getSortName();
            }
            if (headerName.length() % 2 == 1)
                headerName = headerName + " ";
            if (headerName.length() > 0 && isSelectedFilter) {
                openListHederWithAnimation();
                isSelectedFilter = false;
            }
            dialogFilter.dismiss();
        });
        // Cancelling the dialog types the header back in, since opening the dialog erased it.
        dialogFilter.setOnCancelListener(dialogInterface -> openListHederWithAnimation());
        dialogFilter.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only the newly checked button reacts; the uncheck event of the other button is ignored.
        // Camera sorts by video and microphone by voice, each refetching from page 1.
        if (isChecked) {
            if (compoundButton == radioBtnCam) {
                sorterKey = "sortVideo";
                makeRequest(true);
            } else if (compoundButton == radioBtnMic) {
                sorterKey = "sortVoice";
                makeRequest(true);
            }
        }
    }

    /**
     * The toggles are usable, and shown at full opacity, only under the popular sort; other keys
     * dim and disable them.
     */
    private void setFilterStatus(String key) {
        if (key.equals("sortPopular")) {
            radioGroup.setAlpha(1.0F);
            radioBtnCam.setEnabled(true);
            radioBtnMic.setEnabled(true);
        } else {
            radioGroup.setAlpha(0.5F);
            radioBtnCam.setEnabled(false);
            radioBtnMic.setEnabled(false);
        }
    }
}
