/*
 * Shows a WebView as the whole screen and loads the page named by the redirectUrl extra; each
 * creation also stores the default preferences in a static field.
 */
package com.dorvatec.weding;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

public class MainActivity extends Activity {

    public static SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        WebView webView = new WebView(this);
        setContentView(webView);
        String redirectUrl = getIntent().getStringExtra("redirectUrl");
        // With no extra nothing is loaded and the view stays empty.
        if (redirectUrl != null) {
            webView.loadUrl(redirectUrl);
        }
    }
}
