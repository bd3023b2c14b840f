/*
 * Checks that the device holds a usable signing certificate for a request, then signs content
 * supplied by the server with it and saves the signatures back to the server. checkCertAndSign
 * parses the request JSON and matches a cached certificate by its given-name subject item. It then
 * either starts a worker thread for the fetch, sign and save round trip, or shows a dialog that
 * leads to CertDeliverActivity for recovery or renewal. Worker threads report only through
 * mhandler, which turns message 1 into onSignSuccess and message 2 into onSignFailed on the thread
 * that called checkCertAndSign. signCertList is filled on first use while empty and reused by
 * later calls on the same instance.
 */
package com.quasadex.yizhengqian.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pelraRen.service.InterfaceServiceI;
import com.pelraRen.service.impl.InterfaceServiceImpl;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;
import com.quasadex.yizhengqian.activities.CertDeliverActivity;
import com.quasadex.yizhengqian.activities.JudgeActivity;
import com.quasadex.yizhengqian.interf.ISignSourceListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import org2.bouncycastle.util.encoders.Base64;

public class CertCheckAndSign {
    /**
     * Reaches the certificate provider, shows dialogs and starts activities;
     * startActivityForResult in startCertDeliver needs it to be an Activity.
     */
    Activity context;
    InterfaceServiceI service;
    /**
     * Dialog texts for the two cases that need the user to act: no matching certificate, which
     * leads to recovery, and an expired one, which leads to renewal.
     */
    String noCertMessage = "手机本地无签名证书，为保证业务安全，请先进行安装恢复！";
    String expiredCertMessage = "手机本地签名证书已过期，为保证业务安全，请先进行延期！";
    int result = -1;
    /**
     * Sign certificates in the order the provider returns them. Worker threads read this list
     * through certIndex after checkCertAndSign has returned.
     */
    List<Cert> signCertList = new ArrayList<Cert>();
    boolean isSignFinished = true;
    /**
     * Created anew by each checkCertAndSign call; worker results and login errors are all posted
     * here so that the listener runs on the caller's thread.
     */
    Handler mhandler;

    public CertCheckAndSign(Activity context) {
        this.context = context;
        // Performs the getSignContent and saveSignature network calls made by the worker threads.
        service = new InterfaceServiceImpl();
    }


