package com.alipay.android.phone.scancode.export.adapter;

/**
 * Stand-in for the scan SDK's handle to scan again from the full screen; the module calls none of
 * its members, and the stand-in SDK hands none out.
 */
public interface MPScanStarter {
}
