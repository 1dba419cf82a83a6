/*
 * Gson target for a JSON status message: flags for login, product page and a sticky button, a user
 * record, two badge counters and a string identifier, each read through a plain getter. Keys
 * missing from the JSON leave booleans false and objects null.
 */
package it.elsavio.ecommerce.eprice.model;

import com.google.gson.annotations.SerializedName;

public class JsMessage {
    @SerializedName("is_logged")
    boolean isLoggedIn;
    @SerializedName("user_info")
    UserInfo userInfo;
    /**
     * cart_info and bookmarks_info share the BadgeInfo shape, so both are parsed the same way.
     */
    @SerializedName("cart_info")
    BadgeInfo cartInfo;
    @SerializedName("bookmarks_info")
    BadgeInfo favInfo;
    @SerializedName("onProductPage")
    boolean onProductPage;
    @SerializedName("stickyButton")
    boolean stickyButton;
    @SerializedName("cryptId")
    String cryptId;

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public BadgeInfo getCartInfo() {
        return cartInfo;
    }

    public BadgeInfo getFavInfo() {
        return favInfo;
    }

    public boolean isOnProductPage() {
        return onProductPage;
    }

    public boolean isStickyButton() {
        return stickyButton;
    }

    public String getCryptId() {
        return cryptId;
    }

    public static final class UserInfo {
        @SerializedName("first_name")
        String firstName;
        @SerializedName("last_name")
        String lastName;
        @SerializedName("email")
        String email;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getEmail() {
            return email;
        }
    }

    public static final class BadgeInfo {
        /**
         * The item count arrives as a string, so callers must parse it before arithmetic; it is
         * null when the key is absent.
         */
        @SerializedName("number_of_items")
        String number;

        public String getNumber() {
            return number;
        }
    }
}
