/*
 * Serves UI strings in the chosen language. Each language file is saved as a JSON map under
 * "language_" plus its code, and getString decodes the file of the selected code on demand,
 * caching the map with the code it came from. A key with no downloaded translation falls back to
 * the app's own string resource. saveLanguage clears the cached code so the next lookup decodes
 * the file again.
 */
package com.brivolio.qibilivraison;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class ResourceMng {

    private static final String RESOURCE_FILE_NAME = "ResourceMngFile";
    /**
     * Returned as the selected code while none has been saved.
     */
    private static final String NO_LANGUAGE = "NO_L";
    private static ResourceMng mInstance = null;

    private final Context mContext;
    private final SharedPreferences mSharedPrefs;
    /**
     * Translations of the selected language, read from its saved file on first use.
     */
    private HashMap<String, String> mTranslations;
    /**
     * The code that mTranslations was decoded for; null forces the next getString to decode again.
     */
    private String mTranslationsCode;

    public static synchronized ResourceMng getInstance(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new ResourceMng(appContext);
        }
        return mInstance;
    }

    private ResourceMng(Context appContext) {
        mContext = appContext;
        mSharedPrefs = appContext.getSharedPreferences(RESOURCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The downloaded translation of key in the selected language, else the app's own string.
     */
    public synchronized String getString(int resId, String key) {
        String languageCode = getSelectedLanguageCode();
        // Compared on every call, so after saveSelectedLanguage switches from one code to another,
        // the next lookup reads the new code's file without any explicit reset.
        if (!languageCode.equals(mTranslationsCode)) {
            mTranslations = new Gson().fromJson(mSharedPrefs.getString("language_" + languageCode, ""),
                    new TypeToken<HashMap<String, String>>() {}.getType());
            mTranslationsCode = languageCode;
        }
        // mTranslations is null when decoding yields nothing, and a key missing from the map also
        // falls through to the resource.
        if (mTranslations != null && mTranslations.get(key) != null) {
            return mTranslations.get(key);
        }
        return mContext.getString(resId);
    }

    /**
     * "NO_L" until a language is chosen.
     */
    public String getSelectedLanguageCode() {
        return mSharedPrefs.getString("selected_language_code", NO_LANGUAGE);
    }

    public void saveSelectedLanguage(String code, String name, int id, String appVersion, String url) {
        mSharedPrefs.edit()
                .putString("selected_language_code", code)
                .putString("selected_language_name", name)
                .putInt("selected_language_id", id)
                .putString("selected_language_app_version", appVersion)
                .putString("selected_language_url", url)
                .apply();
    }

    /**
     * Saves a language file, a JSON object of key to translated text.
     */
    public synchronized void saveLanguage(String code, String content) {
        mSharedPrefs.edit().putString("language_" + code, content).apply();
        // Cleared even when the saved code is the cached one, so replaced content is picked up.
        // Both methods are synchronized, so this cannot interleave with a decode.
        mTranslationsCode = null;
    }
}
