/*
 * Switches fragments inside one container by tag. switchTo hides or removes the current fragment
 * and shows the tagged one, reusing a fragment the FragmentManager already holds or building one
 * from the fragmentClasses map. While the activity or the parent fragment has saved its state, the
 * switch is stored in pendingTag instead, and commitPending, called from onResume in BaseFragment
 * and HostActivity, replays it. currentTag records the tag last switched to and backs
 * currentFragment.
 */
package app.host;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import android.text.TextUtils;

import app.activity.BaseActivity;

import com.gardaro.moco.R;

import java.util.HashMap;

/**
 * 基于FragmentManager的本地fragment路由器
 *
 */
public class FragmentNavigator {

    /**
     * 当前fragment的tag标识
     */
    public String currentTag;

    /**
     * 待跳转的tag标识
     */
    public String pendingTag;

    /**
     * 所属的父fragment，嵌套路由时使用
     */
    public Fragment parentFragment;
    public BaseActivity host;
    /**
     * 管理的fragment容器ref
     */
    public FragmentManager fragmentManager;
    /**
     * 展示的dom容器id
     */
    public int containerId;

    /**
     * Maps each tag to the class createFragment instantiates; it must be filled before switching
     * to a tag with no existing fragment, since createFragment reads it without a null check.
     */
    public HashMap<String, Class<? extends BaseFragment>> fragmentClasses;

    public FragmentNavigator(BaseActivity activity, int containerId) {
        host = activity;
        fragmentManager = host.getSupportFragmentManager();
        this.containerId = containerId;
    }

    public BaseFragment currentFragment() {
        return TextUtils.isEmpty(currentTag) ? null : (BaseFragment) fragmentManager.findFragmentByTag(currentTag);
    }

    // 检查路由切换时fragment可见状态
    public final boolean isStateLost() {
        // A nested navigator follows its parent fragment's saved state; with neither a parent nor
        // a host the state counts as lost, so every switch is deferred.
        if (parentFragment != null) {
            return parentFragment.isStateSaved();
        }
        return host != null ? host.isStateSaved() : true;
    }

    // 清除暂存数据
    public void clearPending() {
        pendingTag = null;
    }

    /**
     * 提交在Activity处于不可见状态时的切换
     */
    public void commitPending() {
        if (TextUtils.isEmpty(pendingTag)) {
            return;
        }
        navigateTo(pendingTag);
        clearPending();
    }

    /**
     * 进行页面切换时处理
     *
     * @param tag            路由TAG
     * @param isClearHistory 是否是清除历史跳转
     * @return 0 已切换或已是当前页面，1 tag为空，2 状态已保存、暂存待切换
     */
    public int switchTo(String tag, boolean isClearHistory) {
        { // 如果tag为空
            if (TextUtils.isEmpty(tag)) {
                return 1;
            }
        }
        { // 存在tag为当前使用相同值
            if (TextUtils.equals(currentTag, tag)) {
                return 0;
            }
        }
        { // 处于APP状态不一致
            // Committing a transaction after state is saved throws an IllegalStateException, so
            // the tag is kept for commitPending; e.g. switchTo("b") while paused returns 2 and
            // leaves pendingTag as "b".
            if (isStateLost()) {
                pendingTag = tag;
                return 2;
            }
        }
        pendingTag = null;
        BaseFragment showFragment = (BaseFragment) fragmentManager.findFragmentByTag(tag);
        BaseFragment hideFragment = (BaseFragment) fragmentManager.findFragmentByTag(currentTag);
        {
            if (hideFragment != null) {
                hideFragment.onHidden();
            }
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_fade_in, 0, 0, 0);
        { // 如果已有fragment，则根据模式处理
            if (hideFragment != null) {
                // A removed fragment is destroyed and is rebuilt by createFragment on its next
                // switch; a hidden one stays in the FragmentManager and is shown again by tag.
                if (isClearHistory) {
                    ft.remove(hideFragment);// 清除历史
                } else {
                    ft.hide(hideFragment);// 历史跳转
                }
            }
        }
        { // 展示新fragment或之前fragment
            if (showFragment == null) {
                BaseFragment createFragment = createFragment(tag);
                // If the tag has no class or construction failed, nothing is added, yet currentTag
                // still moves to the tag and 0 is returned.
                if (createFragment != null) {
                    createFragment.onShown();
                    ft.add(containerId, createFragment, tag);
                }
            } else {
                showFragment.onShown();
                ft.show(showFragment);
            }
        }
        ft.commit();
        currentTag = tag;
        return 0;
    }

    /**
     * 跳转至指定{@link BaseFragment}
     *
     * @param tag tag标示，对应指定的{@link BaseFragment}
     */
    public int navigateTo(String tag) {
        return switchTo(tag, false);
    }

    /**
     * 根据TAG构造目标fragment
     *
     * @param tag TAG
     * @return fragment
     */
    public final BaseFragment createFragment(String tag) {
        // The class needs a public no-argument constructor; any failure is printed and null is
        // returned.
        Class<? extends BaseFragment> fragmentClass = fragmentClasses.get(tag);
        if (fragmentClass != null) {
            BaseFragment fragment = null;
            try {
                fragment = fragmentClass.getConstructor().newInstance();
                fragment.onBindToolbar(host);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }
        return null;
    }
}
