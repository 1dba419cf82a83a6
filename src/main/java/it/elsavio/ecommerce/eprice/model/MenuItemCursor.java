/*
 * Generated ObjectBox cursor that writes MenuItem objects. put spreads the eleven stored fields
 * over three collect calls that must run in order: the first, flagged PUT_FLAG_FIRST, opens the
 * write; the second adds more values; the third, flagged PUT_FLAG_COMPLETE, closes it and returns
 * the id, which put stores back on the entity.
 */
package it.elsavio.ecommerce.eprice.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * CAUTION: Generated code. Do not modify!
 */
public final class MenuItemCursor extends Cursor<MenuItem> {
    private final static MenuItem_.MenuItemIdGetter ID_GETTER = MenuItem_.__ID_GETTER;

    /**
     * Property ids copied once from MenuItem_; for example __ID_tree is 10, matching tree in
     * MyObjectBox.getModel.
     */
    private final static int __ID_title = MenuItem_.title.id;
    private final static int __ID_tree = MenuItem_.tree.id;
    private final static int __ID_parent = MenuItem_.parent.id;
    private final static int __ID_isRoot = MenuItem_.isRoot.id;
    private final static int __ID_isLast = MenuItem_.isLast.id;
    private final static int __ID_address = MenuItem_.address.id;
    private final static int __ID_iconName = MenuItem_.iconName.id;
    private final static int __ID_iconURL = MenuItem_.iconURL.id;
    private final static int __ID_isVisible = MenuItem_.isVisible.id;
    private final static int __ID_isVisibleForAndroid = MenuItem_.isVisibleForAndroid.id;
    private final static int __ID_priority = MenuItem_.priority.id;

    public MenuItemCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, MenuItem_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(MenuItem entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(MenuItem entity) {
        String title = entity.title;
        // A null field gets property id 0 so its slot is skipped and nothing is written for it.
        int __id1 = title != null ? __ID_title : 0;
        String tree = entity.tree;
        int __id2 = tree != null ? __ID_tree : 0;
        String parent = entity.parent;
        int __id3 = parent != null ? __ID_parent : 0;
        String isRoot = entity.isRoot;
        int __id4 = isRoot != null ? __ID_isRoot : 0;

        // Key 0 here because the id is only supplied in the completing call; these four strings
        // fill every string slot of this call.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, title, __id2, tree, __id3, parent, __id4,
                isRoot);

        String isLast = entity.isLast;
        int __id5 = isLast != null ? __ID_isLast : 0;
        String address = entity.address;
        int __id6 = address != null ? __ID_address : 0;
        String iconName = entity.iconName;
        int __id7 = iconName != null ? __ID_iconName : 0;
        String iconURL = entity.iconURL;
        int __id8 = iconURL != null ? __ID_iconURL : 0;

        // Neither flag is set, so this call only adds values to the write opened above.
        collect400000(cursor, 0, 0, __id5, isLast, __id6, address, __id7, iconName, __id8, iconURL);

        String isVisible = entity.isVisible;
        int __id9 = isVisible != null ? __ID_isVisible : 0;
        String isVisibleForAndroid = entity.isVisibleForAndroid;
        int __id10 = isVisibleForAndroid != null ? __ID_isVisibleForAndroid : 0;
        Integer priority = entity.priority;
        // Unboxes priority only when non-null, so a null Integer does not throw: priority null
        // gives __id11 = 0 and value 0, and the slot is skipped.
        int __id11 = priority != null ? __ID_priority : 0;

        // The entity's own id goes in with the completing call; 0 asks the store to assign a new
        // one.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                __id9, isVisible, __id10, isVisibleForAndroid, 0, null, 0, null, __id11,
                __id11 != 0 ? priority : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements CursorFactory<MenuItem> {
        @Override
        public Cursor<MenuItem> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new MenuItemCursor(tx, cursor, boxStore);
        }
    }
}
