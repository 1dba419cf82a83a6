/*
 * Gson holder for an encoded polyline string from "points"; decoding it into coordinates is left
 * to the caller.
 */
package it.elsavio.ecommerce.eprice.model.directions;

import com.google.gson.annotations.SerializedName;

/**
 * The route's encoded polyline.
 */
public class OverviewPolyline {

    @SerializedName("points")
    String points;

    public String getPoints() {
        return points;
    }

}
