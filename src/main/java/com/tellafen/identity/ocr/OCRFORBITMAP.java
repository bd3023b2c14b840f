package com.tellafen.identity.ocr;

/**
 * 按图片识别的OCR方式（TxSDKActivity持有，暂无其他成员）
 */
public class OCRFORBITMAP {
}
