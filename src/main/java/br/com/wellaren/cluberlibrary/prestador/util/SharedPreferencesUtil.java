package br.com.wellaren.cluberlibrary.prestador.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app keeps all its settings in the default preferences file, the same one ConfigActivity's
 * preference screen writes, so keys such as ICONE_FLUTUANTE set there are read here too.
 */
public class SharedPreferencesUtil {

    public static SharedPreferences getAppSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
