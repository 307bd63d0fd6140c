package com.taobao.weex.bridge;

/**
 * Stand-in for the JS page runtime's callback: invoke hands its data back to the page's function.
 */
public interface JSCallback {

    void invoke(Object data);
}
