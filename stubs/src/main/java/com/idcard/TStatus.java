// Stand-in for the Turui OCR engine's start-up status (com.idcard.TStatus).
package com.idcard;

public enum TStatus {
    TR_FAIL, TR_TIME_OUT
}
