package com.alipay.android.phone.scancode.export;

import android.content.Intent;

/**
 * Stand-in for the scan SDK's standard-screen callback: isProcessed is false when the user backed
 * out, and the result's data is the code's text.
 */
public interface ScanCallback {

    void onScanResult(boolean isProcessed, Intent result);
}
