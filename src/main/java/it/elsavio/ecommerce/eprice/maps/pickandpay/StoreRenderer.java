/*
 * Controls how store markers are drawn by the clustering library. Single stores get their resource
 * icon. Groups get a bitmap made by rendering one shared ClusterView that shows the group size.
 * Only groups of three or more become a cluster marker.
 */
package it.elsavio.ecommerce.eprice.maps.pickandpay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import it.elsavio.ecommerce.eprice.R;

final class StoreRenderer extends DefaultClusterRenderer<StoreItem> {

    private final IconGenerator iconGenerator;

    private final ClusterView clusterView;

    StoreRenderer(Context context, GoogleMap map, ClusterManager<StoreItem> clusterManager) {
        super(context, map, clusterManager);
        this.iconGenerator = new IconGenerator(context.getApplicationContext());
        // A transparent background leaves only the circles drawn by ClusterView in the generated
        // bitmap.
        this.iconGenerator.setBackground(new ColorDrawable(Color.TRANSPARENT));

        this.clusterView = new ClusterView(context.getApplicationContext());
        final int size = context.getResources().getDimensionPixelSize(R.dimen.cluster_size);
        // This fixed square gives ClusterView its canvas size, and the badge is centered in it.
        this.clusterView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        this.iconGenerator.setContentView(clusterView);
    }

    @Override
    protected void onBeforeClusterItemRendered(StoreItem item, MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getIconRes()));
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<StoreItem> cluster, MarkerOptions markerOptions) {
        // One ClusterView serves every cluster, so its text must be set right before makeIcon
        // captures it as a bitmap; for example, 7 stores give "7".
        clusterView.setText(String.valueOf(cluster.getSize()));
        // Centers the icon on the cluster position instead of the default bottom-center anchor.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
    }


    @Override
    protected boolean shouldRenderAsCluster(Cluster<StoreItem> cluster) {
        // One or two stores show as separate markers; three or more merge, so a group of 3 becomes
        // a cluster.
        return cluster.getSize() > 2;
    }
}
