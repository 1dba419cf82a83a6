/*
 * Gson model of the corner points of a route's bounding box, southwest and northeast, each holding
 * a latitude and longitude read from the "lat" and "lng" keys.
 */
package it.elsavio.ecommerce.eprice.model.directions;

import com.google.gson.annotations.SerializedName;

/**
 * The route's viewport corners.
 */
public class Bounds {

    @SerializedName("southwest")
    Point southwest;

    @SerializedName("northeast")
    Point northeast;

    public Point getSouthwest() {
        return southwest;
    }

    public Point getNortheast() {
        return northeast;
    }

    public static class Point {

        @SerializedName("lat")
        double lat;

        @SerializedName("lng")
        double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

}
