/*
 * Caches a stores response as UTF-8 JSON in a private app file named stores_full and reads it back
 * with Gson. Each save overwrites the whole file. Failures in either direction are only logged.
 */
package it.elsavio.ecommerce.eprice.utils.saves;

import android.content.Context;

import com.google.gson.Gson;

import it.elsavio.ecommerce.eprice.model.store.DetailedStoresResponse;
import it.elsavio.ecommerce.eprice.utils.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class LocalSaveStores {

    private static final String TAG = "LocalSaveStores";
    private static final String FILENAME = "stores_full";

    public static void storesSave(Context context, DetailedStoresResponse storesResponse) {
        Gson gson = new Gson();
        try {
            // MODE_PRIVATE replaces any earlier file. try-with-resources closes the stream, which
            // flushes the buffer, before the method returns.
            try (OutputStream os = new BufferedOutputStream(context.openFileOutput(FILENAME, Context.MODE_PRIVATE))) {
                os.write(gson.toJson(storesResponse).getBytes("utf-8"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Can not save Stores!", e);
        }
    }

    /**
     * Returns null when the file has not been written yet, when reading or parsing fails, or when
     * the file is empty.
     */
    public static DetailedStoresResponse storesRead(Context context) {
        DetailedStoresResponse storesFull = null;
        Gson gson = new Gson();
        try {
            try (Reader is = new BufferedReader(new InputStreamReader(context.openFileInput(FILENAME), "utf-8"))) {
                storesFull = gson.fromJson(is, DetailedStoresResponse.class);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + FILENAME);
        } catch (Exception e) {
            Log.e(TAG, "Can not load Stores!", e);
        }
        return storesFull;
    }

}
