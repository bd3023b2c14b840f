/*
 * Shows the final outcome of an identity check, which arrives as the JSON string extra "jbResult".
 * Its returnCode picks the icon and status text: "0000" means success, "1001" means automatic
 * review failed and manual review is pending, and any other value, including a result that can't
 * be parsed, means failure and reveals a panel with returnMessage. The exit button forwards the
 * incoming extras and the re-serialized result to another activity in this package. The app ID and
 * MAC key come from TxSDKActivity's static fields. onCreate calls neither showMyToast nor
 * httpPost.
 */
package com.tellafen.identity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class HTSdkEndActivity extends BaseActivity{
    private Button exitapp;
    /**
     * Holds returnCode and returnMessage joined by two spaces, or the empty string when the result
     * JSON can't be read.
     */
    String result = "";
    private TextView failReason;
    private LinearLayout layout;
    private ImageView imageView;
    private TextView verifyCodeText;
    TextView nameText;
    TextView numText;
    TextView resultText;
    String svcStr = "";
    private Button secondBtn = null;
    private JSONObject datajson1 = null;
    /**
     * Starts as the empty string, not null, so the equals checks in onCreate still run when
     * parsing fails, and fall through to the failure branch.
     */
    private String returnCode = "";
    private String returnMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getIdByName(HTSdkEndActivity.this,"layout","sdkend"));

        Intent intent = getIntent();
        imageView = findViewById(R.id.imageview);
        final String picData = intent.getStringExtra("picData");
        final String idPicHead = intent.getStringExtra("idPicHead");
        final String fullName = intent.getStringExtra("fullName");
        final String cardNumber = intent.getStringExtra("cardNumber");
        String jbResult = intent.getStringExtra("jbResult");
        nameText = findViewById(getIdByName(HTSdkEndActivity.this,"id","jbname"));
        numText = findViewById(getIdByName(HTSdkEndActivity.this,"id","jbnum"));
        resultText = findViewById(getIdByName(HTSdkEndActivity.this,"id","jbresult"));
        verifyCodeText = findViewById(getIdByName(HTSdkEndActivity.this,"id","secondVerifyCode"));
        // The first missing key or unparsable input throws and skips the remaining reads, so
        // fields assigned earlier keep their values. For example, a result without
        // "secondVerifyCode" still sets returnCode and returnMessage, but the catch resets result
        // to the empty string.
        try {
            datajson1 = new JSONObject(jbResult);
            returnCode = datajson1.getString("returnCode");
            returnMessage = datajson1.getString("returnMessage");
            result = datajson1.getString("returnCode")+"  "+datajson1.getString("returnMessage");
            svcStr = datajson1.getString("secondVerifyCode");
        } catch (Exception e) {
            result = "";
        }

        if (returnCode.equals("0000")){
            imageView.setImageResource(R.drawable.ok);
            resultText.setText("认证成功");
        } else if (returnCode.equals("1001")) {
            imageView.setImageResource(R.drawable.wait);
            resultText.setText("自动审核未通过，待人工审核");
        } else {
            imageView.setImageResource(R.drawable.fail);
            resultText.setText("认证失败");
            layout = findViewById(R.id.shibai);
            layout.setVisibility(View.VISIBLE);
            failReason= findViewById(R.id.failReason);
            failReason.setText(returnMessage);
        }
        secondBtn = findViewById(R.id.secondBtn);
        secondBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject datajson = new JSONObject();
            }
        });

        exitapp = findViewById(R.id.exitapp);
        exitapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // setPackage limits resolution to this app's own components, so the custom action
                // can only start an activity declared in this package.
                Intent intent = new Intent("com.example.activity.ACTION_ENDSDK.yzq");
                intent.setPackage(getPackageName());
                intent.putExtra("picData", picData);
                intent.putExtra("idPicHead", idPicHead);
                intent.putExtra("fullName", fullName);
                intent.putExtra("cardNumber", cardNumber);
                // When parsing failed, datajson1 stays null and an empty string is sent instead of
                // the result JSON.
                intent.putExtra("jbResult", datajson1 == null ? "" : datajson1.toString());
                intent.putExtra("takeimg", "");
                intent.putExtra("cardback", "");
                intent.putExtra("interface_appMacKey", TxSDKActivity.interface_appMacKey);
                intent.putExtra("interface_appID", TxSDKActivity.interface_appID);
                startActivity(intent);
            }
        });
    }
    // Shows the toast every 3 seconds until cnt milliseconds have passed
    public void showMyToast(final Toast toast, final int cnt) {
        // The first timer calls show() at 0 ms and then every 3000 ms. The second fires once after
        // cnt ms and cancels both the toast and the repeating timer. For example, cnt = 7000 shows
        // the toast at 0, 3000 and 6000 ms.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                toast.show();
            }
        }, 0, 3000);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, cnt);
    }

    /**
     * Sends param as a UTF-8 form body. On HTTP 200 it reads the response line by line,
     * URL-decodes each line, and joins them with no line breaks. Every exception inside is caught
     * and printed, so callers get an empty string rather than a throw when the status isn't 200,
     * when the request fails, or when the body is empty.
     */
    public static String httpPost(String path, String param) throws Exception {
        OutputStreamWriter writer = null;
        String result = "";
        StringBuffer buffer = new StringBuffer();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            // 创建连接
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 发送请求参数
            writer = new OutputStreamWriter(conn.getOutputStream(), "utf-8");
            writer.write(param);
            writer.flush();
            writer.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                System.out.println("接口对接成功");
                // 读取返回内容
                inputStream = conn.getInputStream();
                inputStreamReader = new InputStreamReader(inputStream, "utf-8");
                reader = new BufferedReader(inputStreamReader);
                String tempLine = null;
                while ((tempLine = reader.readLine()) != null) {
                    // Each line is decoded on its own, so a "+" in the response becomes a space,
                    // and the newlines between lines are dropped.
                    buffer.append(URLDecoder.decode(tempLine, "utf-8"));
                }
                // 关闭输入输出流
                reader.close();
                inputStreamReader.close();
                inputStream.close();
                if (!buffer.toString().equals(""))
                    result = buffer.toString();
            } else {
                System.out.println("接口对接失败");
            }
        } catch (Exception e) {
            System.out.println("发送 POST 请求出现异常！" + e);
            e.printStackTrace();
        } finally {
            // 关闭流
            try {
                // The writer was already closed after the write, so this second close only matters
                // when an exception left it open.
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;

    }


}
