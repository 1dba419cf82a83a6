/*
 * Adapts Volley's transport interface to OkHttp. For each Volley request it derives a client with
 * that request's timeout, copies the URL, headers, body and method into an OkHttp request, and
 * runs it synchronously on the calling thread. The status, headers and body stream of the OkHttp
 * response become a Volley HttpResponse, and the stream is left for Volley to read.
 */
package it.elsavio.ecommerce.eprice.utils.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley transport that runs each request on the given OkHttp client.
 */
public class OkHttpStack extends BaseHttpStack {
    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        int timeout = request.getTimeoutMs();
        // newBuilder shares the base client's settings and pools while applying the request's own
        // timeout to connect, read and write alike.
        OkHttpClient timed = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        // Added after the request's own headers, so for a name that appears in both, the value
        // from the additional headers wins.
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            builder.addHeader(h.getKey(), h.getValue());
        }
        byte[] body = request.getBody();
        // No body gives a null RequestBody; the method switch decides whether that is allowed.
        RequestBody rq = body == null ? null : RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                // Volley's legacy method: it becomes POST when there is a body and GET otherwise.
                if (rq != null) builder.post(rq); else builder.get();
                break;
            case Request.Method.GET: builder.get(); break;
            case Request.Method.HEAD: builder.head(); break;
            case Request.Method.DELETE: builder.delete(rq); break;
            // OkHttp rejects POST, PUT and PATCH without a body, so a missing body is replaced by
            // an empty one.
            case Request.Method.POST: builder.post(empty(rq)); break;
            case Request.Method.PUT: builder.put(empty(rq)); break;
            case Request.Method.PATCH: builder.patch(empty(rq)); break;
            // OPTIONS and TRACE are sent without a body, even when the Volley request has one.
            case Request.Method.OPTIONS: builder.method("OPTIONS", null); break;
            case Request.Method.TRACE: builder.method("TRACE", null); break;
            default: throw new IllegalStateException("Unknown method type.");
        }

        Response response = timed.newCall(builder.build()).execute();
        List<Header> responseHeaders = new ArrayList<>();
        for (int i = 0; i < response.headers().size(); i++) {
            // Copied one by one in order, so repeated header names stay separate entries.
            responseHeaders.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            // Without a body the response carries only the status and headers.
            return new HttpResponse(response.code(), responseHeaders);
        }
        return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(), responseBody.byteStream());
    }

    private static RequestBody empty(RequestBody rq) {
        return rq != null ? rq : RequestBody.create(null, new byte[0]);
    }
}
