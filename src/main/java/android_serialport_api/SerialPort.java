/*
 * Drives an identity-card reader over a serial line reached through a native library, then decodes
 * the card's text fields, photo and fingerprint bytes. A port is opened first by InitIDCardDevice
 * or openDefaultPort, which set the shared descriptor and the two streams that every transceive
 * method uses. Public commands build a request, send it through transceiveFramed, transceiveFast
 * or transceiveSlow, and check status bytes at fixed offsets of the reply. ReadCard chains three
 * framed commands in order. readIdCardData also stores the decoded photo in photoBmp, which
 * getPhotoBmp returns afterwards.
 */
package android_serialport_api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import android_serialport_api.sample.IDCard;

import com.ivsign.android.IDCReader.IDCReaderSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class SerialPort {

	// ======================================================================
	// Fields

	private static final String TAG = "SerialPort";

	/**
	 * Set by openDevice and shared by both streams below; it stays null until a port opens.
	 */
	private FileDescriptor fileDescriptor;
	private FileInputStream inputStream;
	private FileOutputStream outputStream;
	/**
	 * Holds the bitmap from the latest readIdCardData that reached the photo step; any other call
	 * leaves the earlier value in place.
	 */
	private Bitmap photoBmp;

	// ======================================================================
	// Device access

	// 打开串口设备（始终以115200波特率打开）
	private void openDevice(File device, int baudrate, int flags) throws SecurityException, IOException {
		/* Check access permission */
		if (!device.canRead() || !device.canWrite()) {
			// Runs only when the device file is not already readable and writable.
			try {
				// 获取root权限后，改变设备文件权限
				// su runs chown with these arguments, no shell: this app's user becomes the device's
				// owner, so it gets the owner's access and other apps get nothing more. Any failure
				// in this block, including an su that does not exist, becomes a SecurityException.
				Process su = Runtime.getRuntime().exec(new String[] { "/system/bin/su", "0", "chown",
						String.valueOf(android.os.Process.myUid()), device.getAbsolutePath() });

				// Access is checked again after chown, because a zero exit status alone does not
				// prove the file became readable and writable.
				if ((su.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
					throw new SecurityException();
				}
			} catch (Exception e) {
				throw new SecurityException();
			}
		}

		// The baudrate and flags parameters are not passed on; the literal values are.
		fileDescriptor = open(device.getAbsolutePath(), 115200, 0);
		if (fileDescriptor == null) {
			Log.e(TAG, "native open returns null");
			throw new IOException();
		}
		// Both streams wrap the same descriptor, so reads and writes share one open port.
		inputStream = new FileInputStream(fileDescriptor);
		outputStream = new FileOutputStream(fileDescriptor);
	}

	// ======================================================================
	// JNI native methods

	private native static FileDescriptor open(String path, int baudrate, int flags);

	public native void close();

	// ======================================================================
	// InitDevice

	static {
		// Runs once when the class loads, before open or close can be called.
		System.loadLibrary("serial_port");
	}

	/**
	 * The mount-state check result is not used; every caller gets the same fixed path, which
	 * readIdCardData joins with "/wltlib/zp.bmp".
	 */
	private static String getSDPath() {
		Log.e("Environment.MEDIA_MOUNTED", " mounted");
		// 存储状态只被查询，路径固定为 /mnt/sdcard/
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return "/mnt/sdcard/";
	}

	/**
	 * Returns null when the sys file is missing or reading it throws IOException, and callers then
	 * pick their own default port.
	 */
	private String detectPortPath() {
		String detectedPath = null;
		try {

			// 从sys文件中读取串口编号
			String portIdPath = "/sys/zhwpower/zhw_id";
			getSDPath();
			{
				File f = new File(portIdPath);
				// 文件不存在时返回null
				if (f.exists()) {
					BufferedReader bufReader = new BufferedReader(new FileReader(f));
					String idStr = bufReader.readLine();
					bufReader.close();
					// Values "0" to "4" map to /dev/ttyS0 to /dev/ttyS4, and any other first line
					// maps to /dev/ttyS0.
					if (idStr.equals("0")) {
						detectedPath = "/dev/ttyS0";
					} else if (idStr.equals("1")) {
						detectedPath = "/dev/ttyS1";
					} else if (idStr.equals("2")) {
						detectedPath = "/dev/ttyS2";
					} else if (idStr.equals("3")) {
						detectedPath = "/dev/ttyS3";
					} else if (idStr.equals("4")) {
						detectedPath = "/dev/ttyS4";
					} else {
						detectedPath = "/dev/ttyS0";
					}
				}

			}

		} catch (IOException ex) {
			// 读取失败时返回null
		}
		return detectedPath;
	}

	// 打开默认串口设备
	private void openDefaultPort() {
		String defaultPortPath = detectPortPath();
		if (defaultPortPath == null) {
			defaultPortPath = "/dev/ttyS0";
		}
		try {
			// Open failures are swallowed, so the streams stay null and later transceive calls end
			// in a caught NullPointerException and return null.
			openDevice(new File(defaultPortPath), 115200, 0);
		} catch (SecurityException e) {
		} catch (IOException e) {
		}
	}

	public final boolean InitIDCardDevice(Object paramContext) {
		String defaultPortPath = detectPortPath();
		// The fallback here is /dev/ttyS3, whereas openDefaultPort falls back to /dev/ttyS0.
		if (defaultPortPath == null) {
			defaultPortPath = "/dev/ttyS3";
		}
		Log.e("InitIDCardDevice", "    " + defaultPortPath);
		try {
			openDevice(new File(defaultPortPath), 115200, 0);
		} catch (SecurityException e) {
		} catch (IOException e) {
		}
		// Returns true even when the open failed; a failure shows up only when a later command
		// returns null or false.
		return true;
	}

	// AA AA AA 96 69 00 03 20 01 22
	public final boolean checkModuleStatus() {
		int status = 0;// 0 :正常 ，1：通信故障 ，2：数据不匹配
		byte[] cmd = new byte[10];
		cmd[0] = (byte) 0xaa;
		cmd[1] = (byte) 0xaa;
		cmd[2] = (byte) 0xaa;
		cmd[3] = (byte) 0x96;
		cmd[4] = (byte) 0x69;
		cmd[5] = 0x00;
		cmd[6] = 0x03;
		cmd[7] = 0x20;
		cmd[8] = 0x01;
		cmd[9] = 0x22;

		int[] datalenth = new int[2];
		// recvl is the whole 4096-byte receive buffer, so the index checks below cannot go out of
		// range. Bytes past a short frame are still zero from allocation.
		byte[] recvl = transceiveFramed(cmd, datalenth, 2000);

		if (recvl != null) {
			byte[] getdata = new byte[datalenth[0]];
			System.arraycopy(recvl, 0, getdata, 0, getdata.length);
		}
		// A null reply counts as a communication failure. Any other reply passes only if bytes 7
		// to 14 match the expected values exactly.
		if (recvl == null) {
			status = 1;
		} else if (recvl[7] != 0 || recvl[8] != 0 || recvl[9] != (byte) (0x9f)
				|| recvl[10] != 0 || recvl[11] != 0 || recvl[12] != 0 || recvl[13] != 0 || recvl[14] != (byte) (0x97)) {
			status = 2;
		}

		return status == 0;
	}

	// AA AA AA 96 69 00 03 20 02 21
	public final boolean checkCardReady() {
		int status = 0;// 0 :正常 ，1：通信故障 ，2：数据不匹配
		byte[] cmd = new byte[10];
		cmd[0] = (byte) 0xaa;
		cmd[1] = (byte) 0xaa;
		cmd[2] = (byte) 0xaa;
		cmd[3] = (byte) 0x96;
		cmd[4] = (byte) 0x69;
		cmd[5] = 0x00;
		cmd[6] = 0x03;
		cmd[7] = 0x20;
		cmd[8] = 0x02;
		cmd[9] = 0x21;
		int[] datalenth = new int[2];
		// Same check as checkModuleStatus, with a longer expected pattern running through byte 18.
		byte[] recvl = transceiveFramed(cmd, datalenth, 2000);

		if (recvl != null) {
			byte[] getdata = new byte[datalenth[0]];
			System.arraycopy(recvl, 0, getdata, 0, getdata.length);
		}
		if (recvl == null) {
			status = 1;
		} else if (recvl[7] != 0 || recvl[8] != 0 || recvl[9] != (byte) (0x90)
				|| recvl[10] != 0 || recvl[11] != 0 || recvl[12] != 0 || recvl[13] != 0 || recvl[14] != 0 || recvl[15] != 0 || recvl[16] != 0 || recvl[17] != 0 || recvl[18] != (byte) (0x9c)) {
			status = 2; // 不能读卡信息
		}
		return status == 0;
	}

	// 读取身份证信息，失败时返回null
	// AA AA AA 96 69 00 03 30 10 23
	public final IDCard readIdCardData() {

		int status = 0;// 0 :正常 ，1：通信故障 ，2：数据不匹配
		IDCard idcard = null;
		byte[] cmd = new byte[10];
		cmd[0] = (byte) 0xaa;
		cmd[1] = (byte) 0xaa;
		cmd[2] = (byte) 0xaa;
		cmd[3] = (byte) 0x96;
		cmd[4] = (byte) 0x69;
		cmd[5] = 0x00;
		cmd[6] = 0x03;
		cmd[7] = 0x30;
		cmd[8] = 0x10;
		cmd[9] = 0x23;
		int[] datalenth = new int[2];
		// Uses a 2500 ms deadline, longer than the 2000 ms of the other framed commands, because
		// the reply carries more than 1 KB.
		byte[] recvl = transceiveFramed(cmd, datalenth, 2500);
		int dlen = 0;
		int fplen = 0;
		int decdata = 0;
		// function status
		idcard = new IDCard();
		idcard.fpflag = false; // 是否有指纹
		// dlen is the frame length, header and checksum included, and it stays 0 when there is no
		// reply.
		if (recvl != null) {
			byte[] getdata = new byte[datalenth[0]];
			System.arraycopy(recvl, 0, getdata, 0, getdata.length);
			dlen = getdata.length;
			if (getdata.length > 1024)
				Log.e("getdata", "身份证数据长度:" + getdata.length);
		}
		if (recvl == null) {
			status = 1;// 通信错误
		} else if (recvl[7] != 0 || recvl[8] != 0 || recvl[9] != (byte) (0x90) || recvl[10] != 1 || recvl[11] != 0 || recvl[12] != 4 || recvl[13] != (byte) 0) {
			status = 2; // 不能读卡信息
		}
		// exchange data field
		if (dlen > 1299) // 数据长度里包含指纹数目信息
			fplen = (recvl[14] & 0xff) << 4 << 4;
		// The frame length selects the layout: 272 text bytes from offset 16, 1024 photo bytes
		// ending at 1295, then an optional fingerprint area, plus one checksum byte. So 1296 + 1 =
		// 1297 means no fingerprint, 1296 + 512 + 1 = 1809 means one, and 1296 + 1024 + 1 = 2321
		// means two. fplen, from the line above, is byte 14 times 256, so a byte 14 of 2 gives
		// 512.
		if (dlen == 1297) // 无指纹 + 身份证wlt
		{
			decdata = 1; // 文字信息+图片信息.
			Log.e("getdata", "文字信息+图片信息");
		} else if (dlen == 1297) {
			if (fplen != 0)
				Log.e("fplen", "无指纹");
			Log.e("getdata", "文字信息+图片信息+无指纹信息");
			decdata = 2;
		} else if (dlen == 1809) // 有1枚指纹
		{
			if (fplen == 512)
				Log.e("fplen", "1枚指纹");
			Log.e("getdata", "文字信息+图片信息+指纹1");
			decdata = 3;
		} else if (dlen == 2321) // 有2枚指纹
		{
			if (fplen == 1024)
				Log.e("fplen", "2枚指纹");
			Log.e("getdata", "文字信息+图片信息+指纹1+指纹2");
			decdata = 4;
		} else {
			// Any other length leaves decdata at 0, so nothing is decoded and the method returns
			// null.
			status = 3; // 数据不匹配
		}

		// Text field
		if (decdata > 0) {
			// Decoding also runs when status is 2, but the card is discarded at the end unless
			// status is 0.
			idcard = new IDCard();
			byte[] b = new byte[30]; // name
			// Each field is UTF-16LE, so the 30-byte name holds 15 characters before trimming.
			// Offsets run back to back: 16+30=46 (sex), 48 (nation), 52 (birthday), 68 (address),
			// 138 (ID number), 174 (issuer), 204 and 220 (validity dates), 236 (36 unused bytes),
			// then 272 (photo).
			System.arraycopy(recvl, 16, b, 0, b.length);
			idcard.name = decodeText(b);
			b = new byte[2];
			System.arraycopy(recvl, 46, b, 0, b.length); // sex
			idcard.sex = decodeText(b);
			// Only the text "1" maps to 男; every other value, an empty one included, becomes 女.
			if (idcard.sex.equalsIgnoreCase("1"))
				idcard.sex = "男";
			else
			    idcard.sex = "女";
			b = new byte[4];
			System.arraycopy(recvl, 48, b, 0, b.length); // nation
			idcard.nation = idcard.getNationName(decodeText(b));
			b = new byte[16];
			System.arraycopy(recvl, 52, b, 0, b.length); // birthday
			idcard.birthday = decodeText(b);
			b = new byte[70];
			System.arraycopy(recvl, 68, b, 0, b.length); // address
			idcard.address = decodeText(b);
			b = new byte[36];
			System.arraycopy(recvl, 138, b, 0, b.length); // idcardno
			idcard.idcardno = decodeText(b);
			b = new byte[30];
			System.arraycopy(recvl, 174, b, 0, b.length); // 签发机关
			idcard.grantdept = decodeText(b);
			b = new byte[16];
			System.arraycopy(recvl, 204, b, 0, b.length); // 起始日期
			idcard.userlifebegin = decodeText(b);
			b = new byte[16];
			System.arraycopy(recvl, 220, b, 0, b.length); // 截至日期
			idcard.userlifeend = decodeText(b);
			b = new byte[36];
			System.arraycopy(recvl, 236, b, 0, b.length);
			logHex("nouse", b);
			//  图片信息
			b = new byte[1024];
			System.arraycopy(recvl, 272, b, 0, b.length);
			idcard.wlt = b;

			// Deleting the old image first keeps a stale photo from being loaded below if this
			// read produces none.
			File file = new File("/mnt/sdcard/wltlib/zp.bmp");
			if (file.exists() && file.isFile()) {
				file.delete();
			}

			try {

				// The conversion runs only when e() returns 0. A result other than 1 from a() is
				// only logged, and any exception is logged and swallowed.
				int ret = IDCReaderSDK.e();
				if (ret == 0) {
					byte wlt[] = new byte[1384];
					byte btPKName[] = new byte[12];
					byte Baseinfo[] = { (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, (byte) 0x69, (byte) 0x05, (byte) 0x08,
							(byte) 0x00, (byte) 0x00, (byte) 0x90,  (byte) 0x01,
							(byte) 0x00, (byte) 0x04, (byte) 0x00, };
					btPKName[0] = 0x05;
					btPKName[1] = 0x00;
					btPKName[2] = 0x01;
					btPKName[3] = 0x00;
					btPKName[4] = 0x5b;
					btPKName[5] = 0x03;
					btPKName[6] = 0x33;
					btPKName[7] = 0x01;
					btPKName[8] = 0x5a;
					btPKName[9] = (byte) 0xb3;
					btPKName[10] = 0x1e;
					btPKName[11] = 0x00;
					for (int i = 0; i < Baseinfo.length; i++)
						wlt[i] = Baseinfo[i];
					// The 1024 photo bytes go in after a 14-byte preset header, at offset 270 of a
					// 1384-byte buffer.
					System.arraycopy(idcard.wlt, 0, wlt, 270, 1024);
					int unpackResult = IDCReaderSDK.a(wlt, btPKName);
					Log.e("IDCReaderSDK", "===unpack=======    " + unpackResult);
					if (unpackResult != 1) {
						Log.e("Readflage", "===->1   6" + ret);
					}
				} else {
					Log.e("IDCReaderSDK", "Init 初始化失败");
				}
			} catch (Exception e) {
				Log.e("IDCReaderSDK", " 异常 ");
			}

			// The path resolves to /mnt/sdcard//wltlib/zp.bmp, which is the same file deleted
			// above. A missing file throws FileNotFoundException, which is caught here and leaves
			// photoBmp null.
			try {
				FileInputStream in = new FileInputStream(getSDPath() + "/wltlib/zp.bmp");
				photoBmp = BitmapFactory.decodeStream(in);
				in.close();
				in = null;
			} catch (IOException e) {
				// 这里无需处理，则将值设置为null，用于上位机判断是否加载成功
				photoBmp = null;
			}
			// decodeResult reports only whether a bitmap could be decoded, not whether the text
			// fields were valid.
			if (photoBmp != null) {
				idcard.decodeResult = 1;
			} else {
				idcard.decodeResult = 0;
			}
		}
		Log.e("fpflag", ".fpflag = " + "无");

		if (decdata == 2) {
			Log.e("fpflag", ".fpflag = " + "有");
			idcard.fp = "有";
			idcard.fpflag = true;
			byte[] fp = new byte[1024];
			idcard.fpdata = fp;
		}
		// Two-fingerprint frames copy 1024 bytes from offset 1296. One-fingerprint frames copy 512
		// bytes into a 1024-byte array, leaving the rest zero.
		if (decdata == 3) {
			Log.e("fpflag", ".fpflag = " + "有");
			idcard.fp = "有";
			idcard.fpflag = true;
			byte[] fp = new byte[1024];
			System.arraycopy(recvl, 1296, fp, 0, 512);
			idcard.fpdata = fp;
		}
		if (decdata == 4) {
			Log.e("fpflag", ".fpflag = " + "有");
			idcard.fp = "有";
			idcard.fpflag = true;
			byte[] fp = new byte[1024];
			System.arraycopy(recvl, 1296, fp, 0, 1024);
			idcard.fpdata = fp;
		}

		// Any nonzero status (1 no reply, 2 bad status bytes, 3 unknown length) turns the result
		// into null.
		if (status == 0)
			Log.e("IDreadCard", "IDreadCard  ok");
		else
			idcard = null;
		return idcard;
	}

	// 读卡成功返回身份证信息，否则返回null
	public final IDCard ReadCard() {
		IDCard idcard = null;
		// Each step runs only if the previous one succeeded, so a missing module or absent card
		// never reaches the long read.
		if (checkModuleStatus()) {
			if (checkCardReady()) {
				idcard = readIdCardData();
			}
		}
		return idcard;
	}

	// AA AA AA 96 69 00 03 12 FF EE
	public final String Softmodulenumber() {
		int status = 0;// 0 :正常 ，1：通信故障 ，2：数据不匹配
		String softnumber = "";
		byte[] cmd = new byte[10];
		cmd[0] = (byte) 0xaa;
		cmd[1] = (byte) 0xaa;
		cmd[2] = (byte) 0xaa;
		cmd[3] = (byte) 0x96;
		cmd[4] = (byte) 0x69;
		cmd[5] = 0x00;
		cmd[6] = 0x03;
		cmd[7] = 0x12;
		cmd[8] = (byte) 0xff;
		cmd[9] = (byte) 0xee;
		int[] datalenth = new int[2];

		byte[] recvl = transceiveFramed(cmd, datalenth, 2000);
		if (recvl != null) {
			byte[] getdata = new byte[datalenth[0]];
			System.arraycopy(recvl, 0, getdata, 0, getdata.length);
			// At least 26 bytes are needed because the last 32-bit field spans bytes 22 to 25.
			if (getdata.length >= 26 && getdata[7] == 0 && getdata[8] == 0 && getdata[9] == (byte) 0x90) {
				// Each 16-bit part is little-endian. Bytes 0x05, 0x00 give 5, printed as "05".
				softnumber += String.format("%02d", getdata[10] + (getdata[11] << 8));
				softnumber += ".";
				softnumber += String.format("%02d", getdata[12] + (getdata[13] << 8));
				softnumber += "-";
				// Each 32-bit part is printed as ten zero-padded digits, so bytes 01 00 00 00 give
				// "0000000001". Segments join as "AA.BB-n-n-n".
				softnumber += String.format("%010d", readUnsignedInt32(getdata, 14));
				softnumber += "-";
				softnumber += String.format("%010d", readUnsignedInt32(getdata, 18));
				softnumber += "-";
				softnumber += String.format("%010d", readUnsignedInt32(getdata, 22));
			} else {
				status = 2;
			}
		} else {
			status = 1;
		}

		if (status != 0)
			softnumber = "error";

		return softnumber;
	}

	/**
	 * status starts at 1, so a reply whose bytes 9 and 10 match neither branch below returns null.
	 */
	public final String Read_ICSFZ_PHYIDNumber() {
		int status = 1;

		String PHYIDNumber = "";

		byte[] cmd = new byte[16];
		cmd[0] = 0x02;
		cmd[1] = 0x30;// 30 31 32 33 34 35 36 37 38 39
		cmd[2] = 0x30;
		cmd[3] = 0x30;
		cmd[4] = 0x34;
		cmd[5] = 0x33;
		cmd[6] = 0x32;
		cmd[7] = 0x34;
		cmd[8] = 0x31;
		cmd[9] = 0x30;
		cmd[10] = 0x30;
		cmd[11] = 0x30;
		cmd[12] = 0x30;
		cmd[13] = 0x37;
		cmd[14] = 0x33;
		cmd[15] = 0x03;

		int[] datalenth = new int[2];

		// This command uses the 0x02-framed protocol with ASCII payload digits, not the AA AA AA
		// 96 69 frame.
		byte[] recvl = transceiveSlow(cmd, 1000, datalenth);

		if (recvl != null) {
			byte[] getdata = new byte[datalenth[0]];
			System.arraycopy(recvl, 0, getdata, 0, getdata.length);
			if (getdata.length >= 19 && getdata[5] == 0x30 && getdata[6] == 0x30 && getdata[7] == 0x30 && getdata[8] == 0x30) {
				if (getdata[9] == 0x30 && getdata[10] == 0x3a) { // "0:"
					long n1 = 0, n2 = 0;

					// Each pair of ASCII digits is combined as a high and a low nibble. Bytes
					// '1','2' at 17 and 18 give n1 = 0x12 = 18. Bytes '0','1' at 15 and 16 and
					// '0','2' at 13 and 14 give n2 = (1 << 8) + 2 = 258.
					n1 += getdata[18] - 0x30;
					n1 += (getdata[17] - 0x30) << 4;

					n2 += getdata[16] - 0x30;
					n2 += (getdata[15] - 0x30) << 4;

					n2 = n2 << 8;
					n2 += getdata[14] - 0x30;
					n2 += (getdata[13] - 0x30) << 4;

					// With the numbers above the result is "018" + "00258" = "01800258", eight
					// digits for values up to 999 and 99999.
					PHYIDNumber += String.format("%03d", n1);
					PHYIDNumber += String.format("%05d", n2);
					Log.e("PHYIDNumber = ", PHYIDNumber);
					status = 0;
				} else if (getdata[9] == 0x30 && getdata[10] == 0x3b) { // "0;"
					// A "0;" reply falls back to the framed command. A null from it leaves status
					// at 1 and the result null.
					String EF04Number = Read_SFZ_PHYIDNumber();
					if (EF04Number != null) {
						PHYIDNumber = EF04Number;
						status = 0;
					}
				}
			} else {
				status = 2;
			}
		} else {
			status = 1;
		}

		if (status != 0)
			PHYIDNumber = null;

		return PHYIDNumber;
	}

	// AA AA AA 96 69 00 03 90 01 00
	public final String Read_SFZ_PHYIDNumber() {
		int status = 0;// 0 :正常 ，1：通信故障 ，2：数据不匹配
		String PHYIDNumber = null;
		byte[] cmd = new byte[10];
		cmd[0] = (byte) 0xaa;
		cmd[1] = (byte) 0xaa;
		cmd[2] = (byte) 0xaa;
		cmd[3] = (byte) 0x96;
		cmd[4] = (byte) 0x69;
		cmd[5] = 0x00;
		cmd[6] = 0x03;
		cmd[7] = (byte) 0x90;
		cmd[8] = 0x01;
		cmd[9] = 0x00;
		int[] datalenth = new int[2];

		byte[] recvl = transceiveFramed(cmd, datalenth, 2000);
		if (recvl != null) {
			byte[] getdata = new byte[datalenth[0]];
			System.arraycopy(recvl, 0, getdata, 0, getdata.length);
			// Byte 15 gives the three-digit part, and bytes 16 to 17 form a big-endian 16-bit
			// value. 0x12, 0x01, 0x02 give "018" + "00258", matching the ASCII variant's format.
			if (getdata.length >= 18 && getdata[7] == 0 && getdata[8] == 0 && getdata[9] == (byte) 0x90) {
				long n1 = getdata[15] & 0xFF;
				long n2 = ((getdata[16] & 0xFF) << 8) + (getdata[17] & 0xFF);

				PHYIDNumber = String.format("%03d", n1);
				PHYIDNumber += String.format("%05d", n2);
				Log.e("PHYIDNumber = ", PHYIDNumber);
				status = 0;
			} else {
				status = 2;
			}
		} else {
			status = 1;
		}

		if (status != 0)
			PHYIDNumber = null;

		return PHYIDNumber;
	}

	// 读取卡号：成功返回1，无应答返回0，状态错误返回-1，长度错误返回-2
	public final int getIDbaseshenzhen(byte[] cardno) {

		int len = 0;
		byte[] cmd = { 2, 0, 3, 0x32, 0x29, 0, 0x1b, 3 };

		int[] datalen = new int[2];
		// Fast variant with a 100 ms deadline. A complete frame has at least 7 bytes because its
		// length field is at least 2, so indexes 3 and 4 are always present.
		byte[] recvl = transceiveFast(cmd, 100, datalen);
		if (recvl != null) {
			byte[] getdata = new byte[datalen[0]];
			System.arraycopy(recvl, 0, getdata, 0, getdata.length);

			logHex("getIDbaseshenzhen", getdata);
			// Returns 0 when there is no reply, -1 for nonzero bytes 3 or 4, and -2 if the frame
			// is shorter than 15 bytes.
			if (getdata[3] != 0 || getdata[4] != 0)
				len = -1;
			else if (getdata.length < 15)
				len = -2; // 数据错误
			else if (((getdata[13] & 0xff) != 0x90) || ((getdata[14] & 0xff) != 0))
				len = -1;
			else {
				// A valid frame declares length 12, making 17 bytes. Up to 12 bytes starting at
				// offset 5 are copied, cut short to fit cardno.
				len = (getdata[1] << 8) + getdata[2];
				if (len != 12)
					len = -2; // 数据错误
				else {
					System.arraycopy(getdata, 5, cardno, 0, Math.min(cardno.length, getdata.length - 5));
					len = 1;
				}
			}
		}

		return len;
	}

	public final boolean lowreadmode() {
		byte[] cmd = new byte[7];
		cmd[0] = 2;
		cmd[1] = 0;
		cmd[2] = 2;
		cmd[3] = 0x31;
		cmd[4] = 0x21;
		cmd[5] = 0x10;
		cmd[6] = 3;

		int[] datalen = new int[2];
		boolean ok = false;
		// The frame has at least 7 bytes here, so bytes 3 to 6 can be read. Only the exact pattern
		// 0, 0, 0, 3 counts as success.
		byte[] recvl = transceiveFast(cmd, 100, datalen);
		if (recvl != null) {
			byte[] getdata = new byte[datalen[0]];
			System.arraycopy(recvl, 0, getdata, 0, getdata.length);

			logHex("lowreadmode", getdata);
			if (getdata[3] == 0 && getdata[4] == 0 && getdata[5] == 0 && getdata[6] == 3)
				ok = true;
			else
				ok = false;
		}

		return ok;
	}

	/**
	 * 删除单个文件
	 *
	 * @param path
	 *            ：文件路径
	 * @return
	 */
	private static boolean deleteFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return true;
		}
		if (file.exists() && file.isFile()) {
			file.delete();
		}
		// Returns true whether the file was absent, deleted or could not be deleted.
		return true;
	}

	private static String decodeText(byte[] temp) {
		String text = "";
		try {
			// Bytes that do not form whole characters are decoded by the platform charset rules.
			// Surrounding whitespace is removed, and if UTF-16LE is unavailable the result is "".
			text = new String(temp, "UTF-16LE").trim();
		} catch (UnsupportedEncodingException e) {
		}
		return text;
	}

	// 发送命令并接收以0x02开头的应答，超时1秒
	private byte[] transceiveSlow(byte[] cmd, long dwMilliseconds, int[] datalenth) {
		// Only the first datalenth[0] bytes of the returned 1024-byte buffer belong to the frame,
		// and callers copy that prefix. Before the write, one read drains stale bytes so an old
		// reply is not taken as this one.
		byte[] rbuf = new byte[1024];
		byte[] recv = new byte[1024];
		byte[] recvl = recv;
		datalenth[0] = 0;

		try {
			long TickCount = 0;
			int lenLeft = 0;
			int datalen = 0;
			int count = 0;

			// 清空接收缓存区
			if (inputStream.available() > 0)
				inputStream.read(rbuf);
			// 发送命令
			outputStream.write(cmd);
			// 等待命令响应
			TickCount = System.currentTimeMillis();
			// One deadline, measured from after the write, covers both the header wait and the
			// rest of the frame. The 1000 ms limit is fixed, and the dwMilliseconds argument does
			// not change it.
			while (true) {
				if ((System.currentTimeMillis() - TickCount) < 1000) {
					if (inputStream.available() > 0) {
						int len = inputStream.read(rbuf);
						if (len > recv.length - count)
							return null;
						System.arraycopy(rbuf, 0, recv, count, len);
						count += len;
						if (count > 5)
							break;
						Thread.sleep(10);
					}
				} else
					break;
			}
			if (count < 5)
				return null;
			// 检查同步头部
			if (recv[0] != 0x02)
				return null;
			// 计算数据长度
			datalen = ((recv[3] - 0x30) << 4) + (recv[4] - 0x30);
			// The length is two ASCII digits at bytes 3 and 4 read as hex nibbles. '1','2' gives
			// 0x12 = 18 payload pairs, so the whole frame is 18 * 2 + 8 = 44 bytes.
			if (datalen < 0x02)
				return null;

			// Frames that would not fit the 1024-byte buffer are rejected before any more is read.
			if (datalen * 2 + 5 + 3 > recv.length)
				return null;

			// Reading stops once the whole datalen * 2 + 8 byte frame has arrived. Fewer bytes by
			// the 1000 ms deadline returns null.
			lenLeft = datalen * 2 + 8 - count; // 接收超时时间=1秒
			datalenth[0] = datalen * 2 + 5 + 3;

			// 接收剩余的缓存区
			while (lenLeft > 0) {
				if ((System.currentTimeMillis() - TickCount) < 1000) {
					if (inputStream.available() > 0) {
						int len = inputStream.read(rbuf);
						if (len > recv.length - count)
							return null;
						System.arraycopy(rbuf, 0, recv, count, len);
						lenLeft -= len;
						count += len;
						Thread.sleep(10);
					}
				} else
					break;
			}
			if (lenLeft > 0)
				return null;
		} catch (NullPointerException e) {
			// A null stream from a failed open ends up here, so the method returns null instead of
			// throwing.
			recvl = null;
		} catch (Exception e) {
			recvl = null;
		}

		return recvl;
	}

	// 发送命令并接收以0x02开头的应答，超时100毫秒
	private byte[] transceiveFast(byte[] cmd, long dwMilliseconds, int[] datalenth) {
		byte[] rbuf = new byte[1024];
		byte[] recv = new byte[1024];
		byte[] recvl = recv;
		datalenth[0] = 0;

		try {
			long TickCount = 0;
			int lenLeft = 0;
			int datalen = 0;
			int count = 0;

			// 清空接收缓存区
			if (inputStream.available() > 0)
				inputStream.read(rbuf);
			// 发送命令
			outputStream.write(cmd);
			// 等待命令响应
			TickCount = System.currentTimeMillis();
			// Same flow as transceiveSlow but with a binary length field and a fixed 100 ms
			// deadline.
			while (true) {
				if ((System.currentTimeMillis() - TickCount) < 100) {
					if (inputStream.available() > 0) {
						int len = inputStream.read(rbuf);
						if (len > recv.length - count)
							return null;
						System.arraycopy(rbuf, 0, recv, count, len);
						count += len;
						if (count > 3)
							break;
						Thread.sleep(10);
					}
				} else
					break;
			}
			if (count < 3)
				return null;
			// 检查同步头部
			if (recv[0] != 0x02)
				return null;
			// 计算数据长度
			datalen = (recv[1] << 8) + recv[2];
			// The length is big-endian in bytes 1 and 2, and the full frame is that length plus 5.
			// A length of 12 gives a 17-byte frame.
			if (datalen < 0x02)
				return null;

			if (datalen + 3 + 2 > recv.length)
				return null;

			lenLeft = datalen + 5 - count; // 接收超时时间=100毫秒
			datalenth[0] = datalen + 3 + 2;

			// 接收剩余的缓存区
			while (lenLeft > 0) {
				if ((System.currentTimeMillis() - TickCount) < 100) {
					if (inputStream.available() > 0) {
						int len = inputStream.read(rbuf);
						if (len > recv.length - count)
							return null;
						System.arraycopy(rbuf, 0, recv, count, len);
						lenLeft -= len;
						count += len;
						Thread.sleep(10);
					}
				} else
					break;
			}
			if (lenLeft > 0)
				return null;
		} catch (NullPointerException e) {
			recvl = null;
		} catch (Exception e) {
			recvl = null;
		}

		return recvl;
	}

	// 发送命令并接收以AA AA AA 96 69开头、带异或校验的应答
	private byte[] transceiveFramed(byte[] cmd, int[] datalenth, long dwMilliseconds) {
		// Buffers are 4096 bytes because card-data replies reach 2321 bytes. The deadline comes
		// from the dwMilliseconds argument.
		byte[] rbuf = new byte[4096];
		byte[] recv = new byte[4096];
		byte[] recvl = recv;
		datalenth[0] = 0;

		try {

			int count = 0;

			// 清空接收缓存区
			if (inputStream.available() > 0)
				inputStream.read(rbuf);
			// 发送命令
			outputStream.write(cmd);
			// 等待命令响应
			long TickCount = System.currentTimeMillis();
			while (true) {
				if ((System.currentTimeMillis() - TickCount) < dwMilliseconds) {
					if (inputStream.available() > 0) {
						int len = inputStream.read(rbuf);
						if (len > recv.length - count)
							return null;
						System.arraycopy(rbuf, 0, recv, count, len);
						count += len;
						if (count > 7)
							break;
						Thread.sleep(10);
					}
				} else
					break;
			}
			// Seven bytes cover the five-byte sync header and the two-byte big-endian length.
			if (count < 7)
				return null;
			// 检查同步头部
			if (recv[0] != (byte) 0xaa || recv[1] != (byte) 0xaa || recv[2] != (byte) 0xaa || recv[3] != (byte) 0x96
					|| recv[4] != (byte) 0x69)
				return null;
			// 计算数据长度
			int recvlen = (recv[5] << 8) + recv[6];
			if (recvlen < 2 || recvlen + 7 > recv.length)
				return null;

			// The length counts everything after byte 6, so the frame is recvlen + 7 bytes. A
			// recvlen of 1290 gives the 1297-byte card frame.
			datalenth[0] = recvlen + 7;
			// 接收剩余的缓存区
			int lenLeft = (recvlen + 7) - count;
			while (lenLeft > 0) {
				if ((System.currentTimeMillis() - TickCount) < dwMilliseconds) {
					if (inputStream.available() > 0) {
						int len = inputStream.read(rbuf);
						if (len > recv.length - count)
							return null;
						System.arraycopy(rbuf, 0, recv, count, len);
						lenLeft -= len;
						count += len;
						// Waits 50 ms between chunks, longer than the other variants, giving the
						// device time to send large frames.
						Thread.sleep(50);
					}
				} else
					break;
			}
			if (lenLeft > 0)
				return null;

			int dwlen = recvlen + 7 - 5;
			// 检查数据校验和
			byte chk = xorChecksum(recv, 0, dwlen);
			// The XOR runs over recvlen + 2 bytes, from the length field through the last byte, so
			// a valid frame ends in the XOR of everything before it. For 00 03 20 01 the XOR is
			// 0x22, and 0x22 ^ 0x22 = 0.
			if ((chk) != 0)
				return null;
		} catch (NullPointerException e) {
			recvl = null;
			Log.e("commandReader", "NullPointerException");
		} catch (Exception e) {
			Log.e("commandReader", "Exception");
			recvl = null;
		}

		return recvl;
	}

	/**
	 * XORs length bytes beginning at index 5, where the frame length field starts.
	 */
	private static byte xorChecksum(byte[] data, int startIndex, int length) {
		byte chk = 0;
		for (int j = 0; j < (length); j++)
			chk ^= data[j + 5];

		return chk;
	}

	private static long readUnsignedInt32(byte[] buf, int offset) {
		long value = 0;
		// Little-endian. Bytes 78 56 34 12 give 0x12345678 = 305419896, never negative because
		// each byte is masked before shifting. The running sum is logged after each byte.
		for (int i = 0; i < 4; i++) {
			final int shift = i << 3; // i * 8;
			value += ((long) buf[i + offset] & 0xff) << shift;
			Log.e("byteArrayToInt", "  " + value);
		}
		return value;
	}

	private static void logHex(String tag, byte[] data) {
		String s = null;
		// Null or empty data logs a null message, and each byte is otherwise written as two
		// upper-case hex digits, such as 0x0A as "0A".
		if (data != null && data.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder("");
			for (int i = 0; i < data.length; i++) {
				String hv = Integer.toHexString(data[i] & 0xFF);
				if (hv.length() < 2) {
					stringBuilder.append(0);
				}
				stringBuilder.append(hv.toUpperCase());
			}
			s = stringBuilder.toString();
		}
		Log.e("LOG---->" + tag, s);
	}

	private static String bytesToHex(byte[] src) {
		final StringBuilder stringBuilder = new StringBuilder("");
		// Returns null for null or empty input. [0x0A, 0xFF] gives "0AFF".
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			String hv = Integer.toHexString(src[i] & 0xFF);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv.toUpperCase());
		}
		return stringBuilder.toString();
	}

	/**
	 * Pads with c or truncates to exactly n characters. ("ab", 4, '0') gives "ab00", ("abcdef", 4,
	 * c) gives "abcd", and null counts as "".
	 */
	private static String padRight(String s, int n, char c) {
		if (s == null || s.length() == 0)
			s = "";
		StringBuilder sb = new StringBuilder(s);
		if (sb.length() == n)
			return s;
		if (sb.length() > n) {
			sb.delete(n, sb.length());
			return s.substring(0, n);
		} else {
			while (sb.length() < n) {
				sb.append(c);
			}
			return sb.toString();
		}
	}

	public final Bitmap getPhotoBmp() {
		return photoBmp;
	}

	private InputStream getInputStream() {
		return inputStream;
	}

	private OutputStream getOutputStream() {
		return outputStream;
	}

}
