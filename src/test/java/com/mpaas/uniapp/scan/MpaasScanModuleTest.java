/*
 * Drives MpaasScanModule.mpaasScan on a Robolectric Activity and checks the one JSON response each
 * call hands back. The module keeps its install, config and licence checks in static fields, so
 * every test first clears them by reflection; licence cases clear them again per case, while scan
 * tests mark the licence as already checked. The config is written into manifest meta-data through
 * MpaasScanExample.setMetaData. What the camera sees is a PNG of ZXing-drawn codes whose path goes
 * in the scan.picture property, cleared after each test.
 */
package com.mpaas.uniapp.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.scancode.export.adapter.MPScan;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MpaasScanModuleTest {

    /**
     * Both messages are matched as prefixes of resp_message, since the module may add text after
     * them.
     */
    private static final String CONFIG_MESSAGE = "您没有配置 mPaaS Config 文件";
    private static final String LICENSE_FAILED = "您的 mPaaS Config License 验证失败。";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The check results are static fields, so without this reset a test would see whatever an
        // earlier test left cached.
        resetChecks();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The property is process-wide; left set, a later test would scan an old picture instead
        // of backing out.
        System.clearProperty(MPScan.PICTURE_PROPERTY);
    }

    @Test
    public void refusesOutsideAnActivity() {
        // An Application context is not an Activity, so the module refuses before any config or
        // licence check.
        JSONObject response = scan(RuntimeEnvironment.getApplication(), JSON.parseObject("{}"));
        assertEquals(11, response.getIntValue("resp_code"));
        assertEquals("mWXSDKInstance.getContext() is not activity.", response.getString("resp_message"));
    }

    @Test
    public void missingConfigIsShownAndAnswered() throws Exception {
        Properties config = config();
        config.remove("mobilegw.appid");
        JSONObject response = scan(config, "{}");
        assertEquals(11, response.getIntValue("resp_code"));
        assertTrue(response.getString("resp_message").startsWith(CONFIG_MESSAGE));
        // The dialog must show exactly the text sent back, not just the same prefix.
        assertEquals(response.getString("resp_message"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void licenseRules() throws Exception {
        // Each case resets the checks, changes one or two keys of the sample config and expects a
        // message prefix.
        assertLicense("当前仅支持阿里云用户使用 mPaaS 扫码。", "mobilegw.appid", "MPAAS5D3F2A");
        assertLicense("config 文件信息有误", "logging.gateway", "https://log.example.com", "mpaasapi", "https://api.example.com");
        assertLicense(LICENSE_FAILED, "logging.gateway", "https://log.example.com");
        assertLicense("您的 config 版本为空，或不等于 V_1.0", "mpaasConfigVersion", "V_2.0");
        assertLicense(LICENSE_FAILED, "mpaasConfigVersion", "1.0");
        assertLicense("验签过程发生异常：", "mpaasConfigLicense", "not base64!");

        // The result stays for the process, though the config has been mended since.
        assertLicense(LICENSE_FAILED);
        // No reset before this call, so the cached failure comes back even though the sample appid
        // is restored.
        assertTrue(message(scan(config("mobilegw.appid", "MPAAS5D3F2A"), "{}")).startsWith(LICENSE_FAILED));
    }

    @Test
    public void standardScan() throws Exception {
        // The sample licence fails for this app, so the scan tests skip past that check.
        passLicense();
        assertScan(1000, "https://scan.example.com/a?b=1", "{}", code(BarcodeFormat.QR_CODE, "https://scan.example.com/a?b=1"));
        assertScan(1000, "CODE128-42", "{\"type\":\"BARCODE\",\"hideAlbum\":true}", code(BarcodeFormat.CODE_128, "CODE128-42"));
        // A BARCODE scan reads only one-dimensional formats, so a picture holding only a QR code
        // yields no code and code 11.
        assertScan(11, "url is null", "{\"type\":\"BARCODE\"}", code(BarcodeFormat.QR_CODE, "qr"));
        // With no codes the picture is a plain white 40 by 280 image, so no code is found.
        assertScan(11, "url is null", "{\"screenType\":\"standard\"}");
        System.clearProperty(MPScan.PICTURE_PROPERTY);
        // With no picture set, MPScan reports that the user backed out, answered as code 10.
        assertResponse(10, "processed back", scan(config(), "{}"));
    }

    @Test
    public void badOptionIsAnInputParamError() throws Exception {
        passLicense();
        picture(code(BarcodeFormat.QR_CODE, "qr"));
        // "abc" can't be read as the boolean hideAlbum, and "null" parses to a null option; both
        // give an input param error.
        assertTrue(message(scan(config(), "{\"hideAlbum\":\"abc\"}")).startsWith("input param error: "));
        assertTrue(message(scan(config(), "null")).startsWith("input param error: "));
    }

    @Test
    public void fullScreenScan() throws Exception {
        passLicense();
        // Upper, lower and mixed case of full are tried; two codes come back as a list, reported
        // as "list result 2".
        assertScan(1000, "one", "{\"screenType\":\"FULL\"}", code(BarcodeFormat.QR_CODE, "one"));
        assertScan(1000, "list result 2", "{\"screenType\":\"full\"}",
                code(BarcodeFormat.QR_CODE, "left"), code(BarcodeFormat.QR_CODE, "right"));
        assertScan(11, "url is null", "{\"screenType\":\"Full\"}");
        System.clearProperty(MPScan.PICTURE_PROPERTY);
        assertResponse(10, "processed back", scan(config(), "{\"screenType\":\"full\"}"));
    }

    private void assertLicense(String expected, String... changes) throws Exception {
        // Resetting here means each case is judged on its own config, not a result cached by the
        // case before.
        resetChecks();
        assertTrue(message(scan(config(changes), "{}")).startsWith(expected));
    }

    private void assertScan(int code, String message, String option, BufferedImage... codes) throws Exception {
        picture(codes);
        assertResponse(code, message, scan(config(), option));
    }

    private static void assertResponse(int code, String message, JSONObject response) {
        assertEquals(code, response.getIntValue("resp_code"));
        // A success carries the scanned text under resp_result; every other code carries its text
        // under resp_message.
        assertEquals(message, response.getIntValue("resp_code") == 1000
                ? response.getString("resp_result") : response.getString("resp_message"));
    }

    private static String message(JSONObject response) {
        // Asserting code 11 first keeps a success from passing a prefix check by accident.
        assertEquals(11, response.getIntValue("resp_code"));
        return response.getString("resp_message");
    }

    /**
     * The README's sample config, whose licence is not signed for this app; each pair of changes
     * sets a key to a value.
     */
    private static Properties config(String... changes) throws Exception {
        Properties config = new Properties();
        try (InputStream in = MpaasScanModuleTest.class.getResourceAsStream("/example-config.properties")) {
            config.load(in);
        }
        for (int i = 0; i < changes.length; i += 2) {
            config.setProperty(changes[i], changes[i + 1]);
        }
        return config;
    }

    private JSONObject scan(Properties config, String option) throws Exception {
        // The meta-data bundle is replaced on each call, so an earlier config never leaks into
        // this one.
        MpaasScanExample.setMetaData(activity, config);
        return scan(activity, JSON.parseObject(option));
    }

    private static JSONObject scan(Context context, JSONObject option) {
        List<Object> responses = new ArrayList<>();
        MpaasScanExample.load(context).mpaasScan(option, responses::add);
        // Runs whatever the module posted to the main thread, so its callback has fired before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one response per call: none or two would mean the page's callback was missed or
        // invoked twice.
        assertEquals(1, responses.size());
        return (JSONObject) responses.get(0);
    }

    private static BufferedImage code(BarcodeFormat format, String text) throws Exception {
        // Each code is drawn 200 by 200 pixels, which fits the 240-pixel slots that picture lays
        // out.
        return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(text, format, 200, 200));
    }

    /**
     * Points the camera stand-in at a picture of the codes side by side on white.
     */
    private void picture(BufferedImage... codes) throws Exception {
        // For two codes the picture is 40 + 480 = 520 wide and 280 tall; code i sits at x = 40 +
        // 240i, y = 40, leaving a white margin of at least 40 pixels around each.
        BufferedImage picture = new BufferedImage(40 + 240 * codes.length, 280, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        for (int i = 0; i < codes.length; i++) {
            graphics.drawImage(codes[i], 40 + 240 * i, 40, null);
        }
        graphics.dispose();
        File file = folder.newFile();
        ImageIO.write(picture, "png", file);
        System.setProperty(MPScan.PICTURE_PROPERTY, file.getPath());
    }

    /**
     * The licence check is in force everywhere else: the scan tests begin behind it, with its
     * cached result set to a pass.
     */
    private static void passLicense() throws Exception {
        // Marks the licence check as already done, so the module uses this cached value instead of
        // checking the sample licence.
        setStatic("hasCheckLicense", true);
        setStatic("checkLicense", "");
    }

    private static void resetChecks() throws Exception {
        // These names must match the module's static fields exactly; getDeclaredField throws
        // NoSuchFieldException otherwise.
        for (String name : new String[]{"hasCheckInstallMpaasScan", "hasInstallMpaasScan", "hasCheckConfig", "hasConfig", "hasCheckLicense"}) {
            setStatic(name, false);
        }
        setStatic("checkLicense", "");
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = MpaasScanModule.class.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works only because each named field is static.
        field.set(null, value);
    }
}
