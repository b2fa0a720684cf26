// Stand-in for DCloud's WeChat Pay handling (a billing service, not rebuilt): takes the intent that
// WeChat sent and finishes, and never reports a payment as made.
package io.dcloud.feature.payment.weixin;

public class AbsWXPayCallbackActivity extends AbsWXCallbackActivity {
}
