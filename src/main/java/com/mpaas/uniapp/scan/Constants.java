package com.mpaas.uniapp.scan;

/**
 * These keys and values are read from the option object passed to mpaasScan; the screenType value
 * is compared case-insensitively.
 */
public class Constants {

    // 操作选项 String
    // 条码, 二维码: BARCODE, QRCODE, 默认二维码
    public static final String OPTION_KEY_TYPE = "type";
    // 是否隐藏相册: true, false
    public static final String OPTION_KEY_HIDEALBUM = "hideAlbum";

    // 扫码界面样式选择 String: standard, full
    public static final String OPTION_KEY_SCREEN_TYPE = "screenType";
    public static final String OPTION_KEY_CONSISTENT = "isConsistent";
    public static final String OPTION_KEY_MULTIPLE = "isMultiple";

    // 标准扫码界面
    public static final String OPTION_VALUE_SCREEN_STANDARD = "standard";
    // 全屏扫码界面
    public static final String OPTION_VALUE_SCREEN_FULL = "full";

}
