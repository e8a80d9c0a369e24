// Stand-in for Weex's WXSDKInstance: the page instance that hands events to the page's script.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** Hands an event to the page's script; there is no script here, so a host part overrides it. */
    public void fireEvent(String ref, String type, Map<String, Object> data) {
    }
}
