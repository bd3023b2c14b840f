/*
 * Shows the outcome of an identity verification whose bizNo, certName and certNo arrive as query
 * parameters of the launching Intent's data URI. onCreate starts a worker thread that posts a
 * request with interface code 1002 to the configured base URL. That thread checks the response's
 * macValue against a lowercase HMAC-SHA256 of its data field, keyed with the mac key taken from
 * TxSDKActivity, URL-decodes the data and posts it to the handler. The handler runs on the main
 * thread, updates icon, result text and failure reason, keeps secondVerifyCode and reveals the
 * exit button. The second-verify button sends that code with interface code 0001, and its answer
 * is shown as a repeated toast.
 */
package com.tellafen.identity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.identity.config.HbTxConfig;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 集成sdk展示结果页面
 *
 */
public class ZMSdkEndActivity extends BaseActivity {

	private ImageView imageView;
	private TextView failReason;
    private Button exitapp;
    private LinearLayout layout;
    
    Button secondBtn;
	TextView nameText;
	TextView numText;
	TextView resultText;
	TextView verifyCodeText;
	/**
	 * Empty until a what=1 message arrives; pressing secondBtn before then sends an empty code.
	 */
	String svcStr = "";
	/**
	 * Written by the worker thread and read on the main thread by the exit button; if no checked
	 * response arrived it stays null and the exit Intent carries "".
	 */
	JSONObject datajson1 = null;

	private String interface_url_base="";
	private String interface_appID="";
	private String mackey="";
	private String certNo="";
	private String certName="";
	private String bizno="";
	/**
	 * The initializer copies the static value when this Activity is constructed, so it reflects
	 * the last TxSDKActivity onCreate before that.
	 */
	private String verifyType=TxSDKActivity.verifyType;
	

