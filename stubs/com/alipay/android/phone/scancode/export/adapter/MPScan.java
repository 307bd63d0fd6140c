package com.alipay.android.phone.scancode.export.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alipay.android.phone.scancode.export.ScanCallback;
import com.alipay.android.phone.scancode.export.ScanRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the scan SDK's entry point. It has no scanner screen and no camera: the camera
 * stand-in is the image file named by the system property scan.picture, and with none set the user
 * has backed out of the scanner. The codes in that picture are read with ZXing, and the callbacks
 * run on the calling thread.
 */
public class MPScan {

    public static final String PICTURE_PROPERTY = "scan.picture";

    private static final Set<BarcodeFormat> ONE_DIMENSIONAL = EnumSet.of(BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);

    /**
     * The stand-in has nothing to set up.
     */
    public static void init(Context context) {
    }

    public static void startMPaasScanActivity(Activity activity, ScanRequest request, ScanCallback callback) {
        List<String> texts = scan(request);
        if (texts == null) {
            callback.onScanResult(false, null);
            return;
        }
        Intent result = new Intent();
        if (!texts.isEmpty()) {
            result.setData(Uri.parse(texts.get(0)));
        }
        callback.onScanResult(true, result);
    }

    public static void startMPaasScanFullScreenActivity(Activity activity, ScanRequest request, MPScanCallback callback) {
        // No scanner screen of its own: the context handed back is the application's, and no
        // MPScanStarter is handed out.
        Context context = activity.getApplicationContext();
        List<String> texts = scan(request);
        if (texts == null) {
            callback.onScanCancel(context);
        } else if (texts.isEmpty()) {
            callback.onScanError(context, new MPScanError());
        } else if (texts.size() == 1) {
            callback.onScanFinish(context, new MPScanResult(texts.get(0)), null);
        } else {
            List<MPScanResult> results = new ArrayList<>();
            for (String text : texts) {
                results.add(new MPScanResult(text));
            }
            callback.onScanFinish(context, results, null);
        }
    }

    /**
     * The texts of the codes in the camera's picture, in the formats that the request asks for:
     * none when it holds none or can't be read, null when the user backed out.
     */
    private static List<String> scan(ScanRequest request) {
        String picture = System.getProperty(PICTURE_PROPERTY);
        if (picture == null) {
            return null;
        }
        List<String> texts = new ArrayList<>();
        Set<BarcodeFormat> formats = formats(request);
        try {
            BufferedImage image = ImageIO.read(new File(picture));
            if (image == null || formats.isEmpty()) {
                return texts;
            }
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                texts.add(result.getText());
            }
        } catch (IOException | NotFoundException e) {
            // An unreadable picture, or one without a code, reads as no code.
        }
        return texts;
    }

    /**
     * BAR_CODE stands for the one-dimensional formats, which only a BARCODE scan reads; a QRCODE
     * scan reads the other recognize types.
     */
    private static Set<BarcodeFormat> formats(ScanRequest request) {
        boolean barcode = request.getScanType() == ScanRequest.ScanType.BARCODE;
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (ScanRequest.RecognizeType type : request.getRecognizeType()) {
            if ((type == ScanRequest.RecognizeType.BAR_CODE) != barcode) {
                continue;
            }
            switch (type) {
                case BAR_CODE:
                    formats.addAll(ONE_DIMENSIONAL);
                    break;
                case QR_CODE:
                    formats.add(BarcodeFormat.QR_CODE);
                    break;
                case DM_CODE:
                    formats.add(BarcodeFormat.DATA_MATRIX);
                    break;
                case PDF417_Code:
                    formats.add(BarcodeFormat.PDF_417);
                    break;
            }
        }
        return formats;
    }
}
