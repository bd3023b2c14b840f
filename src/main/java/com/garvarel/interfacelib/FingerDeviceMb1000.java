/*
 * Adapts a native fingerprint-module library to the FingerprintSensor interface, with one library
 * instance carrying every device command. Captured images go from UpFpimage into a raw 8-bit
 * buffer. showimg wraps that buffer as a grayscale BMP for display, and CreateTemplate sends it
 * back to the module to build a template. Templates then go to Match, search or storeTemplate,
 * which load them into the module's numbered buffers before comparing, searching or storing. The
 * sensorType given at construction picks the command variants and the image size throughout, and
 * most int methods map outcomes onto the three status constants.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.EvraRia.NETLH_E;
import com.EvraRia.PARA_TABLE;

final class FingerDeviceMb1000 implements FingerprintSensor {

    /**
     * Status values: SUCCESS when the library call and the module's own status both succeed,
     * FAILURE when the call worked but the module reported an error, and ERROR_CODE when the
     * library call itself did not return SUCCESS.
     */
    private static final int SUCCESS = 1; // 结果
    private static final int FAILURE = 0; // 结果
    private static final int ERROR_CODE = -9; // 异常返回值
    /**
     * Single library instance shared by every device call below; Init_Fp opens it and UnInit_Fp
     * closes it.
     */
    private NETLH_E device = null;
    private Activity activity = null;
    /**
     * Type 5 selects the plain Put/GetChar commands and 256x288 images; any other value selects
     * the Ext commands and 256x360 images.
     */
    private int sensorType = 0;
    private Context context = null;


    // 构造函数
    public FingerDeviceMb1000(Activity cactivity, int sensorType) {
        // 创建库实例
        device = new NETLH_E();
        // Only the sensor type is kept, and it is assigned nowhere else, so each sensorType == 5
        // branch takes the same path for the object's whole life.
        this.sensorType = sensorType;

    }

    @Override
    public final String ZAZ_Version() {
        return "v1.3";
    }

    @Override
    public final boolean Init_Fp() {
        boolean ret = false;
        // 初始化库
        ret = device.Init();
        if (!ret) {
            // 若初始化失败，修改设备权限后重试
            device.CmdDeviceGetChmod(0);
            // Only one retry is made, and its result is what the caller gets.
            ret = device.Init();
        }
        return ret;
    }

    @Override
    public final boolean UnInit_Fp() {
        // 释放资源
        return device.Close();
    }

    @Override
    public final boolean IsFingerPress() {
        int[] errcode = new int[1]; // 错误结果
        int ret = device.CmdGetRedressImage(errcode);
        // A press counts only when the capture call succeeds and the module reports status 0, the
        // same test UpFpimage uses before uploading; no image is transferred here.
        return SUCCESS == ret && errcode[0] == 0;
    }


    /*
     * UpFpimage    上传指纹图像
     * @m_binImage  分配缓冲区
     * @w_nWidth    图像宽度
     * @w_nHeight   图像高度
     *
     */
    @Override
    public final int UpFpimage(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight) {
        int ret = FAILURE; // 函数结果
        int[] errcode = new int[1]; // 错误结果
        errcode[0] = FAILURE;
        // Capture first; if the module reports a nonzero status, no upload happens and FAILURE is
        // returned.
        ret = device.CmdGetRedressImage(errcode);
        if (SUCCESS == ret) {
            // 判断是否采集到指纹
            if (errcode[0] != 0) {
                ret = FAILURE;
            } else {
                // The caller's buffer must hold the full image: 256*288 = 73728 bytes for type 5,
                // or 256*360 = 92160 bytes otherwise. The dimensions are written even when the
                // upload then fails.
                if (sensorType == 5) {
                    ret = device.CmdUpLoadRedressImage(m_binImage);
                    w_nWidth[0] = 256;
                    w_nHeight[0] = 288;

                } else {
                    ret = device.CmdUpLoadRedressImage256x360(m_binImage);
                    w_nWidth[0] = 256;
                    w_nHeight[0] = 360;
                }
                if (SUCCESS == ret) {
                    ret = SUCCESS;
                } else {
                    ret = FAILURE;
                }
            }
        } else {
            // 获取指纹图像失败
            ret = ERROR_CODE;
        }

        return ret;
    }

    @Override
    public final void showimg(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight, Bitmap[] image) {

        Bitmap bmParse = null; // 指纹Bitmap图像

        // Width and height are read from the same one-element arrays that UpFpimage fills.
        int wid = w_nWidth[0];
        int hei = w_nHeight[0];
        // Fixed output buffer; a 256x360 image uses 1078 + 92160 = 93238 bytes of it.
        byte[] m_bmpImage = new byte[1024000]; // 位图缓冲区

// 封包算法
        {
            byte[] w_bTemp = new byte[1078];
            byte[] w_bTemp2 = new byte[54];
            byte[] w_bString_0 = {0x00, 0x00, 0x00, 0x00};

            int totalPack = 0, vPack = 0;
            int i, j, k, iExtra;

            // BMP headers: the 'BM' signature, pixel data offset 0x0436 = 1078, info header size
            // 40, one plane and 8 bits per pixel. The file-size and compression fields stay zero.
            w_bTemp2[0] = 0x42;
            w_bTemp2[1] = 0x4D;
            w_bTemp2[10] = 0x36;
            w_bTemp2[11] = 0x04;
            w_bTemp2[14] = 0x28;
            w_bTemp2[26] = 0x01;
            w_bTemp2[28] = 0x08;

            byte[] w_bString = w_bString_0;
            System.arraycopy(w_bTemp2, 0, w_bTemp, 0, w_bTemp2.length);
            for (i = 0; i < w_bString.length; i++)
                w_bString[i] = 0;
            //为了适应每行的图像象素为4的倍数
            if (wid % 4 != 0) {
                // BMP rows are padded to a multiple of 4 bytes; e.g. width 250 gives vPack 2 and
                // totalPack 252, while width 256 needs no padding.
                vPack = 4 - wid % 4;
                totalPack = wid + vPack;
            } else {

                vPack = 0;
                totalPack = wid;
            }
            // Length handed to the decoder is headers plus palette (1078) plus the padded rows,
            // e.g. 1078 + 256*288 = 74806 for type 5.
            iExtra = 1078 + totalPack * hei;

            // Width and height are stored little-endian at offsets 18 and 22; a positive height
            // means the rows are stored bottom-up.
            w_bTemp[18] = (byte) (wid);
            w_bTemp[19] = (byte) (wid >> 8);
            w_bTemp[20] = (byte) (wid >> 16);
            w_bTemp[21] = (byte) (wid >> 24);
            w_bTemp[22] = (byte) (hei);
            w_bTemp[23] = (byte) (hei >> 8);
            w_bTemp[24] = (byte) (hei >> 16);
            w_bTemp[25] = (byte) (hei >> 24);
            k = 0;
            j = 54;

            // Builds a 256-entry grayscale palette from offset 54 to 1078. Each entry sets B, G
            // and R to its index and the fourth byte to zero, so pixel value v shows as gray level
            // v.
            for (i = k; i < 256; i++)
            {
                w_bString = w_bString_0;
                w_bTemp[j + 2] = (byte) (i); // R
                w_bTemp[j + 1] = (byte) (i); // G
                w_bTemp[j] = (byte) (i); // B
                w_bTemp[j + 3] = 0;
                System.arraycopy(w_bString, 0, w_bTemp, j + 3, 1);
                j = 4 + j;
            }
            System.arraycopy(w_bTemp, 0, m_bmpImage, 0, 1078);

            if (vPack == 0) {
                for (i = 0; i < hei; i++) //bmp是上下倒置的，要做映射处理
                {
                    // Output row i takes source row hei-1-i, which puts the captured image's top
                    // row last in the file, as bottom-up BMP order requires; with height 360, row
                    // 0 copies from source offset 359*wid.
                    System.arraycopy(m_binImage, ((hei - i - 1) * wid), m_bmpImage, (i * wid + 1078), wid);
                }
            } else {
                vPack = totalPack - wid;  //每行补齐的字节数
                for (i = 0; i < hei; i++) //bmp是上下倒置的，要做映射处理
                {
                    System.arraycopy(m_binImage, ((hei - i - 1) * wid), m_bmpImage, 1078 + ((wid + vPack) * i), wid);
                    // Each row is followed by vPack zero bytes taken from w_bString_0.
                    System.arraycopy(w_bString_0, 0, m_bmpImage, 1078 + ((wid + vPack) * i) + wid, vPack);
                }
            }

            /** 将指纹图像转换成Bitmap */
            bmParse = BitmapFactory.decodeByteArray(m_bmpImage, 0, iExtra); // 转为位图
            // decodeByteArray returns null if the bytes cannot be decoded, so image[0] may be
            // null.
            image[0] = bmParse;
        }


    }


    /*------------------------------------------------------
        * Name   :pack_bmp
        * Func   :给输入图像加文件头，输出BMP格式图像
        *		   return 生成BMP图像大小
        -------------------------------------------------------*/
    private static int packBmp(byte[] Input, byte[] Output, int iImageX, int iImageY) {
        // Builds the same 8-bit grayscale BMP as showimg, but into the caller's Output instead of
        // decoding it. Output needs at least the returned size, which is 1078 plus the padded
        // width times the height.
        byte[] w_bTemp = new byte[1078];
        byte[] w_bTemp2 = new byte[54];
        byte[] w_bString_0 = {0x00, 0x00, 0x00, 0x00};

        int totalPack = 0, vPack = 0;
        int i, j, k, iExtra;

        w_bTemp2[0] = 0x42;
        w_bTemp2[1] = 0x4D;
        w_bTemp2[10] = 0x36;
        w_bTemp2[11] = 0x04;
        w_bTemp2[14] = 0x28;
        w_bTemp2[26] = 0x01;
        w_bTemp2[28] = 0x08;

        byte[] w_bString = w_bString_0;
        System.arraycopy(w_bTemp2, 0, w_bTemp, 0, w_bTemp2.length);
        for (i = 0; i < w_bString.length; i++)
            w_bString[i] = 0;

        //为了适应每行的图像象素为4的倍数
        if (iImageX % 4 != 0) {
            vPack = 4 - iImageX % 4;
            totalPack = iImageX + vPack;
        } else {

            vPack = 0;
            totalPack = iImageX;
        }
        iExtra = 1078 + totalPack * iImageY;

        w_bTemp[18] = (byte) (iImageX);
        w_bTemp[19] = (byte) (iImageX >> 8);
        w_bTemp[20] = (byte) (iImageX >> 16);
        w_bTemp[21] = (byte) (iImageX >> 24);
        w_bTemp[22] = (byte) (iImageY);
        w_bTemp[23] = (byte) (iImageY >> 8);
        w_bTemp[24] = (byte) (iImageY >> 16);
        w_bTemp[25] = (byte) (iImageY >> 24);

        k = 0;
        j = 54;

        for (i = k; i < 256; i++)
        {

            w_bString = w_bString_0;
            w_bTemp[j + 2] = (byte) (i);// R
            w_bTemp[j + 1] = (byte) (i);// G
            w_bTemp[j] = (byte) (i);// B
            w_bTemp[j + 3] = 0;
            System.arraycopy(w_bString, 0, w_bTemp, j + 3, 1);
            j = 4 + j;
        }
        System.arraycopy(w_bTemp, 0, Output, 0, 1078);

        if (vPack == 0) {
            for (i = 0; i < iImageY; i++) //bmp是上下倒置的，要做映射处理
            {
                System.arraycopy(Input, ((iImageY - i - 1) * iImageX), Output, (i * iImageX + 1078), iImageX);
            }
        } else {
            vPack = totalPack - iImageX;  //每行补齐的字节数
            for (i = 0; i < iImageY; i++) //bmp是上下倒置的，要做映射处理
            {
                System.arraycopy(Input, ((iImageY - i - 1) * iImageX), Output, 1078 + ((iImageX + vPack) * i), iImageX);
                System.arraycopy(w_bString_0, 0, Output, 1078 + ((iImageX + vPack) * i) + iImageX, vPack);
            }
        }

        // Recomputes the size already derived above; neither operand changes in between.
        iExtra = 1078 + totalPack * iImageY;

        return iExtra;
    }

    @Override
    public final int CreateTemplate(byte[] m_binImage, int w_nWidth, int w_nHeight, byte[] p_pTemplate) {
        int ret = FAILURE; // 函数结果
        int[] errcode = new int[2]; // 错误结果
        // The raw image goes to the module as width*height bytes with no row padding, e.g. 256*360
        // = 92160.
        ret = device.CmdDownLoadImagebyte(m_binImage, w_nWidth * w_nHeight);
        if (SUCCESS == ret) {
            // Feature extraction fills module buffer 1, which is then read back into p_pTemplate
            // with the command that matches the sensor type.
            ret = device.CmdGenChar(1, errcode);
            if (SUCCESS == ret && errcode[0] == 0) {
                if (sensorType == 5) {
                    ret = device.CmdGetChar(1, p_pTemplate, errcode);
                } else {
                    ret = device.CmdGetCharExt(1, p_pTemplate, errcode);
                }
                if (SUCCESS == ret && errcode[0] == 0) {
                    ret = SUCCESS;
                } else {
                    ret = FAILURE;
                }
            } else {
                // A failed download or extraction returns ERROR_CODE, while a failed read-back
                // returns FAILURE.
                ret = ERROR_CODE;
            }
        } else {
            ret = ERROR_CODE;
        }

        return ret;
    }

    @Override
    public final int Match(byte[] w_pTemplateA, byte[] w_pTemplateB, int[] score) {
        // The result is only 0 or 100. The device score in nScore is not passed on, and score[0]
        // stays 0.
        int result = 0; // 匹配结果分数(0或100)
        int[] nScore = new int[1]; // 匹配分数
        int[] errcode = new int[2]; // 返回错误码
        score[0] = 0; // 匹配结果0不成功
        //----在缓冲区内同时输入两枚指纹模板进行一次一到一的比对
        if (sensorType == 5) {
            // Template A goes to buffer 1 and B to buffer 2, and CmdMatchChar compares the two.
            // errcode[1] holds each call's return while errcode[0] holds the module status, and
            // both are checked after every step.
            errcode[1] = device.CmdPutChar(1, w_pTemplateA, errcode);
        } else {
            errcode[1] = device.CmdPutCharExt(1, w_pTemplateA, errcode);
        }
        if (SUCCESS == errcode[1] && errcode[0] == 0) {
            if (sensorType == 5) {
                errcode[1] = device.CmdPutChar(2, w_pTemplateB, errcode);
            } else {
                errcode[1] = device.CmdPutCharExt(2, w_pTemplateB, errcode);
            }
            if (SUCCESS == errcode[1] && errcode[0] == 0) {
                errcode[1] = device.CmdMatchChar(nScore, errcode);
                if (SUCCESS == errcode[1] && errcode[0] == 0) {
                    result = 100;
                }
            }
        }

        return result;
    }

    @Override
    public final int ImgMatch(byte[] image1, byte[] image2, int[] score) {
        // Returns 0 without reading its arguments or touching the device.
        return 0;
    }

    @Override
    public final int search(byte[] matchTemplate, int[] p_pValidInfo, int[] p_pnMatchedID) {
        int ret = FAILURE; // 函数结果
        int[] errcode = new int[2]; // 返回错误码
        Log.e("Search", "----------------");
        // A null template returns FAILURE without any device call.
        if (matchTemplate != null) {
            if (sensorType == 5) {
                errcode[1] = device.CmdPutChar(1, matchTemplate, errcode);
            } else {
                errcode[1] = device.CmdPutCharExt(1, matchTemplate, errcode);
            }
            // A failed load call returns ERROR_CODE and a module error returns FAILURE; a failed
            // search also ends in FAILURE, the initial value of ret.
            if (SUCCESS == errcode[1]) {
                if (errcode[0] == 0) {
                    // Searches with buffer 1, passing the caller's p_pnMatchedID and p_pValidInfo
                    // arrays to the search call.
                    errcode[1] = device.CmdSearchChar(1, p_pnMatchedID, p_pValidInfo, errcode);
                    if (SUCCESS == errcode[1] && errcode[0] == 0) {
                        ret = SUCCESS;
                    }
                } else {
                    ret = FAILURE;
                }
            } else {
                ret = ERROR_CODE;
            }
        } else {
            ret = FAILURE;
        }

        return ret;
    }

    @Override
    public final int GetFBdata(byte[] gMBIndex, int[] fpcount, int[] erollcount, int[] empty) {
        int iStorageCount = 0;// 存储指纹个数
        int ret; // 函数结果
        boolean bFinded = true;  // 索引标志
        int[] errcode = new int[2]; // 返回错误码

        PARA_TABLE pTable = new PARA_TABLE();
        // The parameter table supplies dwFingerNum, the capacity that bounds the index scan; with
        // a capacity of 0 the loop never runs, so the count is 0 and empty[0] is 65535.
        ret = device.CmdReadParaTable(pTable, errcode);
        if (SUCCESS == ret && errcode[0] == 0) {
            fpcount[0] = pTable.dwFingerNum;

            // Index flags are fetched 250 at a time into gMBIndex, which must hold at least 250
            // bytes; a capacity of 1000 gives chunks starting at 0, 250, 500 and 750. Every
            // nonzero flag in a chunk counts as an occupied slot.
            for (int i = 0; i < fpcount[0]; i += 250) {
                ret = device.CmdGetMBIndex(gMBIndex, i, 250, errcode);
                if (SUCCESS == ret) {
                    if (errcode[0] != 0) {
                        ret = FAILURE;
                        return FAILURE;
                    }
                } else {
                    ret = ERROR_CODE;
                    return ERROR_CODE;
                }
                for (int y = 0; y < 250; y++) {
                    if (gMBIndex[y] != 0) {
                        iStorageCount++;
                    } else {
                        // Only the first zero flag is recorded, as chunk start plus offset; flag 3
                        // of the chunk starting at 250 gives 253.
                        if (bFinded == true) {
                            bFinded = false;
                            // 第一个空闲的指纹索引
                            empty[0] = i + y;
                        }
                    }
                }
            }
            // When every scanned flag was nonzero, 65535 is reported instead of a slot index.
            if (bFinded == true) {
                empty[0] = 65535;
            }
            ret = SUCCESS;
            erollcount[0] = iStorageCount;
            return ret;
        } else {
            ret = FAILURE;
        }

        return ret;
    }

    /*
     * storeTemplate 比对两枚指纹模板并存储
     * @templateA		指纹模板1
     * @templateB		指纹模板2
     * @_RetMbIndex		返回的存储索引
     * @p_pValidInfo	存储参数
     * @return		返回状态码
     */
    @Override
    public final int storeTemplate(byte[] templateA, byte[] templateB, int[] _RetMbIndex, int[] p_pValidInfo) {
        // Starting at ERROR_CODE means a failed load call, a failed or non-matching comparison, or
        // a failed store call all return -9. Only a module error while loading, or a nonzero store
        // status, gives FAILURE.
        int result = ERROR_CODE; // 结果
        int[] errcode = new int[2]; // 返回错误码
        int[] nScore = new int[1]; // 匹配分数
        //----在缓冲区内同时输入两枚指纹模板进行一次一到一的比对
        if (sensorType == 5) {
            errcode[1] = device.CmdPutChar(1, templateA, errcode);
        } else {
            errcode[1] = device.CmdPutCharExt(1, templateA, errcode);
        }
        if (SUCCESS == errcode[1]) {
            if (errcode[0] != 0) {
                result = FAILURE;
            } else {
                if (sensorType == 5) {
                    errcode[1] = device.CmdPutChar(2, templateB, errcode);
                } else {
                    errcode[1] = device.CmdPutCharExt(2, templateB, errcode);
                }
                if (SUCCESS == errcode[1]) {
                    if (errcode[0] != 0) {
                        result = FAILURE;
                    } else {
                        errcode[1] = device.CmdMatchChar(nScore, errcode);
                        if (SUCCESS == errcode[1] && errcode[0] == 0) {
                            // Storing happens only after the two templates match; p_pValidInfo[0],
                            // the match score in nScore and the caller's index array go to the
                            // store call together.
                            errcode[1] = device.CmdStoreChar(p_pValidInfo[0], _RetMbIndex, nScore, errcode);
                            if (SUCCESS == errcode[1]) {
                                result = errcode[0] == 0 ? SUCCESS : FAILURE;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final int DelFp(int fpid) {
        // The initial SUCCESS is always replaced: a call failure gives ERROR_CODE and a nonzero
        // module status gives FAILURE.
        int result = SUCCESS;
        int[] errcode = new int[2]; // 返回错误码

        errcode[1] = device.CmdDelChar(fpid, errcode);
        if (SUCCESS == errcode[1]) {
            result = errcode[0] == 0 ? SUCCESS : FAILURE;
        } else {
            result = ERROR_CODE;
        }

        return result;
    }

    @Override
    public final int EmptyFp() {
        int result = SUCCESS;
        int[] errcode = new int[2]; // 返回错误码

        // Resets the module through the factory-restore command, with the same three-way mapping
        // of results as DelFp.
        errcode[1] = device.CmdResumeFactory(errcode);
        if (SUCCESS == errcode[1]) {
            result = errcode[0] == 0 ? SUCCESS : FAILURE;
        } else {
            result = ERROR_CODE;
        }

        return result;
    }

    /**
     * ReadParameters() - 读取指纹模块参数
     *
     * @return    模块参数
     */
    @Override
    public final String ReadParameters() {
        int[] errcode = new int[2]; // 返回错误码

        PARA_TABLE pTable = new PARA_TABLE();

        // Any failure, whether of the call or reported by the module, yields an empty string
        // rather than null.
        errcode[1] = device.CmdReadParaTable(pTable, errcode);
        if (SUCCESS == errcode[1]) {
            if (errcode[0] == 0) {
                // Fields are joined with CRLF: library capacity, product model, software version
                // and manufacturer.
                return "指纹库大小:" + pTable.dwFingerNum + "\r\n" + "产品型号:"
                        + pTable.cproductModel + "\r\n" + "软件版本:"
                        + pTable.cSWVersion + "\r\n" + "生产厂商:"
                        + pTable.cManuFacture;

            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    @Override
    public final int ImageQuality(byte[] image, int[] width, int[] height) {
        // Returns a fixed 100 without examining the image.
        return 100;
    }

    @Override
    public final String getModelName() {
        return "MB-1000";
    }


}
