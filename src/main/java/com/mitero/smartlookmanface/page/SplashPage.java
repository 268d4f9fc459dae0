/*
 * Full-screen splash that fills a progress bar over about three seconds while an interstitial ad
 * loads, then opens BasePage and shows the ad only if it has finished loading. A Handler-driven
 * runnable advances the bar, and the ad listener requests a fresh ad each time one is closed.
 */
package com.mitero.smartlookmanface.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.mitero.smartlookmanface.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class SplashPage extends Activity{
    InterstitialAd interstitialAd;
    ProgressBar progressBar;
    private int progress = 0;
    private Runnable progressRunnable;
    private Handler handler;

    /**
     * Back ends the whole process, not only this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.page_splash);
        // The ad SDK is initialized with the app id resource before the interstitial is created
        // and its first load is requested.
        MobileAds.initialize(this, getString(R.string.app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.full_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        progressBar = findViewById(R.id.progress);
        handler = new Handler();
        progressRunnable = new Runnable() {
            public void run() {
                // The runnable reposts itself every 30 ms before updating, so 100 steps take about
                // 3 seconds (100 × 30 ms), and removes that post once the bar is full.
                handler.postDelayed(progressRunnable, 30);
                progressBar.setProgress(progress++);
                // On the hundredth step this page finishes and BasePage starts; the ad is shown
                // only if it loaded during those three seconds, otherwise only a log line is
                // written.
                if (progress==100){
                    handler.removeCallbacks(progressRunnable);
                    Intent intent = new Intent(SplashPage.this,BasePage.class);
                    startActivity(intent);
                    finish();
                    if(interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }
                }
            }
        };
        // The first step runs synchronously here; every later step comes from the handler.
        progressRunnable.run();


    }
}
