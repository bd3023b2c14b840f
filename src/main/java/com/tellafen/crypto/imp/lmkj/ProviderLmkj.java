/*
 * Loads a hardware key driver library through SOF_DeviceLib over a transport picked from the
 * config, then lists the keys it finds as DeviceLmkj objects. setContext must come before
 * initialize, since the Bluetooth check and library loading both use the context. initialize sets
 * the flag that listDevices checks, and finalize clears it. bindDevice can narrow later listings
 * to chosen names.
 */
package com.tellafen.crypto.imp.lmkj;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.util.ArrayList;
import java.util.List;

public class ProviderLmkj extends ProviderBase{
	
	/**
	 * 本地设备蓝牙设置（必须）
	 */
	private Context context;
	/**
	 * 供应商配置信息
	 */
	private ProviderConfigLmkj config;
	
	/**
	 * 绑定过的设备
	 */
	protected List<String> bindedDevice = new ArrayList<String>();
	
	/**
	 * 绑定过的设备类型
	 */
	protected List<String> bindedType = new ArrayList<String>();


	@Override
	public ProviderConfigLmkj getConfig() {
		return this.config;
	}

	public ProviderLmkj(ProviderConfigLmkj config) {
		this.config = config;
	}

	@Override
	public void setContext(Context context) {
		this.context=context;
	}
	
	@Override
	public Context getContext() {
		return this.context;
	}
	
	@Override
	public boolean initialize()  {
		// Cleared first, so a failed or throwing re-initialization leaves the provider marked
		// uninitialized.
		setInitialized(false);
		try {
			if (this.config.getCommunicateType().equals("bluetooth")) {
				// BluetoothManager exists only from API level 18, so older systems skip straight
				// to loading the library.
				if(Build.VERSION.SDK_INT>=18){//蓝牙设置，系统版本4.3及以上
					//判断手机是否支持蓝牙
					BluetoothManager bluetoothManager=(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter bluetoothAdapter=bluetoothManager.getAdapter();
					if(bluetoothAdapter==null){
						return false;
					}
					//判断蓝牙是否已经打开，未打开则先打开蓝牙
					if(!bluetoothAdapter.isEnabled()){
						Intent enableBtIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						context.startActivity(enableBtIntent);
					}
				}
				//初始化龙脉设备
				int rtn = SOF_DeviceLib.SOF_LoadLibrary(this.context, "1","mToken K5","com.longmai.security.plugin.driver.ble.BLEDriver",  null, new String[]{""});
				if (rtn != 0) {
					LogUtil.error(getConfig().getName(), "init fail");
					return false;
				}
			}else if (this.config.getCommunicateType().equals("otg")) {
				int rtn = SOF_DeviceLib.SOF_LoadLibrary(this.context, "1","mToken OTG","com.longmai.security.plugin.driver.otg.OTGDriver",  "", new String[]{""});
				if (rtn != 0) {
					LogUtil.error(getConfig().getName(), "init fail");
					return false;
				}
			}else if (this.config.getCommunicateType().equals("TF")) {
				int rtn = SOF_DeviceLib.SOF_LoadLibrary(this.context, "1","mToken TF","com.longmai.security.plugin.driver.tf.TFDriver",  "", new String[]{""});
				if (rtn != 0) {
					LogUtil.error(getConfig().getName(), "init fail");
					return false;
				}
			}
			// A communicate type matching none of the three branches loads nothing and still
			// reaches this success path.
			LogUtil.info(getConfig().getName(), "module init success");
			setInitialized(true);

			return true;
		} catch (Exception err) {
			LogUtil.error(getConfig().getName(), "init fail", err);
		}

		return false;
	}

	@Override
	public void finalize() {
		try {
			LogUtil.info(getConfig().getName(), "finalize ok");
		} catch (Throwable err) {
			LogUtil.error(getConfig().getName(), "finalize fail",err);
		}
		setInitialized(false);
	}


	@Override
	public void bindDevice(List<String> deviceType, List<String> deviceName) {
		// Cleared before the null check, so each call replaces the last binding and a null list
		// removes filtering. Both lists share an index: types [lmkj-key, other] with names [A, B]
		// bind only A; a shorter name list throws IndexOutOfBoundsException.
		this.bindedDevice.clear();
		if (deviceName == null || deviceType == null) 
			return;
		for (int i = 0; i < deviceType.size(); i++) {
			if (deviceType.get(i).equals("lmkj-key"))
				this.bindedDevice.add(deviceName.get(i));
		}

	}

	@Override
	public List<? extends Device> listDevices() {
		List<DeviceLmkj> devices = new ArrayList<DeviceLmkj>();
		if (!isInitialized()) {
			return devices;
		}
		try {
			List<String> deviceNames =new ArrayList<String>();
			int rtn=SOF_DeviceLib.SOF_EnumDevices(context,deviceNames);
			// A nonzero return is logged with the library's last error code; if checkMessage
			// throws, the catch below logs it and an empty list is returned.
			if (rtn != 0) {// 如果获取设备数失败，说明设备异常,抛出异常；
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getConfig().getName(), "枚举蓝牙设备失败，错误码:"+ errCode);
				ErrorMessage.checkMessage(errCode,null);
			}
			LogUtil.debug(getConfig().getName(), "getDeviceList find slot count "+ deviceNames.size());
			for (int i = 0; i < deviceNames.size(); i++) {
				if (bindedDevice.isEmpty() || bindedDevice.contains(deviceNames.get(i))) {
					DeviceLmkj d=new DeviceLmkj(this, deviceNames.get(i),config.getAuthCode(),config.getAppName(),config.getContainerName());
					devices.add(d);
					LogUtil.debug(getConfig().getName(), "add device,id="+ deviceNames.get(i));
				}
			}
		} catch (Exception err) {
			LogUtil.error(getConfig().getName(), "list devices failed",err);
		}
		return devices;
	}

}
