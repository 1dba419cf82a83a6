/*
 * Hosts a DecoratedBarcodeView armed for one decode. The camera runs only between onResume and
 * onPause, and a successful read sets RESULT_OK and closes the screen.
 */
package it.elsavio.ecommerce.eprice;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import it.elsavio.ecommerce.eprice.utils.Log;
import it.elsavio.ecommerce.eprice.webview.WebViewActivity;

/**
 * Reads one barcode with the camera and returns it through WebViewActivity.getScanResultIntent;
 * back or close returns RESULT_CANCELED.
 */
public class ScanActivity extends AppCompatActivity {

    private static final String TAG = "ScanActivity";

    private DecoratedBarcodeView barcodeView;

    /**
     * finish() comes after setResult, so the caller receives the scanned text. decodeSingle stops
     * after this first read.
     */
    final BarcodeCallback callback = result -> {
        Log.i(TAG, "Barcode: " + result.getText());
        setResult(RESULT_OK, WebViewActivity.getScanResultIntent(result.getText()));
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        Toolbar toolbar = findViewById(R.id.scan_toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());
        barcodeView = findViewById(R.id.scan_barcode_view);
        // This only registers the callback; scanning starts when onResume calls
        // barcodeView.resume().
        barcodeView.decodeSingle(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with pause() in onPause, so the camera is held only while the screen is in the
        // foreground.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
