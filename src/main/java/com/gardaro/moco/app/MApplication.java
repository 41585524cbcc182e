/*
 * Sets up process-wide services when the application starts and keeps the running instance in a
 * static field assigned by the constructor. onCreate runs initComponents, which registers the
 * package name with the activity stack and installs the logger. It then initializes preferences,
 * billing, the SDK call and ads in that order, runs the main-process-only initializer, and hands
 * an AppInitializer task to the task executor. exitApp finishes each activity the stack lists and
 * can end the process.
 */
package com.gardaro.moco.app;

import android.app.Activity;
import android.app.Application;

import app.ads.AdConfig;
import app.host.AppInitializer;
import app.host.PrefsStore;
import app.billing.BillingManager2;
import lib.app.common.service.MainProcessInitializer;
import app.activity.ActivityStack;
import app.activity.WhatMessage;
import app.task.TaskExecutor;
import app.util.DeviceUtil;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import d.a.b.b_2;

import org.greenrobot.eventbus.EventBus;

import java.util.Iterator;

public class MApplication extends Application {

	/**
	 * Assigned in the constructor, so it is set once the framework creates the application, even
	 * before onCreate runs, and is null before that.
	 */
	public static MApplication instance;

	public MApplication() {
		super();
		instance = this;
	}
	
	public static MApplication getInstance() {
		return instance;
	}

	public final void initComponents()
	{
		ActivityStack.getInstance().setPackageName(getPackageName());
		initLogger();
		PrefsStore.init(this);//初始化PrefsStore
		BillingManager2.getInstance();
		initSdk();
		AdConfig.initMobileAds(this);
		if (isMainProcess()) {//只有主进程才需要初始化
			MainProcessInitializer.init(this);
		}
		TaskExecutor.getInstance().executeTask(this, new AppInitializer());
	}


	public void postAppEvent() {
		// 发布APP事件
		WhatMessage message = new WhatMessage(1);
		EventBus.getDefault().post(message);
	}

	public final void initSdk() {
		b_2.a(this);
	}

	public final void initLogger() {
		// Each log entry shows thread info and three stack frames with no frame offset, tagged
		// Moco; adding the adapter sends Logger output to logcat.
		PrettyFormatStrategy.Builder b = PrettyFormatStrategy.newBuilder();
		b.showThreadInfo(true);
		b.methodOffset(0);
		b.tag("Moco");
		b.methodCount(3);
		PrettyFormatStrategy config = b.build();
		Logger.addLogAdapter(new AndroidLogAdapter(config));
	}
	
	public boolean isMainProcess() {
		// The main process runs under the package name, while any extra process of the app has a
		// different name, so only the main process returns true.
		return getApplicationInfo().packageName.equals(DeviceUtil.getProcessName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		initComponents();
	}

	public void onAppExit()
	{

	}

    // 关闭所有Activity，systemExit为true时结束进程
    public void exitApp(boolean systemExit) {
    	ActivityStack stack = ActivityStack.getInstance();
        if (stack != null) {
            java.util.List<Activity> list = stack.getActivities();
            if (list != null) {
	            Iterator<Activity> iterator = list.iterator();
	            while (iterator.hasNext()) {
	                Activity activity = iterator.next();
	                activity.finish();
	            }
            }
            // Exit happens only when the stack is non-null, and only after finish has been
            // requested for each listed activity.
            if (systemExit) {
                System.exit(0);
            }
        }
	}

}
