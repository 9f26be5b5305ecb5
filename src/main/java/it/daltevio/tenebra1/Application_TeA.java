/*
 * Wraps the application's base context in one localized to the device's default language, before
 * any component of the process uses it.
 */
package it.daltevio.tenebra1;

import android.app.Application;
import android.content.Context;

import it.daltevio.tenebra1.util.LocaleHelper;

import java.util.Locale;

public class Application_TeA extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.createLocalizedContextFor(base, Locale.getDefault().getLanguage()));
    }

}
