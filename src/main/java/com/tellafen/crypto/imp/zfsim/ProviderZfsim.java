/*
 * Exposes devices reached through zfSimKeyInterface as Device objects for the crypto framework.
 * initialize must report success first, because listDevices checks the initialized flag it sets
 * and returns an empty list until then. bindDevice can narrow listing to a fixed set of names;
 * when none are bound, listDevices asks zfSimKeyInterface to enumerate instead. Each DeviceZfsim
 * is built with this provider and the configured app name.
 */
package com.tellafen.crypto.imp.zfsim;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ProviderZfsim extends ProviderBase {
    private ProviderConfigZfsim config;

    private Context context;
    /**
     * Names kept by bindDevice; an empty list makes listDevices enumerate through
     * zfSimKeyInterface instead.
     */
    protected List<String> bindedDevice = new ArrayList<String>();

    public ProviderZfsim(ProviderConfigZfsim config){
        this.config = config;
    }

    @Override
    public ProviderConfigZfsim getConfig() {
        return config;
    }

    @Override
    public void setContext(Context context){
        this.context = context;
    }

    @Override
    public Context getContext(){
        return context;
    }


    /**
     * 初始化环境
     *
     * @return 是否成功
     */
    @Override
    public boolean initialize() {
        boolean success = true;
        // Cleared first so a failed or throwing initialize leaves the provider marked
        // uninitialized.
        setInitialized(false);
        try{
            if(zfSimKeyInterface.initialize(context)){
                LogUtil.info(getConfig().getName(), "module init success");
                setInitialized(true);
            }else{
                LogUtil.info(getConfig().getName(), "module init false");
                success = false;
            }
        }catch (Exception ex){
            LogUtil.error(getConfig().getName(), "init fail", ex);
            success = false;
        }
        return success;
    }

    /**
     * Only logs and clears the initialized flag; no device call is made, so listing returns
     * nothing until initialize succeeds again.
     */
    @Override
    public void finalize() {
        try {
            LogUtil.info(getConfig().getName(), "finalize ok");
        } catch (Throwable th) {
            LogUtil.error(getConfig().getName(), "finalize fail", th);
        }
        setInitialized(false);
    }

    @Override
    public void bindDevice(List<String> deviceType, List<String> deviceName){
        // Cleared before the null check, so each call replaces the previous binding and a null
        // argument leaves nothing bound.
        bindedDevice.clear();
        if (deviceName == null || deviceType == null){
            return;
        }
        // The two lists are paired by index: types ["other", "zfsim-key"] with names ["a", "b"]
        // bind only "b".
        for(int t=0; t<deviceType.size(); t++){
            if(deviceType.get(t).equals("zfsim-key")){
                bindedDevice.add(deviceName.get(t));
            }
        }
    }

    @Override
    public List<? extends Device> listDevices() {
        List<DeviceZfsim> devices = new ArrayList<DeviceZfsim>();
        if (!isInitialized()) {
            return devices;
        }
        try{
            List<String> deviceNames = null;
            if (bindedDevice.isEmpty()){
                deviceNames = zfSimKeyInterface.listDevices();
            }else{
                deviceNames = bindedDevice;
            }
            LogUtil.debug(getConfig().getName(), "getDeviceList find slot count " + deviceNames.size());
            for (int i = 0; i < deviceNames.size(); i++) {
                DeviceZfsim device = new DeviceZfsim(this, deviceNames.get(i),config.getAppName());
                devices.add(device);
                LogUtil.debug(getConfig().getName(), "add device,id=" + deviceNames.get(i));
            }
        }catch(Exception ex){
            // Failures are logged, not thrown; devices added before the failure are still
            // returned.
            LogUtil.error(getConfig().getName(), "list devices failed", ex);
        }
        return devices;
    }
}
