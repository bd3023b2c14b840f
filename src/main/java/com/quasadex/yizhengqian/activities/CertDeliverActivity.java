/*
 * Runs one online enrollment operation on a background thread as soon as the view is set up. It
 * fills a request form from the launching intent, sends it through the OnlineEnroll client, then
 * reads the resulting signing certificate. Success or failure is reported by starting
 * StateActivity with resultCode, resultMsg, certG and certB64 extras, after which this screen
 * finishes. The certificate's given-name subject item is stored in preferences as certG, the same
 * key signCert matches on for a later postpone.
 */
package com.quasadex.yizhengqian.activities;

import android.content.Intent;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.exception.NoCertExistException;
import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.baseUI.BaseActivity;
import com.quasadex.yizhengqian.http.MyUrl;
import com.quasadex.yizhengqian.utils.CertUtil;
import com.quasadex.yizhengqian.utils.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * 证书恢复（type 1，补办到新的文件设备）与延期（type 2，签名证书所在容器）：签名时本机无证书或证书过期，
 * 由 CertCheckAndSign 进入，结果交给 StateActivity。
 */
public class CertDeliverActivity extends BaseActivity {

    /**
     * Built with this activity as context and the configured online URL; all of its requests are
     * issued from the worker thread below.
     */
    private OnlineEnroll client = new OnlineEnroll(this, MyUrl.ONLINE_URL);

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_apply_blank;
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        // A missing type extra defaults to 1, so any value other than 2 takes the recovery path.
        final int type = intent.getIntExtra("type", 1);
        final String username = intent.getStringExtra("UserName");
        final String idCard = intent.getStringExtra("IdentityCard");
        // Only read for type 2; a null certG makes signCert throw once any signing certificate
        // exists, and that is reported like any other failure.
        final String certG = intent.getStringExtra("certG");
        final RequestForm rf = new RequestForm();
        rf.SetStringItem("ProjectID", "YOUR_PROJECT_ID");
        rf.SetStringItem("DivID", "个人");
        rf.SetStringItem("UserName", username);
        rf.SetStringItem("OperatorName", username);
        rf.SetStringItem("OperatorPhone", intent.getStringExtra("telno"));
        rf.SetStringItem("IdentityCard", idCard);
        rf.SetStringItem("appopenmoney", "0");
        rf.SetStringItem("TOKENTYPE", "1");
        // Pattern ddMMyy gives six digits, day then month then two-digit year, computed once on
        // the UI thread before the worker starts.
        final String timeCode = new SimpleDateFormat("ddMMyy").format(new Date());//设备口令   当前日月年

        // The enrollment calls block on network and device I/O, so they run off the UI thread;
        // startActivity and finish are then called from this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Chosen before the try so the failure message can name the operation as well.
                String operation = type == 2 ? "证书延期" : "证书恢复";
                Intent state = new Intent(CertDeliverActivity.this, StateActivity.class)
                        .putExtra("name", username)
                        .putExtra("cardNum", idCard);
                try {
                    ProviderManager manager = CertUtil.getProviderManager(CertDeliverActivity.this);
                    Cert cert;
                    if (type == 2) {
                        // The postpone targets the container that holds the signing certificate
                        // whose given name equals certG.
                        Container container = signCert(manager, certG).getContainer();
                        container.getDevice().login("123456");
                        client.doPostpone(client.requestPostpone(rf), timeCode, container, username, false);
                        // After the reset the certificate is looked up again by the same given
                        // name instead of reusing the object found before the postpone.
                        manager.reset();
                        cert = signCert(manager, certG);
                    } else {
                        // A new file device named by the current time in milliseconds, with a BKS
                        // keystore on the SD card, receives the recovered keys.
                        Device device = manager.createFileDevice(System.currentTimeMillis() + "", FileType.BKS, ProviderManager.FileDevicePosition.SDCard);
                        device.open();
                        device.login("123456");
                        client.doRegain(client.requestRegain(rf), device, timeCode, username, false);
                        // The first signing certificate on the freshly created device is taken as
                        // the result.
                        cert = device.getSignCert(0);
                    }
                    // Written before StateActivity starts, so the stored certG already names the
                    // new or renewed certificate.
                    PreferenceUtils.setString("certG", cert.getSubjectItem(DN.ID_GIVEN_NAME, 0));
                    state.putExtra("resultCode", "1")
                            .putExtra("resultMsg", operation + "成功")
                            .putExtra("certG", cert.getSubjectItem(DN.ID_GIVEN_NAME, 0))
                            .putExtra("certB64", cert.getCertB64());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failure sends code 2 with empty certificate fields; a null exception message
                    // ends the text with the word null.
                    state.putExtra("resultCode", "2")
                            .putExtra("resultMsg", operation + "失败：" + e.getMessage())
                            .putExtra("certG", "")
                            .putExtra("certB64", "");
                }
                // Reached on both paths, so each run starts exactly one StateActivity.
                startActivity(state);
                finish();
            }
        }).start();
    }

    /** 证书 GUID（GIVENNAME）为 certG 的签名证书 */
    private static Cert signCert(ProviderManager manager, String certG) throws Exception {
        // Linear scan over the manager's signing certificates: the first match wins if several
        // share the name, and no match throws NoCertExistException.
        for (int i = 0; i < manager.getSignCertCount(); i++) {
            if (certG.equals(manager.getSignCert(i).getSubjectItem(DN.ID_GIVEN_NAME, 0))) {
                return manager.getSignCert(i);
            }
        }
        throw new NoCertExistException();
    }
}
