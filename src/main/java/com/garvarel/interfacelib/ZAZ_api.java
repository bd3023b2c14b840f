/*
 * Combines an ID-card reader, a fingerprint sensor, power control and a user database behind one
 * set of methods. The constructor first copies asset files to storage, switches finger power on,
 * creates the card reader from mode, then picks the sensor type from fptype[0], probing USB
 * devices when that value is 0. Most public methods check their backing object for null and return
 * a fallback (false, 0, "", null or -1); otherwise they delegate unchanged. The sensor, reader and
 * database objects are chosen once in the constructor and not changed afterwards.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import android_serialport_api.sample.IDCard;

import com.galdalor.UserDao;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

public class ZAZ_api {

	/**
	 * Fingerprint type codes read from fptype[0]. Cases 3 to 7 also pass the code to the device
	 * constructor.
	 */
	private static final int TYPE_ID_10000 = 1;
	private static final int TYPE_MB_10000 = 2;
	private static final int TYPE_MB_1000_A = 3;
	private static final int TYPE_ID_SFZI = 4;
	private static final int TYPE_MB_1000_B = 5;
	private static final int TYPE_ID_SFZJ = 6;
	private static final int TYPE_ID_LAPG= 7;
	/**
	 * The only mode value that creates an IDCardReader; any other value leaves the card reader
	 * null.
	 */
	private static final int MODE_ONE = 1;
	private static final int MODE_TWO = 2;
	public int FPtype = 0;

	/**
	 * Null for an unknown type, which makes every fingerprint method return its fallback.
	 */
	private FingerprintSensor fingerDevice = null;
	private IDCardReader idCardReader = null;
	/**
	 * Assigned in the constructor, but the power methods call PowerControl's static setters rather
	 * than this instance.
	 */
	private PowerControl powerControl = null;
	/**
	 * Created only for types 1, 2, 4, 6 and 7; for types 3 and 5 it stays null, so the DB_ methods
	 * return 0 or false and Savephoto does nothing.
	 */
	private UserDao userDao = null;

	/**
	 * mode 为身份证模块类型, fptype 设置指纹模块的类型,
	 * 
	 * @public_mothed
	 */
	public ZAZ_api(Activity mContext, int[] fptype, int mode) {
		// Assets are copied before any hardware access; files that already exist are skipped, so a
		// later construction leaves earlier copies as they are.
		Init_data(mContext);
		powerControl = new PowerControl();
		// The finger node is switched on before the USB probe below; the write result is ignored.
		PowerControl.setFingerPower(1);
		/**
		 * 模块选择
		 */
		switch (mode) {
		case MODE_ONE: {
			idCardReader = new IDCardReader();
			break;
		}
		default:
			idCardReader = null;
			break;
		}
		// 指纹电源节点存在时自动识别指纹模块类型
		String fingerpowerPath = "/sys/zhwpower/zhw_power_finger";
		File powerFile = new File(fingerpowerPath);
		// Detection runs only when the caller passes 0 and the node exists; the detected code is
		// written back into fptype[0], so the caller's array reports the chosen type. If checkfp
		// returns its failure label, fptype[0] stays 0 and the switch below falls to default.
		if ((fptype[0] == 0) && (powerFile.exists())) {
			String fpstr = checkfp();
			Log.e("ZAZ_api", "in ZAZ_api ok");
			if (fpstr.equals("核验指纹"))
				fptype[0] = TYPE_ID_SFZI;
			else if (fpstr.equals("LD8220指纹"))
				fptype[0] = TYPE_MB_1000_A;
		}
		Log.e("fptype[0]", " 当前指纹类型选择：" + fptype[0]);
		// Example: fptype[0] = 5 builds FingerDeviceMb1000 with code 5 and no UserDao, while
		// fptype[0] = 2 gets a NullFingerDevice and a UserDao.
		switch (fptype[0]) {
		case TYPE_ID_10000: { // ID-10000
			Log.e("fptype", "指纹类型:ID-10000");
			fingerDevice = new FingerDeviceId10000(mContext);
			userDao = new UserDao(mContext);
			break;
		}
		case TYPE_MB_10000: { // MB-10000
			Log.e("fptype", "指纹类型:MB-10000");
			fingerDevice = new NullFingerDevice();
			userDao = new UserDao(mContext);
			break;
		}
		case TYPE_MB_1000_A: { // MB-1000
			Log.e("fptype", "指纹类型:MB-1000");
			fingerDevice = new FingerDeviceMb1000(mContext,TYPE_MB_1000_A);
			break;
		}
		case TYPE_MB_1000_B: { // MB-1000
			Log.e("fptype", "指纹类型:MB-1000");
			fingerDevice = new FingerDeviceMb1000(mContext,TYPE_MB_1000_B);
			break;
		}
		case TYPE_ID_SFZI: { // ID-SFZI
			Log.e("fptype", "指纹类型:ID-SFZI");
			fingerDevice = new FingerDeviceSfz(mContext,TYPE_ID_SFZI);
			userDao = new UserDao(mContext);
			break;
		}
		case TYPE_ID_SFZJ: { // ID-SFZJ
			Log.e("fptype", "指纹类型:ID-SFZJ");
			fingerDevice = new FingerDeviceSfz(mContext,TYPE_ID_SFZJ);
			userDao = new UserDao(mContext);
			break;
		}
		case TYPE_ID_LAPG: { // ID-LAPG
			Log.e("fptype", "指纹类型:ID-ID_LAPG");
			fingerDevice = new FingerDeviceSfz(mContext,TYPE_ID_LAPG);
			userDao = new UserDao(mContext);
			break;
		}
		default:
			fingerDevice = null;
			break;
		}
	}

	/**
	 * 获取文件存储的路径
	 */
	public String getSDPath() {
		// 判断sd卡是否存在
		Log.e("Environment.MEDIA_MOUNTED", " mounted");
		// The mount state is computed but does not change the result; the same fixed path is
		// returned either way.
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!sdCardExist) {
		}
		return "/mnt/sdcard/";
	}

	/**
	 * 初始化动态库，数据（图片） 从assets文件 拷贝到sdcard
	 * 
	 * @public_mothed
	 */
	public void Init_data(Activity sContext) {
		// Each target is sdPath plus a subfolder, e.g. "/mnt/sdcard/" + "/wltlib"; java.io.File
		// collapses the doubled separator.
		String sdPath = getSDPath();
		copyAssetFile(sdPath + "/wltlib", "base.dat", sContext);
		copyAssetFile(sdPath + "/wltlib", "license.lic", sContext);
		copyAssetFile(sdPath + "/ZAZDB", "info.txt", sContext);
		copyAssetFile(sdPath + "/ZAZDB", "infochar.txt", sContext);
		copyAssetFile(sdPath + "/ZAZDB", "infofp.txt", sContext);
		copyAssetFile(sdPath + "/ZAZDB", "LDDATA.db", sContext);
		copyAssetFile(sdPath + "/ZAZDB", "mengban258288.png", sContext);
		copyAssetFile(sdPath + "/ZAZDB", "mengban258360.png", sContext);
		copyAssetFile(sdPath + "/ZAZDB", "mengbandefalut.png", sContext);
		copyAssetFile(sdPath + "/ZAZDB", "mengbannull.png", sContext);
	}

	/**
	 * 判断指纹是8220还是核验
	 * 
	 * @public_mothed
	 */
	public String checkfp()// 查找指纹标示
	{
		// Each lsusb line is cut to at most the 29 characters after its first ':' and searched
		// with contains.
		String FIND_FP_USB_STRING = "0483:5720 BR Micro";
		String FIND_FP_USB_STRING1 = "0483:5720 STMicro";
		String usbInfo = "";
		boolean found = false;
		// Returned unchanged when neither pattern is seen before the time limit; the constructor
		// then maps it to no type.
		String result = "指纹异常";
		long startTime = System.currentTimeMillis(); // 获取开始时间
		long currentTimeMillis = System.currentTimeMillis();
		// Each pass runs lsusb again. Elapsed time is sampled before the 200 ms sleep, so a pass
		// can start after 1500 ms: sampled at 1450 ms, sleeping to about 1650 ms, then one more
		// run.
		do {
			try {
				Process lsusb = Runtime.getRuntime().exec("lsusb");
				inStream: {

					BufferedReader read = new BufferedReader(
							new InputStreamReader(lsusb.getInputStream()));
					while (true) {
						String line = read.readLine();
						if (line == null) {
							break;
						}
						usbInfo = line.trim();
						// When a line has no ':', indexOf gives -1, so the cut starts at index 0
						// and keeps the first 29 characters.
						usbInfo = usbInfo
								.substring(
										usbInfo.indexOf(":") + 1,
										Math.min(usbInfo.indexOf(":") + 30, usbInfo.length()));
						Log.e("查找USB设备", usbInfo);
						// The "BR Micro" pattern is tested first and yields "LD8220指纹", which the
						// constructor maps to TYPE_MB_1000_A; "STMicro" yields "核验指纹", mapped to
						// TYPE_ID_SFZI.
						if (usbInfo.contains(FIND_FP_USB_STRING)) {
							found = true;
							result = "LD8220指纹";
							// The label leaves only the read block. found is already true, so
							// the do-while ends without sleeping.
							break inStream;
						}
						if (usbInfo.contains(FIND_FP_USB_STRING1)) {
							found = true;
							result = "核验指纹";
							break inStream;
						}
					}
				}
			} catch (Exception e) {
				// 读取失败时忽略，稍后重试
			}
			// Reached after a full pass or after an exception from exec or reading; either way
			// found stays false unless a match set it, so the loop sleeps and retries.
			currentTimeMillis = System.currentTimeMillis();
			Log.e("TAG", "  " + (currentTimeMillis - startTime) + " ms");
			if (!found) {
				try {
					// 使当前线程休眠200ms
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		} while (((currentTimeMillis - startTime) <= 1500) && (!found));
		return result;
	}

	/**
	 * 模块版本号
	 * 
	 * @public_mothed
	 */
	public String ZAZ_Version() {
		// Returns "" when no sensor was chosen; for type 2 this gives "ID-10000".
		if (fingerDevice == null)
			return "";
		return fingerDevice.getModelName();
	}

	/**
	 * 库版本
	 * 
	 * @public_mothed
	 */
	public String LIB_Version() {
		return "Version 7.7(2015.05.13)";
	}

	/**
	 * 身份证上电
	 * 
	 * @public_mothed
	 */
	public int card_power_on() {
		// 1 means the write did not throw, which includes a missing node; 0 means an IOException.
		if (powerControl != null)
			return PowerControl.setCardPower(1);
		else
			return 0;
	}

	/**
	 * 身份证下电
	 * 
	 * @public_mothed
	 */
	public int card_power_off() {
		if (powerControl != null)
			return PowerControl.setCardPower(0);
		else
			return 0;
	}

	/**
	 * 指纹上电
	 * 
	 * @public_mothed
	 */
	public int finger_power_on() {
		if (powerControl == null)
			return 0;
		return PowerControl.setFingerPower(1);
	}

	/**
	 * 指纹下电
	 * 
	 * @public_mothed
	 */
	public int finger_power_off() {
		if (powerControl != null)
			return PowerControl.setFingerPower(0);
		else
			return 0;
	}

	/**
	 * 串口供电
	 * 
	 * @public_mothed
	 */
	public int usart_power_on() {
		if (powerControl == null)
			return 0;
		return PowerControl.setUsartPower(1);
	}

	/**
	 * 串口下电
	 * 
	 * @public_mothed
	 */
	public int usart_power_off() {
		if (powerControl != null)
			return PowerControl.setUsartPower(0);
		else
			return 0;
	}

	/**
	 * hubrest供电
	 * 
	 * @public_mothed
	 */
	public int hubrest_on() {
		// Unlike the other power methods, setHubRest returns 1 only when the node exists and was
		// written.
		if (powerControl == null)
			return 0;
		return PowerControl.setHubRest(1);
	}

	/**
	 * hubrest下电
	 * 
	 * @public_mothed
	 */
	public int hubrest_off() {
		if (powerControl != null)
			return PowerControl.setHubRest(0);
		else
			return 0;
	}

	/**
	 * 初始化二代证
	 * 
	 * @public_mothed
	 */
	public boolean InitIDCardDevice(Object mContext) {
		// The card node is powered before the reader initializes, and only when a reader exists;
		// mContext is not used.
		if (idCardReader == null)
			return false;
		PowerControl.setCardPower(1);
		return idCardReader.initDevice();
	}

	/**
	 * 关闭二代证
	 * 
	 * @public_mothed
	 */
	public boolean CloseIDCardDevice(Object mContext) {
		// Only switches card power off, and returns true whenever a reader exists, whatever the
		// write result.
		if (idCardReader != null) {
			PowerControl.setCardPower(0);
			return true;
		}
		return false;
	}

	/**
	 * 读身份证
	 * 
	 * @public_mothed
	 */
	public IDCard ReadCard() {
		if (idCardReader == null)
			return null;
		return idCardReader.ReadCard();
	}

	/**
	 * 获取基带信息
	 */
	public String getIDbaseyinan() {
		// Returns "" when there is no reader and null when there is one; the reader is not called.
		if (idCardReader == null)
			return "";
		return null;
	}

	/**
	 * 获得照片，位图格式
	 */
	public Bitmap getPhotoBmp() {
		if (idCardReader == null)
			return null;
		return idCardReader.getPhotoBmp();
	}

	/**
	 * 寻卡
	 * 
	 * @public_mothed
	 */
	public boolean FindIDCard() {
		if (idCardReader == null)
			return false;
		return idCardReader.FindIDCard();
	}

	/**
	 * 选卡
	 * 
	 * @public_mothed
	 */
	public boolean SelectCard() {
		if (idCardReader == null)
			return false;
		return idCardReader.SelectCard();
	}

	/**
	 * 读卡
	 * 
	 * @public_mothed
	 */
	public IDCard readCard() {
		if (idCardReader == null)
			return null;
		return idCardReader.readCard();
	}

	/**
	 * 获取基带信息
	 * 
	 * @public_mothed
	 */
	public int getIDbaseshenzhen(byte[] cardno) {
		// -1 marks a missing reader, apart from whatever int the reader itself returns.
		if (idCardReader == null)
			return -1;
		return idCardReader.getIDbaseshenzhen(cardno);
	}

	/**
	 * 设置低功耗
	 */
	public boolean lowreadmode() {
		if (idCardReader == null)
			return false;
		return idCardReader.lowreadmode();
	}

	/**
	 * 获取模块版本号
	 * 
	 * @public_mothed
	 */
	public String Softmodulenumber() {
		if (idCardReader == null)
			return "";
		return idCardReader.Softmodulenumber();
	}

	/*
	 * 读SFZ卡物理号
	 */
	public String Read_SFZ_PHYIDNumber() {
		if (idCardReader == null)
			return null;
		return idCardReader.Read_SFZ_PHYIDNumber();
	}

	/**
	 * 读逻辑地址区的物理卡号
	 * 
	 * @public_mothed
	 */
	public String Read_ICSFZ_PHYIDNumber() {
		if (idCardReader == null)
			return null;
		return idCardReader.Read_ICSFZ_PHYIDNumber();
	}

	/**
	 * 指纹模块上电，初始化。
	 * 
	 * @public_mothed
	 */
	public boolean Init_Fp() {
		// Finger power is switched on before the null check, so it happens even when no sensor was
		// chosen.
		PowerControl.setFingerPower(1);
		Log.e("Init_Fp", "Init_Fp start");
		if (fingerDevice == null) {
			Log.e("Init_Fp", "Init_Fp  异常");
			return false;
		} else
			Log.e("Init_Fp", "Init_Fp ok");

		return fingerDevice.Init_Fp();
	}

	/**
	 * 指纹卸载。
	 * 
	 * @public_mothed
	 */
	public boolean UnInit_Fp() {
		// Returns true whenever powerControl exists, whatever the sensor's UnInit_Fp returns;
		// power is cut after the sensor is uninitialized.
		if (powerControl == null)
			return false;
		else {
			if (fingerDevice != null)
				fingerDevice.UnInit_Fp();
			PowerControl.setFingerPower(0);
			return true;
		}
	}

	/**
	 * 获得指纹是否按下
	 * 
	 * @public_mothed
	 */
	public boolean IsFingerPress() {
		if (fingerDevice == null)
			return false;
		return fingerDevice.IsFingerPress();
	}

	/**
	 * 获取指纹图像
	 * 
	 * @public_mothed
	 */
	public int UpFpimage(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight) {
		if (fingerDevice == null)
			return 0;
		return fingerDevice.UpFpimage(m_binImage, w_nWidth, w_nHeight);
	}

	/**
	 * 获取指纹质量
	 * 
	 * @public_mothed
	 */
	public int ImageQuality(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight) {
		if (fingerDevice == null)
			return 0;
		return fingerDevice.ImageQuality(m_binImage, w_nWidth, w_nHeight);
	}

	/**
	 * 显示图像
	 * 
	 * @public_mothed
	 */
	public void showimg(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight,
			Bitmap[] image) {
		if (fingerDevice != null)
			fingerDevice.showimg(m_binImage, w_nWidth, w_nHeight, image);
	}

	/**
	 * 转模板
	 * 
	 * @public_mothed
	 */
	public int CreateTemplate(byte[] m_binImage, int w_nWidth, int w_nHeight,
			byte[] p_pTemplate) {
		if (fingerDevice == null)
			return 0;
		return fingerDevice.CreateTemplate(m_binImage, w_nWidth, w_nHeight,
				p_pTemplate);
	}

	/**
	 * 指纹比对
	 * 
	 * @public_mothed
	 */
	public int Match(byte[] w_pTemplateA, byte[] w_pTemplateB, int[] score) {
		if (fingerDevice == null)
			return 0;
		return fingerDevice.Match(w_pTemplateA, w_pTemplateB, score);
	}

	/**
	 * 图像比对
	 * 
	 * @public_mothed
	 */
	public int ImgMatch(byte[] m_binImage, byte[] p_pTemplate, int[] score) {
		if (fingerDevice == null)
			return 0;
		return fingerDevice.ImgMatch(m_binImage, p_pTemplate, score);
	}

	/**
	 * 搜索指纹
	 * 
	 * @public_mothed
	 */
	public int Search(byte[] MatchTemplate, Object dbName, Object p_Para,
			int[] p_pValidInfo, int[] p_pnMatchedID) {
		// dbName and p_Para are not forwarded; only the template and the two output arrays reach
		// the sensor.
		if (fingerDevice == null)
			return 0;
		return fingerDevice.search(MatchTemplate, p_pValidInfo, p_pnMatchedID);
	}

	/**
	 * 获取基于数据库指纹信息
	 * 
	 * @public_mothed
	 */
	public int GetFBdata(byte[] gMBIndex, int[] fpcount, int[] erollcount,
			int[] empty) {
		if (fingerDevice == null)
			return 0;
		return fingerDevice.GetFBdata(gMBIndex, fpcount, erollcount, empty);
	}

	/**
	 * 存储模板或者添加模板到模板库中
	 * 
	 * @public_mothed
	 */
	public int SaveFP(byte[] TemplateA, byte[] TemplateB, int[] unused,
			int[] p_nMatchCount, int[] p_pValidInfo) {
		if (fingerDevice == null)
			return 0;
		// The third array is not passed on; storeTemplate gets the two templates and the last two
		// arrays.
		return fingerDevice.storeTemplate(TemplateA, TemplateB, p_nMatchCount,
				p_pValidInfo);
	}

	/**
	 * 删除模板库中的指定模板
	 * 
	 * @public_mothed
	 */
	public int DelFp(int Fpid) {
		if (fingerDevice == null)
			return 0;
		return fingerDevice.DelFp(Fpid);
	}

	/**
	 * 清空模板库
	 * 
	 * @public_mothed
	 */
	public int EmptyFp() {
		if (fingerDevice == null)
			return 0;
		return fingerDevice.EmptyFp();
	}

	/**
	 * 获得模块参数
	 * 
	 * @public_mothed
	 */
	public String ReadParameters() {
		if (fingerDevice == null)
			return "";
		// Returns "" without a sensor, while NullFingerDevice returns null.
		return fingerDevice.ReadParameters();
	}

	/**
	 * 添加用户到数据库中
	 * 
	 * @public_mothed
	 */
	public int DB_Add_user(String fpdata, String finger, String userlifeend,
			String userlifebegin, String grantdept, String idcardno, String address,
			String birthday, String nation, String sex, String name) {
		if (userDao == null)
			return 0;
		return userDao.DB_Add_user(fpdata, finger, userlifeend, userlifebegin,
				grantdept, idcardno, address, birthday, nation, sex,
				name);
	}

	/**
	 * 查找数据库中的用户
	 * 
	 * @public_mothed
	 */
	public boolean DB_Find_User(String name) {
		if (userDao == null)
			return false;
		return userDao.DB_Find_User(name);
	}

	/**
	 * 删除数据库中的指纹模板
	 * 
	 * @public_mothed
	 */
	public boolean DB_Dll_User(String name) {
		if (userDao == null)
			return false;
		return userDao.DB_Dll_User(name);
	}

	/**
	 * 删除数据库所有指模板
	 * 
	 * @public_mothed
	 */
	public boolean DB_DLLALL_User() {
		if (userDao == null)
			return false;
		return userDao.DB_DLLALL_User();
	}

	/**
	 * 获取数据库用户信息
	 * 
	 * @public_mothed
	 */
	public void DB_Get_User(IDCard idCard) {
		if (userDao == null)
			return;
		userDao.DB_Get_User(idCard);
	}

	/**
	 * 保存图片
	 */
	public void Savephoto(String c_user_num, Intent data, Bitmap[] bmap) {
		// A UserDao is required even though only a file is written; without one, bmap is left
		// untouched.
		if (userDao == null)
			return;
		File c_file = null;
		FileOutputStream outStream = null;
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			// The bitmap from the intent's "data" extra is stored in bmap[0] for the caller before
			// it is saved.
			bmap[0] = (Bitmap) data.getExtras().get("data");
			c_file = new File("/sdcard/ZAZDB/img/");
			c_file.mkdirs();
			Date date = new Date();
			// The file is named by the user number with no extension and written as JPEG at
			// quality 100.
			String file_name = "/sdcard/ZAZDB/img/" + c_user_num;
			try {
				outStream = new FileOutputStream(file_name);
				bmap[0].compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			} catch (FileNotFoundException e) {
			} finally {
				// A FileNotFoundException leaves outStream null, so nothing is written and no
				// error reaches the caller.
				try {
					if (outStream != null) {
						outStream.flush();
						outStream.close();
					}
				} catch (IOException e) {
				}
			}
		} else {
			Log.v("TestFile",
					"SD card is not avaiable/writeable right now.");
		}
	}

	/**
	 * 拷贝文件到sdcard
	 */
	private static void copyAssetFile(String fPath, String fileName, Activity sContext) {

		File filePath = new File(fPath);
		if (!filePath.exists()) {
			boolean mkdirs = filePath.mkdirs();
			// A failed mkdirs is only logged; the copy below then fails on opening the output and
			// that IOException is ignored.
			if (!mkdirs) {
				Log.e("--CopyAssets--", "cannot create directory.");
			}
		}
		try {
			File file = new File(filePath, fileName);
			// Existing files are never overwritten, so a changed asset does not replace an earlier
			// copy.
			if (!file.exists()) {
				Log.d("zhw", "zhw file creat :  " + fileName);
				InputStream in = sContext.getAssets().open(fileName);
				OutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream; each chunk of up to 1024 bytes is written with
				// its actual length.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			}
		} catch (IOException e) {
		}

	}

}
