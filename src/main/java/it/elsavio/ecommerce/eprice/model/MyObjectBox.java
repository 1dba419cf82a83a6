/*
 * Generated ObjectBox entry point: builder creates a BoxStoreBuilder from the binary model that
 * getModel produces and registers the EntityInfo of FabItem, MenuItem and IndexedItem. getModel
 * declares each entity and property with a numeric id and a paired unique identifier; these ids
 * must match the Property and __ENTITY_ID constants in MenuItem_ and IndexedItem_, for example
 * MenuItem's tree with id 10.
 */
package it.elsavio.ecommerce.eprice.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

import it.elsavio.ecommerce.eprice.model.fab.FabItem_;

/**
 * CAUTION: Generated code. Do not modify!
 */
public class MyObjectBox {
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        // Each registered EntityInfo supplies the cursor factory and id getter the store uses for
        // that entity.
        builder.entity(FabItem_.__INSTANCE);
        builder.entity(MenuItem_.__INSTANCE);
        builder.entity(IndexedItem_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last entity id is 3 with the same identifier as FabItem below, because FabItem holds
        // the highest entity id in use.
        modelBuilder.lastEntityId(3, 401114599189642998L);
        modelBuilder.lastIndexId(1, 367474494178945649L);
        // Zero with identifier 0, since no relations are declared.
        modelBuilder.lastRelationId(0, 0L);

        // ENTITIES

        ModelBuilder.EntityBuilder fabItemBuilder = modelBuilder.entity("FabItem");
        // lastPropertyId 10 matches requiredLogin, the highest property id here; ids 3 and 4 are
        // absent from FabItem's list, and new properties must take ids above 10.
        fabItemBuilder.id(3, 401114599189642998L).lastPropertyId(10, 3937028681594046124L);
        fabItemBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
        // ID marks the key property and ID_SELF_ASSIGNABLE lets the stored id come from the
        // object, as the cursors do by passing entity.id into the completing collect call.
        fabItemBuilder.property("id", PropertyType.Long).id(1, 1029994792917020194L).flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        fabItemBuilder.property("title", PropertyType.String).id(2, 1257338953590015200L);
        fabItemBuilder.property("address", PropertyType.String).id(5, 8105686061160258920L);
        fabItemBuilder.property("iconName", PropertyType.String).id(6, 3746377410866609141L);
        fabItemBuilder.property("iconURL", PropertyType.String).id(7, 5492994094664179891L);
        fabItemBuilder.property("isVisible", PropertyType.String).id(8, 6917228951837734088L);
        // NON_PRIMITIVE_TYPE marks a boxed Int property, like the Integer priority in MenuItem, so
        // a null value can stay absent.
        fabItemBuilder.property("priority", PropertyType.Int).id(9, 3603703256011031294L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        fabItemBuilder.property("requiredLogin", PropertyType.String).id(10, 3937028681594046124L);
        // entityDone closes this entity before the next modelBuilder.entity call starts another.
        fabItemBuilder.entityDone();

        ModelBuilder.EntityBuilder menuItemBuilder = modelBuilder.entity("MenuItem");
        menuItemBuilder.id(1, 2333862964578935763L).lastPropertyId(13, 189787072303067969L);
        menuItemBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
        menuItemBuilder.property("id", PropertyType.Long).id(2, 4673837781396118066L).flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        menuItemBuilder.property("title", PropertyType.String).id(1, 142343146611958781L);
        menuItemBuilder.property("tree", PropertyType.String).id(10, 2816530310370662923L);
        menuItemBuilder.property("parent", PropertyType.String).id(12, 7951668218229849506L);
        menuItemBuilder.property("isRoot", PropertyType.String).id(3, 2317805000901215220L);
        menuItemBuilder.property("isLast", PropertyType.String).id(4, 1253833335513552367L);
        menuItemBuilder.property("address", PropertyType.String).id(5, 3119868464762042751L);
        menuItemBuilder.property("iconName", PropertyType.String).id(6, 8963177991491477773L);
        menuItemBuilder.property("iconURL", PropertyType.String).id(7, 6230339669759118860L);
        menuItemBuilder.property("isVisible", PropertyType.String).id(8, 3030991901815029517L);
        menuItemBuilder.property("isVisibleForAndroid", PropertyType.String).id(13, 189787072303067969L);
        menuItemBuilder.property("priority", PropertyType.Int).id(9, 6099702913034112822L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        menuItemBuilder.entityDone();

        ModelBuilder.EntityBuilder indexedItemBuilder = modelBuilder.entity("IndexedItem");
        indexedItemBuilder.id(2, 7708396964193041075L).lastPropertyId(4, 7736378913553793219L);
        indexedItemBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
        indexedItemBuilder.property("id", PropertyType.Long).id(1, 3351019621863276171L).flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        indexedItemBuilder.property("url", PropertyType.String).id(2, 6975296069189854413L);
        indexedItemBuilder.property("title", PropertyType.String).id(3, 5111875503901927189L);
        // NOT_NULL matches the primitive long time, which IndexedItemCursor always writes.
        indexedItemBuilder.property("time", PropertyType.Long).id(4, 7736378913553793219L).flags(PropertyFlags.NOT_NULL);
        indexedItemBuilder.entityDone();

        return modelBuilder.build();
    }
}
