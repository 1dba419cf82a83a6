/*
 * Drives the Pick & Pay store map through Robolectric. Each test launches the main screen, reaches
 * the maps activity from a drawer entry or from a pickandpaymap link the WebView client
 * intercepts, then checks the store list, the details screen, the route screen, or the result
 * passed back to the WebView. The helpers work as a set: an Intent recorded by a shadow activity
 * is turned into a live activity by start; until waits for background answers by pumping the main
 * looper; list and names read the RecyclerView inside the pager after forcing a layout. A Location
 * posted on the application's bus sets the position that distances are measured from.
 */
package it.elsavio.ecommerce.eprice.maps;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import apphost.AppHost;
import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.model.store.DetailedStoreModel;
import it.elsavio.ecommerce.eprice.model.store.Schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickAndPayTest {

    /** An answer still on its way would otherwise be delivered to this test's screens during the next test's start. */
    @After
    public void cancelAnswersOnTheirWay() {
        // The queue is read from App's static requestQueue field by reflection, and the field may
        // be null, hence the check.
        RequestQueue queue = ReflectionHelpers.getStaticField(App.class, "requestQueue");
        // A predicate that accepts every request cancels the whole queue, whatever each request's
        // tag.
        if (queue != null) queue.cancelAll(request -> true);
    }

    @Test
    public void drawerEntryListsStoresByDistance() throws Exception {
        Activity main = AppHost.launch();
        RecyclerView drawer = main.findViewById(R.id.drawer_list);
        // A measure and layout pass makes the RecyclerView bind its rows as child views, so the
        // loop below can find the entry by its label.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 1080, 1920);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            // Rows are matched by visible text, and the loop has no break, so every matching row
            // is clicked.
            if ("Pick & Pay".contentEquals(((TextView) drawer.getChildAt(i).findViewById(R.id.text)).getText())) {
                drawer.getChildAt(i).performClick();
            }
        }
        // The click only records the started Intent on the shadow, and start builds that activity.
        Activity maps = start(shadowOf(main).getNextStartedActivity());
        // The list stays empty until the store answer is bound, so this waits for the first row.
        until(() -> list(maps).getChildCount() > 0);
        // A position near Rome (41.90, 12.49) orders the list by distance, Rome stores first, then
        // Milan. The assertion follows with no looper pump, so the reordering must happen during
        // post.
        post(main, 41.90, 12.49);
        // The store without coordinates comes last.
        assertEquals(Arrays.asList("Pick&Pay Roma Termini", "Locker Roma Eur", "Locker Milano Navigli",
                "Pick&Pay Milano Centrale", "Pick&Pay Torino (coordinate in arrivo)"), names(maps));
    }

    @Test
    public void checkoutChoiceReachesRedirectAfterPick() throws Exception {
        Activity main = AppHost.launch();
        WebView webView = main.findViewById(R.id.webview);
        // The link carries a basket id and isOnlyPick=true. link returns the Intent the WebView
        // client started for a result.
        Intent mapsIntent = link(main, "?BasketId=B-1001&isOnlyPick=true");
        Activity maps = start(mapsIntent);
        until(() -> list(maps).getChildCount() > 0);
        // isOnlyPick leaves the lockers out.
        assertEquals(Arrays.asList("Pick&Pay Milano Centrale", "Pick&Pay Roma Termini",
                "Pick&Pay Torino (coordinate in arrivo)"), names(maps));
        // The first row is Pick&Pay Milano Centrale, so the details screen is for store MI001.
        Intent detailsIntent = tapFirstStore(maps);
        Activity details = start(detailsIntent);
        // The details button sets that screen's result, which is then handed on by hand one hop at
        // a time: details to maps, then maps to main.
        details.findViewById(R.id.store_details_button).performClick();
        // Activities built separately by Robolectric do not pass results to each other, so
        // receiveResult delivers them here.
        shadowOf(maps).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        shadowOf(main).receiveResult(mapsIntent, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());
        // The failure message is the loaded URL. Only the prefix is checked: basket id, store
        // code, name, street and city, in that order.
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().startsWith(
                "javascript:RedirectAfterPick('B-1001','MI001','Pick&Pay Milano Centrale','Via Vittor Pisani','Milano'"));
    }

    @Test
    public void detailsShowProductDeliveryDate() throws Exception {
        Activity details = openCheckoutDetails();
        TextView text = details.findViewById(R.id.store_details_product_date_text);
        // The delivery date text is filled in after a background answer, so the test waits until
        // it is non-empty.
        until(() -> text.getText().length() > 0);
        // The stand-in's product 100004 is ready one working day from today at a Pick&Pay store.
        LocalDate date = LocalDate.now().plusDays(1);
        // Only Saturday and Sunday are skipped, not holidays. Run on a Friday: plusDays(1) gives
        // Saturday, and the loop moves on to Sunday, then Monday. Run on a Thursday: Friday is
        // kept as it is.
        while (date.getDayOfWeek() == DayOfWeek.SATURDAY || date.getDayOfWeek() == DayOfWeek.SUNDAY) {
            date = date.plusDays(1);
        }
        // The same format string builds the expected text, so in effect only the date is compared,
        // as two-digit day, two-digit month and four-digit year.
        assertEquals(details.getString(R.string.store_details_delivery_date_format,
                date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))),
                text.getText().toString());
    }

    @Test
    public void routeShowsDistanceAndReturnsPick() throws Exception {
        Activity details = openCheckoutDetails();
        // The calculate button starts the route screen for a result; the next line takes its
        // Intent.
        details.findViewById(R.id.store_details_calculate).performClick();
        Activity route = start(shadowOf(details).getNextStartedActivityForResult().intent);
        // A position in Milan (45.4520, 9.1760) is posted, so the route is measured from there to
        // MI001.
        post(route, 45.4520, 9.1760);
        TextView distance = route.findViewById(R.id.route_distance);
        // The distance text ends in "km" only once the route answer is shown.
        until(() -> distance.getText().toString().endsWith("km"));
        // The distance uses a decimal comma ("4,3 km"), and the duration is whole minutes.
        assertEquals("4,3 km", distance.getText().toString());
        assertEquals("6 min", ((TextView) route.findViewById(R.id.route_duration)).getText().toString());
        // The route button finishes with RESULT_OK and puts the store as a Parcelable under
        // "store:WebViewActivity". The next lines read its code back.
        route.findViewById(R.id.route_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(route).getResultCode());
        assertEquals("MI001", shadowOf(route).getResultIntent().<DetailedStoreModel>getParcelableExtra(
                "store:WebViewActivity").getCodiceEsterno());
    }

    @Test
    public void storeRulesMended() {
        Schedule schedule = new Schedule();
        // Only the closing times Mc and Pc are set. The hour strings then show nothing before the
        // dash, as "-13:00" and "-19:30".
        schedule.setMc("13:00");
        schedule.setPc("19:30");
        assertEquals("-13:00", schedule.getMorningHours());
        assertEquals("-19:30", schedule.getEveningHours());

        // The JSON uses single quotes, which the application's Gson instance parses. The store has
        // a city but no coordinates, one Tuesday slot (Ma to Mc), and a ComunicazioniCliente
        // attribute.
        DetailedStoreModel store = App.getGsonInstance().fromJson(
                "{'codiceEsterno':'TO001','indirizzi':[{'citta':'Torino'}],'Schedule':[{'Day1':'Martedi','Ma':'09:30',"
                        + "'Mc':'12:30'}],'attributi':[{'chiave':'ComunicazioniCliente','valore':'Nuova apertura.'}]}",
                DetailedStoreModel.class);
        Parcel parcel = Parcel.obtain();
        store.writeToParcel(parcel, 0);
        // The Parcel must be rewound to position 0 after writing; otherwise createFromParcel would
        // start reading at the end of the data.
        parcel.setDataPosition(0);
        DetailedStoreModel read = DetailedStoreModel.CREATOR.createFromParcel(parcel);
        // The parceled copy keeps a null location for a store without coordinates and takes the
        // city from its first address. The schedule shows Martedi as "MAR: 09:30-12:30", and the
        // message comes from the ComunicazioniCliente attribute.
        assertNull(read.getLocation());
        assertEquals("Torino", read.getCity());
        assertEquals("MAR: 09:30-12:30", read.getFullSchedule());
        assertEquals("Nuova apertura.", read.getMessage());
    }

    // The details of the first listed store in checkout mode for the stand-in's product 100004
    private static Activity openCheckoutDetails() throws Exception {
        Activity main = AppHost.launch();
        // The link carries only a product code, with no basket id or isOnlyPick.
        Activity maps = start(link(main, "?skuProdotto=100004"));
        until(() -> list(maps).getChildCount() > 0);
        return start(tapFirstStore(maps));
    }

    // The page's pick&pay map link, with the app's own scheme
    private static Intent link(Activity main, String query) {
        WebView webView = main.findViewById(R.id.webview);
        String pkg = main.getPackageName();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                pkg.substring(pkg.lastIndexOf('.') + 1) + "://pickandpaymap" + query);
        // If the client started nothing for a result, getNextStartedActivityForResult returns null
        // and reading .intent throws.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    // Lets background work's callbacks run until done, for up to a few seconds
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 50 rounds of 100 ms, about five seconds. On timeout it returns quietly and
        // leaves the failure to the next assertion.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            AppHost.runMainLooper(100);
        }
    }

    private static void post(Activity activity, double lat, double lon) {
        // The provider name is free text. Only latitude and longitude are set on the Location
        // before it goes on the bus.
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        ((App) activity.getApplication()).getBus().post(location);
    }

    private static Activity start(Intent intent) throws Exception {
        // The class comes from the Intent's component name, and setup runs create, start and
        // resume. An Intent without a component throws a NullPointerException here.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    private static RecyclerView list(Activity maps) {
        ViewPager pager = maps.findViewById(R.id.pick_and_pay_pager);
        RecyclerView list = null;
        // The loop has no break, so the last RecyclerView child of the pager wins. If there is
        // none, list stays null and measure throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof RecyclerView) list = (RecyclerView) pager.getChildAt(i);
        }
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> names(Activity maps) {
        RecyclerView list = list(maps);
        List<String> names = new ArrayList<>();
        // Only rows that fit the 1080x1920 layout exist as children, so a longer list would be
        // read only in part.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_store_name)).getText().toString());
        }
        return names;
    }

    private static Intent tapFirstStore(Activity maps) {
        // Clicks the first laid-out row, which is the first store in the current order, and
        // returns the Intent that click started for a result.
        list(maps).getChildAt(0).performClick();
        return shadowOf(maps).getNextStartedActivityForResult().intent;
    }
}
