package it.elsavio.ecommerce.eprice;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.appoxee.Appoxee;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.tagmanager.Container;
import com.google.tagmanager.TagManager;
import com.squareup.otto.Bus;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.reactive.SubscriptionBuilder;
import it.elsavio.ecommerce.eprice.model.IndexedItem;
import it.elsavio.ecommerce.eprice.model.MenuItem;
import it.elsavio.ecommerce.eprice.model.MyObjectBox;
import it.elsavio.ecommerce.eprice.model.fab.FabItem;
import it.elsavio.ecommerce.eprice.utils.saves.Configs;
import it.elsavio.ecommerce.eprice.utils.volley.OkHttpStack;

import java.util.List;

import okhttp3.OkHttpClient;

/**
 * Holds what the whole app shares. The statics touch Android only when first used, so
 * getGsonInstance also works on a plain JVM. The object store and the Volley queue belong to the
 * Application in {@link #context}: when another one is created (each Robolectric test makes its
 * own) the old store is closed, the old queue stopped, and both are built again for the new one.
 */
public class App extends Application {

    public static Context context;

    private static final Gson gson = new Gson();
    private static OkHttpClient okHttpClient;
    private static Context owner;
    private static BoxStore boxStore;
    private static RequestQueue requestQueue;

    private final Bus bus = new Bus();
    private Container container;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        FacebookSdk.sdkInitialize(this);
        Appoxee.engage(this);
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), null, this);
    }

    public static Context getContext() {
        return context;
    }

    public static Gson getGsonInstance() {
        return gson;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    /**
     * The current Application, the one the store and the queue are built for. A change closes
     * the old ones.
     */
    private static Context owner(Context ctx) {
        Context app = context != null ? context : ctx.getApplicationContext();
        if (app != owner) {
            if (boxStore != null) boxStore.close();
            if (requestQueue != null) requestQueue.stop();
            boxStore = null;
            requestQueue = null;
            owner = app;
        }
        return app;
    }

    public static synchronized void queueRequest(Context ctx, Request<?> request) {
        Context app = owner(ctx);
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(app, new OkHttpStack(getOkHttpClient()));
        }
        requestQueue.add(request);
    }

    private static synchronized BoxStore getBoxStore(Context ctx) {
        Context app = owner(ctx);
        if (boxStore == null) {
            boxStore = MyObjectBox.builder().androidContext(app).build();
        }
        return boxStore;
    }

    public static Box<MenuItem> getMenuBox(Context ctx) {
        return getBoxStore(ctx).boxFor(MenuItem.class);
    }

    public static Box<FabItem> getFabBox(Context ctx) {
        return getBoxStore(ctx).boxFor(FabItem.class);
    }

    public static Box<IndexedItem> getIndexBox(Context ctx) {
        return getBoxStore(ctx).boxFor(IndexedItem.class);
    }

    public static Configs getConfigs(Context ctx) {
        return new Configs(ctx);
    }

    /**
     * Observes the whole menu box: every change to it (a sync, the exit item) reaches the observer.
     */
    public static SubscriptionBuilder<List<MenuItem>> subscribeToMenu(Context ctx) {
        return getMenuBox(ctx).query().build().subscribe();
    }

    /**
     * Otto enforces the main thread: post from elsewhere through a main-looper Handler.
     */
    public Bus getBus() {
        return bus;
    }

    public synchronized Container getContainer() {
        if (container == null) {
            container = TagManager.getInstance(this).openContainer(getString(R.string.tag_manager_id));
        }
        return container;
    }
}
