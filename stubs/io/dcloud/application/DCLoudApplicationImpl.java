// Stand-in for DCloud's uni-app runtime (not served by any registry): holds the running
// Application, which DCloudApplication hands over at start.
package io.dcloud.application;

import android.app.Application;
import android.content.Context;

public class DCLoudApplicationImpl {
    private static final DCLoudApplicationImpl INSTANCE = new DCLoudApplicationImpl();

    private Application application;

    public static DCLoudApplicationImpl self() {
        return INSTANCE;
    }

    public void onCreate(Application application) {
        this.application = application;
    }

    public Context getContext() {
        return application;
    }
}
