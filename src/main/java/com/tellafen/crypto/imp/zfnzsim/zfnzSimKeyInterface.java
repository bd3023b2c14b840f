/*
 * Wraps a Bluetooth key device behind static methods that share one SmartCTCAPI instance, a
 * Bluetooth adapter and one broadcast receiver. initialize binds the command layer, turns
 * Bluetooth on and registers the receiver. listDevices then runs a blocking discovery that the
 * receiver fills with device names matching a fixed pattern. Handles move down a chain:
 * connectDevice gives a device handle, openApplication an application handle, and openContainer a
 * container handle, and callers pass each one back into later calls. Most methods return the
 * device call's long status, where 0 means success, and log it; login, logout, ChangePin,
 * genRandom, GenRSAKeyPair and Sign throw instead.
 */
package com.tellafen.crypto.imp.zfnzsim;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SignException;
import com.zf.algsoftimp.AlgSoftImp;
import com.zf.nzcmdapi.SimKeyCmd30;
import com.zf.nzsmart.SmartCTCAPI;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org2.bouncycastle.crypto.digests.SHA1Digest;
import org2.bouncycastle.util.encoders.Base64;

/**
 * Every member is static, so the class is used without an instance and keeps one set of Bluetooth
 * and device state per process.
 */
public class zfnzSimKeyInterface {
	public final static String LOG_TAG = "ZfSimKey";
	// 扫描等待的最大秒数
	private static final long SCAN_PERIOD = 10L;
	/**
	 * Set by initialize and reused by the register and unregister helpers, so both act on the same
	 * Context.
	 */
	static Context context = null;

	/**
	 * One instance serves every device call; the handles it hands out only mean something to this
	 * same instance.
	 */
	private static SmartCTCAPI smartapi = new SmartCTCAPI();
	/**
	 * Created anew on each initialize call and bound to the Activity's Application there.
	 */
	private static SimKeyCmd30 cmdapi = null;
	// 搜索到的设备列表
	private static List<String> deviceList = new ArrayList<String>();
	// 当前连接的设备地址
	private static String connectedDevAddr = null;
	// 返回值
	private static int ret = 0;

	/**
	 * Obtained in initialize; scanLeDevice dereferences it without a null check, so listDevices
	 * needs a prior successful initialize.
	 */
	private static BluetoothAdapter mBluetoothAdapter;

	/*
	 * 初始化函数
	 * 
	 * @param context
	 *            界面方法(activity).
	 * @return true--初始化成功 false--初始化失败.
	 */
	public static boolean initialize(Context context) {
		// The context is cast to Activity, so any other Context type throws ClassCastException.
		// The command layer is bound before the feature checks, so it is set up even when this
		// method later returns false.
		cmdapi = new SimKeyCmd30();
		cmdapi.initContext(((Activity) context).getApplication());
		
		zfnzSimKeyInterface.context = context;
		// 设备需支持BLE,并通过 BluetoothManager.getAdapter() 获取 BluetoothAdapter,
		// 获取成功后直接打开蓝牙

		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Returning here happens before the adapter is fetched and before the receiver is
			// registered, which is why unregistering must tolerate a receiver that was never
			// registered.
			return false;
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		// enable() only asks the system to turn the radio on and returns at once, so the adapter
		// may still be starting when a scan begins.
		mBluetoothAdapter.enable();
		// Registration is the last step, so the receiver exists only when this method returns
		// true.
		registerBluetoothBroadcastReceiver();
		return true;
	}

	/*
	 * 反初始化函数.
	 */
	public static void uninitialize() {
		Log.d(LOG_TAG, "onDestory...");

		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
			// Setting the flag lets a scan loop that is waiting in scanLeDevice stop at its next
			// one-second check.
			scanBluetoothFinished = true;
		}

