/*
 * Holds one leg's distance and duration objects as parsed by Gson and returns the text form of
 * each.
 */
package it.elsavio.ecommerce.eprice.model.directions;

import com.google.gson.annotations.SerializedName;

public class Leg {

    @SerializedName("distance")
    Distance distance;

    @SerializedName("duration")
    Duration duration;

    public String getDistance() {
        return distance.getText();
    }

    public String getDuration() {
        return duration.getText();
    }

}
