/*
 * Starts certificate issuance in one of two ways: at once when a name and ID card number are
 * stored, or after reading an identity-verification result handed in by the launching intent.
 * handleIdentityResult parses that JSON result and acts on its returnCode. It stores the identity
 * and applies, records a code for manual review, or reports failure through StateActivity.
 * applyCert builds the request, creates a file device and issues the certificate with a
 * date-derived code on a worker thread. It then opens StateActivity with result code 1 or 2.
 */
package com.quasadex.yizhengqian.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.identity.util.ActivityCollector;
import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.baseUI.BaseActivity;
import com.quasadex.yizhengqian.http.MyUrl;
import com.quasadex.yizhengqian.utils.CertUtil;
import com.quasadex.yizhengqian.utils.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/*
 * 新申请
 */
public class ApplyNewActivity extends BaseActivity {

    ProviderManager providerManager;

    private Cert cert;
    private Device device;
    /**
     * Built during construction with this activity as context; requests go to MyUrl.ONLINE_URL.
     */
    private OnlineEnroll client = new OnlineEnroll(this, MyUrl.ONLINE_URL);
    private String username = PreferenceUtils.getString("Name", "");
    /**
     * These construction-time values decide in initView whether to apply directly.
     */
    private String idCard = PreferenceUtils.getString("IDCard", "");
    private String acceptNo = "";
    private String newCertB64 = "";
    private String newCertG = "";


    @Override
    protected int provideContentViewId() {
        // Shares the layout used by ApplyBlankActivity.
        return R.layout.activity_apply_blank;
    }

    @Override
    protected void initView() {
        try {
            providerManager = ProviderManager.Factory.getInstance(this);
        } catch (CryptoException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(username)
                && !TextUtils.isEmpty(idCard)) {
            applyCert();
        } else {
            // Runs only when no stored identity exists; the verification result is read from the
            // launching intent.
            handleIdentityResult(getIntent());
        }
    }

    private void handleIdentityResult(Intent intent) {
        String fullName = intent.getStringExtra("fullName");
        String cardNumber = intent.getStringExtra("cardNumber");
        String jbResult = intent.getStringExtra("jbResult");
        // A missing or empty jbResult does nothing and leaves this screen open.
        if (!TextUtils.isEmpty(jbResult)) {
            try {
                JSONObject jObject = new JSONObject(jbResult);
                String returnCode = jObject.getString("returnCode");
                // getString throws when either key is absent, so a result without secondVerifyCode
                // goes to the catch and is only logged, even for a 0000 return.
                String secondVerifyCode = jObject.getString("secondVerifyCode");
                // 0000 means verified: the review code is cleared, the identity is stored, tracked
                // activities are closed and the application starts; applyCert rereads the
                // preferences, so it sees the values stored just above.
                if (returnCode.equals("0000")) {
                    PreferenceUtils.setString("secondVerifyCode", "");
                    PreferenceUtils.setString("Name", fullName);
                    PreferenceUtils.setString("IDCard", cardNumber);
                    ActivityCollector.finishAll();
                    applyCert();
                } else if (returnCode.equals("1001")) {
                    PreferenceUtils.setString("secondVerifyCode", secondVerifyCode);
                    Intent intent2 = new Intent(ApplyNewActivity.this, StateActivity.class);
                    intent2.putExtra("resultCode", "3");
                    intent2.putExtra("resultMsg", "等待人工审核");
                    intent2.putExtra("name", "");
                    intent2.putExtra("cardNum", "");
                    intent2.putExtra("certG", "");
                    intent2.putExtra("certB64", "");
                    startActivity(intent2);
                    ActivityCollector.finishAll();
                    finish();
                } else {
                    // Any other return code is shown as result code 2.
                    Intent intent2 = new Intent(ApplyNewActivity.this, StateActivity.class);
                    intent2.putExtra("resultCode", "2");
                    intent2.putExtra("resultMsg", "身份认证失败");
                    intent2.putExtra("name", "");
                    intent2.putExtra("cardNum", "");
                    intent2.putExtra("certG", "");
                    intent2.putExtra("certB64", "");
                    startActivity(intent2);
                    ActivityCollector.finishAll();
                    finish();
                }
            } catch (Exception e) {
                Log.e("wkException", e.toString());
            }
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
        // Characters 8 to 9, 5 to 6 and 2 to 3 of yyyy年MM月dd日 give day, month and two-digit year,
        // so the code is ddMMyy.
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
        rf.SetStringItem("TOKENTYPE", "1");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    acceptNo = client.requestNew(rf);
                    // The device name comes from current epoch milliseconds and differs per
                    // attempt unless two share a millisecond.
                    device = CertUtil.getProviderManager(ApplyNewActivity.this).createFileDevice(System.currentTimeMillis() + "", FileType.BKS, ProviderManager.FileDevicePosition.SDCard);
                    device.open();
                    device.login("123456");
                    // Issues the certificate into the device using timeCode; the steps run in
                    // order and the first failure skips to the catch.
                    client.doNew(acceptNo, device, timeCode, username, false);
                    cert = device.getSignCert(0);
                    newCertB64 = cert.getCertB64();
                    newCertG = cert.getSubjectItem(DN.ID_GIVEN_NAME, 0);
                    // Given name persisted under certG before the result screen opens.
                    PreferenceUtils.setString("certG", newCertG);

                    Log.e("wk", "doNewSuccess");
                    startActivity(new Intent(ApplyNewActivity.this, StateActivity.class)
                            .putExtra("resultCode", "1")
                            .putExtra("resultMsg", "身份认证成功")
                            .putExtra("name", username)
                            .putExtra("cardNum", idCard)
                            .putExtra("certG", newCertG)
                            .putExtra("certB64", newCertB64));
                    finish();
                } catch (Exception e) {
                    // Unlike ApplyBlankActivity, every failure here, whatever its message, is
                    // reported as result code 2 with empty extras.
                    Log.e("wkException", e.toString());
                    startActivity(new Intent(ApplyNewActivity.this, StateActivity.class)
                            .putExtra("resultCode", "2")
                            .putExtra("resultMsg", "服务器添加签章失败")
                            .putExtra("name", "")
                            .putExtra("cardNum", "")
                            .putExtra("certG", "")
                            .putExtra("certB64", ""));
                    // Both paths end the activity; this thread has no Looper and exits after this.
                    finish();
                }
            }
        }).start();
    }
}
