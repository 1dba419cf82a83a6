/*
 * Turns a parsed list of recent searches into SearchItem rows for display. Each RecentSearch wraps
 * a SearchObject under the key "traceObject". That object's "name" and "url" become the item's
 * text and url.
 */
package it.elsavio.ecommerce.eprice.model.search;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import it.elsavio.ecommerce.eprice.R;

import java.util.ArrayList;
import java.util.List;

public final class RecentSearchesResponse {

    @SerializedName("searches")
    List<RecentSearch> searches;

    /**
     * Skips entries with no traceObject. Only the first entry kept gets the localized
     * recent-searches hint; later ones get a null hint. Every item has isBold false and hasArrow
     * true. A null searches list gives an empty list, never null.
     */
    public List<SearchItem> getSearchItems(Context c) {
        List<SearchItem> result = new ArrayList<>();

        if (searches!=null) {
            boolean first = true;
            for (RecentSearch search : searches) {
                if (search.searchObject!=null) {
                    SearchItem item = new SearchItem(search.searchObject.text, first ? c.getString(R.string.top_bar_recent_searches_hint) : null, null, search.searchObject.url, false, true);
                    result.add(item);
                    first = false;
                }
            }
        }

        return result;
    }

    final static class SearchObject {

        @SerializedName("name")
        String text;
        @SerializedName("url")
        String url;

    }

    final static class RecentSearch {

        @SerializedName("traceObject")
        SearchObject searchObject;

    }

}
