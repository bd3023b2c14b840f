/*
 * Adapts a FingerprintReader SDK to the FingerprintSensor interface. The constructor creates the
 * reader from an activity, a handler whose handleMessage does nothing, and a type value. Init_Fp
 * opens the reader and UnInit_Fp closes it. UpFpimage captures a fixed 256 by 360 image, grades it
 * by SDK quality and stores it rotated 180 degrees. CreateTemplate, Match and ImgMatch build
 * templates and compare them, scaling the SDK's float similarity by 100. showimg wraps an image as
 * an 8-bit greyscale BMP, and several methods return fixed codes.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ZALBEZA.FingerprintReader;

import java.util.Arrays;

/**
 * 指纹仪IDWORLD类
 */
final class FingerDeviceSfz implements FingerprintSensor {
	private boolean    ready;
    private       FingerprintReader sdk    = null;
    /**
     * Handler passed to the reader; any message it posts arrives here and is ignored.
     */
    private final Handler           handler = new Handler() {
        private FingerDeviceSfz owner;

        @Override
        public final void handleMessage(Message msg) {
        }
    };
	
	public FingerDeviceSfz(Activity activity,int type) {
		 // type is passed to the reader unchanged, and sdk is not reassigned after this.
		 sdk = new FingerprintReader(activity, handler,type);
	}
	
    private static void logDebug(String msg) {
        Log.e("test--->", "  " + msg);
    }
    
    /**指纹版本号*/
    @Override
    public final String ZAZ_Version(){
        return "v1.1";
    }
    
	/*(1)初始化指纹*/
	@Override
	public final boolean Init_Fp(){
	        // The result is just what the reader's open returns.
	        boolean bOpen = sdk.open();
	        logDebug("bOpen  =" + bOpen+"");
	        return bOpen;
	}
	
	/*(4)关闭指纹*/
	@Override
	public final boolean UnInit_Fp(){
		// Always reports success, whatever close2 does.
		final boolean b_Ret=true;
		sdk.close2();
		return b_Ret;
	}
	
