/*
 * Generated ObjectBox cursor that writes IndexedItem objects: put reads the entity's fields, hands
 * them to the native cursor in one collect call, and stores the returned id back on the entity.
 */
package it.elsavio.ecommerce.eprice.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * CAUTION: Generated code. Do not modify!
 */
public final class IndexedItemCursor extends Cursor<IndexedItem> {
    private final static IndexedItem_.IndexedItemIdGetter ID_GETTER = IndexedItem_.__ID_GETTER;

    /**
     * Property ids cached from IndexedItem_ for every put; they must equal the ids declared in
     * MyObjectBox.getModel.
     */
    private final static int __ID_url = IndexedItem_.url.id;
    private final static int __ID_title = IndexedItem_.title.id;
    private final static int __ID_time = IndexedItem_.time.id;

    public IndexedItemCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, IndexedItem_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(IndexedItem entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(IndexedItem entity) {
        String url = entity.url;
        // A null string gets property id 0, which leaves its slot unused so nothing is written for
        // it.
        int __id1 = url != null ? __ID_url : 0;
        String title = entity.title;
        int __id2 = title != null ? __ID_title : 0;

        // This single call both opens and completes the write; an id of 0 asks the store for a new
        // id. time is primitive and is always written.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, url, __id2, title, 0, null, 0, null, __ID_time, entity.time, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements CursorFactory<IndexedItem> {
        @Override
        public Cursor<IndexedItem> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new IndexedItemCursor(tx, cursor, boxStore);
        }
    }
}
