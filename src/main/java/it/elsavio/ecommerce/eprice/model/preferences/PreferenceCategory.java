package it.elsavio.ecommerce.eprice.model.preferences;

import com.google.gson.annotations.SerializedName;

/**
 * One interest category of the interests JSON. userSelected is not in the JSON: the screen sets it.
 */
public class PreferenceCategory {
    @SerializedName("categoryId")
    String categoryId;
    @SerializedName("title")
    String title;
    @SerializedName("imageUrl")
    String imageUrl;
    boolean userSelected;

    public String getCategoryId() {
        return categoryId;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isUserSelected() {
        return userSelected;
    }

    public void setUserSelected(boolean userSelected) {
        this.userSelected = userSelected;
    }
}
