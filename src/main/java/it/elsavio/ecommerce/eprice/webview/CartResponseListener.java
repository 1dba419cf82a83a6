/*
 * Volley listener that ignores the MenuResponse content and, once a response arrives, has the
 * owning WebViewActivity open the fixed cart page URL.
 */
package it.elsavio.ecommerce.eprice.webview;

import com.android.volley.Response;

import it.elsavio.ecommerce.eprice.model.MenuResponse;

class CartResponseListener implements Response.Listener<MenuResponse> {

    final WebViewActivity webViewActivity;

    CartResponseListener(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }

    @Override
    public void onResponse(MenuResponse response) {
        webViewActivity.openWebView("https://m.eprice.it//carrello.aspx");
    }
}
