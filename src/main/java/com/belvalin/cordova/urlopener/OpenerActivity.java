/*
 * Shows the page named by the intent's "url" extra in a full-screen WebView, with that URL as the
 * title.
 */
package com.belvalin.cordova.urlopener;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 打开插件 UrlOpener 传入的网址（extra "url"），页内跳转留在本界面。
 */
public class OpenerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        setTitle(url);
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }
}
