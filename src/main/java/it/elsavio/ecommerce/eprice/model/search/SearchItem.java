/*
 * Display row for a search suggestion or a recent search. It holds final text, hint, subtext and
 * url fields and the bold and arrow flags. It also has four mutable serialized strings, ns, kl,
 * source and tu, which the constructor copies from a SuggestionResponse.Suggest when one is given.
 * equals() and hashCode() depend only on text and url.
 */
package it.elsavio.ecommerce.eprice.model.search;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class SearchItem {

    private final String text;
    private final String hint;
    private final String subtext;
    private final String url;
    private final boolean isBold;
    private final boolean hasArrow;
    @SerializedName("ns")
    String ns;
    @SerializedName("kl")
    String kl;
    @SerializedName("source")
    String source;
    @SerializedName("tu")
    String tu;

    /**
     * When suggest is null, the four extra fields stay null; the six-argument constructor always
     * takes this path.
     */
    public SearchItem(String text, String hint, String subtext, String url, boolean isBold, boolean hasArrow, SuggestionResponse.Suggest suggest) {
        this.text = text;
        this.hint = hint;
        this.subtext = subtext;
        this.url = url;
        this.isBold = isBold;
        this.hasArrow = hasArrow;
        if (suggest!=null) {
            setKl(suggest.getKl());
            setNs(suggest.getNs());
            setSource(suggest.getSource());
            setTu(suggest.getTu());
        }
    }

    public SearchItem(String text, String hint, String subtext, String url, boolean isBold, boolean hasArrow) {
        this(text, hint, subtext, url, isBold, hasArrow, null);
    }

    public String getText() {
        return text;
    }

    public String getHint() {
        return hint;
    }

    public String getSubtext() {
        return subtext;
    }

    public String getUrl() {
        return url;
    }

    public boolean isBold() {
        return isBold;
    }

    public boolean hasArrow() {
        return hasArrow;
    }

    @Override
    public String toString() {
        return this.text;
    }

    /**
     * Hashes url, or text when url is null or empty. Equal items share text and url, so they hash
     * alike. For example, two items with text "tv" and url null both hash to "tv".hashCode().
     */
    @Override
    public int hashCode() {
        return (TextUtils.isEmpty(url) ? text : url).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SearchItem that = (SearchItem) o;

        // text is dereferenced with no null check, so this item must have non-null text when
        // equals() is called.
        if (!text.equals(that.text))
            return false;
        // A null url matches only another null url; here an empty string counts as a real value,
        // not as null.
        return url != null ? url.equals(that.url) : that.url == null;

    }

    /**
     * Returns the same value as hasArrow().
     */
    public boolean isHasArrow() {
        return hasArrow;
    }

    public String getNs() {
        return ns;
    }

    public void setNs(String ns) {
        this.ns = ns;
    }

    public String getKl() {
        return kl;
    }

    public void setKl(String kl) {
        this.kl = kl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTu() {
        return tu;
    }

    public void setTu(String tu) {
        this.tu = tu;
    }
}
