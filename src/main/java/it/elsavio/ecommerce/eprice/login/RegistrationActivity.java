/*
 * Lets a user register with an email and name, or through Google or Facebook sign-in, and hands
 * the outcome back to the launching activity as a RESULT_OK intent before finishing. The email
 * path checks both fields and the address format, then asks ApiDispatcher whether the address is
 * taken, and either offers password recovery or returns the email and name. Google sign-in runs
 * through startActivityForResult and Facebook through LoginManager; both answers arrive in
 * onActivityResult, which must forward to the Facebook CallbackManager created in onCreate. Every
 * result except the close button's carries url2Load, read in onCreate, plus back_home and extras
 * for its path.
 */
package it.elsavio.ecommerce.eprice.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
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
import it.elsavio.ecommerce.eprice.model.emailavailability.CheckEmailAvailabilityRequest;
import it.elsavio.ecommerce.eprice.model.emailavailability.CheckEmailAvailabilityResponse;
import it.elsavio.ecommerce.eprice.utils.CallBack;
import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.utils.api.ApiCallBack;
import it.elsavio.ecommerce.eprice.utils.api.ApiDispatcher;
import it.elsavio.ecommerce.eprice.utils.api.ApiException;
import it.elsavio.ecommerce.eprice.utils.dialogs.ConfirmDialog;
import it.elsavio.ecommerce.eprice.utils.saves.LoginPreference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationActivity
  extends BaseActivity {
    private static final String TAG = "Registration";

    /**
     * Request code for the Google sign-in screen, compared in onActivityResult; it stays within
     * the 16 bits FragmentActivity allows for request codes.
     */
    private static final int RC_GOOGLE_REGISTRATION = 0x3FE3;

    private View close;
    private EditText email;
    private EditText user;
    private View button;
    private TextView action;
    private View googleButton;
    private View facebookButton;

    /**
     * Built in onCreate and used by onStart, so onStart relies on onCreate having run first.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Created in initFacebookSignIn; onActivityResult calls it unconditionally, so it must exist
     * before any result comes back.
     */
    private CallbackManager mCallbackManager;

    private View progressBar;

    //region Static Accessors
    String url2Load = null;
    String request_url = null;

    /**
     * Extras are read in onCreate. CLEAR_TOP removes activities stacked above an existing
     * instance, and SINGLE_TOP reuses that instance when it is on top instead of creating a new
     * one.
     */
    public static Intent getLaunchIntent (final Context context,
                                          final String url2Load,
                                          final String requestUrl)
    {
        return new Intent(context, RegistrationActivity.class)
                .putExtra("url2Load", url2Load)
                .putExtra("request_url", requestUrl)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
    //endregion

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // The intent wins; saved state is consulted only when the extra is null or "", so an
        // intent with url2Load "" and saved state holding a URL ends with the saved URL.
        if (getIntent() != null && getIntent().hasExtra("url2Load"))
            url2Load = getIntent().getStringExtra("url2Load");

        if (TextUtils.isEmpty(url2Load)
                && savedInstanceState != null
                && savedInstanceState.containsKey("url2Load"))
            url2Load = savedInstanceState.getString("url2Load");

        if (getIntent() != null && getIntent().hasExtra("request_url"))
            request_url = getIntent().getStringExtra("request_url");

        if (TextUtils.isEmpty(request_url)
                && savedInstanceState != null
                && savedInstanceState.containsKey("request_url"))
            request_url = savedInstanceState.getString("request_url");

        findViews();
        setupViews();

        // Requesting an ID token makes the signed-in account carry one, which
        // handleGoogleRegistrationResult returns to the caller as socialToken.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestProfile()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Registered here so the callback is in place before either social button can be pressed.
        initFacebookSignIn();

        trackingRegistrationShow();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A cached Google account is signed out, so a later Google press goes through the sign-in
        // screen again rather than reusing the earlier account.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            Log.d(TAG, "Logged in already: "
                    + account.getEmail()
                    + ", "
                    + account.getDisplayName());

            //Note: pre-login disabled for google
            googleSignInClient.signOut();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        //Start the sync service to register the user device
        Intent intent = new Intent(App.getContext(), SyncService.class);
        intent.setAction("ACTION_REGISTER_DEVICE");
        App.getContext().startService(intent);
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data)
    {
        // The Facebook manager is given every result first and acts only on its own request codes;
        // the Google code is checked afterwards.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_GOOGLE_REGISTRATION) {
            // Runs whatever the resultCode; a cancelled or failed sign-in surfaces as an
            // ApiException from the task in handleGoogleRegistrationResult.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleRegistrationResult(task);
        }
    }

    private void findViews() {
        close = findViewById(R.id.login_close);
        facebookButton = findViewById(R.id.login_facebook);
        googleButton = findViewById(R.id.login_google);
        user = findViewById(R.id.login_user);
        email = findViewById(R.id.registration_email);
        action = findViewById(R.id.registration_action);
        button = findViewById(R.id.registration_button);
        progressBar = findViewById(R.id.progressBar);
    }

    private void setupViews() {
        // Closing returns RESULT_OK with only back_home, without url2Load or any credentials.
        close.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("back_home", true);
            setResult(RESULT_OK, intent);
            finish();
        });
        facebookButton.setOnClickListener(view -> registrationWithFacebook());
        googleButton.setOnClickListener(view -> registrationWithGoogle());
        action.setOnClickListener(view -> onRegistrationPressed());
        // Opens LoginActivity over this screen without finishing it, passing request_url and a
        // null url2Load.
        button.setOnClickListener(view -> {
            startActivity(LoginActivity.getLaunchIntent(this, null, request_url));
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        });

    }

    /**
     * Blocks repeated presses while an availability check is in flight; it is set only after
     * validation passes and cleared in both API callbacks.
     */
    boolean registrationPressed = false;

    private void onRegistrationPressed () {

        if (registrationPressed == true)
            return;

        final String _email = email.getText().toString();
        final String _name = user.getText().toString();

        // Each field needs at least one character; whitespace passes here, so a name of " " is
        // accepted, while the email must still match isEmailValid.
        if(!(email.getText().length() < 1) && !(user.getText().length()< 1)){

            // A badly formed address gets the same dialog texts as empty fields.
            if (!isEmailValid(email.getText().toString())) {
                //The error Dialog
                ConfirmDialog.newInstace(R.string.dialog_error_registration_empty_title,
                        R.string.dialog_error_registration_empty,
                        R.string.default_button_ok,
                        new CallBack<Boolean>() {
                            @Override
                            public void onCallBack (final Boolean param) {

                            }
                        }).show(getSupportFragmentManager(), "dialog");
                return;
            }

            // Set only after both checks, so a rejected input never locks the button.
            registrationPressed = true;

        progressBar.setVisibility(View.VISIBLE);

        final CheckEmailAvailabilityRequest request = new CheckEmailAvailabilityRequest();
        request.setEmail(email.getText().toString());
        request.setIdSito(0);

        // Callbacks may arrive off the main thread, hence runOnUiThread; isFinishing is checked
        // before posting and again inside the runnable because the activity can finish in between.
        ApiDispatcher.checkUserAvailability(request, new ApiCallBack<CheckEmailAvailabilityResponse>() {
            @Override
            public void onSuccess(final CheckEmailAvailabilityResponse response) {
                registrationPressed = false;
                if (!isFinishing()) {
                    runOnUiThread(() -> {
                        if (!RegistrationActivity.this.isFinishing()) {
                            progressBar.setVisibility(View.GONE);

                            try {
                                // A taken address offers password recovery: only a true answer
                                // calls onRecoverPasswordPressed, and cancel or null leaves the
                                // user on this screen. Otherwise the email and name captured at
                                // press time are returned, so edits made during the request are
                                // ignored.
                                if (response.emailExists()) {
                                    displayConfirmCancelDialog(
                                            R.string.dialog_error_email_not_valid_title,
                                            R.string.dialog_error_email_availability_not_available,
                                            R.string.recover_password,
                                            R.string.default_button_cancel,
                                            param -> {
                                       if (param != null && param == true)
                                           onRecoverPasswordPressed();
                                    });
                                } else
                                    onPostRegistration(_email, _name);
                            } catch (Exception e) {
                                // Any exception here, such as a null response making emailExists
                                // throw, falls back to the generic availability error dialog.
                                Log.e(TAG, "", e);
                                displayDialog(getResources().getString(R.string.dialog_error_title),
                                        getResources().getString(R.string.dialog_error_email_availability_deferror),
                                        (dialog, button) -> {
                                            dialog.dismiss();
                                        });
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(final ApiException e) {

                // Cleared first so the user can retry as soon as the dialog is dismissed.
                registrationPressed = false;

                if (!isFinishing()) {
                    runOnUiThread(() -> {
                            if (!RegistrationActivity.this.isFinishing()) {
                                progressBar.setVisibility(View.GONE);
                                displayDialog(getResources().getString(R.string.dialog_error_title),
                                        getResources().getString(R.string.dialog_error_email_availability_deferror),
                                        (dialog, button) -> {
                                            dialog.dismiss();
                                        });
                            }
                        }
                    );
                }
            }
        });
    }else{

            // Reached when either field is empty.
            ConfirmDialog.newInstace(R.string.dialog_error_registration_empty_title,
                    R.string.dialog_error_registration_empty,
                    R.string.default_button_ok,
                    new CallBack<Boolean>() {
                        @Override
                        public void onCallBack (final Boolean param) {

                        }
                    }).show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Returns reset_password with url2Load and back_home, leaving the recovery flow to the caller.
     */
    private void onRecoverPasswordPressed(){
        Intent intent = new Intent().putExtra("url2Load", url2Load)
                .putExtra("back_home", true)
                .putExtra("reset_password", true);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void registrationWithGoogle()
    {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The result comes back through onActivityResult under RC_GOOGLE_REGISTRATION.
        startActivityForResult(signInIntent, RC_GOOGLE_REGISTRATION);
    }

    private void handleGoogleRegistrationResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows the task's failure as the Play Services ApiException, whose
            // status code is logged and shown in the catch below.
            GoogleSignInAccount account = completedTask.getResult(com.google.android.gms.common.api.ApiException.class);

            if (!isFinishing()) {
                // Called from onActivityResult on the main thread, where runOnUiThread runs the
                // block at once rather than posting it.
                runOnUiThread(() -> {
                    try {
                        String msg = "Login success for: " + account.getEmail();
                        Log.d(TAG, msg);
                        Crouton.showText(this, msg, Style.INFO);
                        String token = account.getIdToken();
                        // The user is always marked logged in, but the token is stored for later
                        // sign-in only when autologin is on.
                        new LoginPreference(getApplicationContext()).setUserIsLogged(true);
                        if(new LoginPreference(getApplicationContext()).isAutologinOn())
                            new LoginPreference(getApplicationContext()).saveSocialLoginInfo("google", token);

                        onPostGoogleLogged(false, token);
                    } catch (Exception e) {
                        Log.e (TAG, "", e);
                    }
                });
            }
        } catch (com.google.android.gms.common.api.ApiException e) {
            String msg = "GoogleLogin failure code: " + e.getStatusCode();
            Log.w(TAG, msg );
            Crouton.showText(this, msg, Style.ALERT);
        }
    }

    /**
     * Result for the caller: social is "google" and socialToken is the ID token, alongside
     * url2Load and back_home.
     */
    private void onPostGoogleLogged (final boolean firstRegistration, final String token) {
        Intent intent = new Intent()
                .putExtra("url2Load", url2Load)
                .putExtra("social", "google")
                .putExtra("back_home", true)
                .putExtra("socialToken", token);
        setResult(RESULT_OK, intent);
        trackingRegistrationSuccess();
        finish();
    }

    private void initFacebookSignIn() {

        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        Log.d("Success", "Login");
                        if(loginResult!=null && loginResult.getAccessToken()!=null) {
                            // Email counts as available only when the granted set holds "email"
                            // (any case) and the declined set does not. Granted {public_profile,
                            // email} with none declined gives true; granted {public_profile} with
                            // declined {email} gives false.
                            boolean permissionEmailIsAvailable = false;
                            if (loginResult.getAccessToken().getPermissions() != null
                                    && loginResult.getAccessToken().getPermissions().size() > 0) {
                                for (String permission : loginResult.getAccessToken().getPermissions()) {
                                    if ("email".equalsIgnoreCase(permission)) {
                                        permissionEmailIsAvailable = true;
                                        break;
                                    }
                                }
                            }
                            if (loginResult.getAccessToken().getDeclinedPermissions() != null
                                    && loginResult.getAccessToken().getDeclinedPermissions().size() > 0){
                                for (String permission : loginResult.getAccessToken().getDeclinedPermissions()) {
                                    if ("email".equalsIgnoreCase(permission)) {
                                        permissionEmailIsAvailable = false;
                                        break;
                                    }
                                }
                            }
                            // Without the email permission only a dialog appears; no result is set
                            // and the activity stays open.
                            if(permissionEmailIsAvailable != true){
                                displayCustomDialog(getResources().getString(R.string.dialog_error_fbmail_title),
                                        getResources().getString(R.string.dialog_error_fblogin_email_declined_message),
                                        getResources().getString(R.string.default_error_fbmail_close),
                                        button -> {});

                            }else {
                                GraphRequest request = GraphRequest.newMeRequest(
                                        loginResult.getAccessToken(),
                                        new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(JSONObject object, GraphResponse response) {
                                                try {
                                                    String email = object.getString("email");
                                                } catch (JSONException e) {

                                                }
                                            }
                                        });

                                // Same order as the Google path: store the token only with
                                // autologin on, mark the user logged in, then return the access
                                // token.
                                if(new LoginPreference(getApplicationContext()).isAutologinOn())
                                    new LoginPreference(getApplicationContext()).saveSocialLoginInfo("facebook", loginResult.getAccessToken().getToken());

                                new LoginPreference(getApplicationContext()).setUserIsLogged(true);
                                onFacebookPostLogged(loginResult.getAccessToken().getToken());

                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error only show a toast; the user stays on this screen.
                        Toast.makeText(RegistrationActivity.this, "Login facebook cancelled", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Toast.makeText(RegistrationActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void registrationWithFacebook() {
        // Logging out clears any current access token, so the login flow runs again and the
        // permission check sees the sets from this login.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile","email"));
    }

    /**
     * Returns social "facebook" with the access token, records tracking and finishes.
     */
    public void onFacebookPostLogged (final String token) {
        setResult(RESULT_OK, new Intent().putExtra("url2Load", url2Load)
                .putExtra("social", "facebook")
                .putExtra("back_home", true)
                .putExtra("socialToken", token));
        trackingRegistrationSuccess();
        finish();
    }

    /**
     * Account creation is not done here; the email and name go back to the caller with
     * registration set to true.
     */
    private void onPostRegistration (final String _email, final String _name) {
        Intent intent = new Intent()
                .putExtra("url2Load", url2Load)
                .putExtra("back_home", true)
                .putExtra("email", _email)
                .putExtra("name", _name)
                .putExtra("registration", true);
        setResult(RESULT_OK, intent);
        trackingRegistrationSuccess();
        finish();
    }

    private void showStubToast () {
        Toast.makeText(this,
                "Not implemented yet",
                Toast.LENGTH_SHORT)
                .show();
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        // The pattern is compiled again on each call; callers pass getText().toString(), which is
        // never null, and Pattern.matcher throws on null.
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    //region Tracking
    private void trackingRegistrationShow () {
        // Page-view parameters for opening the registration screen: track_type page_view with
        // registrazione_impression set to 1.
        final Map <String, String> params = new HashMap<>(5);
        params.put("tipoPagina", "EPR_APP:Registrazione");
        params.put("sezione", "EPR_APP:Registrazione");
        params.put("track_type", "page_view");
        params.put("registrazione_impression", "1");
        params.put("page_name", "EPR_APP:Registrazione:Open");
    }

    private void trackingRegistrationSuccess () {
        // Same page and section keys, but link_action with registrazione_success marks a finished
        // registration; it is called from each of the three success paths just before finish.
        final Map <String, String> params = new HashMap<>(5);
        params.put("tipoPagina", "EPR_APP:Registrazione");
        params.put("sezione", "EPR_APP:Registrazione");
        params.put("track_type", "link_action");
        params.put("registrazione_success", "1");
        params.put("page_name", "EPR_APP:RegistrazioneThanks");
    }
    //endregion
}