	/**
	 * Created during construction on the main thread, so messages posted from worker threads are
	 * handled where views may be changed. what=1 is a checked response, 2 is a failure text and 3
	 * is the second-verify answer.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message message){
			switch(message.what){
			case 1:
				try {
					JSONObject jb=new JSONObject(message.obj.toString());
					Log.i("ppp", jb.toString());
					// "0000" is success. Both branches read secondVerifyCode with getString, which
					// throws JSONException when the key is absent, leaving the view partly updated
					// and the exit button hidden.
					if(jb.getString("returnCode").equals("0000")){
						imageView.setImageResource(R.drawable.ok);
						resultText.setText("认证成功");
						svcStr = jb.getString("secondVerifyCode");
						exitapp.setVisibility(View.VISIBLE);
					}else{
						imageView.setImageResource(R.drawable.fail);
						resultText.setText("认证失败");
					    layout = findViewById(getIdByName(ZMSdkEndActivity.this,"id","shibai"));
						layout.setVisibility(View.VISIBLE);
						failReason = findViewById(getIdByName(ZMSdkEndActivity.this,"id","failReason"));
						failReason.setText(jb.getString("returnMessage"));
						
						svcStr = jb.getString("secondVerifyCode");
						exitapp.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			case 2:
				// 返回数据校验失败或请求出错
				imageView.setImageResource(R.drawable.fail);
				resultText.setText("认证失败");
				layout = findViewById(getIdByName(ZMSdkEndActivity.this,"id","shibai"));
				layout.setVisibility(View.VISIBLE);
				failReason = findViewById(getIdByName(ZMSdkEndActivity.this,"id","failReason"));
				failReason.setText(message.obj.toString());
				exitapp.setVisibility(View.VISIBLE);
				break;
			case 3:
				// 二次核验的结果
				Toast toast=Toast.makeText(getBaseContext(), message.obj.toString(), Toast.LENGTH_LONG);
				// With a 3000 ms period, 10000 ms shows the toast at 0, 3, 6 and 9 seconds before
				// the cancel.
				showMyToast(toast,10000);
				break;
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getIdByName(ZMSdkEndActivity.this,"layout","sdkend"));
		Intent intent =getIntent();
		Uri uri=intent.getData();
		// A data URI is required; launched without one, uri is null and onCreate stops here with
		// an exception.
		bizno=uri.getQueryParameter("bizNo");
		certName=uri.getQueryParameter("certName");
		certNo=uri.getQueryParameter("certNo");
		
		
		interface_url_base=getResources().getString(getIdByName(this,"string","interface_url_base"));
		interface_appID=TxSDKActivity.interface_appID;
		mackey=TxSDKActivity.interface_appMacKey;

		
		nameText=findViewById(getIdByName(ZMSdkEndActivity.this,"id","jbname"));
		numText=findViewById(getIdByName(ZMSdkEndActivity.this,"id","jbnum"));
		resultText=findViewById(getIdByName(ZMSdkEndActivity.this,"id","jbresult"));
		verifyCodeText=findViewById(getIdByName(ZMSdkEndActivity.this,"id","secondVerifyCode"));
		imageView=findViewById(getIdByName(ZMSdkEndActivity.this,"id","imageview"));
		exitapp=findViewById(getIdByName(ZMSdkEndActivity.this,"id","exitapp"));
		exitapp.setVisibility(View.GONE);
		
		exitapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts an Activity by action name, limited to this app's package; the
				// image-related extras are sent as empty strings.
				Intent intent = new Intent("com.example.activity.ACTION_ENDSDK.yzq");
				intent.setPackage(getPackageName());
				intent.putExtra("picData", "");
				intent.putExtra("idPicHead", "");
				intent.putExtra("fullName", certName);
				intent.putExtra("cardNumber", certNo);
				intent.putExtra("jbResult", datajson1 == null ? "" : datajson1.toString());
				intent.putExtra("takeimg", "");
				intent.putExtra("cardback", "");

				intent.putExtra("interface_appMacKey", mackey);
				intent.putExtra("interface_appID", interface_appID);
				startActivity(intent);
			}
		});
		
	Thread thread=new Thread(new Runnable(){

		@Override
		public void run() {
			JSONObject datajson=new JSONObject();
			try {
				datajson.put("bizNo", bizno);
				datajson.put("verifyModel", "10010");
				datajson.put("fullName", certName);	//必须
				datajson.put("cardNumber", certNo);	//必须
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try{
				String data=datajson.toString();
				JSONObject dataJson = new JSONObject();
				dataJson.put("data",data);
				dataJson.put("appId",interface_appID);
				dataJson.put("interfaceCode","1002");
				dataJson.put("codeType",HbTxConfig.codeType);
				String reqjson=HttpUtil.json_urlencode(dataJson);
				// The request body is the URL-encoded form produced by HttpUtil.json_urlencode
				// from the wrapper object.
				String  result=HttpUtil.httpPost(interface_url_base,reqjson);
				Log.i("aa", "aa1   "+result);
				JSONObject returncontent=new JSONObject(result);
				String returnmacValue=returncontent.getString("macValue");
				Log.i("aa", "aa2   "+returnmacValue);
				// The MAC is computed over the still-encoded data string, so the comparison
				// precedes URLDecoder.decode. equals is case-sensitive against the lowercased
				// digest, so only a lowercase macValue can match.
				String expectedMac=SHA256.getHmacSha256Str(mackey, returncontent.getString("data")).toLowerCase();
				if(expectedMac.equals(returnmacValue)){
					String deCodeData= URLDecoder.decode(returncontent.getString("data"), "utf-8");
					datajson1=new JSONObject(deCodeData);
					Log.i("aa", "aa3 "+datajson1.toString());
					Message m=new Message();
					m.what=1;
					m.obj=datajson1;
					handler.sendMessage(m);
				}else{
					Message m=new Message();
					m.what=2;
					m.obj="安全性检验失败";
					handler.sendMessage(m);
				}
			}catch(Exception e){
				
				// Network, parsing and missing-key errors all end as the same what=2 message.
				e.printStackTrace();
				Message m=new Message();
				m.what=2;
				m.obj="连接不到服务器，请检查网络或者联系服务商";
				handler.sendMessage(m);
			}
			
		}
	});
	thread.start();

	
	secondBtn=findViewById(getIdByName(ZMSdkEndActivity.this,"id","secondBtn"));
	secondBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			JSONObject datajson=new JSONObject();
			try {
				datajson.put("secondVerifyCode",svcStr);	
				querySecondVerify(datajson);
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
	});
	  
}
	
	/**
	* 每隔三秒重复显示Toast，cnt毫秒后取消
	*/
       public void showMyToast(final Toast toast, final int cnt) {
        // The first timer shows the toast at once and then every 3000 ms; the one-shot second
        // timer cancels both the toast and that repeating timer after cnt ms.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0, 3000);
       Timer timer2=new Timer();
        timer2.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, cnt);
    }
	
	/**
	 * Builds the request on the caller's thread and posts it on a new thread. A MAC mismatch or
	 * any exception posts nothing, so the user then gets no feedback.
	 */
	private void querySecondVerify(JSONObject json) throws Exception {
		String data = json.toString();
		JSONObject DataJson = new JSONObject();
		DataJson.put("data",data);
		DataJson.put("appId",interface_appID);
		DataJson.put("interfaceCode","0001");
		DataJson.put("codeType",HbTxConfig.codeType);
		final String reqjson = HttpUtil.json_urlencode(DataJson);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result=HttpUtil.httpPost(interface_url_base,reqjson);
					JSONObject returncontent=new JSONObject(result);
					String returnmacValue=returncontent.getString("macValue");
					String expectedMac=SHA256.getHmacSha256Str(mackey, returncontent.getString("data")).toLowerCase();
					if(expectedMac.equals(returnmacValue)){
						String deCodeData= URLDecoder.decode(returncontent.getString("data"), "utf-8");
						Message m=new Message();
						m.what=3;
						m.obj=new JSONObject(deCodeData);
						handler.sendMessage(m);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	}
