/*
 * Runs an SMS-verified certificate application: the user requests a code, enters it, and a
 * certificate is then issued into a new file device. getCode asks the enrollment server for an
 * accept number and triggers the code, next checks the entered code against that number, and
 * equipmentApply creates the device and runs doNew. Each network step runs on its own thread and
 * reports back through app broadcasts. The registered receiver turns each broadcast into the next
 * step, an error toast, or a hand-off to StateActivity. acceptNo, code and the certificate fields
 * are instance state written by worker threads and read by later steps.
 */
package com.quasadex.yizhengqian.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.baseUI.BaseActivity;
import com.quasadex.yizhengqian.http.MyUrl;
import com.quasadex.yizhengqian.utils.CertUtil;
import com.quasadex.yizhengqian.utils.CountDownTimerUtils;
import com.quasadex.yizhengqian.utils.MyToast;
import com.quasadex.yizhengqian.utils.PreferenceUtils;

public class ApplyActivity extends BaseActivity implements View.OnClickListener {


    private LinearLayout mTopBack;
    private TextView mTopTitle;
    private TextView tvPhone;
    private EditText etCode;
    private TextView tvSendCode;
    private TextView tvNext;

    /**
     * Enrollment client bound to MyUrl.ONLINE_URL; it is created in initView, so every step must
     * run after that.
     */
    private OnlineEnroll client;
    private Device device;
    private Cert cert;
    private String phone = PreferenceUtils.getString("telno", "");
    private String username = "";
    private String idCard = "";
    /**
     * Accept number returned by requestNew in getCode; it stays empty until that thread finishes,
     * so next() run earlier checks the code against an empty number.
     */
    private String acceptNo = "";
    private String sealB64 = "";
    /**
     * Trimmed code from the input box, set by next() and reused by equipmentApply as the doNew
     * code.
     */
    private String code = "";
    private String signCertB64 = "";
    private String certG = "测试印章用户二704225";
    private String account = "ceshi";
    private String pwd = "YOUR_PASSWORD";
    private String password = "YOUR_SERVICE_PASSWORD";
    private String newCertG = "";
    private int userType = 0;
    private String sealName = "";
    private String sealOwner = "";
    /**
     * Certificate validity bounds in epoch milliseconds, read from notBefore and notAfter after
     * issuance.
     */
    private long sealStart;
    private long sealExpire;
    /**
     * Holds the most recently initialized instance so it can be reached statically; set in
     * initView and not cleared here.
     */
    public static ApplyActivity applyActivity;


    @Override
    protected int provideContentViewId() {
        return R.layout.activity_apply;
    }

