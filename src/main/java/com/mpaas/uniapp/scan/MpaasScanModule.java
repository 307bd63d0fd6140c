/*
 * Exposes a Weex JS method that opens a barcode/QR scanner from the scan library and reports the
 * outcome to a JS callback as a JSON object with resp_code, resp_message and, on success,
 * resp_result. Each call first runs check, which finds the scan classes, initialises the scanner
 * by reflection, reads app meta-data and verifies a signed config license. Only when check returns
 * an empty string is a ScanRequest built from the JS options and handed to either the standard or
 * the full-screen scanner. Install, config and license results are cached in static fields, so
 * they are worked out once per process and then reused by every module instance.
 */
package com.mpaas.uniapp.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.scancode.export.ScanCallback;
import com.alipay.android.phone.scancode.export.ScanRequest;
import com.alipay.android.phone.scancode.export.adapter.MPScan;
import com.alipay.android.phone.scancode.export.adapter.MPScanCallback;
import com.alipay.android.phone.scancode.export.adapter.MPScanError;
import com.alipay.android.phone.scancode.export.adapter.MPScanResult;
import com.alipay.android.phone.scancode.export.adapter.MPScanStarter;
import com.alipay.mobile.common.logging.util.Base64;
import com.mpaas.project.aar.convert.converter.FinalRInit;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Result codes sent to JS are 1000 for a successful scan, 10 for a cancelled scan and 11 for every
 * failure, whether it is a setup problem, bad input or a scan error.
 */
public class MpaasScanModule extends WXModule {

