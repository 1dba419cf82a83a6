/*
 * Gson target for a suggestion reply: the JSON array under "d" becomes a list of Suggest entries.
 * Each Suggest holds "label" as text, "nl" as category, and the strings ns, kl, source and tu.
 * SearchItem's seven-argument constructor copies those four strings onto the row it builds.
 */
package it.elsavio.ecommerce.eprice.model.search;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class SuggestionResponse {

    @SerializedName("d")
    List<Suggest> result;

    /**
     * Returns the parsed list as held; it is null when the reply had no "d" key, so callers must
     * check before iterating.
     */
    public List<Suggest> getResult() {
        return result;
    }

    /**
     * Setters let text, category and the four extra strings be overwritten after parsing, before
     * they reach a SearchItem.
     */
    public static final class Suggest {
        @SerializedName("label")
        String text;
        @SerializedName("nl")
        String category;
        @SerializedName("ns")
        String ns;
        @SerializedName("kl")
        String kl;
        @SerializedName("source")
        String source;
        @SerializedName("tu")
        String tu;

        public String getText() {
            return text;
        }

        public String getCategory() {
            return category;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setCategory(String category) {
            this.category = category;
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

}
