/*
 * Drives a USB fingerprint reader through a native library and a USB controller that reports
 * permission outcomes to a callback. The constructor builds the callback and the controller.
 * Init_Fp either asks for the device, leaving the callback to start the native session, or
 * restarts the session directly when already connected. fingerReady is the flag both paths set.
 * UpFpimage captures a raw greyscale image and grades it by quality, showimg wraps such an image
 * in an 8-bit BMP to produce a Bitmap, ImgMatch compares an image with a template, and many other
 * interface methods return fixed values without calling the device.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import com.example.idfpr.ConnectionHandler;
import com.example.idfpr.NativeAPI;
import com.example.idfpr.UsbController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * USB 指纹仪 (MB-10000)
 */
final class FingerDeviceId10000 implements FingerprintSensor {
    private Activity activity;
    private Context context;

    NativeAPI nativeApi;
    /**
     * Set true only when FpBegin returns 1, either in the permission callback or in Init_Fp, and
     * set false on every failure path; Init_Fp reads it right after asking for permission again.
     */
    boolean fingerReady = false;

    private final ConnectionHandler callback;
    UsbController usbController;

    public FingerDeviceId10000(Activity _activity) {
        // These callbacks run only after requestDevice is called, by which time nativeApi and
        // usbController are set. Their only output is fingerReady.
        callback = new ConnectionHandler() {
            @Override
            public final void onPermissionGranted() {
                // The controller is handed to the native layer before the session starts; FpEnd
                // ends any earlier session so that FpBegin starts a fresh one.
                nativeApi.setController(usbController);
                nativeApi.FpEnd();
                int w_nRet = nativeApi.FpBegin();
                if (w_nRet == 1) {
                    Log.d("SplInitialize", "success ----- > 0" + w_nRet);
                    fingerReady = true;
                } else {
                    Log.d("SplInitialize", "error ----- > 0" + w_nRet);
                    fingerReady = false;
                }
            }

            @Override
            public final void onPermissionDenied() {
                Log.d("onUsbPermissionDenied", "Permission denied!");
                fingerReady = false;
            }

            @Override
            public final void onDeviceNotFound() {
                Log.d("onUsbPermissionDenied", "Can not find usb device!");
                fingerReady = false;
            }
        };
        nativeApi = new NativeAPI();
        activity = _activity;
        if(usbController == null) {
            // The controller gets the callback so that its permission outcome reaches fingerReady;
            // Init_Fp rebuilds it with the same two numbers.
            usbController = new UsbController(activity, callback,8201,30264);
        }
    }

    //SDK版本
    @Override
    public final String ZAZ_Version() {
        return "v1.0";
    }

    /*初始化USB设备,已连接时重新初始化指纹仪*/
    @Override
    public final boolean Init_Fp() {
        boolean b_Ret = false;
        if (this.usbController != null) {
            if (!this.usbController.isConnected()) {
                // When not connected, true only means permission was requested; the native session
                // is started later by the callback.
                this.usbController.requestDevice();
                b_Ret = true;
                Log.d("Init_Fp", "Success init usb  ---1");
            } else {
                // Already connected: the native session is ended and begun again, and success
                // means FpBegin returned 1.
                this.nativeApi.FpEnd();
                int w_nRet = this.nativeApi.FpBegin();
                if (w_nRet == 1) {
                    b_Ret = true;
                    Log.d("SplInitialize", "success" + " ----- > " + 0 + w_nRet);
                    this.fingerReady = true;
                } else {
                    // After a failed restart, a new controller replaces the old one and permission
                    // is requested again. The device is not ready until the callback says so, so
                    // the result is whatever fingerReady holds when requestDevice returns.
                    this.fingerReady = false;
                    this.usbController = new UsbController(this.activity, this.callback, 8201, 30264);
                    this.usbController.requestDevice();
                    if(this.fingerReady){
                         b_Ret = true;
                    } else {
                         b_Ret = false;
                    }
                }
            }
        } else {
            b_Ret = false;
            Log.d("SplInitialize", "sssddd" + " ----- > " + 0);
        }
        return b_Ret;
    }
    
    /*关闭指纹*/
    @Override
    public final boolean UnInit_Fp() {
        // usbController is set in the constructor and only ever replaced by a new instance, so it is
        // never null here. Returns true only when FpEnd returns 1.
        this.usbController.closeDevice();
        if(this.nativeApi.FpEnd() == 1){
            return true;
        }else {
            return false;
        }
    }

    /*删除指定id模板*/
    @Override
    public final int DelFp(int id) {
        // Returns 0 without calling the device, as do EmptyFp, CreateTemplate, Match,
        // captureFeatures, GetFBdata and captureFeaturesWithTemplate.
        return 0;
    }

    /*清空模板*/
    @Override
    public final int EmptyFp() {
        return 0;
    }

    /*读取设备参数*/
    @Override
    public final String ReadParameters() {
        // No parameters are read and the result is null.
        return null;
    }

    /*检测是否按压*/
    @Override
    public final boolean IsFingerPress() {
        // Always false; the sensor is not polled.
        return false;
    }