    private static final String TAG = "MpaasScanModule";
    private static final String VERSION = "1.0.0";
    private static final String LICENSE_TAG = "mPaaSConfigLicense";
    /**
     * Base64 text of an X.509-encoded RSA public key; checkLicense turns it into a PublicKey
     * through getPublicKey and uses it to verify the license signature.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0VwrpV6ux/gYVyJqRH14BVRn8fnAs4gSi3UI83/AQFVVtchNmxh5oqlsUbLYyUbL5kBrKOizoDG0l4NCnkGkzDz02QL+rgbDU4vqtqjqT40iJwUfC1sRGLj26nDQJ/Qafb0qgMkynZWoTI807tz51RnNNxYf/TDlxSxnNwbWOt1Jevv9qv/J7l+0FCwGqnfyq+p9vKMkVYRvVf4bsZoWGneZMNhEKjAGzh/0/adfU3/FgQxEWGmQSGV8PHP26zRfqCJ7dfTRs02fTcTM3EPHcmIZ2GVo0f8+qRrCXf+cEG+dT0CPKMwTQW5XU+16IIRzsgbGMfSM9AB+ut02iKHVOQIDAQAB";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";


    /**
     * Runs on the UI thread, which the AlertDialog below needs; every early return still calls
     * jsCallback so the JS side always gets exactly one reply from this method.
     */
    @JSMethod(uiThread = true)
    public void mpaasScan(JSONObject option, final JSCallback jsCallback) {
        try {
            // The scanner activities must be started from an Activity, so any other host context
            // is refused before any checks run.
            if (!(mWXSDKInstance.getContext() instanceof Activity)) {
                JSONObject ret = new JSONObject();
                ret.put("resp_code", 11);
                ret.put("resp_message", "mWXSDKInstance.getContext() is not activity.");
                jsCallback.invoke(ret);
                return;
            }
            final Activity activity = (Activity) mWXSDKInstance.getContext();

            // A non-empty message means setup failed; it is both shown to the user in a dialog and
            // returned to JS with code 11.
            String message = check(activity);
            if (!TextUtils.isEmpty(message)) {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton("确定", null)
                        .create().show();
                JSONObject ret = new JSONObject();
                ret.put("resp_code", 11);
                ret.put("resp_message", message);
                jsCallback.invoke(ret);
                return;
            }

            // Must run before the scan library builds its UI.
            FinalRInit.setR(activity.getApplicationContext());
            final ScanRequest request = new ScanRequest();

            // Any exception while reading options, including a null option object, ends the call
            // with an "input param error" reply instead of reaching the outer handler.
            try {
                // 设置扫码界面为沉浸式
                request.setTranslucentStatusBar(true);
                // 默认二维码扫码
                request.setScanType(ScanRequest.ScanType.QRCODE);

                // 设置扫码类型
                if (option.containsKey(Constants.OPTION_KEY_TYPE)) {
                    String type = option.getString(Constants.OPTION_KEY_TYPE);
                    if (!TextUtils.isEmpty(type)) {
                        // Matching is exact and case-sensitive against the enum names, so
                        // "barcode" or an unknown value leaves the QRCODE default in place.
                        if (ScanRequest.ScanType.BARCODE.name().equals(type)) {
                            request.setScanType(ScanRequest.ScanType.BARCODE);
                        }
                        if (ScanRequest.ScanType.QRCODE.name().equals(type)) {
                            request.setScanType(ScanRequest.ScanType.QRCODE);
                        }
                    }
                }
                // 设置是否隐藏相册按钮
                if (option.containsKey(Constants.OPTION_KEY_HIDEALBUM)) {
                    boolean hideAlbum = option.getBoolean(Constants.OPTION_KEY_HIDEALBUM);
                    request.setNotSupportAlbum(hideAlbum);
                }

                // 设置需要支持的编码格式：条码、二维码、DM、PDF417
                request.setRecognizeType( new ScanRequest.RecognizeType[]{ScanRequest.RecognizeType.BAR_CODE, ScanRequest.RecognizeType.QR_CODE, ScanRequest.RecognizeType.DM_CODE, ScanRequest.RecognizeType.PDF417_Code} );
            } catch (Exception e) {
                JSONObject ret = new JSONObject();
                ret.put("resp_code", 11);
                ret.put("resp_message", "input param error: " + e);
                jsCallback.invoke(ret);
                return;
            }


            // Unlike type, screenType is matched ignoring case, so "FULL" opens the full-screen
            // scanner; a missing key, empty value or any other value opens the standard one.
            if (option.containsKey(Constants.OPTION_KEY_SCREEN_TYPE)) {
                String screenType = option.getString(Constants.OPTION_KEY_SCREEN_TYPE);
                Log.d(TAG, "mpaasScan: screenType: " + screenType);
                if (!TextUtils.isEmpty(screenType) && Constants.OPTION_VALUE_SCREEN_FULL.equalsIgnoreCase(screenType)) {
                    fullScreenScan(activity, request, jsCallback);
                } else {
                    standardScan(activity, request, jsCallback);
                }
            } else {
                standardScan(activity, request, jsCallback);
            }
        } catch (Exception e) {
            // Catches failures from check, request setup outside the inner try, or starting the
            // scanner, and reports them as code 11 with the exception text.
            e.printStackTrace();
            JSONObject ret = new JSONObject();
            ret.put("resp_code", 11);
            ret.put("resp_message", e.toString());
            jsCallback.invoke(ret);
        }
    }