	/*(5)检测是否按压*/
	@Override
	public final boolean IsFingerPress(){
        // Always false; the sensor is not polled.
        return false;
	}
	
	
	/*(6)上传指纹图像*/
    @Override
    public final int UpFpimage(byte[] m_binImage, final int[] w_nWidth,final int[] w_nHeight){
        int wRet = 0;
        // The size is fixed at 256 by 360. The caller's width and height arrays are overwritten
        // with these values, and m_binImage must hold at least 92160 bytes.
        int imgWidth=256;
        int imgHeight=360;
        byte[] rawImage = new byte[imgWidth*imgHeight];
        Log.e("GetImage", "test ");                                          // 先获取图像
        int captureResult = sdk.getImage(rawImage);
        Log.e("GetImage", "test ok"+captureResult);
        w_nWidth[0] = 256;                                                     // 然后设置图像的宽和高
        w_nHeight[0] = 360;
        Log.e("GetImageQuality", "test ");                                   // 再获取图像质量
        // Quality is measured on the unrotated capture, and the return depends only on this value;
        // captureResult is only logged.
        int quality = sdk.GetImageQuality(rawImage,
        		w_nWidth[0],
        		w_nHeight[0]);
        Log.e("GetImageQuality", "test ok");
        //旋转图像180度
        for (int i = 0; i < imgHeight; i++) {
            for (int j = 0; j < imgWidth; j++) {
                // i << 8 is i * 256, which works because rows are 256 wide. Destination pixel (i,
                // j) takes source pixel (359 - i, 255 - j), so destination 0 reads source (359 <<
                // 8) + 255 = 92159, the last byte.
                m_binImage[((i)<<8)+j] = rawImage[(((imgHeight-1)-i)<<8)+(((imgWidth-1))-(j))];              // 旋转
            }
        }
        
        //图像质量大于30视为采集成功
        if (quality > 30) {
        	// A quality of 31 gives 1; 30 or less leaves 0.
        	wRet=1;
        }
        return wRet;	    
    }
    
    
    /*根据上传的图片bin文件获取显示图像*/                                 // 显示指纹图像
    @SuppressWarnings("deprecation")
    @Override
    public final void showimg(byte[] m_binImage, final int[] w_nWidth, final int[] w_nHeight, final Bitmap[] image) {
        // Same BMP construction as FingerDeviceId10000.showimg: 8-bit grey, 1078-byte header, rows
        // padded to 4 bytes and stored bottom-up. For the 256 x 360 image from UpFpimage, nStep is
        // 256 and nSize is 93238.
        byte[] m_bmpImage=new byte[1024*1000];
        int nWidth = w_nWidth[0];
        int nHeight = w_nHeight[0];		
        int nStep;
        int nSize;
        
        int nBitCount = 8;                                                          // BMP存储结构
        byte[] bTemp = new byte[4];
        
        byte[] p_Header = new byte[1078];
        byte[] p_BmpInfo = new byte[54];
        p_BmpInfo[0] = 66;
        p_BmpInfo[1] = 77;
        p_BmpInfo[10] = 54;
        p_BmpInfo[11] = 4;
        p_BmpInfo[14] = 40;
        p_BmpInfo[26] = 1;
        p_BmpInfo[28] = (byte) nBitCount;
        Arrays.fill(bTemp, (byte) 0);
        
        System.arraycopy(p_BmpInfo, 0, p_Header, 0, p_BmpInfo.length);

        if (nWidth % 4 != 0) {
            nStep = 4 - (nWidth) % 4 + (nWidth);                                    // 每行按4字节对齐
        } else {
            nStep = nWidth;
        }
        nSize = nStep * nHeight + 1078;                                             // 图像数据长度加1078字节文件头
        p_Header[18] = (byte) nWidth;                                               // 生成图像的重要信息
        p_Header[19] = (byte) (nWidth >> 8);
        p_Header[20] = (byte) (nWidth >> 16);
        p_Header[21] = (byte) (nWidth >> 24);
        p_Header[22] = (byte) nHeight;
        p_Header[23] = (byte) (nHeight >> 8);
        p_Header[24] = (byte) (nHeight >> 16);
        p_Header[25] = (byte) (nHeight >> 24);
        int k = 0;
        for (int j = 54; j < 1078; j += 4) {
            p_Header[j + 2] = (byte) k;
            p_Header[j + 1] = (byte) k;
            p_Header[j + 0] = (byte) k;
            p_Header[j + 3] = 0;
            k++;
        }
        System.arraycopy(p_Header, 0, m_bmpImage, 0, 1078);

        if (nStep == nWidth) {
            for (int m = 0; m < nHeight; m++) {
                System.arraycopy(m_binImage, (nHeight - m - 1) * nWidth,
                        m_bmpImage, m * nWidth + 1078, nWidth);
            }
        } else {
            for (int m = 0; m < nHeight; m++) {
                System.arraycopy(m_binImage, (nHeight - m - 1) * nWidth,
                        m_bmpImage, m * (nWidth + nStep - nWidth) + 1078, nWidth);
                System.arraycopy(bTemp, 0, m_bmpImage, m * (nWidth + nStep - nWidth)
                        + 1078 + nWidth, nStep - nWidth);
            }
        }
        // Only nSize bytes are decoded; image[0] receives null if the data cannot be decoded.
        image[0] = BitmapFactory.decodeByteArray(m_bmpImage, 0, nSize);
    }

