/*
 * Static logging shared by the library: each message goes to Android's Log and then to every
 * registered LogOutput, but only when its level passes the threshold set by setLevel. The
 * threshold starts at LEVEL_NONE, so nothing is logged until it is lowered.
 */
package com.tellafen.crypto.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志打印类。
 */
public class LogUtil {

    /**
     * 日志输出的接口，由最终调用者提供实现，然后调用 LogUtil.addOutput 把输出函数注册上去，
     * 则每次打印日志时都会调用该接口输出日志。
     */
    public interface LogOutput {
        /**
         * 输出日志，传入的字符串以换行结尾。
         *
         * @param msg 日志内容
         */
        void Output(String msg);
    }

    /**
     * A message prints when its level is at least the threshold: with LEVEL_INFO set, info and
     * error print but debug does not; LEVEL_ALWAYS lets everything through.
     */
    public static final int LEVEL_ALWAYS = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_ERROR = 3;
    public static final int LEVEL_NONE = 100;

    private static List<LogOutput> outputs = new ArrayList<LogOutput>();
    private static int level = LEVEL_NONE;

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int level) {
        LogUtil.level = level;
    }


    /**
     * Duplicates are detected by identity, so the same object registered twice still gets each
     * message once.
     */
    public static void addOutput(LogOutput output) {
        for (LogOutput o : outputs) {
            if (o == output) {
                return;
            }
        }
        outputs.add(output);
    }

    public static boolean checkLevel(int level) {
        return LogUtil.level <= level;
    }

    public static void info(String tag, String msg) {
        if (checkLevel(LEVEL_INFO)) {
            Log.i(tag, msg);
            for (LogOutput out : outputs) {
                out.Output("信息： " + tag + " - " + msg + "\n");
            }
        }
    }

    public static void error(String tag, String msg) {
        if (checkLevel(LEVEL_ERROR)) {
            Log.e(tag, msg);
            for (LogOutput out : outputs) {
                out.Output("错误： " + tag + " - " + msg + "\n");
            }
        }
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (checkLevel(LEVEL_ERROR)) {
            Log.e(tag, msg, tr);
            for (LogOutput out : outputs) {
                // The exception message is appended; a null message appears as the text "null".
                out.Output("错误： " + tag + " - " + msg + ",异常：" + tr.getMessage() + "\n");
            }
        }
    }

    public static void debug(String tag, String msg) {
        if (checkLevel(LEVEL_DEBUG)) {
            Log.d(tag, msg);
            for (LogOutput out : outputs) {
                out.Output("调试： " + tag + " - " + msg + "\n");
            }
        }
    }

}
