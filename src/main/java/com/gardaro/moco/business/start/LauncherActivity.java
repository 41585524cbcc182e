/*
 * Shows the launch screen, then hands off to the main screen and closes. When the subscription
 * check says the user is not subscribed, it also opens the subscription screen. onCreate registers
 * with EventBus and, when this is the only tracked activity, initializes Unity Ads and proceeds;
 * otherwise it just finishes. onStart passes a callback, the intent's data URI and the activity to
 * d.a.b.b_2. That callback stores a non-empty "~channel" value in default shared preferences. A
 * PrefsStore.PrefsEntry event also calls proceed, and the launched flag keeps the hand-off to a
 * single run.
 */
package com.gardaro.moco.business.start;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.VideoView;

import app.activity.ActivityStack;
import app.ads.AdConfig;
import app.billing.BillingManager2;
import app.host.HostActivity;
import app.host.PrefsStore;
import app.task.TaskExecutor;

import com.gardaro.moco.R;
import com.gardaro.moco.app.MApplication;
import com.gardaro.moco.business.MainActivity;
import com.gardaro.moco.business.subscript.SubscriptActivity;

import d.a.b.d_2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.json.JSONObject;

public class LauncherActivity extends HostActivity {

    /**
     * Set on the first goToMain call, so a later proceed from onCreate or from an EventBus event
     * starts nothing twice.
     */
    public boolean launched = false;
    public final void proceed() {
        goToMain();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("");
        // Needed for onProductEvent to receive events; paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        VideoView mVideoView = (VideoView) this.findViewById(R.id.video_view);

        // A stack of exactly one means no other tracked activity exists; with more, the launcher
        // closes and leaves the existing screens as they are.
        if (ActivityStack.getInstance().getActivities().size() == 1) {
            AdConfig.initUnityAds(this);
            proceed();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so getIntent() in onStart reads the newest intent's data URI.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Subscribe
    public void onProductEvent(PrefsStore.PrefsEntry event) {
        this.proceed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        d.a.b.b_2.u().a(new d.a.b.b_2.g() {
            @Override
            public void a(JSONObject object, d_2 error) {
                if (error == null) {
                    // A missing key yields the "" default, which the isEmpty check then skips.
                    final String adChannel = object.optString("~channel", "");
                    if (!TextUtils.isEmpty(adChannel)) { // 保存channel
                        TaskExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                // The preference write runs on the executor rather than inside the
                                // callback.
                                PreferenceManager.getDefaultSharedPreferences(MApplication.getInstance())
                                        .edit().putString("adChannel", adChannel).apply();
                            }
                        });
                    }
                } else {
                    Log.i("BRANCH SDK init fail", error.a());
                }
            }
        }, this.getIntent().getData(), this);
    }


    public final void goToMain() {
        if (launched) return;
        launched = true;
        this.startActivity(new Intent(this, MainActivity.class));
        // MainActivity is started first so the subscription screen sits above it and closing it
        // leaves MainActivity showing.
        if (!BillingManager2.getInstance().isSubscribed()) {
            this.startActivity(new Intent(this, SubscriptActivity.class));
        }
        // Finishing removes the launcher from the back stack.
        this.finish();
    }
}
