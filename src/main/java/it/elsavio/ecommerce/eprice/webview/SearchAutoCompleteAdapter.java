/*
 * Supplies rows for a search autocomplete list. A Filter fetches suggestions over blocking HTTP on
 * its worker thread, and publishResults swaps them into the shared items list on the UI thread.
 * getView then renders each row. An empty query gives the user's recent searches plus a categories
 * entry, and a non-empty query gives remote suggestions plus a history entry. Both extra entries
 * come from cached menu settings and are left out when those are absent.
 */
package it.elsavio.ecommerce.eprice.webview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.Gson;

import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.model.MenuResponse;
import it.elsavio.ecommerce.eprice.model.search.RecentSearchesResponse;
import it.elsavio.ecommerce.eprice.model.search.SearchItem;
import it.elsavio.ecommerce.eprice.model.search.SuggestionResponse;
import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.utils.SettingsManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class SearchAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    /**
     * Rows currently shown. Only publishResults replaces them, and performFiltering copies them,
     * each under this list's own lock.
     */
    private final List<SearchItem> items = new ArrayList<>();
    private OnArrowListener arrowListener;

    /**
     * Written by setUserId and read on the filtering thread, hence volatile. A null or empty id
     * skips the recent-searches request.
     */
    private volatile String userId;

    SearchAutoCompleteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SearchItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the row text, so two rows with equal text get the same id.
        SearchItem item = getItem(position);
        return item.getText().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given, otherwise inflates a new row without
        // attaching it to the parent.
        View v = convertView == null
                ? LayoutInflater.from(context)
                .inflate(R.layout.item_search_suggest, parent, false)
                : convertView;
        TextView textContent = v.findViewById(R.id.text_content);
        TextView textHint = v.findViewById(R.id.text_hint);
        TextView textSubtext = v.findViewById(R.id.text_subtext);
        View arrow = v.findViewById(R.id.arrow);

        final SearchItem item = getItem(position);
        textContent.setText(item.getText());
        textContent.setTypeface(null, item.isBold() ? Typeface.BOLD : Typeface.NORMAL);
        textHint.setText(item.getHint());
        // Hint and subtext views are hidden when their text is null or empty, so the row shrinks
        // to the main text.
        textHint.setVisibility(TextUtils.isEmpty(item.getHint()) ? View.GONE : View.VISIBLE);
        textSubtext.setText(item.getSubtext());
        textSubtext.setVisibility(TextUtils.isEmpty(item.getSubtext()) ? View.GONE : View.VISIBLE);
        arrow.setVisibility(item.hasArrow() ? View.VISIBLE : View.GONE);
        // A new listener is set on every bind, so a recycled row reports the item it shows now,
        // not the one it first showed.
        arrow.setOnClickListener(view -> {
            if (arrowListener != null) {
                arrowListener.onArrowClicked(item);
            }
        });
        return v;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Log.d(TAG, "Constraint: " + constraint);
                FilterResults filterResults = new FilterResults();
                List<SearchItem> searchItems = new ArrayList<>();
                // Settings are read from the cache without waiting; null means none are loaded,
                // and the categories or history entry is then skipped.
                MenuResponse menu = SettingsManager.getSettingsNow();
                if (TextUtils.isEmpty(constraint)) {
                    if (!TextUtils.isEmpty(userId)) {
                        searchItems.addAll(getRecentSuggestions());
                    }
                    if (menu != null) {
                        SearchItem categories = new SearchItem(context.getString(R.string.search_item_categories), null, null,
                                menu.getOk_url_stores(), true, false);
                        searchItems.add(categories);
                    }
                    filterResults.values = searchItems;
                    filterResults.count = searchItems.size();
                } else {
                    searchItems.addAll(getSuggestions(constraint.toString()));
                    // Recorded before the history entry is added, because after that the list is
                    // never empty while menu is present.
                    boolean notSuggestions = searchItems.isEmpty();
                    if (menu != null) {
                        SearchItem history = new SearchItem(context.getString(R.string.search_item_history), null, null,
                                menu.getOk_url_search(), true, false);
                        searchItems.add(history);
                    }
                    // If the query got no remote suggestions and rows are already shown, those
                    // rows are kept instead of a list holding only the history entry. Example:
                    // typing a letter that returns nothing leaves the previous suggestions on
                    // screen.
                    if (items.isEmpty() || !notSuggestions) {
                        filterResults.values = searchItems;
                        filterResults.count = searchItems.size();
                    } else {
                        List<SearchItem> itemsCopy;
                        synchronized (items) {
                            // Copied under the lock because publishResults may be clearing and
                            // refilling items on the UI thread at the same moment.
                            itemsCopy = new ArrayList<>(items);
                        }
                        filterResults.values = itemsCopy;
                        filterResults.count = itemsCopy.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A zero count leaves the list and view untouched. Example: an empty query with no
                // user id and no cached menu yields count 0, so the old rows stay.
                if (results != null && results.count > 0) {
                    synchronized (items) {
                        items.clear();
                        //noinspection unchecked
                        items.addAll((List<SearchItem>) results.values);
                    }
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Blocking GET for the user's recent searches, meant to run on the filtering thread. A bad
     * URL, network error or parse error is logged and gives an empty list instead of an exception.
     */
    private List<SearchItem> getRecentSuggestions() {
        List<SearchItem> searchItems = new ArrayList<>();
        String url = String.format("https://mpfo.store.example/api/timeline/GetTimelineRecentSearches?channel=EPD,EPM,EPA&sessionid=%s", userId);
        URL jsonUrl = null;
        try {
            jsonUrl = new URL(url);
        } catch (MalformedURLException e) {
            Log.e(TAG, "URL can not be parsed", e);
        }
        if (jsonUrl == null) {
            return searchItems;
        }
        // Response lines are joined without separators and then parsed as one JSON document.
        try (InputStream stream = jsonUrl.openStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            StringBuilder json = new StringBuilder();
            String inputStr;
            while ((inputStr = reader.readLine()) != null) {
                json.append(inputStr);
            }
            Log.d(TAG, "Recent response: " + json);
            RecentSearchesResponse recentSearchesResponse = new Gson().fromJson(json.toString(), RecentSearchesResponse.class);
            searchItems.addAll(recentSearchesResponse.getSearchItems(context));
        } catch (Exception e) {
            Log.e(TAG, "Can not get recent searches", e);
        }
        return searchItems;
    }

    private static final String TAG = "SearchAdapter";

    /**
     * Blocking request to the suggestion service, with the query URL-encoded as UTF-8. Each result
     * becomes one row carrying its source suggest, and any failure is logged and gives an empty
     * list.
     */
    private List<SearchItem> getSuggestions(String query) {
        Log.v(TAG, "Search query: " + query);
        List<SearchItem> searchItems = new ArrayList<>();
        URL jsonUrl = null;
        try {
            String jsonUrlStr = String.format("https://suggestion.store.example/a/?q=%s&id_sito=0&v=0&canale=app", URLEncoder.encode(query, "utf-8"));
            jsonUrl = new URL(jsonUrlStr);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Suggests URL error for: " + query, e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Can not get suggests for query: " + query, e);
        }
        if (jsonUrl == null) {
            return searchItems;
        }
        try (InputStream stream = jsonUrl.openStream()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                StringBuilder jsonBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = reader.readLine()) != null) {
                    jsonBuilder.append(inputStr);
                }
                // The response may wrap the JSON object, keep only the outermost braces
                int sIdx = jsonBuilder.indexOf("{");
                // Example: for a body like cb({...}); sIdx is the first '{' and eIdx is one past
                // the last '}', so the substring is just the object. No braces, or a '}' only
                // before the first '{', gives no rows.
                int eIdx = jsonBuilder.lastIndexOf("}") + 1;
                if (sIdx < 0 || eIdx <= sIdx) {
                    return searchItems;
                }
                String json = jsonBuilder.substring(sIdx, eIdx);

                SuggestionResponse jsonResponse = new Gson().fromJson(json, SuggestionResponse.class);
                List<SuggestionResponse.Suggest> suggests = jsonResponse.getResult();
                // An empty list returned here lets performFiltering keep the rows already shown.
                if (suggests == null || suggests.isEmpty()) {
                    Log.d(TAG, "Empty result for: " + jsonUrl);
                    return searchItems;
                }
                for (int i = 0; i < suggests.size(); ++i) {
                    // Example: text tv with category Audio passes "in Audio" and true for the
                    // category flag. An empty category passes null and false.
                    SearchItem item = new SearchItem(suggests.get(i).getText(), null, TextUtils.isEmpty(suggests.get(i).getCategory()) ? null :
                            "in " + suggests.get(i).getCategory(), null, !TextUtils.isEmpty(suggests.get(i).getCategory()), true, suggests.get(i));
                    searchItems.add(item);
                }
                return searchItems;
            }
        } catch (Exception e) {
            Log.e(TAG, "Can not get suggests for query: " + query, e);
        }
        return searchItems;
    }

    /**
     * Used only by filtering runs that read it after this write.
     */
    void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The listener is read at click time, so it can be set after rows are bound; while it is null,
     * arrow taps do nothing.
     */
    void setArrowListener(OnArrowListener arrowListener) {
        this.arrowListener = arrowListener;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Called with the bound item when that row's arrow view is tapped.
     */
    public interface OnArrowListener {
        void onArrowClicked(SearchItem item);
    }
}
