/*
 * Shows the route from the device to one store on a Google map, with distance and duration text,
 * and in checkout mode can hand the store back to the caller. The device position comes from the
 * fused provider's last location or from a Location posted on the app's Otto bus. Both sources go
 * through locationChange into downloadRoute, which fetches directions with Volley and keeps the
 * decoded points and bounds. Because the map is usable only after it has rendered, drawRoute is
 * called both when a route arrives and when the map loads, and it returns early until the map and
 * the store position both exist.
 */
package it.elsavio.ecommerce.eprice.maps.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.maps.Utils;
import it.elsavio.ecommerce.eprice.model.directions.DirectionsResponse;
import it.elsavio.ecommerce.eprice.model.directions.Route;
import it.elsavio.ecommerce.eprice.model.store.DetailedStoreModel;
import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.utils.volley.GsonRequest;
import it.elsavio.ecommerce.eprice.webview.WebViewActivity;

import java.util.List;

/**
 * Route from the device's location to one store, by car or on foot, with its distance and
 * duration. In checkout mode the store can also be chosen here.
 */
public final class RouteActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "RouteActivity";

    /**
     * The TAG suffix keeps these extra keys apart from extras of the same name used by other
     * screens.
     */
    private static final String EXTRA_STORE = "store:" + TAG;
    private static final String EXTRA_CHECKOUT = "checkout:" + TAG;
    private static final String EXTRA_BASKET_ID = "basketId:" + TAG;
    private static final String EXTRA_SKU = "sku:" + TAG;
    /**
     * Matched in onRequestPermissionsResult so that only this screen's location request reloads
     * the position.
     */
    private static final int RC_LOCATION_PERMISSION = 12;

    private DetailedStoreModel store;
    private String basketId;
    private String sku;
    /**
     * Starts false, so the first route is by car; the mode radio group changes it and it is passed
     * to the directions URL.
     */
    private boolean walking;
    /**
     * Null until a position arrives; downloadRoute does nothing while it is null.
     */
    private Location location;
    private Bus bus;
    /**
     * Set once the map has been laid out and rendered, so the route's bounds can be shown.
     */
    private GoogleMap map;
    /**
     * Filled from a directions response and read by drawRoute; it is null when the route has no
     * polyline, and then no line is drawn.
     */
    private List<LatLng> points;
    /**
     * When null, the camera zooms on the store instead of fitting the route.
     */
    private LatLngBounds bounds;
    private TextView routeDistance;
    private TextView routeDuration;

    /**
     * checkout shows the button that returns basketId, sku and the store to the caller.
     */
    public static Intent getLaunchIntent(Context context, DetailedStoreModel store,
                                         boolean checkout, String basketId, String sku) {
        return new Intent(context, RouteActivity.class)
                .putExtra(EXTRA_STORE, store)
                .putExtra(EXTRA_CHECKOUT, checkout)
                .putExtra(EXTRA_BASKET_ID, basketId)
                .putExtra(EXTRA_SKU, sku);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);
        // The store must be present: its name and address are read right below without a null
        // check.
        store = getIntent().getParcelableExtra(EXTRA_STORE);
        basketId = getIntent().getStringExtra(EXTRA_BASKET_ID);
        sku = getIntent().getStringExtra(EXTRA_SKU);

        routeDistance = findViewById(R.id.route_distance);
        routeDuration = findViewById(R.id.route_duration);
        ((TextView) findViewById(R.id.route_store_name)).setText(store.getNome());
        ((TextView) findViewById(R.id.route_store_address)).setText(store.getFullAddress());
        findViewById(R.id.route_close).setOnClickListener(view -> finish());
        ((RadioGroup) findViewById(R.id.route_mode)).setOnCheckedChangeListener((group, checkedId) -> {
            // Every mode change downloads the route again; with no position yet the download
            // returns without a request.
            walking = checkedId == R.id.route_walking;
            downloadRoute();
        });
        View button = findViewById(R.id.route_button);
        button.setVisibility(getIntent().getBooleanExtra(EXTRA_CHECKOUT, false) ? View.VISIBLE : View.GONE);
        button.setOnClickListener(view -> {
            // The result carries the basket id, sku and store that the caller passed in through
            // getLaunchIntent.
            setResult(Activity.RESULT_OK, WebViewActivity.getPickAndPayResultIntent(basketId, sku, store));
            finish();
        });
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.route_map)).getMapAsync(this);

        bus = ((App) getApplication()).getBus();
        // Registered before loadLocation so that a Location posted on the bus can reach
        // locationChange from the start.
        bus.register(this);
        if (!Utils.isLocationOn(this)) {
            Utils.showLocationEnableDialog(this);
        }
        // The permission request may still be pending here, so loadLocation can show the
        // no-location text first and then run again from onRequestPermissionsResult.
        Utils.requestLocationPermissions(this, RC_LOCATION_PERMISSION);
        loadLocation();
    }

    @Override
    protected void onDestroy() {
        // Stops bus deliveries to this activity once it is destroyed.
        bus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_LOCATION_PERMISSION) {
            // Runs whatever the user chose; without the permission it shows the no-location text
            // again.
            loadLocation();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Camera bounds need the map's size, known once it has rendered.
        googleMap.setOnMapLoadedCallback(() -> {
            map = googleMap;
            if (Utils.hasLocationPermission(this)) {
                // The my-location layer needs the location permission, so it is switched on only
                // when that permission is held.
                map.setMyLocationEnabled(true);
            }
            // Draws a route that may have arrived before the map was ready.
            drawRoute();
        });
    }

    private void loadLocation() {
        if (Utils.hasLocationPermission(this)) {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(this, this::locationChange);
        } else {
            // Without the permission there is no position, so the distance field explains why no
            // route is shown.
            routeDistance.setText(R.string.route_no_location);
        }
    }

    @Subscribe
    public void locationChange(Location location) {
        // getLastLocation can return null, for example when the device has no recent fix.
        if (location == null) {
            routeDistance.setText(R.string.route_no_location);
        } else {
            this.location = location;
            downloadRoute();
        }
    }

    private void downloadRoute() {
        LatLng destination = store.getLocation();
        if (destination == null) {
            showError();
            return;
        } else if (location == null) {
            // No position yet: the route is requested later from locationChange.
            return;
        }
        LatLng origin = new LatLng(location.getLatitude(), location.getLongitude());
        GsonRequest<DirectionsResponse> request = new GsonRequest<>(
                Utils.getDirectionsUrl(this, origin, destination, walking), DirectionsResponse.class,
                response -> {
                    // A null response or a response without a route is treated as a failure, the
                    // same as a network error.
                    Route route = response == null ? null : response.getRoute();
                    if (route == null) {
                        showError();
                        return;
                    }
                    routeDistance.setText(route.getDistance());
                    routeDuration.setText(route.getDuration());
                    // The encoded polyline is decoded once here, so drawRoute only has to add the
                    // points.
                    points = route.getPolyline() == null ? null : PolyUtil.decode(route.getPolyline());
                    bounds = route.getBounds();
                    drawRoute();
                },
                error -> {
                    Log.e(TAG, "Can not get route: " + error.getMessage());
                    showError();
                });

        // The request is tagged with TAG before it goes onto the app's queue.
        App.queueRequest(this, request.setTag(TAG));
    }

    private void showError() {
        routeDistance.setText(R.string.route_error);
        // Clears any duration left from an earlier route.
        routeDuration.setText("");
    }

    private void drawRoute() {
        LatLng destination = store.getLocation();
        if (map == null || destination == null) {
            return;
        }
        // Clearing first means that a redraw after a mode change replaces the old marker and line
        // instead of adding more.
        map.clear();
        map.addMarker(new MarkerOptions().position(destination).title(store.getNome())
                .icon(BitmapDescriptorFactory.fromResource(store.isLocker() ? R.drawable.ico_pp_self : R.drawable.ico_pp)));
        if (points != null) {
            map.addPolyline(new PolylineOptions().addAll(points).width(Utils.dpToPx(this, 5))
                    .color(ContextCompat.getColor(this, R.color.maps_primary)));
        }
        // Fits the route bounds with a 48 dp margin; without bounds it centres on the store at
        // zoom 14.
        map.animateCamera(bounds != null ? CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 48))
                : CameraUpdateFactory.newLatLngZoom(destination, 14f));
    }
}
