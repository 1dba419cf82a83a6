/*
 * Persists login state and credentials in one private SharedPreferences file, encrypting
 * credential values through KeyStoreUtils before writing them and decrypting them on read. Two
 * credential sets are kept. The standard set is split into a JSON LoginRequest holding only the
 * social flags, plus separately encrypted email, password and chunked social-token entries. The
 * second set is one whole encrypted LoginRequest under the finger key. The public save methods
 * build a request object and hand it to setGenericLoginRequest or setGenericFingerLoginRequest,
 * which fan out to the private setters, while the getGeneric methods reassemble a
 * GenericLoginRequest from those same entries; plain flags such as logged-in state, autologin,
 * first start and last app version code sit unencrypted beside them.
 */
package it.elsavio.ecommerce.eprice.utils.saves;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.model.login.GenericLoginRequest;
import it.elsavio.ecommerce.eprice.model.login.LoginRequest;
import it.elsavio.ecommerce.eprice.utils.KeyStoreUtils;

public class LoginPreference {

    public static final String USER_NAME_KEY = "UserNameKey";
    public static final String FIRST_START_KEY = "FirstStart";
    public static final String AUTOLOGIN_KEY = "AutologinKey";
    public static final String USER_IS_LOGGED = "userIsLogged";
    public static final String LOGIN_REQUEST_KEY = "loginRequest";
    public static final String LOGIN_FINGERPRINT_ENABLED = "loginFingerprintEnabled";
    public static final String LAST_APP_VERSION_CODE = "app_version_code";

    /**
     * Prefix for the chunked social token: the chunk count lives under this plus ".length" and
     * each encrypted chunk under this plus "[i]".
     */
    public static final String LOGIN_REQUEST_SOCIAL_TOKEN = "loginRequestst";
    public static final String LOGIN_REQUEST_USR = "loginRequeststusr";
    public static final String LOGIN_REQUEST_PSW = "loginRequestpsw";
    public static final String LOGIN_REQUEST_FINGER_KEY = "loginRequestFinger";
    public static final String CRYPT_ID_KEY = "cryptIdKey";

    public static final String FIRST_TIME_PREFERENCES_KEY = "PSWKeyPreferences";

    /**
     * Opened once in the constructor under FIRST_TIME_PREFERENCES_KEY; every getter and setter
     * below reads and writes this one file.
     */
    private final SharedPreferences pswPreferences;

