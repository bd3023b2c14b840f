/*
 * Implements FingerprintSensor with fixed results and no device access: every interface method
 * returns a constant, mostly false, 0 or null, and changes nothing it is given. ZAZ_api creates it
 * for fingerprint type 2, so callers get empty results for sensor work, apart from a model name
 * and a quality score.
 */
package com.garvarel.interfacelib;

import android.graphics.Bitmap;

import android_serialport_api.sample.IDCard;

final class NullFingerDevice implements FingerprintSensor{
	public NullFingerDevice() {
	}

	@Override
	public final String getModelName() {
		// ZAZ_api.ZAZ_Version reports this string for type 2, while this class's own ZAZ_Version
		// returns null.
		return "ID-10000";
	}
	private static int card_power_on() {
		return 0;
	}
	
	private static int card_power_off() {
		
		return 0;
	}
	
	private static int finger_power_on() {
		return 0;
	}
	
	private static int finger_power_off() {
		return 0;
	}

	private static boolean initDevice() {
		return false;
	}

	private static boolean isReady() {
		return false;
	}

	private static IDCard ReadCard() {
		return null;
	}

	private static String getIDbaseyinan() {
		return null;
	}

	private static Bitmap getPhotoBmp() {
		return null;
	}

	@Override
	public final boolean Init_Fp() {
		return false;
	}

	@Override
	public final boolean UnInit_Fp() {
		return false;
	}

	@Override
	public final boolean IsFingerPress() {
		return false;
	}
	@Override
	public final int UpFpimage(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight) {
		return 0;
	}
	@Override
	public final void showimg(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight, Bitmap[] image) {
		return;
	}

	private static int getStatus() {
		return 0;
	}

	private static boolean isOpen() {
		return false;
	}

	private static boolean isBusy() {
		return false;
	}

	private static boolean DB_DLLALL_User() {
		return false;
	}
	
	

	@Override
	public final String ZAZ_Version() {
		return null;
	}
    private static void clearCache(){
    	return;
    };
	private static void powerOff(){
		return;
	};
	@Override
	public final int CreateTemplate(byte[] m_binImage, int w_nWidth, int w_nHeight, byte[] p_pTemplate) {
		return 0;
	}

	@Override
	public final int Match(byte[] w_pTemplateA, byte[] w_pTemplateB, int[] score) {
		return 0;
	}

	@Override
	public final int ImgMatch(byte[] m_binImage, byte[] p_pTemplate, int[] score) {
		return 0;
	}

	@Override
	public final int search(byte[] MatchTemplate, int[] p_pValidInfo, int[] p_pnMatchedID) {
		return 0;
	}
	private static int getPageCount(){
		return 0;
	};

	@Override
	public final int GetFBdata(byte[] gMBIndex, int[] fpcount, int[] erollcount, int[] empty) {
		return 0;
	}

	@Override
	public final int storeTemplate(byte[] TemplateA, byte[] TemplateB, int[] p_nMatchCount, int[] p_pValidInfo) {
		return 0;
	}

	@Override
	public final int DelFp(int Fpid) {
		return 0;
	}

	@Override
	public final int EmptyFp() {
		return 0;
	}

	@Override
	public final String ReadParameters() {
		return null;
	}

	@Override
	public final int ImageQuality(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight) {
		// Reports 100 for any input without reading the image, while every other int method here
		// returns 0.
		return 100;
	}
}
