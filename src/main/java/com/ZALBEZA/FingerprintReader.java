/*
 * Wraps a native fingerprint-sensor library for the device type chosen at construction. open()
 * first uses su to hand the USB device nodes to this app, then opens the sensor and keeps the
 * handle. getImage and close2 reuse that handle, so open must succeed before capture. Type 7 goes
 * through the standard-template calls and a mode-based open. Every other type uses the
 * width/height variants and opens with two fixed ids; on success it also leaves an empty file
 * named by the device's register ID.
 */
package com.ZALBEZA;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FingerprintReader {

    private static int DEVICE_TYPE_G = 0x0007;
    private static int DEVICE_TYPE_J = 0x0008;

    private static int TEMPLATE_SIZE = 12;

    private static int RETRY_COUNT = 100;

    private static int ERROR_NONE = 0x0FFFFFF0;
    private static int ERROR_TIMEOUT = 0x0FFFFFF1;
    private static int ERROR_NO_DEVICE = 0x0FFFFFF2;
    private static int ERROR_BUSY = 0x0FFFFFF4;
    private static int ERROR_IO = 0x0FFFFFF5;
    private static int ERROR_PARAM = 0x0FFFFFF7;
    private static int ERROR_MEMORY = 0x0FFFFFF8;
    private static int ERROR_NOT_INIT = 0x0FFFFFF9;

    private static int ERROR_OPEN = 0x0FFFFF10;
    private static int ERROR_CLOSE = 0x0FFFFF11;

    private static int ERROR_IMAGE = 0x00FFFF12;
    private static int ERROR_QUALITY = 0x00FFFF14;
    private static int ERROR_TEMPLATE = 0x00FFFF15;
    private static int ERROR_COMPARE = 0x00FFFF18;

    private static int ERROR_SAVE = 0x00FFFF21;
    private static int ERROR_LOAD = 0x00FFFF23;
    private static int ERROR_FORMAT = 0x00FFFF24;
    private static int ERROR_CHECKSUM = 0x00FFFF25;
    private static int ERROR_VERSION = 0x00FFFF26;

    private static int ERROR_UNKNOWN = 0x00FFFF29;

    private static int STATE_IDLE = 1;
    private static int STATE_OPEN = 2;
    private static int STATE_CAPTURE = 3;
    private static int STATE_TEMPLATE = 4;
    private static int STATE_COMPARE = 5;
    private static int STATE_CLOSED = 6;

    private LAPI lapi;
    private Handler handler;
    private int state;
    private long deviceHandle;

    private byte[] imageBuffer;

    private int qualityCache;
    private int fingerCache;
    private int templateCache;
    private int widthCache;
    private int heightCache;

    private int deviceType;

    /**
     * Leaves every field at its Java default, including a null lapi, so only the three-argument
     * constructor yields a reader whose device calls can run.
     */
    public FingerprintReader() {

    }

    /**
     * The defaults are set before the null check, but lapi is only created after it, so a non-null
     * activity is needed for open and the other device calls. The 256*360 buffer (92160 bytes)
     * matches LAPI's fixed image width and height. idLapi also picks which native library LAPI
     * loads.
     */
    public FingerprintReader(Activity activity, Handler handler, int idLapi) {
        state = 0;
        deviceHandle = -1;
        imageBuffer = new byte[256 * 360];
        deviceType = 0;
        if (activity == null)
            return;
        lapi = new LAPI(idLapi);
        deviceType = idLapi;
    }

    /**
     * Returns true unless the native open gives a handle in -4..0. Failures in the su step are
     * swallowed, so open still tries the device even if ownership could not be changed.
     */
    public final boolean open() {
        String registerId;
        DataOutputStream localDataOutputStream = null;
        DataInputStream localDataInputStream = null;
        Process localProcess = null;

        try {
            // The USB device nodes the reader is opened through are given to this app's user (their
            // owner), not opened to every app; su runs chown with these arguments, no shell.
            String[] cmd = { "/system/xbin/su", "0", "/system/bin/chown", "-R",
                    String.valueOf(android.os.Process.myUid()), "/dev/bus/usb" };
            localProcess = Runtime.getRuntime().exec(cmd);
            localDataOutputStream = new DataOutputStream(
                    localProcess.getOutputStream());
            localDataInputStream = new DataInputStream(
                    localProcess.getInputStream());

            // Blocks until chown finishes, so the device nodes are reassigned before OpenDevice
            // runs below.
            localProcess.waitFor();
        } catch (Exception e) {
        } finally {
            try {
                if (localDataOutputStream != null) {
                    localDataOutputStream.close();
                }

                if (localDataInputStream != null) {
                    localDataInputStream.close();
                }

                localProcess.destroy();
            } catch (Exception ex) {
            }
        }

        String ver = lapi.GetVersion();
        long countRegID = 0;

        Log.e("Initialize", " GetVersion  " + ver);
        Log.e("Initialize", " m_fdUSB  " + countRegID);

        // Type 7 opens by mode 0. Other types pass 0x0483 and 0x5720 as the first two arguments,
        // then 0.
        if (deviceType == 7) {
            deviceHandle = lapi.OpenDevice(0);
        } else {
            deviceHandle = lapi.OpenDevice(0x0483, 0x5720, 0);
        }

        Log.e("Initialize", " m_hDevice ---> " + deviceHandle);

        // Only handles from -4 to 0 count as failure: -1 returns false, while 5 or -5 are treated
        // as success. The branches on -1..-3 take no action.
        if ((deviceHandle <= 0) && (deviceHandle >= -4)) {
            if (deviceHandle == -1) {
            } else if (deviceHandle == -2) {
            } else if (deviceHandle == -3) {
            }

            return false;//open fail
        } else {
            // For non-7 types, an empty file named after the register ID is created in
            // /mnt/sdcard/Android. The mount check does nothing, and a failed write is ignored, so
            // open still returns true.
            if (deviceType != 7) {
                registerId = lapi.GetRegisterID(deviceHandle);
                Log.e("Environment.MEDIA_MOUNTED", " mounted");
                // This local state shadows the field; the reader's state field is not touched
                // here.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                }
                // 找到要建立那个文件
                File path = new File("/mnt/sdcard/");
                File dir = new File(path, "Android");
                File file = new File(dir, registerId);

                //建空文件
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.close();
                } catch (Exception e) {
                }
                Log.e("Initialize", " usbId ---> " + registerId);
            }
            return true;//open success
        }
    }

    /**
     * Skips CloseDevice only for the -1 set by the constructor. After a failed open, deviceHandle
     * holds the failing code (for example -2 or 0) and is passed to CloseDevice. Only state is
     * reset; deviceHandle keeps its value.
     */
    public final void close2() {
        if (deviceHandle != -1) {
            Log.e("Finalize", " m_hDevice ---> " + deviceHandle);
            lapi.CloseDevice(deviceHandle);
        }
        Log.e("Finalize", " m_fdUSB ---> " + 0);
        state = 0;
    }

    /**
     * Fills the caller's buffer through the handle from open and returns the native status code
     * unchanged.
     */
    public final int getImage(byte[] m_binImage) {
        return lapi.GetImage(deviceHandle, m_binImage);
    }

    /**
     * Fills the shared imageBuffer, so each call overwrites the array returned by the previous
     * one.
     */
    private byte[] getImageBuffer() {
        lapi.GetImage(deviceHandle, imageBuffer);
        return imageBuffer;
    }

    private int IsPressFinger(byte[] m_binImage) {
        return lapi.IsPressFinger(m_binImage);
    }

    /**
     * Type 7 uses the standard quality call, which takes no width or height. The one-element array
     * only holds the score.
     */
    public final int GetImageQuality(byte[] m_binImage, int nWidth, int nHeight) {
        int[] score = new int[1];
        if (deviceType == 7) {
            score[0] = lapi.GetImageStdQuality(m_binImage);
        } else {
            score[0] = lapi.GetImageQuality(m_binImage, nWidth, nHeight);
        }
        return score[0];
    }

    private int IsPressFinger(byte[] m_binImage, int w_nWidth, int w_nHeight,
                              int defFingerChecked) {
        return lapi
                .IsPressFinger(m_binImage, w_nWidth, w_nHeight, defFingerChecked);
    }

    /**
     * The native call fills p_pTemplate, which the caller allocates. For type 7 the width and
     * height are not passed on.
     */
    public final int CreateTemplate(byte[] m_binImage, int w_nWidth, int w_nHeight, byte[] p_pTemplate) {
        int result = 0;
        if (deviceType == 7) {
            result = lapi.CreateStdTemplate(m_binImage, p_pTemplate);
        } else {
            result = lapi.CreateTemplate(m_binImage, w_nWidth, w_nHeight, p_pTemplate);
        }
        return result;
    }

    /**
     * Both templates should come from CreateTemplate on the same device type, since type 7 builds
     * them with CreateStdTemplate and compares them with CompareStdTemplates.
     */
    public final float CompareTemplates(byte[] p_pTemplate1, byte[] p_pTemplate2) {
        float result;
        if (deviceType == 7) { // G
            result = lapi.CompareStdTemplates(p_pTemplate1, p_pTemplate2);
        } else {
            result = lapi.CompareTemplates(p_pTemplate1, p_pTemplate2);
        }
        return result;
    }

    /**
     * Delegates to LAPI's fixed size, 256 wide and 360 high.
     */
    private int getImageWidth() {
        return LAPI.getImageWidth();
    }

    private int getImageHeight() {
        return LAPI.getImageHeight();
    }

    // 创建标志文件
    private void createMarkerFile(String filename) {
        // Follows the same steps as the register-ID file in open: it makes an empty file in
        // /mnt/sdcard/Android, truncating any existing one. The mount check has no effect and
        // errors are swallowed.
        Log.e("Environment.MEDIA_MOUNTED", " mounted");
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        }
        // 找到要建立那个文件
        File path = new File("/mnt/sdcard/");
        File dir = new File(path, "Android");
        File file = new File(dir, filename);

        //建空文件
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the fixed path whatever the mount state; the check has an empty body.
     */
    private static String getSDPath() {
        Log.e("Environment.MEDIA_MOUNTED", " mounted");
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        }

        return "/mnt/sdcard/";
    }

}
