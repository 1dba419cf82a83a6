/*
 * Holds the root floating button's settings: separate icon names for the open and closed states,
 * an icon URL, a showIn value and a visibility flag.
 */
package it.elsavio.ecommerce.eprice.model.fab;

import com.google.gson.annotations.SerializedName;

public class RootFab {

    @SerializedName("isVisible")
    String isVisible;

    @SerializedName("iconNameOpen")
    String iconNameOpen;

    @SerializedName("iconNameClose")
    String iconNameClose;

    @SerializedName("iconURL")
    String iconURL;

    @SerializedName("showIn")
    String showIn;

     public String getIconNameOpen() {
        return iconNameOpen;
    }

    public String getIconNameClose() {
        return iconNameClose;
    }

    public String getIconURL() {
        return iconURL;
    }

    /**
     * Counts as visible unless the flag is exactly "0", so null is treated as visible.
     */
    public boolean isVisible() {
        return !"0".equals(isVisible);
    }

    public String getShowIn() {
        return showIn;
    }
}
