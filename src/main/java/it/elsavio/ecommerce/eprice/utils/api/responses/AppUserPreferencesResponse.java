/*
 * Holds the interests configuration parsed by ApiDispatcher.getUserInterests; Gson maps the JSON
 * keys given in SerializedName onto these fields.
 */
package it.elsavio.ecommerce.eprice.utils.api.responses;

import com.google.gson.annotations.SerializedName;

import it.elsavio.ecommerce.eprice.model.preferences.PreferenceCategory;

import java.util.List;

public class AppUserPreferencesResponse {
    @SerializedName("is_active")
    Boolean isActive;
    @SerializedName("current_version")
    Integer currentVersion;
    @SerializedName("update_version")
    Integer updateVersion;
    /**
     * Has no SerializedName, so Gson matches the JSON key "categories".
     */
    List<PreferenceCategory> categories;

    public Boolean getActive() {
        return isActive;
    }

    public void setActive(Boolean active) {
        isActive = active;
    }

    public Integer getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(Integer currentVersion) {
        this.currentVersion = currentVersion;
    }

    public Integer getUpdateVersion() {
        return updateVersion;
    }

    public void setUpdateVersion(Integer updateVersion) {
        this.updateVersion = updateVersion;
    }

    public List<PreferenceCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<PreferenceCategory> categories) {
        this.categories = categories;
    }
}
