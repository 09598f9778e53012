package com.alrevel.mobilemeter.trunks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;

/**
 * Shows the TABOpts web page (R.string.tab_opts_web_link_url) in the privacy policy's WebView
 * layout.
 */
public class TabOptsWebLinkActivity extends AppCompatActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        VelletiaActivity.logTrackingMessage("[TabOptsWebLinkActivity] [onCreate]");
        mWebView = (WebView) findViewById(R.id.privacy_policy_web_view);
        // Keeps the page and its links inside this WebView.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getString(R.string.tab_opts_web_link_url));
    }

}
