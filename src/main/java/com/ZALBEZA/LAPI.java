/*
 * Loads one of three native libraries, chosen by the device type given to the constructor, and
 * exposes its functions as native methods. Type 6 loads biofp_e_lapj, type 7 loads biofp_e_lapg,
 * and any other value loads biofp_e_lapi. A failed load is only logged, so a missing library shows
 * up later as UnsatisfiedLinkError on the first native call. Image width and height are fixed
 * statics, 256 by 360.
 */
package com.ZALBEZA;

import android.util.Log;

public class LAPI {

    static private String TAG = "LAPI";
    static private int TRUE = 1;

    private static int IMAGE_WIDTH = 256;
    private static int IMAGE_HEIGHT = 360;
    private int deviceType = 0;
    private static int bufferSize;
    private static int imageBufferSize = 1024 / 2;

    private static int scoreB = 45;
    private static int minQualityA = 50;
    private static int minQualityB = 35;
    private static int minScore = 45;
    private static int timeoutMs;

    public static int getImageWidth() {
        return IMAGE_WIDTH;
    }

    public static int getImageHeight() {
        return IMAGE_HEIGHT;
    }

    /**
     * deviceType is read here only to pick the library, and loading runs each time an instance is
     * built.
     */
    public LAPI(int idLapi) {
        deviceType = idLapi;

        if (deviceType == 6) {
            try {
                Log.e(TAG, "LD_8800_SFZJ");
                System.loadLibrary("biofp_e_lapj");
            } catch (UnsatisfiedLinkError err) {
                Log.e(TAG, "biofp_e_lapj  ERROR", err);
            }
        } else if (deviceType == 7) {
            try {
                Log.e(TAG, "LD_8800_SFZG");
                System.loadLibrary("biofp_e_lapg");
            } catch (UnsatisfiedLinkError err) {
                Log.e(TAG, "biofp_e_lapg  ERROR", err);
            }
        } else {
            try {
                Log.e(TAG, "LD_8800_SFZI");
                System.loadLibrary("biofp_e_lapi");
            } catch (UnsatisfiedLinkError err) {
                Log.e(TAG, "biofp_e_lapi  ERROR", err);
            }
        }
    }

    /**
     * FingerprintReader calls this one-int overload for type 7 and the three-int one for other
     * types. It treats a returned handle in -4..0 as a failed open.
     */
    protected native long OpenDevice(int devicemode);

    public native long OpenDevice(int Type, int pid, int vid);

    public native int CloseDevice(long hDevice);

    public native int GetImage(long hDevice, byte[] p_pBuffer);

    /**
     * Two IsPressFinger overloads exist: one takes only the image, the other also width, height
     * and a level.
     */
    public native int IsPressFinger(byte[] p_pBuffer);

    public native int GetImageQuality(byte[] p_pBuffer, int p_nWidth, int p_nHeight);

    public native int CreateTemplate(byte[] p_pImage, int w_nWidth, int w_nHeight, byte[] p_pTemplate);

    public native float CompareTemplates(byte[] p_pTemplate1, byte[] p_pTemplate2);

    public native float CompareStdTemplates(byte[] p_pTemplate1, byte[] p_pTemplate2);

    public native int CreateStdTemplate(byte[] p_pImage, byte[] p_pTemplate);

    public native int GetImageStdQuality(byte[] p_pImage);

    public native int IsPressFinger(byte[] p_pImage, int p_nWidth, int p_nHeight, int p_nLevel);

    public native int Initialize();

    public native int Calibration(long hDevice);

    /**
     * FingerprintReader uses this string as the name of the empty file it creates after a
     * successful open.
     */
    public native String GetRegisterID(long hDevice);

    public native String GetVersion();

}
