/*
 * Displays the outcome passed in the intent and, on each creation, broadcasts the same fields as
 * one JSON string. Codes other than 1 and 3, including a missing code, show the failure label. The
 * Finish link only closes the screen; the broadcast has already been sent from initView.
 */
package com.quasadex.yizhengqian.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.baseUI.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 办理结果：resultCode "1" 成功、"2" 失败、"3" 等待人工审核。结果以 action.data.applycert 广播给插件 Judge。
 */
public class StateActivity extends BaseActivity {

    /**
     * Extras copied into the JSON result, each stored as a string.
     */
    private static final String[] KEYS = {"resultCode", "resultMsg", "name", "cardNum", "certG", "certB64"};

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_state;
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        String resultCode = intent.getStringExtra("resultCode");
        String state = "1".equals(resultCode) ? "办理成功" : "3".equals(resultCode) ? "等待审核" : "办理失败";
        ((TextView) findViewById(R.id.tv_state_result)).setText(state + "：" + intent.getStringExtra("resultMsg"));
        ((TextView) findViewById(R.id.tv_state_name)).setText(intent.getStringExtra("name"));
        ((TextView) findViewById(R.id.tv_state_card)).setText(intent.getStringExtra("cardNum"));
        ((TextView) findViewById(R.id.tv_state_certg)).setText(intent.getStringExtra("certG"));
        findViewById(R.id.tv_state_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        JSONObject result = new JSONObject();
        try {
            for (String key : KEYS) {
                // Concatenating with an empty string turns a missing extra into the text null
                // instead of leaving the key out.
                result.put(key, "" + intent.getStringExtra(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // setPackage limits delivery of the broadcast to receivers in this app's own package.
        sendBroadcast(new Intent("action.data.applycert").setPackage(getPackageName())
                .putExtra("resultJson", result.toString()));
    }
}
