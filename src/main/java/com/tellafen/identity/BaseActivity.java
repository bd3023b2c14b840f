/*
 * Base activity for the identity screens: each instance registers with ActivityCollector in
 * onCreate and unregisters in onDestroy, so that finishAll can close every open screen, and it
 * looks up resource ids by name.
 */
package com.tellafen.identity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tellafen.identity.util.ActivityCollector;

/**
 * 身份认证界面的基类：按名称查找资源，并登记到ActivityCollector以便统一关闭
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate, so the list only holds activities that have started
        // creating.
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }

    // 按类型和名称取资源id（layout、id、string、drawable）
    public int getIdByName(Context ctx, String type, String name) {
        // Resources.getIdentifier returns 0 when no resource of that type and name exists in the
        // package.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
