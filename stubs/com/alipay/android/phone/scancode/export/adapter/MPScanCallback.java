package com.alipay.android.phone.scancode.export.adapter;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for the scan SDK's full-screen callback: one code, several codes, an error, or the user
 * backing out.
 */
public interface MPScanCallback {

    boolean onScanFinish(Context context, MPScanResult result, MPScanStarter starter);

    boolean onScanFinish(Context context, List<MPScanResult> results, MPScanStarter starter);

    boolean onScanError(Context context, MPScanError error);

    boolean onScanCancel(Context context);
}
