// Stand-in for the Turui OCR engine's API (com.idcard.TRECAPIImpl). The engine is licensed by a time key;
// this stand-in holds none, so its expiry check refuses start-up (TR_TIME_OUT) as an expired engine does.
package com.idcard;

import android.content.Context;

import java.io.Serializable;

public class TRECAPIImpl implements Serializable {

    public String TR_GetEngineTimeKey() {
        return "";
    }

    public TStatus TR_StartUP(Context context, String timeKey) {
        return TStatus.TR_TIME_OUT;
    }

    public String TR_GetVersion() {
        return "OCR engine stand-in";
    }

    public String TR_GetUseTimeString() {
        return "授权已过期";
    }

    public void TR_ClearUP() {
    }
}
