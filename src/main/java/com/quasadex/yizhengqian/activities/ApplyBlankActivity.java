/*
 * Applies for a certificate without an SMS step as soon as the screen opens, but only when a name
 * and ID card number are already stored. applyCert builds the request form. Then, on one worker
 * thread, it creates a file device, issues the certificate with a date-derived code, stores the
 * given name, and opens StateActivity with the result. The worker thread prepares a Looper and
 * enters its loop after the attempt, so it keeps running and handling messages.
 */
package com.quasadex.yizhengqian.activities;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.baseUI.BaseActivity;
import com.quasadex.yizhengqian.http.MyUrl;
import com.quasadex.yizhengqian.utils.CertUtil;
import com.quasadex.yizhengqian.utils.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * 空白件申请
 */
public class ApplyBlankActivity extends BaseActivity {

    private Cert cert;
    private Device device;
    /**
     * Built during construction with this activity as context; requests go to MyUrl.ONLINE_URL.
     */
    private OnlineEnroll client = new OnlineEnroll(this, MyUrl.ONLINE_URL);
    /**
     * Read at construction and again in applyCert, so the request uses the values stored at that
     * moment.
     */
    private String username = PreferenceUtils.getString("Name", "");
    private String idCard = PreferenceUtils.getString("IDCard", "");
    private String acceptNo = "";
    private String newCertB64 = "";
    private String newCertG = "";

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_apply_blank;
    }

    @Override
    protected void initView() {
        try {
            providerManager = ProviderManager.Factory.getInstance(this);
        } catch (CryptoException e) {
            e.printStackTrace();
        }
        // With either value missing nothing is requested and the screen stays as it is.
        if (!TextUtils.isEmpty(username)
                && !TextUtils.isEmpty(idCard)) {
            applyCert();
        }
    }

    private void applyCert() {
        username = PreferenceUtils.getString("Name", "");
        idCard = PreferenceUtils.getString("IDCard", "");
        String phone = PreferenceUtils.getString("telno", "");

        //创建一个日期格式化对象
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
        //创建一个Date对象
        Date curDate = new Date(System.currentTimeMillis());//获取当前日期
        String time = formatter.format(curDate);//格式化日期
        // In the pattern yyyy年MM月dd日, characters 8 to 9 are the day, 5 to 6 the month and 2 to 3
        // the last two year digits, so the code is ddMMyy, six digits.
        String timeCode = time.substring(8, 10) + time.substring(5, 7) + time.substring(2, 4);//设备口令   当前日月年
        Log.e("wkApplyBlank", "applyCert");
        final RequestForm rf = new RequestForm();
        rf.SetStringItem("ProjectID", "YOUR_PROJECT_ID");
        rf.SetStringItem("DivID", "个人");
        rf.SetStringItem("UserName", username);
        rf.SetStringItem("OperatorName", username);
        rf.SetStringItem("OperatorPhone", phone);
        rf.SetStringItem("IdentityCard", idCard);
        rf.SetStringItem("appopenmoney", "0");
        // TOKENTYPE 1, unlike the SMS flow in ApplyActivity; doNew below takes timeCode where that
        // flow passes the SMS code.
        rf.SetStringItem("TOKENTYPE", "1");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread its own message queue, so anything running on it that
                // needs a Looper can work.
                Looper.prepare();
                try {
                    acceptNo = client.requestNew(rf);
                    CertUtil.getProviderManager(ApplyBlankActivity.this).listDevice();
                    // The device name comes from current epoch milliseconds and differs per
                    // attempt unless two share a millisecond.
                    device = CertUtil.getProviderManager(ApplyBlankActivity.this).createFileDevice(System.currentTimeMillis() + "", FileType.BKS, ProviderManager.FileDevicePosition.SDCard);
                    device.open();
                    device.login("123456");
                    // All steps from requestNew to here run in order, and the first failure skips
                    // the rest and goes to the catch.
                    client.doNew(acceptNo, device, timeCode, username, false);
                    cert = device.getSignCert(0);
                    newCertB64 = cert.getCertB64();
                    newCertG = cert.getSubjectItem(DN.ID_GIVEN_NAME, 0);

                    // Given name persisted under certG before the result screen opens.
                    PreferenceUtils.setString("certG", newCertG);

                    Log.e("wk", "doNewSuccess");
                    startActivity(new Intent(ApplyBlankActivity.this, StateActivity.class)
                            .putExtra("resultCode", "1")
                            .putExtra("resultMsg", "身份认证成功，申请证书成功")
                            .putExtra("name", username)
                            .putExtra("cardNum", idCard)
                            .putExtra("certG", newCertG)
                            .putExtra("certB64", newCertB64));
                    finish();
                    hideMyDialog();
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                    // A failure with exactly this message is treated as success: the certificate
                    // is read back from the device and reported with result code 1.
                    if ("证书回应安装异常".equals(e.getMessage())) {
                        try {
                            // If reading back fails, the fields keep their earlier values (empty
                            // on a first attempt) and the success screen still opens with them.
                            cert = device.getSignCert(0);
                            newCertB64 = cert.getCertB64();
                            newCertG = cert.getSubjectItem(DN.ID_GIVEN_NAME, 0);
                        } catch (DeviceException e2) {
                            e2.printStackTrace();
                        } catch (NoCertExistException e1) {
                            e1.printStackTrace();
                        } catch (CertException e0) {
                            e0.printStackTrace();
                        }
                        PreferenceUtils.setString("certG", newCertG);
                        startActivity(new Intent(ApplyBlankActivity.this, StateActivity.class)
                                .putExtra("resultCode", "1")
                                .putExtra("resultMsg", "身份认证成功，申请证书成功")
                                .putExtra("name", username)
                                .putExtra("cardNum", idCard)
                                .putExtra("certG", newCertG)
                                .putExtra("certB64", newCertB64));
                        finish();
                        hideMyDialog();
                    } else {
                        // Any other failure opens the result screen with code 2 and empty identity
                        // and certificate extras.
                        startActivity(new Intent(ApplyBlankActivity.this, StateActivity.class)
                                .putExtra("resultCode", "2")
                                .putExtra("resultMsg", "在线业务异常，申请证书失败")
                                .putExtra("name", "")
                                .putExtra("cardNum", "")
                                .putExtra("certG", "")
                                .putExtra("certB64", ""));
                        finish();
                        hideMyDialog();
                    }
                }
                // Blocks here handling messages until this thread's Looper is quit.
                Looper.loop();
            }
        }).start();
    }

    ProviderManager providerManager;
}
