/*
 * Reacts to a missing, unparsable or too-old configuration by asking the user in a two-button
 * dialog whether to fetch the named application. Unless the negative button is chosen, a
 * background thread downloads the package from the URL into the cache directory and then starts
 * its installation. Each handler returns 2 once that thread is started, and 0 when the user
 * declines or showing the dialog throws.
 */
package com.tellafen.crypto.config;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.tellafen.crypto.MessageBox;
import com.tellafen.crypto.Progress;
import com.tellafen.crypto.util.FileUtil;
import com.tellafen.crypto.util.HttpUtil;
import com.tellafen.crypto.util.LogUtil;
import com.tellafen.crypto.util.PackageUtil;

public class UpdateCryptoConfigListener implements CryptoConfigListener {

    private String name;
    private String packageName;
    private String url;
    private Progress progress;

    public UpdateCryptoConfigListener(String name, String packageName, String url, Context context) {
        this.name = name;
        this.packageName = packageName;
        this.url = url;
        try {
            // A failure here leaves progress null; the later setContext call then throws inside
            // downloadAndInstall's try block, and the download counts as failed.
            progress = Progress.Creator.create(context);
        } catch (Exception e) {/* ignore */}
    }

    public UpdateCryptoConfigListener(String name, String packageName, String url, Progress progress) {
        this.name = name;
        this.packageName = packageName;
        this.url = url;
        this.progress = progress;
    }

    /**
     * Saves the file as <cache dir>/<packageName>.apk and returns 0 after logging if the download
     * throws; otherwise it launches the installer and returns 2. The thread that calls it ignores
     * this value.
     */
    private int downloadAndInstall(Context context) {
        String file = FileUtil.getDefaultCacheDir(context) + "/" + this.packageName + ".apk";
        try {
            progress.setContext(context);
            HttpUtil.downloadFile(this.url, file, progress);
        } catch (Exception e) {
            LogUtil.debug("download", e.getMessage());
            return 0;
        }
        PackageUtil.startInstallForResult(context, file);
        return 2;
    }

    private void downloadAndInstallInThread(Context context) {
        Thread workThread = new Thread(new DownloadThread(context));
        workThread.start();
    }

    public int onNotFoundConfig(Context context) {
        int result = 0;
        try {
            MessageBox mb = MessageBox.Creator.create(context, "提示", "应用程序 " + this.name + " 还没有安装,现在要下载安装吗？", new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE});
            // Any result other than the negative button, the positive one included, counts as
            // consent.
            if (mb.doModal() != DialogInterface.BUTTON_NEGATIVE) {
                downloadAndInstallInThread(context);
                result = 2;
            }
        } catch (Exception e) {/* ignore */}
        return result;
    }

    public int onConfigParseError(Context context) {
        int result = 0;
        try {
            MessageBox mb = MessageBox.Creator.create(context, "提示", "应用程序 " + this.name + " 存在问题,需要重新安装，现在要下载安装吗？", new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE});
            if (mb.doModal() != DialogInterface.BUTTON_NEGATIVE) {
                downloadAndInstallInThread(context);
                result = 2;
            }
        } catch (Exception e) { /* ignore */ }
        return result;
    }

    public int onVersionCheckFailed(Context context) {
        int result = 0;
        try {
            MessageBox mb = MessageBox.Creator.create(context, "提示", "应用程序 " + this.name + " 版本太旧,现在要下载安装新版本吗？", new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE});
            if (mb.doModal() != DialogInterface.BUTTON_NEGATIVE) {
                downloadAndInstallInThread(context);
                result = 2;
            }
        } catch (Exception e) { /* ignore */ }
        return result;
    }

    /**
     * Runs the download off the caller's thread so the dialog handlers can return at once.
     */
    private class DownloadThread implements Runnable {

        Context context;

        public DownloadThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // Gives this worker thread a Looper, which Android requires before code running on it
            // can create a Handler.
            Looper.prepare();
            downloadAndInstall(this.context);
        }

    }

}
