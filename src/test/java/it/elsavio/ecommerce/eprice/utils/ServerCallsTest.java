/*
 * Exercises the app's calls to the shop server brought up by ShopServer.ensureStarted, and the
 * same calls with HTTPS routed to a closed port. Before each test the SettingsManager statics are
 * cleared, so settings can come only from a download or from the manager's cache. Callbacks store
 * their result in AtomicReferences, and await runs the main looper until a value lands or it gives
 * up. withServerOutOfReach sets the JVM's HTTPS proxy properties around one step and removes them
 * afterwards, so connections that honour those properties fail only inside that step.
 */
package it.elsavio.ecommerce.eprice.utils;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import apphost.AppHost;
import it.elsavio.ecommerce.eprice.model.MenuResponse;
import it.elsavio.ecommerce.eprice.model.login.LoginRequest;
import it.elsavio.ecommerce.eprice.utils.api.ApiCallBack;
import it.elsavio.ecommerce.eprice.utils.api.ApiDispatcher;
import it.elsavio.ecommerce.eprice.utils.api.ApiException;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The app's calls to the shop's servers, answered by the stand-in (or failing with the server out of reach). */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShopServer.ensureStarted();
        // As at a fresh install: no settings downloaded in this process, none cached.
        ReflectionHelpers.setStaticField(SettingsManager.class, "instance", null);
        // With both fields null, the next getInstance builds a fresh manager and nothing counts as
        // already downloaded.
        ReflectionHelpers.setStaticField(SettingsManager.class, "response", null);
    }

    @Test
    public void settingsDownloadDeliversMenuResponse() throws Exception {
        MenuResponse menu = getSettings();
        assertNotNull(menu.getOk_url_voice());
        assertFalse(menu.getEprice_menu().isEmpty());
        // This is an identity check: getSettingsNow must hand out the downloaded object itself.
        assertSame(menu, SettingsManager.getSettingsNow());
    }

    @Test
    public void withServerOutOfReachSettingsRetryOrFallBackToCacheAndCallsFail() throws Exception {
        AtomicReference<MenuResponse> menu = new AtomicReference<>();
        AtomicReference<Object> login = new AtomicReference<>();
        AtomicReference<Boolean> interests = new AtomicReference<>();
        withServerOutOfReach(() -> {
            // All three calls are issued while the proxy points at the closed port.
            SettingsManager.getInstance(app).getSettings(app, menu::set);
            ApiDispatcher.login(new LoginRequest("mario.rossi@example.com", "Password1", "", 0L, false, false), callback(login));
            ApiDispatcher.isUserInterestsActive(interests::set);
            // The looper runs inside the wrapper so each failure is delivered before the proxy
            // properties are removed.
            AppHost.runMainLooper(1000);
        });
        // Login reports its failure through onError as an ApiException, while the interests check
        // reports FALSE instead of an error.
        assertNull("no cache yet: nothing delivered while down", menu.get());
        assertTrue(login.get() instanceof ApiException);
        assertEquals(Boolean.FALSE, interests.get());

        // await runs after the proxy is cleared, so the retry the settings manager scheduled can
        // succeed.
        MenuResponse downloaded = await(menu); // the retry, 2 s later, reaches the server
        assertNotNull(downloaded);

        ReflectionHelpers.setStaticField(SettingsManager.class, "response", null); // as after a restart
        AtomicReference<MenuResponse> cached = new AtomicReference<>();
        // await stays inside the wrapper because the cache must be used while the server is still
        // unreachable; the earlier download is what filled it.
        withServerOutOfReach(() -> {
            SettingsManager.getInstance(app).getSettings(app, cached::set);
            await(cached);
        });
        assertNotNull("the cached settings are delivered", cached.get());
        assertEquals(downloaded.getOk_url_voice(), cached.get().getOk_url_voice());
        assertNull("the fallback keeps nothing", ReflectionHelpers.getStaticField(SettingsManager.class, "response"));
    }

    /**
     * Lets the lambdas passed to withServerOutOfReach throw checked exceptions such as await's
     * InterruptedException.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** Sends this JVM's HTTPS connections to a closed local port, so every download fails as with the server down. */
    private static void withServerOutOfReach(Step step) throws Exception {
        // Port 0 makes the OS pick a free port, and closing the socket at once leaves that port
        // with no listener, so connections to it are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(free.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        try {
            step.run();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    private MenuResponse getSettings() throws Exception {
        AtomicReference<MenuResponse> menu = new AtomicReference<>();
        SettingsManager.getInstance(app).getSettings(app, menu::set);
        return await(menu);
    }

    /**
     * Success and failure share one reference, so the test tells them apart by the type of the
     * stored value.
     */
    private static <T> ApiCallBack<T> callback(AtomicReference<Object> result) {
        return new ApiCallBack<T>() {
            @Override
            public void onSuccess(T response) {
                result.set(response);
            }

            @Override
            public void onError(ApiException e) {
                result.set(e);
            }
        };
    }

    /**
     * Runs up to 80 rounds of runMainLooper(50) and stops at the first non-null value; it returns
     * null if nothing arrived, leaving the caller's assertion to fail.
     */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        for (int i = 0; i < 80 && result.get() == null; i++) {
            AppHost.runMainLooper(50);
        }
        return result.get();
    }
}
