package com.alipay.android.phone.scancode.export.adapter;

/**
 * Stand-in for the scan SDK's full-screen result: the text of one code read.
 */
public class MPScanResult {

    private final String mText;

    public MPScanResult(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
