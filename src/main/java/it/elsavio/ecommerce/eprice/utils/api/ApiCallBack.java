/*
 * Receives an asynchronous request's outcome: a parsed response or an ApiException.
 */
package it.elsavio.ecommerce.eprice.utils.api;

public interface ApiCallBack<T> {
    void onSuccess(T response);

    void onError(ApiException e);
}
