// Stand-in for iFlytek's upload task (com.iflytek.sunflower.task.g): there is no analytics server,
// so a() appends the kept crash records to files/sunflower_crash.log, one line each.
package com.iflytek.sunflower.task;

import android.content.Context;

import com.iflytek.sunflower.a.c;
import com.iflytek.sunflower.f;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class g {
    private final Context context;

    public g(Context context) {
        this.context = context;
    }

    public void a() {
        if (context == null) {
            return;
        }
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "sunflower_crash.log"), true)) {
            for (c crash : f.a()) {
                out.write(crash.c + "\t" + crash.a + "\t" + crash.b + "\n");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
