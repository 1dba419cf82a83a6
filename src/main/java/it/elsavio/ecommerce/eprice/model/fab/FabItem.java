/*
 * Describes one floating-button menu entry parsed from JSON by Gson. It is also stored through
 * FabItemCursor and FabItem_, which read its fields and write back the id assigned on put. The
 * visibility and login flags arrive as strings and are turned into booleans. equals and hashCode
 * compare every field except id, so a stored copy and a freshly parsed one with the same content
 * are equal.
 */
package it.elsavio.ecommerce.eprice.model.fab;

import com.google.gson.annotations.SerializedName;

public class FabItem {

    public static final String ACTION_BAR_CODE = "barcode-scanner-native";

    /**
     * This is the store's id slot, which put overwrites through setId; it takes no part in equals
     * or hashCode.
     */
    @SerializedName("_")
    long  id;

    @SerializedName("title")
    String title ;

    @SerializedName("address")
    String address;

    @SerializedName("iconName")
    String iconName;

    @SerializedName("iconURL")
    String iconURL;

    @SerializedName("isVisible")
    String isVisible;
    @SerializedName("priority")
    Integer priority;

    @SerializedName("requiredLogin")
    String requiredLogin;

    public long getId() {
        return id;
    }

    public void setId( long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public String getIconName() {
        return iconName;
    }

    public String getIconURL() {
        return iconURL;
    }

    /**
     * Anything but the exact string "0" counts as visible, including null and "1", so a missing
     * flag still shows the item.
     */
    public boolean isVisible() {
        return !"0".equals(isVisible);
    }

    public Integer getPriority() {
        return priority;
    }

    /**
     * Uses the same rule as isVisible: only "0" means no login is needed, and null means login is
     * required.
     */
    public boolean isRequiredLogin() {
        return !"0".equals(requiredLogin);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FabItem fabItem = (FabItem) o;

        if (title != null ? !title.equals(fabItem.title) : fabItem.title != null)
            return false;
        if (address != null ? !address.equals(fabItem.address) : fabItem.address != null)
            return false;
        if (iconName != null ? !iconName.equals(fabItem.iconName) : fabItem.iconName != null)
            return false;
        if (iconURL != null ? !iconURL.equals(fabItem.iconURL) : fabItem.iconURL != null)
            return false;
        if (isVisible != null ? !isVisible.equals(fabItem.isVisible) : fabItem.isVisible != null)
            return false;
        if (priority != null ? !priority.equals(fabItem.priority) : fabItem.priority != null)
            return false;
        return requiredLogin != null ? requiredLogin.equals(fabItem.requiredLogin) : fabItem.requiredLogin == null;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, combined with the usual multiply-by-31 scheme;
        // each null field contributes 0.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (iconName != null ? iconName.hashCode() : 0);
        result = 31 * result + (iconURL != null ? iconURL.hashCode() : 0);
        result = 31 * result + (isVisible != null ? isVisible.hashCode() : 0);
        result = 31 * result + (priority != null ? priority.hashCode() : 0);
        result = 31 * result + (requiredLogin != null ? requiredLogin.hashCode() : 0);
        return result;
    }
}