    /*上传指纹图像*/
    @Override
    public final int UpFpimage(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight) {
        int w_nRet = 0;
        byte[] pScore = new byte[1];
        // m_binImage receives the pixels and the first element of each size array receives the
        // dimensions; any result other than 1 is returned unchanged.
        w_nRet = this.nativeApi.FpCaptureImage(m_binImage, w_nWidth, w_nHeight);
        if (w_nRet == 1) {
            // A capture is accepted only when the quality score is above 50: a score of 51 gives
            // 1, and 50 gives -1.
            this.nativeApi.FpGetQualityScore(m_binImage, pScore);
            Log.e("pScore ", "      =   " + pScore[0]);
            if (pScore[0] > 50) {
                w_nRet = 1;
            } else {
                w_nRet = -1;
            }
        }
        return w_nRet;
    }

    /*根据上传的图片bin文件获取显示图像*/
    @Override
    public final void showimg(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight, Bitmap[] image) {
        // The buffer holds 1,024,000 bytes, so nSize must fit in it or the row copies throw;
        // m_binImage must hold at least width times height bytes, read row by row.
        byte[] m_bmpImage = new byte[1024 * 1000];
        int nWidth = w_nWidth[0];
        int nHeight = w_nHeight[0];
        byte[] bTemp = new byte[4];
        byte[] p_Header = new byte[1078];
        byte[] p_BmpInfo = new byte[54];
        p_BmpInfo[0] = 66;
        p_BmpInfo[1] = 77;
        p_BmpInfo[10] = 54;
        p_BmpInfo[11] = 4;
        p_BmpInfo[14] = 40;
        p_BmpInfo[26] = 1;
        p_BmpInfo[28] = 8;
        Arrays.fill(bTemp, (byte) 0);
        // The 54-byte fixed part goes at the start of the 1078-byte header, which then takes the
        // width, the height and a palette.
        System.arraycopy(p_BmpInfo, 0, p_Header, 0, p_BmpInfo.length);

        // 每行按4字节对齐
        int nStep;
        // Each BMP row is padded to a multiple of 4 bytes. For width 250, 250 % 4 = 2, so nStep =
        // 4 - 2 + 250 = 252, and with height 300 nSize = 252 * 300 + 1078 = 76678.
        if (nWidth % 4 != 0) {
            nStep = 4 - nWidth % 4 + nWidth;
        } else {
            nStep = nWidth;
        }
        int nSize = nStep * nHeight + 1078;
        // Width and height are written little-endian, lowest byte first, at offsets 18 and 22.
        p_Header[18] = (byte) nWidth;
        p_Header[19] = (byte) (nWidth >> 8);
        p_Header[20] = (byte) (nWidth >> 16);
        p_Header[21] = (byte) (nWidth >> 24);
        p_Header[22] = (byte) nHeight;
        p_Header[23] = (byte) (nHeight >> 8);
        p_Header[24] = (byte) (nHeight >> 16);
        p_Header[25] = (byte) (nHeight >> 24);
        // 灰度调色板
        int k = 0;
        // (1078 - 54) / 4 = 256 palette entries. Entry k gets k in its three colour bytes and 0 in
        // the fourth, a grey ramp from 0 to 255, so each pixel byte is drawn at its own grey
        // level.
        for (int j = 54; j < 1078; j += 4) {
            p_Header[j + 2] = (byte) k;
            p_Header[j + 1] = (byte) k;
            p_Header[j + 0] = (byte) k;
            p_Header[j + 3] = 0;
            k++;
        }
        System.arraycopy(p_Header, 0, m_bmpImage, 0, 1078);

        // BMP按行自下而上存储
        if (nStep == nWidth) {
            // Output row m takes source row nHeight - m - 1, so the first source row is written
            // last.
            for (int m = 0; m < nHeight; m++) {
                System.arraycopy(m_binImage, (nHeight - m - 1) * nWidth,
                        m_bmpImage, m * nWidth + 1078, nWidth);
            }
        } else {
            // m * (nWidth + nStep - nWidth) equals m * nStep. After each row, nStep - nWidth zero
            // bytes (at most 3) are copied from bTemp as padding.
            for (int m = 0; m < nHeight; m++) {
                System.arraycopy(m_binImage, (nHeight - m - 1) * nWidth,
                        m_bmpImage, m * (nWidth + nStep - nWidth) + 1078, nWidth);
                System.arraycopy(bTemp, 0, m_bmpImage, m * (nWidth + nStep - nWidth)
                        + 1078 + nWidth, nStep - nWidth);
            }
        }
        // Only the first nSize bytes are decoded; image[0] receives null if BitmapFactory cannot
        // decode them.
        image[0] = BitmapFactory.decodeByteArray(m_bmpImage, 0, nSize);
    }

