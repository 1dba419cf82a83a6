/*
 * Robolectric tests of login and registration driven from the main WebViewActivity. launch wraps
 * the main WebView's provider in a proxy that records every postUrl as a "url body" string. next
 * and giveBack then walk the chain of screens: next builds the activity that an earlier click
 * started for result, and giveBack hands its finished result back, so the test reproduces the
 * whole round trip. Each test ends by checking what the main screen posted or loaded, or which
 * dialog the current screen shows. sendWhileServerAnswers briefly swaps App's static OkHttp client
 * for one that answers every call with a fixed status and body.
 */
package it.elsavio.ecommerce.eprice.login;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.Parcelable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidkeystore.stub.AndroidKeyStoreProvider;
import apphost.AppHost;
import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.utils.dialogs.FingerPrintDialog;
import it.elsavio.ecommerce.eprice.webview.WebViewActivity;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Login and registration, each job started from the main screen and ended in its WebView post or dialog. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * Set by launch, so every test has to call launch first.
     */
    private WebViewActivity main;
    /**
     * Home URL without its query; expected post and load URLs are built by appending page names to
     * it.
     */
    private String base;
    /**
     * Holds each recorded postUrl in order, as the URL, one space, then the body decoded as ASCII.
     */
    private final List<String> posts = new ArrayList<>();
    /**
     * Maps each screen built by next to the Intent that started it, which giveBack needs in order
     * to answer the right request.
     */
    private final Map<Activity, Intent> started = new HashMap<>();

    /** Starts the main screen and records what its WebView posts (the host's WebView keeps no posts). */
    private void launch() throws Exception {
        main = (WebViewActivity) AppHost.launch();
        base = ReflectionHelpers.<String>getField(main, "mUrlHome").replaceFirst("\\?.*", "");
        WebView webView = main.findViewById(R.id.webview);
        // The original provider stays the target of every forwarded call, so the WebView keeps
        // working as before.
        Object provider = ReflectionHelpers.getField(webView, "mProvider");
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        // A dynamic proxy over the WebViewProvider interface catches postUrl and passes every
        // method on unchanged.
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getName().equals("postUrl")) posts.add(a[0] + " " + new String((byte[]) a[1], "ASCII"));
            return m.invoke(provider, a);
        }));
    }

    /** Starts the screen that `from` asked for with startActivityForResult. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next started-for-result intent from the queue of `from`, so calls have to
        // follow the order in which the app started screens.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        started.put(screen, intent);
        return screen;
    }

    /** Hands the finished screen's result to the screen that started it. */
    private void giveBack(Activity to, Activity from) {
        assertTrue(from.isFinishing());
        // receiveResult finds the request by the original intent, which is why next records it;
        // the result code and data are whatever the finished screen set.
        shadowOf(to).receiveResult(started.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private LoginActivity openLogin() {
        main.findViewById(R.id.bar_button_login).performClick();
        return next(main, LoginActivity.class);
    }

    /**
     * login_user is also the first field of the registration screen, where the tests put a name in
     * it.
     */
    private static void fill(Activity activity, String user, int id, String text) {
        ((EditText) activity.findViewById(R.id.login_user)).setText(user);
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void send(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        // Lets the main looper run after the click so that the API call's callback has arrived
        // before any assertion.
        AppHost.runMainLooper(1000);
    }

    /** Clicks while every API call gets this status and body, as from a failing server. */
    private static void sendWhileServerAnswers(Activity activity, int id, int code, String body) throws InterruptedException {
        OkHttpClient client = App.getOkHttpClient();
        // The interceptor never calls proceed, so no request leaves the client; each call gets the
        // given status, the message "Error" and a body without a media type.
        ReflectionHelpers.setStaticField(App.class, "okHttpClient", client.newBuilder().addInterceptor(chain -> new Response.Builder().request(chain.request())
                .protocol(Protocol.HTTP_1_1).code(code).message("Error").body(ResponseBody.create(null, body)).build()).build());
        try {
            send(activity, id);
        } finally {
            // Restored in finally so that a failing click does not leave later calls on the fake
            // client.
            ReflectionHelpers.setStaticField(App.class, "okHttpClient", client);
        }
    }

    private static DialogFragment dialog(FragmentActivity activity) {
        // Idling first commits pending fragment transactions; the lookup returns null when no
        // dialog tagged "dialog" is shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static void assertDialog(FragmentActivity activity, int message) {
        // Compares the text of the dialog's message view with the given string resource.
        assertEquals(activity.getString(message), ((TextView) dialog(activity).getDialog().findViewById(R.id.message)).getText().toString());
    }

    private String loaded() {
        // Last URL given to loadUrl, which is separate from the posts the proxy records.
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void emailLoginPostsValidate() throws Exception {
        launch();
        LoginActivity login = openLogin();
        // Empty fields are rejected on the screen with a dialog, before any request is made.
        login.findViewById(R.id.login_action).performClick();
        assertDialog(login, R.string.dialog_error_login_empty_message);

        fill(login, "mario.rossi@example.com", R.id.login_password, "Password1");
        send(login, R.id.login_action);
        giveBack(main, login);
        // Exactly one post: the '@' of the address is encoded as %40 and the body ends with the
        // pagred redirect.
        assertEquals(Arrays.asList(base + "validate.aspx ricordami=ricordami&user=mario.rossi%40example.com&pwd=Password1&pagred=/index.aspx"), posts);
    }

    @Test
    public void loginFailuresShowTheirMessage() throws Exception {
        launch();
        LoginActivity login = openLogin();
        fill(login, "nessuno@example.com", R.id.login_password, "Password1");
        send(login, R.id.login_action);
        // An address unknown to the server gives the no-user message.
        assertDialog(login, R.string.no_user_message);

        // A known address with a wrong password gives a different message.
        fill(login, "mario.rossi@example.com", R.id.login_password, "sbagliata");
        send(login, R.id.login_action);
        assertDialog(login, R.string.error_login_wrong_user_psw);

        sendWhileServerAnswers(login, R.id.login_action, 500, "");
        assertDialog(login, R.string.login_error_500);
        sendWhileServerAnswers(login, R.id.login_action, 200, "<html>");
        // A 200 status with an HTML body fails JSON parsing, and the dialog shows the parser's
        // message, which names the expected BEGIN_OBJECT.
        assertTrue(((TextView) dialog(login).getDialog().findViewById(R.id.message)).getText().toString().contains("BEGIN_OBJECT"));
        // None of these failures closes the login screen.
        assertFalse(login.isFinishing());
    }

    @Test
    public void freeAddressPostsRegistrazione() throws Exception {
        launch();
        main.findViewById(R.id.drawer_registration).performClick();
        RegistrationActivity registration = next(main, RegistrationActivity.class);
        registration.findViewById(R.id.registration_button).performClick();
        // The registration screen opens login with a plain start, not for result, so it is read
        // from a different queue.
        assertEquals(LoginActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());

        registration.findViewById(R.id.registration_action).performClick();
        assertDialog(registration, R.string.dialog_error_registration_empty);
        // An address whose domain has no dot is rejected with the same message as empty fields.
        fill(registration, "Anna", R.id.registration_email, "anna.verdi@example");
        registration.findViewById(R.id.registration_action).performClick();
        assertDialog(registration, R.string.dialog_error_registration_empty);

        fill(registration, "Anna", R.id.registration_email, "anna.verdi+shop@example.store");
        // When the availability check fails, an AlertDialog shows the default availability error
        // instead of the "dialog" fragment.
        sendWhileServerAnswers(registration, R.id.registration_action, 500, "");
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.dialog_error_email_availability_deferror), alert.getText().toString());
        // The same click with the real client now passes the check and finishes registration.
        send(registration, R.id.registration_action);
        giveBack(main, registration);
        // Only the start of the body is checked; '+' is encoded as %2B and '@' as %40.
        assertTrue(posts.toString(), posts.get(0).startsWith(base + "Registrazione.aspx reg_email=anna.verdi%2Bshop%40example.store&reg_nome=Anna&"));
    }

    @Test
    public void takenAddressOffersPasswordRecovery() throws Exception {
        launch();
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_bottom_button).performClick();
        // Registration is opened here from the login screen, so its result has to pass through
        // login before it reaches main.
        RegistrationActivity registration = next(login, RegistrationActivity.class);

        fill(registration, "Giulia", R.id.registration_email, "giulia.bianchi@example.com");
        send(registration, R.id.registration_action);
        assertDialog(registration, R.string.dialog_error_email_availability_not_available);
        // The button of the taken-address dialog finishes registration with a result that leads to
        // password recovery.
        dialog(registration).getDialog().findViewById(R.id.button).performClick();
        giveBack(login, registration);
        giveBack(main, login);
        // Recovery is loaded with loadUrl, so nothing is posted.
        assertEquals(base + "AskPassword.aspx", loaded());
        assertTrue(posts.isEmpty());
    }

    @Test
    public void fingerprintLogsInWithSavedCredentials() throws Exception {
        // Installs an Android keystore provider before the app starts, so the credentials can be
        // kept under a keystore key.
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        // Sets up a device with the fingerprint permission, sensor hardware, one enrolled finger
        // and a secure lock screen.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        launch();

        // A login on a fingerprint device offers to keep the credentials for the sensor.
        LoginActivity login = openLogin();
        fill(login, "giulia.bianchi@example.com", R.id.login_password, "Segreta!23");
        send(login, R.id.login_action);
        // On such a device a successful login offers to save the credentials, and the dialog
        // button accepts.
        assertDialog(login, R.string.dialog_login_fingerprint_message);
        dialog(login).getDialog().findViewById(R.id.button).performClick();
        giveBack(main, login);

        login = openLogin();
        // The next opening of login goes straight to the fingerprint prompt.
        assertTrue(dialog(login) instanceof FingerPrintDialog && dialog(login).getDialog().isShowing());
        sensor.authenticationSucceeds();
        // A longer looper run than send uses, leaving room for the sensor callback and the login
        // call that follows.
        AppHost.runMainLooper(1500);
        assertNull(dialog(login));
        giveBack(main, login);
        // The fingerprint login posts exactly what the password login posted; '!' is encoded as
        // %21.
        assertEquals(posts.get(0), posts.get(1));
        assertTrue(posts.get(1), posts.get(1).contains("user=giulia.bianchi%40example.com&pwd=Segreta%2123&"));
    }

    /** The host hands back what Google's SignInHubActivity and Facebook's FacebookActivity return. */
    @Test
    public void socialResultsArePostedWithTheirToken() throws Exception {
        launch();
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_google).performClick();
        Intent google = shadowOf(login).getNextStartedActivityForResult().intent;
        // Resolving the sign-in intent shows that the manifest declares its activity.
        assertTrue(main.getPackageManager().resolveActivity(google, 0) != null); // declared
        // The account is built from JSON whose tokenId is the value expected later in the post.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(
                "{\"tokenId\":\"google-id-token\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"7\",\"grantedScopes\":[]}");
        // The extras use the keys that Google sign-in reads back from its activity result.
        shadowOf(login).receiveResult(google, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        giveBack(main, login);

        main.findViewById(R.id.drawer_registration).performClick();
        RegistrationActivity registration = next(main, RegistrationActivity.class);
        registration.findViewById(R.id.login_facebook).performClick();
        Intent facebook = shadowOf(registration).getNextStartedActivityForResult().intent;
        // The pending login request is taken from the Facebook intent so that the token result can
        // be built for that same request.
        Parcelable fbRequest = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // An expiry of Long.MAX_VALUE keeps the token valid for the whole test.
        AccessToken token = new AccessToken("fb-token", "app", "8", Arrays.asList("public_profile", "email"), null, null,
                AccessTokenSource.WEB_VIEW, new Date(Long.MAX_VALUE), new Date(), null);
        Parcelable result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.login.LoginClient$Result"), "createTokenResult",
                ClassParameter.from(fbRequest.getClass(), fbRequest), ClassParameter.from(AccessToken.class, token));
        shadowOf(registration).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
        giveBack(main, registration);

        // The Google token is posted to validate.aspx in place of a user and password.
        assertEquals(base + "validate.aspx ricordami=ricordami&googleToken=google-id-token&pagred=/index.aspx", posts.get(0));
        // Only the start of the Facebook post is checked, up to its pagRed= parameter.
        assertTrue(posts.get(1), posts.get(1).startsWith(base + "validate.aspx ricordami=ricordami&fbToken=fb-token&pagRed="));
    }

    @Test
    public void passwordToggleForgotPasswordAndClose() throws Exception {
        launch();
        LoginActivity login = openLogin();
        EditText password = login.findViewById(R.id.login_password);
        login.findViewById(R.id.login_show_password).performClick();
        // The first click shows the password as plain text: no transformation, and the
        // visible-password input type.
        assertNull(password.getTransformationMethod());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        login.findViewById(R.id.login_show_password).performClick();
        // The second click restores masking and the password input type.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        login.findViewById(R.id.login_close).performClick();
        giveBack(main, login);
        // Closing the screen returns RESULT_CANCELED, and main posts nothing for it.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());

        main.findViewById(R.id.drawer_login).performClick();
        // Lets the looper run before next reads the queue, since next sees only screens that have
        // already been started.
        AppHost.runMainLooper(500);
        login = next(main, LoginActivity.class);
        login.findViewById(R.id.login_password_restore).performClick();
        giveBack(main, login);
        // Forgotten password leads main to load AskPassword.aspx without posting anything.
        assertEquals(base + "AskPassword.aspx", loaded());
        assertTrue(posts.isEmpty());
    }
}
