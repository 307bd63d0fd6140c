package com.alipay.android.phone.scancode.export;

/**
 * Stand-in for the scan SDK's scan request: it keeps the kind of code to scan for and the formats
 * to recognize. The screen settings have no scanner screen here to act on.
 */
public class ScanRequest {

    public enum ScanType {
        BARCODE, QRCODE
    }

    public enum RecognizeType {
        BAR_CODE, QR_CODE, DM_CODE, PDF417_Code
    }

    private ScanType mScanType = ScanType.QRCODE;
    private RecognizeType[] mRecognizeTypes = new RecognizeType[0];

    public void setScanType(ScanType scanType) {
        mScanType = scanType;
    }

    public ScanType getScanType() {
        return mScanType;
    }

    public void setRecognizeType(RecognizeType[] recognizeTypes) {
        mRecognizeTypes = recognizeTypes;
    }

    public RecognizeType[] getRecognizeType() {
        return mRecognizeTypes;
    }

    public void setTranslucentStatusBar(boolean translucentStatusBar) {
    }

    public void setNotSupportAlbum(boolean notSupportAlbum) {
    }
}
