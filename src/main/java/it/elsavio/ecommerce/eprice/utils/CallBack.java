package it.elsavio.ecommerce.eprice.utils;

/**
 * Callback generica per dare una callback dopo
 * l'esecuzione di un'operazione asincrona
 *
 * @param <T> specifica il tipo di passaggio dati della callback
 */
public interface CallBack<T> {
    /**
     * This is the only abstract method, so an implementation can be a lambda.
     */
    void onCallBack(T data);
}