    private void loadSignCerts() {
        try {
            // Resets the provider manager, then appends each sign certificate in index order. An
            // exception is only printed; if it leaves the list empty, the next checkCertAndSign
            // call tries to load it again.
            CertUtil.getProviderManager(context).reset();
            int certCount = CertUtil.getProviderManager(context).getSignCertCount();
            for (int i = 0; i < certCount; i++) {
                signCertList.add(CertUtil.getProviderManager(context).getSignCert(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects json with certG, source and idcard, plus telno when certG is empty, and appid,
     * userid and name when a dialog leads on to CertDeliverActivity. Must be called on a thread
     * that has a Looper, normally the UI thread, because mhandler binds to the calling thread's
     * Looper. A JSONException from a missing key is printed, and the listener is not called.
     */
    public void checkCertAndSign(final String json, final ISignSourceListener listener) {
        try {
            mhandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    isSignFinished = true;
                    // Message what 1 carries the Bundle from a successful save; its three strings
                    // are repacked into a JSON string for onSignSuccess.
                    if (msg.what == 1) {
                        Bundle result = (Bundle) msg.obj;
                        JSONObject object = new JSONObject();
                        try {
                            object.put("source", "" + result.getString("source"));
                            object.put("certB64", "" + result.getString("certB64"));
                            object.put("signResult", "" + result.getString("signResult"));
                            listener.onSignSuccess(object.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (msg.what == 2) {
                        // Message what 2 carries a failure text; the exception passed along has an
                        // empty message, so this text is the only detail the listener gets.
                        String result = (String) msg.obj;
                        listener.onSignFailed(result, new Exception(""));

                    }
                }
            };
            final JSONObject object = new JSONObject(json);
            final String certG = object.getString("certG");
            final String appNo = object.getString("source");
            final String idcard = object.getString("idcard");
            // A non-empty certG means a matching certificate is expected on the device; an empty
            // one sends the user to JudgeActivity instead.
            if (!certG.equals("")) {
                if (signCertList.size() == 0) {
                    loadSignCerts();
                }
                int j = 0;
                // Stays true unless a valid, unexpired match is found; together with j it decides
                // after the loop whether the no-certificate dialog appears.
                boolean isRecover = true;
                for (j = 0; j < signCertList.size(); j++) {
                    //用证书的GUID判断手机是否有配对的签名证书
                    if (certG.equals(signCertList.get(j).getSubjectItem(DN.ID_GIVEN_NAME, 0))) {
                        //用当前时间与证书的过期时间比对
                        if (signCertList.get(j).getNotAfter().getTime() <= new Date().getTime()) {
                            showCertDialog(expiredCertMessage, "延期", json, listener);
                            // The break leaves j below the list size, so the recovery dialog after
                            // the loop is not shown as well.
                            break;

                        } else {

                            isRecover = false;
                            // A device that is already logged in signs at once; otherwise the else
                            // branch logs in on this thread before its worker starts.
                            final boolean isLogin = signCertList.get(j).getContainer().getDevice().isLogined();
                            // Copied into a final local so the anonymous Runnable can index
                            // signCertList after j has moved on.
                            final int certIndex = j;
                            if ((true == isLogin)) {
                                isSignFinished = false;
                                // Runs the network calls and the signing off the calling thread;
                                // its outcome reaches the listener only through mhandler messages.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Looper.prepare();
                                        try {
                                            Log.e("test......", "。。。。。。test");
                                            // Fetches the content to sign for this source and id
                                            // card; returnCode 0000 means success, and any other
                                            // code sends returnMessage as a failure.
                                            JSONObject result = service.getSignContent("http://203.0.113.10:8081/xinbibao/signatureService/getSignContent", appNo, idcard);
                                            if (result.getString("returnCode").equals("0000")) {
                                                // A signSize of N means the reply holds keys
                                                // signJson0 to signJson(N-1), each with signSources
                                                // and attachId, and saveRequest mirrors that layout
                                                // with signed entries; for N = 2 it gets signJson0
                                                // and signJson1.
                                                int size = result.getInt("signSize");
                                                JSONObject saveRequest = new JSONObject();
                                                saveRequest.put("appNo", appNo);
                                                saveRequest.put("signerCertID", idcard);
                                                saveRequest.put("signSize", size);
                                                saveRequest.put("signCert", signCertList.get(certIndex).getCertB64());
                                                String[] signatures = new String[size];
                                                for (int i = 0; i < size; i++) {
                                                    JSONObject document = new JSONObject(result.getString("signJson" + i));
                                                    // Signs the UTF-8 bytes of signSources. sign()
                                                    // returns an error text instead of throwing, and
                                                    // each of its error texts contains the marker word
                                                    // checked next.
                                                    signatures[i] = sign(signCertList.get(certIndex), document.getString("signSources").getBytes("utf-8"));
                                                    // The first item that fails to sign ends the whole
                                                    // batch before anything is saved, and that item's
                                                    // error text becomes the failure message.
                                                    if (signatures[i].contains("异常")) {
                                                        Message msg = mhandler.obtainMessage();
                                                        msg.what = 2;
                                                        msg.obj = "" + signatures[i];
                                                        mhandler.sendMessage(msg);
                                                        return;
                                                    } else {
                                                        JSONObject signedDocument = new JSONObject();
                                                        signedDocument.put("attachId", document.getInt("attachId"));
                                                        signedDocument.put("signSources", document.getString("signSources"));
                                                        signedDocument.put("signature", signatures[i]);
                                                        signedDocument.put("signTime", new Date());
                                                        saveRequest.put("signJson" + i, signedDocument);
                                                    }
                                                }
                                                // Sends all signed items in one request; the caller
                                                // sees success only after the server accepts it.
                                                JSONObject saveResult = service.saveSignature("http://203.0.113.10:8081/xinbibao/signatureService/saveSignature", saveRequest);
                                                if (saveResult.getString("returnCode").equals("0000")) {
                                                    Message msg = mhandler.obtainMessage();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("source", "" + appNo);
                                                    bundle.putString("certB64", "" + signCertList.get(certIndex).getCertB64());
                                                    // signResult is the certificate serial number
                                                    // followed by every signature, all separated by
                                                    // semicolons; serial S with signatures A and B gives
                                                    // S;A;B.
                                                    bundle.putString("signResult", signCertList.get(certIndex).getSerialNumber() + ";" + joinSignatures(signatures));
                                                    msg.what = 1;
                                                    msg.obj = bundle;
                                                    mhandler.sendMessage(msg);
                                                } else {
                                                    Message msg = mhandler.obtainMessage();
                                                    msg.what = 2;
                                                    msg.obj = "" + saveResult.getString("returnMessage");
                                                    mhandler.sendMessage(msg);
                                                }
                                            } else {
                                                Message msg = mhandler.obtainMessage();
                                                msg.what = 2;
                                                msg.obj = "" + result.getString("returnMessage");
                                                mhandler.sendMessage(msg);
                                            }

                                        } catch (UnsupportedEncodingException e) {
                                            // Each caught failure becomes a fixed what 2 text that
                                            // names its kind: encoding, certificate or data
                                            // parsing.
                                            e.printStackTrace();
                                            Message msg = mhandler.obtainMessage();
                                            msg.what = 2;
                                            msg.obj = "签名失败,编码转换异常";
                                            mhandler.sendMessage(msg);
                                        } catch (CertException e) {
                                            e.printStackTrace();
                                            Message msg = mhandler.obtainMessage();
                                            msg.what = 2;
                                            msg.obj = "签名失败,证书操作异常";
                                            mhandler.sendMessage(msg);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Message msg = mhandler.obtainMessage();
                                            msg.what = 2;
                                            msg.obj = "签名失败,数据解析异常";
                                            mhandler.sendMessage(msg);
                                        }
                                        // quitSafely before loop makes loop return once any queued
                                        // messages are handled, so the thread then ends.
                                        Looper.myLooper().quitSafely();
                                        Looper.loop();
                                    }
                                }).start();


                            } else {
                                try {
                                    // Logs in before the worker starts, so login and connection
                                    // errors are caught here on the calling thread and still
                                    // posted through mhandler.
                                    signCertList.get(j).getContainer().getDevice().login("123456");
                                    // Repeats the fetch, sign and save sequence of the logged-in
                                    // branch above.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Looper.prepare();
                                            try {
                                                JSONObject result = service.getSignContent("http://203.0.113.10:8081/xinbibao/signatureService/getSignContent", appNo, idcard);
                                                Log.e("test11111111111.", "。。。。。。test");
                                                if (result.getString("returnCode").equals("0000")) {
                                                    int size = result.getInt("signSize");
                                                    JSONObject saveRequest = new JSONObject();
                                                    saveRequest.put("appNo", appNo);
                                                    saveRequest.put("signerCertID", idcard);
                                                    saveRequest.put("signSize", size);
                                                    saveRequest.put("signCert", signCertList.get(certIndex).getCertB64());
                                                    String[] signatures = new String[size];
                                                    for (int i = 0; i < size; i++) {
                                                        JSONObject document = new JSONObject(result.getString("signJson" + i));
                                                        signatures[i] = sign(signCertList.get(certIndex), document.getString("signSources").getBytes("utf-8"));
                                                        if (signatures[i].contains("异常")) {
                                                            Message msg = mhandler.obtainMessage();
                                                            msg.what = 2;
                                                            msg.obj = "" + signatures[i];
                                                            mhandler.sendMessage(msg);
                                                            return;
                                                        } else {
                                                            JSONObject signedDocument = new JSONObject();
                                                            signedDocument.put("attachId", document.getInt("attachId"));
                                                            signedDocument.put("signSources", document.getString("signSources"));
                                                            signedDocument.put("signature", signatures[i]);
                                                            signedDocument.put("signTime", new Date());
                                                            saveRequest.put("signJson" + i, signedDocument);
                                                        }
                                                    }
                                                    JSONObject saveResult = service.saveSignature("http://203.0.113.10:8081/xinbibao/signatureService/saveSignature", saveRequest);
                                                    if (saveResult.getString("returnCode").equals("0000")) {
                                                        Message msg = mhandler.obtainMessage();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("source", "" + appNo);
                                                        bundle.putString("certB64", "" + signCertList.get(certIndex).getCertB64());
                                                        bundle.putString("signResult", signCertList.get(certIndex).getSerialNumber() + ";" + joinSignatures(signatures));
                                                        msg.what = 1;
                                                        msg.obj = bundle;
                                                        mhandler.sendMessage(msg);
                                                    } else {
                                                        Message msg = mhandler.obtainMessage();
                                                        msg.what = 2;
                                                        msg.obj = "" + saveResult.getString("returnMessage");
                                                        mhandler.sendMessage(msg);
                                                    }
                                                } else {
                                                    Message msg = mhandler.obtainMessage();
                                                    msg.what = 2;
                                                    msg.obj = "" + result.getString("returnMessage");
                                                    mhandler.sendMessage(msg);
                                                }
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                                Message msg = mhandler.obtainMessage();
                                                msg.what = 2;
                                                msg.obj = "签名失败,编码转换异常";
                                                mhandler.sendMessage(msg);
                                            } catch (CertException e) {
                                                e.printStackTrace();
                                                Message msg = mhandler.obtainMessage();
                                                msg.what = 2;
                                                msg.obj = "签名失败,证书操作异常";
                                                mhandler.sendMessage(msg);
                                            } catch (
                                                    JSONException e) {
                                                e.printStackTrace();
                                                Message msg = mhandler.obtainMessage();
                                                msg.what = 2;
                                                msg.obj = "签名失败,数据解析异常";
                                                mhandler.sendMessage(msg);
                                            }
                                            Looper.myLooper().quitSafely();
                                            Looper.loop();
                                        }
                                    }).start();


                                } catch (LoginException e) {
                                    e.printStackTrace();
                                    // A login failure is posted as what 2, so the listener hears
                                    // of it after this call has returned.
                                    Message msg = mhandler.obtainMessage();
                                    msg.what = 2;
                                    msg.obj = "签名失败,证书登录异常";
                                    mhandler.sendMessage(msg);
                                } catch (ConnectionException e) {
                                    e.printStackTrace();
                                    Message msg = mhandler.obtainMessage();
                                    msg.what = 2;
                                    msg.obj = "签名失败,网络链接异常";
                                    mhandler.sendMessage(msg);
                                }
                            }

                        }
                    }
                }
                // Runs after the loop. j equals the size only when no break ran, and isRecover
                // stays true only when no valid match was found. With three certificates and no
                // match, j is 3 and the recovery dialog appears; an empty list gives j 0 and shows
                // it too.
                if (j == signCertList.size() && isRecover) {
                    showCertDialog(noCertMessage, "恢复", json, listener);
                }

            } else {
                // Without a certificate GUID the user goes to JudgeActivity carrying only telno,
                // and the listener is not called on this path.
                Intent intent = new Intent(context, JudgeActivity.class);
                intent.putExtra("telno", object.getString("telno"));
                context.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends each item followed by a semicolon, then cuts the last one: {A, B} builds A;B; and
     * returns A;B. An empty array makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    public String joinSignatures(String[] s) {
        String result = "";
        for (String t : s) {
            result += t + ";";
        }

        return result.substring(0, result.length() - 1);


    }

    /**
     * 未获取到证书，弹出对话框的形式提示用户前选择
     *
     * @param msg      提示内容
     * @param type     "恢复" 或 "延期"
     * @param json     业务参数
     * @param listener 签名结果回调
     */
    public void showCertDialog(String msg, final String type, final String json, final ISignSourceListener listener) {
        // The positive button is labelled with type, and the same text picks the mode for
        // startCertDeliver: the recovery label gives 1 and the renewal label gives 2, while any
        // other text only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("温馨提示：");
        builder.setMessage("" + msg);
        //这里面可以直接设置立即安装的按钮
        builder.setPositiveButton("" + type, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (type.equals("恢复")) {
                    startCertDeliver(json, 1);

                } else if (type.equals("延期")) {
                    startCertDeliver(json, 2);
                }
            }
        });
        // Cancelling reports a failure, so the listener still receives a result when the user
        // declines.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                listener.onSignFailed("签名失败,证书操作异常", new Exception(""));

            }
        });
        builder.show();
    }

    /**
     * Uses SM3WithSM2 for SM2 certificates and SHA1WithRSA for all others, and returns the
     * signature Base64-encoded. Each of the four caught failure kinds returns a fixed error text
     * instead, which callers must test for before using the value.
     */
    private String sign(Cert cert, byte[] source) {
        String signData;
        try {
            if (cert.isSM2Cert()) {
                signData = new String(Base64.encode(cert.sign("SM3WithSM2", source))); // SM2签名

            } else {
                signData = new String(Base64.encode(cert.sign("SHA1WithRSA", source))); // RSA签名
            }
        } catch (SignException e) {
            e.printStackTrace();
            signData = "签名失败,签名异常";
        } catch (CertDetachedContainerException e) {
            e.printStackTrace();
            signData = "签名失败,设备容器异常";
        } catch (LoginException e) {
            e.printStackTrace();
            signData = "签名失败,证书登录异常";
        } catch (ConnectionException e) {
            e.printStackTrace();
            signData = "签名失败,网络连接异常";
        }
        return signData;
    }

    /**
     * Opens CertDeliverActivity with the user fields from json, plus type 1 for recovery or 2 for
     * renewal. Request code 10 is the code the hosting Activity receives in onActivityResult. A
     * missing key is printed, and no activity starts.
     */
    private void startCertDeliver(String json, int type) {
        try {
            JSONObject object = new JSONObject(json);
            Intent intent = new Intent(context, CertDeliverActivity.class);
            intent.putExtra("appid", "" + object.getString("appid"));
            intent.putExtra("userid", "" + object.getString("userid"));
            intent.putExtra("telno", "" + object.getString("telno"));
            intent.putExtra("certG", "" + object.getString("certG"));
            intent.putExtra("UserName", "" + object.getString("name"));
            intent.putExtra("IdentityCard", "" + object.getString("idcard"));
            intent.putExtra("type", type);
            intent.putExtra("source", "" + object.getString("source"));
            context.startActivityForResult(intent, 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
