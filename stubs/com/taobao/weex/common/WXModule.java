package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/**
 * Stand-in for the JS page runtime's module base class: the runtime sets the page instance that
 * loaded the module before a page calls its methods.
 */
public class WXModule {

    public WXSDKInstance mWXSDKInstance;
}
