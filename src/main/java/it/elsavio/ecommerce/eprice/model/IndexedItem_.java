/*
 * Generated ObjectBox metadata for IndexedItem: static constants describe the entity and its four
 * properties, and the EntityInfo overrides return those constants so the store can build
 * IndexedItemCursor through the cursor factory and read ids through the id getter.
 */
package it.elsavio.ecommerce.eprice.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * CAUTION: Generated code. Do not modify!
 */
public final class IndexedItem_ implements EntityInfo<IndexedItem> {

    /**
     * Must equal the 2 in indexedItemBuilder.id(2, ...) in MyObjectBox.
     */
    public static final int __ENTITY_ID = 2;
    public static final String __ENTITY_NAME = "IndexedItem";
    public static final String __DB_NAME = "IndexedItem";
    public static final Class<IndexedItem> __ENTITY_CLASS = IndexedItem.class;
    public static final CursorFactory<IndexedItem> __CURSOR_FACTORY =
            new IndexedItemCursor.Factory();
    static final IndexedItemIdGetter __ID_GETTER = new IndexedItemIdGetter();

    /**
     * Declared before the Property fields because each Property constructor takes it; static
     * fields initialise in textual order, so placing it later would pass them null.
     */
    public final static IndexedItem_ __INSTANCE = new IndexedItem_();
    /**
     * The first number is the position in __ALL_PROPERTIES and the second the property id; here
     * position 0, id 1, and true marks the id property.
     */
    public final static Property id = new Property(__INSTANCE, 0, 1, long.class,
            "id", true, "id");
    public final static Property url = new Property(__INSTANCE, 1, 2, String.class,
            "url");
    public final static Property title = new Property(__INSTANCE, 2, 3,
            String.class, "title");
    public final static Property time = new Property(__INSTANCE, 3, 4, long.class,
            "time");
    public final static Property[] __ALL_PROPERTIES = new Property[]{
            id,
            url,
            title,
            time
    };
    public final static Property __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<IndexedItem> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<IndexedItem> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<IndexedItem> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class IndexedItemIdGetter implements IdGetter<IndexedItem> {

        @Override
        public long getId(IndexedItem object) {
            return object.id;
        }
    }
}
