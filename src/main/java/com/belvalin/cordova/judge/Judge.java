/*
 * Cordova plugin with two actions that are answered later: "judge" starts JudgeActivity with a
 * phone number and is answered when an "action.data.applycert" broadcast arrives, while "sign"
 * hands a JSON string to CertCheckAndSign and is answered from its listener. Both keep their
 * CallbackContext in one shared field, so a later call replaces the context an earlier pending
 * call would be answered on. pluginInitialize requests permissions, sets up the speech utility and
 * license, and registers the receiver, which onDestroy unregisters.
 */
package com.belvalin.cordova.judge;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.LICENSE;
import com.quasadex.yizhengqian.activities.JudgeActivity;
import com.quasadex.yizhengqian.interf.ISignSourceListener;
import com.quasadex.yizhengqian.utils.CertCheckAndSign;
import com.quasadex.yizhengqian.utils.PreferenceUtils;
import com.quasadex.yizhengqian.utils.PublicStaticData;
import com.iflytek.cloud.SpeechUtility;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Judge extends CordovaPlugin {


    /**
     * Set only after an action's argument passes its check, so a rejected call leaves a pending
     * call's context in place; read by the sign listener and by ApplyCertReceiver.
     */
    private CallbackContext callback;
    private ApplyCertReceiver applyCertReceiver;
    /**
     * Sent with the JudgeActivity launch and matched in onActivityResult to pick out that
     * activity's result.
     */
    private int REQUEST_CODE_JUDGE = 3;

    /**
     * Returns true only when work was started and the outcome comes later through callback; empty
     * arguments and unknown actions get an immediate error and false.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "judge":
                String telno = args.getString(0);
                // args.getString(0) throws JSONException when the array has no first element; an
                // empty string is rejected here instead.
                if (null == telno || telno.length() <= 0) {
                    callbackContext.error("telno不能为空");
                    return false;
                }
                callback = callbackContext;
                openJudge(telno);
                break;
            case "sign":
                String json = args.getString(0);
                if (null == json || json.length() <= 0) {
                    callbackContext.error("json不能为空");
                    return false;
                }
                callback = callbackContext;
                sign(json);
                break;
            default:
                callbackContext.error("不存在的action");
                return false;
        }
        return true;
    }

    /**
     * Success passes the listener's result string on unchanged; failure sends the exception
     * message followed directly by the listener's string, with no separator; onSignPre does
     * nothing.
     */
    private void sign(String json) {
        Log.i("json::::::", "sign");
        new CertCheckAndSign(cordova.getActivity()).checkCertAndSign(json, new ISignSourceListener() {
            @Override
            public void onSignPre() {

            }

            @Override
            public void onSignSuccess(String s) {
                Log.i("s::::", s);
                callback.success(s);
            }

            @Override
            public void onSignFailed(String s, Exception e) {
                callback.error(e.getMessage() + s);
            }
        });
    }

    private void openJudge(String telno) {
        Intent intent = new Intent(cordova.getContext(), JudgeActivity.class);
        intent.putExtra("telno", telno);
        // The activity result is only logged. A "judge" call is answered only through the
        // broadcast handled by ApplyCertReceiver.
        cordova.getActivity().startActivityForResult(intent, REQUEST_CODE_JUDGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and any result code other than RESULT_OK, fall through without
        // touching any callback.
        if (requestCode == REQUEST_CODE_JUDGE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i("result", data.getExtras().toString());

            }
        }
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        //获取相机及存储权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cordova.getActivity().requestPermissions(new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        Log.i("pluginInitialize", "初始化参数列表~~~");
        Activity activity = cordova.getActivity();
        String APP_ID = "YOUR_APP_ID";
        // The speech utility takes its settings as one key=value string, built here as "appid="
        // followed by APP_ID.
        StringBuilder param = new StringBuilder();
        param.append("appid");
        param.append("=");
        param.append(APP_ID);
        SpeechUtility.createUtility(activity, param.toString());
        PublicStaticData.mySharedPreferences = activity.getSharedPreferences("YZQ_APP", Activity.MODE_PRIVATE);
        String LICENSE_STRING = "YOUR_LICENSE_STRING";
        PreferenceUtils.setString("LICENSE", LICENSE_STRING);
        LICENSE.getInstance().setContext(activity.getApplicationContext());
        // A rejected license is only printed, so the receiver below is registered either way.
        try {
            LICENSE.getInstance().setLicense(LICENSE_STRING);
        } catch (CryptoConfigException e) {
            e.printStackTrace();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.data.applycert");
        applyCertReceiver = new ApplyCertReceiver();
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps out. Older
        // versions take only senders that hold the app's own signature permission (see the manifest).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cordova.getActivity().registerReceiver(applyCertReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            cordova.getActivity().registerReceiver(applyCertReceiver, intentFilter, activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration in pluginInitialize; after this no judge result can reach
        // callback.
        cordova.getActivity().unregisterReceiver(applyCertReceiver);
    }

    /**
     * As an inner class it reads the plugin's callback field directly; each matching broadcast
     * answers whichever context the latest judge or sign call stored, passing the "resultJson"
     * extra, which is null when the extra is absent.
     */
    class ApplyCertReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                    String data = intent.getStringExtra("resultJson");
                    callback.success(data);
            }
        }
    }


}
