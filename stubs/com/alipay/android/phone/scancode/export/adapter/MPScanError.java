package com.alipay.android.phone.scancode.export.adapter;

/**
 * Stand-in for the scan SDK's full-screen scan error; the module reads nothing from it.
 */
public class MPScanError {
}
