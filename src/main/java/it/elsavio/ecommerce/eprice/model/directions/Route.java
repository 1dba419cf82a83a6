/*
 * Wraps one parsed route. Distance and duration come from its first leg only, the parsed bounds
 * become a map LatLngBounds, and the overview polyline is handed back as its points string.
 */
package it.elsavio.ecommerce.eprice.model.directions;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Route {

    @SerializedName("legs")
    List<Leg> legs = null;

    @SerializedName("overview_polyline")
    OverviewPolyline overviewPolyline;

    @SerializedName("bounds")
    Bounds bounds;

    /**
     * A missing or empty leg list gives an empty string rather than null, the same as
     * DirectionsResponse does when there is no route.
     */
    public String getDistance() {
        return (legs == null||legs.isEmpty()) ? "" : legs.get(0).getDistance();
    }

    public String getDuration() {
        return (legs == null||legs.isEmpty()) ? "" : legs.get(0).getDuration();
    }

    public LatLngBounds getBounds() {
        if(bounds == null) {
            return null;
        }

        // LatLngBounds takes the southwest corner first and the northeast corner second, so the
        // two must not be swapped.
        return new LatLngBounds(
                new LatLng(bounds.getSouthwest().getLat(),bounds.getSouthwest().getLng()),
                new LatLng(bounds.getNortheast().getLat(),bounds.getNortheast().getLng()));
    }

    public String getPolyline() {
        return overviewPolyline == null ? null : overviewPolyline.getPoints();
    }

}
