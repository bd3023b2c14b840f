package com.quasadex.yizhengqian;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * 应用入口：Cordova 容器，加载 res/xml/config.xml 中的启动页（assets/www/index.html），
 * 插件 Judge（启动时初始化）与 UrlOpener 也在其中登记。
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
