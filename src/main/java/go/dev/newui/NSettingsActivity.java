/*
 * Runs a settings menu that sends each row click to another screen, a dialog or a language change.
 * init binds the rows to this activity's onClick and hides the password row when the auth data
 * says the password cannot be updated. onResume rebuilds the bottom language dialog; a pick there
 * goes through updateResources, which asks for confirmation, switches the default locale and the
 * resource configuration, stores the language and calls AppUtil.onChangeLang. A successful return
 * from the purchase or password screen also closes this screen with RESULT_OK.
 */
package go.dev.newui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBack;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NUserData;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyPreference;

import java.util.Locale;

public class NSettingsActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private NDialogBottom nDialog;
    private View layoutProfileUpdate, layoutNotifySettings, layoutPackageInfo, layoutEndMembership, layoutExit,
            layoutUpdatePassword, btnBack;
    private TextView btnChangeLanguage;

    /**
     * The two request codes differ only so that onActivityResult can tell which screen returned.
     */
    private final static int PURCHASE_REQUEST_CODE = 1;
    private final static int PASSWORD_UPDATE_REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nsettings);

        init();
    }

    private void init() {
        setSupportActionBar(toolbar = findViewById(R.id.tool_bar));
        ((TextView) findViewById(R.id.txtHeader)).setText(getString(R.string.settings_title));

        layoutProfileUpdate = findViewById(R.id.layoutProfileUpdate);
        layoutProfileUpdate.setOnClickListener(this);
        layoutNotifySettings = findViewById(R.id.layoutNotifySettings);
        layoutNotifySettings.setOnClickListener(this);
        layoutPackageInfo = findViewById(R.id.layoutPackageInfo);
        layoutPackageInfo.setOnClickListener(this);
        layoutUpdatePassword = findViewById(R.id.layoutUpdatePassword);
        layoutUpdatePassword.setOnClickListener(this);
        layoutEndMembership = findViewById(R.id.layoutEndMembership);
        layoutEndMembership.setOnClickListener(this);
        layoutExit = findViewById(R.id.layoutExit);
        layoutExit.setOnClickListener(this);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnChangeLanguage = findViewById(R.id.btnChangeLanguage);
        btnChangeLanguage.setOnClickListener(this);
        if (!NUserData.getInstance().getAuth().isPasswordUpdateability()) {
            layoutUpdatePassword.setVisibility(View.GONE);
        }
        String currentLang = Locale.getDefault().getLanguage();
        // The hint shows "Türkçe" only for "tr"; any other language, such as "de", shows
        // "English".
        btnChangeLanguage.setHint(((currentLang.equals("tr")) ? "Türkçe" : "English"));
    }

    @Override
    public void onClick(View view) {
        if (view == layoutProfileUpdate)
            startActivity(NUpdateProfileActivity.class);
        else if (view == layoutNotifySettings)
            startActivity(NNotificationSettings.class);
        else if (view == layoutPackageInfo) {
            // Subscribers see their package info; anyone else goes to the purchase screen, whose
            // result is handled in onActivityResult.
            if (NUserData.getInstance().getFinance().isSubscription())
                startActivity(NPackageInfo.class);
            else
                startActivityForResult(new Intent(instance, NPurchaseActivity.class), PURCHASE_REQUEST_CODE);
        } else if (view == layoutEndMembership)
            startActivity(NEndMembership.class);
        else if (view == layoutUpdatePassword)
            startActivityForResult(new Intent(this, NUpdatePasswordActivity.class), PASSWORD_UPDATE_REQUEST_CODE);
        else if (view == btnChangeLanguage) {
            // nDialog is assigned in onResume, which runs before any click can arrive; it is shown
            // only when it reports that it is ready.
            if (nDialog.isShowReady())
                nDialog.show(this);
        } else if (view == btnBack)
            finish();
        else if (view == layoutExit)
            NDialog.show(getString(R.string.app_exit), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
                @Override
                public void Invoke() {
                    AppUtil.logOut(NSettingsActivity.this);
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from either request is passed up before closing; a cancelled result
        // leaves this screen open.
        if ((requestCode == PASSWORD_UPDATE_REQUEST_CODE || requestCode == PURCHASE_REQUEST_CODE) && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void updateResources(final String lang) {
        String currentLang = Locale.getDefault().getLanguage();
        // Picking the language already in use does nothing; for example choosing English while the
        // default is "en" shows no dialog.
        if (currentLang.equals(lang))
            return;
        NDialog.show(getString(R.string.settings_change_lang), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke() {
                Locale locale = new Locale(lang);
                // Both the JVM default locale and this activity's resource configuration are
                // updated, and the code is then stored as "current_lang".
                Locale.setDefault(locale);
                Resources resources = NSettingsActivity.this.getResources();
                Configuration config = resources.getConfiguration();
                config.locale = locale;

                resources.updateConfiguration(config, resources.getDisplayMetrics());

                MyPreference.getInstance().setString(NSettingsActivity.this, "current_lang", lang);
                AppUtil.onChangeLang(NSettingsActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        nDialog = NDialogBottom.getInstance();
        // Item order matters: index 0 is "tr", index 1 is "en", and the third entry is cancel,
        // which has no branch below.
        nDialog.addList(new String[]{"Türkçe", "English", getString(R.string.cancel)});
        nDialog.addOnClickItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item id is compared, not the position.
                if (id == 0)
                    updateResources("tr");
                else if (id == 1)
                    updateResources("en");
            }
        });

        super.onResume();
    }
}
