// Stand-in for the Turui OCR engine's card types (com.idcard.TengineID).
package com.idcard;

public enum TengineID {
    TUNCERTAIN, TIDBANK, TIDCARD2, TIDLPR, TIDJSZCARD, TIDXSZCARD, TIDBIZLIC, TIDTICKET, TIDSSCCARD, TIDPASSPORT
}
