package com.mpaas.uniapp.scan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The start. The module is loaded by a JS page runtime; this plays that runtime's part under
 * Robolectric, the Android host: a page over an Activity whose manifest meta-data is read from the
 * config file of key=value lines named by -Dconfig, MpaasScanModule loaded into it, and mpaasScan
 * called on the main thread with the option JSON given by -Doption. It prints each callback's JSON
 * and the text of any dialog shown. The plain test run leaves it out; run it with
 * mvn -q test -Dtest=MpaasScanExample -Dconfig=FILE -Doption=JSON [-Dscan.picture=IMAGE]
 */
@RunWith(RobolectricTestRunner.class)
public class MpaasScanExample {

    @Test
    public void run() throws IOException {
        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("config")), StandardCharsets.UTF_8)) {
            config.load(reader);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setMetaData(activity, config);
        load(activity).mpaasScan(JSON.parseObject(System.getProperty("option", "{}")),
                data -> System.out.println("callback: " + data));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
    }

    /**
     * The module as the runtime hands it a page: made, then given the page instance over context.
     */
    static MpaasScanModule load(Context context) {
        MpaasScanModule module = new MpaasScanModule();
        module.mWXSDKInstance = new WXSDKInstance(context);
        return module;
    }

    /**
     * Puts the config's lines into the app's manifest meta-data, where the app's build puts them.
     */
    static void setMetaData(Context context, Properties config) {
        Bundle metaData = new Bundle();
        for (String key : config.stringPropertyNames()) {
            metaData.putString(key, config.getProperty(key));
        }
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }
}
