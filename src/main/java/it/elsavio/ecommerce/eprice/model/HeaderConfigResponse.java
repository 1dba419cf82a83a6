/*
 * Gson target for a JSON object whose "PagesNoHeader" and "PagesNoSearch" arrays become string
 * sets; absent keys leave the getters returning null.
 */
package it.elsavio.ecommerce.eprice.model;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

public final class HeaderConfigResponse {
    @SerializedName("PagesNoHeader")
    Set<String> headerlessPages;
    @SerializedName("PagesNoSearch")
    Set<String> searchlessPages;

    public Set<String> getHeaderlessPages() {
        return headerlessPages;
    }

    public Set<String> getSearchlessPages() {
        return searchlessPages;
    }
}
