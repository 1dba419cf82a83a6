/*
 * Holds a Gson-parsed directions reply and reads distance and duration text from its first route
 * only.
 */
package it.elsavio.ecommerce.eprice.model.directions;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DirectionsResponse {

    @SerializedName("routes")
    List<Route> routes = null;

    public String getDistance() {
        Route route = getRoute();
        return route == null ? "" : route.getDistance();
    }

    public String getDuration() {
        Route route = getRoute();
        return route == null ? "" : route.getDuration();
    }

    /**
     * A null route list and an empty one both give null here, which the two getters above turn
     * into an empty string.
     */
    public Route getRoute() {
        return (routes == null||routes.isEmpty()) ? null : routes.get(0);
    }

}
