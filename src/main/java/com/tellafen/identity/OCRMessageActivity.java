/*
 * Displays the ID-card fields recognised from a photo (name, number, address, sex, nation, birth
 * date and portrait) so the user can check them, then continues the verification. When
 * TxSDKActivity.verifyType is "1", the next button starts either the card-back step or face
 * liveness, depending on a string resource, and forwards the edited fields. For other types, a
 * worker thread posts a request with interfaceCode "0002" to interface_url_base and checks the
 * HMAC-SHA256 of the returned data against macValue. On returnCode "0000" it opens returnUrl
 * through the alipays: scheme. The worker reports progress and errors by posting message codes to
 * handler, which maps them to numbered dialogs built in onCreateDialog. messagestr carries the
 * text for dialog 5.
 */
package com.tellafen.identity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellafen.identity.config.HbTxConfig;
import com.tellafen.identity.util.BitmapManager;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OCRMessageActivity extends BaseActivity {
    private TextView nametext=null;
    private TextView numtext=null;
    private TextView addresstext=null;
    private TextView sextext=null;
    private TextView nationtext=null;
    private TextView birthtext=null;
    private ImageView headimage=null;
    private Button returnBtn=null;
    private Button nextBtn = null;
    private String name;
    private String  num;
    /**
     * Text for dialog 5. It is set by field validation, by a MAC mismatch, or from the server's
     * returnMessage before a message with what = 5 is posted.
     */
    private String messagestr="";
    private String interface_url_base="";
    private String interface_appID = "";
    private String interface_appMacKey = "";
    /**
     * The raw response string. The strings "1" and "2" are handled as special replies before any
     * JSON parsing.
     */
    private String reply = null;
    AlertDialog.Builder builder = null;
    /**
     * The progress dialog from dialog id 1. It is dismissed whenever another dialog is created and
     * when the activity resumes.
     */
    ProgressDialog dialog = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getIdByName(this,"layout","ocr_message"));
        interface_url_base = getResources().getString(getIdByName(OCRMessageActivity.this,"string","interface_url_base"));
        // Read from a static field that must already be set: it is compared with equals below, so
        // a null value throws.
        final String type = TxSDKActivity.verifyType;
        interface_appID = TxSDKActivity.interface_appID;
        interface_appMacKey = TxSDKActivity.interface_appMacKey;
        Intent intent = getIntent();
        // Extras are required; without them bundle is null and the next line throws.
        Bundle bundle=intent.getExtras();
        name = bundle.getString("name");
        num = bundle.getString("num");
        String address = bundle.getString("address");
        String sex = bundle.getString("sex");
        String nation = bundle.getString("nation");
        String birth = bundle.getString("birth");
        // The decoded portrait is only applied when decoding returns a bitmap; otherwise the
        // layout's default image stays.
        Bitmap cardhead= BitmapManager.base64ToBitmap(bundle.getString("cardhead"));
        final String headimgbase64=bundle.getString("cardhead");
        final String takeimg=bundle.getString("takeimg");
        nametext = findViewById(getIdByName(this,"id","peoplename"));
        numtext = findViewById(getIdByName(this,"id","peoplecardnum"));
        addresstext=findViewById(getIdByName(this,"id","address"));
        sextext=findViewById(getIdByName(this,"id","sex"));
        nationtext=findViewById(getIdByName(this,"id","nation"));
        birthtext=findViewById(getIdByName(this,"id","birth"));
        headimage=findViewById(getIdByName(this,"id","peopleheadimg"));
        nametext.setText(name);
        numtext.setText(num);
        addresstext.setText(address);
        nationtext.setText(nation);
        sextext.setText(sex);
        birthtext.setText(birth);
        if (cardhead != null) {
            headimage.setImageBitmap(cardhead);
        }
        returnBtn=findViewById(getIdByName(this,"id","return_firsh"));
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(OCRMessageActivity.this, TxSDKActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("interface_appID", interface_appID);
                intent.putExtra("interface_appMacKey", interface_appMacKey);
                startActivity(intent);
            }

        });

        nextBtn=findViewById(getIdByName(this,"id","next_message"));
        // For type "1" the label becomes "下一步" (next step); for other types the layout's own label
        // stays.
        if (type.equals("1")){
            nextBtn.setText("下一步");
        }
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are re-read from the text views, so what is sent is what is displayed.
                // The name and num fields are overwritten here and the worker thread reads them
                // later.
                name=nametext.getText().toString();
                num=numtext.getText().toString();
                final String address=addresstext.getText().toString();
                String sextext1 = sextext.getText().toString();
                String sex = "";
                // Only the text "男" maps to "1". Any other text, including an empty field, maps to
                // "0".
                if (sextext1.equals("男")){
                    sex = "1";
                }else {
                    sex = "0";
                }
                final String nation=nationtext.getText().toString();
                final String birth=birthtext.getText().toString();
                // Returns the empty string when all fields are filled, so any other value stops
                // here and is shown in dialog 5.
                messagestr = parameterNotEmpty(name, num, address, nation, birth, headimgbase64);
                if (!messagestr.equals("")) {
                    Message msg = new Message();
                    msg.what = 5;
                    handler.sendMessage(msg);
                    return;
                }
                if (type.equals("1")){
                    Intent intent ;
                    // A "cardback" string resource equal to "1" inserts the card-back capture
                    // before face liveness.
                    if (getApplication().getString(getIdByName(OCRMessageActivity.this,"string","cardback")).equals("1")) {
                        intent = new Intent(OCRMessageActivity.this, IdCardBackgroundActivity.class);
                    } else {
                        intent = new Intent(OCRMessageActivity.this, FaceLiveActivity.class);
                    }
                    intent.putExtra("name",name);
                    intent.putExtra("num",num);
                    intent.putExtra("address",address);
                    intent.putExtra("sex",sex);
                    intent.putExtra("nation",nation);
                    intent.putExtra("birth",birth);
                    intent.putExtra("cardhead",headimgbase64);
                    intent.putExtra("takeimg",takeimg);
                    intent.putExtra("cardback", "");
                    startActivity(intent);
                }  else {

                    // The network call runs off the main thread. The worker touches the UI only by
                    // posting messages to handler, which was created on the main thread.
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // what = 4 shows the progress dialog before the request starts.
                            Message message = new Message();
                            message.what = 4;
                            handler.sendMessage(message);
                            JSONObject dataJson = new JSONObject();
                            try {
                                dataJson.put("cert_name", name);
                                dataJson.put("cert_no", num);
                                dataJson.put("verifyModel", "10010");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String reqJson = null;
                            try {
                                // The inner data object goes through HttpUtil.json_urlencode and
                                // is stored as a string field of the envelope. The envelope then
                                // goes through the same helper before posting.
                                String data = HttpUtil.json_urlencode(dataJson);
                                JSONObject content = new JSONObject();
                                content.put("data", data);
                                content.put("appId", interface_appID);
                                content.put("interfaceCode", "0002");
                                content.put("codeType", HbTxConfig.codeType);

                                reqJson = HttpUtil.json_urlencode(content);

                                JSONObject datajson1 = null;
                                reply = HttpUtil.httpPost(interface_url_base, reqJson);
                                // "1" posts what = 3 and "2" posts what = 2, which handler turns
                                // into dialogs 3 and 4. Both dialogs show the same
                                // cannot-reach-server text.
                                if (reply.equals("1")) {
                                    Message msg1 = new Message();
                                    msg1.what = 3;
                                    handler.sendMessage(msg1);
                                } else if (reply.equals("2")) {
                                    Message msg1 = new Message();
                                    msg1.what = 2;
                                    handler.sendMessage(msg1);
                                } else {
                                    JSONObject returncontent2 = new JSONObject(reply);
                                    String returnmacValue = returncontent2.getString("macValue");
                                    // 校验返回数据的MAC后再解码
                                    String expectedMac = SHA256.getHmacSha256Str(interface_appMacKey, returncontent2.getString("data"));
                                    expectedMac = expectedMac.toLowerCase();
                                    if (expectedMac.equals(returnmacValue)) {
                                        String deCodeData = java.net.URLDecoder.decode(returncontent2.getString("data"), "utf-8");
                                        datajson1 = new JSONObject(deCodeData);
                                    }else {
                                        Message msg = new Message();
                                        msg.what = 5;
                                        messagestr="安全性检验失败";
                                        handler.sendMessage(msg);
                                    }
                                    // returnCode "0000" passes returnUrl on to doVerify. Any other
                                    // code copies returnMessage into messagestr and shows it in
                                    // dialog 5.
                                    if (datajson1.getString("returnCode").equals("0000")) {
                                        doVerify(datajson1.getString("returnUrl"));
                                    } else {
                                        Message msg = new Message();
                                        msg.what = 5;
                                        messagestr = datajson1.getString("returnMessage");
                                        handler.sendMessage(msg);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    });
                    thread.start();
                }
            }
        });
    }


    /**
     * Appends the label of each empty field in a fixed order with no separator, then adds the
     * retake suffix. For example, empty name and birth give "用户名出生日期为空，请重新拍摄". The result is the
     * empty string when nothing is empty.
     */
    private String parameterNotEmpty(String name, String num, String address, String nation, String birth, String headimgbase64) {

        String str1 = "";

        if (name.equals("")) {
            str1 = str1 + "用户名";
        }
        if (num.equals("")) {
            str1 = str1 + "身份证号";
        }
        if (address.equals("")) {
            str1 = str1 + "住址";
        }
        if (nation.equals("")) {
            str1 = str1 + "民族";
        }
        if (birth.equals("")) {
            str1 = str1 + "出生日期";
        }
        if (headimgbase64.equals("")) {
            str1 = str1 + "证件照";
        }
        if (!str1.equals("")) {
            str1 = str1 + "为空，请重新拍摄";
        }
        return str1;
    }

    /**
     * Opens the platform start URL with returnUrl URL-encoded as its url query parameter when some
     * app handles the alipays: scheme. Otherwise it posts what = 1 so handler shows the install
     * prompt.
     */
    private void doVerify(String returnUrl) {
        if(isAlipayInstalled()){
            Intent action = new Intent(Intent.ACTION_VIEW);
            action.setData(Uri.parse("alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(returnUrl)));
            startActivity(action);
        }else{
            //发通知
            final Message msg = new Message();
            msg.what=1;
            handler.sendMessage(msg);
        }
    }
    /**
     * queryIntentActivities lists the activities able to view an alipays: URI. A non-empty list
     * means a handler is installed.
     */
    private boolean isAlipayInstalled() {
        PackageManager manager = this.getPackageManager();
        Intent action = new Intent(Intent.ACTION_VIEW);
        action.setData(Uri.parse("alipays://"));
        List<ResolveInfo> list = manager.queryIntentActivities(action, PackageManager.GET_RESOLVED_FILTER);
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Created without an explicit Looper, so it binds to the thread that builds the activity, the
     * main thread. That lets the worker thread's messages safely show dialogs. Codes: 1 is the
     * install prompt, 2 and 3 are the connection-error dialogs, 4 is the progress dialog, and 5 is
     * the messagestr dialog.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //未安装支付宝，提示下载
                case 1:
                    new AlertDialog.Builder(OCRMessageActivity.this)
                            .setMessage("是否下载并安装支付宝完成认证?")
                            .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://m.alipay.com"));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("算了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog1, int which) {
                                    // Here dialog is the activity's progress dialog field; the
                                    // alert itself arrives as dialog1.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .show();

                    break;
                case 2:
                    // showDialog caches each dialog by id, so onCreateDialog builds ids 1 to 4
                    // once and reuses them later.
                    showDialog(4);
                    break;
                case 3:
                    showDialog(3);
                    break;
                case 4:
                    //显示进度框
                    showDialog(1);

                    break;
                case 5:
                    //提示信息，每次按本次的messagestr重建提示框
                    removeDialog(5);
                    showDialog(5);
                default:
                    break;
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creating any dialog closes the progress dialog first, so the first error or message
        // hides the spinner. Ids that were already cached skip this method.
        if (dialog != null) {
            dialog.dismiss();
        }
        Dialog dialog2 = null;
        switch (id) {
            case 1:
                if (dialog != null) {
                    dialog.dismiss();
                }
                // 准备要显示的dialog
                dialog = new ProgressDialog(OCRMessageActivity.this);
                dialog.setTitle("请稍候");
                dialog.setIndeterminate(true);
                dialog.setMessage("认证中，请稍候。。。");
                dialog.setCancelable(true);
                dialog2 = dialog;
                break;
            case 2:
                if (dialog != null) {
                    dialog.dismiss();
                }
                builder = new AlertDialog.Builder(OCRMessageActivity.this);
                builder.setMessage("请求超时，请重新认证");
                builder.setTitle("错误信息");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog1, int which) {
                        dialog.dismiss();
                    }
                });
                dialog2 = builder.create();
                break;
            case 3:
            // Ids 3 and 4 share one body and show the same message.
            case 4:
                if (dialog != null) {
                    dialog.dismiss();
                }
                builder = new AlertDialog.Builder(OCRMessageActivity.this);
                builder.setMessage("连接不到服务器，请检查网络或者联系服务商");
                builder.setTitle("错误信息");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog1, int which) {
                        dialog.dismiss();
                    }
                });
                dialog2 = builder.create();
                break;
            case 5:
            if (dialog != null) {
                dialog.dismiss();
            }
            builder = new AlertDialog.Builder(OCRMessageActivity.this);
            // messagestr is read when the dialog is built, so it must be set before what = 5 is
            // posted. The removeDialog call in handler forces a rebuild each time.
            builder.setMessage(messagestr);
            builder.setTitle("友情提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog1, int which) {
                    dialog1.dismiss();
                }
            });
            dialog2 = builder.create();
            break;
            default:
                break;
        }

        return dialog2;
    }
    @Override
    protected void onResume() {
        super.onResume();
        //返回页面时关闭进度框
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
