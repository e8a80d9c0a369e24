// Stand-in for Weex's JSCallback: answers a call of the page's script.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