    //	测试存储成bmp文件
    private static int buildBmp(final byte[] Input, final byte[] Output, final int iImageX, final int iImageY) {
        // Writes the same BMP as showimg into Output and returns its total length. For a 256 by
        // 360 input that is 256 * 360 + 1078 = 93238, so Output must be at least that long.
        int i = 0;
        int j = 0;
        int k = 0;
        int w_iLength = 0;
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
        if (iImageX % 4 != 0) {
            w_iLength = 4 - (iImageX) % 4 + (iImageX);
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
        k = 0;
        for (j = 54; j < 1078; j = j + 4) {
            w_bHeader[j + 2] = (byte) k;
            w_bHeader[j + 1] = (byte) k;
            w_bHeader[j + 0] = (byte) k;
            w_bHeader[j + 3] = 0;
            k++;
        }
        System.arraycopy(w_bHeader, 0, Output, 0, 1078);         //1078是BMP文件的头长度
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
        return (w_iImageSize);
    }
    
   
    /**
	 * 描述：由图像数据生成模板
	 * 返回值：1：生成结果大于35  0：否
	 */
    @SuppressWarnings("deprecation")
    @Override
    public final int CreateTemplate(byte[] m_binImage, final int w_nWidth,final int w_nHeight,byte[] p_pTemplate) {
        int w_nRet = 0;
        w_nRet = sdk.CreateTemplate(m_binImage,w_nWidth,w_nHeight, p_pTemplate);
        Log.e("CreateTemplate", "CreateTemplate  =  " + w_nRet);
        // An SDK value above 35 maps to 1, and anything else, negatives included, maps to 0: 36
        // gives 1, and 35 gives 0.
        if(w_nRet>35){
        	w_nRet=1;
        }else{
        	w_nRet=0;
        }
        return w_nRet;
    }
    
	/*Fp模板匹配, 返回分数 0-100*/
    @SuppressWarnings("deprecation")
	@Override
	public final int Match(byte[] p_pTemplate1,byte[] p_pTemplate2,int[] score) {
    		float match = 0;
    		int   score2 =0;
    		// The float similarity is scaled by 100 and truncated, so 0.876 gives 87. That number
    		// is the return value, and the score array is not written.
    		match = sdk.CompareTemplates(p_pTemplate1,p_pTemplate2);
    		score2 = (int) (match*100);
    		Log.e("Match", "Match  =  " + match);
    		return score2;
	}

    
    /*BMP图像匹配*/                                                    
    @SuppressWarnings("deprecation")
	@Override
	public final int ImgMatch(byte[] m_binImage, final byte[] p_pTemplate,final int[] score) {
    		int w_nRet = 0;
    		byte[] matchchar = new byte[1024];
    		//由照片图片生成特征值
    		sdk.CreateTemplate(m_binImage, 256, 360, matchchar);
    		//获取匹配值
    		float value  = sdk.CompareTemplates(matchchar,p_pTemplate);
    		Log.e("CompareTemplates ", "  res   ="+value);
    		// Truncated to an int: 0.305 gives 30, which fails the check below; a pass needs 31 or
    		// more. score must have at least one element.
    		score[0] = (int) (value*100);
    		if(score[0]>30)w_nRet=1;
    		

    	return w_nRet;
    }

    
    /*上传指纹模板*/
	@Override
	public final int captureFeatures(byte[] pData,final int[] pSize,final int[] pScore) {
		// Returns -127 without calling the SDK, as captureFeaturesWithTemplate does; GetFBdata
		// returns 1.
		return -127;
	}
	
    /*上传BMP图像文件*/
    @Override
    public final int GetFBdata(byte[] gMBIndex,final int[] fpcount,final int[] erollcount,final int[] empty) {
        return 1;
    }


    
    /*Fp模板匹配*/
    @Override
    public final int captureFeaturesWithTemplate(byte[] p_pTemplate1,byte[] p_pTemplate2,final int[] score, final int[] alg) {
    	return -127;
    }
    
    
    /*删除指定id模板*/
    @Override
    public final int DelFp(int id) {
        // Returns 0 without touching stored templates, as EmptyFp does.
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
        // Fixed text, with lines separated by CRLF; the first line is a label with no value.
        String s_Str = "";
        s_Str = "指纹库大小:\r\n";
        s_Str += "产品型号:" + "LD8800" + "\r\n";
        s_Str += "软件版本:Version 3.0.0.1" + "\r\n";
        s_Str += "生产厂商: 示例科技";
        return (s_Str);
    }


    /***
     * 获取图像质量值
     *
     * @param : m_binImage             图像数据
     ***/
    @Override
    public final int ImageQuality(byte[] m_binImage, final int[] w_nWidth, final int[] w_nHeight) {
        // Only the first element of each size array is read, and the SDK's quality value is
        // returned unchanged.
        return sdk.GetImageQuality(m_binImage,w_nWidth[0],w_nHeight[0]);
    }
    
    /*获取指纹仪型号名称*/
    @Override
    public final String getModelName(){
    	return "ID-SF";
    }
}
