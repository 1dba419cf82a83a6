/*
 * Shows pickup points on two pager pages: a MapView clustered through a ClusterManager, and a
 * RecyclerView list. The stores come either from LocalSaveStores, read on a background thread, or
 * from SyncService through App's bus. Both routes end in onStoresLoaded, which filters the stores,
 * rebuilds the markers, sorts by distance and then acts once on a requested store id or
 * coordinates. The map and the device location arrive asynchronously in any order. For that reason
 * showItems, sortStores and centerMap run again as each piece arrives, and each does nothing while
 * its input is missing.
 */
package it.elsavio.ecommerce.eprice.maps.pickandpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.maps.android.clustering.ClusterManager;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.SyncService;
import it.elsavio.ecommerce.eprice.maps.Utils;
import it.elsavio.ecommerce.eprice.maps.details.StoreDetailsActivity;
import it.elsavio.ecommerce.eprice.maps.route.RouteActivity;
import it.elsavio.ecommerce.eprice.model.store.DetailedStoreModel;
import it.elsavio.ecommerce.eprice.model.store.DetailedStoresResponse;
import it.elsavio.ecommerce.eprice.utils.saves.LocalSaveStores;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pickup points on a clustered map and in a list sorted by distance, on two tabs. A store tapped on
 * either opens its details; in checkout mode the store chosen there is returned to the caller.
 */
