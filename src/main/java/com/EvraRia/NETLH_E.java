/*
 * Wraps a native fingerprint-module library and adds Java helpers that chain its command calls.
 * The Cmd* natives report through an int return and, for most commands, a one-element _ErrFlag
 * array. The chaining helpers count a step as done only when the return is 1 and _ErrFlag[0] is
 * 0x00, skip the remaining commands after the first failure, and leave that step's values in the
 * caller's ret and _ErrFlag arrays. Device feature buffers 1 and 2 are state shared across calls:
 * Extract, Verify, Save and searchFinger load or read them, so call order matters. Image helpers
 * move a 256x360 one-byte-per-pixel image, and Raw2Bmp, makebmp and getbmp convert it to and from
 * a layout with a 1078-byte prefix.
 */
package com.EvraRia;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class NETLH_E  {
	private int handle;

	/**
	 * Init calls this with -1 for both arguments and treats only a return of exactly 1 as success.
	 */
	public native int ConfigCommParameterUDisk(int iUDisk, int iDebugMode);

	public native int GetLastCommErr();

	public native int GetLastCommSystemErr();

	public native void CommClose();

	public native int CmdDeviceInitGetPath(byte[] _Path);

	/**
	 * 向设备发送连接好的信号
	 */
	public native int CmdDeviceConnect();

	/**
	 * 设备连接断开，下电
	 */
	public native int CmdDeviceDeConnect();

	/**
	 * 硬件信息
	 */
	public native int CmdHandDevice();

	/**
	 * 硬件置位
	 */
	public native int CmdDeviceReset(int[] _ErrFlag);

	/**
	 * 检查传感器上是否有手指
	 */
	public native int CmdDetectFinger(int[] _ErrFlag);

	/**
	 * 采集一幅原始图像
	 */
	public native int CmdGetRawImage(int[] _ErrFlag);
	
	/**
	 * 采集一幅修正图像（256*360象素）
	 */
	public native int CmdGetRedressImage(int[] _ErrFlag);
	
	/**
	 * 上传原始图像数据
	 */
	public native int CmdUpLoadRawImage(byte[] _RawBuf);
	
	public native int CmdUpLoadRawImage(int[] _ErrFlag);
	
	/**
	 * 上传修正图像数据
	 */
	public native int CmdUpLoadRedressImage(byte[] _RedressBuffer);
	
	/**
	 * 上传修正为256X360图像数据
	 */
	public native int CmdUpLoadRedressImage256x360(byte[] _RawBuf);
	
	/**
	 * 下载指纹图像
	 */
	public native int CmdDownLoadImage(byte[] _ImageBuf);
	
	/**
	 * 生成特征
	 */
	public native int CmdGenChar(int _BufferID,int[] _ErrFlag);
	

	/**
	 * 读取原始图像缓冲区
	 */
	public native int CmdGetRawImageBuf(byte[] _RawBuf);
	
	/**
	 * 上传特征
	 */
	public native int CmdPutChar(int BufferID, byte[] _CharBuf,int[] _ErrFlag);
	
	/**
	 * 上传特征(扩展)
	 */
	public native int CmdPutCharExt(int BufferID, byte[] _CharBuf,int[] _ErrFlag);
	
	/**
	 * 精确比对
	 */
	public native int CmdMatchChar(int[] _RetScore,int[] _ErrFlag);
	

	/**
	 * 搜索指纹
	 */
	public native int CmdSearchChar(int iMinMbIndex, int[] _RetMbIndex,int[] _RetScore,int[] _ErrFlag);

	/**
	 * 合并特征（生成模板）
	 */
	public native int CmdMergeChar(int[] _RetCharLength,int[] _ErrFlag);
	
	/**
	 * 存储模板
	 */
	public native int CmdStoreChar(int _StoreMbIndex, int[] _RetMbIndex,int[] _RetScore,int[] _ErrFlag);

	/**
	 * 读出模板
	 */
	public native int CmdGetChar(int BufferID, byte[] _CharBuf,int[] _ErrFlag);
	
	
	/**
	 * 读出模板(扩展)
	 */
	public native int CmdGetCharExt(int BufferID, byte[] _CharBuf,int[] _ErrFlag);
	

	
	/**
	 * 删除模板
	 */
	public native int CmdDelChar(int iMbIndex,int[] _ErrFlag);
	
	/**
	 * 清空指纹库
	 */
	public native int CmdEmptyChar(int[] _ErrFlag);
	
	
	/**
	 * 蜂鸣
	 */
	public native int CmdOnBeep();
	

	/**
	 * 质量评定
	 */
	public native int CmdOnDefinition(byte[] _RawBuf, int iLength);
	
	

	
	/**
	 * 设置波特率
	 */
	public native int CmdSetBaudRate(int iBaudRate,int[] _ErrFlag);

	
	/**
	 * 读出模板表
	 */
	public native int CmdGetMBIndex(byte[] _MBIndex,int iPage,int iBufSize,int[] _ErrFlag);
	
	/**
	 * 测试程序
	 */
	public native int CmdTestPro();
	
	/**
	 * 读记事本
	 */
	public native int CmdReadNoteBook(int iPageID, byte[] _Buffer,int[] _ErrFlag);
	
	
	/**
	 * 写记事本
	 */
	public native int CmdWriteNoteBook(int iPageID, byte[] _Buffer,int[] _ErrFlag);
		
	/**
	 * 擦除程序标志
	 */
	public native int CmdEraseProgram(int[] _ErrFlag);
	
	public native int CmdWriteMbIndex(int _Month,int _Year,int[] _ErrFlag);
	
	public native int CmdSetCmosPara(int ParaNum,int ParaVal,int[] _ErrFlag);
	
	public native int CmdSetSecurLevel(int para,int[] _ErrFlag);//设置指纹识别安全等级
	
	public native int CmdDownLoadData(byte[] buffer, int length);
	
	/**
	 * extractFromRaw loads a caller-supplied image through this before generating a feature in
	 * buffer 1.
	 */
	public native int CmdDownLoadImagebyte(byte[] buffer, int length);  //下载图像数据，用于特征提取
	
	public native int CmdStoreCardExt(int card,int index,int[] errFlag);
	
	public native int CmdReadParaTable(PARA_TABLE _ParaTable,int[] _ErrFlag);
	
	public native int CmdResumeFactory(int[] _ErrFlag);
	
	public native int CreatBmp(String str,byte[] buf,int buf_w,int buf_h);
	
	public native int CmdStoreCharExt(int _ID,int iBufNum,int[] _ErrFlag);
	
	public native int CmdReadNoteSF(int index,byte[] array,int[] _ErrFlag);
	
	public native int CmdWriteNoteSF(int index,byte[] array,int[] _ErrFlag);
	
	public native void SetTimeOutValue(int _timeout);//设置超时时间
	public native int GetTimeOutValue();             //获得超时时间
	public native int CmdGetBeepTime(int[] _ErrFlag);
	public native int CmdSetBeepTime(int _Time);
	
	public native int CmdVerifyChar(int _RetCharNum,int _MBIndex,int[] _RetScore,int[] _ErrFlag);
	
	static
	{
		// Runs once when the class is initialized; if the library cannot be found, loadLibrary
		// throws UnsatisfiedLinkError out of class initialization.
		System.loadLibrary("ZAZFinger_BR");
	}
	
	public NETLH_E()
	{    
	}
	
	public int CmdDeviceGetChmod(int i)
	{
		int totalret = 1;
		byte[] _Path = new byte[128];
		CmdDeviceInitGetPath(_Path);
		String spath = new String(_Path );
		// The native path arrives as zero-terminated bytes and indexOf(0) finds the terminator; if
		// the 128 bytes hold no zero, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		String sspath = spath.substring(0, spath.indexOf(0));
		// su runs chown with these arguments, no shell: this app's user becomes the node's owner, so
		// it gets the node's owner access and other apps get nothing more.
		String[] command = { "su", "0", "chown", String.valueOf(android.os.Process.myUid()), sspath };
		Log.e("sspath", sspath);
		// Only an exception from starting su or waiting gives 0; a refused or failed chown still
		// returns 1.
		try {
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
        } catch (Exception e) {
        	totalret = 0;
        }
		return totalret;
	}
	
	public String CmdError(int[] _ErrFlag)
	{
		String tempstr = "";
		// Only element 0 is read. Codes 0x00 through 0x1b each have their own message, and any
		// other value, negative ones included, falls to the default.
		switch(_ErrFlag[0])
		{
		case 0x00:
			tempstr = "成功";
			break;
		case 0x01:
			tempstr = "数据包接收错误";
			break;
		case 0x02:
			tempstr = "设备地址错误";
			break;
		case 0x03:
			tempstr = "通信密码错误";
			break;
		case 0x04:
			tempstr = "传感器上没有手指";
			break;
		case 0x05:
			tempstr = "从传感器上获取图像失败";
			break;
		case 0x06:
			tempstr = "生成特征失败";
			break;
		case 0x07:
			tempstr = "指纹不匹配";		
			break;
		case 0x08:
			tempstr = "没搜索到指纹";
			break;
		case 0x09:
			tempstr = "特征合并失败";		
			break;
		case 0x0a:
			tempstr = "将模板存库时地址序号超出指纹库范围";
			break;
		case 0x0b:
			tempstr = "从指纹库读模板出错";
			break;
		case 0x0c:
			tempstr = "上传特征失败";		
			break;
		case 0x0d:
			tempstr = "上传图像失败";		
			break;
		case 0x0e:
			tempstr = "删除模板失败";
			break;
		case 0x0f:
			tempstr = "清空指纹库失败";		
			break;
		case 0x10:
			tempstr = "残留指纹或传感器窗口的按指长时间未移开";
			break;
		case 0x11:
			tempstr = "指定位置没有有效模板";
			break;
		case 0x12:
			tempstr = "指纹重复，需要注册的指纹已经在FLASH中注册";
			break;
		case 0x13:
			tempstr = "该地址中不存在指纹模板";
			break;
		case 0x14:
			tempstr = "获取模板索引长度溢出";
			break;
		case 0x15:
			tempstr = "设置波特率失败";
			break;
		case 0x16:
			tempstr = "擦除程序标志失败";			
			break;
		case 0x17:
			tempstr = "系统复位失败";
			break;
		case 0x18:
			tempstr = "操作FLASH出错";
			break;
		case 0x19:
			tempstr = "记事本地址溢出";
			break;
		case 0x1a:
			tempstr = "设置参数错误";		
			break;
		case 0x1b:
			tempstr = "命令不存在";		
			break;
			
		default:
			tempstr = "其他错误";
			break;
		}
		return tempstr;	
		
	}
	
	public boolean Init()
	{
		int iUDisk = -1;
		int debugMode = -1;
		//调用通信配置接口		
		if( ConfigCommParameterUDisk(iUDisk,debugMode) ==1)
			return true;
		else
			return false;
	}
	
	public boolean Close()
	{
		// CommClose's outcome is never observed, so Close reports true in every case.
		CommClose();
		
		return true;
	}
	
	//提取特征
	public byte[] Extract(int iBuffer, int[] ret, int[] _ErrFlag)
	{
		// 810 bytes is the feature size this class uses, also in extractFromRaw. The array is
		// returned even when a step fails, and it is all zero if CmdGenChar fails, so callers must
		// check ret[0] and _ErrFlag[0] rather than the bytes.
		byte[] charbuf = new byte[810];		
		
		//生成特征
		ret[0] = CmdGenChar(iBuffer, _ErrFlag);

		if(1==ret[0])
		{
			if(_ErrFlag[0]==0x00)
			{
				ret[0] = CmdGetCharExt(iBuffer, charbuf, _ErrFlag);
			}
		}
		
		return charbuf;
	}
	
	
	//捕获指纹  原始数据
	public byte[] CaptureRaw(int[] ret, int[] _ErrFlag)
	{
		// 256*360 = 92160 bytes, one per pixel. Detect, capture and upload run in that order, each
		// only after the previous one returned 1 with flag 0x00. On failure the zeroed buffer is
		// returned, and ret[0] and _ErrFlag[0] hold the failing step's values.
		byte[] rawbuf = new byte[256*360];	
		//检测手指按下
		ret[0] = CmdDetectFinger(_ErrFlag);
		if(1==ret[0])
		{
			if(_ErrFlag[0]==0x00)
			{   
				//采集修正图像
				 ret[0] = CmdGetRedressImage(_ErrFlag);
				 if(1==ret[0])
				 {
				    if(_ErrFlag[0]==0x00)
                    {
					     //上传图像数据
					     ret[0] = CmdUpLoadRedressImage256x360(rawbuf);
				    }
				 }
			}
		}
	
		return rawbuf;
	}
	

	//捕获指纹   BMP数据  
	public byte[] CaptureBmp(int[] ret, int[] _ErrFlag)
	{
		// 256*360 + 54 + 1024 = 93238 bytes, the size of Raw2Bmp's output, but only the first
		// 92160 are filled by the upload and read by Raw2Bmp. Unlike CaptureRaw, no finger check
		// runs first.
		byte[] rawbuf = new byte[256*360+54+1024];	
		
		ret[0] = CmdGetRedressImage(_ErrFlag);
		try{
			Log.d("*** Thread.sleep ***","Thread.sleep:270");	
		// The 270 ms pause runs whether or not the capture succeeded; an interrupt only ends it
		// early.
		Thread.sleep(270);
		}catch(InterruptedException e){}
		if(1==ret[0] && _ErrFlag[0]==0x00)
		{
			Log.d("*** CmdGetChar ***"," CaptureBmp  1 ret=:"+ret[0]);	
			ret[0] = CmdUpLoadRedressImage256x360(rawbuf);
			Log.d("*** CmdGetChar ***"," CaptureBmp 2 "+" ret=:"+ret[0]);	
		}
		// Conversion runs unconditionally, so a failed capture still yields a full-size image
		// whose pixel area is all zero; ret[0] and _ErrFlag[0] tell the caller which case
		// occurred.
		return Raw2Bmp(rawbuf);
	}
	

	//获得指纹质量评分
	public int GetQualityScore( byte[] raw, int buflenth )
	{

		int score = 0;
		// The native return is passed through unchecked, so its range and meaning are those of
		// CmdOnDefinition.
		score = CmdOnDefinition(raw, buflenth);
		
		return score;
	}
	
	//比对特征 返回对比值
	public int Verify(byte[] template1, byte[] template2, int[] ret, int[] _ErrFlag) {
		// The score CmdMatchChar writes here stays local. The caller sees only 100 for a match or
		// 0 otherwise, with ret and _ErrFlag left from the last step that ran.
		int[] _RetScore = new int[1];// 比对分数
		Log.d("*** test_E ***"," exec Verify in");
		
		// With a null template1, buffer 1 keeps its current feature, for example from Extract(1, ...),
		// and the step is treated as if it succeeded.
		if(template1 != null)
		{
			ret[0] = CmdPutCharExt(1, template1, _ErrFlag);
		}
		else
		{
			ret[0] = 1;
			_ErrFlag[0] = 0;
		}
		
		Log.d("*** CmdGetChar ***","Verify CmdPutCharExt  1 ret=:"+ret[0]+",_ErrFlag[0] = " +_ErrFlag[0]);	
		if (1 == ret[0]) {
			if (_ErrFlag[0] == 0x00) {
					
				// 上传特征2	
				ret[0] = CmdPutCharExt(2, template2 , _ErrFlag);
				Log.d("*** CmdGetChar ***","Verify CmdPutCharExt  2 ret=:"+ret[0]+",_ErrFlag[0] = " +_ErrFlag[0]);	
					
				if (1 == ret[0]) {
					if (_ErrFlag[0] == 0x00) {
						// 精确比对
						ret[0] = CmdMatchChar(_RetScore, _ErrFlag);
						if (1 == ret[0]) {
							if (_ErrFlag[0] == 0x00) {
								return 100;
							}
						}
					}
				}
			}
		}
		return 0;
	}
	
	//保存模板到指定Index
	public int Save(byte[] template, int index, byte[] bs, int[] ret, int[] _ErrFlag, int[] _RetMbIndex, int[] _RetScore)
	{
		// 判断模板序号是否超出范围
		if (index > 5000) {
			return 0;
		} 

		// The template is staged in buffer 1, replacing any feature there, before it is stored at
		// index.
		ret[0] = CmdPutCharExt(1, template, _ErrFlag);

		if (1 == ret[0]) {
			if (_ErrFlag[0] == 0x00) {
				// 保存到特定的Slot中 MBIndex
				ret[0] = CmdStoreChar(index, _RetMbIndex,_RetScore, _ErrFlag);
				if (1 == ret[0]) {
					if (_ErrFlag[0] == 0x00) {						
						return 1;
					}
				}
			}
		}	
		return 0;
	}
	
	//删除指定Index的存储模板 字符串表示的Index
	public int Del(String id, int[] ret, int[] _ErrFlag)
	{
		//Index转化
		int index = Integer.parseInt(id);
		if (index > 5000) {
			return 0;
		}
		//根据Index删除
		ret[0] = CmdDelChar(index, _ErrFlag);
		if (1 == ret[0]) {
			if (_ErrFlag[0] == 0x00) {
				return 1;
			}
		}	
		return 0;
	}

	//清空指纹库
	public int Clear(int[] _ErrFlag)
	{
		// The command's return stays local instead of going to a caller array; 1 comes back only
		// when it is 1 and the flag is 0x00.
		int ret = CmdEmptyChar( _ErrFlag);
		if (1 == ret) {
			if (_ErrFlag[0] == 0x00) {
				return 1;
			}
		}	
		return 0;	
	}
	
	public byte[] Raw2Bmp(byte[] fpRaw)
	{
		
		// Layout: 54 header bytes, then a 256-entry palette of 4 bytes each at 54..1077, then
		// 256*360 pixel bytes from offset 1078, 93238 bytes in all. fpRaw must hold at least 92160
		// bytes or the copy throws ArrayIndexOutOfBoundsException.
		byte[] bmpbuf = new byte[256*360+54+1024];
		int i;
		byte[] head = new byte[54];
		
		// Header bytes not assigned below keep Java's default of 0.
		head[0] = 0x42;
		head[1] = 0x4D;
		head[2] = 0;
		head[5] = 0;
		head[6] = 0;
		head[7] = 0;
		head[8] = 0;
		head[9] = 0;
		head[10] = 0x36;
		head[11] = 0x04;
		head[12] = 0;
		head[13] = 0;
		head[14] = 0x28;
		head[15] = 0;
		head[16] = 0;
		head[17] = 0;
		
		//设置宽
		head[18] = 0;
		head[19] = 0x01;
		head[20] = 0;
		head[21] = 0;
		
		//设置高
		head[22] = 0x68;
		head[23] = 0x01;
		head[24] = 0;
		head[25] = 0;
		
		head[26] = 0x01;
		head[27] = 0;
		head[28] = (byte)0x08;
		head[29] = 0;
		
		for(i=0; i < 54;i++) //设置文件头
		{
			bmpbuf[i] = head[i];
		}
		// j is a byte, so after 127 it wraps to -128, but the stored bit patterns still run 0x00
		// through 0xFF over the 256 entries. Each entry gets equal blue, green and red, rising by
		// one.
		byte j = 0;
		for(i=54; i < 1078; i+=4) //设置调色板
		{
			bmpbuf[i+2] = j;	//red
			bmpbuf[i+1] = j;	//green
			bmpbuf[i] = j;		//blue
			bmpbuf[i+3] = 0;	
			j++;
		}
		
		for(i=0 ; i < 256*360; i++)//设置图像
		{
			// Pixel bytes are copied in fpRaw's order with no reordering.
			bmpbuf[i+1078] = fpRaw[i];
		}
		return bmpbuf;
		
	}    
	
	//生成bmp文件
	public int makebmp(byte[] fpRaw, String path) {  
		try {
			File file = new File(path);
			// createNewFile does nothing if the file exists, and FileOutputStream then truncates
			// it, so an existing file is overwritten. Returns 1 after the whole array is written
			// and 0 on any IOException.
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			out.write(fpRaw);
			out.close();
			return 1;

		} catch (IOException e) {
			Log.d("*** makebmp ***","makebmp is error");
		}

		return 0;
	
	}
	
	//获取bmp数据
	public byte[] getbmp(String path, int length) {  
		byte[] bs =new byte[length];
		try {
			File file = new File(path);
			FileInputStream in= new FileInputStream(file);  
			// Skipping 1078 bytes jumps over the prefix Raw2Bmp writes, so with length 92160 bs
			// receives the pixel area. On an IOException the array comes back holding whatever was
			// read before it.
			in.skip(1078);  
			in.read(bs);
			} catch (IOException e) {
				Log.d("*** getbmp ***","makebmp is error");
			}
		return bs;
	
	}
	
	public String searchFinger(byte[] fpchar, byte[] bs,  
			int[] ret, int[] _ErrFlag) {
		// Returns the empty string on any failure, otherwise the first slot CmdSearchChar reports,
		// as a decimal string; the other nine slots and all scores are discarded. The search uses
		// the feature placed in buffer 1, with 1 passed as iMinMbIndex.
		String index = "";
		//搜索参数
		int[] _RetMbIndex=new int[10]; //页号
		int[] _RetScore=new int[10];   //比对分数

		//上载特征
		ret[0]  = CmdPutCharExt(1, fpchar,_ErrFlag);
		if (1 == ret[0]) {
			if (_ErrFlag[0] == 0x00) {
				//搜索指纹
				ret[0] = CmdSearchChar(1, _RetMbIndex, _RetScore, _ErrFlag);
				if (1 == ret[0]) {
					if (_ErrFlag[0] == 0x00) {
						index = Integer.toString(_RetMbIndex[0]);

					}
				}
			}
		}
		return index;
	}

	
	//给定raw数据的特征提取
	public byte[] extractFromRaw(byte[] pRawData, int length, int i,
			int[] ret, int[] _ErrFlag)
	{
		//保存的特征值
		byte[] charbuf = new byte[810];
		
		// If the download fails, the zeroed 810-byte buffer is returned. On success, Extract
		// generates into buffer 1, so the feature also stays there for a later Verify with a null
		// template1.
		ret[0] = CmdDownLoadImagebyte(pRawData, length);
		
		if(1==ret[0])
		{
			// Extract overwrites ret[0] and _ErrFlag, so afterwards they describe generation or
			// readback, not the download.
			charbuf = Extract(1, ret, _ErrFlag);
		}
		
		return charbuf;
	}
}