    @Override
    protected void initView() {
        applyActivity = this;

        // sealB64 becomes null rather than empty when the launching intent carries no such extra.
        if(getIntent() != null){
            sealB64 = getIntent().getStringExtra("sealB64");
            Log.e("wk","SealB64=="+sealB64);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("checkCode.success");
        intentFilter.addAction("checkCode.failure");
        intentFilter.addAction("apply.success");
        intentFilter.addAction("apply.failure");
        intentFilter.addAction("success.getRandom");
        intentFilter.addAction("success.interLogin");
        // Only broadcasts from senders holding the package's
        // DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION are delivered; these actions are the hand-offs
        // between the worker threads and the UI, and the matching unregister is in onDestroy.
        registerReceiver(broadcastReceiver,intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);


        mTopBack = findViewById(R.id.top_back_ly);
        mTopTitle = findViewById(R.id.top_title_tv);
        mTopTitle.setText("手机验证");
        mTopBack.setOnClickListener(this);
        tvPhone = findViewById(R.id.tv_apply_phone);
        etCode = findViewById(R.id.et_apply_code);
        tvSendCode = findViewById(R.id.tv_apply_send_code);
        tvNext = findViewById(R.id.tv_apply_next);

        tvPhone.setText(phone);
        tvSendCode.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        client = new OnlineEnroll(this, MyUrl.ONLINE_URL);
        username = PreferenceUtils.getString("Name", "");
        idCard = PreferenceUtils.getString("IDCard", "");

        // Prepares the progress dialog that next() shows and that the receiver or onResume hides.
        createMyDialog("请稍候···");

        try {
            // A failure here is only logged; equipmentApply gets its manager through CertUtil
            // rather than this field.
            providerManager = ProviderManager.Factory.getInstance(this);
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses any dialog left showing when the user returns to this screen.
        hideMyDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView; without it the receiver would outlive the
        // activity.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back_ly:
                finish();
                break;
            case R.id.tv_apply_send_code:
                // 60000 ms in total with 1000 ms ticks on the send button; the countdown starts
                // before the request and runs whether or not the request succeeds.
                new CountDownTimerUtils(tvSendCode, 60000, 1000).start();
                getCode();
                break;
            case R.id.tv_apply_next:
                next();
                break;
        }
    }


    //获取验证码api
    private void getCode() {
        Log.e("wk", "getCode");
        // TOKENTYPE 0 marks this SMS-code flow; ApplyBlankActivity and ApplyNewActivity send 1.
        final RequestForm rf = new RequestForm();
        rf.SetStringItem("ProjectID", "YOUR_PROJECT_ID");
        rf.SetStringItem("DivID", "个人");
        rf.SetStringItem("UserName", username);
        rf.SetStringItem("OperatorName", username);
        rf.SetStringItem("OperatorPhone", phone);
        rf.SetStringItem("IdentityCard", idCard);
        rf.SetStringItem("appopenmoney", "0");
        rf.SetStringItem("TOKENTYPE", "0");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // requestNew must finish first because its accept number identifies the
                    // application for getCheckCode; errors are only logged, so the user sees no
                    // message and acceptNo keeps its old value.
                    acceptNo = client.requestNew(rf);

                    client.getCheckCode(acceptNo);

                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                    e.printStackTrace();
                }
            }
        }).start();

    }

    //校验验证码，成功后签发证书

    private void next() {

        code = etCode.getText().toString().trim();

        // An empty or whitespace-only entry stops here with a toast and no server call.
        if (TextUtils.isEmpty(code)) {
            MyToast.shortToast(this, "请输入验证码");
        } else {
            showMyDialog();

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Returns normally only when the server accepts the code, and any
                        // exception becomes checkCode.failure; the result goes out as a broadcast
                        // because this runs off the main thread.
                        client.certInstallCheck(acceptNo, code);

                        Intent intent = new Intent();
                        intent.setAction("checkCode.success");
                        sendBroadcast(intent);

                    } catch (Exception e) {
                        Intent intent = new Intent();
                        intent.setAction("checkCode.failure");
                        sendBroadcast(intent);
                        Log.e("wkException", e.toString());
                    }
                }
            }).start();


        }

    }


    //设备申请

    private void equipmentApply() {
        // Current epoch milliseconds as decimal text, passed as the first argument of
        // createFileDevice; it differs per call unless two calls share a millisecond.
        String keyPass = String.valueOf(System.currentTimeMillis());

        try {
            // Runs on the main thread from the receiver; a setup error jumps to the outer catch
            // and is reported as apply.failure with the exception text.
            device = CertUtil.getProviderManager(this).createFileDevice(keyPass, FileType.BKS, ProviderManager.FileDevicePosition.SDCard);
            // Open and login are skipped when the device already reports that state.
            if (!device.isOpened()) {
                device.open();
            }
            if (!device.isLogined()) {
                device.login("123456");
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Issues the certificate into the device using the verified SMS code; the
                        // fields below are read only after it returns.
                        client.doNew(acceptNo, device, code, username, false);

                        Log.e("wk", "doNewSuccess");
                        // Index 0 is the first signing certificate on the freshly created device;
                        // all derived fields are set before the success broadcast, so the receiver
                        // reads complete values.
                        cert = device.getSignCert(0);
                        signCertB64 = cert.getCertB64();
                        newCertG = cert.getSubjectItem(DN.ID_GIVEN_NAME, 0);
                        // The seal name is the common name with the suffix appended, so a common
                        // name X gives X签章.
                        sealName = cert.getSubjectItem(DN.ID_COMMON_NAME, 0) + "签章";
                        sealOwner = cert.getSubjectItem(DN.ID_COMMON_NAME, 0);
                        sealStart = cert.getNotBefore().getTime();
                        sealExpire = cert.getNotAfter().getTime();

                        Intent intent = new Intent();
                        intent.setAction("apply.success");
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent();
                        intent.setAction("apply.failure");
                        intent.putExtra("Exception",e.toString());
                        sendBroadcast(intent);
                    }
                }
            }).start();

        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction("apply.failure");
            intent.putExtra("Exception",e.toString());
            sendBroadcast(intent);
        }


    }


    BroadcastReceiver broadcastReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only actions registered in initView arrive here; success.getRandom and
            // success.interLogin have no case and are ignored.
            switch (intent.getAction()) {

                case "checkCode.success":
                    // Device setup and issuance start only after the code check succeeds; the
                    // dialog stays open until apply.success or apply.failure.
                    equipmentApply();
                    break;
                case "checkCode.failure":
                    hideMyDialog();
                    MyToast.shortToast(ApplyActivity.this,"验证码错误");
                    break;
                case "apply.success":
                    hideMyDialog();
                    // Result code 1 with the identity and the new certificate; this screen then
                    // finishes.
                    startActivity(new Intent(ApplyActivity.this, StateActivity.class)
                            .putExtra("resultCode", "1")
                            .putExtra("resultMsg", "申请证书成功")
                            .putExtra("name", username)
                            .putExtra("cardNum", idCard)
                            .putExtra("certG", newCertG)
                            .putExtra("certB64", signCertB64));
                    finish();
                    break;
                case "apply.failure":
                    hideMyDialog();
                    // Every apply.failure sender puts the exception text under Exception, so this
                    // extra is present.
                    Log.e("wkApplyFail",intent.getStringExtra("Exception"));
                    MyToast.shortToast(ApplyActivity.this,intent.getStringExtra("Exception"));
                    break;
            }

        }
    };
    ProviderManager providerManager;


}
