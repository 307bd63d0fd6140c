package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the JS page runtime's page instance: it holds the Context that the page runs in.
 */
public class WXSDKInstance {

    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
