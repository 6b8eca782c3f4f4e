/*
 * Turns the language name stored in private shared preferences into a Locale and applies it to a
 * Context. On Android N and later, attachBaseContext returns a new context built from a
 * configuration with that locale. On earlier versions it updates the given context's resources in
 * place and returns the same context.
 */
package com.Generic.NVRMobileV2.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LanguageUtil {
    public final static String RENTAVEL_PREFERENCE_KEY = "rentavel_preference_key";
    public final static String RENTAVEL_LANGUAGE = "rentavel_setting_language";

   public LanguageUtil(){

    }

    public static Locale getLanguage_locale(Context mContext){
        SharedPreferences preferences = mContext.getSharedPreferences(RENTAVEL_PREFERENCE_KEY, Activity.MODE_PRIVATE);
        Locale language_locale;
        // An unset preference reads as "English", and any name not matched below also falls to
        // English through the default branch.
        String s_lang = preferences.getString(RENTAVEL_LANGUAGE,"English");

        switch (s_lang) {
            case "English":
            default:
                language_locale = Locale.ENGLISH;
                break;
            case "French":
                language_locale = Locale.FRENCH;
                break;
            case "简体中文":
                language_locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "繁體中文":
                language_locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "Deutsch":
                language_locale = Locale.GERMAN;
                break;
            case "Español":
                // Built by hand as language "es" with country "es", since Locale has no constant
                // for Spanish.
                language_locale = new Locale("es","es");
                break;
            case "日本語":
                // Locale.JAPAN carries the country JP as well as the language.
                language_locale = Locale.JAPAN;
                break;
        }
        return language_locale;
    }

    public static void applyLanguage(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // On N and later, only the locale of the resources' configuration object is set;
        // updateConfiguration is called on older versions only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /**
     * Meant to wrap the base context of a component; the caller must use the returned context,
     * which on N and later differs from the argument.
     */
    public static Context attachBaseContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createConfigurationResources(context,getLanguage_locale(context));
        } else {
            applyLanguage(context,getLanguage_locale(context));
            return context;
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context createConfigurationResources(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
