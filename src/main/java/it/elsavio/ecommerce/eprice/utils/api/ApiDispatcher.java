/*
 * Sends the app's HTTP requests through the shared OkHttp client and delivers results on the main
 * thread. Each public method builds a Request, either a JSON POST body from the shared Gson or a
 * plain GET, and passes it with a target type to callApiAsync. That method enqueues the request.
 * On OkHttp's worker thread, handleResponse checks the status and parses the body, and the outcome
 * is then posted to the main looper as onSuccess or onError. isUserInterestsActive wraps
 * getUserInterests and reduces its result to a Boolean.
 */
package it.elsavio.ecommerce.eprice.utils.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.model.emailavailability.CheckEmailAvailabilityRequest;
import it.elsavio.ecommerce.eprice.model.emailavailability.CheckEmailAvailabilityResponse;
import it.elsavio.ecommerce.eprice.model.login.LoginRequest;
import it.elsavio.ecommerce.eprice.model.login.LoginResponse;
import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.utils.OnTaskEnded;
import it.elsavio.ecommerce.eprice.utils.api.responses.AppUserPreferencesResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiDispatcher {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Posts the serialized login request; a LoginResponse, or an ApiException, reaches apiCallBack
     * on the main thread.
     */
    public static void login(LoginRequest loginRequest, final ApiCallBack<LoginResponse> apiCallBack) {
        RequestBody rq = RequestBody.create(JSON, getGsonInstance().toJson(loginRequest));
        String endPoint = "https://mpfo.shop.example/api/v1/User/UserLogin";
        HttpUrl endPointUrl = HttpUrl.parse(endPoint);
        Request request = new Request.Builder().url(endPointUrl).post(rq).build();
        callApiAsync(App.getOkHttpClient(), request, LoginResponse.class, apiCallBack);
    }

    /**
     * Validates a finished response, then parses it. A null response, or a code outside 200–299,
     * becomes an ApiException that carries the call and the response. A null target type also
     * yields null, so onSuccess must accept null: a 204 from any endpoint arrives as
     * onSuccess(null).
     */
    private static <T> T handleResponse(Call call, Response response, Type apiResponseClass) throws ApiException {
        if (response == null || !response.isSuccessful()) {
            throw new ApiException(call, response);
        }
        // 204 No Content: nothing to parse
        if (apiResponseClass != null && response.code() != HttpURLConnection.HTTP_NO_CONTENT) {
            try {
                // The body can be read only once. A read or parse failure is wrapped so callers
                // only ever see ApiException.
                return getGsonInstance().fromJson(response.body().string(), apiResponseClass);
            } catch (IOException | JsonParseException ioe) {
                throw new ApiException(ioe);
            }
        } else {
            return null;
        }
    }

    /**
     * Same flow as login against the email-check endpoint, parsed as
     * CheckEmailAvailabilityResponse.
     */
    public static void checkUserAvailability(CheckEmailAvailabilityRequest request, ApiCallBack<CheckEmailAvailabilityResponse> callback) {
        RequestBody rq = RequestBody.create(JSON, getGsonInstance().toJson(request));
        String endPoint = "https://spe.shop.example/sperest.svc/CheckEmail";
        HttpUrl endPointUrl = HttpUrl.parse(endPoint);
        Request rsquest = new Request.Builder().url(endPointUrl).post(rq).build();
        callApiAsync(App.getOkHttpClient(), rsquest, CheckEmailAvailabilityResponse.class, callback);
    }

    /**
     * GET with no body; the interests JSON is parsed into AppUserPreferencesResponse.
     */
    public static void getUserInterests(ApiCallBack<AppUserPreferencesResponse> callback) {
        String endPoint = "https://static.shop.example/layout/resources/app/interests.json";
        HttpUrl endPointUrl = HttpUrl.parse(endPoint);
        Request rsquest = new Request.Builder().url(endPointUrl).get().build();
        callApiAsync(App.getOkHttpClient(), rsquest, AppUserPreferencesResponse.class, callback);
    }

    /**
     * Reduces getUserInterests to one Boolean, true only when the parsed is_active is true. A null
     * response, a missing is_active and any ApiException all give false, so the caller sees a
     * failed call and an inactive flag alike. With a null onTaskEnded the request is still sent
     * and the result dropped.
     */
    public static void isUserInterestsActive(OnTaskEnded<Boolean> onTaskEnded) {
        getUserInterests(new ApiCallBack<AppUserPreferencesResponse>() {
            @Override
            public void onSuccess(AppUserPreferencesResponse response) {
                if (onTaskEnded != null) {

                    Boolean isActive = response != null && response.getActive() != null ?
                            response.getActive() : false;

                    onTaskEnded.onTaskEnded(isActive);
                }
            }

            @Override
            public void onError(ApiException e) {
                if (onTaskEnded != null) {
                    onTaskEnded.onTaskEnded(false);
                }
            }
        });
    }

    /**
     * Returns at once; the request runs on OkHttp's threads. Each outcome is posted through a new
     * main-looper Handler so callbacks may touch views, and a null apiCallBack just discards it.
     */
    private static <T> void callApiAsync(OkHttpClient client, Request request, Type apiResponseClass, final ApiCallBack<T> apiCallBack) {
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures such as no connection or a timeout have no response; the
                // message, or "" when absent, goes into the ApiException.
                final String error = (e != null && e.getMessage() != null ? e.getMessage() : "");
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (apiCallBack != null)
                        apiCallBack.onError(new ApiException(call, null, error));
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Reading and parsing the body happen here, off the main thread; only onSuccess or
                // onError is posted.
                try {
                    // The object Gson built for apiResponseClass is returned as T unchecked, so
                    // the type passed in must match the callback's type.
                    T obj = handleResponse(call, response, apiResponseClass);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (apiCallBack != null) {
                            apiCallBack.onSuccess(obj);
                        }
                    });
                } catch (ApiException exception) {
                    exception.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (apiCallBack != null) {
                            apiCallBack.onError(exception);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shared Gson, built on first use by getGsonInstance and reused for every request and
     * response.
     */
    static Gson mGson;

    /**
     * The Integer adapter reads each value as a string. "12" or 12 gives 12, and "" gives null.
     * "abc" or 12.5 throws NumberFormatException, which is logged and gives null, so the rest of
     * the parse goes on. Only boxed Integer targets use it.
     */
    private static Gson getGsonInstance() {
        if (mGson == null) {
            mGson = new GsonBuilder()
                    .registerTypeAdapter(Integer.class, (JsonDeserializer<Integer>) (json, typeOfT, context) -> {
                        String value = json.getAsString();
                        if (!TextUtils.isEmpty(value)) {
                            try {
                                return Integer.valueOf(value);
                            } catch (NumberFormatException e) {
                                Log.e("JsonDeserializer", "Invalid Integer: " + value);
                            }
                        }
                        return null;
                    })
                    .create();
        }
        return mGson;
    }
}
