// Stand-in for the Turui OCR engine's card photo screen (com.ui.card.TRCardScan). The engine does
// not start without a valid time key, so the screen returns its cancel result at once.
package com.ui.card;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.idcard.TengineID;

public class TRCardScan extends Activity {
    public static boolean isOpenProgress;
    public static String ShowCopyRightTxt = "";
    public static Bitmap HeadImgBitmap;
    public static Bitmap TakeBitmap;
    public static int RESULT_GET_CARD_OK = 21;
    public static int RESULT_GET_CARD_CANCLE = 22;
    private static TengineID engineType = TengineID.TUNCERTAIN;

    public static void SetEngineType(TengineID type) {
        engineType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_GET_CARD_CANCLE, new Intent());
        finish();
    }
}
