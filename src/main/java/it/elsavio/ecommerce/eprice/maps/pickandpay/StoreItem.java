/*
 * Adapts a store to the clustering library's item interface. It exposes the store's location, its
 * name, and its external code as the snippet. It also picks the marker icon from whether the store
 * is a locker; the renderer calls getIconRes for each single marker.
 */
package it.elsavio.ecommerce.eprice.maps.pickandpay;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.model.store.DetailedStoreModel;

final class StoreItem implements ClusterItem {

    /**
     * Store relative to this marker
     */
    final DetailedStoreModel store;

    StoreItem(DetailedStoreModel store) {
        this.store = store;
    }

    @Override
    public LatLng getPosition() {
        return store.getLocation();
    }

    @Override
    public String getTitle() {
        return store.getNome();
    }

    @Override
    public String getSnippet() {
        return store.getCodiceEsterno();
    }

    boolean isLocker() {
        return store.isLocker();
    }

    int getIconRes() {
        return store.isLocker() ? R.drawable.ico_pp_self : R.drawable.ico_pp;
    }
}
