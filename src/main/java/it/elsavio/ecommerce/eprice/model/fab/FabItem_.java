/*
 * Describes the FabItem entity to ObjectBox: its names, its entity id, its eight properties, the
 * id property, how to read an object's id and which cursor factory to use. The store reaches these
 * through the EntityInfo getters, all of which return the static fields. FabItemCursor reads each
 * Property's id from here. __INSTANCE is declared before the Property fields because each of them
 * is built with it.
 */
package it.elsavio.ecommerce.eprice.model.fab;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class FabItem_ implements EntityInfo<FabItem> {

    public static final String __DB_NAME = "FabItem";
    /**
     * The entity id 3 identifies FabItem to the store alongside its name; getEntityId returns it.
     */
    public static final int __ENTITY_ID = 3;
    public static final String __ENTITY_NAME = "FabItem";

    public static final Class<FabItem> __ENTITY_CLASS = FabItem.class;

    public static final CursorFactory<FabItem> __CURSOR_FACTORY = new FabItemCursor.Factory();

    final static FabItemIdGetter __ID_GETTER = new FabItemIdGetter();

    public final static FabItem_ __INSTANCE = new FabItem_();

    /**
     * The first number runs from 0 to 7 in the same order as __ALL_PROPERTIES. Only id gets the
     * extra true flag and repeats its name, and it is also __ID_PROPERTY.
     */
    public final static Property id = new Property(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property title = new Property(__INSTANCE, 1, 2, String.class, "title");
    public final static Property address = new Property(__INSTANCE, 2, 5, String.class, "address");
    public final static Property iconName = new Property(__INSTANCE, 3, 6, String.class, "iconName");
    public final static Property iconURL = new Property(__INSTANCE, 4, 7, String.class, "iconURL");
    public final static Property isVisible = new Property(__INSTANCE, 5, 8, String.class, "isVisible");
    public final static Property priority = new Property(__INSTANCE, 6, 9, Integer.class, "priority");
    public final static Property requiredLogin = new Property(__INSTANCE, 7, 10, String.class, "requiredLogin");


    public final static Property[] __ALL_PROPERTIES = new Property[]{
            id,
            title,
            address,
            iconName,
            iconURL,
            isVisible,
            priority,
            requiredLogin
    };

    public final static Property __ID_PROPERTY = id;

    @Override
    public Class<FabItem> getEntityClass() {
        return __ENTITY_CLASS;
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
    public IdGetter<FabItem> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<FabItem> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    /**
     * Reads the id through FabItem.getId, the same value that FabItemCursor.put writes back with
     * setId.
     */
    static final class FabItemIdGetter implements IdGetter<FabItem> {
        @Override
        public long getId(FabItem object) {
            return object.getId();
        }
    }
}
