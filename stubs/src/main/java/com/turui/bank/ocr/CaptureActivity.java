// Stand-in for the Turui OCR engine's scan screen (com.turui.bank.ocr.CaptureActivity). The engine
// does not start without a valid time key, so the screen returns its cancel result at once.
package com.turui.bank.ocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.idcard.TengineID;

public class CaptureActivity extends Activity {
    public static TengineID tengineID = TengineID.TUNCERTAIN;
    public static String ShowCopyRightTxt = "";
    public static Bitmap SmallBitmap;
    public static Bitmap TakeBitmap;
    public static int RESULT_SCAN_BANK_OK = 11;
    public static int RESULT_SCAN_IDCAD_OK = 12;
    public static int RESULT_SCAN_CANCLE = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_SCAN_CANCLE, new Intent());
        finish();
    }
}
