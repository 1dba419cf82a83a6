/*
 * Writes FabItem objects into the ObjectBox store, and Factory lets the store create a cursor for
 * a given transaction. put sends the fields in two native calls, the first flagged PUT_FLAG_FIRST
 * and the second PUT_FLAG_COMPLETE. It then stores the returned id back on the entity. The
 * property ids are copied from FabItem_ once, when the class loads.
 */
package it.elsavio.ecommerce.eprice.model.fab;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class FabItemCursor extends Cursor<FabItem> {
    private static final FabItem_.FabItemIdGetter ID_GETTER = FabItem_.__ID_GETTER;

    private static final int __ID_title = FabItem_.title.id;
    private static final int __ID_address = FabItem_.address.id;
    private static final int __ID_iconName = FabItem_.iconName.id;
    private static final int __ID_iconURL = FabItem_.iconURL.id;
    private static final int __ID_isVisible = FabItem_.isVisible.id;
    private static final int __ID_priority = FabItem_.priority.id;
    private static final int __ID_requiredLogin = FabItem_.requiredLogin.id;

    public FabItemCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FabItem_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(FabItem entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @return The ID of the inserted entity
     */
    @Override
    public final long put(FabItem entity) {
        // Each value is paired with its property id, or with 0 when the value is null, so null
        // fields go out without a property id.
        String title = entity.getTitle();
        int __id1 = title != null ? __ID_title : 0;
        String address = entity.getAddress();
        int __id2 = address != null ? __ID_address : 0;
        String iconName = entity.getIconName();
        int __id3 = iconName != null ? __ID_iconName : 0;
        String iconURL = entity.getIconURL();
        int __id4 = iconURL != null ? __ID_iconURL : 0;
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, title, __id2, address, __id3, iconName, __id4, iconURL);
        // isVisible and requiredLogin are read as raw fields rather than through the boolean
        // getters, so the stored strings, such as "0", stay unchanged.
        String isVisible = entity.isVisible;
        int __id5 = isVisible != null ? __ID_isVisible : 0;
        String requiredLogin = entity.requiredLogin;
        int __id6 = requiredLogin != null ? __ID_requiredLogin : 0;
        Integer priority = entity.getPriority();
        // Priority is unboxed only when present; a null priority sends id 0 and value 0.
        int __id7 = priority == null ? 0 : __ID_priority;
        // The entity's current id goes with the final call. The id the store returns is written
        // back so that later puts address the same record.
        long id = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE, __id5, isVisible, __id6, requiredLogin, 0, null, 0, null, __id7, __id7 != 0 ? priority.intValue() : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        entity.setId( id);
        return id;
    }

    /**
     * Creates a {@link FabItemCursor} for each requested entity.
     */
    static final class Factory implements CursorFactory<FabItem> {
        @Override
        public Cursor<FabItem> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new FabItemCursor(tx, cursor, boxStore);
        }
    }
}
