/*
 * Holds the parsed reply in two parts, the floating_button menu and the promo_button entry, either
 * of which is null when absent.
 */
package it.elsavio.ecommerce.eprice.model.fab;

import com.google.gson.annotations.SerializedName;

public class FabResponse {

@SerializedName("floating_button")
MenuFab menu;

@SerializedName("promo_button")
PromoFab promo;

    public PromoFab getPromo() {
        return promo;
    }

    public MenuFab getMenu() {
        return menu;
    }
}
