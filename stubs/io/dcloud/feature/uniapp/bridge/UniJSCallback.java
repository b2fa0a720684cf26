// Stand-in for DCloud's uni-app runtime (not served by any registry): a JS function handed to a
// module method. invoke answers once; invokeAndKeepAlive leaves it callable again.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
