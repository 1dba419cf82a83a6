/*
 * Checks the main screen's side drawer, logout and floating action menu against the menu, fab and
 * settings data the app downloads. The helpers make RecyclerView rows readable without drawn
 * frames: drawerList measures and lays out the list at 1080×1920 on each call, drawer reads each
 * row's text view, and click finds a row by title, clicks it and runs the looper. Drawer slides
 * and page loads are advanced by running the main looper too. Opened screens are read in order
 * from the shadow's started-activity queue.
 */
package it.elsavio.ecommerce.eprice.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apphost.AppHost;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.ScanActivity;
import it.elsavio.ecommerce.eprice.SettingsActivity;
import it.elsavio.ecommerce.eprice.login.LoginActivity;
import it.elsavio.ecommerce.eprice.login.RegistrationActivity;
import it.elsavio.ecommerce.eprice.maps.pickandpay.PickAndPayActivity;
import it.elsavio.ecommerce.eprice.preferences.PreferencesActivity;
import it.elsavio.ecommerce.eprice.utils.saves.LoginPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer, logout and the floating action menu, with the stand-in's menu.json, fab.json and settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenuTest {

    /**
     * The root titles in drawer order; when logged in the drawer adds Esci right after them, at
     * index ROOTS.size().
     */
    private static final List<String> ROOTS = Arrays.asList("Offerte del giorno", "Categorie", "I tuoi interessi",
            "Pick & Pay", "Scansiona un codice", "Impostazioni", "Guida");

    @Test
    public void drawerShowsSyncedRootsAndSubMenus() throws Exception {
        Activity a = AppHost.launch();
        assertEquals(ROOTS, drawer(a));

        // Opening a category swaps the list for its children and shows the return row in place of
        // the top area.
        click(a, "Categorie");
        assertEquals(Arrays.asList("Informatica", "Elettrodomestici"), drawer(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawer_return).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.drawer_top).getVisibility());
        click(a, "Informatica");
        assertEquals(Arrays.asList("Notebook", "Tablet"), drawer(a));

        // Each return goes up one level, from Informatica's children to the categories and then to
        // the roots.
        clickView(a, R.id.drawer_return);
        assertEquals(Arrays.asList("Informatica", "Elettrodomestici"), drawer(a));
        clickView(a, R.id.drawer_return);
        assertEquals(ROOTS, drawer(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawer_top).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.drawer_return).getVisibility());
    }

    @Test
    public void drawerLeavesOpenPagesAndScreens() throws Exception {
        Activity a = AppHost.launch();
        String home = ReflectionHelpers.getField(a, "mUrlHome");
        click(a, "Guida");
        // Guida opens a fixed static page that is not under home.
        assertEquals("https://static.shop.example/layout/resources/app/guida.html", loaded(a));
        click(a, "Categorie");
        click(a, "Informatica");
        click(a, "Notebook");
        // A leaf item loads a search under home; startsWith allows trailing parameters.
        assertTrue(loaded(a).startsWith(home + "s/?qs=notebook"));
        openDrawer(a); // shows the root items again

        while (shadowOf(a).getNextStartedActivity() != null) ;
        // The drain above empties the intents left by earlier clicks, so each started activity
        // read next belongs to its own item.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Object[][] screens = {{"I tuoi interessi", PreferencesActivity.class}, {"Pick & Pay", PickAndPayActivity.class},
                {"Impostazioni", SettingsActivity.class}, {"Scansiona un codice", ScanActivity.class}};
        for (Object[] screen : screens) {
            click(a, (String) screen[0]);
            // Each item must start exactly its screen.
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        clickView(a, R.id.drawer_login);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        clickView(a, R.id.drawer_registration);
        assertEquals(RegistrationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutThroughLogoutCallBack() throws Exception {
        Activity a = AppHost.launch();
        String home = ReflectionHelpers.getField(a, "mUrlHome");
        LoginPreference login = new LoginPreference(a);
        // The logged-in flag and the welcome cookie carry the state and the name the drawer's
        // greeting shows.
        login.setUserIsLogged(true);
        CookieManager.getInstance().setCookie(home, "welcome=name=Mario&id=1");
        WebView webView = a.findViewById(R.id.webview);
        // A link to offerte.aspx goes through the client before the drawer opens, and the greeting
        // is expected to reflect the cookie after it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, home + "offerte.aspx");
        openDrawer(a);
        TextView label = a.findViewById(R.id.drawer_label);
        assertEquals(a.getString(R.string.drawer_hello_format, "Mario"), label.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.drawer_login).getVisibility());
        assertEquals("Esci", drawer(a).get(ROOTS.size()));

        click(a, "Esci");
        // Cancelling the logout dialog changes nothing: the user stays logged in and Esci stays
        // listed.
        logoutDialog(a).getDialog().findViewById(R.id.cancel).performClick();
        AppHost.runMainLooper(300);
        assertTrue(login.isUserLogged());
        assertTrue(drawer(a).contains("Esci"));

        click(a, "Esci");
        logoutDialog(a).getDialog().findViewById(R.id.button).performClick();
        // Confirming runs the logout call, so the looper runs longer; the flag, the user name and
        // the cookie must then be cleared and logout.aspx loaded.
        AppHost.runMainLooper(1500);
        assertFalse(login.isUserLogged());
        assertEquals("", login.getUserName());
        assertNull(CookieManager.getInstance().getCookie(home));
        assertEquals(ROOTS, drawer(a));
        assertEquals(a.getString(R.string.drawer_separator), label.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawer_login).getVisibility());
        assertTrue(loaded(a).startsWith(home + "logout.aspx"));
    }

    @Test
    public void floatingMenuEntriesComeFromFabConfig() throws Exception {
        AppHost.launch(); // fills the FabItem box; the screen built after it shows the menu
        Activity a = AppHost.launch();
        String home = ReflectionHelpers.getField(a, "mUrlHome");
        // When logged out there are two entries, in the order the fab config gives.
        assertEquals(Arrays.asList("Scansiona", "Offerte"), labels(fab(a)));

        fabButton(a, "Offerte").performClick();
        AppHost.runMainLooper(300);
        assertTrue(loaded(a).startsWith(home + "offerte.aspx"));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // The drain just above makes the scan click's intent the next one read.
        fabButton(a, "Scansiona").performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        new LoginPreference(a).setUserName("Mario");
        assertEquals(Arrays.asList("Scansiona", "I miei ordini", "Offerte"), labels(fab(AppHost.launch())));
    }

    private static FloatingActionMenu fab(Activity a) {
        FloatingActionMenu fam = a.findViewById(R.id.fam);
        // Visibility is asserted on each lookup, so each use of the menu also checks that it is
        // shown.
        assertEquals(View.VISIBLE, fam.getVisibility());
        return fam;
    }

    private static List<String> labels(FloatingActionMenu fam) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < fam.getChildCount(); i++) {
            View child = fam.getChildAt(i);
            // fabButton maps a label's index straight to a child index, so it relies on the
            // labelled buttons being the first children.
            if (child instanceof FloatingActionButton && ((FloatingActionButton) child).getLabelText() != null) {
                labels.add(((FloatingActionButton) child).getLabelText().trim());
            }
        }
        return labels;
    }

    private static View fabButton(Activity a, String label) {
        FloatingActionMenu fam = fab(a);
        // indexOf gives -1 for an unknown label, and getChildAt(-1) returns null.
        return fam.getChildAt(labels(fam).indexOf(label));
    }

    private static DialogFragment logoutDialog(Activity a) {
        // The logout dialog is found by its fragment tag, "logout".
        return (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("logout");
    }

    private static String loaded(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static RecyclerView drawerList(Activity a) {
        RecyclerView list = a.findViewById(R.id.drawer_list);
        // measure(0, 0) passes UNSPECIFIED specs, and the fixed layout then makes the RecyclerView
        // bind its rows; only rows that fit the 1080×1920 area become children.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> drawer(Activity a) {
        RecyclerView list = drawerList(a);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's title is read from its text view.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return titles;
    }

    private static void click(Activity a, String title) throws Exception {
        // The title's position among the laid-out children is the child that is clicked, so
        // drawerList lays the list out again before the click.
        int index = drawer(a).indexOf(title);
        assertTrue(title + " not in the drawer", index >= 0);
        drawerList(a).getChildAt(index).performClick();
        AppHost.runMainLooper(500);
    }

    /** The menu button opens the drawer; its slide runs on frames, which the host draws only when asked. */
    private static void openDrawer(Activity a) throws Exception {
        a.findViewById(R.id.bar_button_menu).performClick();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // At most 40 rounds; each computeScroll advances the drawer's slide by one step, and the
        // loop stops once the drawer reports open.
        for (int i = 0; i < 40 && !drawer.isDrawerOpen(Gravity.START); i++) {
            AppHost.runMainLooper(50);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    private static void clickView(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        AppHost.runMainLooper(500);
    }
}
