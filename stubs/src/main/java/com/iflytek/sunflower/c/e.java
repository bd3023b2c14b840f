// Stand-in for iFlytek's text helper (com.iflytek.sunflower.c.e): a(text) gives the crash text to
// keep, on one line and never null.
package com.iflytek.sunflower.c;

public class e {
    public static String a(String text) {
        return text == null ? "" : text.replace('\n', '|').replace("\r", "").replace("\t", " ");
    }
}
