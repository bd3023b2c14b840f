/*
 * Keeps a static list of the live activities, guarded by the class lock, so that finishAll can
 * close all of them together.
 */
package com.tellafen.identity.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的身份认证界面，认证结束后一并关闭
 */
public class ActivityCollector {
    private static final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static synchronized void finishAll() {
        // Iterates over a copy so that changes to the list while finishing cannot disturb the
        // loop; activities that are already finishing are skipped.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // After clearing, later removeActivity calls from those activities' onDestroy find nothing
        // and are harmless.
        activities.clear();
    }
}
