/*
 * Runs the login screen: an email and password form, Google and Facebook sign-in, and fingerprint
 * login that replays saved credentials. Every successful path ends the same way. It calls
 * setResult(RESULT_OK) with either usr/pwd or social/socialToken, copies url2Load and request_url
 * back unchanged, and finishes. On API 23 and up, onResume checks the fingerprint prerequisites,
 * creates a signing key in the Android keystore that needs user authentication, and starts a
 * fingerprint authentication. A success then runs through onFingerprintSuccess into login() or the
 * social result methods. The onLoginPressed flag is shared by the form and the fingerprint path so
 * only one login request runs at a time.
 */
package it.elsavio.ecommerce.eprice.login;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.BaseActivity;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.SyncService;
import it.elsavio.ecommerce.eprice.model.login.GenericLoginRequest;
import it.elsavio.ecommerce.eprice.model.login.LoginRequest;
import it.elsavio.ecommerce.eprice.model.login.LoginResponse;
import it.elsavio.ecommerce.eprice.utils.CallBack;
import it.elsavio.ecommerce.eprice.utils.KeyStoreUtils;
import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.utils.api.ApiCallBack;
import it.elsavio.ecommerce.eprice.utils.api.ApiDispatcher;
import it.elsavio.ecommerce.eprice.utils.api.ApiException;
import it.elsavio.ecommerce.eprice.utils.dialogs.ConfirmDialog;
import it.elsavio.ecommerce.eprice.utils.dialogs.FingerPrintDialog;
import it.elsavio.ecommerce.eprice.utils.saves.LoginPreference;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

