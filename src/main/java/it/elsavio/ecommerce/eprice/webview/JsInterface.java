/*
 * Bridges calls from web page JavaScript to the app: androidMessage and coverHeader pass their
 * argument to the callback, tagged with the method's name, while sendMessage only logs it.
 */
package it.elsavio.ecommerce.eprice.webview;

import android.webkit.JavascriptInterface;

import it.elsavio.ecommerce.eprice.utils.Log;

public class JsInterface {

	private final JsMessageCallback jsMessageCallback;

	public interface JsMessageCallback {
		void onMessage(String message, String param);
	}

	public JsInterface(JsMessageCallback jsMessageCallback) {
		this.jsMessageCallback = jsMessageCallback;
	}

	@JavascriptInterface
	public void androidMessage(final String message) {
		// The callback may be null, in which case the message is dropped; it runs on the thread
		// WebView uses for JavaScript calls, not on the main thread.
		if (jsMessageCallback != null) {
			jsMessageCallback.onMessage("androidMessage", message);
		}
	}

	@JavascriptInterface
	public void sendMessage(final String message) {
		Log.d("JS", "Message: " + message);
	}

	@JavascriptInterface
	public void coverHeader(String message) {
		Log.d("JS", "Message: " + message);
		if (jsMessageCallback != null) {
			jsMessageCallback.onMessage("coverHeader", message);
		}
	}
}
