/*
 * Fixes the creation order for subclasses: the layout from provideContentViewId is set before
 * initView runs, so initView can look up views. The progress dialog must be created with
 * createMyDialog before showMyDialog has any effect. Show and hide post to the UI thread, so
 * worker threads may call them.
 */
package com.quasadex.yizhengqian.baseUI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * 界面基类：子类给出布局并初始化控件；等待框可在任意线程显示、隐藏，未创建时不做任何事。
 */
public abstract class BaseActivity extends Activity {

    private ProgressDialog myDialog;

    protected abstract int provideContentViewId();

    protected abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(provideContentViewId());
        initView();
    }

    public void createMyDialog(String msg) {
        // Each call replaces the previous dialog without dismissing it.
        myDialog = new ProgressDialog(this);
        myDialog.setMessage(msg);
        myDialog.setCancelable(false);
    }

    public void showMyDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped while the activity is finishing, so no dialog window is shown for a
                // closing screen.
                if (myDialog != null && !isFinishing()) {
                    myDialog.show();
                }
            }
        });
    }

    public void hideMyDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (myDialog != null && myDialog.isShowing()) {
                    myDialog.dismiss();
                }
            }
        });
    }
}
