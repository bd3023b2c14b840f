/*
 * Shows the ID-card photo and the identity fields passed in by intent, and runs face detection on
 * the live photo in the background before displaying it. Retaking the face photo sends the
 * collected fields back to FaceLiveActivity. The compare button builds a JSON request, posts it on
 * a worker thread, checks the reply's HMAC-SHA256 against the app MAC key, and then either shows
 * an error or opens HTSdkEndActivity. Worker threads reach the UI only through `handler`, whose
 * message codes 1, 2, 3, 4 and 9 match the dialog ids built in onCreateDialog.
 */
package com.tellafen.identity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellafen.identity.config.HbTxConfig;
import com.tellafen.identity.util.BitmapManager;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AllMessageActivity extends BaseActivity {

	ImageView cardimgbm;
	ImageView liveimgbm;
	TextView nametxt;
	TextView numtxt;
	TextView addresstxt;
	TextView birthtxt;
	TextView nationtxt;
	TextView sextxt;
	String errormessage;
	/**
	 * Filled by the request thread from the decoded reply; its string form is forwarded to
	 * HTSdkEndActivity as "jbResult".
	 */
	JSONObject datajson1 = null;

	Button huotibtn;
	Button rzBtn;

	/**
	 * Static, so shared by every instance of this activity; it is only passed through unchanged to
	 * the next activity, never shown here.
	 */
	private static String takeimg=null;
	private static String cardback = null;


	private String verifyType = TxSDKActivity.verifyType;
	//检测人脸
	Bitmap srcFace;
	FaceDetector faceDetector=null;
	/**
	 * Sized to N_MAX, so findFaces can report at most two faces.
	 */
	FaceDetector.Face[] face;
	final int N_MAX = 2;
	String tag = "renlian";
	private String interface_url_base = "";
	private String zhengjianzhao64 = null;
	private String huotizhao64 = null;
	private String name = null;
	private String num = null;
	private String address = null;
	private String sex = null;
	private String nation = null;
	private String birth = null;
	/**
	 * Created on the UI thread, so handleMessage runs there and may touch views; what 0 shows the
	 * detected bitmap, 1 only logs, and anything else (such as the 2 sent after detection) is
	 * ignored.
	 */
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					// 显示检测后的活体照
					Bitmap b = (Bitmap) msg.obj;
					liveimgbm.setImageBitmap(b);
					break;
				}
				case 1:
					Log.i("message1", "message1");
					break;
				default:
					break;
			}
		}
	};


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout, string and view ids are all looked up by resource name through getIdByName
		// rather than through generated R constants.
		setContentView(getIdByName(this, "layout", "all_message"));
		// Endpoint that httpPost sends the verification request to.
		interface_url_base = getResources().getString(getIdByName(this, "string", "interface_url_base"));
		Intent intent = getIntent();

		//身份证正面版照
		zhengjianzhao64 = intent.getStringExtra("cardhead");
		//活体检测照
		huotizhao64 = intent.getStringExtra("livehead");
		//姓名
		 name = intent.getStringExtra("name");
		//证件号
		 num = intent.getStringExtra("cardnum");
		//住址
		 address = intent.getStringExtra("address");
		//性别
		 sex = intent.getStringExtra("sex");
		//名族
		 nation = intent.getStringExtra("nation");
		//生日
		 birth = intent.getStringExtra("birth");
		takeimg= intent.getStringExtra("takeimg");
		cardback = intent.getStringExtra("cardback");




		cardimgbm = findViewById(getIdByName(this, "id", "cardimg"));

		liveimgbm = findViewById(getIdByName(this, "id", "huotiimg"));

		nametxt = findViewById(getIdByName(this, "id", "textname"));
		numtxt = findViewById(getIdByName(this, "id", "textnum"));

		addresstxt= findViewById(getIdByName(this, "id", "address"));

		birthtxt= findViewById(getIdByName(this, "id", "birth"));
		nationtxt= findViewById(getIdByName(this, "id", "nation"));
		sextxt= findViewById(getIdByName(this, "id", "sex"));



		//采用Base64编码解码，将拍摄的两张照片进行展示
		cardimgbm.setImageBitmap(BitmapManager.base64ToBitmap(zhengjianzhao64));
		// The live photo is not set on the view here; interceptFace copies it and starts
		// detection, and the copy appears only when mainHandler receives what 0.
		interceptFace(BitmapManager.base64ToBitmap(huotizhao64));

		nametxt.setText(name);
		numtxt.setText(num);
		addresstxt.setText(address);
		birthtxt.setText(birth);
		nationtxt.setText(nation);
		// Any value other than "0", including null, displays as 男; for example "1" or "2" both
		// show 男.
		if(sex!=null){
			if(sex.equals("0")){
				sextxt.setText("女");
			}else{
				sextxt.setText("男");
			}
		}else{
			sextxt.setText("男");
		}


		//重拍人脸照
		huotibtn = findViewById(getIdByName(this, "id", "huotibtn"));
		huotibtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//返回重拍
				Intent fanhui = new Intent(AllMessageActivity.this,
						FaceLiveActivity.class);
				// Every collected field except the live photo is sent back, so FaceLiveActivity
				// can capture a new one and return with the rest intact.
				fanhui.putExtra("name", name);
				fanhui.putExtra("num", num);
				fanhui.putExtra("address", address);
				fanhui.putExtra("sex", sex);
				fanhui.putExtra("nation", nation);
				fanhui.putExtra("birth", birth);
				fanhui.putExtra("cardhead", zhengjianzhao64);
				fanhui.putExtra("takeimg", takeimg);
				fanhui.putExtra("cardback", cardback);
				startActivity(fanhui);

			}
		});
		//人证对比按钮
		rzBtn = findViewById(getIdByName(this, "id", "renzhengbtn"));
		rzBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The timestamp logs here and in the request thread only trace how long each step
				// of the request takes.
				SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HHmmss");
				Log.e("timeStart--------->", df1.format(new Date().getTime())+ "");

				JSONObject json = new JSONObject();


				//两张照片以及相关信息上传接口 verifyModel是验证类型
				try {
					json.put("fullName", name);
					json.put("verifyModel", "10100");
					json.put("cardNumber", num);
					json.put("address", address);
					//0代表女 1代表男
					if (sex!=null && sex.equals("1")) {
						json.put("sex", "1");
					} else {
						json.put("sex", "0");
					}
					json.put("nation", nation);
					json.put("birth", birth);
					json.put("zjPicData", zhengjianzhao64);
					json.put("picData", huotizhao64);
					SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HHmmss");
					Log.e("timeOgnazie==========>", df2.format(new Date().getTime())+ "");


					// Returns right after starting the network thread, so the result arrives later
					// through handler or the next activity; any JSONException from the put calls
					// is only printed.
					submitVerification(json);
				} catch (Exception e1) {
					e1.printStackTrace();
				}



			}
		});


	}

	// 得到错误信息的提示框
	AlertDialog.Builder builder = null;
	ProgressDialog dialog = null;

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog caches the dialog built for each id, so this runs once per id unless
		// removeDialog is called first. Ids 2, 3, 4 and 9 first dismiss the progress dialog from
		// id 1; ids 2 and 3 build the same timeout message.
		Dialog  ret = null;
		switch (id) {
			case 1:
				dialog = new ProgressDialog(this);
				dialog.setTitle("请稍候");
				dialog.setIndeterminate(true);
				dialog.setMessage("认证中，请稍候。。。");
				dialog.setCancelable(true);
				ret = dialog;
				break;
			case 2:
				dialog.dismiss();
				builder = new AlertDialog.Builder(this);
				builder.setMessage("请求超时，请重新认证");
				builder.setTitle("错误信息");
				builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog1, int which) {
						// The button dismisses the progress dialog held in the field, not dialog1;
						// the alert itself closes on its own when its button is pressed.
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
				ret = builder.create();
				break;
			case 3:
				dialog.dismiss();
				builder = new AlertDialog.Builder(this);
				builder.setMessage("请求超时，请重新认证");
				builder.setTitle("错误信息");
				builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog1, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
				ret = builder.create();
				break;
			case 4:
				dialog.dismiss();
				builder = new AlertDialog.Builder(this);
				builder.setMessage("连接不到服务器，请检查网络或者联系服务商");
				builder.setTitle("错误信息");
				builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog1, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
				ret = builder.create();
				break;
			case 9:
				dialog.dismiss();
				builder = new AlertDialog.Builder(this);
				builder.setMessage(errormessage);
				builder.setTitle("错误信息");
				builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog1, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
				ret = builder.create();
				break;

			default:
				break;

		}
		return ret;
	}


	/**
	 * Receives the codes posted by the request thread and by httpPost: 1 shows progress and locks
	 * both buttons during a request, and 2, 3, 4 and 9 show an error and unlock them.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					//打开对话框
					showDialog(1);
					rzBtn.setEnabled(false);
					rzBtn.setClickable(false);
					huotibtn.setEnabled(false);
					huotibtn.setClickable(false);

					break;
				case 2:
					// 当消息是2的时候为超时
					showDialog(2);
					rzBtn.setEnabled(true);
					rzBtn.setClickable(true);
					huotibtn.setEnabled(true);
					huotibtn.setClickable(true);
					break;
				case 3:
					// 当消息是3的时候为请求未成功
					showDialog(3);
					rzBtn.setEnabled(true);
					rzBtn.setClickable(true);
					huotibtn.setEnabled(true);
					huotibtn.setClickable(true);
					break;
				case 4:
					// 当消息是4的时候为连接不上服务器
					showDialog(4);
					rzBtn.setEnabled(true);
					rzBtn.setClickable(true);
					huotibtn.setEnabled(true);
					huotibtn.setClickable(true);
					break;
				case 9:
					// 当消息是9的时候为错误信息
					errormessage = msg.obj.toString();
					// 每次按本次的错误信息重建提示框
					removeDialog(9);
					showDialog(9);
					rzBtn.setEnabled(true);
					rzBtn.setClickable(true);
					huotibtn.setEnabled(true);
					huotibtn.setClickable(true);
					break;
				default:
					break;
			}
		}
	};


	   @Override
	   protected void onResume() {
		   // Coming back to this screen, for example from FaceLiveActivity or HTSdkEndActivity,
		   // closes any progress dialog left open and re-enables both buttons.
		   if (dialog != null) {
			   dialog.dismiss();
		   }
		   rzBtn.setEnabled(true);
		   rzBtn.setClickable(true);
		   huotibtn.setEnabled(true);
		   huotibtn.setClickable(true);
		   super.onResume();
	   }
	/**
	 * 以正常程序的方式连接接口
	 */
	private JSONObject submitVerification(final JSONObject json1) throws Exception {

		//发送的数据转换为json格式



		Thread thread = new Thread(new Runnable() {
			// Runs on its own thread. It wraps the form data in an envelope, posts it, checks the
			// reply MAC, then either reports an error or starts the result screen.
			public void run() {
				String result = "";
				try {
					Message message = new Message();
					message.what = 1;
					// 打开对话进度条
					handler.sendMessage(message);
					SimpleDateFormat df33 = new SimpleDateFormat("yyyy-MM-dd HHmmss");
					Log.e("timeOgnazie0000000>", df33.format(new Date().getTime())+ "");
					//设置appid,macKey
					String interface_appID = TxSDKActivity.interface_appID;
					String interface_appMacKey = TxSDKActivity.interface_appMacKey;
					//mackey
					String mackey = interface_appMacKey;
					SimpleDateFormat df4 = new SimpleDateFormat("yyyy-MM-dd HHmmss");
					Log.e("timeOgnazie@@@@@@@@@>", df4.format(new Date().getTime())+ "");
					// The whole form is stored as one string under "data", so the envelope carries
					// it as text rather than as a nested object.
					String data = json1.toString();
					SimpleDateFormat df5 = new SimpleDateFormat("yyyy-MM-dd HHmmss");
					Log.e("timeOgnazie#########>", df5.format(new Date().getTime())+ "");
					JSONObject dataJson = new JSONObject();
					dataJson.put("data", data);
					dataJson.put("appId", interface_appID);
					dataJson.put("interfaceCode", "0000");
					dataJson.put("codeType", HbTxConfig.codeType);
					SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HHmmss");
					Log.e("timeOgnazie*********>", df1.format(new Date().getTime())+ "");
					SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HHmmss");
					Log.e("timeOgnazie.........>", df2.format(new Date().getTime())+ "");
					// 转换为json字符串，进行编码
					String reqjson =  HttpUtil.json_urlencode(dataJson);
					SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd HHmmss");
					Log.e("timeOgnazie111111111>", df3.format(new Date().getTime())+ "");
					// 将json字符串格式数据放入请求对象中进行请求
					result = httpPost(interface_url_base, reqjson);
					SimpleDateFormat df32 = new SimpleDateFormat("yyyy-MM-dd HHmmss");
					Log.e("timeOgnazie--------->", df32.format(new Date().getTime())+ "");

					JSONObject returncontent = new JSONObject(result);
					String returnmacValue = returncontent.getString("macValue");
					// The MAC is computed with the app MAC key over "data" as received, before the
					// decode below, and lower-cased. An uppercase macValue therefore never
					// matches. "data" was already URL-decoded line by line in httpPost and is
					// decoded a second time below.
					String expectedMac = SHA256.getHmacSha256Str(mackey, returncontent.getString("data")).toLowerCase();
					// 取到返回结果，再进行解码
					if (expectedMac.equals(returnmacValue)) {
						String deCodeData = returncontent.getString("data");
						deCodeData = URLDecoder.decode(deCodeData, "utf-8");
						datajson1 = new JSONObject(deCodeData);
						// 根据接口返回结果，获取认证后的结果
						if(datajson1.getString("returnCode").equals("1003")||datajson1.getString("returnCode").equals("1004") ){

							Message message1 = new Message();
							message1.what = 9;
							message1.obj = datajson1.getString("returnMessage");
							handler.sendMessage(message1);

						}else{


							//页面跳转
							Intent intent2 = new Intent(AllMessageActivity.this,
									HTSdkEndActivity.class);

							// Both photos, name, card number and the full decoded reply go to the
							// result screen, together with the pass-through takeimg and cardback
							// values.
							intent2.putExtra("picData", huotizhao64);
							intent2.putExtra("idPicHead", zhengjianzhao64);
							intent2.putExtra("fullName", name);
							intent2.putExtra("cardNumber", num);
							//活体认证验证结果的json
							intent2.putExtra("jbResult", datajson1.toString());
							intent2.putExtra("takeimg", takeimg);
							intent2.putExtra("cardback", cardback);
							startActivity(intent2);



						}

					} else {
						// A MAC mismatch reuses dialog 9 with a fixed message instead of a text
						// taken from the reply.
						Message message2 = new Message();
						message2.what = 9;
						message2.obj = "安全性检验失败";
						handler.sendMessage(message2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 请求失败时httpPost已提示并返回空串；返回了内容却有误时在此提示
					if (!result.equals("")) {
						// A non-empty reply that fails to parse or lacks "macValue" or "data" ends
						// here and shows the connection dialog 4.
						Message message4 = new Message();
						message4.what = 4;
						handler.sendMessage(message4);
					}
				}
			}

		});
		// The method does not wait for the thread; it returns whatever datajson1 holds at that
		// instant.
		thread.start();


		if (datajson1 == null) {
			return datajson1;

		}
		return datajson1;
	}



		/*
	 * HttpPost请求接口获取json返回数据
	 */
	public String httpPost(String path, String param) throws Exception {

		// Stays "" unless the server answers 200 with a non-empty body; callers use "" to mean the
		// failure was already reported.
		String result = "";
		BufferedReader reader = null;
		StringBuffer buffer = new StringBuffer();
		OutputStreamWriter out = null;
		InputStream is = null;
		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 设置http头
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

			conn.addRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;  charset=UTF-8");

			// Connect and read are each limited to 30 s. A timeout throws into the catch below and
			// posts code 4, not 2.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);

			conn.setDoOutput(true);
			conn.setDoInput(true);
			// The body is written and the stream closed before getResponseCode, which sends the
			// request and waits for the status.
			out = new OutputStreamWriter(conn.getOutputStream(), "utf-8");
			out.write(param);
			out.flush();
			out.close();
			// 用response code来判断是否连接成功然后再获取数据
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				SimpleDateFormat df5 = new SimpleDateFormat("yyyy-MM-dd HHmmss");
				Log.e("timeEnding--------->", df5.format(new Date().getTime())+ "");
				System.out.println("接口对接成功");
				is = conn.getInputStream();
				reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
				String strRead = null;
				while ((strRead = reader.readLine()) != null) {
					// Each line is URL-decoded and appended without a newline. For example, the
					// two lines "a%3D1" and "b" become "a=1b".
					buffer.append(URLDecoder.decode(strRead, "utf-8"));
				}
				reader.close();
				reader = null;
				is.close();
				conn = null;
				// An empty 200 body also leaves result as "", so the caller treats it like a
				// failed request.
				if (!buffer.toString().equals("")) {
					result = buffer.toString();
				}
			} else {
				Message message = new Message();
				message.what = 3;
				// 显示请求失败提示
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			System.out.println("发送 POST 请求出现异常！" + e);
			Message message = new Message();
			message.what = 4;
			// 显示连接失败提示
			handler.sendMessage(message);
			e.printStackTrace();

		}
		// 使用finally块来关闭流
		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}




	// 检测人脸
	private void interceptFace(Bitmap facebp) {

		// Copied as RGB_565 because FaceDetector works only on bitmaps in that format; the copy is
		// what gets displayed, not the original.
		srcFace = facebp.copy(Bitmap.Config.RGB_565, true);
		int w = srcFace.getWidth();
		int h = srcFace.getHeight();

		// The detector is built for exactly this width and height, and findFaces is later called
		// with a bitmap of the same size.
		faceDetector = new FaceDetector(w, h, N_MAX);

		face = new FaceDetector.Face[N_MAX];
		mainHandler.sendEmptyMessage(1);
		// 启动人脸检测线程
		checkFaceThread.start();
	}
	Thread checkFaceThread = new Thread() {

		public void run() {
			// 检测人脸
			Bitmap faceBitmap=detectFace();
			// Message 2 falls to the default case in mainHandler; message 0 then carries the
			// bitmap to the UI thread for display.
			mainHandler.sendEmptyMessage(2);
			Message m = new Message();
			m.what = 0;
			m.obj = faceBitmap;
			mainHandler.sendMessage(m);
		}
	};

	/*
	 * 检测人脸
	 */
	public Bitmap detectFace() {
		int n = 0;
		// Fills face from index 0 and returns how many were found, from 0 to N_MAX; only those
		// entries are read in the loop.
		n = faceDetector.findFaces(srcFace, face);
		Log.i("renlian", "检测到人脸：n = " + n);
		for (int i = 0; i < n; i++) {
			FaceDetector.Face aFace = face[i];
			PointF eyesMP = new PointF();
			float eyesDis = aFace.eyesDistance();
			aFace.getMidPoint(eyesMP);
			int csize = (int) eyesDis;
			// Eye points are half the eye distance to each side of the midpoint. For example,
			// midpoint (100, 80) and eyesDistance 40.5 give left (79, 80) and right (120, 80)
			// after truncation to int.
			Point leftEyes = new Point((int) (eyesMP.x - eyesDis / 2),
					(int) eyesMP.y);
			Point rightEyse = new Point((int) (eyesMP.x + eyesDis / 2),
					(int) eyesMP.y);
			Rect rect = new Rect((int) (eyesMP.x + csize),
					(int) (eyesMP.y + csize), (int) (eyesMP.x - csize),
					(int) (eyesMP.y - csize));

			Log.i("zuoyan", "左眼坐标 x = " + leftEyes.x + "y = " + leftEyes.y);

		}
		Log.i(tag, "保存完毕");
		// Returns the same RGB_565 copy that was searched, with no marks drawn on it; the loop
		// above only logs coordinates.
		return srcFace;
	}
}
