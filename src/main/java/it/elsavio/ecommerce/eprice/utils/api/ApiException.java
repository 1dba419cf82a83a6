package it.elsavio.ecommerce.eprice.utils.api;

import okhttp3.Call;
import okhttp3.Response;

/**
 * A failed API call: a network error, an HTTP error status or an unreadable body. An HTTP error
 * carries an empty message, so the screens fall back to their generic error text.
 */
public class ApiException extends Exception {

    public ApiException(Call call, Response response) {
        this(call, response, "");
    }

    public ApiException(Call call, Response response, String message) {
        super(message);
    }

    public ApiException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