    /*将原始图像转换成BMP数据,返回BMP长度*/
    private static int buildBmp(byte[] Input, byte[] Output, int iImageX, int iImageY) {
        // Builds the same BMP as showimg, but into the caller's Output, and returns its total
        // length; Output needs at least that many bytes and Input at least iImageX * iImageY.
        byte[] w_bTemp = new byte[4];
        byte[] w_bHeader = new byte[1078];
        byte[] w_bBmpInfo = new byte[54];
        w_bBmpInfo[0] = 66;
        w_bBmpInfo[1] = 77;
        w_bBmpInfo[10] = 54;
        w_bBmpInfo[11] = 4;
        w_bBmpInfo[14] = 40;
        w_bBmpInfo[26] = 1;
        w_bBmpInfo[28] = 8;
        Arrays.fill(w_bTemp, (byte) 0);
        System.arraycopy(w_bBmpInfo, 0, w_bHeader, 0, w_bBmpInfo.length);
        int w_iLength;
        if (iImageX % 4 != 0) {
            w_iLength = 4 - iImageX % 4 + iImageX;
        } else {
            w_iLength = iImageX;
        }
        int w_iImageSize = w_iLength * iImageY + 1078;
        w_bHeader[18] = (byte) iImageX;
        w_bHeader[19] = (byte) (iImageX >> 8);
        w_bHeader[20] = (byte) (iImageX >> 16);
        w_bHeader[21] = (byte) (iImageX >> 24);
        w_bHeader[22] = (byte) iImageY;
        w_bHeader[23] = (byte) (iImageY >> 8);
        w_bHeader[24] = (byte) (iImageY >> 16);
        w_bHeader[25] = (byte) (iImageY >> 24);
        int k = 0;
        int i;
        for (i = 54; i < 1078; i += 4) {
            w_bHeader[i + 2] = (byte) k;
            w_bHeader[i + 1] = (byte) k;
            w_bHeader[i + 0] = (byte) k;
            w_bHeader[i + 3] = 0;
            k++;
        }
        System.arraycopy(w_bHeader, 0, Output, 0, 1078);
        if (w_iLength == iImageX) {
            for (i = 0; i < iImageY; i++) {
                System.arraycopy(Input, (iImageY - i - 1) * iImageX, Output, i * iImageX + 1078, iImageX);
            }
        } else {
            for (i = 0; i < iImageY; i++) {
                System.arraycopy(Input, (iImageY - i - 1) * iImageX, Output, i * (iImageX + w_iLength - iImageX) + 1078, iImageX);
                System.arraycopy(w_bTemp, 0, Output, i * (iImageX + w_iLength - iImageX) + 1078 + iImageX, w_iLength - iImageX);
            }
        }
        return w_iImageSize;
    }

    /*根据上传的图片bin文件获取特征值*/
    @Override
    public final int CreateTemplate(byte[] m_binImage, int w_nWidth, int w_nHeight, byte[] p_pTemplate) {
        return 0;
    }

    /*MATCH匹配,返回分数*/
    @Override
    public final int Match(byte[] p_pTemplate1, byte[] p_pTemplate2, int[] score) {
        return 0;
    }

    /*图像匹配*/
    @Override
    public final int ImgMatch(byte[] m_binImage, byte[] p_pTemplate, int[] score) {
        int s_Ret = 0;
        float[] nativeScore = new float[1];
        SystemClock.elapsedRealtime();
        // Returns the native result unchanged; the score is passed back in score[0].
        s_Ret = this.nativeApi.FpImageMatch(m_binImage, p_pTemplate, nativeScore);
        SystemClock.elapsedRealtime();
        // The float score is truncated toward zero, so 87.9 becomes 87.
        score[0] = (int) nativeScore[0];
        Log.e("ImgMatch", "nRet  = " + s_Ret + " Image Score " + score[0]);
        return s_Ret;
    }
    
    /*上传指纹模板*/
    @Override
    public final int captureFeatures(byte[] p_pTemplate, int[] w_nLength, int[] pScore) {
        return 0;
    }

    /*上传BMP图像文件*/
    @Override
    public final int GetFBdata(byte[] gMBIndex, int[] fpcount, int[] erollcount, int[] empty) {
        return 0;
    }
    
    /*Fp模板匹配*/
    @Override
    public final int captureFeaturesWithTemplate(byte[] p_pTemplate1, byte[] p_pTemplate2, int[] ScoreData, int[] alg) {
        return 0;
    }

    /*电源上电, 0-1*/
    private static int setPower(int value) {
        int result = 0;
        // Writes value as text to this node. Returns 1 only when the node exists and the write
        // completes, and 0 when it is missing or an IOException occurs.
        String fppowerPath = "/sys/zhwpower/zhw_power_finger";
        try {
            File fpFile = new File(fppowerPath);
            if (fpFile.exists()) {
                // FileWriter replaces the node's contents rather than appending to them.
                BufferedWriter bufWriter = new BufferedWriter(new FileWriter(fpFile));
                bufWriter.write(Integer.toString(value));
                bufWriter.close();
                result = 1;
            }
        } catch (IOException e) {
        }
        return result;
    }

    private static int getDefaultResult() {
        return 0;
    }

    @Override
    public final int ImageQuality(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight) {
        // Returns 100 for any input without reading the image.
        return 100;
    }

    /*获取指纹仪型号名称*/
    @Override
    public final String getModelName() {
        return "MB-10000";
    }
}
