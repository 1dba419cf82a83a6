/*
 * Wraps two preference stores. Instances are bound to the configs-prod file and keep page lists
 * and floating-button image URLs. Static accessors use the shared "global" file for the
 * show-preferences flag and the user and app preference data. Instance setters save with apply,
 * which writes in the background. Static setters use commit, which writes before returning. Static
 * accessors fall back to App.getContext when no context is given, so the application context must
 * already be available.
 */
package it.elsavio.ecommerce.eprice.utils.saves;

import android.content.Context;
import android.content.SharedPreferences;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.utils.api.responses.AppUserPreferencesResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class Configs {

    public static final String GLOBAL_SHARED_PREFERENCES = "global";

    /**
     * These key strings are what is stored on disk, so renaming one makes previously saved values
     * unreachable.
     */
    private static final String KEY_HEADLESS_PAGES = "headerless_pages";
    private static final String KEY_SEARCHLESS_PAGES = "searchless_pages";
    private static final String KEY_FAB_OPEN_URL = "fab_open";
    private static final String KEY_FAB_CLOSE_URL = "fab_close";
    public static final String KEY_SHOW_PREFERENCES = "show_preferences";
    public static final String KEY_USER_PREFERENCES = "app_user_preferences";
    public static final String KEY_APP_PREFERENCES = "app_preferences";

    private static final String FILE_CONFIGURATION = "configs-prod";

    private final SharedPreferences configsStorage;

    public Configs(Context context) {
        this.configsStorage = context.getSharedPreferences(FILE_CONFIGURATION, Context.MODE_PRIVATE);
    }

    public void saveHeaderlessPages(Set<String> pages) {
        configsStorage.edit().putStringSet(KEY_HEADLESS_PAGES, pages).apply();
    }

    /**
     * Returns the set held by SharedPreferences, or an immutable empty set when none is saved.
     * Callers must not modify the returned set.
     */
    public Set<String> loadHeaderlessPages() {
        return configsStorage.getStringSet(KEY_HEADLESS_PAGES, Collections.<String>emptySet());
    }

    public void saveSearchlessPages(Set<String> pages) {
        configsStorage.edit().putStringSet(KEY_SEARCHLESS_PAGES, pages).apply();
    }

    /**
     * Returns a new HashSet that callers may change. Entries containing "login.aspx" in any letter
     * case are dropped, so {"/Cart", "/Login.aspx?r=1"} gives {"/Cart"}. A missing or empty saved
     * set gives an empty result.
     */
    public Set<String> loadSearchlessPages() {
        Set<String> searchlessPages = configsStorage.getStringSet(KEY_SEARCHLESS_PAGES, Collections.<String>emptySet());
        HashSet<String> data = new HashSet<>();

        Iterator<String> pages = null;
        if (searchlessPages != null && searchlessPages.size() > 0)
            pages = searchlessPages.iterator();

        if (pages != null) {
            while (pages.hasNext()) {
                String page = pages.next();
                if (!page.toLowerCase().contains("login.aspx")) {
                    data.add(page);
                }
            }
        }

        return data;
    }

    public void saveFabOpenImage(String url) {
        configsStorage.edit().putString(KEY_FAB_OPEN_URL, url).apply();
    }

    /**
     * Gives "" when no URL has been saved. The same holds for the close image below.
     */
    public String loadFabOpenImage() {
        return configsStorage.getString(KEY_FAB_OPEN_URL, "");
    }

    public void saveFabCloseImage(String url) {
        configsStorage.edit().putString(KEY_FAB_CLOSE_URL, url).apply();
    }

    public String loadFabCloseImage() {
        return configsStorage.getString(KEY_FAB_CLOSE_URL, "");
    }

    /**
     * A null context falls back to App.getContext. If that is also null, the method returns null,
     * so callers that chain a call onto the result need a context to exist.
     */
    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        Context mContext = context;
        if (mContext == null) {
            mContext = App.getContext();
        }

        if (mContext != null) {
            return mContext.getSharedPreferences(name, mode);
        } else {
            return null;
        }
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return getSharedPreferences(context, name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return getSharedPreferences(context, GLOBAL_SHARED_PREFERENCES);
    }

    /**
     * Defaults to true when the flag has never been saved.
     */
    public static boolean showPreferences() {
        return getSharedPreferences(App.getContext()).getBoolean(KEY_SHOW_PREFERENCES, true);
    }

    public static void setShowPrerefences(boolean state) {
        getSharedPreferences(App.getContext()).edit().putBoolean(KEY_SHOW_PREFERENCES, state).commit();
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON fails to parse. The parse
     * exception is discarded, not logged.
     */
    public static AppUserPreferencesResponse getAppPreferences() {
        String prefJson = getSharedPreferences(App.getContext()).getString(KEY_APP_PREFERENCES, null);
        if (prefJson != null) {
            try {
                return App.getGsonInstance().fromJson(prefJson, AppUserPreferencesResponse.class);
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Passing null stores a null string, which SharedPreferences treats as removing the key, so
     * getAppPreferences then returns null.
     */
    public static void setAppUserPreferences(AppUserPreferencesResponse prefs) {
        String prefsJson = prefs == null ? null : App.getGsonInstance().toJson(prefs);
        getSharedPreferences(App.getContext()).edit().putString(KEY_APP_PREFERENCES, prefsJson).commit();
    }

    /**
     * Returns null rather than an empty set when nothing has been saved.
     */
    public static Set<String> getUserPreferences() {
        return getSharedPreferences(App.getContext()).getStringSet(KEY_USER_PREFERENCES, null);
    }

    public static void setUserPreferences(Set<String> values) {
        getSharedPreferences(App.getContext()).edit().putStringSet(KEY_USER_PREFERENCES, values).commit();
    }

}
