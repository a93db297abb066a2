/*
 * Application subclass that adds nothing beyond the platform's default startup.
 */
package com.mivinex.lslssdk;

import android.app.Application;

public class CustomApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
