package it.elsavio.ecommerce.eprice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import io.objectbox.Box;
import it.elsavio.ecommerce.eprice.model.HeaderConfigResponse;
import it.elsavio.ecommerce.eprice.model.MenuItem;
import it.elsavio.ecommerce.eprice.model.fab.FabItem;
import it.elsavio.ecommerce.eprice.model.fab.FabResponse;
import it.elsavio.ecommerce.eprice.model.fab.RootFab;
import it.elsavio.ecommerce.eprice.model.store.DetailedStoresResponse;
import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.utils.gcm.GcmUtility;
import it.elsavio.ecommerce.eprice.utils.saves.Configs;
import it.elsavio.ecommerce.eprice.utils.saves.GcmPreference;
import it.elsavio.ecommerce.eprice.utils.saves.LocalSaveStores;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the menu, the floating menu, the header config and the stores, and hands out the push
 * token. Started with ACTION_REGISTER_DEVICE it registers the token.
 */
public class SyncService extends IntentService {
    private static final String TAG = "SyncService";

    private static final String ACTION_REGISTER_DEVICE = "ACTION_REGISTER_DEVICE";

    private static final String RESOURCES_URL = "https://images.store.example/layout/resources/android/";
    private static final String STORES_URL = "https://suggestion.shop.example/PuntiRitiro/pdr.do";
    // A menu sync started within this time of the last one (or while one runs) is skipped.
    private static final long MENU_SYNC_INTERVAL = 5000;

    private static Context menuOwner;
    private static boolean menuSyncing;
    private static long menuSyncTime;

    public SyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_REGISTER_DEVICE.equals(intent.getAction())) {
            registrationPushNotification(this);
        }
    }

    /**
     * Fills the MenuItem and FabItem boxes and the header and FAB values of Configs on a
     * background thread. Any thread may call it.
     */
    public static void updateMenu(Context context) {
        final Context app = context.getApplicationContext();
        synchronized (SyncService.class) {
            // A new Application (a new test) does not wait for the last one's sync.
            if (app == menuOwner && (menuSyncing || System.currentTimeMillis() - menuSyncTime < MENU_SYNC_INTERVAL)) {
                return;
            }
            menuOwner = app;
            menuSyncing = true;
        }
        new Thread(() -> {
            try {
                syncMenu(app);
            } finally {
                synchronized (SyncService.class) {
                    if (menuOwner == app) {
                        menuSyncing = false;
                        menuSyncTime = System.currentTimeMillis();
                    }
                }
            }
        }, "menu-sync").start();
    }

    private static void syncMenu(Context app) {
        List<MenuItem> menu = download(RESOURCES_URL + "menu.json", new TypeToken<List<MenuItem>>() {}.getType());
        if (menu != null) {
            List<MenuItem> visible = new ArrayList<>();
            for (MenuItem item : menu) {
                if (!"0".equals(item.getIsVisible()) && !"0".equals(item.getIsVisibleForAndroid())) {
                    visible.add(item);
                }
            }
            replaceAll(App.getMenuBox(app), visible);
        }

        FabResponse fab = download(RESOURCES_URL + "fab.json", FabResponse.class);
        if (fab != null) {
            List<FabItem> items = new ArrayList<>();
            RootFab root = fab.getMenu() == null ? null : fab.getMenu().getRoot();
            boolean shown = root != null && root.isVisible();
            if (shown && fab.getMenu().getFabs() != null) {
                for (FabItem item : fab.getMenu().getFabs()) {
                    if (item.isVisible()) {
                        items.add(item);
                    }
                }
            }
            replaceAll(App.getFabBox(app), items);
            Configs configs = App.getConfigs(app);
            // Empty images hide the floating menu.
            configs.saveFabOpenImage(shown ? root.getIconURL() + root.getIconNameOpen() : "");
            configs.saveFabCloseImage(shown ? root.getIconURL() + root.getIconNameClose() : "");
        }

        HeaderConfigResponse header = download(RESOURCES_URL + "header_config.json", HeaderConfigResponse.class);
        if (header != null) {
            Configs configs = App.getConfigs(app);
            configs.saveHeaderlessPages(header.getHeaderlessPages());
            configs.saveSearchlessPages(header.getSearchlessPages());
        }
    }

    // One transaction, so observers see the new content once.
    private static <T> void replaceAll(Box<T> box, List<T> items) {
        box.getStore().runInTx(() -> {
            box.removeAll();
            box.put(items);
        });
    }

    /**
     * Posts the stored token for this app version on App's bus, or gets a new one through
     * RegistrationIntentService, which posts it.
     */
    public static void registrationPushNotification(Context context) {
        GcmPreference preference = new GcmPreference(context);
        String token = preference.getRegistrationId();
        if (!TextUtils.isEmpty(token) && preference.getAppPrefVersion() == GcmUtility.getAppVersion(context)) {
            postOnBus(context, token);
        } else {
            context.startService(new Intent(context, RegistrationIntentService.class));
        }
    }

    /**
     * Downloads every store on a background thread, saves them and posts the DetailedStoresResponse
     * on App's bus.
     */
    public static void updateMap(Context context) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            DetailedStoresResponse response = download(STORES_URL, DetailedStoresResponse.class);
            if (response != null) {
                LocalSaveStores.storesSave(app, response);
                postOnBus(app, response);
            }
        }, "stores-sync").start();
    }

    /**
     * Otto delivers on the thread that posts, so the post is made on the main thread.
     */
    static void postOnBus(Context context, Object event) {
        App app = (App) context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> app.getBus().post(event));
    }

    // Null on any network, HTTP or parse failure.
    private static <T> T download(String url, Type type) {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = App.getOkHttpClient().newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return App.getGsonInstance().fromJson(response.body().string(), type);
            }
            Log.e(TAG, "HTTP " + response.code() + " from " + url);
        } catch (Exception e) {
            Log.e(TAG, "Can not download " + url, e);
        }
        return null;
    }
}
