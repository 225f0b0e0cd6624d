/*
 * Shows a search form where the user either looks up a nickname or builds a filter from an age
 * range, a gender, a photo type and a country, and returns that choice to the caller as result
 * extras. onCreate fills every control from the stored list options in the NUserData singleton,
 * then wires up the seek bar, the country dialog and the back button. loadPhotoSections rebuilds
 * the photo rows from scratch each time the selected type changes. selectedCountry comes either
 * from the stored country code, matched in loadCountry, or from a pick in the dialog. searchByName
 * and searchByAge put their extras on an empty Intent and pass it to setBundle, which sets
 * RESULT_OK and finishes.
 */
package go.dev.newui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.models.NPhoto;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.RangeSeekBar;
import go.dev.newui.objects.SearchableListDialog;
import go.dev.newui.services.ListProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NSearchActivity extends BaseActivity {
    private Toolbar toolbar;

    private TextView btnOpenCountry;

    private RangeSeekBar seekBar;
    private RadioButton checkMale, checkFemale, checkBoth;
    private TextView txtAgeRange;
    private EditText editText;
    /**
     * Stays null until the stored country code matches a database row or the user picks a country;
     * while it is null, searchByAge sends no country_code extra.
     */
    private DBModel.Country selectedCountry;
    private NUserData.NListOption listOption;
    /**
     * These are the seek bar bounds; the upper one is shown with a plus sign, so a selected
     * maximum of 55 reads "55+".
     */
    private final int minAgeAmount = 18;   //Don't change it
    private final int maxAgeAmount = 55;   //Don't change it
    /**
     * Holds 1 for photo-only results or 3 for all users, matching the two rows built in
     * loadPhotoSections; it is sent as the "photo" extra.
     */
    private int selectedPhotoType;
    private SearchableListDialog searchableCountryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nsearch);
        setSupportActionBar(toolbar = findViewById(R.id.tool_bar));
        ((TextView) findViewById(R.id.txtHeader)).setText(getString(R.string.menu_search));

        editText = findViewById(R.id.editText);

        txtAgeRange = findViewById(R.id.txtAgeRange);
        btnOpenCountry = findViewById(R.id.btnOpenCountry);
        seekBar = findViewById(R.id.seekBar);
        checkMale = findViewById(R.id.checkMale);
        checkFemale = findViewById(R.id.checkFemale);
        checkBoth = findViewById(R.id.checkBoth);

        listOption = NUserData.getInstance().getInfo().getListOption();
        // Only this copy of the photo type is edited on screen; the stored list option itself is
        // never written back here.
        selectedPhotoType = NUserData.getInstance().getInfo().getListOption().getPhoto();

        checkMale.setChecked(listOption.getGender() == 1);
        checkFemale.setChecked(listOption.getGender() == 2);
        // Must run after selectedPhotoType is read, because each row's check mark is derived from
        // it.
        loadPhotoSections();

        // Gender 1 checks male and 2 checks female. Any other value checks both.
        if (listOption.getGender() == 1)
            checkMale.setChecked(true);
        else if (listOption.getGender() == 2)
            checkFemale.setChecked(true);
        else {
            checkBoth.setChecked(true);
        }

        // The range is set first, and the stored minimum and maximum are then applied within it.
        seekBar.setRangeValues(minAgeAmount, maxAgeAmount);
        seekBar.setSelectedMinValue(listOption.getMinAge());
        seekBar.setSelectedMaxValue(listOption.getMaxAge());
        // With a stored range of 25 to 55 the label reads "25-55+"; with 25 to 40 it reads
        // "25-40".
        txtAgeRange.setText(listOption.getMinAge() + "-" + ((listOption.getMaxAge() == maxAgeAmount) ? listOption.getMaxAge() + "+" : listOption.getMaxAge()));

        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue) {
                txtAgeRange.setText(minValue + "-" + ((maxValue.intValue() == maxAgeAmount) ? maxValue + "+" : maxValue));
            }
        });
        //Check value
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Number minValue = seekBar.getSelectedMinValue();
                Number maxValue = seekBar.getSelectedMaxValue();
                // Refreshes the label while a thumb is dragged, using the values the bar currently
                // reports.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
                    txtAgeRange.setText(minValue + "-" + ((maxValue.intValue() == maxAgeAmount) ? maxValue + "+" : maxValue));
                // Returning false leaves the event unconsumed, so the seek bar still handles the
                // touch itself.
                return false;
            }
        });

        btnOpenCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // searchableCountryList is assigned further down in onCreate; a click can only
                // arrive after onCreate returns, so the dialog exists by then.
                searchableCountryList.show(getFragmentManager(), "TAG");
            }
        });

        // loadCountry also sets selectedCountry and the button text as side effects before the
        // list reaches the dialog.
        searchableCountryList = SearchableListDialog.newInstance(loadCountry());
        searchableCountryList.setTitle(getString(R.string.select_country));
        searchableCountryList.setPositiveButton(getString(R.string.cancel));
        searchableCountryList.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(final Object item, int position) {
                // Items are the Country objects returned by loadCountry, including the prepended
                // "all" entry with code "999".
                final DBModel.Country country = (DBModel.Country) item;
                btnOpenCountry.setText(country.name);
                selectedCountry = country;

                // After a pick, requests page 1 with a limit of 1 for that country code; the
                // selection is kept whatever the response, which is only printed.
                Map<String, String> params = new HashMap<>();
                params.put("country_id", country.code);
                params.put("page", "1");
                params.put("limit", "1");
                ListProcess.userList(params,true,new CallBackWithArgument<JSONObject>() {
                    @Override
                    public void Invoke(JSONObject object) {
                        System.out.println("arg = " + object);
                    }
                });
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds two rows, type 1 (photo only) and type 3 (all), and marks one as checked when it
     * equals selectedPhotoType. The container is emptied first, so repeated calls replace the rows
     * instead of adding more.
     */
    private void loadPhotoSections() {
        final ArrayList<NPhoto> photos = new ArrayList<>();
        photos.clear();
        photos.add(new NPhoto(1, R.mipmap.ic_search_photo, getString(R.string.search_just_photo), selectedPhotoType == 1));
        photos.add(new NPhoto(3, R.mipmap.ic_search_photo_all, getString(R.string.search_all_photo), selectedPhotoType == 3));
        LinearLayout layoutPhotoSection = findViewById(R.id.layoutPhotoSection);
        layoutPhotoSection.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        View view;
        for (int i = 0; i < photos.size(); i++) {
            final int index = i;
            // Inflated without a parent; the row is attached later by addView.
            view = inflater.inflate(R.layout.row_item_user_detail_with_check2, null);
            final NPhoto photo = photos.get(i);
            final ImageView imgCheck = view.findViewById(R.id.imgCheck);
            final ImageView imgIcon = view.findViewById(R.id.imgIcon);
            final TextView txtName = view.findViewById(R.id.txtName);
            if (photo.isChecked())
                imgCheck.setVisibility(View.VISIBLE);
            else imgCheck.setVisibility(View.GONE);

            // Only the icon reacts to taps. Tapping the unchecked row maps index 0 to type 1 and
            // any other index to type 3, then rebuilds both rows; tapping the already checked row
            // does nothing.
            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!photo.isChecked()) {
                        if (index == 0) //just photo
                            selectedPhotoType = 1;
                        else
                            selectedPhotoType = 3;
                        loadPhotoSections();
                    }
                }
            });
            txtName.setText(photo.getName());
            imgIcon.setImageResource(photo.getResID());

            layoutPhotoSection.addView(view);
        }
    }

    /**
     * Reads the network's countries from MatDB and keeps the one whose code equals the stored
     * country id; if several match, the last one wins. It then prepends an "all" entry and shows
     * either the match or a hint on the button. On any exception it logs and returns an empty
     * list, so the dialog has nothing to offer.
     */
    private List<DBModel.Country> loadCountry() {
        try {
            List<DBModel.Country> countries = MatDB.getInstance(this).getCountriesOfNetwork(true);
            for (DBModel.Country country : countries) {
                if (listOption.getCoundtryID().equals(country.code)) {
                    selectedCountry = country;
                }
            }
            // This entry is added after the matching loop, so a stored id of "999" never selects
            // it as selectedCountry.
            DBModel.Country country = new DBModel.Country(999, "999", getString(R.string.record_tab_all));
            country.setOnlyName(true);
            countries.add(0, country);

            if (selectedCountry != null)
                btnOpenCountry.setText(selectedCountry.name);
            else
                btnOpenCountry.setHint(R.string.select_country);

            return countries;
        } catch (Exception e) {
            AppUtil.printError(e);
            return new ArrayList<>();
        }
    }

    /**
     * A nickname shorter than 3 characters only shows a toast and keeps the screen open; for
     * example "ab" is rejected and "abc" is returned as the user_name extra.
     */
    public void searchByName(View view) {
        final String nickName = editText.getText().toString();
        if (nickName.length() < 3) {
            Toast.makeText(this, getString(R.string.search_alert_less_than_3_character), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            intent.putExtra("user_name", nickName);
            setBundle(intent);
        }
    }

    public void searchByAge(View view) {
        Intent intent = new Intent();

        // The age extras are the Number values the seek bar reports, not the formatted label text.
        intent.putExtra("minage", seekBar.getSelectedMinValue());
        intent.putExtra("maxage", seekBar.getSelectedMaxValue());
        intent.putExtra("photo", selectedPhotoType);
        if (selectedCountry != null)
            intent.putExtra("country_code", selectedCountry.code);
        // Male gives 1, female gives 2, and anything else (the "both" option) gives 3.
        intent.putExtra("gender", checkMale.isChecked() ? 1 : (checkFemale.isChecked() ? 2 : 3));
        setBundle(intent);
    }

    private void setBundle(Intent intent) {
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        // Sends a "Search Form" screen view each time the activity comes to the foreground.
        AnalyticsController.getInstance().sendScreenView(this, "Search Form");
        super.onResume();
    }
}
