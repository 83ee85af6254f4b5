/*
 * Creates the single AppOpenManager at process start and exposes it statically.
 */
package com.obtetra.yeetbutton;

import android.app.Application;

public class MyApplication extends Application {
    public static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenManager = new AppOpenManager(this);
    }
}
