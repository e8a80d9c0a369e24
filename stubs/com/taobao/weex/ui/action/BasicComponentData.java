// Stand-in for Weex's BasicComponentData: the element's ref and type.
package com.taobao.weex.ui.action;

public class BasicComponentData {
    public final String mRef;
    public final String mComponentType;

    public BasicComponentData(String ref, String componentType) {
        mRef = ref;
        mComponentType = componentType;
    }
}
