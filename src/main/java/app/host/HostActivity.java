/*
 * Activity that hosts navigator-driven fragments. In onCreate it creates a FragmentNavigator on
 * its fragment container. It passes toolbar right-button clicks and home-up handling to the
 * current fragment, and on resume it commits any deferred fragment switch. It also forwards its
 * pause and resume to a RewardedAd held through the static listenerRef.
 */
package app.host;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.activity.BaseActivity;
import app.ads.RewardedAd;

import com.gardaro.moco.R;

import java.lang.ref.SoftReference;

/**
 * 基于Fragment的宿主Activity
 */
public class HostActivity extends BaseActivity {

    public FragmentNavigator navigator;

    /**
     * A soft reference can be cleared under memory pressure; onPause and onResume then skip the
     * ad.
     */
    public static SoftReference<RewardedAd> listenerRef;

    //-----------------------------------------------------------------
    // override

    // 返回按钮icon
    @Override
    public int getBackIconRes() {
        return R.mipmap.icon_back;
    }

    @Override
    public void onRightButtonClick(MenuItem v) {
        BaseFragment fragment = navigator.currentFragment();
        if (fragment != null) {
            fragment.onMenuItemSelected(v);
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        setVirtualKeyboardColor(getResources().getColor(R.color.black));
    }

    @Override
    public Intent getIntent() {
        Intent intent = super.getIntent();
        // Never returns null, so callers can read extras without a check.
        if (intent == null) {
            intent = new Intent();
        }
        return intent;
    }

    // navigator模式下，交由当前fragment处理back
    @Override
    public boolean shouldFinishOnHomeUp() {
        // A current fragment decides through handleBack; otherwise the BaseActivity default
        // applies.
        BaseFragment fragment = navigator.currentFragment();
        if (fragment != null) {
            return fragment.handleBack();
        }
        return super.shouldFinishOnHomeUp();
    }

    //-----------------------------------------------------------------
    // Life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onRightButtonClick and shouldFinishOnHomeUp use navigator without a null check, so they
        // rely on onCreate having run.
        navigator = new FragmentNavigator(this, R.id.com_facebook_fragment_container);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listenerRef != null) {
            RewardedAd ad = listenerRef.get();
            if (ad != null) {
                ad.onPause(this);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (navigator != null) {
            navigator.commitPending();
        }
        if (listenerRef != null) {
            RewardedAd ad = listenerRef.get();
            if (ad != null) {
                ad.onResume(this);
            }
        }
    }
}
