/*
 * Shows the privacy policy by loading a fixed web page into a WebView when the activity is
 * created.
 */
package com.alrevel.mobilemeter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrevel.airflowhood.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        VelletiaActivity.logTrackingMessage("[PrivacyPolicyActivity] [onCreate]");
        mWebView = (WebView) findViewById(R.id.privacy_policy_web_view);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl("http://www.meter-vendor.example/AppDisclaimer");
    }

}