    /**
     * Uses the classic scan activity, whose single ScanCallback delivers either nothing (cancel)
     * or an Intent carrying the scanned content as its data URI.
     */
    private void standardScan(final Activity activity, final ScanRequest request, final JSCallback jsCallback) {
        MPScan.startMPaasScanActivity(activity, request, new ScanCallback() {
            @Override
            public void onScanResult(boolean isProcessed, final Intent result) {
                // When the scan was not processed (for example the user backed out) the cancel
                // reply is sent directly from the callback thread, without posting to the UI
                // thread.
                if (!isProcessed) {
                    onCancel(jsCallback);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is the string form of the Intent's data URI; a missing Intent
                        // or URI is reported as the generic error.
                        if (result != null && result.getData() != null) {
                            String url = result.getData().toString();
                            onSuccess(url, jsCallback);
                        } else {
                            onError(jsCallback);
                        }
                    }
                });
            }
        });
    }


    /**
     * Uses the full-screen scanner, whose callback has separate hooks for one result, several
     * results, an error and cancel; each hook posts its JS reply onto the host activity's UI
     * thread.
     */
    private void fullScreenScan(final Activity activity, final ScanRequest request, final JSCallback jsCallback) {
        MPScan.startMPaasScanFullScreenActivity(activity, request, new MPScanCallback() {
            @Override
            public boolean onScanFinish(final Context context, final MPScanResult mpScanResult, final MPScanStarter mpScanStarter) {
                // The single-result hook closes the scanner screen itself when its context is an
                // Activity, then sends the decoded text as resp_result.
                Log.d(TAG, "onScanFinish: " + mpScanResult.getText());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 全屏扫码界面需要手动关闭
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                        onSuccess(mpScanResult.getText(), jsCallback);
                    }
                });
                return true;
            }

            @Override
            public boolean onScanFinish(final Context context, final List<MPScanResult> list, final MPScanStarter mpScanStarter) {
                // For several codes only the count reaches JS, so three results yield resp_result
                // "list result 3" and the decoded texts are dropped.
                Log.d(TAG, "onScanFinish: list size: " + list.size());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess("list result " + list.size(), jsCallback);
                    }
                });
                return true;
            }

            @Override
            public boolean onScanError(final Context context, final MPScanError scanError) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onError(jsCallback);
                    }
                });
                return true;
            }

            @Override
            public boolean onScanCancel(final Context context) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCancel(jsCallback);
                    }
                });
                return true;
            }
        });
    }

    /**
     * Builds the only reply that carries resp_result; the JS side receives the raw scanned text or
     * URI string unchanged.
     */
    private void onSuccess(String result, JSCallback jsCallback) {
        JSONObject ret = new JSONObject();
        ret.put("resp_code", 1000);
        ret.put("resp_message", "success");
        ret.put("resp_result", result);
        jsCallback.invoke(ret);
    }

    /**
     * Shared by the standard scan's missing-data case and the full-screen error hook, so both
     * report the same code 11 and message.
     */
    private void onError(JSCallback jsCallback) {
        JSONObject ret = new JSONObject();
        ret.put("resp_code", 11);
        ret.put("resp_message", "url is null");
        jsCallback.invoke(ret);
    }

    private void onCancel(JSCallback jsCallback) {
        JSONObject ret = new JSONObject();
        ret.put("resp_code", 10);
        ret.put("resp_message", "processed back");
        jsCallback.invoke(ret);
    }

    /***************************************** 其他判断和公用逻辑 *************************************************/
    private String check(Context activity) {
        // 未安装 插件
        if (!hasInstallMpaasScan()) {
            // First gate: without the baseline and scan classes none of the later checks can work,
            // so the reflective init and the config checks are skipped.
            return "您没有使用 mPaaS 插件添加扫码组件，请先参考文档，接入 mPaaS 扫码。\n\n如有疑问，可以在钉钉上搜索 41708565 进群进行解答。";
        }

        // 反射初始化环境
        try {
            // MPScan.init(Context) is called reflectively and any failure is only logged, so a
            // failed init does not stop the config and license checks.
            Class<?> mpScanClazz = Class.forName("com.alipay.android.phone.scancode.export.adapter.MPScan");
            Method mpScanMethod = mpScanClazz.getMethod("init", Context.class);
            mpScanMethod.setAccessible(true);
            mpScanMethod.invoke(null, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 未配置 config 信息
        if (!hasConfig(activity)) {
            return "您没有配置 mPaaS Config 文件，请先参考接入文档配置并下载 Config。\n\n如有疑问，可以在钉钉上搜索 41708565 进群进行解答。";
        }

        String checkLicense = checkLicense(activity);
        if (!TextUtils.isEmpty(checkLicense)) {
            return checkLicense;
        }

        // An empty string is the success signal that mpaasScan tests with TextUtils.isEmpty.
        return "";
    }

    /**
     * Process-wide cache of the install check; once set, the class lookup never runs again.
     */
    private static boolean hasCheckInstallMpaasScan = false;
    private static boolean hasInstallMpaasScan = false;

    /**
     * 检测是否安装了 mPaaS Plugin 中的扫码组件
     *
     * @return boolean 是否安装
     */
    private boolean hasInstallMpaasScan() {
        if (!hasCheckInstallMpaasScan) {
            try {
                // 判断是否安装基线
                Class loggerFactoryClass = Class.forName("com.alipay.mobile.common.logging.api.LoggerFactory");
                // 判断是否安装扫码
                Class mpScanClass = Class.forName("com.alipay.android.phone.scancode.export.adapter.MPScan");
                // Class.forName throws rather than returning null when a class is absent, so
                // reaching this line means both classes loaded.
                if (null != loggerFactoryClass && null != mpScanClass) {
                    hasInstallMpaasScan = true;
                }
            } catch (Exception e) {
                hasInstallMpaasScan = false;
            } finally {
                hasCheckInstallMpaasScan = true;
            }
        }
        return hasInstallMpaasScan;
    }

    private static boolean hasCheckConfig = false;
    private static boolean hasConfig = false;

    /**
     * 判断是否配置了 mPaaS Config。
     *
     * @param context 上下文
     * @return boolean 是否配置了 mPaaS Config
     */
    private boolean hasConfig(Context context) {
        // Config presence is decided once by whether the mobilegw.appid meta-data is non-empty; if
        // reading throws, hasConfig stays false and that answer is cached too.
        if (!hasCheckConfig) {
            try {
                String mobileAppId = getMetaData(context, "mobilegw.appid", "");
                hasConfig = !TextUtils.isEmpty(mobileAppId);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                hasCheckConfig = true;
            }
        }
        return hasConfig;
    }


    private static boolean hasCheckBaseline = false;
    private static String checkBaseline = "";

    // 验证 Config License 的结果
    private static boolean hasCheckLicense = false;
    /**
     * Cached verdict of checkLicense: empty when the license verifies, otherwise the message shown
     * to the user; a failure is cached as well, so it sticks for the whole process.
     */
    private static String checkLicense = "";

    /**
     * Checks run in order, each one stopping at the first failure: appId prefix, gateway URLs,
     * config version, then the RSA signature over the joined config fields.
     */
    private String checkLicense(Context context) {
        if (!hasCheckLicense) {
            boolean verify = false;
            try {
                // 第一部分 必填
                String configVersion = getMetaData(context, "mpaasConfigVersion", "");
                // 第二部分
                String appId = getMetaData(context, "mobilegw.appid", "");
                String workspaceId = getMetaData(context, "workspaceId", "");
                String packageName = context.getPackageName();
                // Always empty, yet it still takes its own comma-separated slot in the signed
                // text.
                String bundleId = "";
                // 第三部分
                String logGateway = getMetaData(context, "logging.gateway", "");
                String apiGW = getMetaData(context, "mpaasapi", "");
                // 第四部分
                String env = getMetaData(context, "mpaasConfigEnv", "");
                // 第五部分
                String pluginExpired = getMetaData(context, "mpaasConfigPluginExpired", "");
                // LICENSE
                String license = getMetaData(context, "mpaasConfigLicense", "");

                // 公共云地址列表，用于校验用户是否修改过 logGateway、apiGW
                String[] publicUrls = new String[]{"https://mdap.mpaas.cn-hangzhou.aliyuncs.com",
                        "https://mpaasapi.mpaas.cn-hangzhou.aliyuncs.com/mgw.htm"};
                // Only app ids starting with ONEX or ALIPUB go on; for example "ONEX1234" passes
                // while "ABC" gets the not-supported message.
                if ((appId.startsWith("ONEX") || appId.startsWith("ALIPUB"))) {
                    // 仅当两个网关地址都被改过时才判定为有误
                    if (TextUtils.isEmpty(logGateway) || logGateway.equals(publicUrls[0])
                            || TextUtils.isEmpty(apiGW) || apiGW.equals(publicUrls[1])) {
                        // The test is whether "V_1.0" ends with configVersion, so a non-empty
                        // suffix such as "V_1.0" or "1.0" passes.
                        if (!TextUtils.isEmpty(configVersion) && "V_1.0".endsWith(configVersion)) {
                            StringBuffer data = new StringBuffer();
                            String configBody = "";
                            // The signed text joins nine fields with commas in a fixed order:
                            // version, appId, package name, empty bundleId, workspaceId, log
                            // gateway, API gateway, env and plugin expiry; e.g. appId "ONEX1",
                            // package "a.b", workspace "w" and all else empty except version gives
                            // "V_1.0,ONEX1,a.b,,w,,,,".
                            data.append(configVersion).append(',').append(appId).append(',').append(packageName).append(',').append(bundleId).append(',').append(workspaceId).append(',').append(logGateway).append(',').append(apiGW).append(',').append(env).append(',').append(pluginExpired);
                            configBody = data.toString();
                            PublicKey publicKey = getPublicKey(PUBLIC_KEY);
                            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
                            signature.initVerify(publicKey);
                            // The text is turned into bytes with the platform default charset and
                            // checked against the Base64-decoded license using SHA256withRSA.
                            signature.update(configBody.getBytes());
                            verify = signature.verify(Base64.decode(license));
                            if (!verify) {
                                checkLicense = "您的 mPaaS Config License 验证失败。\n请确认您的 packageName 和您运行时的包名一致，且 Config 内容没有人为修改。\n\n如有疑问，可以在钉钉上搜索 41708565 进群进行解答。";
                            } else {
                                checkLicense = "";
                            }
                        } else {
                            checkLicense = "您的 config 版本为空，或不等于 V_1.0，暂时无法使用 mPaaS 扫码。\n\n如有疑问，可以在钉钉上搜索 41708565 进群进行解答。";
                        }
                    } else {
                        checkLicense = "config 文件信息有误，请勿手动修改 config 内容。\n\n如有疑问，可以在钉钉上搜索 41708565 进群进行解答。";
                    }
                } else {
                    checkLicense = "当前仅支持阿里云用户使用 mPaaS 扫码。\n\n如有疑问，可以在钉钉上搜索 41708565 进群进行解答。";
                }
            } catch (Exception e) {
                // Any exception while reading meta-data, decoding the key or license, or verifying
                // is turned into a user-facing message rather than rethrown.
                checkLicense = "验签过程发生异常：" + e + "\n\n如有疑问，可以在钉钉上搜索 41708565 进群进行解答。";
            } finally {
                hasCheckLicense = true;
            }
        }
        return checkLicense;
    }

    /**
     * Per-instance cache, unlike the static flags; a failed lookup leaves it null, so the next
     * call tries again.
     */
    private ApplicationInfo mMetaDataAppInfo = null;

    /**
     * 获取当前 APP 里的 ApplicationInfo 信息
     *
     * @param context 上下文
     * @return ApplicationInfo
     */
    private ApplicationInfo getMetaDataAppInfo(Context context) {
        if (mMetaDataAppInfo != null) return mMetaDataAppInfo;
        try {
            // 读取 Config 需要使用 PackageManager#GET_META_DATA 标签
            mMetaDataAppInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return mMetaDataAppInfo;
    }

    /**
     * 获取 metadata 中的字段
     *
     * @param context      上下文
     * @param key          key
     * @param defaultValue 默认值
     * @return String
     */
    private String getMetaData(Context context, String key, String defaultValue) {
        // A missing or empty meta-data string falls back to defaultValue; every caller here passes
        // "".
        String value = getMetaDataAppInfo(context).metaData.getString(key);
        if (TextUtils.isEmpty(value)) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * 由 Base64 字符串生成 RSA 公钥
     */
    private static PublicKey getPublicKey(String key) throws Exception {
        // Line breaks are removed before Base64 decoding, so a key pasted across several lines
        // decodes the same as one unbroken line.
        key = key.replace("\r", "");
        key = key.replace("\n", "");
        byte[] keyBytes = Base64.decode(key);
        // The decoded bytes are read as an X.509 SubjectPublicKeyInfo and turned into an RSA key
        // by the standard KeyFactory.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        return publicKey;
    }

    /**
     * 16进制字符串转字节数组
     */
    private static byte[] hexStringToBytes(String hs) {
        if (TextUtils.isEmpty(hs)) {
            return null;
        }
        hs = hs.toLowerCase();
        // Two hex digits make one byte; for example "0aFF" is lower-cased, sized to 2 bytes and
        // gives 0x0A then 0xFF, while an odd trailing digit is dropped by the halved length.
        byte[] b = new byte[hs.length() >> 1];
        for (int i = 0, j = 0; i < hs.length(); i++) {
            if (j > (hs.length() - 1)) {
                return b;
            } else {
                byte d0 = (byte) (Character.digit(hs.charAt(j++), 16) & 0xFF);
                byte d1 = (byte) (Character.digit(hs.charAt(j++), 16) & 0xFF);
                b[i] = (byte) (d0 << 4 | d1);
            }
        }
        return b;
    }

}
