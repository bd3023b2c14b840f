/*
 * Crash hook that installs itself once as the default uncaught exception handler and keeps the
 * previous one. On a crash it builds a record from the stack trace and current time when flag j is
 * set, runs task g with the stored context, then passes the crash to the previous handler.
 */
package com.iflytek.sunflower.c;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

public class d implements Thread.UncaughtExceptionHandler {
    private Context context;
    private static d instance;
    private Thread.UncaughtExceptionHandler previousHandler;

    private d(Context context) {
        super();

        // 接管默认的未捕获异常处理器，并保留原处理器
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);

            // Keeps the application context rather than the one passed in, so a passed Activity is
            // not held for the process lifetime.
            this.context = context.getApplicationContext();
        }
    }

    // 获取崩溃详情
    private String a(Throwable ex) {
        // Returns null for a null throwable or when printing the trace fails.
        String stackTrace = null;
        if (null != ex) {
            try {
                final StringWriter writer = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(writer);
                ex.printStackTrace(printWriter);
                printWriter.close();
                stackTrace = writer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return stackTrace;
    }

    public static void a(Context context) {

        // Only the first call's context is used; later calls change nothing.
        if (null == instance) {

            instance = new d(context);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // 收集数据上传
        if (com.iflytek.sunflower.config.a.j) {
            String exceptionText = a(ex);
            com.iflytek.sunflower.a.c crash = new com.iflytek.sunflower.a.c();
            crash.a = com.iflytek.sunflower.config.a.f;
            crash.b = e.a(exceptionText);
            crash.c = System.currentTimeMillis();
            com.iflytek.sunflower.f.a(crash);

        }

        // Runs whether or not flag j is set, before the previous handler sees the crash.
        new com.iflytek.sunflower.task.g(context).a();

        // 交给原处理器继续处理
        if (null != previousHandler) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
