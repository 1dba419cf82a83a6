/*
 * Extends the base login request with two more serialized strings, socialToken and socialUser. It
 * also derives a provider label from the inherited isGoogle and isFacebook flags.
 */
package it.elsavio.ecommerce.eprice.model.login;

import com.google.gson.annotations.SerializedName;

public class GenericLoginRequest extends LoginRequest {

    @SerializedName("socialToken")
    String socialToken;
    @SerializedName("socialUser")
    String socialUser;

    public String getSocialToken() {
        return socialToken;
    }

    public void setSocialToken(String socialToken) {
        this.socialToken = socialToken;
    }

    public String getSocialUser() {
        return socialUser;
    }

    public void setSocialUser(String socialUser) {
        this.socialUser = socialUser;
    }

    /**
     * Google is checked first, so a request with both flags true reports "google". With neither
     * flag set, or both null, it returns null, which is the case where isNormalLogin() is true.
     */
    public String getSocial() {
        if (isGoogle()) {
            return "google";
        } else if (isFacebook()) {
            return "facebook";
        }
        return null;
    }
}
