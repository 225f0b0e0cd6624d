/*
 * Runs the sign-up screen. It collects a username, gender, birth date and optional profile photo,
 * plus either a country code and phone number or an email, depending on the "register_type" extra.
 * Photo choice goes from the bottom dialog to the camera (request 3) or gallery (request 1), then
 * through the crop library, whose result is kept in tempFile. On continue, isEmptyAnyone validates
 * the fields, the values go to UserProcess.registerUserByRegisterType, and a true "result"
 * forwards the same values to NVerifyActivity. The activity methods share state through the
 * selected birth-date strings, selectedCountry, mCapturedImageURI and tempFile.
 */
package go.dev.newui;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lordetra.cheeky.R;
import com.theartofdev.edmodo.cropper.CropImage;

import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NTextView;
import go.dev.newui.objects.SearchableListDialog;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MessageBox;
import go.dev.newui.utility.MyPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Serves as the click and touch listener for its own views; onClick picks the action by comparing
 * the view reference against each stored field.
 */
public class NRegisterPhoneOrEmailActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private Toolbar toolbar;
    private TextView txtHeader;
    private ImageButton btnBack;
    NTextView txtTermOfUse;
    NTextView txtPrivacyPolicies;
    private LinearLayout layoutPhoneZone;
    private Button btnContinue;
    private Button btnSelectDay;
    private Button btnSelectMonth;
    private Button btnSelectYear;
    private RadioButton checkMale;
    private RadioButton checkFemale;
    private EditText editUsername;
    private EditText editUserPhone;
    private EditText editUserEmail;
    private ImageView imgProfile;
    private ImageView imgPhotoCam;
    private Button btnOpenCountryCode;
    /**
     * Set either by loadCountry to the default country or by a pick in the country dialog; while
     * null, phone registration fails validation.
     */
    DBModel.Country selectedCountry;

    private AppParameters.RegisterType registerType;

    /**
     * Two-digit or four-digit strings from the birthday dialog, null until the user picks a value,
     * which isEmptyAnyone treats as a missing field.
     */
    private String selectedYear;
    private String selectedMonth;
    private String selectedDay;

    private NDialogBottom nDialog;

    /**
     * Request code for the camera intent; it must match case 3 in onActivityResult, where the
     * photo is read back.
     */
    private static int ACTION_TAKE_PICTURE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_nregister_phone_or_email);
        // The extra must hold the exact name of a RegisterType constant, because Enum.valueOf
        // throws IllegalArgumentException for any other string.
        registerType = getIntent().hasExtra("register_type") ? AppParameters.RegisterType.valueOf(getIntent().getStringExtra("register_type")) : null;
        if (registerType == null) finish();
        // Restores the camera output URI so case 3 can still find the photo if the activity was
        // recreated while the camera was in front.
        if (savedInstanceState != null)
            mCapturedImageURI = savedInstanceState.getParcelable("captured_image_uri");
        init();
    }

    private void init() {
        txtTermOfUse = findViewById(R.id.txtTermOfUse);
        txtTermOfUse.setOnClickListener(this);
        txtPrivacyPolicies = findViewById(R.id.txtPrivacyPolicies);
        txtPrivacyPolicies.setOnClickListener(this);
        layoutPhoneZone = findViewById(R.id.layoutPhoneZone);
        btnOpenCountryCode = findViewById(R.id.btnOpenCountryCode);
        btnOpenCountryCode.setOnClickListener(this);
        btnOpenCountryCode.setOnTouchListener(this);
        btnSelectDay = findViewById(R.id.btnSelectDay);
        btnSelectDay.setOnTouchListener(this);
        btnSelectDay.setOnClickListener(this);
        btnSelectMonth = findViewById(R.id.btnSelectMonth);
        btnSelectMonth.setOnTouchListener(this);
        btnSelectMonth.setOnClickListener(this);
        btnSelectYear = findViewById(R.id.btnSelectYear);
        btnSelectYear.setOnTouchListener(this);
        btnSelectYear.setOnClickListener(this);
        checkMale = findViewById(R.id.checkMale);
        checkFemale = findViewById(R.id.checkFemale);

        editUsername = findViewById(R.id.editUsername);
        editUserPhone = findViewById(R.id.editUserPhone);
        editUserEmail = findViewById(R.id.editUserEmail);

        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(this);
        imgPhotoCam = findViewById(R.id.imgPhotoCam);
        imgProfile = findViewById(R.id.imgProfile);
        imgProfile.setOnClickListener(this);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        imgPhotoCam.setVisibility(View.GONE);

        // Phone registration hides the email field; any other type hides the country-code and
        // phone area instead.
        if (registerType == AppParameters.RegisterType.phone) {
            editUserEmail.setVisibility(View.GONE);
        } else layoutPhoneZone.setVisibility(View.GONE);

        txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.register_title));

        // loadCountry also sets selectedCountry to the default country, so the button label below
        // can only be set after this call.
        searchableCountryList = SearchableListDialog.newInstance(loadCountry());
        searchableCountryList.setTitle(getString(R.string.select_country));
        searchableCountryList.setPositiveButton(getString(R.string.cancel));
        if (selectedCountry != null) btnOpenCountryCode.setText("+" + selectedCountry.code);
        searchableCountryList.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object original, int position) {
                DBModel.Country itemObject = (DBModel.Country) original;
                btnOpenCountryCode.setText("+" + itemObject.code);
                // Replaces any default country, and that code becomes "country_id" in the register
                // request.
                selectedCountry = itemObject;
            }
        });

        editUserPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A positive count means characters were inserted, so AppUtil.removeStartAt runs
                // with '0' on the phone field only on typing or pasting, not on deletion.
                if (count > 0) {
                    AppUtil.removeStartAt(editUserPhone, '0');
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            finish();
        } else if (v == txtTermOfUse) {
            openTermOfUse();
        } else if (v == txtPrivacyPolicies) {
            openPrivacy();
        } else if (v == btnContinue) {
            registerUser();
        } else if (v == btnSelectDay) {
            selectToBirthday("day");
        } else if (v == btnSelectMonth) {
            selectToBirthday("month");
        } else if (v == btnSelectYear) {
            selectToBirthday("year");
        } else if (v == btnOpenCountryCode) {
            searchableCountryList.show(getFragmentManager(), "TAG");
        } else if (v == imgProfile) {
            // Storage permission is requested before the photo menu opens; nDialog is built in
            // onResume, so it exists by the time a click arrives.
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new CallBack() {
                @Override
                public void Invoke() {
                    nDialog.show(NRegisterPhoneOrEmailActivity.this);
                }
            });
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Fires the click on ACTION_DOWN instead of on release, so the date and country dialogs
        // open as soon as the button is pressed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.performClick();
        }
        // Returning true consumes every touch event, so the usual click on release never happens
        // and each press triggers exactly one performClick.
        return true;
    }

    /**
     * Set only when the camera is launched, then read back by the request-code 3 and 4 results.
     * It is kept in the saved state, since this screen may be recreated while the camera is open.
     */
    private Uri mCapturedImageURI;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the URI the camera is writing to, which is read back in onCreate after
        // recreation.
        outState.putParcelable("captured_image_uri", mCapturedImageURI);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (RESULT_OK == resultCode) {
                    // Case 0 loads the returned image straight into the profile view without
                    // cropping, and shows the camera badge once it is set.
                    Uri imgFile = data.getData();
                    try {
                        Bitmap mBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imgFile);
                        imgProfile.setImageBitmap(mBitmap);
                        imgPhotoCam.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        AppUtil.printError(ex);
                    }
                }
                break;
            case 1:
                try {
                    // The gallery result is sent to the crop library with a 1:1 aspect ratio; the
                    // cropped image returns under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    Uri selectedImageUri = data.getData();
                    if (selectedImageUri != null) {
                        CropImage.activity(selectedImageUri).setAspectRatio(1, 1).start(this);
                    }
                } catch (Exception ex) {
                    AppUtil.printError(ex);
                }
                break;
            case 3: {
                try {
                    if (resultCode == RESULT_OK) {
                        // The camera wrote into the MediaStore row behind mCapturedImageURI, so
                        // its DATA column is queried to get the file path on disk.
                        String[] projection = {MediaStore.Images.Media.DATA};
                        Cursor cursor = managedQuery(mCapturedImageURI, projection, null, null, null);
                        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String image_path = cursor.getString(column_index_data);

                        if (!StringUtils.isEmpty(image_path)) {
                            // The file is wrapped in a content URI under the authority package
                            // name plus ".provider"; FileProvider throws IllegalArgumentException
                            // unless a provider with that authority covers the path.
                            Uri uriImage = FileProvider.getUriForFile(NRegisterPhoneOrEmailActivity.this, getPackageName() + ".provider", new File(image_path));
                            CropImage.activity(uriImage).setAspectRatio(1, 1).start(NRegisterPhoneOrEmailActivity.this);
                        }
                    }
                } catch (Exception ex) {
                    AppUtil.printError(ex);
                }
                break;
            }
            case 4: {
                if (resultCode == RESULT_OK) {
                    try {
                        // Case 4 is the result of performCrop, which wrote to the same
                        // mCapturedImageURI, so the path is read back the same way as for the
                        // camera.
                        String[] projection = {MediaStore.Images.Media.DATA};
                        Cursor cursor = managedQuery(mCapturedImageURI, projection, null, null, null);
                        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String image_path = cursor.getString(column_index_data);
                        if (!StringUtils.isEmpty(image_path)) {
                            Bitmap selectedBitmap = BitmapFactory.decodeFile(image_path);
                            imgProfile.setImageBitmap(selectedBitmap);
                            imgPhotoCam.setVisibility(View.VISIBLE);
                            // This path is stored in preferences right away, unlike the
                            // crop-library result, which is stored only after registration
                            // succeeds.
                            MyPreference.getInstance().setString(NRegisterPhoneOrEmailActivity.this, "user_profile_image_url", image_path);
                        }
                    } catch (Exception ex) {
                        AppUtil.printError(ex);
                    }
                }
                break;
            }
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
                // getActivityResult is read before the result code is checked because it also
                // carries the error reported for CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    imgProfile.setImageURI(resultUri);
                    imgPhotoCam.setVisibility(View.VISIBLE);
                    // Keeps the cropped file so registerUser can save its absolute path as the
                    // profile image once the server accepts the registration.
                    tempFile = new File(resultUri.getPath());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    AppUtil.printError(result.getError());
                }
            }
        }
    }

    /**
     * Starts the system crop action on the given image with a 128 by 128 output written to
     * mCapturedImageURI; the result arrives as request code 4.
     */
    private void performCrop(Uri picUri) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(picUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1.01);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 128);
            cropIntent.putExtra("outputY", 128);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            cropIntent.putExtra("return-data", true);
            startActivityForResult(cropIntent, 4);
        } catch (Exception ex) {
            AppUtil.printError(ex);
        }
    }

    @Override
    protected void onResume() {
        setNecessaryTokenInClass(false);
        // The menu items and the listener are set again on every resume, so the three entries keep
        // the order take photo, gallery, cancel that the ids below depend on.
        nDialog = NDialogBottom.getInstance();
        nDialog.addList(new String[]{
                getString(R.string.dialog_take_photo),
                getString(R.string.dialog_take_from_gallery), getString(R.string.cancel)
        });
        nDialog.addOnClickItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is compared with 0, 1 and 2 in the same order as the three strings
                // added above.
                if (id == 0) {
                    checkPermission(Manifest.permission.CAMERA, new CallBack() {
                        @Override
                        public void Invoke() {
                            // An empty MediaStore image row titled "temp.jpg" is inserted to get a
                            // URI for the camera to fill; keeping it in mCapturedImageURI lets
                            // case 3 locate the file.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
                            mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                            startActivityForResult(intent, ACTION_TAKE_PICTURE);
                        }
                    });
                } else if (id == 1) {
                    // The gallery opens only while external storage is mounted; otherwise the tap
                    // does nothing.
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, 1);
                    }
                } else if (id == 2) {
                    // Cancel also resets the photo: it restores the placeholder and clears
                    // tempFile, so a later registration saves no profile image path.
                    imgPhotoCam.setVisibility(View.GONE);
                    imgProfile.setImageResource(R.mipmap.ic_profile_empty);
                    tempFile = null;
                }
            }
        });
        super.onResume();
    }

    /**
     * Cropped profile image from the crop library; null when no photo was chosen or after the user
     * picked cancel.
     */
    File tempFile;

    SearchableListDialog searchableCountryList;

    private void registerUser() {
        // Nothing is sent until every required field for the current register type is filled; see
        // isEmptyAnyone.
        if (isEmptyAnyone()) {
            MessageBox.Show(getString(R.string.register_empty_field));
        } else {
            Map<String, String> myParams = new HashMap<>();
            myParams.put("user_name", editUsername.getText().toString().trim());
            // Male maps to "1" and anything else to "2"; validation has already made sure one of
            // the two radio buttons is checked, so "2" means female.
            myParams.put("gender", checkMale.isChecked() ? "1" : "2");
            // Builds year-month-day from the zero-padded picks, for example year 1990, month 03
            // and day 07 give "1990-03-07".
            myParams.put("birthdate", selectedYear + "-" + selectedMonth + "-" + selectedDay);
            if (registerType == AppParameters.RegisterType.phone) {
                // selectedCountry cannot be null here because isEmptyAnyone rejects phone
                // registration without a country.
                myParams.put("country_id", selectedCountry.code);
                myParams.put("msisdn", editUserPhone.getText().toString().trim());
            } else if (registerType == AppParameters.RegisterType.email) {
                myParams.put("email", editUserEmail.getText().toString().trim());
            }
            UserProcess.registerUserByRegisterType(registerType, myParams, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject response) {
                    try {
                        // Only a true "result" moves on; a false result does nothing here, and
                        // JSON errors are only logged.
                        if (response.getBoolean("result")) {
                            if (tempFile != null) {
                                MyPreference.getInstance().setString(NRegisterPhoneOrEmailActivity.this, "user_profile_image_url", tempFile.getAbsolutePath());
                            }
                            // NVerifyActivity receives the same values that were sent to the
                            // server, plus the register type as its enum name.
                            Bundle bundle = new Bundle();
                            bundle.putString("user_name", editUsername.getText().toString().trim());
                            bundle.putString("gender", checkMale.isChecked() ? "1" : "2");
                            bundle.putString("birthdate", selectedYear + "-" + selectedMonth + "-" + selectedDay);
                            if (registerType == AppParameters.RegisterType.phone) {
                                bundle.putString("country_id", selectedCountry.code);
                                bundle.putString("msisdn", editUserPhone.getText().toString().trim());
                            } else if (registerType == AppParameters.RegisterType.email) {
                                bundle.putString("email", editUserEmail.getText().toString().trim());
                            }
                            bundle.putString("register_type", registerType.toString());
                            startActivity(NVerifyActivity.class, bundle);
                        }
                    } catch (Exception ex) {
                        AppUtil.printError(ex);
                    }
                }
            });
        }
    }

    /**
     * Builds a one-column list dialog for the given part of the birth date and writes the chosen
     * string to both the button label and the matching selected field.
     */
    private void selectToBirthday(final String key) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.layout_selectable_list);
        String[] numberList;
        if (key.equals("day")) {
            dialog.setTitle(getString(R.string.register_select_day));
            // Days run from "01" to "31" regardless of the month chosen; single digits get a
            // leading zero.
            numberList = new String[31];
            for (int i = 0; i < 31; i++) {
                String n = "" + (i + 1);
                if (n.length() == 1) n = "0" + n;
                numberList[i] = n;
            }
        } else if (key.equals("month")) {
            dialog.setTitle(getString(R.string.register_select_month));
            numberList = new String[12];
            for (int i = 0; i < 12; i++) {
                String n = "" + (i + 1);
                if (n.length() == 1) n = "0" + n;
                numberList[i] = n;
            }
        } else {
            // Any key other than "day" or "month" gives years from 1999 down to 1920 (80 entries,
            // 1999 minus 79).
            dialog.setTitle(getString(R.string.register_select_year));
            numberList = new String[80];
            for (int i = 0; i < 80; i++) {
                numberList[i] = (1999 - i) + "";
            }
        }
        ListView listView = dialog.findViewById(R.id.listView);
        ArrayAdapter adapter = new ArrayAdapter<>(NRegisterPhoneOrEmailActivity.this, R.layout.row_date_textview, numberList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // numberList is captured by this listener, so position maps directly to the string
                // shown in that row.
                if (key.equals("day")) {
                    btnSelectDay.setText(numberList[position]);
                    selectedDay = numberList[position];
                } else if (key.equals("month")) {
                    btnSelectMonth.setText(numberList[position]);
                    selectedMonth = numberList[position];
                } else {
                    btnSelectYear.setText(numberList[position]);
                    selectedYear = numberList[position];
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private List<DBModel.Country> loadCountry() {
        try {
            MatDB matDB = MatDB.getInstance(this);
            // The default country is the entry whose code equals AppParameters.defaultCountryCode;
            // if more than one matches, the last one wins.
            List<DBModel.Country> list = matDB.getCountries(false);
            for (DBModel.Country d : list) {
                if (AppParameters.defaultCountryCode != null && AppParameters.defaultCountryCode.equals(d.code)) {
                    selectedCountry = d;
                }
            }
            return list;
        } catch (Exception ex) {
            AppUtil.printError(ex);
            // On a database error the dialog gets an empty list and selectedCountry stays null, so
            // phone registration cannot pass validation.
            return new ArrayList<>();
        }
    }

    private boolean isEmptyAnyone() {
        // Returns true when something required is missing: the phone path needs name, full birth
        // date, number, country and gender, and the email path needs the same without a country.
        if (registerType == AppParameters.RegisterType.phone) {
            if (AppUtil.isEmptyAnyone(editUsername.getText().toString(), selectedYear, selectedMonth, selectedDay, editUserPhone.getText().toString()))
                return true;
            if (selectedCountry == null) return true;
            return !checkMale.isChecked() && !checkFemale.isChecked();
        } else if (registerType == AppParameters.RegisterType.email) {
            if (AppUtil.isEmptyAnyone(editUsername.getText().toString(), selectedYear, selectedMonth, selectedDay, editUserEmail.getText().toString()))
                return true;
            return !checkMale.isChecked() && !checkFemale.isChecked();
        } else {
            // Any other register type always counts as incomplete, so registerUser only shows the
            // empty-field message.
            return true;
        }
    }

}
