/*
 * Loads a page into a WebView by POSTing a URL-encoded body, with JavaScript, database storage and
 * file and content access turned on and a fixed User-Agent. A WebViewClient shows a toast as each
 * page starts and finishes loading and leaves request handling to the default, and an empty
 * WebChromeClient is attached. All of this runs once in onCreate, and the settings and clients are
 * set before postUrl so they apply to the first load.
 */
package it.elsavio.ecommerce.eprice;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TestActivity extends AppCompatActivity {

    View button;
    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_test);
        button = findViewById(R.id.button);
        webview = findViewById(R.id.webview);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setAllowFileAccess(true);
        // The request's header map is only a copy, so the User-Agent is set where the WebView reads it.
        webview.getSettings().setUserAgentString("Mozilla/5.0");
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Toast.makeText(getApplicationContext(),"onPageStarted",Toast.LENGTH_SHORT).show();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Toast.makeText(getApplicationContext(),"onPageFinished",Toast.LENGTH_SHORT).show();
                super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }
        });
        webview.setWebChromeClient(new WebChromeClient(){

        });

        String param = "<some-data>";
        try {
            // URLEncoder turns characters such as spaces and brackets into + and %XX escapes;
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run, and if it did the unencoded string would be posted.
            param = URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // postUrl sends these bytes as the POST body; the encoded string is plain ASCII, so
        // getBytes in the default charset yields the same bytes.
        webview.postUrl("http://staging.shop.example/validate.aspx",param.getBytes());


    }
}
