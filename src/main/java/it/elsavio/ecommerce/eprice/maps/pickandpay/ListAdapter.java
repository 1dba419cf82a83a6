/*
 * Binds a list of stores to RecyclerView rows showing name, address, formatted distance and an
 * icon that marks a locker or an ordinary pickup point. Row taps go to a single optional listener.
 * The adapter keeps its own copy of the list, and updateDataset replaces that copy and refreshes
 * every row. Distances arrive in kilometres and are turned into display text by getStringDistance.
 */
package it.elsavio.ecommerce.eprice.maps.pickandpay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.model.store.DetailedStoreModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ListAdapter extends RecyclerView.Adapter {

    private final Context context;

    private final List<DetailedStoreModel> dataset;

    private OnStoreClickListener listener;

    ListAdapter(Context context, List<DetailedStoreModel> dataset) {
        this.context = context;
        // The copy means later changes to the caller's list don't reach the adapter; only
        // updateDataset changes what is shown.
        this.dataset = new ArrayList<>(dataset);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View inflated = LayoutInflater.from(context).inflate(R.layout.item_pick_and_pay, parent, false);
        return new ViewHolder(inflated);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        final DetailedStoreModel model = dataset.get(position);
        // The listener field is read when the tap happens, not at bind time. A listener set after
        // binding still gets clicks, and with no listener a tap does nothing.
        viewHolder.layout.setOnClickListener(view -> {
            final OnStoreClickListener listener = this.listener;
            if (listener != null) {
                listener.onStoreClicked(model);
            }
        });
        viewHolder.name.setText(model.getNome());
        viewHolder.address.setText(model.getFullAddress());
        // A null distance leaves the field blank instead of showing zero.
        viewHolder.distance.setText(model.distance == null ? "" : getStringDistance(model.distance.doubleValue()));
        viewHolder.icon.setImageResource(model.isLocker() ? R.drawable.ic_locker : R.drawable.ic_pickpay);
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the external code, so the same store keeps the same id across
        // updateDataset calls; the code must be non-null.
        return dataset.get(position).getCodiceEsterno().hashCode();
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    void updateDataset(List<DetailedStoreModel> dataset) {
        this.dataset.clear();
        this.dataset.addAll(dataset);
        // With no diff against the old contents, every row is rebound.
        notifyDataSetChanged();
    }

    void setOnStoreClickListener(OnStoreClickListener listener) {
        this.listener = listener;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        View layout;
        TextView name, address, distance;
        ImageView icon;

        ViewHolder(View v) {
            super(v);
            this.layout = v.findViewById(R.id.item_store_layout);
            this.name = v.findViewById(R.id.item_store_name);
            this.address = v.findViewById(R.id.item_store_address);
            this.icon = v.findViewById(R.id.item_store_icon);
            this.distance = v.findViewById(R.id.item_store_distance);
        }
    }

    /**
     * format the distance. If under Km -> format in meters (value round to 10 meters).
     *
     * @param distance distance, in Km
     * @return value to display
     */
    private String getStringDistance(double distance) {

        // Examples: 150.6 gives "151 Km", 12.34 gives "12.3 Km", and 0.456 gives round(45.6) = 46,
        // times 10, so "460 m". Locale.US keeps a dot as the decimal point on any device language.
        if (distance >= 100.0) {
            return String.format(Locale.US, "%.0f Km", distance);

        } else if (distance >= 1.0) {

            return String.format(Locale.US, "%.1f Km", distance);

        } else {

            // Times 100 counts tens of metres; rounding and then multiplying by 10 gives metres to
            // the nearest 10.
            long meters = Math.round(distance * 100) * 10;
            return meters + " m";
        }
    }

    interface OnStoreClickListener {
        void onStoreClicked(DetailedStoreModel model);
    }
}
