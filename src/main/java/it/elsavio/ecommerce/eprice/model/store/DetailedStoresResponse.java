/*
 * Wrapper for a store list reply: a message, a validity flag, and the pickup points in body.
 */
package it.elsavio.ecommerce.eprice.model.store;

import java.util.List;

public final class DetailedStoresResponse {

    public String messaggio;
    public boolean valido;
    public List<DetailedStoreModel> body;

}
