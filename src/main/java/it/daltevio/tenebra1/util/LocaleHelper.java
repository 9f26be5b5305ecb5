/*
 * Builds a Context whose resources use the app language. The language comes from AppState, else
 * from the saved "pref_language" preference, else a fallback. On Android N and later it is applied
 * through a new configuration context; on older releases the existing resources are updated in
 * place.
 */
package it.daltevio.tenebra1.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import it.daltevio.tenebra1.app.AppState;

import java.util.Locale;

/**
 * Applica la lingua dell'app a un context.
 */
public class LocaleHelper {

    private static String getSavedLanguage(Context context, String fallbackLanguage) {
        SharedPreferences appPreferences;
        appPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return appPreferences.getString("pref_language", fallbackLanguage);
    }

    /**
     * The device's default language is the fallback, used only when AppState has none and no
     * preference was saved.
     */
    public static Context createLocalizedContext(Context context) {
        String language = AppState.getLanguage();
        if (language == null) {
            language = getSavedLanguage(context, Locale.getDefault().getLanguage());
        }
        return selectLocaleContext(context, language);
    }

    /**
     * Same lookup as createLocalizedContext, but with the caller's language as the last fallback;
     * AppState and the saved preference still win over it.
     */
    public static Context createLocalizedContextFor(Context context, String language) {
        String locale = AppState.getLanguage();
        if (locale == null) {
            locale = getSavedLanguage(context, language);
        }
        return selectLocaleContext(context, locale);
    }

    private static Context selectLocaleContext(Context context, String language) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? createConfigContext(context, language)
                : updateResourcesLocale(context, language);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context createConfigContext(Context context, String language) {
        Locale locale = new Locale(language);
        // Also changes the process-wide default Locale, which affects formatting elsewhere in the
        // app.
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        // This returns a new context, and callers must use it instead of the one they passed in.
        return context.createConfigurationContext(configuration);
    }

    private static Context updateResourcesLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }

        // Older releases change the shared resources in place, so the same context is returned
        // below.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }
}
