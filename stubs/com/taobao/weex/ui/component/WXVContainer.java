// Stand-in for Weex's WXVContainer: a component that holds a host view and child components.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.Map;

public abstract class WXVContainer<T extends ViewGroup> {
    private final WXSDKInstance mInstance;
    private final WXVContainer mParent;
    private final BasicComponentData mData;
    private T mHost;

    public WXVContainer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mParent = parent;
        mData = basicComponentData;
    }

    protected abstract T initComponentHostView(Context context);

    /** Builds the host view from the instance's context, as Weex does when it renders the element. */
    public void createView() {
        mHost = initComponentHostView(mInstance.getContext());
    }

    /** Puts the child's host view into this one. */
    public void addChild(WXVContainer child) {
        mHost.addView(child.getHostView());
    }

    public T getHostView() {
        return mHost;
    }

    public WXVContainer getParent() {
        return mParent;
    }

    public String getRef() {
        return mData.mRef;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(getRef(), type, params);
    }

    public void onActivityStop() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
