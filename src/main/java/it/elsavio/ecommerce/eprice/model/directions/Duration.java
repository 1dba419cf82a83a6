/*
 * Gson holder for a route duration's display text, taken from the "text" key.
 */
package it.elsavio.ecommerce.eprice.model.directions;

import com.google.gson.annotations.SerializedName;

public class Duration {

    @SerializedName("text")
    String text;

    public String getText() {
        return text;
    }

}
