/*
 * Builds the device list for a provider backed by zfnzSimKeyInterface. initialize() must succeed
 * first, because listDevices() returns an empty list while the provider is not initialized.
 * bindDevice() fills bindedDevice with the names whose type is "zfnzsim-key". While that list is
 * non-empty, listDevices() uses it instead of asking the module to enumerate, and each name
 * becomes a DeviceZfnzsim tied to this provider and the configured app name.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ProviderZfnzsim extends ProviderBase{ 
    // 记录绑定的设备
    protected List<String> bindedDevice = new ArrayList<String>();
    
    protected List<String> bindedType = new ArrayList<String>();
    // 配置信息
    private ProviderConfigZfnzsim config;

    public ProviderZfnzsim(ProviderConfigZfnzsim config ) {
        this.config = config;
    }

    @Override
    public ProviderConfigZfnzsim getConfig() {
        return config;
    }

    /**
     * 初始化模块
     * @return 成功返回true，否则false
     */
    @Override
    public boolean initialize() {
        boolean result = true;
        // Cleared first so that a failed or throwing re-initialization leaves the provider marked
        // uninitialized instead of keeping an earlier success.
        setInitialized(false);

        try {
            if (!zfnzSimKeyInterface.initialize(getContext())) {    
            	LogUtil.info(getConfig().getName(), "module init false");
                result = false;
            } else {               
            	LogUtil.info(getConfig().getName(), "module init success");
            	setInitialized(true);	 
            }
            
        } catch (Exception e) {
            LogUtil.error(getConfig().getName(),"init fail", e);
            result = false;
        }
        return result;
    }


    /**
     * 卸载模块
     */
    @Override
    public void finalize() {
        try {
        	LogUtil.info(getConfig().getName(),"finalize ok");
        } catch (Throwable e) {
            LogUtil.error(getConfig().getName(),"finalize fail", e);
        }
        setInitialized(false);
    }

    /**
     * 绑定设备
     * @param deviceType 待绑定的设备类型
     * @param deviceName 待绑定的设备名称
     */
    @Override
    public void bindDevice(List<String> deviceType, List<String> deviceName) {
        // 清除已绑定的设备
    	bindedDevice.clear();
    	
        // The clear above still takes effect on null input, so passing null unbinds every device
        // and listDevices() falls back to enumeration.
        if (deviceName == null || deviceType == null) {
            return;
        }

        // 执行设备绑定
        for (int i = 0; i < deviceType.size(); i++) {  
        	// The two lists are read at the same index, so deviceName must be at least as long as
        	// deviceType; types ["x","zfnzsim-key"] with names ["a","b"] bind only "b".
        	if (deviceType.get(i).equals("zfnzsim-key")) { 
        		bindedDevice.add(deviceName.get(i));
        	}       	     
        }
    }


    @Override
    public List<? extends Device> listDevices() {
        
    	List<DeviceZfnzsim> devices = new ArrayList<DeviceZfnzsim>();       
        // 如果未初始化，不应该进到这个函数
        if (isInitialized()) {
            try{  
            	// Points at the bound list itself when one exists; the module is enumerated only
            	// when nothing is bound.
            	List<String> deviceNames;
                // 未绑定设备时从模块枚举
                if (bindedDevice.isEmpty()) {  
                	deviceNames = zfnzSimKeyInterface.listDevices();                	
                }
                else{
                	deviceNames = bindedDevice;
                }
               
                LogUtil.debug(getConfig().getName(), "getDeviceList find slot count "
                        + deviceNames.size());

                for (int i = 0; i < deviceNames.size(); i++) {  
                	DeviceZfnzsim device = new DeviceZfnzsim(this, deviceNames.get(i),
                    		config.getAppName());
                    devices.add( device);
                    
                    LogUtil.debug(getConfig().getName(), "add device,id="+deviceNames.get(i));
                }
            } catch (Exception e) {
            	// A failure is only logged, so callers get whatever devices were added before it,
            	// possibly none.
            	LogUtil.error(getConfig().getName(),"list devices failed", e);
            }
        }

        return devices;

    }
}
