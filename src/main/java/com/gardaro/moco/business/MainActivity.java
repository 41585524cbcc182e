/*
 * Home screen: four tiles open ringtone, video and two wallpaper lists, and a large banner ad
 * loads into a container. A one-time guide points at the ringtone tile until the user completes
 * it. Back press finishes at once for subscribers; everyone else sees an exit dialog that finishes
 * the activity when it is dismissed. Flags in the default shared preferences record first open and
 * whether the guide was completed.
 */
package com.gardaro.moco.business;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import app.ads.AdConfig;
import app.host.HostActivity;
import app.billing.BillingManager2;
import app.config.RemoteConfig;
import app.dialog2.ExitDialog;
import app.activity.ActivityStack;
import app.dialog.BaseDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.gardaro.moco.R;
import com.gardaro.moco.app.MApplication;
import com.gardaro.moco.business.wallpaper.WallpaperListActivity;

public class MainActivity extends HostActivity
{
    @Override
    public void onClickView(View view) {

        // The host's handling runs first; the switch then handles only the four tile ids.
        super.onClickView(view);

        switch (view.getId()) {
            case R.id.frameLayout3:
                // Ringtone and video screens are started by a name string through ActivityStack,
                // while the wallpaper screens use explicit class intents.
                ActivityStack.getInstance().startActivityByName(".business.ringtone.RingtoneList");
                break;
            case R.id.frameLayout2:
                ActivityStack.getInstance().startActivityByName(".business.video.VideoList");
                break;
            case R.id.frameLayout4:
            {
                // 启动壁纸列表
                Intent intent = new Intent(this, WallpaperListActivity.class);
                // The two wallpaper tiles open the same activity and differ only in this extra, 0
                // here and 1 for frameLayout5.
                intent.putExtra("resource", 0);
                startActivity(intent);
            }
                break;
            case R.id.frameLayout5:
            {
                // 启动壁纸列表
                Intent intent = new Intent(this, WallpaperListActivity.class);
                intent.putExtra("resource", 1);
                startActivity(intent);
            }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        BillingManager2 billingManager2 = BillingManager2.getInstance();
        if (billingManager2.isSubscribed()){
            finish();
        }else {
            // finish runs whenever the dialog is dismissed, whichever way the user closes it.
            BaseDialog dialog = new ExitDialog();
            dialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.showIfPossible();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 给View添加单击事件监听器
        findViewById(R.id.frameLayout3).setOnClickListener(this);
        findViewById(R.id.frameLayout2).setOnClickListener(this);
        findViewById(R.id.frameLayout4).setOnClickListener(this);
        findViewById(R.id.frameLayout5).setOnClickListener(this);

        setShowNavigationIcon(false);// 隐藏返回图标
        setToolbarVisible(false); // 隐藏标题栏

        setLayoutToStatusBar(true);

        FrameLayout adContainer = (FrameLayout) findViewById(R.id.activity_main_ad);
        AdView adView = new AdView(this);
        adView.setAdUnitId(AdConfig.getBannerAdUnitId());
        // LARGE_BANNER is the 320x100 dp AdMob size; the container gives it full width and wraps
        // its height.
        adView.setAdSize(AdSize.LARGE_BANNER);

        adContainer.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        RemoteConfig.check(new RemoteConfig.Callback() {
            @Override
            public void onResult(boolean isSuccess)
            {

            }
        });

        // Reads through the application instance, so the flags are shared with any other code
        // using the default preferences.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MApplication.getInstance());
        // 判断是否为第一次启动应用
        boolean isFirstOpen = prefs.getBoolean("isFirstOpen", true);
        if (isFirstOpen) {
            // Written false at once, so only the very first launch reads true.
            prefs.edit().putBoolean("isFirstOpen", false).apply();
        }

        final GuideLayout guideLayout = (GuideLayout) findViewById(R.id.guide_layout);
        // Defaults to false, so the guide reappears on each launch until the completion listener
        // stores true; leaving without dismissing the dialog shows it again next time.
        boolean showedGuide = prefs.getBoolean("showedGuide", false);
        if (showedGuide) {
            guideLayout.setVisibility(View.GONE);
        } else {
            guideLayout.setVisibility(View.VISIBLE);
            // frameLayout3 is the ringtone tile, so the spotlight and hand point at it.
            guideLayout.setTarget(findViewById(R.id.frameLayout3));
            guideLayout.setOnCompleteListener(new GuideLayout.OnCompleteListener() {
                @Override
                public void onComplete() {
                    // apply writes in the background; the flag is saved only after the free-trial
                    // dialog is dismissed.
                    prefs.edit().putBoolean("showedGuide", true).apply();
                }
            });
        }
    }
}
