package com.alipay.mobile.common.logging.util;

/**
 * Stand-in for the scan SDK's Base64 helper; it hands on to android.util.Base64, which throws
 * IllegalArgumentException on text that is not Base64.
 */
public class Base64 {

    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
