/*
 * Shows the helper screen with its title and a large banner ad that is built in code, stretched to
 * the full width of its frame container and loaded with a default request.
 */
package com.gardaro.moco.business.helper;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.ads.AdConfig;
import app.host.HostActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.gardaro.moco.R;

public class HelperActivity extends HostActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper);
        setTitle(R.string.helper_001);

        FrameLayout adContainer = (FrameLayout) findViewById(R.id.activity_helper_ad);
        // The ad view is added at run time rather than declared in the layout, so its unit id and
        // size are set before loadAd is called.
        AdView adView = new AdView(this);
        adView.setAdUnitId(AdConfig.getBannerAdUnitId());
        adView.setAdSize(AdSize.LARGE_BANNER);
        adContainer.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

}
