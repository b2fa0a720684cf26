// Stand-in for DCloud's uni-app runtime (not served by any registry): the manifest's application
// class, which hands itself to DCLoudApplicationImpl as the runtime does at start.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DCLoudApplicationImpl.self().onCreate(this);
    }
}
