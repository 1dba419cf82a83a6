/*
 * Holds one promotional button as read from JSON. Every field, including visibility and the start
 * and end dates, is kept as the raw string that its getter returns.
 */
package it.elsavio.ecommerce.eprice.model.fab;

import com.google.gson.annotations.SerializedName;

public class PromoFab {

@SerializedName("isVisible")
String isVisible;

@SerializedName("iconURL")
String iconURL;

@SerializedName("iconName")
String iconName;

@SerializedName("title")
String title;

@SerializedName("address")
String address;

@SerializedName("showIn")
String showIn;


@SerializedName("startDate")
String startDate;

@SerializedName("endDate")
String endDate;

    /**
     * Unlike in FabItem and RootFab, visibility is not turned into a boolean here; callers get the
     * raw string and must interpret it.
     */
    public String getIsVisible() {
        return isVisible;
    }

    public String getIconURL() {
        return iconURL;
    }

    public String getIconName() {
        return iconName;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public String getShowIn() {
        return showIn;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
