/*
 * Menu entry that Gson fills from JSON and ObjectBox stores through MenuItemCursor and MenuItem_.
 * Flags such as root, last and visibility stay strings, and isRoot and isLast turn "1" into true.
 * A fixed EXIT_ITEM is built once in a static block with its own address and a priority of 999.
 */
package it.elsavio.ecommerce.eprice.model;

import com.google.gson.annotations.SerializedName;

public class MenuItem {

    public static final String ACTION_EXIT = "static_exit";
    public static final String ACTION_PICK_PAY = "pick-and-pay";
    public static final String ACTION_NOTIFICATIONS = "impostazioni-app";
    public static final String ACTION_INTERESTS = "interests";
    public static final String ACTION_BAR_CODE = "barcode-scanner";

    /**
     * The static block below fills this instance right after it is created, during class
     * initialisation.
     */
    public static final MenuItem EXIT_ITEM = new MenuItem();

    static {
        EXIT_ITEM.title = "Esci";
        EXIT_ITEM.tree = "000";
        EXIT_ITEM.isRoot = "1";
        EXIT_ITEM.isLast = "1";
        EXIT_ITEM.address = ACTION_EXIT;
        EXIT_ITEM.priority = 999;
        // Derives the numeric id from the tree string: "000".hashCode() is 48*31*31 + 48*31 + 48 =
        // 47664, so the exit item always has id 47664.
        EXIT_ITEM.id = EXIT_ITEM.tree.hashCode();
    }

    /**
     * The JSON key "_" feeds this numeric id, while the JSON key "id" goes into tree below;
     * MenuItemCursor stores this field as the ObjectBox id.
     */
    @SerializedName("_")
    long id;

    @SerializedName("title")
    String title;
    @SerializedName("id")
    String tree;
    @SerializedName("parentid")
    String parent;
    @SerializedName("isRoot")
    String isRoot;
    @SerializedName("isLast")
    String isLast;
    @SerializedName("address")
    String address;
    @SerializedName("iconName")
    String iconName;
    @SerializedName("iconURL")
    String iconURL;
    @SerializedName("isVisible")
    String isVisible;
    @SerializedName("isVisibleOnAndroid")
    String isVisibleForAndroid;
    /**
     * Boxed so a missing priority stays null; MenuItemCursor then writes no value for it.
     */
    @SerializedName("priority")
    Integer priority;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getParent() {
        return parent;
    }

    public String getTitle() {
        return title;
    }

    public String getTree() {
        return tree;
    }

    /**
     * True only for the exact string "1"; "0", "true" or any other text gives false, and the field
     * must be non-null.
     */
    public boolean isRoot() {
        return isRoot.equals("1");
    }

    public boolean isLast() {
        return isLast.equals("1");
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

    public String getIsVisible() {
        return isVisible;
    }

    public String getIsVisibleForAndroid() {
        return isVisibleForAndroid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTree(String tree) {
        this.tree = tree;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getIsRoot() {
        return isRoot;
    }

    public void setIsRoot(String isRoot) {
        this.isRoot = isRoot;
    }

    public String getIsLast() {
        return isLast;
    }

    public void setIsLast(String isLast) {
        this.isLast = isLast;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public void setIsVisible(String isVisible) {
        this.isVisible = isVisible;
    }

    public void setIsVisibleForAndroid(String isVisibleForAndroid) {
        this.isVisibleForAndroid = isVisibleForAndroid;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}