public final class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";
    /**
     * Request code for the Google sign-in activity; onActivityResult uses it to tell that result
     * apart from the registration result.
     */
    private static final int RC_GOOGLE_LOGIN = 16354;
    /**
     * Request code for RegistrationActivity; its result is checked for the back_home extra in
     * onActivityResult.
     */
    private static final int REG_CODE = 17350;
    /**
     * Keystore alias of the fingerprint signing key; generateKeyPair creates the key only when
     * this alias is absent, so later resumes reuse it.
     */
    private static final String KEY_NAME = "eprice_auth";

    FrameLayout root;
    private View close;
    private View facebookButton;
    private View googleButton;
    private EditText user;
    private EditText password;
    private View showPassword;
    private TextView action;
    private View restore;
    private View button;
    private View progressBar;
    private View error_field_email;
    private View error_field_password;
    private View login_user_container;
    private View login_password_container;
    /**
     * Second registration button, shown in place of the bottom button only while the soft keyboard
     * is open (see onSoftKeyboard).
     */
    View login_bottom_button2;

    private LoginPreference prefs;
    private GoogleSignInClient googleSignInClient;
    private CallbackManager mCallbackManager;
    /**
     * Passed in by the caller and copied unchanged into every result intent so the caller can
     * continue where it left off.
     */
    String url2Load = null;
    String requestUrl;

    /**
     * When true, both registration buttons are hidden and onSoftKeyboard stops swapping them, so
     * registration cannot be reached from this screen.
     */
    boolean noReg = false;
    /**
     * Reset to false on each resume and set to true once the keyboard listener fires for the first
     * time.
     */
    boolean isInitialized = false;
    /**
     * Handle for the keyboard listener registered in onResume; onPause unregisters it so the
     * listener is active only while the activity is resumed.
     */
    Unregistrar unregistrar;

    public static Intent getLaunchIntent(Context context, String url2Load, String requestUrl) {
        // Delegates with noReg false, so both registration buttons stay available.
        return getLaunchIntent(context, url2Load, requestUrl, false);
    }

    public static Intent getLaunchIntent(Context context, String url2Load, String requestUrl, boolean noReg) {
        // Extras are read back in onCreate under the same keys: url2Load, request_url and no_reg.
        return new Intent(context, LoginActivity.class).putExtra("url2Load", url2Load).putExtra("request_url", requestUrl).putExtra("no_reg", noReg)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_login);

        // findViews must run first because setupViews attaches listeners to the fields it fills.
        findViews();
        setupViews();

        // Intent extras take priority; the restored state bundle is used only when the matching
        // extra is missing or empty.
        url2Load = null;
        noReg = false;

        if (getIntent().hasExtra("url2Load")) {
            url2Load = getIntent().getStringExtra("url2Load");
        }

        if (getIntent().hasExtra("request_url")) {
            requestUrl = getIntent().getStringExtra("request_url");
        }

        if (TextUtils.isEmpty(url2Load) && bundle != null && bundle.containsKey("url2Load")) {
            url2Load = bundle.getString("url2Load");
        }

        if (TextUtils.isEmpty(requestUrl) && bundle != null && bundle.containsKey("request_url")) {
            requestUrl = bundle.getString("request_url");
        }

        if (getIntent().hasExtra("no_reg")) {
            noReg = getIntent().getBooleanExtra("no_reg", false);
        }

        // Undoes the GONE set in findViews; with noReg both registration buttons are then hidden
        // again.
        login_bottom_button2.setVisibility(View.VISIBLE);
        if (noReg) {
            login_bottom_button2.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        }

        // Must be assigned before any login() call, which reads the crypt id from prefs.
        prefs = new LoginPreference(this);

        initGoogleSignIn();
        // Creates mCallbackManager, which onActivityResult uses for every result, so this has to
        // run in onCreate.
        initFacebookSignIn();

        trackingLoginShow();
    }

    /**
     * Runs from the keyboard visibility listener. An open keyboard hides the bottom registration
     * button and shows the second one; a closed keyboard does the reverse. isFinishing is checked
     * again inside the posted block because the activity can start finishing before it runs.
     */
    public void onSoftKeyboard(boolean isOpen) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> {
            if (LoginActivity.this.isFinishing() || noReg) {
                return;
            }
            if (isOpen) {
                button.setVisibility(View.GONE);
                login_bottom_button2.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.VISIBLE);
                login_bottom_button2.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hides the soft input through the window token of the focused view; if no view has focus,
     * nothing happens.
     */
    public void hideKeyboard() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> {
            if (LoginActivity.this.isFinishing()) {
                return;
            }
            View currentFocus = LoginActivity.this.getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Signs out any cached Google account each time the screen starts, so an earlier Google
        // session does not carry over into this login.
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (lastSignedInAccount != null) {
            googleSignInClient.signOut();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every time the screen stops, whether or not login succeeded, SyncService is started with
        // ACTION_REGISTER_DEVICE through the application context.
        Intent intent = new Intent(App.getContext(), SyncService.class);
        intent.setAction("ACTION_REGISTER_DEVICE");
        App.getContext().startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // FingerprintManager needs API 23 (M). Fingerprint setup runs again on every resume
        // because onPause cancels the previous authentication.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initFingerprint();
        }
        // Cleared before registering, so it becomes true only after the first visibility event of
        // this resume.
        isInitialized = false;
        unregistrar = KeyboardVisibilityEvent.registerEventListener(
                this,
                isOpen -> {
                    isInitialized = true;
                    onSoftKeyboard(isOpen);
                }
        );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the fingerprint authentication that onResume started, so it does not keep running
        // while the screen is paused.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        // A failure to unregister is only logged, so onPause still completes.
        try {
            if (unregistrar != null) {
                unregistrar.unregister();
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook callback manager first, which passes Facebook login
        // results to the callback registered in initFacebookSignIn.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GOOGLE_LOGIN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            handleGoogleLoginResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
        // A registration result is passed to the caller only when it carries back_home set to
        // true; the containsKey check means the default of true is never used. The result code and
        // data are copied as they are, and the screen finishes.
        if (requestCode == REG_CODE && data != null && data.getExtras() != null && data.getExtras().containsKey("back_home") && data.getBooleanExtra("back_home", true)) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Looks up all views once; the second registration button starts GONE until onCreate or
     * onSoftKeyboard decides otherwise.
     */
    private void findViews() {
        root = findViewById(R.id.root);
        close = findViewById(R.id.login_close);
        facebookButton = findViewById(R.id.login_facebook);
        googleButton = findViewById(R.id.login_google);
        user = findViewById(R.id.login_user);
        password = findViewById(R.id.login_password);
        showPassword = findViewById(R.id.login_show_password);
        action = findViewById(R.id.login_action);
        restore = findViewById(R.id.login_password_restore);
        button = findViewById(R.id.login_bottom_button);

        progressBar = findViewById(R.id.progressBar);
        error_field_email = findViewById(R.id.error_field_email);
        error_field_password = findViewById(R.id.error_field_password);

        login_user_container = findViewById(R.id.login_user_container);
        login_password_container = findViewById(R.id.login_password_container);

        login_bottom_button2 = findViewById(R.id.login_bottom_button2);
        login_bottom_button2.setVisibility(View.GONE);
    }

    private void setupViews() {
        close.setOnClickListener(view -> {
            finish();
        });

        facebookButton.setOnClickListener(view -> loginWithFacebook());

        googleButton.setOnClickListener(view -> loginWithGoogle());

        // The activated state of showPassword records whether the password is visible. Each click
        // flips the input type and transformation method, then moves the cursor to the end,
        // because changing the input type resets the selection.
        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean visible = showPassword.isActivated();
                password.setInputType(visible ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                password.setTransformationMethod(visible ? new PasswordTransformationMethod() : null);
                showPassword.setActivated(!visible);
                password.setSelection(password.getText().length());
            }
        });

        // Each attempt first clears the error markers and field backgrounds. If either field is
        // empty it shows an error dialog with a no-op callback and sends no request; otherwise it
        // calls login with fromFingerPrint false, so the fingerprint enrolment prompt may follow.
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                error_field_email.setVisibility(View.GONE);
                error_field_password.setVisibility(View.GONE);

                LoginActivity.this.login_user_container.setBackground(getResources().getDrawable(R.drawable.bg_login_input));
                login_password_container.setBackground(getResources().getDrawable(R.drawable.bg_login_input));

                if (TextUtils.isEmpty(user.getText().toString()) || TextUtils.isEmpty(password.getText().toString())) {
                    // ERRORE DI LOGIN, DEVO AVVISARE
                    ConfirmDialog.newInstace(R.string.dialog_error_login_empty_title, R.string.dialog_error_login_empty_message, R.string.default_button_ok, new CallBack<Boolean>() {
                        @Override
                        public void onCallBack(Boolean bool) {
                        }
                    }).show(getSupportFragmentManager(), "dialog");
                } else {
                    //chiamare la login

                    login(user.getText().toString(), password.getText().toString(), false);
                }
            }
        });

        // Opens no recovery UI here: it returns RESULT_OK with reset_password true and finishes,
        // leaving the reset to the caller.
        restore.setOnClickListener(view -> showRecoveryDialog());

        // Opens registration for a result under REG_CODE, passing url2Load and requestUrl along,
        // with a slide-up transition.
        login_bottom_button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(RegistrationActivity.getLaunchIntent(LoginActivity.this, LoginActivity.this.url2Load, LoginActivity.this.requestUrl), REG_CODE);
                LoginActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
        });

        // Same behaviour as the second registration button: a registration result comes back
        // through onActivityResult under REG_CODE.
        button.setOnClickListener(view -> {
            startActivityForResult(RegistrationActivity.getLaunchIntent(LoginActivity.this, LoginActivity.this.url2Load, LoginActivity.this.requestUrl), REG_CODE);
            LoginActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        });
    }

    /**
     * Set when a login request is sent and cleared in both API callbacks. While it is true,
     * login() ignores new calls and onFingerprintSuccess does nothing, so the form and the sensor
     * cannot start two requests at once.
     */
    boolean onLoginPressed = false;

    /**
     * Drops the call silently if a request is already pending. Otherwise it builds the request
     * with the crypt id from prefs, a zero Long and two false flags, shows the progress bar, and
     * hands the result to onLoginResponse or onLoginError. Both callbacks hide the progress bar
     * and clear the flag before doing anything else.
     */
    private void login(String usr, String pwd, boolean fromFingerPrint) {
        if (!onLoginPressed) {
            onLoginPressed = true;
            final LoginRequest loginRequest = new LoginRequest(usr, pwd, prefs.getCryptId(), Long.valueOf(0),
                    false, false);
            progressBar(View.VISIBLE);
            ApiDispatcher.login(loginRequest, new ApiCallBack<LoginResponse>() {

                @Override
                public void onSuccess(LoginResponse response) {
                    progressBar(View.GONE);
                    onLoginPressed = false;
                    Log.d(TAG, "onLoginSuccess");
                    onLoginResponse(response, loginRequest, fromFingerPrint);
                }

                @Override
                public void onError(ApiException e) {
                    progressBar(View.GONE);
                    onLoginPressed = false;
                    Log.d(TAG, "onLoginError");
                    onLoginError(e);
                }
            });
        }
    }

    /**
     * Posts the visibility change through runOnUiThread so the API callbacks can call it; nothing
     * changes once the activity is finishing.
     */
    private void progressBar(final int visibility) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> {
            progressBar.setVisibility(visibility);
        });
    }

    /**
     * A response counts as a failure when it has a non-empty message or an empty user key. For
     * example, message "" with user key "k1" succeeds, while a message with any text fails even
     * when a key is present. On success it saves the credentials if autologin or fingerprint login
     * is on and marks the user as logged in. Then it either asks about fingerprint login or
     * returns the result at once.
     */
    private void onLoginResponse(LoginResponse loginResponse, LoginRequest req, boolean fromFingerPrint) {
        onLoginPressed = false;
        LoginPreference loginPref = new LoginPreference(getApplicationContext());
        Log.d(TAG, "Response: " + loginResponse.getMessage());

        // onLoginPressed is already cleared above, so returning here leaves the screen ready for a
        // new attempt.
        if (isFinishing())
            return;

        if (!TextUtils.isEmpty(loginResponse.getMessage()) || TextUtils.isEmpty(loginResponse.getUserKey())) {
            onLoginError(loginResponse);
        } else {
            // Saves the credentials only when a saved-login feature is enabled; otherwise nothing
            // is written before the fingerprint question.
            if (req != null && (loginPref.isAutologinOn() || loginPref.isLoginFingerprintEnabled())) {
                loginPref.saveLoginInfo(req.getEmail(), req.getPassword(), req.getCryptId());
            }
            new LoginPreference(getApplicationContext()).setUserIsLogged(true);

            // Asks only when the device passed the fingerprint checks in initFingerprint and this
            // login did not come from the fingerprint itself, so a fingerprint login never asks
            // again.
            if (fingerprintEnabled && !fromFingerPrint) {
                displayConfirmCancelDialog(R.string.dialog_login_fingerprint_title, R.string.dialog_login_fingerprint_message
                        , R.string.dialog_login_fingerprint_button_ok, R.string.dialog_login_fingerprint_button_no
                        , confirmed -> {
                            // Yes stores the credentials both as fingerprint login data and as
                            // regular login data.
                            if (confirmed != null && confirmed) {
                                new LoginPreference(getApplicationContext()).setLoginFingerprintEnabled(confirmed);
                                loginPref.saveLoginFingerInfo(req.getEmail(), req.getPassword(), req.getCryptId());
                                loginPref.saveLoginInfo(req.getEmail(), req.getPassword(), req.getCryptId());
                            } else {
                                // No turns fingerprint login off, and also clears the saved login
                                // unless autologin needs it.
                                new LoginPreference(getApplicationContext()).setLoginFingerprintEnabled(false);
                                if (!loginPref.isAutologinOn()) loginPref.saveLoginInfo(null, null, null);
                            }
                            // Whatever the answer, the screen returns usr and pwd with the
                            // passthrough values, but only after the dialog is dismissed.
                            setResult(RESULT_OK, new Intent().putExtra("usr", req.getEmail()).putExtra("url2Load", url2Load).putExtra("pwd", req.getPassword()).putExtra("request_url", requestUrl));
                            trackingLoginSuccess();
                            finish();
                        });
            } else {
                // Direct success path with no dialog: the same result extras, then finish.
                setResult(RESULT_OK, new Intent().putExtra("url2Load", url2Load).putExtra("usr", req.getEmail()).putExtra("pwd", req.getPassword()).putExtra("request_url", requestUrl));
                trackingLoginSuccess();
                finish();
            }
        }
    }

    private void onLoginError(LoginResponse response) {
        // Uses the server message when present and the generic error string otherwise; a null
        // response returns without showing any dialog.
        String mex = response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.login_error_500);
        if (isFinishing() || response == null) {
            return;
        }

        // Known server messages are matched case-insensitively by substring and replaced with
        // localized strings. Both checks run in turn, so a message containing both phrases ends up
        // with the wrong-password text.
        if (mex.toLowerCase().contains("userid inesistente")) {
            mex = getResources().getString(R.string.no_user_message);
        }

        if (mex.toLowerCase().contains("password non valida")) {
            mex = getResources().getString(R.string.error_login_wrong_user_psw);
        }

        displayCustomDialog(
                getResources().getString(R.string.dialog_error_login_empty_title),
                mex,
                getResources().getString(R.string.default_button_ok), null);
    }

    private void onLoginError(ApiException e) {
        // Both a null and an empty exception message fall back to the generic error string before
        // the dialog is shown.
        if (!isFinishing() && e != null) {
            String mex = e != null && e.getMessage() != null ? e.getMessage() : getString(R.string.login_error_500);
            if ("".equals(e.getMessage())) {
                mex = getString(R.string.login_error_500);
            }
            displayCustomDialog(getResources().getString(R.string.dialog_error_login_empty_title)
                    , mex, getResources().getString(R.string.default_button_ok), null);
        }
    }

    /**
     * Returns RESULT_OK with reset_password true and finishes, leaving the password reset to the
     * caller.
     */
    private void showRecoveryDialog() {
        Intent intent = new Intent();
        intent.putExtra("reset_password", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Recomputed on every initFingerprint call; onLoginResponse reads it to decide whether to
     * offer fingerprint login.
     */
    boolean fingerprintEnabled = false;
    /**
     * Prompt shown while waiting for a finger when saved fingerprint credentials exist;
     * onFingerprintSuccess dismisses it.
     */
    FingerPrintDialog dialog;
    private CancellationSignal cancellationSignal;
    private KeyStore keyStore;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    /**
     * Limits the prompt dialog to the first resume that passes all fingerprint checks; after that
     * it is never shown again for this activity instance.
     */
    boolean showFingerprintToast = true;

    /**
     * The checks run in this order: hardware, permission, enrolled fingerprints, secure lock
     * screen. The first one that fails logs a warning and returns, leaving fingerprintEnabled
     * false and starting no authentication.
     */
    private void initFingerprint() {
        fingerprintEnabled = false;

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            Log.w(TAG, "No fingerprint support!");
            return;
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Fingerprint authentication permission not enabled");
            return;
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            Log.w(TAG, "No fingerprints registered");
            return;
        } else if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) {
            Log.w(TAG, "Lock screen security not enabled in Settings");
            return;
        } else {
            fingerprintEnabled = true;
            GenericLoginRequest genericLoginFingerRequest = new LoginPreference(getApplicationContext()).getGenericLoginFingerRequest();
            if (genericLoginFingerRequest != null && !TextUtils.isEmpty(genericLoginFingerRequest.getEmail()) && showFingerprintToast) {
                dialog = new FingerPrintDialog();
                dialog.show(getSupportFragmentManager(), "dialog");
            }
            showFingerprintToast = false;
        }

        // The key pair is made or loaded before the signature is set up, because initSign needs
        // privateKey.
        generateKeyPair();

        try {
            // The signing key requires user authentication, so this Signature is tied to the
            // fingerprint authentication through the CryptoObject. If privateKey is null, initSign
            // throws, the error is only logged, and no authentication starts.
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(privateKey);
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(sig);
            cancellationSignal = new CancellationSignal();
            // Flags are 0 and the handler is null, so callbacks arrive on the main looper. Only
            // success is overridden; failures and errors get the default callback behaviour and
            // are not handled here.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    Log.d(TAG, "Fingerprint success!");
                    onFingerprintSuccess(result);
                }
            }, null);
        } catch (Exception e) {
            Log.e(TAG, "Can not authenticate!", e);
        }
    }

    /**
     * Dismisses the prompt, ignoring any exception from dismiss. It does nothing while a login is
     * pending. Otherwise it replays the saved request by type, and only when fingerprint login is
     * enabled in preferences.
     */
    private void onFingerprintSuccess(FingerprintManager.AuthenticationResult result) {
        Log.d(TAG, "Fingerprint Authentication Success!");
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
        if (onLoginPressed)
            return;

        GenericLoginRequest genericLoginFingerRequest = new LoginPreference(getApplicationContext()).getGenericLoginFingerRequest();
        if (genericLoginFingerRequest != null && new LoginPreference(getApplicationContext()).isLoginFingerprintEnabled()) {
            // A normal login needs both a saved email and a saved password; with either one empty,
            // nothing happens.
            if (genericLoginFingerRequest.isNormalLogin()) {
                if (!TextUtils.isEmpty(genericLoginFingerRequest.getEmail()) && !TextUtils.isEmpty(genericLoginFingerRequest.getPassword())) {
                    onLoginFingerprint(genericLoginFingerRequest);
                }

            } else if (genericLoginFingerRequest.isGoogle()) {
                // Social entries skip the network login here and return the saved social token to
                // the caller directly.
                onPostGoogleLogged(true, genericLoginFingerRequest.getSocialToken());
            } else if (genericLoginFingerRequest.isFacebook()) {
                onPostFacebookLogged(true, genericLoginFingerRequest.getSocialToken());
            }
        }
    }

    /**
     * Puts the saved credentials into the form, hides the keyboard and shows progress. After a 600
     * ms delay it calls login with fromFingerPrint true, which skips the enrolment prompt.
     * isFinishing is checked again at each posted step because the activity can finish during the
     * delay.
     */
    void onLoginFingerprint(LoginRequest loginRequest) {
        try {
            if (!isFinishing()) {
                runOnUiThread(() -> {
                    if (isFinishing()) {
                        return;
                    }
                    user.setText(loginRequest.getEmail());
                    password.setText(loginRequest.getPassword());
                    hideKeyboard();
                    progressBar.setVisibility(View.VISIBLE);
                    // The Handler is created inside runOnUiThread, so it uses the main looper and
                    // the delayed login runs on the UI thread.
                    new Handler().postDelayed(() -> {
                        if (!isFinishing()) {
                            runOnUiThread(() -> {
                                if (!isFinishing()) {
                                    login(loginRequest.getEmail(), loginRequest.getPassword(), true);
                                }
                            });
                        }
                    }, 600);
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

    }

    /**
     * Gets the keystore from KeyStoreUtils, then makes sure an EC secp256r1 signing key with
     * SHA-256 digest and user-authentication-required exists under KEY_NAME. Finally it reads the
     * public key from the certificate and the private key by alias. Each step has its own try, so
     * one failure is logged without skipping the rest. If getKeystore throws, keyStore keeps its
     * previous value, and any later load on a null store fails and is logged.
     */
    private void generateKeyPair() {
        try {
            keyStore = KeyStoreUtils.getKeystore();
        } catch (Exception e) {
            Log.e(TAG, "Can not get KeyStore for Fingerprint!", e);
        }
        KeyPairGenerator keyPairGen;
        try {
            keyStore.load(null);
            // Generates a key only when the alias is missing, so repeated resumes reuse the same
            // key pair.
            if (!keyStore.containsAlias(KEY_NAME)) {
                keyPairGen = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setUserAuthenticationRequired(true);
                keyPairGen.initialize(builder.build());
                keyPairGen.generateKeyPair();
            }
        } catch (Exception e) {
            Log.e(TAG, "Can not get KeyGenerator instance!", e);
        }

        try {
            keyStore.load(null);
            Certificate cert = keyStore.getCertificate(KEY_NAME);
            publicKey = cert.getPublicKey();
        } catch (Exception e) {
            Log.e(TAG, "Can not get public key!", e);
        }

        try {
            keyStore.load(null);
            // The null password is enough for keys in the Android keystore.
            privateKey = (PrivateKey) keyStore.getKey(KEY_NAME, null);
        } catch (Exception e) {
            Log.e(TAG, "Can not get private key!", e);
        }
    }

    // ------------------------------------------------------------------------
    // GOOGLE LOGIN
    // ------------------------------------------------------------------------
    private void initGoogleSignIn() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestProfile()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

    }

    /**
     * The sign-in result comes back through onActivityResult under RC_GOOGLE_LOGIN.
     */
    private void loginWithGoogle() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_GOOGLE_LOGIN);
    }


    /**
     * getResult throws the Google ApiException when sign-in failed; the catch shows its status
     * code in an alert crouton. On success it logs and shows the account email, marks the user as
     * logged in, saves the ID token only if autologin is on, and returns the token to the caller.
     */
    private void handleGoogleLoginResult(Task<GoogleSignInAccount> completedTask) {
        try {
            final GoogleSignInAccount account = completedTask.getResult(com.google.android.gms.common.api.ApiException.class);

            if (isFinishing()) {
                return;
            }

            runOnUiThread(() -> {
                try {
                    String logMsg = "Login success for: " + account.getEmail();
                    Log.d(TAG, logMsg);
                    Crouton.showText(LoginActivity.this, logMsg, Style.INFO);

                    final String idToken = account.getIdToken();
                    new LoginPreference(getApplicationContext()).setUserIsLogged(true);
                    if (new LoginPreference(getApplicationContext()).isAutologinOn()) {
                        new LoginPreference(getApplicationContext()).saveSocialLoginInfo("google", idToken);
                    }

                    onPostGoogleLogged(false, idToken);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            });

        } catch (com.google.android.gms.common.api.ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            String logMsg = "GoogleLogin failure code: " + e.getStatusCode();
            Log.w(TAG, logMsg);
            Crouton.showText(this, logMsg, Style.ALERT);
        }
    }

    private void onPostGoogleLogged(boolean fromFingerprint, String google_code) {
        // The result carries social "google" and the ID token in place of usr/pwd; the
        // fromFingerprint argument does not change it.
        setResult(RESULT_OK, new Intent().putExtra("url2Load", url2Load)
                .putExtra("social", "google")
                .putExtra("socialToken", google_code)
                .putExtra("request_url", requestUrl));
        trackingLoginSuccess();
        finish();
    }


    // ------------------------------------------------------------------------
    // FACEBOOK LOGIN
    // ------------------------------------------------------------------------
    private void initFacebookSignIn() {
        // Registers on the LoginManager singleton with this activity's callback manager; results
        // reach it only because onActivityResult forwards each result to mCallbackManager.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("Success", "Login");
                // The email permission is set true when it is found in the granted list and set
                // back to false when it is also in the declined list, and null lists are skipped.
                // For example, granted [public_profile, email] with declined [] continues, while
                // granted [public_profile] shows the email-declined dialog.
                if (loginResult != null && loginResult.getAccessToken() != null) {
                    // The e-mail permission must be granted and not declined
                    boolean email = false;
                    if (loginResult.getAccessToken().getPermissions() != null) {
                        for (String item : loginResult.getAccessToken().getPermissions()) {
                            if ("email".equalsIgnoreCase(item)) {
                                email = true;
                                break;
                            }
                        }
                    }
                    if (loginResult.getAccessToken().getDeclinedPermissions() != null) {
                        for (String item : loginResult.getAccessToken().getDeclinedPermissions()) {
                            if ("email".equalsIgnoreCase(item)) {
                                email = false;
                                break;
                            }
                        }
                    }

                    if (!email) {
                        displayCustomDialog(getResources().getString(R.string.dialog_error_fbmail_title)
                                , getResources().getString(R.string.dialog_error_fblogin_email_declined_message)
                                , getResources().getString(R.string.default_error_fbmail_close), null);

                    } else {
                        // Saves the Facebook token for later login only if autologin is on; the
                        // user is marked as logged in either way.
                        if (new LoginPreference(getApplicationContext()).isAutologinOn()) {
                            new LoginPreference(getApplicationContext()).saveSocialLoginInfo("facebook", loginResult.getAccessToken().getToken());
                        }
                        new LoginPreference(getApplicationContext()).setUserIsLogged(true);
                        onPostFacebookLogged(false, loginResult.getAccessToken().getToken());
                    }
                }
            }

            @Override
            public void onCancel() {
                Toast.makeText(LoginActivity.this, "Login facebook cancelled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFacebookLogged(boolean fromFingerprint, String fb_code) {
        // Same result shape as the Google path, with social "facebook" and the access token;
        // fromFingerprint does not change it.
        setResult(RESULT_OK, new Intent().putExtra("url2Load", url2Load)
                .putExtra("social", "facebook")
                .putExtra("socialToken", fb_code)
                .putExtra("request_url", requestUrl));
        trackingLoginSuccess();
        finish();
    }

    /**
     * Logs out any earlier session first, then asks for public_profile and email, which the
     * callback checks before accepting the login.
     */
    private void loginWithFacebook() {
        // Clear any previous Facebook session before logging in again.
        LoginManager.getInstance().logOut();

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void showStubToast() {
        Toast.makeText(this, "Not implemented yet", Toast.LENGTH_SHORT).show();
    }


    /**
     * Assembles the link_action event fields for a successful login, with login_success set to 1
     * and the Success page name.
     */
    private void trackingLoginSuccess() {
        // Tracking Schermata Login
        Map<String, Object> trackerData = new HashMap<>(5);
        trackerData.put("tipoPagina", "EPR_APP:Login");
        trackerData.put("sezione", "EPR_APP:Login");
        trackerData.put("track_type", "link_action");
        trackerData.put("login_success", "1");
        trackerData.put("page_name", "EPR_APP:Login:Success");
    }

    /**
     * Assembles the page_view event fields for opening the screen, with login_impression set to 1
     * and the Open page name.
     */
    private void trackingLoginShow() {
        // Tracking Schermata Login
        Map<String, Object> trackerData = new HashMap<>(5);
        trackerData.put("tipoPagina", "EPR_APP:Login");
        trackerData.put("sezione", "EPR_APP:Login");
        trackerData.put("track_type", "page_view");
        trackerData.put("login_impression", "1");
        trackerData.put("page_name", "EPR_APP:Login:Open");
    }
}
