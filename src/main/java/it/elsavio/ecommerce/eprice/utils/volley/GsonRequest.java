package it.elsavio.ecommerce.eprice.utils.volley;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import it.elsavio.ecommerce.eprice.utils.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

/**
 * Make an HTTP request and return a parsed JSON object from the response. Uses the Gson library for parsing.
 *
 * @param <T> the Java type to parse the resulting JSON into
 */
public class GsonRequest<T> extends Request<T> {

	private final Gson mGson;
	private final Class<T> mClazz;
	private Type mType;
	private final Response.Listener<T> mListener;


	/**
	 * Make a GET request and return a parsed object from JSON.
	 *
	 * @param url      URL of the request to make
	 * @param clazz    Relevant class object, for Gson's reflection
	 */
	public GsonRequest(String url, Class<T> clazz,
					   Response.Listener<T> listener, Response.ErrorListener errorListener) {
		this(Method.GET, url, clazz, listener, errorListener);
	}

	/**
	 * Make a request and return a parsed object from JSON.
	 *
	 * @param method   the HTTP method to use
	 * @param url      URL to fetch the JSON from
	 * @param clazz    Relevant class object, for Gson's reflection
	 */
	public GsonRequest(int method, String url, Class<T> clazz,
					   Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.mClazz = clazz;
		this.mListener = listener;
		// Each request builds its own Gson whose Integer adapter turns an empty or non-numeric
		// string into null instead of failing the whole parse, so "12" gives 12 and "abc" gives
		// null.
		mGson = new GsonBuilder()
				.registerTypeAdapter(Integer.class, (JsonDeserializer<Integer>) (json, typeOfT, context) -> {
					// Se ci viene un int vuoto o non valido almeno non si crasha: si restituisce null.
					String value = json.getAsString();
					if (!TextUtils.isEmpty(value)) {
						try {
							return Integer.valueOf(value);
						} catch (NumberFormatException nfe) {
							Log.e("JsonDeserializer", "Invalid Integer: " + value);
						}
					}
					return null;
				})
				.create();
	}

	public GsonRequest(int method, String url, TypeToken<T> typeToken, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		// The cast to Class<T> selects the int-method constructor. mClazz stays null and mType,
		// set next, drives parsing.
		this(method, url, (Class<T>) null, listener, errorListener);
		mType = typeToken.getType();
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The body is always decoded as UTF-8, whatever charset the response headers declare.
			String json = new String(response.data, "utf-8");
			// A type token takes precedence. The class is used only when mType is null.
			return Response.success(mType == null ? mGson.fromJson(json, mClazz) : mGson.fromJson(json, mType),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

}
