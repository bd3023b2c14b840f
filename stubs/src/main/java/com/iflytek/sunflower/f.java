// Stand-in for iFlytek's analytics store (com.iflytek.sunflower.f): keeps crash records until the
// upload task (task.g) takes them.
package com.iflytek.sunflower;

import com.iflytek.sunflower.a.c;

import java.util.ArrayList;
import java.util.List;

public class f {
    private static final List<c> crashes = new ArrayList<c>();

    public static synchronized void a(c crash) {
        crashes.add(crash);
    }

    public static synchronized List<c> a() {
        List<c> taken = new ArrayList<c>(crashes);
        crashes.clear();
        return taken;
    }
}
