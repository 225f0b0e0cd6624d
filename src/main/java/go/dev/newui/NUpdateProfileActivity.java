/*
 * Lets the current user edit their profile, whose data lives in the NUserData singleton. init
 * binds the views and loads the interest list from the local MatDB. It draws the cached profile
 * with updateViews, then asks the server for fresh user info, which refills the singleton, the
 * location, the chosen interest ids and the pending-review flags before a redraw. The interest
 * dialog, birthday mask and activity results each write fields that makeRequestForSave reads to
 * build the update request. A successful save closes this screen and opens the profile screen. New
 * photos come from the camera or gallery, go through a square crop and upload at once, apart from
 * the save.
 */
package go.dev.newui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordetra.cheeky.R;
import com.theartofdev.edmodo.cropper.CropImage;

import go.dev.newui.adapters.NInterestAdapter;
import go.dev.newui.adapters.NInterestDialogAdapter;
import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.upload.Upload;
import go.dev.newui.objects.upload.UploadListener;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.AppUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and touch listener; onClick tells views apart by comparing them with the
 * stored fields, so every view it listens to must be kept in a field.
 */
public class NUpdateProfileActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private Toolbar toolbar;
    private ImageButton btnBack;
    private Button btnLogin;
    private ImageView imgProfile;
    private ImageView imgMyGender;
    private ProgressBar progressLocation;
    private TextView txtLocation;
    private TextView txtPendingAlbum;
    private TextView txtPendingContent;
    private TextView txtAreasOfInterest;
    private LinearLayout btnAddNewPhoto;

    private EditText editBirthday;
    private EditText editEmail;
    private EditText editAboutMe;
    private RadioButton checkMale;
    private RadioButton checkFemale;
    private RadioButton checkBoth;
    private GridView gridViewInterest;

    private NDialogBottom nDialog;


    private NUserData nUser;
    private NInterestAdapter interestAdapter;
    /**
     * Interest ids mapped to names from the last server reply, without id "2"; null until that
     * reply arrives, which makes loadInterests return early.
     */
    private HashMap<String, String> interestMap;
    /**
     * True while the interest dialog is showing; it stops a second dialog when one tap reaches
     * onClick twice (see onTouch).
     */
    private boolean isOpenDialog;
    /**
     * Set when the server returns a non-empty location or the location picker returns a city; only
     * then does a save send the location text.
     */
    private boolean isSelectedLocation;
    /**
     * Set by tapping the location text to show the spinner; updateViews clears it and hides the
     * spinner once a non-empty server location is known.
     */
    private boolean isLocationScaning;

    /**
     * The "pendingTypes" strings from the server; "album" and "description" turn on the matching
     * pending labels. Null before the first reply.
     */
    private List<String> pendingList;
    /**
     * All interests from the local database. The same objects back the dialog adapter and are
     * added by reference to interestSelectedList, so their checked flags are the shared selection
     * state.
     */
    private List<DBModel.Interest> interestList;

    private String userLocation;
    /**
     * The checked subset shown in the page grid; setSelectedInterest clears and refills it in
     * place because the adapter holds this very list.
     */
    private List<DBModel.Interest> interestSelectedList;

    private String selectedDay;
    private String selectedMonth;
    private String selectedYear;
    private String selectedCityName;
    /**
     * Latitude and longitude come only from the location picker result; a save sends both only
     * when latitude is non-empty.
     */
    private String selectedLatitude;
    private String selectedLongitude;
    /**
     * Comma-joined names and ids of checked interests, rebuilt by setSelectedInterest; an empty id
     * string keeps "interests" out of the save request.
     */
    private String selectedInterestsName;
    private String selectedInterestsId;

    /**
     * MediaStore row the camera writes into; both the camera result and the CROP_PIC result read
     * the file path back from it.
     */
    private Uri mCapturedImageURI;
    private File tempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nupdate_profile);
        // The singleton must already hold the user's info, since init reads the user name and id
        // from it straight away.
        nUser = NUserData.getInstance();
        // The camera may outlive this screen; the row it writes into comes back with the state.
        if (savedInstanceState != null)
            mCapturedImageURI = savedInstanceState.getParcelable("captured_image_uri");
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; both must use the same key.
        outState.putParcelable("captured_image_uri", mCapturedImageURI);
    }

    private void init() {
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        TextView header = findViewById(R.id.txtHeader);
        header.setText(nUser.getInfo().getUserName());

        imgProfile = (ImageView) findViewById(R.id.imgProfile);
        imgProfile.setOnClickListener(this);
        imgMyGender = (ImageView) findViewById(R.id.imgMyGender);

        progressLocation = (ProgressBar) findViewById(R.id.progressLocation);
        txtLocation = (TextView) findViewById(R.id.txtLocation);
        txtLocation.setOnClickListener(this);
        txtPendingAlbum = (TextView) findViewById(R.id.txtPendingAlbum);
        txtPendingAlbum.setVisibility(View.GONE);
        txtPendingContent = (TextView) findViewById(R.id.txtPendingContent);
        txtPendingContent.setVisibility(View.GONE);
        txtAreasOfInterest = (TextView) findViewById(R.id.txtAreasOfInterest);
        txtAreasOfInterest.setOnClickListener(this);
        txtAreasOfInterest.setOnTouchListener(this);


        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        editBirthday = (EditText) findViewById(R.id.editBirthday);
        editEmail = (EditText) findViewById(R.id.editEmail);
        editAboutMe = (EditText) findViewById(R.id.editAboutMe);
        checkMale = (RadioButton) findViewById(R.id.checkMale);
        checkFemale = (RadioButton) findViewById(R.id.checkFemale);
        checkBoth = (RadioButton) findViewById(R.id.checkBoth);

        btnAddNewPhoto = (LinearLayout) findViewById(R.id.btnAddNewPhoto);
        btnAddNewPhoto.setOnClickListener(this);

        isOpenDialog = false;
        isSelectedLocation = false;
        gridViewInterest = (GridView) findViewById(R.id.gridViewInterest2);

        // The watcher is added before updateViews, so the first setText of the stored birthday is
        // already masked and parsed.
        editBirthday.addTextChangedListener(birthdayWatcher);

        // Loaded once; later check changes are made on these objects, not on copies.
        interestList = MatDB.getInstance(this).getInterest();
        progressLocation.setVisibility(View.GONE);
        isLocationScaning = false;
        interestSelectedList = new ArrayList<>();
        // The adapter is bound to interestSelectedList itself, so edits to that list need only
        // notifyDataSetChanged.
        interestAdapter = new NInterestAdapter(this, R.layout.row_item_user_detail, interestSelectedList);
        gridViewInterest.setAdapter(interestAdapter);

        // The first draw uses only cached singleton data: interestMap and pendingList are still
        // null, so interests and pending labels wait for the server reply that
        // makeRequestForGetInfo triggers.
        updateViews();
        makeRequestForGetInfo();
    }

    @Override
    public void onClick(View view) {
        if (view == txtAreasOfInterest) {
            if (!isOpenDialog) {
                openInterestDialog();
            }
        } else if (view == txtLocation) {
            // Only shows the spinner and raises the flag; updateViews lowers both once a non-empty
            // server location arrives.
            isLocationScaning = true;
            progressLocation.setVisibility(View.VISIBLE);
        } else if (view == btnLogin) {
            makeRequestForSave();
        } else if (view == btnBack) {
            finish();
        } else if (view == imgProfile) {
            // The gallery screen opens only when the user has at least one album photo; its
            // RESULT_OK comes back as request 2 and triggers a refetch.
            if (nUser.getInfo().getAlbumList().size() > 0) {
                Intent intent = new Intent(this, NGalleryActivity.class);
                startActivityForResult(intent, 2);
            }
        } else if (view == btnAddNewPhoto) {
            // Storage permission is checked first; the camera item asks for the camera permission
            // on top of it.
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new CallBack() {
                @Override
                public void Invoke() {
                    setDialogAsPhotoAdd();
                }
            });
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A press becomes a click at once, and returning false lets the view still handle the
        // event. The tap's own click can then reach onClick a second time, where isOpenDialog
        // stops another dialog.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (view == txtAreasOfInterest) {
                txtAreasOfInterest.performClick();
            }
        }
        return false;
    }


    private void makeRequestForGetInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("id", NUserData.getInstance().getInfo().getId());
        UserProcess.getUserInfoById(map, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject result) {
                // The singleton is refreshed first. Any missing key below throws JSONException,
                // which skips the rest of the parsing and the redraw; the error is only logged.
                NUserData.getInstance().loadUserInfo(result);
                try {
                    JSONObject jsonObject = result.getJSONObject("userInfo");
                    userLocation = jsonObject.getString("location");
                    if (!StringUtils.isEmpty(userLocation)) {
                        isSelectedLocation = true;
                    }

                    // The same "userInfo" object as jsonObject, fetched a second time.
                    JSONObject userInfo = result.getJSONObject("userInfo");
                    interestMap = new HashMap<>();
                    JSONArray interests = userInfo.getJSONArray("interests");
                    for (int i = 0; i < interests.length(); ++i) {
                        JSONObject jItem = interests.getJSONObject(i);
                        String id = jItem.getString("id").trim();
                        String name = jItem.getString("name").trim();
                        // Interest id "2" never enters interestMap, so loadInterests leaves it
                        // unchecked even when the server lists it.
                        if (!id.equals("2")) {
                            interestMap.put(id, name);
                        }
                    }

                    JSONArray array = jsonObject.getJSONArray("pendingTypes");
                    // Replaced on each reply; updateViews reads it on the redraw below.
                    pendingList = new ArrayList<>();

                    for (int i = 0; i < array.length(); ++i) {
                        pendingList.add(array.getString(i));
                    }

                    updateViews();
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });
    }


    private void uploadPhoto(String filePath) {
        // The pending-album label is shown as soon as the upload starts, before the server
        // answers; a failed upload hides it again unless an earlier photo is still pending.
        txtPendingAlbum.setVisibility(View.VISIBLE);
        URL url = null;
        try {
            // The token, device id and app version travel as query parameters; the "upload
            // started" toast shows only when building the URL succeeds.
            url = new URL(NewServiceList.albumePhotoUpload + "/?platform=android&token=" + AppControl.Token +
                    "&platformid=" + AppControl.GetDeviceID() + "&version=" + AppControl.VersionInfo);
            toast(getString(R.string.profile_update_profil_image_upload_message));

        } catch (Exception e) {
            AppUtil.printError(e);
        }

        // load() starts the upload; the listener below gets its outcome on the error or success
        // path.
        new Upload.UploadBuilder(this)
                .filePath(filePath)
                .uploadUrl(url)
                .addListener(new UploadListener() {
                    @Override
                    public void error(String errorMessage) {
                        AppUtil.printError(new Exception(errorMessage));
                        // The label goes back to what the server said, and the user hears why.
                        txtPendingAlbum.setVisibility(pendingList != null && pendingList.contains("album") ? View.VISIBLE : View.GONE);
                        toast(errorMessage);
                    }

                    @Override
                    public void success() {

                    }
                })
                .load();

    }

    private void updateViews() {
        // Glide loads the photo URL into imgProfile asynchronously, using the shared BaseActivity
        // instance as its context.
        Glide.with(BaseActivity.instance).load(nUser.getInfo().getPhoto()).into(imgProfile);

        editAboutMe.setText(nUser.getInfo().getContent());
        editEmail.setText(nUser.getInfo().getEmail());
        // Setting this text runs birthdayWatcher, which is what fills selectedDay, selectedMonth
        // and selectedYear when the stored date has all 8 digits.
        editBirthday.setText(nUser.getInfo().getBirthDate());
        // The singleton's location is shown first; a non-empty location from the server reply
        // overrides it below.
        txtLocation.setText(nUser.getInfo().getLocation());
        // Gender 1 shows the male icon; any other value shows the female icon.
        imgMyGender.setImageResource(nUser.getInfo().getGender() == 1 ? R.drawable.ic_male_selected : R.drawable.ic_female_selected);
        // Preference 1 is male, 2 female and 3 both; any other value leaves all three buttons
        // unchecked.
        byte genderPref = nUser.getInfo().getGenderPref();
        checkMale.setChecked(genderPref == 1);
        checkFemale.setChecked(genderPref == 2);
        checkBoth.setChecked(genderPref == 3);

        if (!StringUtils.isEmpty(userLocation)) {
            txtLocation.setText(userLocation);
            isLocationScaning = false;
            progressLocation.setVisibility(View.GONE);
        } else if (isLocationScaning) {
            progressLocation.setVisibility(View.VISIBLE);
        }

        // Pending labels are only ever made visible here, never hidden.
        if (pendingList != null) {
            for (String pending : pendingList) {
                if (pending.equals("album")) {
                    txtPendingAlbum.setVisibility(View.VISIBLE);
                }

                if (pending.equals("description")) {
                    txtPendingContent.setVisibility(View.VISIBLE);
                }
            }
        }

        // loadInterests rebuilds the selection from interestMap and already notifies the adapter;
        // this call notifies it again.
        loadInterests();
        interestAdapter.notifyDataSetChanged();
    }


    private void makeRequestForSave() {
        // Any state other than male or female checked, including none, sends "3".
        String interestGender = checkMale.isChecked() ? "1" : (checkFemale.isChecked()) ? "2" : "3";

        Map<String, String> map = new HashMap<>();
        map.put("content", editAboutMe.getText().toString());
        map.put("email", editEmail.getText().toString());
        map.put("interest_gender", interestGender);
        // Only a complete date is sent; without one the stored birthday stays.
        if (selectedYear != null) {
            // With day 05, month 03 and year 1990 the value is "1990-03-05".
            map.put("birthdate", selectedYear + "-" + selectedMonth + "-" + selectedDay);
        }

        if (!StringUtils.isEmpty(selectedInterestsId)) {
            map.put("interests", selectedInterestsId);
        }

        if (isSelectedLocation) {
            // Sends the displayed text: the server's location or the city name from the picker.
            map.put("location", txtLocation.getText().toString());
        }

        if (!StringUtils.isEmpty(selectedLatitude)) {
            map.put("latitude", selectedLatitude);
            map.put("longitude", selectedLongitude);
        }

        // Only a success callback is given. On success the reply replaces the singleton data, this
        // screen finishes and the profile screen opens for the same user id.
        UserProcess.profileUpdate(map, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject result) {
                nUser.loadUserInfo(result);
                toast(getString(R.string.profile_update_confirm_message));
                finish();
                Intent intent = new Intent(BaseActivity.instance, NProfileActivity.class);
                intent.putExtra("userID", nUser.getInfo().getId());
                startActivity(intent);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 0 location picker, 1 gallery pick, 2 album gallery screen,
        // ACTION_TAKE_PICTURE camera, CROP_PIC system crop, and CropImage's own code for the crop
        // library.
        if (requestCode == 0) {
            // The picker result must carry "city_name", "latitude" and "longitude" extras.
            if (resultCode == Activity.RESULT_OK) {
                selectedCityName = data.getExtras().getString("city_name");
                selectedLatitude = data.getExtras().getString("latitude");
                selectedLongitude = data.getExtras().getString("longitude");
                txtLocation.setText(selectedCityName);
                isSelectedLocation = true;
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // Gallery picks go straight to a square CropImage crop; its result returns
                        // under CropImage's request code and is uploaded there.
                        CropImage.activity(uri)
                                .setAspectRatio(1, 1)
                                .start(this);
                    }
                } catch (Exception e) {
                    AppUtil.printError(e);
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                makeRequestForGetInfo();
            }
        } else if (requestCode == ACTION_TAKE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                try {

                    String[] projection = {MediaStore.Images.Media.DATA};
                    // The camera wrote into the row inserted before capture, and that row's DATA
                    // column gives the file path. A null or empty cursor throws and is only
                    // logged.
                    Cursor cursor = managedQuery(mCapturedImageURI, projection, null, null, null);
                    int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String capturedImageFilePath = cursor.getString(column_index_data);

                    if (!StringUtils.isEmpty(capturedImageFilePath)) {
                        File image = new File(capturedImageFilePath);
                        // The file is wrapped in a FileProvider URI whose authority is the package
                        // name plus ".provider"; that authority must match a provider declared for
                        // the app.
                        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", image);
                        CropImage.activity(uri)
                                .setAspectRatio(1, 1)
                                .start(this);
                    }
                } catch (Exception e) {
                    AppUtil.printError(e);
                }
            }
        } else if (requestCode == CROP_PIC) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String[] projection = {MediaStore.Images.Media.DATA};
                    // Reads the same row as the camera branch, because performCrop sends its
                    // output to mCapturedImageURI.
                    Cursor cursor = managedQuery(mCapturedImageURI, projection, null, null, null);
                    int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String cropedImageFilePath = cursor.getString(column_index_data);

                    if (!StringUtils.isEmpty(cropedImageFilePath)) {
                        uploadPhoto(cropedImageFilePath);
                    }
                } catch (Exception e) {
                    AppUtil.printError(e);
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The result is read before the code is checked; a cancelled crop matches neither
            // branch and does nothing.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // Uploads the cropped image by its local file path.
                uploadPhoto(result.getUri().getPath());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                AppUtil.printError(result.getError());
            }
        }
    }

    private void openInterestDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.layout_dialog_interest);
        // Set before show so a second onClick from the same tap already sees it.
        isOpenDialog = true;
        GridView gridViewInterest = (GridView) dialog.findViewById(R.id.gridViewInterest);
        // The dialog adapter works on interestList directly, so a box toggled in the dialog
        // changes the shared objects before Confirm is pressed.
        gridViewInterest.setAdapter(new NInterestDialogAdapter(this, R.layout.row_item_user_detail_with_check, interestList));

        Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedInterest();
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears every check and both strings without rebuilding
                // interestSelectedList, so the page grid keeps its old items while a save now
                // sends no "interests".
                resetInterestDialog();
                dialog.dismiss();

            }
        });

        // Both the dismiss and cancel listeners lower the flag, so the dialog can open again
        // however it was closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isOpenDialog = false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isOpenDialog = false;
            }
        });
        dialog.show();
    }

    private void loadInterests() {
        if (interestMap == null) return;
        // Each interest ends up checked exactly when its id is a key in interestMap; all others
        // are unchecked.
        for (DBModel.Interest i : interestList) {
            if (interestMap.containsKey(i.id)) {
                i.setChecked(true);
            } else {
                i.setChecked(false);
            }
        }
        setSelectedInterest();
    }

    private void resetInterestDialog() {
        for (DBModel.Interest i : interestList) {

            i.setChecked(false);

        }
        selectedInterestsName = "";
        selectedInterestsId = "";

    }


    private void setSelectedInterest() {
        // The analytics screen view is sent on every rebuild, including those run from
        // loadInterests.
        AnalyticsController.getInstance().sendScreenView(this, "Profile Update Select Interest");
        selectedInterestsName = "";
        selectedInterestsId = "";
        interestSelectedList.clear();
        for (DBModel.Interest i : interestList) {
            if (i.isChecked()) {
                // With checked interests 5 "Music" and 7 "Art", the loop builds "Music, Art, " and
                // "5,7,".
                selectedInterestsName += i.name + ", ";
                selectedInterestsId += i.id + ",";
                interestSelectedList.add(i);
            }
        }
        if (!StringUtils.isEmpty(selectedInterestsName)) {
            // Cuts the trailing ", " and ",", giving "Music, Art" and "5,7".
            selectedInterestsName = selectedInterestsName.substring(0, selectedInterestsName.length() - 2);
            selectedInterestsId = selectedInterestsId.substring(0, selectedInterestsId.length() - 1);
        } else {
            // With nothing checked, the name falls back to the Selection string while the id
            // string stays empty.
            selectedInterestsName = getString(R.string.Selection);
        }
        interestAdapter.notifyDataSetChanged();

        // Grid height grows with the count: 1–4 items 100dp, 5–8 items 200dp, more than 8 items
        // 300dp; with zero items the height is left as it was.
        if (interestSelectedList.size() > 0 && interestSelectedList.size() <= 4) {
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(100));
            gridViewInterest.setLayoutParams(params);
        }

        else if(interestSelectedList.size() > 4 && interestSelectedList.size() <= 8){
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(200));
            gridViewInterest.setLayoutParams(params);
        }

        else if(interestSelectedList.size() > 8){
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(300));
            gridViewInterest.setLayoutParams(params);
        }
    }


    // Masks the birthday input in the user's date order and clamps day, month and year to valid values.
    TextWatcher birthdayWatcher = new TextWatcher() {
        private String current = "";
        // The order comes from the first character of this format string: 'D' gives
        // day-month-year, anything else gives year-month-day. Missing digits are also taken from
        // its tail.
        private String ddmmyyyy = AppUtil.discoverDateFormatForBirthday(NUserData.getInstance().getInfo().getBirthDate());
        // One Calendar is reused for every month-length check.
        private Calendar cal = Calendar.getInstance();

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            int index = ddmmyyyy.charAt(0) == 'D' ? 0 : 1;
            // The text is set from inside this watcher below, which calls onTextChanged again;
            // comparing with current stops that second pass from reformatting the text it just
            // wrote.
            if (!sequence.toString().equals(current)) {
                // Keeps digits and periods, so the slashes this watcher inserts are dropped before
                // the digits are counted.
                String clean = sequence.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");

                int cl = clean.length();
                // The cursor goes after the typed digits plus one per separator passed after the
                // 2nd and 4th digit. For "3102" (4 digits) the loop adds 2, so sel is 6, just
                // after "31/02/".
                int sel = cl;
                for (int i = 2; i <= cl && i < 6; i += 2) {
                    sel++;
                }

                // Unchanged digits mean the edit touched only a separator, so the cursor steps
                // back one.
                if (clean.equals(cleanC)) {
                    sel--;
                }

                // Fewer than 8 digits: the rest is filled from the tail of the format string, so
                // clean always has at least 8 characters for the substrings below, and no date
                // is selected.
                if (clean.length() < 8) {
                    // With 4 digits typed, the format string's characters from position 4 on fill
                    // the last four places.
                    clean = clean + ddmmyyyy.substring(clean.length());
                    selectedDay = selectedMonth = selectedYear = null;
                } else {
                    int day, month, year;
                    if (index == 0) {
                        // Day first: "31022001" gives day 31, month 2, year 2001.
                        day = Integer.parseInt(clean.substring(0, 2));
                        month = Integer.parseInt(clean.substring(2, 4));
                        year = Integer.parseInt(clean.substring(4, 8));
                    } else {
                        // Year first: "20010231" gives year 2001, month 2, day 31.
                        day = Integer.parseInt(clean.substring(6, 8));
                        month = Integer.parseInt(clean.substring(4, 6));
                        year = Integer.parseInt(clean.substring(0, 4));
                    }

                    // A month of 13 or more becomes 12.
                    if (month > 12) month = 12;
                    // The day goes to 1 first, so today's 31st cannot roll a 30-day month over.
                    cal.set(Calendar.DATE, 1);
                    cal.set(Calendar.MONTH, month - 1);
                    // Years outside 1900–2100 snap to the nearest bound, so year 1850 becomes
                    // 1900.
                    if (year < 1900) {
                        year = 1900;
                    } else if (year > 2100) {
                        year = 2100;
                    }
                    cal.set(Calendar.YEAR, year);

                    // With February 2001 set, the actual maximum is 28, so day 31 becomes 28.
                    if (day > cal.getActualMaximum(Calendar.DATE)) {
                        day = cal.getActualMaximum(Calendar.DATE);
                    }

                    // The year is always four digits after the clamp, so both branches rebuild an
                    // 8-digit string such as "28022001".
                    clean = index == 0 ? String.format("%02d%02d%02d", day, month, year) : String.format("%02d%02d%02d", year, month, day);

                    // These three fields are filled only while 8 digits are present;
                    // makeRequestForSave joins them as year-month-day.
                    selectedDay = String.format("%02d", day);
                    selectedMonth = String.format("%02d", month);
                    // "%02d" on a year of 1900–2100 keeps all four digits.
                    selectedYear = String.format("%02d", year);
                }

                // Slashes go after digits 2 and 4 for day first ("28/02/2001") and after digits 4
                // and 6 for year first ("2001/02/28").
                if (index == 0) {
                    clean = String.format("%s/%s/%s", clean.substring(0, 2),
                            clean.substring(2, 4),
                            clean.substring(4, 8));

                } else {
                    clean = String.format("%s/%s/%s", clean.substring(0, 4),
                            clean.substring(4, 6),
                            clean.substring(6, 8));
                }

                // Keeps the cursor at 0 or more, and the next lines keep it within the new text.
                sel = sel < 0 ? 0 : sel;
                current = clean;
                // setText runs this watcher again; current is already updated, so that nested call
                // changes nothing.
                editBirthday.setText(current);
                editBirthday.setSelection(sel < current.length() ? sel : current.length());
            }
        }
        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    @Override
    protected void onResume() {
        // The screen view is sent on every resume, not only on first creation.
        AnalyticsController.getInstance().sendScreenView(this, "Profile Update");
        super.onResume();
    }

    /**
     * Request codes 3 and 4 must stay apart from codes 0, 1, 2 and CropImage's code in
     * onActivityResult.
     */
    private static int ACTION_TAKE_PICTURE = 3;
    private static final int CROP_PIC = 4;


    private void setDialogAsPhotoAdd() {
        // NDialogBottom comes from getInstance; the item list and listener are set again each time
        // the menu opens.
        nDialog = NDialogBottom.getInstance();
        nDialog.addList(new String[]{
                getString(R.string.dialog_take_photo),
                getString(R.string.dialog_take_from_gallery),
                getString(R.string.give_up)
        });
        nDialog.addOnClickItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Branches on the item id: 0 opens the camera and 1 the gallery; any other id does
                // nothing here.
                if (id == 0) {
                    checkPermission(Manifest.permission.CAMERA, new CallBack() {
                        @Override
                        public void Invoke() {
                            ContentValues values = new ContentValues();
                            // Inserts an empty MediaStore image row titled "temp.jpg", and
                            // EXTRA_OUTPUT below tells the camera to write into it.
                            values.put(MediaStore.Images.Media.TITLE, "temp.jpg");

                            mCapturedImageURI = getContentResolver()
                                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                            startActivityForResult(takePictureIntent, ACTION_TAKE_PICTURE);

                        }
                    });

                } else if (id == 1) {
                    String status = Environment.getExternalStorageState();

                    // The gallery opens only when external storage is mounted; otherwise the tap
                    // does nothing.
                    if (status.equals(Environment.MEDIA_MOUNTED)) {
                        Intent gallery = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        gallery.setType("image/*");
                        // Request code 1 sends the picked image to the CropImage branch of
                        // onActivityResult.
                        startActivityForResult(gallery, 1);
                    }
                }
            }
        });

        nDialog.show(this);
    }


    /**
     * Asks the system crop activity for a 128x128 image written into mCapturedImageURI; its result
     * returns as CROP_PIC, whose handler reads the path from that row. Any exception while
     * starting it is only logged.
     */
    private void performCrop(Uri capturedImageUri) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(capturedImageUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1.01);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 128);
            cropIntent.putExtra("outputY", 128);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            cropIntent.putExtra("return-data", true);
            startActivityForResult(cropIntent, CROP_PIC);
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }


}
