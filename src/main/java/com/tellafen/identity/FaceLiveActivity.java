/*
 * Runs a camera-based liveness check. Preview frames are copied into a shared array, and a
 * background thread started in onResume takes the latest frame and passes it to the face detector
 * along with the phone's orientation. That thread draws the detected boxes on a transparent
 * overlay and feeds each result to aLiveFace. aLiveFace is a step machine: it first asks for the
 * right face distance, then waits for an open mouth (step 1), a nod (step 2) and a raised head
 * (step 3), with text and voice prompts. On the raised head it captures one frame: within the
 * configured time limit it passes a Base64 photo to the next activity, otherwise the handler shows
 * a timeout dialog that closes this screen.
 */
package com.tellafen.identity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PreviewCallback;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.identity.util.BitmapManager;
import com.tellafen.identity.util.FaceRect;
import com.tellafen.identity.util.FaceUtil;
import com.tellafen.identity.util.ParseResult;
import com.iflytek.cloud.FaceDetector;
import com.iflytek.cloud.util.Accelerometer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测视频人脸活体，根据选择摄像头来选择是否原图或者镜像图
 */
public class FaceLiveActivity extends BaseActivity {
	private static final String TAG = FaceLiveActivity.class.getSimpleName();

	private FaceDetector mFaceDetector;// 人脸识别对象
	private SurfaceView mPreviewSurface;// 摄像头预览界面
	private SurfaceView mFaceSurface;// 人脸画框界面
	private Camera mCamera;
	/**
	 * Starts as the front camera; openCamera switches to the back camera when the device reports
	 * exactly one camera, and the tracker, overlay and imageZoom all read it to decide mirroring
	 * and rotation.
	 */
	private int mCameraId = CameraInfo.CAMERA_FACING_FRONT;// 摄像头工作模式
	private Accelerometer mAcc;// 加速度感应器，用于获取手机的朝向
	/**
	 * The detector call, NV21-to-bitmap conversion and overlay scaling all assume frames of
	 * exactly this 640 by 480 size.
	 */
	private int PREVIEW_WIDTH = 640;// 预览宽带
	private int PREVIEW_HEIGHT = 480;// 预览高度
	private Matrix mScaleMatrix = new Matrix();
	private Toast mToast;
	private long mLastClickTime;
	private boolean mStopTrack;
	/**
	 * nv21 receives each preview frame and buffer is the tracker thread's copy; both hold
	 * 640*480*2 = 614400 bytes, more than the 460800 a 640x480 NV21 frame needs, so a whole frame
	 * fits.
	 */
	private byte[] nv21;
	private byte[] buffer;
	private int isAlign = 1;// 是否将人脸对齐
	/**
	 * Current liveness step from 1 to 3, reset to 1 in onResume and replaced by the value
	 * aLiveFace returns.
	 */
	private int step = 1;

	/**
	 * Start of the timeout window, set in onCreate, onResume and saveStartTime and compared by
	 * timeOutCheck.
	 */
	public long starttime=0;
	/**
	 * A capture proceeds only while this is true; aLiveFace clears it at capture, and onStop sets
	 * it back and restarts the clock only when it was cleared and the app has left the foreground.
	 */
	public boolean isLeave = true;

	private TextView dongzuo;

	private MediaPlayer voicePlayer;
	private boolean photoTaken = false;//true表示照片已采集
	private boolean isFaceSdk = false;//判断是否调用认证SDK
	private String interface_appID = "";
	private String interface_appMacKey = "";
	/**
	 * These card fields are static, so values stored in non-SDK mode stay on the class until a
	 * later non-SDK launch overwrites them.
	 */
	private static String name = null;
	private static String cardnum = null;
	private static String sex = null;
	private static String nation = null;
	private static String birth = null;
	private static String address = null;
	private static String cardhead = null;
	private static String takeimg = null;
	private static String cardback = null;
	/**
	 * Resource id of the last prompt played: 0 when none has played since onResume, and -1 after
	 * the raise-head prompt, which makes bofangVoice ignore every later request.
	 */
	private int voiceId = 0;

