// Stand-in for iFlytek's crash record (com.iflytek.sunflower.a.c): app, crash text, time (ms).
package com.iflytek.sunflower.a;

public class c {
    public String a;
    public String b;
    public long c;
}
