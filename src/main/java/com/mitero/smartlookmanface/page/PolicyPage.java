/*
 * Shows the privacy policy page packaged with the app in a WebView with JavaScript on. The back
 * button closes it.
 */
package com.mitero.smartlookmanface.page;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.mitero.smartlookmanface.R;

public class PolicyPage extends AppCompatActivity {
    ImageView backButton;
    WebView policyWebView;

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                }
            }
        };
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_policy);
        this.backButton = findViewById(R.id.imgPrv);
        this.policyWebView = findViewById(R.id.webPolicy);
        this.policyWebView.getSettings().setJavaScriptEnabled(true);
        this.policyWebView.loadUrl("file:///android_asset/privacypolicy.html");
        this.backButton.setOnClickListener(createClickListener());
    }
}