	// 认证超时时弹出提示，确认后关闭界面
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 6 is sent by aLiveFace when the capture happens after the time limit; any other
			// code is ignored.
			switch (msg.what) {
			case 6:
				AlertDialog.Builder dialog = new AlertDialog.Builder(FaceLiveActivity.this);
				dialog.setTitle("通知");
				dialog.setMessage("认证超时，请重新认证");
				dialog.setCancelable(false);
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						finish();
					}
				});
				dialog.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 进入活体检测界面 获取个人信息 身份证类型
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(this.getIdByName(this, "layout", "facelive_activity"));
		
		starttime=System.currentTimeMillis();
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// A non-empty interface_appID selects SDK mode, which keeps only the app id and key;
		// otherwise the identity-card fields and images are read from the extras.
		if (b.getString("interface_appID") != null && !b.getString("interface_appID").equals("")) {
			isFaceSdk = true;
			interface_appID = b.getString("interface_appID");
			interface_appMacKey = b.getString("interface_appMacKey");
		} else {
			name = b.getString("name");
			cardnum = b.getString("num");
			address = b.getString("address");
			sex = b.getString("sex");
			nation = b.getString("nation");
			birth = b.getString("birth");
			cardhead = b.getString("cardhead");
			takeimg = b.getString("takeimg");
			cardback = b.getString("cardback");
		}

 		initUI();
		// Allocated before onResume can start the tracker, which copies nv21.length bytes into
		// buffer on every pass.
		nv21 = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 2];
		buffer = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 2];
		mAcc = new Accelerometer(this);
		// openCamera and the tracker both check this for null and show a tip, and the tracker then
		// leaves its loop.
		mFaceDetector = FaceDetector.createDetector(this, null);
		dongzuo = findViewById(getIdByName(this, "id", "tv_fragment_face_notice"));
	}

	// 按home回到主页，不再执行
	// 离开活体界面后计算时间
	@Override
	protected void onStop() {
		super.onStop();
		if(!isOnForeground()){
			if(!isLeave){
				isLeave = true;
				saveStartTime();
			}
		}
		
	}

	// 判断时间否超过界面停止时间， 判断时间是否超时
	public boolean timeOutCheck() {
		long endtime = System.currentTimeMillis();
		long between = endtime - starttime;
		Log.i("ABCD",between+"");
		// The limit is the string resource timeSecond, in seconds; a value of 60 makes the check
		// true once 60000 ms have passed, and a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		String time = getResources().getString(getIdByName(this, "string", "timeSecond"));
		int times = Integer.valueOf(time);
		if (between >= times * 1000) {
			return true;
		} else {
			return false;
		}
	}

	// 保存时间
	public void saveStartTime(){
		starttime = System.currentTimeMillis();
	}

	// 判断前台是否回到本应用
	public boolean isOnForeground() {
	    // 获取Activity管理器,准备获取手机正在运行的程序
	    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(
	            Context.ACTIVITY_SERVICE);
	    // 包名
	    String packageName = getApplicationContext().getPackageName();
	    // 获取所有正在运行的apk
	    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    if (appProcesses == null)
	        return false;
	    // Only a process named after this package and at foreground importance counts; a
	    // background process of the same package does not.
	    for (RunningAppProcessInfo appProcess : appProcesses) {
	        // 判断前台的进程名称是否与包名相同
	        if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
	            return true;
	    }
	    return false;
	}

	/**
	 * 控制预览窗口的大小 控制 surfacView在摄像头屏幕上的大小
	 */
	private void setSurfaceSize() {
		DisplayMetrics metrics = new DisplayMetrics();//计算窗口的宽带
		getWindowManager().getDefaultDisplay().getMetrics(metrics);//找到默认的显示器的宽高
		int width = metrics.widthPixels;
		// The preview is shown rotated 90 degrees, so the surface keeps a 480:640 aspect; a 1080
		// pixel wide screen gives 640*1080/480 = 1440 pixels of height.
		int height = (int)((float)(PREVIEW_WIDTH * width) / PREVIEW_HEIGHT);//计算出surfacView的高度
		//布局控制器
		LayoutParams params = new LayoutParams(width, height);//设置显示器的宽高
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		mPreviewSurface.setLayoutParams(params);
		mFaceSurface.setLayoutParams(params);
	}

	@SuppressLint("ShowToast")
	private void initUI() {
		mPreviewSurface = findViewById(this.getIdByName(this, "id", "sfv_preview"));
		mFaceSurface = findViewById(this.getIdByName(this, "id", "sfv_face"));

		// The camera is opened and released through this callback, so it lives as long as the
		// preview surface.
		mPreviewSurface.getHolder().addCallback(mPreviewCallback);
		mPreviewSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mFaceSurface.setZOrderOnTop(true);//默认显示正面，缺点是无法透空画面
		mFaceSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);//半透明

		mFaceSurface.setOnTouchListener(new OnTouchListener() {//触摸屏幕后相机进行对焦
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLastClickTime = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_UP:
					// Only a press held longer than 500 ms triggers autofocus, and only on an open
					// camera. Otherwise the press falls through and returns false.
					if (mCamera != null && System.currentTimeMillis() - mLastClickTime > 500) {
						mCamera.autoFocus(null);
						return true;
					}
				default:
					break;
				}
				return false;
			}
		});

		// Both surfaces get the same size so overlay coordinates line up with the preview.
		setSurfaceSize();

		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}

	/**
	 * 对预览界面进行回调 ，打开摄像头对startPreview（）进行设置的回调，关闭相机对stop（）进行设置的回调，
	 * 改变预览界面大小参数是holder
	 *
	 */
	private Callback mPreviewCallback = new Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			closeCamera();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			openCamera();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Width is divided by the preview height and height by the preview width because the
			// display is rotated; for a 1080 by 1440 surface both factors are 2.25.
			mScaleMatrix.setScale((float) width / PREVIEW_HEIGHT, (float) height / PREVIEW_WIDTH);
		}
	};

	/**
	 * 打开摄像头
	 */
	private void openCamera() {
		if(mCamera!=null)
		{
			return;
		}
		// Without camera permission the tracker is told to stop, so no detection runs on an empty
		// frame array.
		if(!checkCameraPermission()){//判断是否有摄像头权限
			showTip("摄像头权限未打开，请打开后再试");
			mStopTrack = true;
			return;
		}
		//只有一个摄像头时使用后置摄像头
		if( Camera.getNumberOfCameras() == 1 )	{
		 		mCameraId = CameraInfo.CAMERA_FACING_BACK;
			}
		//按mCameraId获取摄像头的实例
			try {
				mCamera = Camera.open(mCameraId);
			} catch (Exception e) {
				e.printStackTrace();
				// mCamera is still null here, so closeCamera changes nothing and the activity
				// stays without a camera.
				closeCamera();
				return;
			}

		Camera.Parameters params = mCamera.getParameters();//对摄像头参数进行设置
		params.setPreviewFormat(ImageFormat.NV21);
		params.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
		mCamera.setParameters(params);//更新摄像头参数
		// Only the on-screen preview rotates; frames given to the callback stay in sensor
		// orientation, which is why the tracker passes a direction to the detector and rotates the
		// face boxes.
		mCamera.setDisplayOrientation(90);//camera顺时针旋转90度，带动预览屏幕顺旋转90度
		mCamera.setPreviewCallback(new PreviewCallback() {//向相机发送每一帧预览的回调
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				// Each frame overwrites nv21 in place and the tracker reads whatever frame is
				// latest, so frames arriving between two tracker passes are skipped.
				System.arraycopy(data, 0, nv21, 0, data.length);
			}
		});

		try {
			mCamera.setPreviewDisplay(mPreviewSurface.getHolder());//相机进行预览的空间
			mCamera.startPreview();//开始预览
		} catch (IOException e) {
			e.printStackTrace();
		}
		//判断人脸检测对象是否创建成功

		if (mFaceDetector == null) {
			showTip("创建对象失败，请确认 libmsc.so 放置正确，\n " + "且有调用 createUtility 进行初始化");
		}
	}

	/**
	 * 关闭摄像头
	 */
	private void closeCamera() {
		if (mCamera != null) {
			// The callback is removed before stopping and releasing so that no frame reaches a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	// 检查摄像头权限是否打开
		private boolean checkCameraPermission() {
			int perm = checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid());
			if (perm == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				return false;
			}

		}

	/**
	 * 恢复界面时重置检测状态，并启动人脸跟踪线程
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume restarts the whole check: timer, step, voice state and the one-shot capture
		// flag.
		isLeave = true;
		starttime=System.currentTimeMillis();
		step = 1;
		voiceId = 0;
		photoTaken = false;
		if (mAcc != null) {
			mAcc.start();
		}
		mStopTrack = false;
		// The loop runs until mStopTrack is set by onPause, by nextStep, or by openCamera when
		// permission is missing, or until it breaks for a missing detector.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mStopTrack) {
					if (nv21 == null) {
						continue;
					}
					synchronized (nv21) {
						//将字节数组从第一个位置拷贝到第二个位置，从第0位开始，拷贝长度是nv21.length
						System.arraycopy(nv21, 0, buffer, 0, nv21.length);
					}
					// 获取手机朝向，返回值 0,1,2,3分别表示0,90,180和270度。
					int direction = Accelerometer.getDirection();

					boolean frontCamera = (CameraInfo.CAMERA_FACING_FRONT == mCameraId);
					if (frontCamera) {
						// For example a reported direction of 1 becomes 3 and 3 becomes 1, while 0
						// and 2 stay the same.
						direction = (4 - direction) % 4;// 前置摄像头，方向需要镜像转换。
					}
					//若人脸检测对象为空则提示创建对象失败
					if (mFaceDetector == null) {
						showTip("创建对象失败，请确认 libmsc.so 放置正确，\n " + "且有调用 createUtility 进行初始化");
						break;
					}
					//返回脸部信息的json格式字符串
					String result = mFaceDetector.trackNV21(buffer, PREVIEW_WIDTH, PREVIEW_HEIGHT, isAlign, direction);
					FaceRect[] faces = ParseResult.parseResult(result);

					// A result lacking an expected key throws here; the exception is logged and
					// step keeps its value for this frame.
					try {
						step = aLiveFace(result, step);
					} catch (JSONException e) {
						e.printStackTrace();
					}


					// lockCanvas returns null while the overlay surface is not ready, and that
					// frame is then not drawn.
					Canvas canvas = mFaceSurface.getHolder().lockCanvas();
					if (null != canvas) {
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//清除屏幕画面
						canvas.setMatrix(mScaleMatrix);
						if (null != faces && faces.length > 0) {
							// 因为在android中图像左右颠倒了，所以需要旋转90度后再取反，才能和实际人脸相符，才能正常画出人脸框。
							/*最关键的技术点*/
							if (null == faces || frontCamera != (CameraInfo.CAMERA_FACING_FRONT == mCameraId)) {
								Log.d(TAG, "faces:0");
							} else {
								for (FaceRect face : faces) {
									face.bound = FaceUtil.RotateDeg90(face.bound, PREVIEW_WIDTH, PREVIEW_HEIGHT);//将人脸顺时针旋转90度，去除左右颠倒的bug
									if (face.point != null) {
										for (int i = 0; i < face.point.length; i++) {
											face.point[i] = FaceUtil.RotateDeg90(face.point[i], PREVIEW_WIDTH,
													PREVIEW_HEIGHT);
										}
									}
									FaceUtil.drawFaceRect(canvas, face, PREVIEW_WIDTH, PREVIEW_HEIGHT, frontCamera, false);
								}
							}
						}
						mFaceSurface.getHolder().unlockCanvasAndPost(canvas);
					}
				}
			}
		}).start();//开启线程
	}

	// 暂停活体检测
	@Override
	protected void onPause() {
		super.onPause();
		if (mAcc != null) {
			mAcc.stop();
		}
		// Only signals the tracker thread to stop; the camera is released when the preview surface
		// is destroyed.
		mStopTrack = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The detector from onCreate is reused across resumes, so it is destroyed only here.
		if (mFaceDetector != null) {
			mFaceDetector.destroy();
		}
		if (voicePlayer != null) {
			voicePlayer.release();
		}
	}

	// 左下角显示错误信息
	private void showTip(final String str) {
		// One Toast is reused, so a new tip replaces the text of one still showing.
		mToast.setText(str);
		mToast.show();
	}

	// 活体检测
	private synchronized int aLiveFace(String result, int steps) throws JSONException {
		JSONArray json = new JSONObject(result).getJSONArray("face");
		// Called for every tracked frame; only the first face entry is examined, and an empty
		// array returns steps unchanged.
		int bottom = 0, left = 0, right = 0, top = 0;

		// 判断人脸远近
		if (steps < 4 && json.length() > 0) {
			JSONObject facejson = new JSONObject(json.get(0).toString());
			bottom = facejson.getJSONObject("position").getInt("bottom");
			left = facejson.getJSONObject("position").getInt("left");
			right = facejson.getJSONObject("position").getInt("right");
			top = facejson.getJSONObject("position").getInt("top");

			// While steps is below 4, a face box taller or wider than 302 pixels, or shorter or
			// narrower than 200, returns early with a distance prompt; 250 by 250 passes, while
			// 320 by 250 asks the user to move away.
			if (bottom - top > 302 || right - left > 302) {// 通过人脸大小判断是否远离手机
				dongzuo.post(new Runnable() {
					public void run() {
						dongzuo.setText("请远离手机");
					}
				});
				try {
					bofangVoice(R.raw.yuanli);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return steps;
			} else if (bottom - top < 200 || right - left < 200) {// 通过人脸大小判断是否靠近手机
				dongzuo.post(new Runnable() {
					public void run() {
						dongzuo.setText("请靠近手机");
					}
				});
				try {
					bofangVoice(R.raw.kaojin);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return steps;

			}
			// Within range the current step's prompt is shown; bofangVoice skips a repeat of the
			// last voice, so it is not restarted on every frame.
			if (steps == 1) {
				dongzuo.post(new Runnable() {
					public void run() {
						dongzuo.setText("请张嘴...");
					}
				});
				try {
					bofangVoice(R.raw.zhuangzui);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (steps == 2) {
				dongzuo.post(new Runnable() {
					public void run() {
						dongzuo.setText("请点头...");
					}
				});
				try {
					bofangVoice(R.raw.diantou);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (steps == 3) {
				dongzuo.post(new Runnable() {
					public void run() {
						dongzuo.setText("请抬头取照");
					}
				});
				try {
					bofangVoice(R.raw.zhushi);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (steps == 1 && json.length() > 0) {// 人物动作，张嘴

			JSONObject facejson = new JSONObject(json.get(0).toString());
			int mouth_upper_lip_x = facejson.getJSONObject("landmark").getJSONObject("mouth_upper_lip_top").getInt("x");
			int mouth_lower_lip_x = facejson.getJSONObject("landmark").getJSONObject("mouth_lower_lip_bottom")
					.getInt("x");

			// The mouth step passes when the lip landmarks differ by more than 50 horizontally,
			// e.g. x values 300 and 240.
			if (Math.abs(mouth_upper_lip_x - mouth_lower_lip_x) > 50) {
				dongzuo.post(new Runnable() {
					public void run() {
						dongzuo.setText("请点头...");
					}
				});
				try {
					bofangVoice(R.raw.diantou);
				} catch (IOException e) {
					e.printStackTrace();
				}
				steps++;
				return steps;
			}
		}

		if (steps == 2 && json.length() > 0) {// 人物动作，点头
			JSONObject facejson = new JSONObject(json.get(0).toString());

			int nose_top_x = facejson.getJSONObject("landmark").getJSONObject("nose_top").getInt("x");
			int nose_bottom_x = facejson.getJSONObject("landmark").getJSONObject("nose_bottom").getInt("x");

			// The nod step passes when the nose landmarks are within 18 of each other
			// horizontally, e.g. 300 and 290.
			if (Math.abs(nose_top_x - nose_bottom_x) < 18) {
				dongzuo.post(new Runnable() {
					public void run() {
						dongzuo.setText("请抬头取照");
					}
				});
				try {
					bofangVoice(R.raw.zhushi);
					// Setting -1 after the last prompt mutes bofangVoice until onResume resets
					// voiceId.
					voiceId = -1;
				} catch (IOException e) {
					e.printStackTrace();
				}
				steps++;
				return steps;
			}
		}
		if (steps == 3 && json.length() > 0 && photoTaken == false) {// 人物动作，抬头
			JSONObject facejson = new JSONObject(json.get(0).toString());

			int nose_top_x = facejson.getJSONObject("landmark").getJSONObject("nose_top").getInt("x");
			int nose_bottom_x = facejson.getJSONObject("landmark").getJSONObject("nose_bottom").getInt("x");

			// Passes when the nose landmarks differ by more than 20, e.g. 300 and 275; differences
			// of 18 to 20 satisfy neither this nor the nod check.
			if (Math.abs(nose_top_x - nose_bottom_x) > 20) {
				dongzuo.post(new Runnable() {
					public void run() {
						dongzuo.setText("照片采集成功");
					}
				});

				// This advances the field, and photoTaken blocks a second capture. The returned value is
				// still the incoming steps.
				step++;
				if (!photoTaken) {
					photoTaken = true;

					 if(isLeave){
				    	isLeave = false;
				    	// Past the limit, message 6 opens the timeout dialog; within it, the
				    	// latest shared frame nv21 goes to nextStep.
				    	boolean timedOut = timeOutCheck();
				    	if(timedOut){
				    		Message message = new Message();
							message.what = 6;
							message.obj = 6;
							handler.sendMessage(message);
				    	}else{
				    		 nextStep(nv21);
	 					}
				     }
 				}
			}
		}
		return steps;
	}

	// 播放语音
	private synchronized void bofangVoice(int id) throws IOException {
		// A request plays only when no voice has played since the reset or the id differs from the
		// last one; a repeat of the same id does nothing.
		if (voiceId == 0 || voiceId != id ) {
			if(voiceId == -1){
				return;
			}
			voiceId = id;
			// The previous player is released before a new one is created, so only one prompt
			// plays at a time.
			if (voicePlayer != null) {
				voicePlayer.release();
			}
			voicePlayer = MediaPlayer.create(this, id);
			if (voicePlayer != null) {
				voicePlayer.stop();
			}
			voicePlayer.prepare();
			voicePlayer.start();
		}
	}

	private synchronized void nextStep(byte[] array) {
		// Both branches turn the 640x480 NV21 frame into a bitmap, stop the tracker and start the
		// next activity with Base64 images; non-SDK mode also sends the card portrait and identity
		// fields.
		if(!isFaceSdk){
 		// 图片压缩
		Intent intent = new Intent(FaceLiveActivity.this, AllMessageActivity.class);

		Bitmap livehead = null;
		// The card portrait from the extras is decoded, resized if needed and re-encoded with
		// angle 0.
		Bitmap cardheads = BitmapManager.base64ToBitmap(cardhead);
		String cardheadBase64 = imageZoom(cardheads,0); // 人脸照
		livehead = BitmapManager.rawByteArray2RGBABitmap2(array, PREVIEW_WIDTH, PREVIEW_HEIGHT);
		mStopTrack = true;
		String liveheadBase64 = imageZoom(livehead,180); // 活体照

		intent.putExtra("cardhead", cardheadBase64);
		intent.putExtra("livehead", liveheadBase64);
		intent.putExtra("name", name);
		intent.putExtra("cardnum", cardnum);
		intent.putExtra("address", address);
		intent.putExtra("sex", sex);
		intent.putExtra("nation", nation);
		intent.putExtra("birth", birth);
		intent.putExtra("takeimg", takeimg);
		intent.putExtra("cardback", cardback);

		startActivity(intent);
  }else{
	  // SDK mode targets this action within this app's own package, passing the live photo and the
	  // interface credentials.
	  Intent intent = new Intent("com.quasadex.identity.activityFace.out");
	  intent.setPackage(getPackageName());
	  Bitmap livehead = null;
	  livehead = BitmapManager.rawByteArray2RGBABitmap2(array, PREVIEW_WIDTH, PREVIEW_HEIGHT);
	  mStopTrack = true;
	  String liveheadBase64 = imageZoom(livehead,180); // 活体照
	  intent.putExtra("livehead", liveheadBase64);
	  intent.putExtra("interface_appMacKey",interface_appMacKey);
	  intent.putExtra("interface_appID",interface_appID);
	  startActivity(intent);
  	}
	}

	// 图片压缩
	private String imageZoom(Bitmap bitMap,int jiaodu) {
		double maxSize = 300.00;

		// 将bitmap放至数组中，意在bitmap的大小（与实际读取的原文件要大）
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Encoding at quality 100 only measures the size; the returned string comes from
		// bitmapToBase64 on the possibly scaled bitmap.
		bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// The next line divides integers, so size is in whole KB rounded down. Above 300 KB each
		// side is divided by sqrt(size/300), shrinking the area by size/300; for 1200 KB the ratio
		// is 4 and width and height are halved.
		byte[] b = baos.toByteArray();

		// 将字节换成KB
		double mid = b.length / 1024;
		Log.i("daxiao", "imageZoom: "+mid);
		// 判断bitmap占用空间是否大于允许最大空间 如果大于则压缩 小于则不压缩
		if (mid > maxSize) {
			// 获取bitmap大小 是允许最大大小的多少倍
			double i = mid / maxSize;
			// 开始压缩 此处用到平方根 将宽带和高度压缩掉对应的平方根倍
			// （1.保持刻度和高度和原bitmap比率一致，压缩后也达到了最大大小占用空间的大小）
			bitMap = BitmapManager.zoomImage(bitMap, bitMap.getWidth() / Math.sqrt(i),
					bitMap.getHeight() / Math.sqrt(i));
		}
		// Front-camera images are returned unrotated; for the back camera they are rotated by
		// jiaodu, which nextStep sets to 180 for the live photo and 0 for the card portrait.
		if(mCameraId == CameraInfo.CAMERA_FACING_FRONT)
		{
			return BitmapManager.bitmapToBase64(bitMap);
		}else
		{
			bitMap = BitmapManager.rotateBitmap(bitMap, jiaodu);
			return BitmapManager.bitmapToBase64(bitMap);
		}

	}

	private void huatu() {
		Bitmap kuang = BitmapFactory.decodeResource(getResources(), this.getIdByName(this, "drawable", "kuang"));

		Canvas canvas = new Canvas(kuang);

	}

}
