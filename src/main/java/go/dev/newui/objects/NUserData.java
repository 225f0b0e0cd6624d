/*
 * Keeps the current user's account data as one process-wide set of static section objects (auth,
 * info, status, finance, counts, notification settings, revenue, other fields, rate popup),
 * reached through the singleton from getInstance. loadUserInfo parses a server JSON response,
 * builds each section into a fresh object, and assigns it to its static field only once that
 * section has fully parsed, so readers never see a half-filled section. Some setters and the
 * loader also write global state elsewhere: they set the session token and the default country
 * code, and they may open a web view activity or refresh the main toolbar. resetData swaps every
 * section for an empty one.
 */
package go.dev.newui.objects;

import android.os.Bundle;

import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.NGeneralWebViewActivity;
import go.dev.newui.NMainActivity;
import go.dev.newui.NPurchaseActivity;
import go.dev.newui.models.NPhoto;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NUserData {

    /**
     * Static initializers run in textual order, so this constructor call fills the section fields
     * below before their declarations are reached; those declarations carry no initializer and so
     * keep the values, whereas adding one such as = null would wipe them.
     */
    private static NUserData ourInstance = new NUserData();
    private static NAuth _auth;
    private static NInfo _info;
    private static NStatus _status;
    private static NFinance _finance;
    private static NCount _count;
    private static NNotification _notify;
    private static NRevenue _revenue;
    private static NOtherField _otherField;
    private static NRatePopup _ratePopup;

    public static NUserData getInstance() {
        return ourInstance;
    }

    /**
     * Every section starts as an empty object, so the getters return non-null sections before any
     * load.
     */
    private NUserData() {
        _auth = new NAuth();
        _info = new NInfo();
        _status = new NStatus();
        _finance = new NFinance();
        _count = new NCount();
        _notify = new NNotification();
        _revenue = new NRevenue();
        _otherField = new NOtherField();
        _ratePopup = new NRatePopup();
    }

    private static Boolean ratePopupShowed = false;
    /**
     * Expects a user object holding auth, info, status, finance, counts and notification objects,
     * plus optional revenue and urlx; a missing required key throws JSONException. Sections are
     * replaced in that order, so a failure in finance leaves auth, info and status already updated
     * while finance, counts, notification and the rest keep their earlier values. The exception is
     * only logged and never reaches the caller.
     */
    public void loadUserInfo(JSONObject jsonObject) {
        JSONObject userResponse;
        try {
            // Without a user key nothing changes, not even the noDataMessage below.
            if (!jsonObject.has("user")) {
                return;
            }

            // A noDataMessage replaces the whole other-fields section, so guestLogin and noLogin
            // fall back to false; when the key is absent the previous section stays.
            if (jsonObject.has("noDataMessage")) {
                NOtherField otherField = new NOtherField();
                otherField.setNoDataMessage(jsonObject.getString("noDataMessage"));
                NUserData._otherField = otherField;
            }

            userResponse = jsonObject.getJSONObject("user");

            JSONObject authObj = userResponse.getJSONObject("auth");
            NAuth auth = new NAuth();
            auth.setToken(authObj.getString("token"));
            auth.setProfileComplete(authObj.getBoolean("complete"));
            // Only the exact string 1 counts as true; 0, an empty string or any other text gives
            // false.
            auth.setPasswordUpdateability(authObj.getString("password_updateability").equals("1"));
            // setToken already stored the raw token globally; this rewrites it with getToken's
            // value, which turns a null or empty token into the empty string.
            AppControl.Token = auth.getToken();
            _auth = auth;

            JSONObject infoObj = userResponse.getJSONObject("info");
            NInfo info = new NInfo();
            info.setId(infoObj.getString("id"));
            info.setUserName(infoObj.getString("user_name"));
            info.setPhoto(infoObj.getString("photo"));
            // location, email and content are optional and stay null when absent; getEmail and
            // getContent then return an empty string, while getLocation returns null.
            if (infoObj.has("location"))
                info.setLocation(infoObj.getString("location"));
            // setCountryId also copies the id into AppParameters.defaultCountryCode as text, so 12
            // becomes "12".
            info.setCountryId(infoObj.getInt("country_id"));
            info.setBirthDate(infoObj.getString("birthdate"));
            // The int is narrowed to a byte, so values outside -128 to 127 wrap; for example, 300
            // becomes 44.
            info.setGender((byte) infoObj.getInt("gender"));
            info.setGenderPref((byte) infoObj.getInt("gender_pref"));
            info.setPhotoCount(infoObj.getInt("photo_count"));
            if (infoObj.has("email"))
                info.setEmail(infoObj.getString("email"));
            info.setPhone(infoObj.getString("phone"));
            if (infoObj.has("content"))
                info.setContent(infoObj.getString("content"));

            // album is required; an empty array yields an empty list, and an entry missing id or
            // url stops the whole load at this point.
            JSONArray albumArr = infoObj.getJSONArray("album");
            List<NPhoto> photos = new ArrayList<>();
            for (int i = 0; i < albumArr.length(); i++) {
                JSONObject photoObj = albumArr.getJSONObject(i);
                NPhoto photo = new NPhoto();
                photo.id = photoObj.getString("id");
                photo.url = photoObj.getString("url");
                photos.add(photo);
            }
            info.setAlbumList(photos);

            // listOption is required; its country_id is read as a string, while the profile's own
            // country_id above is read as an int.
            JSONObject listOptionObj = infoObj.getJSONObject("listOption");
            NListOption option = new NListOption();
            option.setGender(listOptionObj.getInt("gender"));
            option.setCoundtryID(listOptionObj.getString("country_id"));
            option.setMinAge(listOptionObj.getInt("minage"));
            option.setMaxAge(listOptionObj.getInt("maxage"));
            option.setPhoto(listOptionObj.getInt("photo"));
            info.setListOption(option);

            _info = info;


            JSONObject statusObj = userResponse.getJSONObject("status");
            NStatus status = new NStatus();
            // Each status flag is true only for the string 1, the same rule as
            // password_updateability.
            status.setStatusVideo(statusObj.getString("mobile_video").equals("1"));
            status.setStatusVoice(statusObj.getString("mobile_voice").equals("1"));
            status.setStatusMessage(statusObj.getString("message").equals("1"));
            status.setListed(statusObj.getString("is_listed").equals("1"));
            status.setLiveMode(statusObj.getString("live_mode").equals("1"));
            _status = status;

            
            JSONObject financeObj = userResponse.getJSONObject("finance");
            NFinance finance = new NFinance();
            finance.setCredit(financeObj.getString("credit"));
            finance.setCurrency(financeObj.getString("currency"));
            finance.setSubscription(financeObj.getBoolean("subscription"));
            finance.setRestore(financeObj.getBoolean("restore"));
            _finance = finance;


            JSONObject countObj = userResponse.getJSONObject("counts");
            NCount count = new NCount();
            count.setFriend(countObj.getInt("friend"));
            count.setMessage(countObj.getInt("message"));
            count.setNotification(countObj.getInt("notification"));
            _count = count;


            JSONObject notifyObj = userResponse.getJSONObject("notification");
            NNotification notify = new NNotification();
            notify.setAll(notifyObj.getString("notification_all").equals("1"));
            notify.setGift(notifyObj.getString("notification_gift").equals("1"));
            notify.setLike(notifyObj.getString("notification_like").equals("1"));
            notify.setMissedCall(notifyObj.getString("notification_missedcall").equals("1"));
            notify.setMessage(notifyObj.getString("notification_message").equals("1"));
            _notify = notify;


            // revenue is optional: when present it replaces the section; when absent the previous
            // section is kept, and a blank one with showRevenue false is made only if none exists.
            if (userResponse.has("revenue")) {
                JSONObject revenueObj = userResponse.getJSONObject("revenue");
                NRevenue revenue = new NRevenue();
                revenue.setVideo(revenueObj.getString("video"));
                revenue.setVoice(revenueObj.getString("voice"));
                revenue.setGift(revenueObj.getString("gift"));
                revenue.setTotal(revenueObj.getString("total"));
                revenue.setShowRevenue(revenueObj.getBoolean("showRevenue"));
                _revenue = revenue;
            } else if (_revenue == null) {
                NRevenue revenue = new NRevenue();
                revenue.setShowRevenue(false);
                _revenue = revenue;
            }

            // A missing urlx gives an empty string, which the test below treats as no popup.
            String popupUrl = userResponse.has("urlx") ? userResponse.getString("urlx") : "";
            // A zero scroll position opens the page at once; otherwise it waits for the scroll trigger.
            if ((!StringUtils.isEmpty(popupUrl) && BaseActivity.instance instanceof NMainActivity) ||
                    (!StringUtils.isEmpty(popupUrl) && AppControl.showRatePopup != null)) {
                // The popup is handled only when the main activity is current or
                // AppControl.showRatePopup is set; otherwise the previous rate popup section is
                // left untouched. A missing trigger position counts as 0.
                int scrollSize = userResponse.has("urlx_trigger_scrollpos") ? userResponse.getInt("urlx_trigger_scrollpos") : 0;
                NRatePopup ratePopup = new NRatePopup();
                if (scrollSize == 0) {
                    ratePopup.setHasRatePopup(false);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", popupUrl);
                    // The main activity takes precedence; the purchase activity is used only when
                    // the main one is not current, which needs NPurchaseActivity.instance to be
                    // non-null in that case.
                    if (BaseActivity.instance instanceof NMainActivity) {
                        BaseActivity.instance.startActivity(NGeneralWebViewActivity.class, bundle);
                    } else if (AppControl.showRatePopup != null) {
                        NPurchaseActivity.instance.startActivity(NGeneralWebViewActivity.class, bundle);
                    }
                } else {
                    // Any nonzero position, such as 400, is kept with the url and hasRatePopup is
                    // set true, so the page is not opened here.
                    ratePopup.setScrollPos(scrollSize);
                    ratePopup.setHasRatePopup(true);
                    ratePopup.setPopupUrl(popupUrl);
                }
                _ratePopup = ratePopup;
            }

            // The toolbar refresh comes last, after every section above is in place, and happens
            // only when the main activity is current.
            if (BaseActivity.instance instanceof NMainActivity)
                ((NMainActivity)BaseActivity.instance).updateToolbarViews();
        } catch (JSONException e) {
            AppUtil.printError(e);
        }
    }

    /**
     * setToken also writes the token to AppControl.Token, so every call, not only those from
     * loadUserInfo, changes the global session token.
     */
    public class NAuth {

        private boolean isProfileComplete;
        private String token;
        private boolean isPasswordUpdateability;

        public boolean isProfileComplete() {
            return isProfileComplete;
        }

        public void setProfileComplete(boolean isProfileComplete) {
            this.isProfileComplete = isProfileComplete;
        }

        public String getToken() {
            // Null and empty both return the empty string, so callers never get null.
            return StringUtils.isEmpty(token) ? "" : token;
        }

        public void setToken(String token) {
            AppControl.Token = token;
            this.token = token;
        }

        public boolean isPasswordUpdateability() {
            return isPasswordUpdateability;
        }

        public void setPasswordUpdateability(boolean passwordUpdateability) {
            isPasswordUpdateability = passwordUpdateability;
        }
    }
    /**
     * The getters for birth date, email and content map null to the empty string; the other object
     * getters may return null.
     */
    public class NInfo {

        private String id;
        private String userName;
        private String birthDate;
        private byte gender;
        private byte genderPref;
        private String photo;
        private int photoCount;
        private String phone;
        private String email;
        private String location;
        private String content;
        private int countryId;
        private List<NPhoto> albumList;
        private NListOption listOption;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getBirthDate() {
            return StringUtils.isEmpty(birthDate) ? "" : birthDate;
        }

        public void setBirthDate(String birthDate) {
            this.birthDate = birthDate;
        }

        public byte getGender() {
            return gender;
        }

        public void setGender(byte gender) {
            this.gender = gender;
        }

        public byte getGenderPref() {
            return genderPref;
        }

        public void setGenderPref(byte genderPref) {
            this.genderPref = genderPref;
        }

        public String getPhoto() {
            return photo;
        }

        public void setPhoto(String photo) {
            this.photo = photo;
        }

        public int getPhotoCount() {
            return photoCount;
        }

        public void setPhotoCount(int photoCount) {
            this.photoCount = photoCount;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getEmail() {
            return StringUtils.isEmpty(email) ? "" : email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getContent() {
            return StringUtils.isEmpty(content) ? "" : content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getCountryId() {
            return countryId;
        }

        public void setCountryId(int countryId) {
            this.countryId = countryId;
            // Each call overwrites the global default country code as a side effect.
            AppParameters.defaultCountryCode = String.valueOf(countryId);
        }

        public List<NPhoto> getAlbumList() {
            // When no list was set, a new empty list is returned on every call, so items added to
            // it are not kept.
            return this.albumList == null ? new ArrayList<NPhoto>() : this.albumList;
        }

        public void setAlbumList(List<NPhoto> albumList) {
            this.albumList = albumList;
        }

        public NListOption getListOption() {
            return listOption;
        }

        public void setListOption(NListOption listOption) {
            this.listOption = listOption;
        }
    }
    public class NStatus {

        private boolean statusVideo;
        private boolean statusVoice;
        private boolean statusMessage;
        private boolean isListed;
        private boolean liveMode;

        public boolean isStatusVideo() {
            return statusVideo;
        }

        public void setStatusVideo(boolean statusVideo) {
            this.statusVideo = statusVideo;
        }

        public boolean isStatusVoice() {
            return statusVoice;
        }

        public void setStatusVoice(boolean statusVoice) {
            this.statusVoice = statusVoice;
        }

        public boolean isStatusMessage() {
            return statusMessage;
        }

        public void setStatusMessage(boolean statusMessage) {
            this.statusMessage = statusMessage;
        }

        public boolean isListed() {
            return isListed;
        }

        public void setListed(boolean listed) {
            isListed = listed;
        }

        public boolean isLiveMode() {
            return liveMode;
        }

        public void setLiveMode(boolean liveMode) {
            this.liveMode = liveMode;
        }
    }
    public class NFinance {

        private String currency;
        private String credit;
        private boolean subscription;
        private boolean restore;

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getCredit() {
            // The credit stays a string as received; null maps to the empty string here, while
            // getCurrency may return null.
            return StringUtils.isEmpty(credit) ? "" : credit;
        }

        public void setCredit(String credit) {
            this.credit = credit;
        }

        public boolean isSubscription() {
            return subscription;
        }

        public void setSubscription(boolean subscription) {
            this.subscription = subscription;
        }

        public boolean isRestore() {
            return restore;
        }

        public void setRestore(boolean restore) {
            this.restore = restore;
        }
    }
    public class NCount {
        private int friend;
        private int message;
        private int notification;

        public int getFriend() {
            return friend;
        }

        public void setFriend(int friend) {
            this.friend = friend;
        }

        public int getMessage() {
            return message;
        }

        public void setMessage(int message) {
            this.message = message;
        }

        public int getNotification() {
            return notification;
        }

        public void setNotification(int notification) {
            this.notification = notification;
        }
    }
    public class NNotification {

        private boolean all;
        private boolean like;
        private boolean missedCall;
        private boolean message;
        private boolean gift;

        public boolean isAll() {
            return all;
        }

        public void setAll(boolean all) {
            this.all = all;
        }

        public boolean isLike() {
            return like;
        }

        public void setLike(boolean like) {
            this.like = like;
        }

        public boolean isMissedCall() {
            return missedCall;
        }

        public void setMissedCall(boolean missedCall) {
            this.missedCall = missedCall;
        }

        public boolean isMessage() {
            return message;
        }

        public void setMessage(boolean message) {
            this.message = message;
        }

        public boolean isGift() {
            return gift;
        }

        public void setGift(boolean gift) {
            this.gift = gift;
        }
    }
    public class NRevenue {

        private String video;
        private String voice;
        private String gift;
        private String total;
        private boolean isShowRevenue;

        public String getVideo() {
            return video;
        }

        public void setVideo(String video) {
            this.video = video;
        }

        public String getVoice() {
            return voice;
        }

        public void setVoice(String voice) {
            this.voice = voice;
        }

        public String getGift() {
            return gift;
        }

        public void setGift(String gift) {
            this.gift = gift;
        }

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public boolean isShowRevenue() {
            return isShowRevenue;
        }

        public void setShowRevenue(boolean showRevenue) {
            isShowRevenue = showRevenue;
        }
    }
    public class NOtherField {
        private String noDataMessage;
        private boolean guestLogin;
        private boolean noLogin;

        public String getNoDataMessage() {
            // With no message, or an empty one, this falls back to the result_not_found string
            // resource read through BaseActivity.instance, which must exist at call time.
            return StringUtils.isEmpty(noDataMessage) ?
                    BaseActivity.instance.getString(R.string.result_not_found) : noDataMessage;
        }

        public void setNoDataMessage(String noDataMessage) {
            this.noDataMessage = noDataMessage;
        }

        public boolean isGuestLogin() {
            return guestLogin;
        }

        public void setGuestLogin(boolean guestLogin) {
            this.guestLogin = guestLogin;
        }

        public boolean isNoLogin() {
            return noLogin;
        }

        public void setNoLogin(boolean noLogin) {
            this.noLogin = noLogin;
        }
    }
    /**
     * popupUrl and scrollPos are set only for a deferred popup; when hasRatePopup is false they
     * hold a fresh object's null and 0.
     */
    public class NRatePopup {
        private boolean hasRatePopup;
        private String popupUrl;
        private int scrollPos;

        public void setHasRatePopup(boolean hasRatePopup) {
            this.hasRatePopup = hasRatePopup;
        }

        public void setPopupUrl(String popupUrl) {
            this.popupUrl = popupUrl;
        }

        public void setScrollPos(int scrollPos) {
            this.scrollPos = scrollPos;
        }

        public boolean hasRatePopup() {
            return hasRatePopup;
        }

        public String getPopupUrl() {
            return popupUrl;
        }

        public int getScrollPos() {
            return scrollPos;
        }
    }
    public class NListOption {
        private int gender;
        private String coundtryID;
        private int minAge;
        private int maxAge;
        private int photo;

        public int getGender() {
            return gender;
        }

        public void setGender(int gender) {
            this.gender = gender;
        }

        public String getCoundtryID() {
            return coundtryID;
        }

        public void setCoundtryID(String coundtryID) {
            this.coundtryID = coundtryID;
        }

        public int getMinAge() {
            return minAge;
        }

        public void setMinAge(int minAge) {
            this.minAge = minAge;
        }

        public int getMaxAge() {
            // The cap applies only on read: a stored 70 returns 55 and a stored 30 returns 30, and
            // the field itself keeps 70.
            return maxAge > 55 ? 55 : maxAge;
        }

        public void setMaxAge(int maxAge) {
            this.maxAge = maxAge;
        }

        public int getPhoto() {
            return photo;
        }

        public void setPhoto(int photo) {
            this.photo = photo;
        }
    }


    public NAuth getAuth() {
        return _auth;
    }

    public NInfo getInfo() {
        return _info;
    }

    public NStatus getStatus() {
        return _status;
    }

    public NFinance getFinance() {
        return _finance;
    }

    public NCount getCount() {
        return _count;
    }

    public NNotification getNotify() {
        return _notify;
    }

    public NRevenue getRevenue() {
        return _revenue;
    }

    public NOtherField getOtherField() {
        return _otherField;
    }

    public NRatePopup getRatePopup() {
        return _ratePopup;
    }

    /**
     * Swaps in empty sections; AppControl.Token and AppParameters.defaultCountryCode keep their
     * values, because no setter runs here.
     */
    public void resetData() {
        _auth = new NAuth();
        _info = new NInfo();
        _status = new NStatus();
        _finance = new NFinance();
        _count = new NCount();
        _notify = new NNotification();
        _revenue = new NRevenue();
        _otherField = new NOtherField();
        _ratePopup = new NRatePopup();
    }
}
