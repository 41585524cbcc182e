/*
 * Base for fragments shown through a FragmentNavigator. Back presses and toolbar menu selections
 * are passed down to the current fragment of this fragment's own navigator, recursing through
 * nested navigators. Clicks pass through BaseActivity.isRepeatClick before reaching onViewClicked,
 * and onResume commits any navigation deferred while state was saved. Subclasses override
 * onViewClicked, onShown, onHidden and onBindToolbar, which the navigator calls as fragments are
 * created, shown and hidden.
 */
package app.host;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import app.activity.BaseActivity;

/**
 * 基于Host的Fragment
 *
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    public FragmentNavigator navigator;

    // 是否需要处理Back事件
    public boolean handleBack() {
        // With no child navigator or no current child fragment, this returns true; HostActivity
        // returns this value from shouldFinishOnHomeUp.
        if (navigator == null) {
            return true;
        }
        BaseFragment fragment = navigator.currentFragment();
        if (fragment != null) {
            return fragment.handleBack();
        }
        return true;
    }

    public void onViewClicked(View v) {
    }

    public void onShown() {
    }

    public void onHidden() {
    }

    public void onBindToolbar(FragmentActivity appbar) {
    }

    //-----------------------------------------------------------------
    // Callback

    @Override
    public final void onClick(View v) {
        if (!BaseActivity.isRepeatClick(v)) {
            onViewClicked(v);
        }
    }

    //-----------------------------------------------------------------
    // Life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes a switch that switchTo stored in pendingTag while the state was saved.
        if (navigator != null) {
            navigator.commitPending();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);

    }

    public void onMenuItemSelected(MenuItem v) {
        if (navigator == null) {
            return;
        }
        BaseFragment fragment = navigator.currentFragment();
        if (fragment != null) {
            fragment.onMenuItemSelected(v);
        }
    }
}
