/*
 * Declares what every fingerprint device offers: opening and closing, image capture and display,
 * template creation and matching, and stored-template management. The four default methods return
 * 0 without touching a device, so an implementation overrides only those it supports.
 */
package com.garvarel.interfacelib;

import android.graphics.Bitmap;

/**
 * 指纹模块接口，ZAZ_api 通过它调用所选的指纹设备。
 * search、storeTemplate 与 captureFeatures* 只有部分设备实现，其余设备返回 0。
 */
interface FingerprintSensor {

	String getModelName();

	String ZAZ_Version();

	boolean Init_Fp();

	boolean UnInit_Fp();

	boolean IsFingerPress();

	int UpFpimage(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight);

	int ImageQuality(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight);

	/**
	 * Width and height are read from element 0 of their arrays, and the decoded Bitmap is returned
	 * in image[0].
	 */
	void showimg(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight, Bitmap[] image);

	int CreateTemplate(byte[] m_binImage, int w_nWidth, int w_nHeight, byte[] p_pTemplate);

	int Match(byte[] w_pTemplateA, byte[] w_pTemplateB, int[] score);

	int ImgMatch(byte[] m_binImage, byte[] p_pTemplate, int[] score);

	int GetFBdata(byte[] gMBIndex, int[] fpcount, int[] erollcount, int[] empty);

	int DelFp(int fpid);

	int EmptyFp();

	String ReadParameters();

	default int search(byte[] matchTemplate, int[] p_pValidInfo, int[] p_pnMatchedID) {
		return 0;
	}

	default int storeTemplate(byte[] templateA, byte[] templateB, int[] _RetMbIndex, int[] p_pValidInfo) {
		return 0;
	}

	default int captureFeatures(byte[] p_pTemplate, int[] w_nLength, int[] pScore) {
		return 0;
	}

	default int captureFeaturesWithTemplate(byte[] p_pTemplate1, byte[] p_pTemplate2, int[] ScoreData, int[] alg) {
		return 0;
	}
}
