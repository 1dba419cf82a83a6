/*
 * Shows one pickup point, either a locker or a pick-and-pay store, passed in the launch intent.
 * onCreate renders the intent's copy at once, then fetches the full record by its external code
 * and renders it again when it arrives. In checkout mode it also fetches a delivery date and shows
 * a confirm button that returns the chosen store to the caller. The route screen is opened for a
 * result, and a successful result from it is forwarded so that this screen closes too. A failure
 * of either request closes the screen.
 */
package it.elsavio.ecommerce.eprice.maps.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.maps.route.RouteActivity;
import it.elsavio.ecommerce.eprice.model.store.DetailedStoreModel;
import it.elsavio.ecommerce.eprice.model.store.DetailedStoresResponse;
import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.utils.volley.GsonRequest;
import it.elsavio.ecommerce.eprice.webview.WebViewActivity;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoreDetailsActivity extends AppCompatActivity {

    private static final String TAG = "StoreDetailsActivity";

    /**
     * Keys are suffixed with TAG so they cannot collide with extras of other screens.
     */
    private static final String EXTRA_STORE = "store:" + TAG;
    private static final String EXTRA_CHECKOUT = "checkout:" + TAG;
    private static final String EXTRA_SKU = "sku:" + TAG;
    private static final String EXTRA_BASKET_ID = "basketId:" + TAG;
    /**
     * onActivityResult reacts only to this code.
     */
    private static final int RC_SELECT_STORE = 101;

    /**
     * Holds the intent copy until the download replaces it with the first element of the response;
     * the route and confirm buttons use whichever is current.
     */
    private DetailedStoreModel store;
    private View storeDetailsClose;
    private ImageView storeDetailsIcon;
    private TextView storeDetailsName;
    private TextView storeDetailsProductDateText;
    private TextView storeDetailsAmenities;
    private TextView storeDetailsAddress;
    private TextView storeDetailsCalculate;
    private View storeDetailsPhoneLayout;
    private TextView storeDetailsPhone;
    private View storeDetailsCall;
    private TextView storeDetailsSchedule;
    private TextView storeDetailsMessage;
    private View storeDetailsButtonLayout;
    private View storeDetailsButton;
    /**
     * isLocker and code are read once from the intent store and stay unchanged when the downloaded
     * store replaces it, so render keeps the type shown first.
     */
    private boolean isLocker;
    private String code;

    /**
     * sku, basketId and checkout are passed on unchanged to the route screen and to the
     * pick-and-pay result.
     */
    private String sku;
    private String basketId;
    private boolean checkout;

    /**
     * sku and basketId may each be null; getDeliveryUrl uses sku when both are set.
     */
    public static Intent getLaunchIntent(Context context, DetailedStoreModel store,
                                         boolean checkout, String basketId, String sku) {
        return new Intent(context, StoreDetailsActivity.class)
                .putExtra(EXTRA_STORE, store)
                .putExtra(EXTRA_CHECKOUT, checkout)
                .putExtra(EXTRA_SKU, sku)
                .putExtra(EXTRA_BASKET_ID, basketId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_details);
        // The views must be found before listeners attach to them and before render writes to
        // them.
        findViews();
        setupClickListeners();

        // The store extra is required, since it is dereferenced at once.
        store = getIntent().getParcelableExtra(EXTRA_STORE);
        code = store.getCodiceEsterno();
        isLocker = store.isLocker();
        checkout = getIntent().getBooleanExtra(EXTRA_CHECKOUT, false);
        sku = getIntent().getStringExtra(EXTRA_SKU);
        basketId = getIntent().getStringExtra(EXTRA_BASKET_ID);
        // Both requests need code, and the delivery URL also reads store, so these fields are set
        // first. Volley delivers replies later on the main thread, after the first render below.
        downloadStoreDetails();

        if (checkout) {
            downloadDelivery();
        }
        render(store);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the route screen's result lets the caller get the same reply as if the
        // confirm button were pressed here.
        if (requestCode == RC_SELECT_STORE && resultCode == Activity.RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    private void findViews() {
        storeDetailsClose = findViewById(R.id.store_details_close);
        storeDetailsIcon = findViewById(R.id.store_details_icon);
        storeDetailsName = findViewById(R.id.store_details_name);
        storeDetailsProductDateText = findViewById(R.id.store_details_product_date_text);
        storeDetailsAmenities = findViewById(R.id.store_details_amenities);
        storeDetailsAddress = findViewById(R.id.store_details_address);
        storeDetailsCalculate = findViewById(R.id.store_details_calculate);
        storeDetailsPhoneLayout = findViewById(R.id.store_details_phone_layout);
        storeDetailsPhone = findViewById(R.id.store_details_phone);
        storeDetailsCall = findViewById(R.id.store_details_call);
        storeDetailsSchedule = findViewById(R.id.store_details_schedule);
        storeDetailsMessage = findViewById(R.id.store_details_message);
        storeDetailsButtonLayout = findViewById(R.id.store_details_button_layout);
        storeDetailsButton = findViewById(R.id.store_details_button);
    }

    private void setupClickListeners() {
        storeDetailsClose.setOnClickListener(view -> finish());
        storeDetailsCalculate.setOnClickListener(view -> {
            if (store != null) {
                startActivityForResult(RouteActivity.getLaunchIntent(
                        this, store, checkout, basketId, sku), RC_SELECT_STORE);
            }
        });
        storeDetailsCall.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // The number shown on screen is dialed, and the resolveActivity check avoids a crash
            // on devices that have no dialer.
            intent.setData(Uri.parse("tel:" + storeDetailsPhone.getText()));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        });
        storeDetailsButton.setOnClickListener(view -> {
            if (store != null) {
                // The result is built from the current store, which is the downloaded copy once it
                // has arrived.
                setResult(Activity.RESULT_OK,
                        WebViewActivity.getPickAndPayResultIntent(basketId, sku, store));
                finish();
            }
        });
    }

    /**
     * code goes into the query unencoded. A null or empty body leaves the intent copy on screen,
     * and only the first entry is used.
     */
    private void downloadStoreDetails() {
        String url = String.format("https://suggestion.shop.example/PuntiRitiro/pdr.do?" +
                "codiceEsterno=%s&formatoOutput=l", code);
        GsonRequest<DetailedStoresResponse> request = new GsonRequest<>(url,
                DetailedStoresResponse.class,
                response -> {
                    if (response != null && response.body != null && !response.body.isEmpty()) {
                        DetailedStoreModel store = response.body.get(0);
                        Log.d(TAG, "Got store: " + store.getNome());
                        this.store = store;
                        render(store);
                    }
                },
                error -> {
                    Log.e(TAG, "Can not get store: " + error.getMessage());
                    // A failed detail fetch closes the screen, even though the intent data is
                    // already shown.
                    finish();
                });

        App.queueRequest(this, request.setTag(TAG));
    }

    private void downloadDelivery() {
        String url = getDeliveryUrl();
        // With neither a sku nor a basket id, no request is made and the date label stays hidden.
        if (!TextUtils.isEmpty(url)) {
            StringRequest request = new StringRequest(Request.Method.GET, url,
                    this::parseDeliveryResponse,
                    error -> {
                        Log.e(TAG, "Can not get store: " + error.getMessage());
                        finish();
                    });

            App.queueRequest(this, request.setTag(TAG));
        }
    }

    // Single product when a sku is given, otherwise the whole basket; null if neither is set
    private String getDeliveryUrl() {
        // The positional arguments put sku unquoted as richsku, the store code as the shipping
        // type id, and the postcode of the intent copy of the store, because this runs before the
        // details reply arrives.
        if (!TextUtils.isEmpty(sku)) {
            return String.format("https://ddep.shop.example/ddeservice.svc/get_delivery_date_articolo" +
                    "?jsonValues={" +
                    "'zona':40," +
                    "'idSito':0," +
                    "'sku':[{" +
                    "'quantita':1," +
                    "'richsku':%1$s" +
                    "}]," +
                    "'consegnaOrarioPrestabilito':'0'," +
                    "'idTipoSpedizione':'%2$s'," +
                    "'idTipoPagamento':'E77042F1-9332-4616-801F-74C69EC720BB'," +
                    "'dove':40," +
                    "'cap':'%3$s'," +
                    "'bspLight':false" +
                    "}", sku, code, store.getCap());
        } else if (!TextUtils.isEmpty(basketId)) {
            // Locale.US keeps the upper-casing independent of the device language; under a Turkish
            // locale, for example, 'i' would become a dotted capital I.
            return String.format("https://ddep.shop.example/ddeservice.svc/get_delivery_date_articolo_shops" +
                    "?jsonValues={" +
                    "'idSito':0, " +
                    "'dove': 40, " +
                    "'zona': 40, " +
                    "'isListing': false, " +
                    "'idCanale':2, " +
                    "'consegnaOrarioPrestabilito': '0', " +
                    "'basketId': '%s'" +
                    "}", basketId.toUpperCase(Locale.US));
        }
        return null;
    }

    /**
     * The reply is scanned with a regex instead of being parsed as JSON. Because the capture group
     * stops only at a quote, an escaped value such as \"abc\" is captured as abc\ and the replace
     * trims it to abc. Anything unparsable is logged and leaves the label hidden.
     */
    private void parseDeliveryResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                // The date field may be wrapped in escaped quotes, so backslashes are optional
                Pattern pattern = Pattern.compile(".*dataConsegnaUtenteMAXFormat2" +
                        "[\\\\]?\":[\\\\]?\"([^\"]*)[\\\\]?\".*");
                Matcher matcher = pattern.matcher(response);
                if (matcher.find()) {
                    String date = matcher.group(1).replace("\\", "");
                    if (!TextUtils.isEmpty(date)) {
                        showDeliveryDate(date);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Can not parse: " + response, e);
            }
        }
    }

    private void showDeliveryDate(String date) {
        // The label stays hidden until a non-empty date is found.
        storeDetailsProductDateText.setVisibility(View.VISIBLE);
        storeDetailsProductDateText.setText(getString(R.string.store_details_delivery_date_format, date));
    }

    /**
     * Called twice: first with the intent copy and again with the downloaded one. The icon,
     * amenities and schedule follow the isLocker field, not the argument.
     */
    private void render(DetailedStoreModel store) {
        storeDetailsIcon.setImageResource(isLocker ? R.drawable.ic_locker : R.drawable.ic_pickpay);

        storeDetailsName.setText(store.getNome());
        storeDetailsAmenities.setText(isLocker ? R.string.store_details_locker_amenities :
                R.string.store_details_pickpay_amenities);
        storeDetailsAddress.setText(store.getFullAddress());

        if (isLocker) {
            storeDetailsPhoneLayout.setVisibility(View.GONE);
        } else {
            storeDetailsPhoneLayout.setVisibility(View.VISIBLE);
            // Every non-locker store shows this same fixed number, and it is the number the call
            // button dials.
            storeDetailsPhone.setText("0200000000");
        }

        storeDetailsSchedule.setText(isLocker ? getString(R.string.store_details_locker_schedule) :
                store.getFullSchedule());

        if (TextUtils.isEmpty(store.getMessage())) {
            storeDetailsMessage.setVisibility(View.GONE);
        } else {
            storeDetailsMessage.setVisibility(View.VISIBLE);
            // The flagged fromHtml overload exists only from Android N, so older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                storeDetailsMessage.setText(Html.fromHtml(store.getMessage(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                storeDetailsMessage.setText(Html.fromHtml(store.getMessage()));
            }
        }

        // The confirm button appears only in checkout mode.
        if (checkout) {
            storeDetailsButtonLayout.setVisibility(View.VISIBLE);
        } else {
            storeDetailsButtonLayout.setVisibility(View.GONE);
        }
    }
}
