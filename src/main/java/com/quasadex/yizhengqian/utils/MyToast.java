/*
 * Shows a short toast; the call needs a thread with a Looper, normally the UI thread.
 */
package com.quasadex.yizhengqian.utils;

import android.content.Context;
import android.widget.Toast;

public class MyToast {

    public static void shortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
