/*
 * Shows the phone number passed in, stores it, and routes to one of four follow-up screens. The
 * two direct-apply buttons are enabled only when both the Name and IDCard preferences are
 * non-empty. Every click starts the next screen and then finishes this one, so going back does not
 * return here.
 */
package com.quasadex.yizhengqian.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tellafen.identity.TxSDKActivity;
import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.baseUI.BaseActivity;
import com.quasadex.yizhengqian.utils.PreferenceUtils;

/*
 * 办理证书：记下手机号，选择申请方式。身份认证后新申请；已认证过（有姓名、身份证号）可直接新申请或空白件申请；
 * 也可凭短信验证码申请。结果由 StateActivity 广播给插件 Judge。
 */
public class JudgeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_judge;
    }

    @Override
    protected void initView() {
        String telno = getIntent().getStringExtra("telno");
        // Stored before anything else; if preferences are not opened yet, the write is dropped.
        PreferenceUtils.setString("telno", telno);
        ((TextView) findViewById(R.id.tv_judge_phone)).setText(telno);
        // Whitespace-only values count as present, because TextUtils.isEmpty checks only for null
        // or zero length.
        boolean identified = !TextUtils.isEmpty(PreferenceUtils.getString("Name", ""))
                && !TextUtils.isEmpty(PreferenceUtils.getString("IDCard", ""));
        findViewById(R.id.btn_apply_new).setEnabled(identified);
        findViewById(R.id.btn_apply_blank).setEnabled(identified);
        findViewById(R.id.btn_identity).setOnClickListener(this);
        findViewById(R.id.btn_apply_new).setOnClickListener(this);
        findViewById(R.id.btn_apply_blank).setOnClickListener(this);
        findViewById(R.id.btn_apply_sms).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_identity:
                // 身份认证结束时发出 ACTION_ENDSDK，由 ApplyNewActivity 接着申请证书
                startActivity(new Intent(this, TxSDKActivity.class)
                        .putExtra("type", "1")
                        .putExtra("interface_appID", getString(R.string.interface_appID))
                        .putExtra("interface_appMacKey", getString(R.string.interface_appMacKey)));
                break;
            case R.id.btn_apply_new:
                startActivity(new Intent(this, ApplyNewActivity.class));
                break;
            case R.id.btn_apply_blank:
                startActivity(new Intent(this, ApplyBlankActivity.class));
                break;
            case R.id.btn_apply_sms:
                startActivity(new Intent(this, ApplyActivity.class));
                break;
        }
        // Runs for any clicked view, including ids not handled by the switch.
        finish();
    }
}