    public LoginPreference(Context context) {
        pswPreferences = context.getSharedPreferences(
                FIRST_TIME_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Takes email and password from the finger entry alone, but the social token from the shared
     * chunked entries written by setLoginSocialToken; returns null when the finger entry cannot be
     * decrypted or parsed.
     */
    public GenericLoginRequest getGenericLoginFingerRequest() {
        LoginRequest lr = getLoginFingerRequest();
        if (lr == null) {
            return null;
        }
        GenericLoginRequest gr = new GenericLoginRequest();
        gr.setFacebook(lr.getFacebook());
        gr.setGoogle(lr.getGoogle());
        gr.setEmail(lr.getEmail());
        gr.setPassword(lr.getPassword());
        gr.setSocialToken(getLoginSocialToken());
        return gr;
    }


    /**
     * Needs the JSON entry under LOGIN_REQUEST_KEY to decode, otherwise returns null even when
     * user and password entries exist; email and password come from their own encrypted entries,
     * not from the JSON.
     */
    public GenericLoginRequest getGenericLoginRequest() {
        LoginRequest lr = getLoginRequest();
        if (lr == null) {
            return null;
        }
        GenericLoginRequest gr = new GenericLoginRequest();
        gr.setFacebook(lr.getFacebook());
        gr.setGoogle(lr.getGoogle());
        gr.setEmail(getLoginUser());
        gr.setPassword(getLoginPwd());
        gr.setSocialToken(getLoginSocialToken());
        return gr;
    }

    public int lastAppVersionCode(Context mContext) {
        if (pswPreferences == null) {
            mContext.getSharedPreferences(
                    FIRST_TIME_PREFERENCES_KEY, Context.MODE_PRIVATE);
        }
        // Returns -1 when no version code has been stored yet.
        return pswPreferences.getInt(LAST_APP_VERSION_CODE, -1);
    }

    public void setLastAppVersionCode(Context mContext, int code) {
        if (pswPreferences == null) {
            mContext.getSharedPreferences(
                    FIRST_TIME_PREFERENCES_KEY, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = pswPreferences.edit();
        editor.putInt(LAST_APP_VERSION_CODE, code);
        // commit writes synchronously before returning; its boolean result is ignored here and in
        // the other setters.
        editor.commit();
    }

    public void setGenericLoginRequest(GenericLoginRequest genericLoginRequest) {
        // A null request clears all four standard entries: the JSON request, password, user and
        // social token.
        if (genericLoginRequest == null) {
            setLoginRequest(null);
            setLoginPwd(null);
            setLoginUser(null);
            setLoginSocialToken(null);
            return;
        }

        // Only the facebook and google flags go into the JSON; email, password and token are
        // written by their own setters so each is encrypted separately.
        LoginRequest lr = new LoginRequest();
        lr.setFacebook(genericLoginRequest.getFacebook());
        lr.setGoogle(genericLoginRequest.getGoogle());

        setLoginRequest(lr);
        setLoginUser(genericLoginRequest.getEmail());
        setLoginPwd(genericLoginRequest.getPassword());
        setLoginSocialToken(genericLoginRequest.getSocialToken());
    }

    public void setGenericFingerLoginRequest(LoginRequest loginRequest) {
        if (loginRequest == null) {
            setLoginRequestFinger(null);
            return;
        }
        setLoginRequestFinger(loginRequest);
    }


    private LoginRequest getLoginRequest() {
        String encryptedValue = pswPreferences.getString(LOGIN_REQUEST_KEY, null);
        String decodedValue;
        // Any exception from decryption or from Gson parsing yields null instead of propagating.
        try {
            decodedValue = KeyStoreUtils.decryptString(LOGIN_REQUEST_KEY, encryptedValue);
            if (decodedValue != null) {
                return App.getGsonInstance()
                        .fromJson(decodedValue, LoginRequest.class);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private LoginRequest getLoginFingerRequest() {
        String encryptedValue = pswPreferences.getString(LOGIN_REQUEST_FINGER_KEY, null);
        String decodedValue;
        try {
            decodedValue = KeyStoreUtils.decryptString(LOGIN_REQUEST_FINGER_KEY, encryptedValue);
            if (decodedValue != null) {
                return App.getGsonInstance()
                        .fromJson(decodedValue, LoginRequest.class);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private void setLoginRequestFinger(LoginRequest loginRequest) {
        String encryptedValue;
        String valueToEncode;
        if (loginRequest == null) {
            valueToEncode = null;
        } else {
            valueToEncode = App.getGsonInstance().toJson(loginRequest);
        }
        try {
            // The alias is prepared before encrypting; if any step throws, the stack trace is
            // printed and nothing is committed, so the previously stored value remains.
            KeyStoreUtils.createNewKeys(App.getContext(), LOGIN_REQUEST_FINGER_KEY);
            encryptedValue = KeyStoreUtils.encryptString(LOGIN_REQUEST_FINGER_KEY, valueToEncode);
            SharedPreferences.Editor editor = pswPreferences.edit();
            editor.putString(LOGIN_REQUEST_FINGER_KEY, encryptedValue);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLoginRequest(LoginRequest loginRequest) {
        String encryptedValue;
        String valueToEncode;
        if (loginRequest == null) {
            valueToEncode = null;
        } else {
            valueToEncode = App.getGsonInstance().toJson(loginRequest);
        }
        try {
            // Same flow as the finger setter, but under the LOGIN_REQUEST_KEY alias, which the
            // user, password and token entries share.
            KeyStoreUtils.createNewKeys(App.getContext(), LOGIN_REQUEST_KEY);
            encryptedValue = KeyStoreUtils.encryptString(LOGIN_REQUEST_KEY, valueToEncode);
            SharedPreferences.Editor editor = pswPreferences.edit();
            editor.putString(LOGIN_REQUEST_KEY, encryptedValue);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getLoginSocialToken() {
        // Unlike the other getters, an exception from decrypting a chunk is not caught here and
        // reaches the caller.
        KeyStoreUtils.createNewKeys(App.getContext(), LOGIN_REQUEST_KEY);
        int spLen = pswPreferences.getInt(LOGIN_REQUEST_SOCIAL_TOKEN + ".length", 0);
        // A missing count, or the 0 written for empty or one-character tokens, gives null.
        if (spLen<1) {
            return null;
        }
        String out="";
        String enc;
        // Chunks are decrypted and concatenated in index order; empty or missing entries are
        // skipped, and entries at indices at or beyond the stored count are never read.
        for (int i = 0; i< spLen; i++) {
            enc = pswPreferences.getString(LOGIN_REQUEST_SOCIAL_TOKEN + "[" + i + "]", "");
            if (!TextUtils.isEmpty(enc)) {
                out += KeyStoreUtils.decryptString(LOGIN_REQUEST_KEY, enc);
            }
        }
        return out;
    }

    private void setLoginSocialToken(String token) {
        int N, M;
        String enc;

        // Empty tokens and one-character tokens are treated alike: the count is reset to 0 so the
        // getter returns null, and passing null to putString removes that key.
        if (TextUtils.isEmpty(token) || token.length()<=1) {
            SharedPreferences.Editor editor = pswPreferences.edit()
                    .putInt(LOGIN_REQUEST_SOCIAL_TOKEN + ".length", 0);
            editor.putString(LOGIN_REQUEST_SOCIAL_TOKEN, null);
            editor.commit();
            return;
        }
        try {
            KeyStoreUtils.createNewKeys(App.getContext(), LOGIN_REQUEST_KEY);

            // the token is split into N chunks of about 200 chars, each encrypted separately
            N = (token.length()/200)+1;
            // Worked example: 450 chars gives N = 450/200+1 = 3 and M = 150, so the chunks cover
            // 0-150, 150-300 and 300-450; 400 chars gives N = 3 and M = 133, and the last chunk
            // takes the remaining 134 chars from 266.
            M = token.length()/N;

            // The count and all chunks go through one editor and one commit, so they are written
            // together.
            SharedPreferences.Editor editor = pswPreferences.edit()
                    .putInt(LOGIN_REQUEST_SOCIAL_TOKEN + ".length", N);

            for (int i = 0; i< N; i++) {
                // The last chunk runs to the end of the string, so characters left over from the
                // integer division in M are kept.
                if (i>=N-1) {
                    enc = KeyStoreUtils.encryptString(LOGIN_REQUEST_KEY, token.substring(M * i));
                } else {
                    enc = KeyStoreUtils.encryptString(LOGIN_REQUEST_KEY, token.substring(M * i, (i+1) * M));
                }
                editor.putString(LOGIN_REQUEST_SOCIAL_TOKEN + "[" + i + "]", enc);
            }
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getLoginUser() {
        String encryptedValue = pswPreferences.getString(LOGIN_REQUEST_USR, null);
        String decodedValue;
        try {
            // Decrypted under the LOGIN_REQUEST_KEY alias, the same one used for the password and
            // token.
            decodedValue = KeyStoreUtils.decryptString(LOGIN_REQUEST_KEY, encryptedValue);
            if (decodedValue != null) {
                return decodedValue;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private void setLoginUser(String user) {
        String encryptedValue;
        // An empty user removes the stored entry instead of encrypting an empty string.
        if (TextUtils.isEmpty(user)) {
            SharedPreferences.Editor editor = pswPreferences.edit();
            editor.putString(LOGIN_REQUEST_USR, null);
            editor.commit();
            return;
        }
        try {
            KeyStoreUtils.createNewKeys(App.getContext(), LOGIN_REQUEST_KEY);
            encryptedValue = KeyStoreUtils.encryptString(LOGIN_REQUEST_KEY, user);
            SharedPreferences.Editor editor = pswPreferences.edit();
            editor.putString(LOGIN_REQUEST_USR, encryptedValue);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getLoginPwd() {
        String encryptedValue = pswPreferences.getString(LOGIN_REQUEST_PSW, null);
        String decodedValue;
        try {
            decodedValue = KeyStoreUtils.decryptString(LOGIN_REQUEST_KEY, encryptedValue);
            if (decodedValue != null) {
                return decodedValue;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private void setLoginPwd(String psw) {
        String encryptedValue;
        // An empty password removes the stored entry, as in setLoginUser.
        if (TextUtils.isEmpty(psw)) {
            SharedPreferences.Editor editor = pswPreferences.edit();
            editor.putString(LOGIN_REQUEST_PSW, null);
            editor.commit();
            return;
        }
        try {
            KeyStoreUtils.createNewKeys(App.getContext(), LOGIN_REQUEST_KEY);
            encryptedValue = KeyStoreUtils.encryptString(LOGIN_REQUEST_KEY, psw);
            SharedPreferences.Editor editor = pswPreferences.edit();
            editor.putString(LOGIN_REQUEST_PSW, encryptedValue);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isLoginFingerprintEnabled() {
        // Reads as false when the flag has never been written.
        if (pswPreferences.contains(LOGIN_FINGERPRINT_ENABLED)) {
            return pswPreferences.getBoolean(LOGIN_FINGERPRINT_ENABLED, false);
        } else {
            return false;
        }
    }

    public void setLoginFingerprintEnabled(boolean enable) {
        SharedPreferences.Editor editor = pswPreferences.edit();
        editor.putBoolean(LOGIN_FINGERPRINT_ENABLED, enable);
        editor.commit();
    }

    public boolean isUserLogged() {
        if (pswPreferences.contains(USER_IS_LOGGED)) {
            return pswPreferences.getBoolean(USER_IS_LOGGED, false);
        } else {
            return false;
        }
    }

    public void setUserIsLogged(boolean enable) {
        SharedPreferences.Editor editor = pswPreferences.edit();
        editor.putBoolean(USER_IS_LOGGED, enable);
        editor.commit();
    }

    /**
     * Unlike saveLoginInfo, the whole request, including email, password and cryptId, is
     * serialized into the single encrypted finger entry.
     */
    public void saveLoginFingerInfo(String email, String password, String cryptId) {
        LoginRequest genericLoginRequest = new LoginRequest();
        genericLoginRequest.setEmail(email);
        genericLoginRequest.setPassword(password);
        genericLoginRequest.setCryptId(cryptId);
        genericLoginRequest.setFacebook(false);
        genericLoginRequest.setGoogle(false);
        setGenericFingerLoginRequest(genericLoginRequest);
    }

    /**
     * Of this object, setGenericLoginRequest persists the two flags, email, password and social
     * token.
     */
    public void saveLoginInfo(String email, String password, String cryptId) {
        GenericLoginRequest genericLoginRequest = new GenericLoginRequest();
        genericLoginRequest.setEmail(email);
        genericLoginRequest.setPassword(password);
        genericLoginRequest.setCryptId(cryptId);
        genericLoginRequest.setFacebook(false);
        genericLoginRequest.setGoogle(false);
        setGenericLoginRequest(genericLoginRequest);
    }

    public void saveSocialLoginInfo(String socialType, String socialToken) {
        GenericLoginRequest genericLoginRequest = new GenericLoginRequest();
        // Matching is a case-insensitive substring test; a type containing both words sets only
        // facebook, and a null or unmatched type sets neither flag here.
        if(socialType != null) {
            if(socialType.toLowerCase().contains("facebook")) {
                genericLoginRequest.setFacebook(true);
            } else if(socialType.toLowerCase().contains("google")) {
                genericLoginRequest.setGoogle(true);
            }
        }
        // Email and password are left unset here, so setGenericLoginRequest passes whatever the
        // new object holds for them to the user and password setters, which remove the entries
        // when empty.
        genericLoginRequest.setSocialToken(socialToken);
        setGenericLoginRequest(genericLoginRequest);
    }

    public void cleanUser() {
        setUserName("");
        // Credentials are wiped only when fingerprint login and autologin are both off; because
        // autologin defaults to true, they are kept unless setAutologin(false) was called.
        if(!isLoginFingerprintEnabled() && !isAutologinOn()) {
            setGenericLoginRequest(null);
        }
    }

    public String getUserName() {
        return pswPreferences.getString(USER_NAME_KEY, "");
    }

    public void setUserName(String userName) {
        SharedPreferences.Editor editor = pswPreferences.edit();
        editor.putString(USER_NAME_KEY, userName);
        editor.commit();
    }

    public Boolean getFirstStart() {
        // Defaults to true until setFirstStart writes a value.
        return pswPreferences.getBoolean(FIRST_START_KEY, true);
    }

    public void setFirstStart(Boolean firstStart) {
        SharedPreferences.Editor editor = pswPreferences.edit();
        editor.putBoolean(FIRST_START_KEY, firstStart);
        editor.commit();
    }

    public boolean isAutologinOn() {
        // Defaults to true when never set, which cleanUser relies on to keep credentials.
        return pswPreferences.getBoolean(AUTOLOGIN_KEY, true);
    }

    public void setAutologin(boolean on) {
        SharedPreferences.Editor editor = pswPreferences.edit();
        editor.putBoolean(AUTOLOGIN_KEY, on);
        editor.commit();
    }

    public void setCryptId(String cryptId) {
        SharedPreferences.Editor editor = pswPreferences.edit();
        editor.putString(CRYPT_ID_KEY, cryptId);
        editor.commit();
    }

    public String getCryptId() {
        // Written without KeyStoreUtils, unlike the credential entries; returns an empty string
        // when unset.
        return pswPreferences.getString(CRYPT_ID_KEY, "");
    }
}
