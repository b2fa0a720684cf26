// Stand-in for DCloud's WeChat sign-in and share handling (a sign-in service, not rebuilt): takes
// the intent that WeChat sent and finishes; no WeChat SDK is here to read it.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
