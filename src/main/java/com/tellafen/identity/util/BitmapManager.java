/*
 * Image helpers for the identity screens: JPEG plus Base64 in both directions, conversion of NV21
 * camera preview frames into ARGB bitmaps, and scaling and rotation through a Matrix copy of the
 * source bitmap.
 */
package com.tellafen.identity.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片工具：Base64与Bitmap互转、NV21预览帧转Bitmap、缩放、旋转
 */
public class BitmapManager {

    // Bitmap转Base64（JPEG）
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 90 JPEG; Base64.DEFAULT inserts line breaks in long output.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    // Base64转Bitmap
    public static Bitmap base64ToBitmap(String base64) {
        byte[] decode = Base64.decode(base64, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }

    // NV21（YUV420SP）转ARGB Bitmap
    public static Bitmap rawByteArray2RGBABitmap2(byte[] data, int width, int height) {
        // data must hold a full-size Y plane followed by interleaved V and U bytes, one pair for
        // each 2×2 block of pixels.
        int frameSize = width * height;
        int[] rgba = new int[frameSize];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int y = (0xff & data[i * width + j]);
                // Rows share chroma in pairs and columns are rounded down to even: for width 4 and
                // height 2, pixel (1, 3) reads Y at 7 and V at 8 + 0 + 2 = 10, with U at 11.
                int uv = frameSize + (i >> 1) * width + (j & ~1);
                int v = (0xff & data[uv]) - 128;
                int u = (0xff & data[uv + 1]) - 128;
                // The results can leave 0..255, e.g. y 250 with v 10 gives 264, which clamp cuts
                // to 255.
                int r = clamp(y + (int) (1.402f * v));
                int g = clamp(y - (int) (0.344f * u + 0.714f * v));
                int b = clamp(y + (int) (1.772f * u));
                // Alpha is forced to 0xff, so every pixel is opaque.
                rgba[i * width + j] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(rgba, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    // 缩放到指定宽高
    public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
        Matrix matrix = new Matrix();
        // Scales each axis separately, e.g. 640×480 to 320×240 gives factors 0.5 and 0.5; the
        // aspect ratio is not kept.
        matrix.postScale((float) (newWidth / bitmap.getWidth()), (float) (newHeight / bitmap.getHeight()));
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // 旋转指定角度
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The result fits the rotated bounds, so 90 degrees turns a 640×480 bitmap into 480×640.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
