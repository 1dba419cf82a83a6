/*
 * Pairs the root button's settings with the list of FabItem entries read from the elements array.
 */
package it.elsavio.ecommerce.eprice.model.fab;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MenuFab {
@SerializedName("root")
RootFab root;
@SerializedName("elements")
List<FabItem> fabs;

    public RootFab getRoot() {
        return root;
    }

    public List<FabItem> getFabs() {
        return fabs;
    }
}
