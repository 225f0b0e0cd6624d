package go.dev.newui.utility;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the language stored under MyPreference.CURRENT_LANG to each new context.
 */
public class LocaleManager {

    public static Context setLocale(Context base) {
        return updateResources(base, MyPreference.getInstance().getString(base, MyPreference.CURRENT_LANG));
    }

    public static Context setNewLocale(Context context, String language) {
        MyPreference.getInstance().setString(context, MyPreference.CURRENT_LANG, language);
        return updateResources(context, language);
    }

    /**
     * With no stored language the device language stays and is the one sent to the server.
     */
    private static Context updateResources(Context context, String language) {
        if (language == null || language.isEmpty()) {
            AppControl.CurrentLanguage = Locale.getDefault().getLanguage();
            return context;
        }
        AppControl.CurrentLanguage = language;
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
