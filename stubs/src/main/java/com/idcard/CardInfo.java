// Stand-in for the Turui OCR engine's recognition result (com.idcard.CardInfo).
package com.idcard;

import java.io.Serializable;

public class CardInfo implements Serializable {
    private String allinfo;
    private String error;

    public String getAllinfo() {
        return allinfo;
    }

    public String GetError() {
        return error;
    }
}