		unregisterBluetoothBroadcastReceiver();
	}

	/* 查找并列出通讯获得的KEY */
	public static List<String> listDevices() {
		// Clearing first means the returned list holds only names found during this scan.
		deviceList.clear();
		// Blocks the calling thread for up to SCAN_PERIOD seconds while mReceiver adds matching
		// names to deviceList.
		scanLeDevice(true);
		return deviceList;
	}

	/**
	 * Adds a discovered device's name to deviceList once, and only if the name fits the pattern
	 * below; the rssi argument is accepted but not stored.
	 */
	private static void addDevice(BluetoothDevice device, int rssi) {
		boolean deviceFound = false;

		try {
			// Duplicates are detected by name, not by address, so two devices that report the same
			// name appear only once.
			for (String listDev : deviceList) {
				if (listDev.equals(device.getName())) {
					deviceFound = true;
					break;
				}
			}

			// 只加入尚未在列表中的蓝牙设备
			if (!deviceFound) {
				String devName = device.getName();
				String temp = devName;
				// Devices that report no name are dropped without being logged.
				if (temp == null)
					return;

				temp = temp.toLowerCase();
				Log.d(LOG_TAG, String.format("找到设备:%s", devName));

				// 名称正则匹配
				if (temp.matches("^[1][0-9]{10}[fF]$")) {
					Log.d(LOG_TAG, String.format("添加设备:%s", devName));
					deviceList.add(devName);
				}
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, so one bad device record does not stop the
			// receiver from handling later broadcasts.
			e.printStackTrace();
		}
	}

	/**
	 * The scan loop polls this flag. scanLeDevice sets it false at the start of a scan and true at
	 * the end, mReceiver sets it true on discovery-finished, and uninitialize sets it true.
	 */
	private static boolean scanBluetoothFinished = false;
	
	/**
	 * With enable true, starts adapter discovery with startDiscovery and waits on the calling
	 * thread. The wait ends when discovery finishes or when SCAN_PERIOD one-second sleeps have
	 * passed. The discovery is cancelled before returning.
	 */
	private static void scanLeDevice(final boolean enable) {
		if (enable) {
			Log.d(LOG_TAG, "start Le scanning ...");

			// An ongoing discovery is cancelled so that a new one can be started; the flag is
			// reset just after, so this cancellation does not end the new wait.
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
				scanBluetoothFinished = true;
			}

			scanBluetoothFinished = false;
			mBluetoothAdapter.startDiscovery();

			long cycletimes = SCAN_PERIOD;
			// Each pass sleeps one second and decrements the counter, so SCAN_PERIOD = 10 gives at
			// most ten passes unless the flag flips first.
			while (!scanBluetoothFinished && cycletimes != 0) {
				try {
					Thread.sleep(1000);
					cycletimes--;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d(LOG_TAG, "stop Le scanning after 10 seconds ...");
			// Cancelled on both exits, whether the scan finished early or timed out, so the
			// adapter is not left discovering after the method returns.
			mBluetoothAdapter.cancelDiscovery();
			scanBluetoothFinished = true;
		} else {
			Log.d(LOG_TAG, "stop Le scanning ...");
			mBluetoothAdapter.cancelDiscovery();
		}
	}

	/*
	 * 连接密钥程序
	 * 
	 * @param 蓝牙地址.
	 * 
	 * @param 要连接到密钥的句柄
	 * 
	 * @return 错误码
	 */
	public static long connectDevice(String address, long[] hHandle) {
		byte[] adr = address.getBytes();
		// The address goes to the device layer as bytes in the platform default charset. hHandle
		// is an out-array, and element 0 is read back right after, so it needs at least one slot.
		long rv = smartapi.SKF_ConnectDev(adr, hHandle);
		Log.d("smart--SKF_ConnectDev", "ret=" + Long.toHexString(rv));
		Log.d(LOG_TAG, String.format("连接设备:%d", hHandle[0]));
		// The raw status is returned without mapping; callers must check for 0 before using
		// hHandle[0].
		return rv;
	}

	public static long openApplication(long hDev, String appName,
			long[] hApplication) {
		// The application handle comes back through hApplication. That handle is then used by
		// listContainers, login, the file calls and the container calls.
		long rv = smartapi.SKF_OpenApplication(hDev, appName.getBytes(),
				hApplication);
		Log.d("smart--SKF_OpenApplication", Long.toHexString(rv));
		return rv;
	}

	public static long closeApplication(long hApplication) {

		// Makes the same device call as closApplication and differs only in the log tag.
		long rv = smartapi.SKF_CloseApplication(hApplication);
		Log.d("smart--closeApplication", Long.toHexString(rv));
		return rv;
	}

	/**
	 * Handles the two actions registered in registerBluetoothBroadcastReceiver. Found devices go
	 * to addDevice, and discovery-finished sets the flag that ends scanLeDevice's wait.
	 */
	private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Bluetooth发现设备
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// 从Intent中获取设备指示
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// 获取名称和信号强度
				device.getName();
				short rssi = intent.getExtras().getShort(
						BluetoothDevice.EXTRA_RSSI);

				// 将发现的设备添加到列表
				addDevice(device, rssi);
				// Bluetooth完成扫描
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// This is the early exit for the scan loop; without it, listDevices always waits
				// the full SCAN_PERIOD.
				scanBluetoothFinished = true;
			}
		}
	};

	private static void registerBluetoothBroadcastReceiver()
	{
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered twice, once per filter; a single unregisterReceiver call
		// later removes both registrations.
		context.registerReceiver(mReceiver, filter);

		IntentFilter filter1 = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(mReceiver, filter1);
	}
	
	private static void unregisterBluetoothBroadcastReceiver()
	{
		try {
			// When initialize returned false before registering, this throws
			// IllegalArgumentException, which is ignored here.
			context.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			// not registered: initialize returned false before registering it
		}
	}
	
	/**
	 * Fills the caller's DeviceInfo and devAuthAlgId[0] from one device query; on a nonzero status
	 * both are left untouched and the status is returned.
	 */
	public static long getDeviceInfo(long hDev,
			Device.DeviceInfo dvinfo, long[] devAuthAlgId) {
		SmartCTCAPI.DEVICEINFO devInfo = new SmartCTCAPI.DEVICEINFO();
		long rv = smartapi.SKF_GetDevInfo(hDev, devInfo);
		Log.d("smart--SKF_GetDevInfo", Long.toHexString(rv));
		if (rv == 0) {
			// trim() removes leading and trailing characters up to U+0020, which includes NUL
			// padding. The label below is not trimmed, so it keeps any padding.
			dvinfo.setSerialNumber(new String(devInfo.SerialNumber).trim());
			// Versions are rendered as "major.minor"; for example, major 1 and minor 2 give "1.2".
			dvinfo.setFirmwareVersion(devInfo.FirmwareVersion.major + "."
					+ devInfo.FirmwareVersion.minor);
			dvinfo.setHardwareVersion(devInfo.HWVersion.major + "."
					+ devInfo.HWVersion.minor);
			dvinfo.setLabel(new String(devInfo.Label));

			devAuthAlgId[0] = devInfo.DevAuthAlgId;
		}
		return rv;
	}

	public static long disConnect(long hDev) {
		Log.d(LOG_TAG, String.format("断开连接开始,handle=%d", hDev));
		long rtn = smartapi.SKF_DisConnectDev(hDev);
		Log.d(LOG_TAG, String.format("断开连接完成,ret=%d, handle=%d", rtn, hDev));

		return rtn;
	}

	public static long closApplication(long hApp) {
		long rtn = smartapi.SKF_CloseApplication(hApp);
		Log.d("smart--SKF_CloseApplication", Long.toHexString(rtn));
		return rtn;
	}

	/**
	 * Uses two calls. The first passes a null buffer so the device reports the needed length in
	 * pulSize[0]; the second fills a buffer of that size. The result is parsed as NUL-separated
	 * names ending with a double NUL. For example, bytes "A\0BC\0\0" yield {"A", "BC"}.
	 */
	public static String[] listContainers(long hApplication) {
		List<String> list = new ArrayList<String>();

		long[] pulSize = new long[2];
		pulSize[0] = 256;
		long rv = smartapi.SKF_EnumContainer(hApplication, null, pulSize);
		Log.d("smart--SKF_EnumContainer", Long.toHexString(rv));
		// A failed sizing call yields an empty array, so the caller cannot tell failure apart from
		// an application with no containers.
		if (rv != 0) {
			return new String[0];
		} else {
			Log.d("smart--SKF_EnumContainer len is ", Long.toHexString(pulSize[0]));
			String[] ss;
			// Each name is copied into this 64-byte buffer, so any single name longer than 64
			// bytes makes System.arraycopy throw IndexOutOfBoundsException.
			byte[] szConName = new byte[64];
			if (pulSize[0] != 0) {
				byte[] szConNameList = new byte[(int) pulSize[0]];
				rv = smartapi.SKF_EnumContainer(hApplication, szConNameList, pulSize);
				Log.d("smart--SKF_EnumContainer", Long.toHexString(rv));
				if (rv == 0) {
					// A list that starts with two NULs is treated as empty and skips parsing.
					if (szConNameList[0] != 0 || szConNameList[1] != 0) {
						long nConNameListLen = pulSize[0];
						int nNameCount = 0;
						// The first pass only counts names up to the double-NUL terminator; it
						// reads m + 1, so the terminator must lie inside the reported length.
						for (int m = 0; m < (int) pulSize[0]; m++) {
							if (szConNameList[m] == 0) {
								nNameCount++;
								if (szConNameList[m + 1] == 0) {
									break;
								}
							}
						}

						if (nNameCount == 0) {
							return new String[0];
						}

						int index = 0;
						int n = 0;
						// n marks the start of the current name. Each NUL closes a name of length
						// m - n, and zero-length names are skipped; for example, "A\0BC\0\0" gives
						// lengths 1 and 2.
						for (int m = 0; m < (int) nConNameListLen; m++) {
							if (szConNameList[m] == 0) {
								int len = m - n;
								System.arraycopy(szConNameList, n, szConName,
										0, len);
								n = m + 1;
								if (len != 0) {
									String containerName = new String(
											szConName, 0, len);
									list.add(containerName);
									index++;
								}

								if (szConNameList[m + 1] == 0) {
									break;
								}
							}
						}
					} else
						rv = 0;
				}
			}
			ss = list.toArray(new String[list.size()]);
			return ss;
		}

	}

	public static long openContainer(long hApplication, String containerName,
			long[] hContainer) {
		long rv = smartapi.SKF_OpenContainer(hApplication,
				containerName.getBytes(), hContainer);
		Log.d("smart--SKF_OpenContainer", Long.toHexString(rv));
		return rv;
	}

	public static long closeContainer(long hContainer) {
		long rv = smartapi.SKF_CloseContainer(hContainer);

		Log.d("smart--SKF_CloseContainer", Long.toHexString(rv));
		return rv;
	}

	/**
	 * Maps the device's container type code 1 to "RSA" and 2 to "SM2". Any other code turns a
	 * success into -1 and leaves containerType[0] unset.
	 */
	public static long getContainerInfo(long hContainer, String[] containerType) {
		long rv = 0;
		long[] conType = new long[2];
		rv = smartapi.SKF_GetContainerType(hContainer, conType);
		Log.d("smart--SKF_GetContainerType", Long.toHexString(rv));
		if (rv == 0) {
			if (conType[0] == 1) {
				containerType[0] = "RSA";
			} else if (conType[0] == 2) {
				containerType[0] = "SM2";
			} else {
				rv = -1;
			}
		}
		return rv;
	}

	/**
	 * signFlag 1 selects the signing certificate and any other value selects the other one. Like
	 * listContainers, it sizes the certificate with a null buffer first, then reads it, and
	 * returns null on any nonzero status.
	 */
	public static byte[] getCert(long hContainer, int signFlag, int certLen) {
		boolean bSignFlag;
		byte[] temp;
		if (signFlag == 1) {
			bSignFlag = true;
		} else {
			bSignFlag = false;
		}

		// The certificate is read into this fixed 4096-byte buffer, using the length reported by
		// the first call as input.
		byte[] pbCert = new byte[4096];
		long[] pulCertLen = new long[2];
		long rv = smartapi.SKF_ExportCertificate(hContainer, bSignFlag, null,
				pulCertLen);
		Log.d("smart--SKF_ExportCertificate", Long.toHexString(rv));
		if (rv != 0) {
			return null;
		} else {
			Log.d("smart--SKF_ExportCertificate len is ", Long.toHexString(pulCertLen[0]));

			long rv1 = smartapi.SKF_ExportCertificate(hContainer, bSignFlag,
					pbCert, pulCertLen);
			Log.d("smart--SKF_ExportCertificate", Long.toHexString(rv1));
			if (rv1 != 0) {
				return null;
			}
			// Only the reported number of bytes is returned, so the 4096-byte buffer's unused tail
			// is dropped.
			temp = new byte[(int) pulCertLen[0]];
			System.arraycopy(pbCert, 0, temp, 0, (int) pulCertLen[0]);
		}
		return temp;

	}

	/*
	 * 用户登录
	 * 
	 * @param hApplication--应用句柄
	 * 
	 * @param pin--用户pin码.
	 */
	public static long login(long hApplication, String pin) throws LoginException,
			DeviceException {
		long[] pulRetryCount = new long[1];
		// PIN type 1 is verified here, while initPassword verifies type 0 with the derived PIN.
		long rv = smartapi.SKF_VerifyPIN(hApplication, 1, pin.getBytes(),
				pulRetryCount);
		Log.d("smart--SKF_VerifyPIN", Long.toHexString(rv));
		Log.d("smart--SKF_VerifyPIN pulRetryCount",
				Long.toHexString(pulRetryCount[0]));
		// Maps status codes to exceptions. 0x0A000025 gives a "locked" LoginException and
		// 0x0A000023 a "removed" one. 0x0A000024 gives PasswordWithRetryTimesException carrying
		// the remaining count. Any other nonzero code gives a plain LoginException.
		if (rv != 0) {
			if(rv == 0x0A000025L){
				LoginException ex = new LoginException();
				ex.setDetailMessage("设备已锁定！");
				throw ex;
			}else
			if(rv == 0x0A000023L){
				LoginException ex = new LoginException();
				ex.setDetailMessage("设备已移除！");
				throw ex;
			}else
			if(rv == 0x0A000024L){
				PasswordWithRetryTimesException ex = new PasswordWithRetryTimesException(
						(int) pulRetryCount[0]);
				throw ex;
			}else{
			throw new LoginException();
	}
		
	}
		// Reached only when the status is 0, so a normal return always yields 0.
		return rv;
	}

	/*
	 * 用户登出, 清除应用的安全状态
	 * 
	 * @param hApplication--应用句柄.
	 * 
	 * @return 错误代码, 失败时抛出DeviceException.
	 */
	public static long logout(long hApplication) throws DeviceException {
		// Any nonzero status becomes a DeviceException without its code, so a normal return yields
		// 0.
		long rv = smartapi.SKF_ClearSecureState(hApplication);
		if (rv != 0) {
			 throw new DeviceException();
		}
		return rv;
	}

	/*
	 * 修改用户密码
	 * 
	 * @param hApplication--应用句柄.
	 * 
	 * @param oldPin--老密码
	 * 
	 * @param newPin--新密码
	 */
	public static long ChangePin(long hApplication, String oldPin, String newPin)
			throws SetPasswordException, DeviceException {
		// Changes PIN type 1, the same type login verifies, and turns any failure into
		// SetPasswordException.
		long[] pulRetryCount = new long[1];
		long rv = smartapi.SKF_ChangePIN(hApplication, 1, oldPin.getBytes(),
				newPin.getBytes(), pulRetryCount);
		if (rv != 0) {
			SetPasswordException ex = new SetPasswordException();
			// A remaining retry count of 0 gives the "locked" message. Otherwise the message is
			// borrowed from a PasswordWithRetryTimesException built with the count, and
			// SetPasswordException is still the type thrown.
			if (pulRetryCount[0] == 0) {
				ex.setDetailMessage("设备已锁定！");
				throw ex;
			} else {
				PasswordWithRetryTimesException p = new PasswordWithRetryTimesException(
						(int) pulRetryCount[0]);
				ex.setDetailMessage(p.getDetailMessage());
				throw ex;

			}
		}
		return rv;
	}

	/*
	 * 产生指定长度的随机数
	 * 
	 * @param length--欲产生随机数的长度.
	 * 
	 * @return byte[]--产生的随机数.
	 */
	public static byte[] genRandom(long hDev, int length) throws DeviceException {
		byte[] ucRandom;
		// length bytes are requested from the device into a new array; a negative length throws
		// NegativeArraySizeException before the call.
		ucRandom = new byte[length];
		if (smartapi.SKF_GenRandom(hDev, ucRandom, length) != 0) {
			throw new DeviceException();
		}

		return ucRandom;
	}

	public static long DeleteFile(long hApplication, String fileName) {
		long rv = smartapi.SKF_DeleteFile(hApplication, fileName.getBytes());
		Log.d("smart--SKF_DeleteFile", Long.toHexString(rv));
		return rv;
	}

	/**
	 * Creates a file sized exactly to data and then writes all of data at offset 0. needLogin
	 * switches both the read and write rights from 0xFF to 0x10.
	 */
	public static long WriteFile(long hApplication, String fileName,
			byte[] data, boolean needLogin) throws DeviceException {
		long rv;
		long ulFileSize = data.length;
		long ulReadRights = 0xFF;
		long ulWriteRights = 0xFF;
		if (needLogin) {
			ulReadRights = 0x10;
			ulWriteRights = 0x10;
		}
		// 创建文件，若文件已存在则删除后重新创建
		rv = smartapi.SKF_CreateFile(hApplication, fileName.getBytes(),
				ulFileSize, ulReadRights, ulWriteRights);
		// Only status 0x0A00002F triggers delete-and-recreate; any other creation failure is
		// returned without writing.
		if(rv != 0)
		{
		if (rv == 0x0A00002FL) {
			rv = smartapi.SKF_DeleteFile(hApplication, fileName.getBytes());

			Log.d("smart--SKF_DeleteFile", Long.toHexString(rv));
			// If deleting the existing file fails, that status is returned and nothing is written.
			if(rv != 0) 
				return rv;
				
			// The recreate status is only logged; the write call that follows supplies the
			// returned status.
			long rv2 = smartapi.SKF_CreateFile(hApplication, fileName.getBytes(),
					ulFileSize, ulReadRights, ulWriteRights);
			Log.d("smart--SKF_CreateFile", Long.toHexString(rv2));
		} else {
			return rv;
		}
	}
		long rv2 = smartapi.SKF_WriteFile(hApplication,
				fileName.getBytes(), 0, data, data.length);
		Log.d("smart--SKF_WriteFile", Long.toHexString(rv2));

		return rv2;

	}

	/**
	 * The three out-arrays are written only when the device call succeeds; each needs at least one
	 * slot.
	 */
	public static long GetFileInfo(long hApplication, String fileName,
			long[] size, long[] readRight, long[] writeRight)
			throws DeviceException {
		long rv;
		SmartCTCAPI.FILEATTRIBUTE pFileInfo = new SmartCTCAPI.FILEATTRIBUTE();
		rv = smartapi.SKF_GetFileInfo(hApplication, fileName.getBytes(),
				pFileInfo);
		if (rv == 0) {
			size[0] = pFileInfo.FileSize;
			readRight[0] = pFileInfo.ReadRights;
			writeRight[0] = pFileInfo.WriteRights;
			rv = ret;
		}
		return rv;
	}

	public static long ReadFile(long hApplication, String fileName, long size,
			byte[] data) throws DeviceException {
		// ulOutdata starts at size as the read capacity, so data must hold at least size bytes.
		long[] ulOutdata = new long[] { size };
		long rv2 = smartapi.SKF_ReadFile(hApplication, fileName.getBytes(), 0,
				size, data, ulOutdata);
		return rv2;

	}

	/**
	 * Appends file names to the caller's list using the same NUL-separated, double-NUL-terminated
	 * parsing as listContainers. The list is not cleared first, so repeated calls accumulate
	 * names.
	 */
	public static long EnumFile(long hApplication, List<String> data)
			throws DeviceException {
		long rv;
		byte[] szFileList;
		long[] pulSize = new long[2];
		// A fixed 1024-byte buffer receives the list, and the length from the sizing call bounds
		// the walk over it.
		szFileList = new byte[1024];
		long rv1 = smartapi.SKF_EnumFiles(hApplication, null, pulSize);
		if (rv1 == 0) {
			rv = smartapi.SKF_EnumFiles(hApplication, szFileList, pulSize);
			if (szFileList[0] != 0 || szFileList[1] != 0) {
				long nFileNameListLen = pulSize[0];

				int nNameCount = 0;
				for (int m = 0; m < (int) pulSize[0]; m++) {
					if (szFileList[m] == 0) {
						nNameCount++;
						if (szFileList[m + 1] == 0) {
							break;
						}
					}
				}

				// Returns 0 with nothing appended when no name terminator is found.
				if (nNameCount == 0)
					return 0;
				else {
					int index = 0;
					int n = 0;
					// Each name is copied into this 64-byte buffer, so a single name longer than
					// 64 bytes makes System.arraycopy throw.
					byte[] szFileName = new byte[64];
					for (int m = 0; m < (int) nFileNameListLen; m++) {
						if (szFileList[m] == 0) {
							int len = m - n;
							System.arraycopy(szFileList, n, szFileName, 0, len);
							n = m + 1;
							if (len != 0) {
								String fileName = new String(szFileName, 0,
										len);
								data.add(fileName);
								index++;
							}

							if (szFileList[m + 1] == 0) {
								break;
							}
						}
					}
				}
			} else
				rv = 0;
		} else {
			// A failed sizing call is returned as-is, and data is left unchanged.
			rv = rv1;
		}
		return rv;
	}

	/**
	 * Starts a hash on the device. bBlob is parsed as a 132-byte public-key layout and passed with
	 * SGD_SM3 and a fixed 16-byte ID. The hash handle returns in hHash[0] for SM3DigestUpdate and
	 * SM3DigestFinal.
	 */
	public static long SM3DigestInit(long hDev, byte[] bBlob, long[] hHash) {
		SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
		Byte2ECCPublickeyBlob(bBlob, blobKey);

		long rtn = smartapi
				.SKF_DigestInit(hDev, SGD_SM3, blobKey,
						"1234567812345678".getBytes(), 16, hHash);
		return rtn;
	}

	/**
	 * Takes the handle from SM3DigestInit; it can be called repeatedly before SM3DigestFinal.
	 */
	public static long SM3DigestUpdate(long hHash, byte[] bData, long dataLen) {
		long rtn = smartapi.SKF_DigestUpdate(hHash, bData, dataLen);
		return rtn;
	}

	/**
	 * Ends the hash started by SM3DigestInit; bHash receives the digest and dataLen its length.
	 */
	public static long SM3DigestFinal(long hHash, byte[] bHash, long[] dataLen) {
		long rtn = smartapi.SKF_DigestFinal(hHash, bHash, dataLen);
		return rtn;
	}

	private static long SGD_SM3 = 0x00000001;

	/*
	 * 数据签名
	 * 
	 * @param hContainer--容器句柄.
	 * 
	 * @param inData--要签名的摘要数据.
	 * 
	 * @param alg--"RSA"或"SM2".
	 * 
	 * @return byte[]--签名结果.
	 */
	public static byte[] Sign(long hContainer, byte[] inData, long inLen,
			String alg, int moduleLen) throws DeviceException, SignException {
		// Returns null when alg matches neither branch.
		byte[] signature = null;
		if ("RSA" == alg) {
			byte[] output;
			long[] loutput;
			// loutput[0] = 256 gives the device the output capacity; on return it holds the
			// signature length used to trim below.
			output = new byte[256];
			loutput = new long[2];
			loutput[0] = 256;

			byte[] derHash = new byte[128];
			// 把DerHash 的数据均置为0
			for (int i = 0; i < 128; i++) {
				derHash[i] = 0;
			}
			// SHA-1 DigestInfo 的 DER 前缀
			int pos = 0;
			// The prefix takes 15 bytes, so pos is 15 when the digest is appended.
			derHash[pos++] = 0x30;
			derHash[pos++] = 0x21;
			derHash[pos++] = 0x30;
			derHash[pos++] = 0x09;
			derHash[pos++] = 0x06;
			derHash[pos++] = 0x05;
			derHash[pos++] = 0x2B;
			derHash[pos++] = 0x0E;
			derHash[pos++] = 0x03;
			derHash[pos++] = 0x02;
			derHash[pos++] = 0x1A;
			derHash[pos++] = 0x05;
			derHash[pos++] = 0x00;
			derHash[pos++] = 0x04;
			derHash[pos++] = 0x14;
			// 拷贝摘要到derHash的末端
			System.arraycopy(inData, 0, derHash, pos, (int) inLen);
			int DerLength = (int) inLen + 15;
			long rv = smartapi.SKF_RSASignData(hContainer, derHash, DerLength,
					output, loutput);
			Log.e("smart--SKF_RSASignData", Long.toHexString(rv));
			if (rv != 0) {
				throw new SignException();
			}
			signature = new byte[(int) loutput[0]];
			System.arraycopy(output, 0, signature, 0, (int) loutput[0]);

		} else if ("SM2" == alg) {
			// Signs inData as passed, with no prefix, and re-encodes the r and s values as a DER
			// SEQUENCE of two INTEGERs.
			SmartCTCAPI.ECCSIGNATUREBLOB pEccSign = new SmartCTCAPI.ECCSIGNATUREBLOB();
			long rv = smartapi.SKF_ECCSignData(hContainer, inData, inLen,
					pEccSign);
			Log.e("smart--SKF_ECCSignData", Long.toHexString(rv));
			if (rv != 0) {
				throw new SignException();
			}

			byte[] rBytes = new byte[moduleLen];
			// Keeps the last moduleLen bytes of each field. With moduleLen 32 and a 64-byte r,
			// bytes 32 to 63 are copied; moduleLen larger than the field length makes
			// System.arraycopy throw.
			System.arraycopy(pEccSign.r, pEccSign.r.length - moduleLen, rBytes, 0,
					moduleLen);
			byte[] sBytes = new byte[moduleLen];
			System.arraycopy(pEccSign.s, pEccSign.s.length - moduleLen, sBytes, 0,
					moduleLen);
			ASN1EncodableVector v = new ASN1EncodableVector();
			// BigInteger with signum 1 reads the bytes as unsigned, so a high bit set in the first
			// byte gains a leading zero byte in the DER INTEGER.
			v.add(new DERInteger(new BigInteger(1, rBytes)));
			v.add(new DERInteger(new BigInteger(1, sBytes)));
			signature = new DERSequence(v).getDEREncoded();
		}
		return signature;
	}

	public static long ExportPublicKeyBlob(long hContainer, String alg,
			boolean signFlag, byte[] bBlob, long[] lenBlob)
			throws DeviceException {
		long rv = 0;
		// Callers in this class pass a null bBlob first to learn the size in lenBlob[0], then pass
		// a buffer of that size.
		rv = smartapi.SKF_ExportPublicKey(hContainer, signFlag, bBlob, lenBlob);
		return rv;
	}

	/**
	 * Reads four bytes little-endian by adding shifted values. Each byte is sign-extended before
	 * it is added, so the result equals the unsigned reading only when each of the lower three
	 * bytes is below 0x80. For example, {0x00, 0x01, 0x00, 0x00} gives 256.
	 */
	public static int byteToInt(byte[] b) {
		int i = 0;
		i += b[0];
		i += b[1] << 8;
		i += b[2] << 16;
		return i + (b[3] << 24);

	}

	/**
	 * Writes i little-endian, the layout byteToInt reads back; for example, 256 becomes {0x00,
	 * 0x01, 0x00, 0x00}. GenECCKeyPair uses it for the BitLen prefix.
	 */
	public static byte[] intToByte(int i) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (0xff & i);
		bytes[1] = (byte) ((0xff00 & i) >> 8);
		bytes[2] = (byte) ((0xff0000 & i) >> 16);
		bytes[3] = (byte) ((0xff000000 & i) >> 24);
		return bytes;
	}

	public static long EccPublicEncrypt(long hDev, String alg, byte[] bBlob,
			long[] lenBlob, byte[] input, int inputLen,
			SmartCTCAPI.ECCCIPHERBLOB blobCipher) throws DeviceException {
		long rv = -1;
		// The comparison is exact and case-sensitive. Any alg other than "SM2" returns -1 without
		// calling the device or touching blobCipher.
		if ("SM2".equals(alg)) {
			SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
			Byte2ECCPublickeyBlob(bBlob, blobKey);
			// bBlob must follow the 132-byte layout from GenECCKeyPair. blobCipher receives X, Y,
			// HASH and the ciphertext, which are logged below.
			rv = smartapi.SKF_ExtECCEncrypt(hDev, blobKey, input, inputLen,
					blobCipher);
			Log.d("smart--SKF_ExtECCEncrypt", Long.toHexString(rv));
			Log.d("ECCCIPHERBLOB.X", byte2hex(blobCipher.XCoordinate));
			Log.d("ECCCIPHERBLOB.Y", byte2hex(blobCipher.YCoordinate));
			Log.d("ECCCIPHERBLOB.HASH", byte2hex(blobCipher.HASH));
			Log.d("ECCCIPHERBLOB.CipherLen",
					Long.toHexString(blobCipher.CipherLen));
			Log.d("ECCCIPHERBLOB.Cipher", byte2hex(blobCipher.Cipher));
		}
		return rv;

	}

	public static long RSAPublicEncrypt(long hDev, String alg,
			SmartCTCAPI.RSAPUBLICKEYBLOB pubKeyBlob, byte[] input,
			int inputLen, byte[] ouput, long[] outputlen)
			throws DeviceException {
		long rv = -1;
		// Any alg other than exactly "RSA" returns -1 without calling the device.
		if ("RSA".equals(alg)) {
			rv = smartapi.SKF_ExtRSAPubKeyOperation(hDev, pubKeyBlob, input,
					inputLen, ouput, outputlen);
			Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(rv));
		}
		return rv;

	}

	public static long ECCPrivateDecrypt(long hContainer,
			SmartCTCAPI.ECCCIPHERBLOB blobCipher, byte[] output, long[] outputLen)
			throws DeviceException {
		Log.d("ECCCIPHERBLOB.X", byte2hex(blobCipher.XCoordinate));
		Log.d("ECCCIPHERBLOB.Y", byte2hex(blobCipher.YCoordinate));
		Log.d("ECCCIPHERBLOB.HASH", byte2hex(blobCipher.HASH));
		Log.d("ECCCIPHERBLOB.CipherLen",
				Long.toHexString(blobCipher.CipherLen));
		Log.d("ECCCIPHERBLOB.Cipher", byte2hex(blobCipher.Cipher));

		// Decrypts with the container's private key; blobCipher uses the same structure that
		// EccPublicEncrypt fills.
		long rtn = smartapi.SKF_PrvKeyDecrypt(hContainer, 1, blobCipher,
				output, outputLen);
		Log.d("smart--SKF_PrvKeyDecrypt", Long.toHexString(rtn));
		return rtn;
	}

	public static long RSAPrivateDecrypt(long hContainer, byte[] input,
			long inputLen, byte[] output, long[] outputLen)
			throws DeviceException {
		// The plaintext goes to output, and its length comes back through outputLen.
		long rtn = smartapi.SKF_RSADecrypt(hContainer, 1, input, inputLen,
				output, outputLen);
		Log.d("smart--SKF_PrvKeyDecrypt", Long.toHexString(rtn));
		return rtn;
	}

	/*
	 * 加密数据, 未实现, 直接返回ret
	 */
	public static int EncryptData(int algoId, byte[] key, int keyLen,
			int padding, byte[] iv, int ivLen, byte[] input, int inputLen,
			byte[] output, int[] outputLen) throws DeviceException {

		int rtn = ret;
		return rtn;
	}

	/*
	 * 解密数据, 未实现, 直接返回ret
	 */
	public static int DecryptData(int algoId, byte[] key, int keyLen,
			int padding, byte[] iv, int ivLen, byte[] input, int inputLen,
			byte[] output, int[] outputLen) throws DeviceException {

		int rtn = ret;
		return rtn;
	}

	public static long SetSymmKey(long hDev, byte[] key, long ulAlgID,
			long[] hSessionKey) {

		// The session handle returned in hSessionKey[0] is what SymCipherInit, SymCipherUpdate and
		// SymCipherFinal expect.
		long rv = smartapi.SKF_SetSymmKey(hDev, key, ulAlgID, hSessionKey);
		return rv;
	}

	public static long SymCipherInit(long hSessionKey, long padding, byte[] iv,
			boolean encrypt) {

		long rv;
		SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
		EncryptParam.PaddingType = padding;
		// The IV is copied into the library's fixed IV field, so an iv longer than that field
		// makes System.arraycopy throw.
		System.arraycopy(iv, 0, EncryptParam.IV, 0, iv.length);
		EncryptParam.IVLen = iv.length;

		// The encrypt flag selects the encrypt or decrypt path, and the same flag must be passed
		// to Update and Final for the same session.
		if (encrypt) {
			rv = smartapi.SKF_EncryptInit(hSessionKey, EncryptParam);
			Log.d("smart--SKF_EncryptInit", Long.toHexString(rv));
		} else {
			rv = smartapi.SKF_DecryptInit(hSessionKey, EncryptParam);
			Log.d("smart--SKF_EncryptInit", Long.toHexString(rv));
		}
		return rv;
	}

	/**
	 * Call order per session is SymCipherInit, then any number of these calls, then
	 * SymCipherFinal, all with the same encrypt flag.
	 */
	public static long SymCipherUpdate(long hSessionKey, byte[] plain,
			long plainLen, byte[] cipher, long[] cipherLen, boolean encrypt) {

		long rv;
		if (encrypt) {
			rv = smartapi.SKF_EncryptUpdate(hSessionKey, plain, plainLen,
					cipher, cipherLen);
			Log.d("smart--SKF_EncryptUpdate", Long.toHexString(rv));
		} else {

			rv = smartapi.SKF_DecryptUpdate(hSessionKey, plain, plainLen,
					cipher, cipherLen);
			Log.d("smart--SKF_DecryptUpdate", Long.toHexString(rv));
		}
		return rv;
	}

	public static long SymCipherFinal(long hSessionKey, byte[] cipher,
			long[] cipherLen, boolean encrypt) {
		long rv;
		if (encrypt) {
			rv = smartapi.SKF_EncryptFinal(hSessionKey, cipher, cipherLen);
			Log.d("smart--SKF_EncryptFinal", Long.toHexString(rv));
		} else {
			rv = smartapi.SKF_DecryptFinal(hSessionKey, cipher, cipherLen);
			Log.d("smart--SKF_DecryptFinal", Long.toHexString(rv));
		}
		return rv;
	}

	private static String byte2hex(byte[] b) {
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF avoids sign extension, and single digits are padded with a leading
			// zero; for example, {0x0A, (byte) 0xFF} gives "0AFF".
			stmp = Integer.toHexString(b[n] & 0XFF);
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
		}
		return hs.toUpperCase();
	}

	/*
	 * 导入证书
	 * 
	 * @param hContainer--容器句柄.
	 * 
	 * @param signFlag--是否为签名证书.
	 * 
	 * @param bCert--证书数据.
	 * 
	 * @return 错误代码.
	 */
	public static long ImportCertificate(long hContainer, boolean signFlag,
			byte[] bCert) {
		// 请注意，所有证书函数均需要将base64格式证书解码后调用
		long rv = smartapi.SKF_ImportCertificate(hContainer, signFlag, bCert,
				bCert.length);

		Log.d("smart--SKF_ImportCertificate", Long.toHexString(rv));
		return rv;
	}

	public static PublicKey rsa2publickey(SmartCTCAPI.RSAPUBLICKEYBLOB blobKey) {
		// The modulus is read as unsigned, so a high bit set in its first byte still gives a
		// positive value.
		BigInteger m = new BigInteger(1, blobKey.Modulus);
		// The exponent is read as signed big-endian; for example, {0x00, 0x01, 0x00, 0x01} gives
		// 65537. Returns null if the key factory rejects the algorithm or the spec.
		BigInteger e = new BigInteger(blobKey.PublicExponent);
		RSAPublicKeySpec spec = new RSAPublicKeySpec(m, e);

		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(spec);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (InvalidKeySpecException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/*
	 * 生成RSA密钥对
	 * 
	 * @param hContainer--容器句柄.
	 * 
	 * @param bitLen--密钥长度.
	 * 
	 * @return PublicKey--生成的公钥.
	 */
	public static PublicKey GenRSAKeyPair(long hContainer, long bitLen) throws DeviceException {
		SmartCTCAPI.RSAPUBLICKEYBLOB blobKey = new SmartCTCAPI.RSAPUBLICKEYBLOB();

		long rv = smartapi.SKF_GenRSAKeyPair(hContainer, bitLen, blobKey);
		Log.d("smart--SKF_GenRSAKeyPair", Long.toHexString(rv));
		if (rv != 0) {
			throw new DeviceException();
		}
		// Clears the first 256 - bitLen/8 bytes of the 256-byte modulus field. For bitLen 1024,
		// bytes 0 to 127 are zeroed and the 128-byte modulus at the end is kept, and leading zeros
		// do not change the BigInteger.
		for (int i = 0; i < 256 - bitLen / 8; i++) {
			blobKey.Modulus[i] = 0;
		}

		return rsa2publickey(blobKey);
	}

	public static byte[] GenECCKeyPair(long hContainer, long bitLen, long hDev) {
		SmartCTCAPI.ECCPUBLICKEYBLOB ECC_signPubBlob = new SmartCTCAPI.ECCPUBLICKEYBLOB();

		// Generates the pair with the fixed algorithm value 0x20100; a nonzero status returns
		// null.
		long rv = smartapi.SKF_GenECCKeyPair(hContainer, 0x20100,
				ECC_signPubBlob);
		Log.d("smart--SKF_GenECCKeyPair", Long.toHexString(rv));
		if (rv != 0) {
			return null;
		} else {
			// 公钥格式: 4字节BitLen + 64字节X + 64字节Y
			byte[] pubkey = new byte[132];
			// BitLen is written little-endian through intToByte, so the array has exactly the
			// layout Byte2ECCPublickeyBlob parses back.
			System.arraycopy(intToByte((int) ECC_signPubBlob.BitLen), 0,
					pubkey, 0, 4);
			System.arraycopy(ECC_signPubBlob.XCoordinate, 0, pubkey, 4, 64);
			System.arraycopy(ECC_signPubBlob.YCoordinate, 0, pubkey, 68, 64);
			return pubkey;
		}
	}

	public static long ImportWrappedRSAKeyPair(long hContainer, long symAlg,
			byte[] wrappedKey, byte[] encrypedkey) {
		// The lengths come from the arrays themselves, so both must be exactly the wrapped data.
		long rv = smartapi.SKF_ImportRSAKeyPair(hContainer, symAlg,
				wrappedKey, wrappedKey.length, encrypedkey, encrypedkey.length);
		Log.d("smart--SKF_ImportCertificate", Long.toHexString(rv));
		return rv;
	}

	public static long ImportRSAKeyPair(long hDev, long hContainer,
			byte[] privateKey) {
		// Expects a PKCS#8 PrivateKeyInfo; the inner PKCS#1 RSAPrivateKey DER is what gets
		// encrypted and imported.
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(privateKey);
		byte[] pkcs1privateKey = info.getPrivateKey().getDEREncoded();
		long[] lenBlob = new long[2];
		// Exports the container's signing public key, which must already exist, with a null-buffer
		// sizing call followed by a filled call.
		long rv = smartapi.SKF_ExportPublicKey(hContainer, true, null, lenBlob);
		if (rv == 0) {
			byte[] publicKeyBlob = new byte[(int) lenBlob[0]];
			rv = smartapi.SKF_ExportPublicKey(hContainer, true, publicKeyBlob,
					lenBlob);
			if (rv == 0) {
				SmartCTCAPI.RSAPUBLICKEYBLOB[] pbBlob = new SmartCTCAPI.RSAPUBLICKEYBLOB[1];
				// Needs a blob of at least 268 bytes: 4 for AlgID, 4 for BitLen, 256 of modulus at
				// offset 8, and 4 of exponent at offset 264.
				Byte2RSAPublickeyBlob(publicKeyBlob, pbBlob);
				byte[] symKey = new byte[16];
				SecureRandom random = new SecureRandom();
				random.nextBytes(symKey);

				long[] ulCipher = new long[2];
				ulCipher[0] = 0;
				// Builds a 128-byte PKCS#1 v1.5 encryption block. The filler bytes are nonzero
				// (nextInt(255) + 1 gives 1 to 255), bytes 0 and 1 are overwritten with 0x00 0x02,
				// byte 111 is the 0x00 separator, and bytes 112 to 127 hold symKey.
				byte[] paddedSymKey = new byte[128];
				for (int i = 0; i < 128; i++) {
					paddedSymKey[i] = (byte) (random.nextInt(255) + 1);
				}
				paddedSymKey[0] = 0x00;
				paddedSymKey[1] = 0x02;
				paddedSymKey[111] = 0x00;
				System.arraycopy(symKey, 0, paddedSymKey, 112, 16);
				// This call passes a null output buffer, and the cipher length it reports in
				// ulCipher[0] sizes cipherSym below.
				rv = smartapi.SKF_ExtRSAPubKeyOperation(hDev, pbBlob[0],
						symKey, 16, null, ulCipher);
				Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(rv));
				if (rv != 0) {
					return rv;
				}
				Log.e("smart--SKF_ExtRSAPubKeyOperation len is", Long.toHexString(ulCipher[0]));
				byte[] cipherSym = new byte[(int) ulCipher[0]];
				// Performs the raw public-key operation on the full padded block; the 128-byte
				// block matches a 1024-bit modulus.
				rv = smartapi.SKF_ExtRSAPubKeyOperation(hDev, pbBlob[0],
						paddedSymKey, 128, cipherSym, ulCipher);
				Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(rv));
				if (rv != 0) {
					return rv;
				}
				long[] hImportSessionKey = new long[2];
				// The same random key is loaded as the session key. The algorithm value 0x0401
				// here must match the one passed to SKF_ImportRSAKeyPair below.
				rv = smartapi.SKF_SetSymmKey(hDev, symKey, 0x0401,
						hImportSessionKey);
				Log.e("smart--SKF_SetSymmKey", Long.toHexString(rv));
				if (rv != 0) {
					return rv;
				}
				SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
				EncryptParam.PaddingType = 1;

				rv = smartapi.SKF_EncryptInit(hImportSessionKey[0],
						EncryptParam);
				Log.e("smart--SKF_EncryptInit", Long.toHexString(rv));
				if (rv != 0) {
					return rv;
				}
				// ulcipherPrv[0] = 4096 gives the capacity, and the call replaces it with the
				// ciphertext length passed to the import.
				byte[] cipherPrv = new byte[4096];
				long[] ulcipherPrv = new long[2];
				ulcipherPrv[0] = 4096;
				rv = smartapi.SKF_Encrypt(hImportSessionKey[0], pkcs1privateKey,
						pkcs1privateKey.length, cipherPrv, ulcipherPrv);
				Log.e("smart--SKF_Encrypt", Long.toHexString(rv));
				if (rv != 0) {
					return rv;
				}
				// Every earlier failure returns its status at once, so the import only runs after
				// each step before it has succeeded.
				rv = smartapi.SKF_ImportRSAKeyPair(hContainer, 0x0401,
						cipherSym, ulCipher[0], cipherPrv, ulcipherPrv[0]);
				Log.e("smart--SKF_ImportRSAKeyPair", Long.toHexString(rv));
				if (rv != 0) {
					return rv;
				}
			}
		}
		return rv;
	}

	public static void Byte2RSAPublickeyBlob(byte[] publicKeyBlob,
			SmartCTCAPI.RSAPUBLICKEYBLOB[] blobKey) {
		// Uses an array parameter so a newly created blob is returned to the caller in element 0.
		blobKey[0] = new SmartCTCAPI.RSAPUBLICKEYBLOB();
		blobKey[0].AlgID = byteToInt(publicKeyBlob);
		byte[] temp = new byte[4];
		System.arraycopy(publicKeyBlob, 4, temp, 0, 4);
		blobKey[0].BitLen = byteToInt(temp);
		blobKey[0].Modulus = new byte[256];
		blobKey[0].PublicExponent = new byte[4];
		System.arraycopy(publicKeyBlob, 8, blobKey[0].Modulus, 0, 256);
		System.arraycopy(publicKeyBlob, 264, blobKey[0].PublicExponent, 0, 4);
	}

	public static long ImportWrappedECCKeyPair(long hContainer, long symAlg,
			byte[] wappedSymKey, byte[] encryptedPriKey, byte[] cryptPubKey) {
		// wappedSymKey layout: X is 64 bytes at 0, Y is 64 at 64, HASH is 32 at 128, CipherLen is
		// 4 bytes little-endian at 160, and the ciphertext starts at 164. For example, CipherLen
		// 16 needs 180 bytes.
		SmartCTCAPI.ECCCIPHERBLOB cipherBlob = new SmartCTCAPI.ECCCIPHERBLOB();
		cipherBlob.XCoordinate = new byte[64];
		System.arraycopy(wappedSymKey, 0, cipherBlob.XCoordinate, 0, 64);
		cipherBlob.YCoordinate = new byte[64];
		System.arraycopy(wappedSymKey, 64, cipherBlob.YCoordinate, 0, 64);
		cipherBlob.HASH = new byte[32];
		System.arraycopy(wappedSymKey, 128, cipherBlob.HASH, 0, 32);
		byte[] temp = new byte[4];
		System.arraycopy(wappedSymKey, 160, temp, 0, 4);
		cipherBlob.CipherLen = byteToInt(temp);
		cipherBlob.Cipher = new byte[(int) cipherBlob.CipherLen];
		System.arraycopy(wappedSymKey, 164, cipherBlob.Cipher, 0,
				(int) cipherBlob.CipherLen);
		SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
		// cryptPubKey must follow the 132-byte layout from GenECCKeyPair.
		Byte2ECCPublickeyBlob(cryptPubKey, blobKey);
		SmartCTCAPI.ENVELOPEDKEYBLOB envelopedKey = new SmartCTCAPI.ENVELOPEDKEYBLOB();
		envelopedKey.Version = 1;
		envelopedKey.ulSymmAlgID = symAlg;
		// This path fixes ulBits at 128, while ImportECCKeyPair sets 256.
		envelopedKey.ulBits = 128;
		envelopedKey.cbEncryptedPriKey = encryptedPriKey;
		envelopedKey.PubKey = blobKey;
		envelopedKey.ECCCipherBlob = cipherBlob;
		long rv = smartapi.SKF_ImportECCKeyPair(hContainer, envelopedKey);
		Log.d("smart--SKF_ImportECCKeyPair", Long.toHexString(rv));
		return rv;
	}

	/**
	 * Exports the container's signing public key and encrypts a random 16-byte key to it. That key
	 * is loaded as a session key, the 64-byte private key is encrypted, and the result is wrapped
	 * with the imported public key and imported. Nested checks return the status of the first
	 * failing step.
	 */
	public static long ImportECCKeyPair(long hDev, long hContainer,
			byte[] publickeyImport, byte[] privateKeyImport) {
		long[] lenBlob = new long[2];
		long rv = smartapi.SKF_ExportPublicKey(hContainer, true, null, lenBlob);
		if (rv == 0) {
			byte[] bPublicKeyBlob = new byte[(int) lenBlob[0]];
			rv = smartapi.SKF_ExportPublicKey(hContainer, true,
					bPublicKeyBlob, lenBlob);
			if (rv == 0) {

				SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
				Byte2ECCPublickeyBlob(bPublicKeyBlob, blobKey);
				byte[] symKey = new byte[16];
				SecureRandom random = new SecureRandom();
				random.nextBytes(symKey);
				// Receives the session key encrypted to the container's signing public key and
				// later becomes the envelope's ECCCipherBlob.
				SmartCTCAPI.ECCCIPHERBLOB Ecc_cipherBlob = new SmartCTCAPI.ECCCIPHERBLOB();
				Log.e("smart--SKF_ExtECCEncrypt",
						Long.toHexString(smartapi.SKF_ExtECCEncrypt(hDev,
								blobKey, symKey, symKey.length, Ecc_cipherBlob)));
				long[] hImportSessionKey = new long[2];
				rv = smartapi.SKF_SetSymmKey(hDev, symKey, 0x0401,
						hImportSessionKey);
				Log.e("smart--SKF_SetSymmKey", Long.toHexString(rv));
				if (rv == 0) {
					SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
					EncryptParam.PaddingType = 1;

					rv = smartapi.SKF_EncryptInit(hImportSessionKey[0],
							EncryptParam);
					Log.e("smart--SKF_EncryptInit", Long.toHexString(rv));
					if (rv == 0) {
						// ulcipherPrv[0] = 1024 gives the output capacity; the returned length
						// trims cbEncryptedPriKey below.
						byte[] cipherPrv = new byte[1024];
						long[] ulcipherPrv = new long[2];
						ulcipherPrv[0] = 1024;

						SmartCTCAPI.ECCPRIVATEKEYBLOB priBlob = new SmartCTCAPI.ECCPRIVATEKEYBLOB();
						// privateKeyImport layout: 4 bytes of BitLen little-endian, then 64 key
						// bytes from offset 4, so it needs at least 68 bytes.
						priBlob.BitLen = byteToInt(privateKeyImport);
						priBlob.PrivateKey = new byte[64];
						System.arraycopy(privateKeyImport, 4,
								priBlob.PrivateKey, 0, 64);
						rv = smartapi.SKF_Encrypt(hImportSessionKey[0],
								priBlob.PrivateKey, priBlob.PrivateKey.length,
								cipherPrv, ulcipherPrv);
						Log.e("smart--SKF_Encrypt", Long.toHexString(rv));
						if (rv == 0) {

							SmartCTCAPI.ECCPUBLICKEYBLOB blobKeyImport = new SmartCTCAPI.ECCPUBLICKEYBLOB();
							Byte2ECCPublickeyBlob(publickeyImport, blobKeyImport);
							SmartCTCAPI.ENVELOPEDKEYBLOB envelopedKey = new SmartCTCAPI.ENVELOPEDKEYBLOB();
							envelopedKey.Version = 1;
							// Matches the 0x0401 session key set above, so the device decrypts
							// cbEncryptedPriKey with the same algorithm that encrypted it.
							envelopedKey.ulSymmAlgID = 0x0401;
							envelopedKey.ulBits = 256;
							envelopedKey.cbEncryptedPriKey = new byte[(int) ulcipherPrv[0]];
							System.arraycopy(cipherPrv, 0,
									envelopedKey.cbEncryptedPriKey, 0,
									(int) ulcipherPrv[0]);
							envelopedKey.PubKey = blobKeyImport;
							envelopedKey.ECCCipherBlob = Ecc_cipherBlob;

							rv = smartapi.SKF_ImportECCKeyPair(hContainer,
									envelopedKey);
							Log.d("smart--SKF_ImportECCKeyPair",
									Long.toHexString(rv));
						}
					}
				}
			}
		}
		return rv;
	}

	public static void Byte2ECCPublickeyBlob(byte[] bPublicKeyBlob,
			SmartCTCAPI.ECCPUBLICKEYBLOB blobKey) {
		// Layout is 4 bytes of BitLen little-endian, then X at 4 and Y at 68, 64 bytes each, for
		// 132 bytes total. The coordinates are always copied as full 64-byte fields whatever
		// BitLen says.
		blobKey.BitLen = byteToInt(bPublicKeyBlob);
		int i = (int) blobKey.BitLen / 8;
		blobKey.XCoordinate = new byte[64];
		blobKey.YCoordinate = new byte[64];
		System.arraycopy(bPublicKeyBlob, 4, blobKey.XCoordinate, 0, 64);
		System.arraycopy(bPublicKeyBlob, 68, blobKey.YCoordinate, 0, 64);
	}

	/*
	 * 创建证书容器
	 * 
	 * @param hApp--应用句柄.
	 * 
	 * @param containerName--容器名称.
	 * 
	 * @return 错误代码.
	 */
	public static long CreateContainer(long hApp, String containerName,
			long[] hContainer) {
		// The new container's handle returns through hContainer.
		long rv = smartapi.SKF_CreateContainer(hApp, containerName.getBytes(),
				hContainer);
		Log.d("smart--SKF_CreateContainer", Long.toHexString(rv));
		return rv;
	}

	/*
	 * 删除证书容器
	 * 
	 * @param hApp--应用句柄.
	 * 
	 * @param containerName--容器名称.
	 * 
	 * @return 错误代码.
	 */
	public static long DeleteContainer(long hApp, String containerName) {
		long rv = smartapi.SKF_DeleteContainer(hApp, containerName.getBytes());
		Log.d("smart--SKF_DeleteContainer", Long.toHexString(rv));
		return rv;
	}

	public static long initPassword(long hApp, byte[] seriesNo,
			String initUserPassword) {
		// Derives the 6-byte PIN the same way Format does. The 20-byte SHA-1 of seriesNo is
		// Base64-encoded into 28 characters, and the last 6 are taken; 20 bytes encode with one
		// '=' pad, so that pad is the PIN's last byte.
		SHA1Digest sha1 = new SHA1Digest();
		sha1.update(seriesNo, 0, seriesNo.length);
		int len = sha1.getDigestSize();

		byte[] hash = new byte[len];
		sha1.doFinal(hash, 0);
		byte[] b64hash = Base64.encode(hash);

		byte[] soPin = new byte[6];
		System.arraycopy(b64hash, b64hash.length - 6, soPin, 0, 6);
		long[] pulRetryCount = new long[1];
		// PIN type 0 is verified with the derived PIN; only on success is the unblock call made,
		// passing initUserPassword as the new PIN.
		long rv = smartapi.SKF_VerifyPIN(hApp, 0, soPin, pulRetryCount);
		if (rv == 0)
			rv = smartapi.SKF_UnblockPIN(hApp, soPin,
					initUserPassword.getBytes(), pulRetryCount);

		return rv;
	}

	public static long Format(long hDev, byte[] appName, long[] hApp,
			String label, byte[] serialNumber, long ulAlgId) {
		// Derives the 6-byte PIN exactly as initPassword does, so a PIN set here can be verified
		// there for the same serial number.
		SHA1Digest sha1 = new SHA1Digest();
		sha1.update(serialNumber, 0, serialNumber.length);
		int len = sha1.getDigestSize();

		byte[] hash = new byte[len];
		sha1.doFinal(hash, 0);
		byte[] b64hash = Base64.encode(hash);

		byte[] soPin = new byte[6];
		System.arraycopy(b64hash, b64hash.length - 6, soPin, 0, 6);
		byte[] bAuthCode = new byte[16];
		// The first 16 Base64 characters of the serial's hash serve as the authentication code
		// given to sm4_encrypt below.
		System.arraycopy(b64hash, 0, bAuthCode, 0, 16);
		byte[] ucRandom = new byte[16];
		byte[] ucDevauth = new byte[16];
		long[] ulDevAuth = new long[2];
		ulDevAuth[0] = 0x10;
		// Only 8 random bytes are requested, so bytes 8 to 15 of the 16-byte challenge stay zero.
		long rv = smartapi.SKF_GenRandom(hDev, ucRandom, 8);
		Log.e("smart--SKF_GenRandom", Long.toHexString(rv));
		if (rv == 0) {
			AlgSoftImp sm4_imp = new AlgSoftImp();
			// sm4_encrypt receives bAuthCode, the 16-byte challenge, length 16 and ucDevauth as
			// output; the 16-byte result is sent as the device authentication value.
			sm4_imp.sm4_encrypt(bAuthCode, ucRandom, 16, ucDevauth);
			rv = smartapi.SKF_DevAuth(hDev, ucDevauth, ulDevAuth[0]);
			Log.e("smart--SKF_DevAuth", Long.toHexString(rv));
			if (rv == 0) {
				rv = smartapi.SKF_DeleteApplication(hDev, appName);
				Log.e("smart--SKF_DeleteApplication", Long.toHexString(rv));
				// 0x0A00002E: no such application yet, so there is nothing to delete
				if (rv == 0 || rv == 0x0A00002EL) {
					// Runs only when deletion succeeded or there was nothing to delete. The PIN
					// derived above is passed with length 6, along with a fixed second PIN, and
					// the application handle returns in hApp.
					rv = smartapi.SKF_CreateApplication(hDev, appName, soPin,
							6, "123456".getBytes(), 10, 0x10, hApp);
					Log.e("smart--SKF_CreateApplication", Long.toHexString(rv));
				}
			}
		}
		return rv;
	}
}
