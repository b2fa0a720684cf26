/*
 * Adds nothing of its own and inherits all WeChat Pay result handling, which the WeChat SDK
 * locates through this package path.
 */
package uni.UNI2938E60.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
