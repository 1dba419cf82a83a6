/*
 * Fetches a remote JSON menu configuration. The last parsed result lives in a static field, and
 * the raw JSON is kept in private SharedPreferences as a fallback. getInstance must run before the
 * static accessors can see stored JSON, since they read it through the singleton. getSettings
 * answers at once from memory, or else posts a request on the main thread. A success fills both
 * caches, and a failure falls back to stored JSON or retries until something arrives.
 */
package it.elsavio.ecommerce.eprice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import it.elsavio.ecommerce.eprice.model.MenuResponse;
import it.elsavio.ecommerce.eprice.utils.volley.OkHttpStack;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class SettingsManager {
  private static final String TAG = "SettingsManager";

  private final Handler handler = new Handler(Looper.getMainLooper());

  private RequestQueue queue = null;
  private final MenuStorage storage;

  private SettingsManager(Context context) {
    storage = new MenuStorage(context);
  }

  private static volatile SettingsManager instance = null;

  /**
   * Double-checked locking on the volatile field creates a single instance. Only the first
   * caller's context is used to open storage.
   */
  public static SettingsManager getInstance(Context context) {
    if (instance == null) {
      synchronized (SettingsManager.class) {
        if (instance == null) {
          instance = new SettingsManager(context);
        }
      }
    }

    return instance;
  }

  /**
   * Set only after a successful network parse. Once it is set, getSettings answers from it without
   * a request.
   */
  private static MenuResponse response = null;

  public static @Nullable
  MenuResponse getSettingsNow() {
    if (!hasSettings()) return null;

    // When only stored JSON exists, it is parsed on every call and returned without filling
    // response. If parsing fails, the code falls through and returns null.
    if (response == null) {
      if (instance != null) {
        String savedJson = instance.storage.loadMenuJson();

        try {
          return new Gson().fromJson(savedJson, MenuResponse.class);
        } catch (Exception e) {
          Log.e(TAG, "Can not parse saved menu data: " + savedJson, e);
        }
      }
    }

    return response;
  }

  public static boolean hasSettings() {
    return response != null || (instance != null && instance.storage.loadMenuJson() != null);
  }

  /**
   * Volley delivers the listener call on the main thread, or it comes at once from the cache. The
   * listener is not called when a fresh response cannot be parsed.
   */
  public void getSettings(Context context, Response.Listener<MenuResponse> resp) {
    if (resp == null) return;

    if (response != null) {
      resp.onResponse(response);
      return;
    }

    if (queue == null) {
      HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
      // Level NONE makes the interceptor log nothing.
      logging.setLevel(HttpLoggingInterceptor.Level.NONE);

      OkHttpClient client = new OkHttpClient.Builder ()
          .addInterceptor(logging)
          .connectTimeout(60, TimeUnit.SECONDS)
          .readTimeout(60, TimeUnit.SECONDS)
          .writeTimeout(60, TimeUnit.SECONDS)
          .build();

      // The queue is built once and reused by later calls and retries.
      queue = Volley.newRequestQueue(context, new OkHttpStack(client));
    }

    handler.post(new RunJsonRequest(handler, queue, storage, resp));
  }

  private final static class MenuStorage {
    private static final String FILE_CONFIGURATION = "menu-prod";
    private static final String KEY_MENU_JSON = "menu_json";

    private final SharedPreferences storage;

    MenuStorage(Context context) {
      storage = context.getSharedPreferences(FILE_CONFIGURATION, Context.MODE_PRIVATE);
    }

    void saveMenuJson(String json) {
      // apply() writes asynchronously, and loadMenuJson returns null until a save has happened.
      storage.edit().putString(KEY_MENU_JSON, json).apply();
    }

    @Nullable String loadMenuJson() {
      return storage.getString(KEY_MENU_JSON, null);
    }
  }

  private static class RunJsonRequest implements Runnable {
    private final Handler handler;
    private final RequestQueue queue;
    private final MenuStorage storage;
    private final Response.Listener<MenuResponse> resp;

    RunJsonRequest(
        Handler handler,
        RequestQueue queue, MenuStorage storage, Response.Listener<MenuResponse> resp
    ) {
      this.handler = handler;
      this.queue = queue;
      this.storage = storage;
      this.resp = resp;
    }

    @Override
    public void run() {
      StringRequest request = new StringRequest(
          Request.Method.GET,
          "https://images.store.example/layout/resources/android/settings_v2.json",
          result -> {
            String message = result.trim();

            // Only a trimmed body wrapped in braces is parsed. An empty body or an HTML page is
            // logged, and the listener is not called.
            if (!TextUtils.isEmpty(message) && message.startsWith("{") && message.endsWith("}")) {
              try {
                // response is set before saving and notifying, so the next getSettings call skips
                // the network.
                response = new Gson().fromJson(message, MenuResponse.class);
                storage.saveMenuJson(message);
                resp.onResponse(response);
              } catch (Exception e1) {
                Log.e(SettingsManager.TAG, "Can not parse: " + message);
              }
            } else {
              Log.e(SettingsManager.TAG, "Non-JSON response: " + message);
            }
          }, error -> {
        Log.e(SettingsManager.TAG, "Can not request JSON: " + error.toString());

        // Stored JSON answers the listener here but does not fill response, so a later getSettings
        // call requests again.
        String savedJson = storage.loadMenuJson();
        // There is no retry limit: with no stored copy, a new request runs every 2000 ms until one
        // succeeds.
        if (savedJson == null) {
          // No cached menu yet: retry the request later
          handler.postDelayed(new RunJsonRequest(handler, queue, storage, resp), 2000);
        } else {
          try {
            resp.onResponse(new Gson().fromJson(savedJson, MenuResponse.class));
          } catch (Exception e) {
            Log.e(SettingsManager.TAG, "Can not parse saved menu data: " + savedJson, e);
          }
        }
      });
      queue.add(request);
    }
  }
}
