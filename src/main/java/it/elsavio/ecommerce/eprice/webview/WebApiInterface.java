package it.elsavio.ecommerce.eprice.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WebApiInterface {

	Context mContext;
	
	/** Instantiate the interface and set the context */
	public WebApiInterface(Context c) {
		mContext = c;
	}

	/**
	 * Tells the page whether credit card scanning is available; it always is.
	 */
	@JavascriptInterface
	public boolean isScanCreditCardEnable() {
		return true;
	}
}