public final class PickAndPayActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "PickAndPayActivity";

    /**
     * Each key carries the tag as a suffix, e.g. "checkout:PickAndPayActivity".
     */
    private static final String EXTRA_CHECKOUT = "checkout:" + TAG;
    private static final String EXTRA_BASKET_ID = "basketId:" + TAG;
    private static final String EXTRA_ONLY_PICK = "onlyPick:" + TAG;
    private static final String EXTRA_SKU = "sku:" + TAG;
    private static final String EXTRA_ID = "id:" + TAG;
    private static final String EXTRA_LAT = "lat:" + TAG;
    private static final String EXTRA_LON = "lon:" + TAG;
    // A RESULT_OK from the details or route screen is passed straight back to this screen's caller.
    private static final int RC_SELECT_STORE = 102;
    /**
     * When the permission request returns, onRequestPermissionsResult calls loadLocation whatever
     * the user chose. loadLocation checks the permission again itself.
     */
    private static final int RC_LOCATION_PERMISSION = 11;

    /**
     * storeId and routeToTarget are one-shot: onStoresLoaded clears both after its first run, so a
     * later reload does not reopen a store or start a route again.
     */
    private boolean checkout, onlyPick, routeToTarget;
    private String basketId, sku, storeId;
    private LatLng target;
    /**
     * Last known device location. While it is null, stores have no distance and centerMap can use
     * only target.
     */
    private Location location;
    private Bus bus;
    private MapView mapView;
    private View progress;
    private ListAdapter listAdapter;
    /**
     * Both stay null until onMapReady, and showItems and centerMap check for that.
     */
    private GoogleMap map;
    private ClusterManager<StoreItem> clusterManager;
    /**
     * onStoresLoaded replaces this list rather than clearing it. sortStores then hands the new
     * list to the adapter through updateDataset.
     */
    private List<DetailedStoreModel> stores = new ArrayList<>();
    // The clustering's input: the stores that have coordinates
    private final List<StoreItem> items = new ArrayList<>();

    // Browse mode (checkout false) or checkout mode without a basket
    public static Intent getLaunchIntent(Context context, boolean checkout) {
        return new Intent(context, PickAndPayActivity.class).putExtra(EXTRA_CHECKOUT, checkout);
    }

    // Opens the store whose codiceEsterno is id as soon as the stores are loaded
    public static Intent getLaunchIntent(Context context, boolean checkout, String id) {
        return getLaunchIntent(context, checkout).putExtra(EXTRA_ID, id);
    }

    // Centres the map on the coordinates and shows the route to the store found there
    public static Intent getLaunchIntent(Context context, boolean checkout, Double lat, Double lon) {
        // Boxed Doubles go in as Serializable extras, which is why onCreate reads them back with
        // getSerializableExtra. A null lat or lon turns routing off.
        return getLaunchIntent(context, checkout).putExtra(EXTRA_LAT, lat).putExtra(EXTRA_LON, lon);
    }

    // onlyPick leaves the lockers out. Outside checkout the basketId slot carries a store id.
    public static Intent getLaunchIntent(Context context, boolean checkout, String basketId,
                                         boolean onlyPick, String sku) {
        return getLaunchIntent(context, checkout).putExtra(EXTRA_BASKET_ID, basketId)
                .putExtra(EXTRA_ONLY_PICK, onlyPick).putExtra(EXTRA_SKU, sku);
    }

    public static void startActivityMaps(Activity activity) {
        activity.startActivity(getLaunchIntent(activity, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_and_pay);
        Intent intent = getIntent();
        // A missing extra means browse mode, with lockers included.
        checkout = intent.getBooleanExtra(EXTRA_CHECKOUT, false);
        basketId = intent.getStringExtra(EXTRA_BASKET_ID);
        sku = intent.getStringExtra(EXTRA_SKU);
        onlyPick = intent.getBooleanExtra(EXTRA_ONLY_PICK, false);
        storeId = intent.getStringExtra(EXTRA_ID);
        if (storeId == null && !checkout) {
            // A push's pick&pay id arrives in the basket slot of a launch that is not a checkout.
            storeId = basketId;
            // Cleared so the id is not also forwarded as a basket id to the details or route
            // screen.
            basketId = null;
        }
        // Routing needs both values. If either is absent, target stays null until a matched store
        // sets it.
        Double lat = (Double) intent.getSerializableExtra(EXTRA_LAT);
        Double lon = (Double) intent.getSerializableExtra(EXTRA_LON);
        routeToTarget = lat != null && lon != null;
        target = routeToTarget ? new LatLng(lat, lon) : null;

        findViewById(R.id.pick_and_pay_close).setOnClickListener(view -> finish());
        progress = findViewById(R.id.pick_and_pay_progress);
        mapView = new MapView(this) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Drags pan the map instead of switching the pager's page.
                getParent().requestDisallowInterceptTouchEvent(true);
                return super.dispatchTouchEvent(event);
            }
        };
        // No saved state is passed to the map. centerMap positions the camera once a centre is
        // known.
        mapView.onCreate(null);
        // onMapReady may run before or after the stores and the location arrive, and it reapplies
        // both.
        mapView.getMapAsync(this);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the empty list. openStore is reused, so a list tap behaves like
        // a marker tap.
        listAdapter = new ListAdapter(this, stores);
        listAdapter.setOnStoreClickListener(this::openStore);
        list.setAdapter(listAdapter);
        ViewPager pager = findViewById(R.id.pick_and_pay_pager);
        // Page 0 is the map and page 1 the list. setupWithViewPager takes the tab labels from
        // getPageTitle.
        pager.setAdapter(new ViewPagerAdapter() {
            @Override
            public View getView(ViewPager viewPager, int position) {
                return position == 0 ? mapView : list;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.pick_and_pay_tab_map : R.string.pick_and_pay_tab_list);
            }
        });
        ((TabLayout) findViewById(R.id.pick_and_pay_tabs)).setupWithViewPager(pager);

        // Registered before the load thread starts, so a response that SyncService posts on the
        // bus cannot arrive before this subscriber exists.
        bus = ((App) getApplication()).getBus();
        bus.register(this);
        // The saved list is read off the main thread; without one, SyncService downloads it and
        // posts it on the bus.
        Context context = getApplicationContext();
        new Thread(() -> {
            DetailedStoresResponse response = LocalSaveStores.storesRead(context);
            if (response == null) {
                SyncService.updateMap(context);
            } else {
                // onStoresLoaded touches views, so the saved response is delivered on the UI
                // thread.
                runOnUiThread(() -> onStoresLoaded(response));
            }
        }).start();
        // The request is asynchronous. The loadLocation call below succeeds only if the permission
        // was already granted; otherwise onRequestPermissionsResult calls it again.
        Utils.requestLocationPermissions(this, RC_LOCATION_PERMISSION);
        loadLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The MapView lifecycle calls follow the activity's own, and the map pauses before the
        // activity does.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with register in onCreate. Without it, the bus would keep delivering stores and
        // locations to this destroyed screen.
        bus.unregister(this);
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK closes this screen. A details or route screen that was cancelled leaves
        // the user here.
        if (requestCode == RC_SELECT_STORE && resultCode == Activity.RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_LOCATION_PERMISSION) {
            loadLocation();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The cluster manager serves as the camera idle listener, so it reclusters after zoom or
        // pan. It is also the marker click listener, passing taps to the item listener below.
        clusterManager = new ClusterManager<>(this, map);
        clusterManager.setRenderer(new StoreRenderer(this, map, clusterManager));
        clusterManager.setOnClusterItemClickListener(item -> {
            openStore(item.store);
            // Returning true marks the tap as handled.
            return true;
        });
        map.setOnCameraIdleListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);
        // setMyLocationEnabled requires the location permission, hence the check.
        if (Utils.hasLocationPermission(this)) {
            map.setMyLocationEnabled(true);
        }
        centerMap();
        showItems();
    }

    @Subscribe
    public void onStoresLoaded(DetailedStoresResponse response) {
        progress.setVisibility(View.GONE);
        stores = new ArrayList<>();
        items.clear();
        if (response.body != null) {
            for (DetailedStoreModel store : response.body) {
                // With onlyPick, lockers are dropped from both the list and the map. Stores
                // without coordinates stay in the list but get no marker.
                if (!onlyPick || !store.isLocker()) {
                    stores.add(store);
                    if (store.getLocation() != null) {
                        items.add(new StoreItem(store));
                    }
                }
            }
        }
        // Does nothing if the map is not ready yet, and onMapReady repeats it.
        showItems();
        sortStores();

        // The loop walks the distance-sorted list and stops at the first store that matches. For
        // each store the storeId test comes before the route test.
        for (DetailedStoreModel store : stores) {
            if (storeId != null && storeId.equals(store.getCodiceEsterno())) {
                if (store.getLocation() != null) {
                    target = store.getLocation();
                    centerMap();
                }
                openStore(store);
                break;
            }
            if (routeToTarget && store.getLocation() != null
                    && distanceKm(target, store.getLocation()) < 0.1) {
                startActivityForResult(RouteActivity.getLaunchIntent(this, store, checkout, basketId, sku),
                        RC_SELECT_STORE);
                break;
            }
        }
        storeId = null;
        routeToTarget = false;
    }

    private void loadLocation() {
        // Without the permission nothing happens. getLastLocation can deliver null, which
        // locationChange ignores.
        if (Utils.hasLocationPermission(this)) {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(this, this::locationChange);
        }
    }

    @Subscribe
    public void locationChange(Location location) {
        if (location != null) {
            this.location = location;
            sortStores();
            centerMap();
        }
    }

    /**
     * Example: distances 2.0, null and 0.5 come out ordered 0.5, 2.0, null.
     */
    private void sortStores() {
        LatLng here = location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
        for (DetailedStoreModel store : stores) {
            // Distance in km from the device. It is null when either position is unknown.
            store.distance = here == null || store.getLocation() == null ? null : distanceKm(here, store.getLocation());
        }
        // Stores without a distance keep their order after the others.
        Collections.sort(stores, (a, b) -> a.distance == null ? (b.distance == null ? 0 : 1)
                : b.distance == null ? -1 : a.distance.compareTo(b.distance));
        listAdapter.updateDataset(stores);
    }

    /**
     * distanceBetween writes metres into meters[0], and dividing by 1000 gives km, e.g. 1500 m
     * becomes 1.5.
     */
    private static double distanceKm(LatLng from, LatLng to) {
        float[] meters = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, meters);
        return meters[0] / 1000.0;
    }

    private void showItems() {
        if (clusterManager != null) {
            // Clearing first means repeated calls from onMapReady and onStoresLoaded do not add
            // markers twice. cluster() then redraws.
            clusterManager.clearItems();
            clusterManager.addItems(items);
            clusterManager.cluster();
        }
    }

    // The requested place or store first, then the device's location
    private void centerMap() {
        LatLng center = target != null ? target : location == null ? null
                : new LatLng(location.getLatitude(), location.getLongitude());
        if (map != null && center != null) {
            // Zoom 15 is used for a specific target and 12 for the device's surroundings.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, target != null ? 15f : 12f));
        }
    }

    /**
     * Every store tap, from the map or the list, uses RC_SELECT_STORE, so onActivityResult
     * forwards an OK result from the details screen.
     */
    private void openStore(DetailedStoreModel store) {
        startActivityForResult(StoreDetailsActivity.getLaunchIntent(this, store, checkout, basketId, sku),
                RC_SELECT_STORE);
    }
}
