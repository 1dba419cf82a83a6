/*
 * Shows categories two per row in a RecyclerView and tracks which ones the user has picked, up to
 * MAX_SELECTABLE. setPreferenceCategories packs the flat list into Element rows. onBindViewHolder
 * draws a row and wires taps that flip the category's userSelected flag. getCategoriesSelected
 * scans all rows to rebuild the selection each time it is asked. Selection state lives on the
 * PreferenceCategory objects themselves, so the caller's list sees the same flags, and after each
 * tap the adapter redraws every row and reports the tapped category through onElementSelected.
 */
package it.elsavio.ecommerce.eprice.preferences;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.model.preferences.PreferenceCategory;
import it.elsavio.ecommerce.eprice.utils.CallBack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PreferencesAdapter extends RecyclerView.Adapter<PreferencesAdapter.PVH> {

    /**
     * Checked only when a tap would select a category. Flags set elsewhere, such as before
     * setPreferenceCategories, are not limited by it.
     */
    public final static int MAX_SELECTABLE = 5;

    /**
     * Used only to show the limit toast in the right cell's handler.
     */
    Context context;

    /**
     * Called after every tap on a visible cell, including one refused by the cap.
     */
    CallBack<PreferenceCategory> onElementSelected;

    public CallBack<PreferenceCategory> getOnElementSelected() {
        return this.onElementSelected;
    }

    public void setOnElementSelected(CallBack<PreferenceCategory> onElementSelected) {
        this.onElementSelected = onElementSelected;
    }

    /**
     * Holds one row: a header view shown only on row 0, a container for the category cells, and,
     * for each of the left and right cells, its image, title and selected marker.
     */
    public static class PVH extends RecyclerView.ViewHolder {
        View firtRow;
        View otherRows;
        View right;
        View left;

        View imageLeftBackground;
        View imageRightBackground;
        ImageView imageLeft;
        ImageView imageRight;
        TextView textLeft;
        TextView textRight;

        View leftSelected;
        View rightSelected;

        public PVH(View view) {
            super(view);
            this.firtRow = view.findViewById(R.id.firtRow);
            this.left = view.findViewById(R.id.left);
            this.right = view.findViewById(R.id.right);

            this.imageLeftBackground = view.findViewById(R.id.imageLeftBackground);
            this.imageRightBackground = view.findViewById(R.id.imageRIghtBackground);
            this.imageLeft = view.findViewById(R.id.imageLeft);
            this.imageRight = view.findViewById(R.id.imageRight);
            this.textLeft = view.findViewById(R.id.textLeft);
            this.textRight = view.findViewById(R.id.textRight);

            this.leftSelected = view.findViewById(R.id.leftSelected);
            this.rightSelected = view.findViewById(R.id.rightSelected);

            this.otherRows = view.findViewById(R.id.otherRows);
        }
    }

    public PreferencesAdapter(Context context) {
        this.context = context;
    }

    /**
     * Rows of at most two categories; null until setPreferenceCategories is first called.
     */
    List<Element> items;

    /**
     * Flattens the rows back in left-then-right order, undoing the pairing. Returns null, not an
     * empty list, before any categories are set.
     */
    public List<PreferenceCategory> getPreferenceCategories() {
        if (items == null)
            return null;
        List<PreferenceCategory> categories = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null) {
                if (items.get(i).getLeft() != null)
                    categories.add(items.get(i).getLeft());

                if (items.get(i).getRight() != null)
                    categories.add(items.get(i).getRight());
            }
        }
        return categories;
    }


    /**
     * Always replaces items, so a null list leaves an empty but non-null list and zero rows. Pairs
     * neighbours by index, e.g. five categories give rows [0,1], [2,3] and [4], with the last
     * right cell empty.
     */
    public void setPreferenceCategories(List<PreferenceCategory> categories) {
        items = new ArrayList<>();
        if (categories == null)
            return;
        // two categories per row
        for (int i = 0; i < categories.size(); i += 2) {
            items.add(new Element());
            items.get(items.size() - 1).setLeft(categories.get(i));
            if (categories.size() > i + 1)
                items.get(items.size() - 1).setRight(categories.get(i + 1));
        }
    }

    @Override
    public PVH onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itemlist_preference_category, viewGroup, false);
        return new PVH(view);
    }

    @Override
    public void onBindViewHolder(PVH holder, int position) {
        // Every view is reset first because holders are recycled. Without this, a row could keep
        // another row's title, image, marker or click listener.
        holder.firtRow.setVisibility(View.GONE);

        holder.leftSelected.setVisibility(View.GONE);
        holder.rightSelected.setVisibility(View.GONE);

        holder.imageLeft.setVisibility(View.GONE);
        holder.imageRight.setVisibility(View.GONE);

        holder.textLeft.setText("");
        holder.textRight.setText("");

        holder.otherRows.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps an empty cell's space in the layout.
        holder.left.setVisibility(View.INVISIBLE);
        holder.right.setVisibility(View.INVISIBLE);

        holder.left.setOnClickListener(null);
        holder.right.setOnClickListener(null);

        if (position == 0)
            holder.firtRow.setVisibility(View.VISIBLE);

        Element element = null;
        if (items != null && items.size() > 0 && items.size() > position)
            element = items.get(position);

        // A missing row, or one with no categories, stops here with at most the first-row header
        // showing.
        if (element == null || (element.getLeft() == null && element.getRight() == null))
            return;

        holder.otherRows.setVisibility(View.VISIBLE);

        PreferenceCategory leftCategory = element.getLeft();
        if (leftCategory != null) {
            holder.left.setVisibility(View.VISIBLE);

            if (leftCategory.getTitle() != null)
                holder.textLeft.setText(leftCategory.getTitle());

            if (!TextUtils.isEmpty(leftCategory.getImageUrl())) {
                holder.imageLeft.setVisibility(View.VISIBLE);
                Picasso.with(App.getContext())
                        .load(leftCategory.getImageUrl())
                        .fit()
                        .into(holder.imageLeft);
            }

            if (leftCategory.isUserSelected()) {
                holder.leftSelected.setVisibility(View.VISIBLE);
            }

            // Deselecting always succeeds. Selecting succeeds only while fewer than MAX_SELECTABLE
            // are selected; otherwise the tap does nothing beyond the redraw and callback.
            // notifyDataSetChanged redraws all rows so every marker stays current, and exceptions
            // are swallowed.
            holder.left.setOnClickListener(v -> {
                if (holder.left.getVisibility() != View.VISIBLE)
                    return;
                try {
                    if (items.get(position).left.isUserSelected())
                        items.get(position).left.setUserSelected(false);
                    else {
                        if (countSelectedElements() < MAX_SELECTABLE)
                            items.get(position).left.setUserSelected(true);
                    }

                    notifyDataSetChanged();

                    if (onElementSelected != null)
                        onElementSelected.onCallBack(leftCategory);
                } catch (Exception e) {

                }
            });
        }
        PreferenceCategory rightCategory = element.getRight();

        if (rightCategory != null) {
            holder.right.setVisibility(View.VISIBLE);

            if (rightCategory.getTitle() != null)
                holder.textRight.setText(rightCategory.getTitle());

            if (!TextUtils.isEmpty(rightCategory.getImageUrl())) {
                holder.imageRight.setVisibility(View.VISIBLE);
                Picasso.with(App.getContext())
                        .load(rightCategory.getImageUrl())
                        .fit()
                        .into(holder.imageRight);
            }

            if (rightCategory.isUserSelected()) {
                holder.rightSelected.setVisibility(View.VISIBLE);
            }

            holder.right.setOnClickListener(v -> {
                if (holder.right.getVisibility() != View.VISIBLE)
                    return;
                try {
                    if (items.get(position).right.isUserSelected())
                        items.get(position).right.setUserSelected(false);
                    else {
                        if (countSelectedElements() < MAX_SELECTABLE)
                            items.get(position).right.setUserSelected(true);
                    }

                    // Only this right-cell handler shows the limit toast. It appears whenever the
                    // count is at the cap after the tap, both when this tap reached it and when
                    // the tap was refused.
                    if (countSelectedElements() >= MAX_SELECTABLE && context != null) {
                        try {
                            Toast.makeText(context, context.getResources().getString(R.string.interests_max_element_inserted), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {

                        }
                    }
                    notifyDataSetChanged();
                    if (onElementSelected != null)
                        onElementSelected.onCallBack(rightCategory);
                } catch (Exception e) {

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts rows, not categories: seven categories give four rows.
        return items != null ? items.size() : 0;
    }

    /**
     * One row's pair. right is null in the last row when the category count is odd.
     */
    public static class Element {

        PreferenceCategory left;
        PreferenceCategory right;

        public PreferenceCategory getLeft() {
            return left;
        }

        public void setLeft(PreferenceCategory left) {
            this.left = left;
        }

        public PreferenceCategory getRight() {
            return right;
        }

        public void setRight(PreferenceCategory right) {
            this.right = right;
        }
    }

    /**
     * Collects the ids of selected categories in row order, left before right, skipping null ids.
     * The LinkedHashSet keeps that order and stores a repeated id once. Never null: before any
     * data it is an empty set.
     */
    public Set<String> getCategoriesSelected() {
        Set<String> categories = new LinkedHashSet<>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) != null) {
                    if (items.get(i).getLeft() != null && items.get(i).getLeft().getCategoryId() != null && items.get(i).getLeft().isUserSelected())
                        categories.add(items.get(i).getLeft().getCategoryId());
                    if (items.get(i).getRight() != null && items.get(i).getRight().getCategoryId() != null && items.get(i).getRight().isUserSelected())
                        categories.add(items.get(i).getRight().getCategoryId());
                }
            }
        }
        return categories;
    }

    /**
     * Returns the size of a fresh scan, so each call costs a pass over all rows and counts a
     * repeated id once. It is called from each tap handler and from drawNextButtons.
     */
    public int countSelectedElements() {
        Set<String> categoriesSelected = getCategoriesSelected();
        return categoriesSelected != null ? categoriesSelected.size() : 0;
    }
}
