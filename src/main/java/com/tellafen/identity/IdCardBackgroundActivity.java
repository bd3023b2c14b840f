/*
 * Opens the camera as soon as the screen is created, then, if a photo comes back, starts
 * FaceLiveActivity with all extras this screen received plus the back photo as Base64 JPEG under
 * "cardback". The screen finishes after any result, so cancelling the camera also closes it.
 */
package com.tellafen.identity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.tellafen.identity.util.BitmapManager;

/**
 * 拍摄身份证背面，再带上背面照（cardback）进入活体检测
 */
public class IdCardBackgroundActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, FaceLiveActivity.class);
            intent.putExtras(getIntent());
            // Without an output file the camera returns its picture as the Bitmap extra "data"; if
            // that extra is missing, bitmapToBase64 yields null.
            intent.putExtra("cardback", BitmapManager.bitmapToBase64((Bitmap) data.getParcelableExtra("data")));
            startActivity(intent);
        }
        // Runs on every result, including cancel, so the flow never returns to this screen.
        finish();
    }
}
