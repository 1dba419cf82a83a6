/*
 * Shows one level of a menu tree stored in an ObjectBox box of MenuItem rows and lets the user
 * move down and up through it. Each row's parent field holds a path whose segments are joined by
 * '|', and a row's tree value is the parent value its children carry. Clicking a row notifies the
 * listener, and if any rows have that row's tree as their parent, the list is replaced with them.
 * goUp drops the last path segment to return one level, falling back to the rows flagged as root.
 * Every list change redraws the whole list.
 */
package it.elsavio.ecommerce.eprice.webview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import io.objectbox.query.QueryBuilder;
import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.model.MenuItem;
import it.elsavio.ecommerce.eprice.model.MenuItem_;

import java.util.ArrayList;
import java.util.List;

class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {
	public static final int MENU_ID_PREFERENCES = -12345678;

	/**
	 * Caches the row's views; item is the whole row and receives the click listener.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		View item;
		ImageView icon;
		TextView text;
		View next;

		ViewHolder(View itemView) {
			super(itemView);
			item = itemView;
			icon = itemView.findViewById(R.id.icon);
			text = itemView.findViewById(R.id.text);
			next = itemView.findViewById(R.id.next);
		}
	}

	public interface ItemClickListener {
		/**
		 * Questo evento segnala a chi chiama che è stato cliccato un item di menu.
		 *
		 * @param address il link relativo all'item. A volta potrebbe mancare.
		 * @param last true se è l'ultimo item della lista (e quindi un menù foglia che può generare contenuto)
		 * @param root true se l'item cliccato è un figlio della root
		 */
		void onItemClicked(String address, boolean last, boolean root);
	}

	private final Context context;
	/**
	 * The level currently shown; setItems and goUp replace it wholesale.
	 */
	private final List<MenuItem> items = new ArrayList<>();
	/**
	 * May stay null; each call site checks it before notifying.
	 */
	private ItemClickListener listener;


	DrawerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_drawer, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		MenuItem item = items.get(position);
		// The icon is shown only when both the base URL and the file name are non-empty, and the
		// address is their concatenation.
		if (TextUtils.isEmpty(item.getIconURL()) || TextUtils.isEmpty(item.getIconName())) {
			holder.icon.setVisibility(View.GONE);
		} else {
			holder.icon.setVisibility(View.VISIBLE);
			String url = item.getIconURL() + item.getIconName();
			// Lower-casing the stable key makes URLs that differ only in letter case share one
			// Picasso cache entry.
			Picasso.with(context)
					.load(url)
					.stableKey(url.toLowerCase())
					.resizeDimen(R.dimen.drawer_icon_width, R.dimen.drawer_item_height)
					.centerInside()
					.into(holder.icon);
		}
		holder.text.setText(item.getTitle());
		// Se è l'ultimo item non mostriamo la freccia per dire che bisogna navigare ancora.
		holder.next.setVisibility(item.isLast() ? View.GONE : View.VISIBLE);
		// The listener hears the click before the child lookup, and its root flag is true only for
		// a root item that is also a leaf.
		holder.item.setOnClickListener(v -> {
			if (listener != null) {
				listener.onItemClicked(item.getAddress(), item.isLast(), item.isRoot() && item.isLast());
			}
			// Cerchiamo i figli dell'item cliccato
			List<MenuItem> children = App.getMenuBox(context)
					.query()
					.equal(MenuItem_.parent, item.getTree())
					.order(MenuItem_.priority, QueryBuilder.NULLS_LAST)
					.build()
					.find();
			// If the clicked row has no children, the current list stays in place.
			if (!children.isEmpty()) {
				// Se ci sono figli li mostriamo
				setItems(children);
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the hash of the tree string, so two rows with the same tree get the same
		// id.
		return items.get(position).getTree().hashCode();
	}

	public void setListener(ItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Copies the given rows, after passing them through addPreferencesItem, into the adapter's own
	 * list, so later changes to the caller's list do not reach it.
	 */
	void setItems(List<MenuItem> newItems) {
		items.clear();
		items.addAll(addPreferencesItem(newItems));
		notifyDataSetChanged();
	}

	/**
	 * Loads the top level: rows whose isRoot equals the string "1", ordered by priority with null
	 * priorities last.
	 */
	void resetItems() {
		setItems(App.getMenuBox(context)
				.query()
				.equal(MenuItem_.isRoot, "1")
				.order(MenuItem_.priority, QueryBuilder.NULLS_LAST)
				.build()
				.find());
	}

	/**
	 * Returns the list as given, so setItems shows exactly the rows it receives.
	 */
	public List<MenuItem> addPreferencesItem(List<MenuItem> newItems) {
		return newItems;
	}


	void goUp() {
		// The first row's parent identifies the current level. An empty list, or a level whose
		// rows have no parent, does nothing and makes no listener call.
		if (!items.isEmpty() && !TextUtils.isEmpty(items.get(0).getParent())) {
			String currentParent = items.get(0).getParent();
			// Trims the last segment: parent "A|B|C" loads the rows whose parent is "A|B", while
			// "A" has no separator and goes back to the root rows.
			if (currentParent.contains("|")) {
				items.clear();
				items.addAll(App.getMenuBox(context)
						.query()
						.equal(MenuItem_.parent, currentParent.substring(0, currentParent.lastIndexOf("|")))
						.order(MenuItem_.priority, QueryBuilder.NULLS_LAST)
						.build()
						.find());
				notifyDataSetChanged();
			} else {
				resetItems();
			}
			if (listener != null) {
				// A null address with last false marks a move up; root is true when the new level
				// is the root list.
				listener.onItemClicked(null, false, !currentParent.contains("|"));
			}
		}
	}

	/**
	 * Standalone entry point: it builds five strings, inserts "X" at index 2 to get one, two, X,
	 * three, four, five, and prints them as JSON between two separator lines.
	 */
	public static void main(String[] args) {
		System.out.println(" ----------------------------------------------------------------------------- ");
		List<String> elements = new ArrayList<>();
		elements.add("one");
		elements.add("two");
		elements.add("three");
		elements.add("four");
		elements.add("five");
		elements.add(2, "X");
		System.out.println(" elements = " + App.getGsonInstance().toJson(elements));
		System.out.println(" ----------------------------------------------------------------------------- ");
	}
}
