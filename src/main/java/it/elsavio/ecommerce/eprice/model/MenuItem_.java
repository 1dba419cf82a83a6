/*
 * Generated ObjectBox metadata for MenuItem: static constants describe the entity and its twelve
 * properties, and the EntityInfo overrides return those constants so the store can build
 * MenuItemCursor through the factory and read ids through MenuItemIdGetter.
 */
package it.elsavio.ecommerce.eprice.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * CAUTION: Generated code. Do not modify!
 */
public final class MenuItem_ implements EntityInfo<MenuItem> {

    /**
     * Must equal the 1 in menuItemBuilder.id(1, ...) in MyObjectBox.
     */
    public static final int __ENTITY_ID = 1;
    public static final String __ENTITY_NAME = "MenuItem";
    public static final String __DB_NAME = "MenuItem";
    public static final Class<MenuItem> __ENTITY_CLASS = MenuItem.class;
    public static final CursorFactory<MenuItem> __CURSOR_FACTORY =
            new MenuItemCursor.Factory();
    static final MenuItemIdGetter __ID_GETTER = new MenuItemIdGetter();

    /**
     * Created before the Property fields because each of their constructors takes it; static
     * fields initialise in textual order, so placing it later would hand them null.
     */
    public final static MenuItem_ __INSTANCE = new MenuItem_();
    /**
     * First number is the position in __ALL_PROPERTIES, second the property id; here id sits at
     * position 0 with property id 2, and true marks it as the id property.
     */
    public final static Property id = new Property(__INSTANCE, 0, 2, long.class,
            "id", true, "id");
    public final static Property title = new Property(__INSTANCE, 1, 1, String.class,
            "title");
    /**
     * Positions run 0 to 11 in declaration order, but property ids do not: tree has id 10 and
     * parent id 12, exactly as in getModel, and MenuItemCursor reads these ids.
     */
    public final static Property tree = new Property(__INSTANCE, 2, 10, String.class,
            "tree");
    public final static Property parent = new Property(__INSTANCE, 3, 12, String.class,
            "parent");
    public final static Property isRoot = new Property(__INSTANCE, 4, 3, String.class,
            "isRoot");
    public final static Property isLast = new Property(__INSTANCE, 5, 4, String.class,
            "isLast");
    public final static Property address = new Property(__INSTANCE, 6, 5, String.class,
            "address");
    public final static Property iconName = new Property(__INSTANCE, 7, 6, String.class,
            "iconName");
    public final static Property iconURL = new Property(__INSTANCE, 8, 7, String.class,
            "iconURL");
    public final static Property isVisible = new Property(__INSTANCE, 9, 8, String.class,
            "isVisible");
    public final static Property isVisibleForAndroid = new Property(__INSTANCE, 10, 13,
            String.class, "isVisibleForAndroid");
    /**
     * Declared as Integer to match the boxed field, which getModel marks NON_PRIMITIVE_TYPE.
     */
    public final static Property priority = new Property(__INSTANCE, 11, 9,
            Integer.class, "priority");
    /**
     * The order here must follow the position numbers given above, so that index 2, for instance,
     * is tree.
     */
    public final static Property[] __ALL_PROPERTIES = new Property[]{
            id,
            title,
            tree,
            parent,
            isRoot,
            isLast,
            address,
            iconName,
            iconURL,
            isVisible,
            isVisibleForAndroid,
            priority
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
    public Class<MenuItem> getEntityClass() {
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
    public IdGetter<MenuItem> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<MenuItem> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class MenuItemIdGetter implements IdGetter<MenuItem> {

        @Override
        public long getId(MenuItem object) {
            return object.id;
        }
    }
}
