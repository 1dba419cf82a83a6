/*
 * Tests the interests screen in three flows. In the first, the start check opens it and the
 * confirmed choices are saved; the main WebView then writes them into a cookie and reloads the
 * page. In the second, the screen is reopened from the drawer with saved interests and then
 * skipped. In the third, the five-choice limit refuses a sixth pick. Configs holds the saved set
 * and the show flag across screens. startedScreen finds the screen's Intent among the activities
 * started for a result, open builds the screen and pumps the looper, and tap lays the list out
 * before clicking one side of a row.
 */
package it.elsavio.ecommerce.eprice.preferences;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import apphost.AppHost;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.utils.saves.Configs;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void confirmedChoiceRunsCookieStatementInBasePageThenReloads() throws Exception {
        Activity main = AppHost.launch();
        // The start check opens the interests screen for a user who has not chosen yet.
        Intent started = startedScreen(main);
        PreferencesActivity screen = open(started);
        View next = screen.findViewById(R.id.next);
        // Next is dimmed to alpha 0.5 while nothing is chosen, and turns fully opaque after the
        // first pick.
        assertEquals(0.5f, next.getAlpha(), 0f);
        layout(screen.recyclerView);
        View row = screen.recyclerView.getChildAt(0);
        // Each row has a left and a right category; row 0's right one is Telefonia, with its image
        // shown.
        assertEquals("Telefonia", ((TextView) row.findViewById(R.id.textRight)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageRight).getVisibility());

        // Picking row 0 left and row 1 right gives the set informatica and elettrodomestici, which
        // is checked after next.
        tap(screen, 0, R.id.left);
        assertEquals(1f, next.getAlpha(), 0f);
        tap(screen, 1, R.id.right);
        next.performClick();
        // The looper is pumped so the saved choice is in Configs before it is read.
        AppHost.runMainLooper(200);
        assertEquals(new HashSet<>(Arrays.asList("informatica", "elettrodomestici")), Configs.getUserPreferences());
        // The screen finishes with RESULT_OK only after the confirmation dialog is closed.
        closeConfirmDialog(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        WebView webView = main.findViewById(R.id.webview);
        String home = ReflectionHelpers.getField(main, "mUrlHome");
        // Putting home + "offerte.aspx" in the history makes it the current page that the reload
        // later reopens.
        shadowOf(webView).pushEntryToHistory(home + "offerte.aspx");
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The interests are comma-joined into one document.cookie statement for domain
        // shop.example.
        assertEquals("document.cookie='interests=informatica,elettrodomestici';domain='shop.example';",
                shadowOf(webView).getLastEvaluatedJavascript());
        // The statement runs while the WebView is still on the home host.
        assertEquals(Uri.parse(home).getHost(), Uri.parse(webView.getUrl()).getHost());

        // The WebView reports back once the statement has run: then the page reloads.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        AppHost.runMainLooper(300);
        // The page reloads as the same URL with a query appended, so only the prefix up to "?" is
        // fixed.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(home + "offerte.aspx?"));
    }

    @Test
    public void skipFromDrawerKeepsSavedInterests() throws Exception {
        Set<String> saved = new HashSet<>(Arrays.asList("tv", "casa"));
        // Saved interests plus a false show flag stop the start check from opening the screen, as
        // the next assertion shows.
        Configs.setUserPreferences(saved);
        Configs.setShowPrerefences(false);
        Activity main = AppHost.launch();
        assertNull(startedScreen(main));

        RecyclerView drawer = main.findViewById(R.id.drawer_list);
        layout(drawer);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if ("I tuoi interessi".contentEquals(((TextView) drawer.getChildAt(i).findViewById(R.id.text)).getText()))
                drawer.getChildAt(i).performClick();
        }
        Intent started = startedScreen(main);
        PreferencesActivity screen = open(started);
        // The reopened screen preselects exactly the saved set.
        assertEquals(saved, screen.adapter.getCategoriesSelected());

        // Skip finishes with RESULT_CANCELED and changes neither the saved set nor the show flag.
        screen.findViewById(R.id.skip).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(saved, Configs.getUserPreferences());
        assertFalse(Configs.showPreferences());
        WebView webView = main.findViewById(R.id.webview);
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, shadowOf(screen).getResultIntent());
        // A cancelled result makes the main screen evaluate no JavaScript.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void sixthChoiceIsRefusedWithLimitToast() throws Exception {
        // This test does not launch the main screen, so it starts ShopServer itself before
        // building the interests screen.
        ShopServer.ensureStarted();
        PreferencesActivity screen = open(PreferencesActivity.newIntent());
        // Four left picks plus one right pick make five, the most the adapter takes.
        for (int row = 0; row < 4; row++)
            tap(screen, row, R.id.left);
        tap(screen, 0, R.id.right);
        assertEquals(5, screen.adapter.countSelectedElements());

        // The toast count is read first, so the check below is relative, whatever toasts came
        // before.
        int toasts = ShadowToast.shownToastCount();
        // The sixth pick is refused: the count stays 5, elettrodomestici is not added, and exactly
        // one toast with the limit text appears.
        tap(screen, 1, R.id.right);
        assertEquals(5, screen.adapter.countSelectedElements());
        assertFalse(screen.adapter.getCategoriesSelected().contains("elettrodomestici"));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.interests_max_element_inserted), ShadowToast.getTextOfLatestToast());
    }

    private static Intent startedScreen(Activity main) {
        ShadowActivity.IntentForResult started;
        // Each call takes one entry off the shadow's queue, so Intents before the match are
        // dropped. The result is null once the queue is empty.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            // Implicit Intents have no component, so that is checked before the class name is
            // compared.
            if (started.intent.getComponent() != null
                    && started.intent.getComponent().getClassName().equals(PreferencesActivity.class.getName()))
                return started.intent;
        }
        return null;
    }

    private static PreferencesActivity open(Intent intent) throws InterruptedException {
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        // The looper is pumped for 600 ms so the category list is loaded and bound before the
        // caller touches rows.
        AppHost.runMainLooper(600);
        return screen;
    }

    private static void tap(PreferencesActivity screen, int row, int side) {
        // The list is laid out again before each click, so the row views reflect the latest
        // adapter state.
        layout(screen.recyclerView);
        screen.recyclerView.getChildAt(row).findViewById(side).performClick();
    }

    private static void layout(RecyclerView list) {
        // An EXACTLY 1080x8000 size is tall enough for every category row to exist as a child, so
        // any row index can be tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
    }

    private static void closeConfirmDialog(PreferencesActivity screen) {
        // The confirmation is looked up as the DialogFragment tagged "dialog". If none is shown,
        // the cast value is null and the click throws.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.close).performClick();
    }
}
