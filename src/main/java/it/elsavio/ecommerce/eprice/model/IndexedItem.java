package it.elsavio.ecommerce.eprice.model;

/**
 * A page or search the user opened, kept in the IndexedItem box. IndexedItem_ and
 * IndexedItemCursor read and write these fields directly.
 */
public class IndexedItem {
    long id;
    String url;
    String title;
    long time;

    public IndexedItem() {
    }

    public IndexedItem(String url, String title) {
        this.url = url;
        this.title = title;
        this.time = System.currentTimeMillis();
    }
}
