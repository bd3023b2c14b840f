/*
 * Wraps the device calls of a single shared SmartCTCAPI object as static methods for an Android
 * app: Bluetooth discovery, connecting, applications and containers, PINs, files, digests,
 * signing, public-key and symmetric ciphers, certificates and key import. initialize must run
 * first, because it stores the context and adapter and registers the broadcast receiver that fills
 * deviceList and ends the scan wait in listDevices. Handles then pass from call to call:
 * connectDevice gives the device handle, openApplication an application handle, and openContainer
 * a container handle, each written into element 0 of a caller's long array. Many methods return
 * the native status unchanged, where 0 means success, while login, logout, genRandom, Sign and
 * GenRSAKeyPair throw instead. The byte layouts read by byteToInt, Byte2ECCPublickeyBlob and
 * Byte2RSAPublickeyBlob are shared by the key import and encryption paths.
 */
package com.tellafen.crypto.imp.zfsim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SignException;
import com.zf.simkeycmdapi.SimKeyCmd;
import com.zf.smart.SmartCTCAPI;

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
 * Every member is static, so the adapter, context, device list and scan flag form one state for
 * the whole process, and every caller shares it.
 */
public class zfSimKeyInterface {

    public static final String LOG_TAG = "ZfSimKey";

    /**
     * Counts one-second sleeps in scanLeDevice, so one scan waits at most about 10 seconds for
     * discovery to finish.
     */
    private final static long SCAN_PERIOD = 10; 

    /**
     * Stays null until initialize succeeds, and scanLeDevice uses it without a null check, so
     * listDevices needs a successful initialize first.
     */
    private static BluetoothAdapter mBluetoothAdapter;

    /**
     * Set by initialize and used to register and unregister mReceiver; a later initialize replaces
     * it.
     */
    static Context context = null;

    /**
     * Created when the class loads; every device call in this class goes through this single
     * instance.
     */
    private static SmartCTCAPI smartapi = new SmartCTCAPI();

    private static SimKeyCmd cmdapi = null;

    /**
     * Holds the addresses of matching devices. listDevices returns this same list object, so the
     * next listDevices call clears what an earlier caller still holds.
     */
    private static List<String> deviceList = new ArrayList<String>();

    private static String connectedDevAddr = null; 

    /**
     * Never assigned anywhere in this class, so it stays 0; GetFileInfo returns it on success.
     * listContainers declares its own local ret, which hides this field.
     */
    private static int ret = 0;

    /**
     * Set to true by mReceiver on ACTION_DISCOVERY_FINISHED and by uninitialize, and polled once a
     * second by the wait loop in scanLeDevice.
     */
    private static boolean scanBluetoothFinished = false;

    /**
     * Algorithm id passed to SKF_DigestInit by SM3DigestInit.
     */
    private static long SGD_SM3 = 0x00000001;

    /**
     * Returns false only when the platform has no default Bluetooth adapter. Otherwise it requests
     * that the adapter be enabled and returns true at once, without waiting for the adapter to
     * come on.
     */
    public static boolean initialize(Context appContext)
    {
        context = appContext;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Returning here skips registerBluetoothBroadcastReceiver, so the receiver is not
        // registered, and unregisterBluetoothBroadcastReceiver catches the exception this causes.
        if (mBluetoothAdapter == null){
            return false;
        }
        mBluetoothAdapter.enable();
        registerBluetoothBroadcastReceiver();

        return true;
    }

    /**
     * Cancels any discovery, sets the scan flag and unregisters the receiver. It uses context, so
     * it expects initialize to have been called at least once.
     */
    public static void uninitialize()
    {
        Log.d(LOG_TAG, "onDestory...");
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
            // A scanLeDevice loop running on another thread sees this flag at its next one-second
            // check and stops waiting.
            scanBluetoothFinished = true;
        }
        unregisterBluetoothBroadcastReceiver();
    }

    /**
     * Blocks the calling thread for up to SCAN_PERIOD seconds while scanLeDevice waits. The
     * addresses are added by mReceiver through addDevice while it waits, not by this method.
     */
    public static List<String> listDevices()
    {
        // Clears the list first so the result holds only devices reported during this scan.
        deviceList.clear();
        scanLeDevice(true);
        return deviceList;
    }

    /**
     * Adds an address only if it is not listed yet, the device reports a name, and the name
     * contains the marker string. Any exception is printed and swallowed so one bad record does
     * not reach the receiver. The rssi argument is not used.
     */
    private static void addDevice(BluetoothDevice device, int rssi) {
        try{
            boolean deviceFound = false;

            // Discovery can report the same device more than once, so existing addresses are
            // compared first to keep each address in the list only once.
            for (String listDev : deviceList)
            {
                if (listDev.equals(device.getAddress()))
                {
                    deviceFound = true;
                    break;
                }
            }
            if (!deviceFound) {
                String name=device.getName();
                // A device that reports no name is dropped here, even if the same device would
                // match once its name is known.
                if(name==null)return;

                String address=device.getAddress();
                Log.d(LOG_TAG, String.format("找到设备:%s", address)); 
                // 只添加广播名称为 SIMKEY 的设备
                if (name.contains("ZHONGFU-SIMKEY-V2.0"))
                {
                	Log.d(LOG_TAG, String.format("添加设备:%s", name)); 
                	deviceList.add(address);
                }
            }
        }catch (Exception e){
            // Swallowing the exception keeps the broadcast receiver running for later ACTION_FOUND
            // events.
            e.printStackTrace();
        }
    }

    /**
     * With enable true it runs classic discovery through startDiscovery and blocks until the
     * receiver reports that discovery finished or SCAN_PERIOD one-second sleeps pass. It then
     * cancels discovery in both cases. With enable false it only cancels discovery.
     */
    private static void scanLeDevice(boolean enable) {
        if (enable) {
            Log.d(LOG_TAG, "start Le scanning ...");
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
                scanBluetoothFinished = true; 
            }
            // Clears the flag so the loop below waits for the end of the discovery started next.
            scanBluetoothFinished = false; 
            mBluetoothAdapter.startDiscovery();
            long cycletimes = SCAN_PERIOD;
            // For example, if ACTION_DISCOVERY_FINISHED arrives 4.5 seconds in, the loop sees the
            // flag after the fifth sleep. An interrupted sleep skips the decrement, so that second
            // is simply waited again.
            while (!scanBluetoothFinished && cycletimes != 0) {
                try{
                    Thread.sleep(1000);
                    cycletimes--;
                }catch(InterruptedException ie){
                    ie.printStackTrace();
                }
            }
            Log.d(LOG_TAG, "stop Le scanning after " + SCAN_PERIOD + " seconds ...");
            // Cancelling here as well stops a discovery that was still running when the 10 sleeps
            // ran out.
            mBluetoothAdapter.cancelDiscovery();
            scanBluetoothFinished = true;
        } else {
            Log.d(LOG_TAG, "stop Le scanning ...");
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Passes the address string's bytes in the platform default charset. The device handle is
     * written into hHandle[0] and the status is returned unchanged.
     */
    public static long connectDevice(String address, long[] hHandle){
        byte[] adr = address.getBytes();
        long rv = smartapi.SKF_ConnectDev(adr, hHandle);
        Log.d("smart--SKF_ConnectDev", "ret=" +
                Long.toHexString(rv));
        Log.d(LOG_TAG, String.format("连接设备:%d", hHandle[0]));
        return rv;
    }

    /**
     * The application name is passed as default-charset bytes, and the opened handle is written
     * into hApplication[0] for openContainer, listContainers, login and the file methods.
     */
    public static long openApplication(long hDev, String appName,
                                       long[] hApplication) {
        long rv = smartapi.SKF_OpenApplication(hDev, appName.getBytes(),
                hApplication);
        Log.d("smart--SKF_OpenApplication", Long.toHexString(rv));
        return rv;
    }

    /**
     * Closes an application handle from openApplication and returns the status; closApplication
     * makes the same call with a different log tag.
     */
    public static long closeApplication(long hApplication)
    {
        long rv = smartapi.SKF_CloseApplication(hApplication);
        Log.d("smart--closeApplication", Long.toHexString(rv));
        return rv;
    }

    /**
     * A single receiver instance is registered for two actions. ACTION_FOUND passes the device and
     * its RSSI to addDevice. ACTION_DISCOVERY_FINISHED sets the flag that ends the wait in
     * scanLeDevice.
     */
    private final static BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device;
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                device.getName();
                // The RSSI is read as a short from the extras and widened to int for addDevice.
                short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                addDevice(device, rssi);
            }else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                scanBluetoothFinished = true; 
            }
        }
    };

    /**
     * Registers the same receiver under two separate filters, one per action.
     */
    private static void registerBluetoothBroadcastReceiver(){
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter);        

    }

    private static void unregisterBluetoothBroadcastReceiver(){
        try {
            // One unregisterReceiver call removes the receiver under both filters registered
            // above.
            context.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // not registered: initialize returned false before registering it
        }
    }

    /**
     * Fills dvinfo and devAuthAlgId[0] only when the device call returns 0; on failure the
     * caller's objects are left untouched and only the status comes back.
     */
    public static long getDeviceInfo(long hDev, Device.DeviceInfo dvinfo,
                                     long[] devAuthAlgId){

        SmartCTCAPI.DEVICEINFO devInfo = new SmartCTCAPI.DEVICEINFO();
        long rv = smartapi.SKF_GetDevInfo(hDev, devInfo);
        Log.d("smart--SKF_GetDevInfo", Long.toHexString(rv));
        if (rv == 0)
        {
            // trim removes characters up to and including space, so zero bytes that pad the
            // fixed-size serial field are removed. For example, "A1B2" followed by zero bytes
            // becomes "A1B2".
            dvinfo.setSerialNumber(new String(devInfo.SerialNumber).trim());
            // Versions are written as major.minor; major 2 and minor 10 give "2.10".
            dvinfo.
                    setFirmwareVersion(devInfo.FirmwareVersion.major
                            + "." + devInfo.FirmwareVersion.minor);
            dvinfo.setHardwareVersion(devInfo.HWVersion.major 
                    + "." + devInfo.HWVersion.minor);
            // Unlike the serial number, the label is not trimmed, so any padding bytes in the
            // field stay in the string.
            dvinfo.setLabel(new String(devInfo.Label));
            devAuthAlgId[0] = devInfo.DevAuthAlgId; 
        }
        return rv;
    }

    /**
     * Disconnects the device handle from connectDevice and returns the status.
     */
    public static long disConnect(long hDev)
    {   
        Log.d(LOG_TAG, String.format("断开连接开始,handle=%d",hDev));
        long rtn = smartapi.SKF_DisConnectDev(hDev);
        Log.d(LOG_TAG, String.format("断开连接完成,ret=%d, handle=%d",rtn,hDev));
        return rtn;
    }

    /**
     * Makes the same device call as closeApplication.
     */
    public static long closApplication(long hApp){
        long rtn = smartapi.SKF_CloseApplication(hApp);
        Log.d("smart--SKF_CloseApplication", Long.toHexString(rtn));
        return rtn;
    }

    /**
     * Uses two calls: the first passes a null buffer to get the size of the name list in
     * pulSize[0], and the second fills a buffer of that size. Names in the buffer end with single
     * zero bytes and the list ends with two. Any failing call returns an empty array.
     */
    public static String[] listContainers(long hApplication) {
        List<String> list = new ArrayList<String>();
        long ret = 0;
        final int MAX_NAME_LEN = 64;
        long pulSize[] = new long[2];
        // Seeds the size with 64 * 4 = 256 before the query call, which writes the real size.
        pulSize[0] = MAX_NAME_LEN * 4;
        ret = smartapi.SKF_EnumContainer(hApplication, null, pulSize);
        Log.d("smart--SKF_EnumContainer", Long.toHexString(ret));
        if (ret != 0) {
            return new String[0];
        }
        Log.d("smart--SKF_EnumContainer len is ", Long.toHexString(pulSize[0]));
        byte[] szConName = new byte[MAX_NAME_LEN];
        // A reported size of 0 means the application holds no containers.
        if (pulSize[0] == 0) {
            return list.toArray(new String[0]);
        }else{
            byte[] szConNameList = new byte[(int) pulSize[0]];
            ret = smartapi.SKF_EnumContainer(hApplication, szConNameList, pulSize);
            Log.d("smart--SKF_EnumContainer", Long.toHexString(ret));
            if (ret != 0) {
                return new String[0];
            }
            // Two leading zero bytes mean an empty name list.
            if (szConNameList[0] == 0 && szConNameList[1] == 0) {
                return new String[0];
            }
            long nConNameListLen = pulSize[0];
            int nameCount = 0;
            // This pass only checks that at least one terminator exists before the end of the
            // list; the count itself is not used after the zero check below.
            for (int i = 0; i < (int) pulSize[0]; ++i) {
                if (szConNameList[i] == 0) {
                    ++nameCount;

                    if (szConNameList[i + 1] == 0) {
                        break;
                    }
                }
            }
            if(nameCount == 0) return new String[0];

            // For example, the buffer "a",0,"bc",0,0: at i=1, len=1 adds "a" and start becomes 2.
            // At i=4, len=2 adds "bc", and buffer[5] is 0, so the loop stops.
            int index=0,start=0;
            for (int i = 0; i < (int) nConNameListLen; ++i) {
                if (szConNameList[i] == 0) {
                    // Zero-length segments are skipped, so the result never holds an empty name.
                    int len=i - start;
                    System.arraycopy(szConNameList, start, szConName, 0,len);
                    start = i + 1;  
                    if (len != 0) {
                        // Names are decoded with the platform default charset.
                        list.add(new String(szConName, 0,len));           
                        ++index;
                    }
                    if (szConNameList[i + 1] == 0) {
                        break; 
                    }
                }
            }            
        }
        return list.toArray(new String[list.size()]);  
    }

    /**
     * The opened container handle is written into hContainer[0] for the certificate, key and
     * signing methods.
     */
    public static long openContainer(long hApplication, String containerName,
                                     long[] hContainer) {
        long rv = 0L;
        rv = smartapi.SKF_OpenContainer(hApplication,
                containerName.getBytes(), hContainer);
        Log.d("smart--SKF_OpenContainer", Long.toHexString(rv));
        return rv;
    }

    /**
     * Closes a container handle from openContainer or CreateContainer.
     */
    public static long closeContainer(long hContainer) {
        long rv = smartapi.SKF_CloseContainer(hContainer);
        Log.d("smart--SKF_CloseContainer", Long.toHexString(rv));
        return rv;
    }

    /**
     * On success, type 1 writes "RSA" and type 2 writes "SM2" into containerType[0]. Any other
     * type leaves the array unchanged and replaces the status with 0xFFFFFFFF.
     */
    public static long getContainerInfo(long hContainer,
                                        String[] containerType){
        long[] conType = new long[2];
        long rv = smartapi.SKF_GetContainerType(hContainer, conType);
        Log.d("smart--SKF_GetContainerType", Long.toHexString(rv));
        if (rv == 0)
        {
            if (conType[0] == 1)
            {
                containerType[0] = "RSA";
            } else if (conType[0] == 2)
            {
                containerType[0] = "SM2";
            } else
            {
                // 0xFFFFFFFF is an int literal equal to -1, so the long the caller receives is -1,
                // not 4294967295.
                rv = 0xFFFFFFFF;
            }
        }
        return rv; 
    }

    /**
     * signFlag 1 exports the signing certificate and any other value the other one. Returns null
     * if either device call fails, otherwise a copy of exactly the reported length. The certLen
     * argument is not used.
     */
    public static byte[] getCert(long hContainer,int signFlag,
                                 int certLen) {

        boolean bSignFlag = false;
        if(signFlag == 1){
            bSignFlag = true;
        }
        byte[] temp = null;
        final int MAX_CERT_LEN = 4 * 1024;
        byte[] pbCert = new byte[MAX_CERT_LEN];
        long[] pulCertLen = new long[2];
        // A null buffer asks only for the length, which is written into pulCertLen[0].
        long rv = smartapi.SKF_ExportCertificate(hContainer,
                bSignFlag, null, pulCertLen);
        Log.d("smart--SKF_ExportCertificate", Long.toHexString(rv));
        if (rv != 0) {
            return temp;
        }

        Log.d("smart--SKF_ExportCertificate len is ",
                Long.toHexString(pulCertLen[0]));

        // The length from the query is passed again as the size of the 4 KB buffer. For example, a
        // reported 1200 gets 1200 bytes copied into the result.
        long rv1 = smartapi.SKF_ExportCertificate(hContainer,
                bSignFlag, pbCert, pulCertLen);
        Log.d("smart--SKF_ExportCertificate",
                Long.toHexString(rv1));
        if (rv1 != 0) {
            return temp;
        }
        // Copies out only the bytes the device wrote, so the 4096-byte buffer's unused tail is
        // dropped.
        temp = new byte[(int) pulCertLen[0]];
        System.arraycopy(pbCert, 0, temp, 0,
                (int) pulCertLen[0]);
        return temp;
    }

    /**
     * Verifies PIN type 1 on the application handle. Success returns normally, and every nonzero
     * status throws. Three statuses get specific exceptions and any other status gets a plain
     * LoginException.
     */
    public static void login(long hApplication, String pin) 
            throws LoginException, DeviceException
    {
        long ret_s=0;
        long[] pulRetryCount;
        pulRetryCount = new long[1];
        ret_s = smartapi.SKF_VerifyPIN(hApplication, 1, pin.getBytes(),
                pulRetryCount);
        Log.d("smart--SKF_VerifyPIN", Long.toHexString(ret_s));
        Log.d("smart--SKF_VerifyPIN pulRetryCount",
                Long.toHexString(pulRetryCount[0]));
        // For statuses 0x0A000025 and 0x0A000023 a LoginException is thrown with the message set
        // in that branch, and for 0x0A000024 the retry count the device reported travels in
        // PasswordWithRetryTimesException.
        if (ret_s != 0) {
            if (ret_s == 0x0A000025) {
                LoginException ex = new LoginException();
                ex.setDetailMessage("设备已锁定！");
                throw ex;
            }
            if (ret_s == 0x0A000023) {
                LoginException ex = new LoginException();
                ex.setDetailMessage("设备已移除！");
                throw ex;
            }
            if(ret_s == 0x0A000024) {
                // The remaining retry count is narrowed from long to int for the exception.
                PasswordWithRetryTimesException ex = new PasswordWithRetryTimesException((int) pulRetryCount[0]);
                throw ex;
            }
            // Any other nonzero status gets a LoginException with no detail message.
            throw new LoginException();
        }
    }

    /**
     * Clears the application's verified-PIN state. Any nonzero status throws, so a value returned
     * from here is always 0.
     */
    public static long logout(long hApplication) throws DeviceException
    {
        long rv = 0L;
        rv = smartapi
                .SKF_ClearSecureState(hApplication);
        if (rv != 0) {
            throw new DeviceException();
        }
        return rv;
    }

    /**
     * Changes PIN type 1. On failure it always throws SetPasswordException: with the locked
     * message when the retry count is 0, otherwise with the message
     * PasswordWithRetryTimesException builds from the remaining count.
     */
    public static void ChangePin(long hApplication, String oldPin,String newPin) 
            throws SetPasswordException,DeviceException{
        long[] pulRetryCount = new long[1];
        long ret_s = 0;
        ret_s = smartapi.SKF_ChangePIN(hApplication, 1,
                            oldPin.getBytes(),newPin.getBytes(),
                            pulRetryCount);
        if (ret_s !=0){
                SetPasswordException ex = new SetPasswordException();
                if(pulRetryCount[0] == 0){
                    ex.setDetailMessage("设备已锁定！");
                    throw ex;
                }
                // The retry exception is built only to borrow its detail message;
                // SetPasswordException is what the caller receives.
                PasswordWithRetryTimesException p = new PasswordWithRetryTimesException((int) pulRetryCount[0]);
                ex.setDetailMessage(p.getDetailMessage());
                throw ex;
        }
    }

    /**
     * Returns length random bytes from the device, or throws DeviceException on any nonzero
     * status.
     */
    public static byte[] genRandom(long hDev,int length) throws DeviceException {
        byte[] ucRandom =new byte[length];
        if (smartapi.SKF_GenRandom(hDev, ucRandom, length) != 0) {
            throw new DeviceException();
        }
        return ucRandom;
    }

    /**
     * Deletes a file by name from the application and returns the status.
     */
    public static long DeleteFile(long hApplication,String fileName){

        long rv = 0;
        rv = smartapi.SKF_DeleteFile(hApplication, fileName.getBytes());
        Log.d("smart--SKF_DeleteFile",
                Long.toHexString(rv));
        return rv;
    }

    /**
     * Creates a file sized exactly data.length, public (0xFF) or user-protected (0x10) for both
     * reads and writes, and then writes all of data at offset 0. The returned status is that of
     * the write, unless a create or delete fails first and its status is returned instead.
     */
    public static long WriteFile(long hApplication,String fileName,byte[] data,boolean needLogin) 
            throws DeviceException{

        // The file is created with exactly data.length bytes, so a later write of more data to the
        // same file needs this method again, which deletes and recreates it.
        long ulFileSize = data.length;
        long ulReadRights = 0xFF;		// 公开
        long ulWriteRights = 0xFF;
        if (needLogin) {
            ulReadRights = 0x10;//SECURE_USER_RIGHT;
            ulWriteRights = 0x10;//SECURE_USER_RIGHT;
        }
        
        long rv = 0;
        rv = smartapi.SKF_CreateFile(hApplication, fileName.getBytes(), ulFileSize, ulReadRights, ulWriteRights);
        if( rv != 0){
            // 文件已存在时先删除再重新创建
            if (rv == 0x0A00002F)
                    {
                        rv = smartapi.SKF_DeleteFile(hApplication, fileName.getBytes());
                        Log.d("smart--SKF_DeleteFile",
                                Long.toHexString(rv));
                        if (rv == 0) {
                            rv = smartapi.SKF_CreateFile(hApplication, fileName.getBytes(), ulFileSize, ulReadRights, ulWriteRights);
                            Log.d("smart--SKF_CreateFile",
                                Long.toHexString(rv));
                        }
                        else {
                            return rv;
                        }
                    }
            else{
                return rv;
            }
        }      

       // The file is always written from offset 0 with the full array.
       rv = smartapi.SKF_WriteFile(hApplication, fileName.getBytes(), 0, data, data.length);
       Log.d("smart--SKF_WriteFile",
                                        Long.toHexString(rv));
       return rv;
    }

    /**
     * On success it copies size and rights into element 0 of each out array and returns the static
     * ret, which is 0. On failure the arrays stay untouched and the device status is returned.
     */
    public static long GetFileInfo(long hApplication,String fileName,long[] size,long[] readRight,long[] writeRight) 
            throws DeviceException{

        SmartCTCAPI.FILEATTRIBUTE pFileInfo = new SmartCTCAPI.FILEATTRIBUTE();
        long rv=0;
        rv = smartapi.SKF_GetFileInfo(hApplication,fileName.getBytes(),pFileInfo);
            
        if(rv==0){
            size[0] = pFileInfo.FileSize;
            readRight[0] = pFileInfo.ReadRights;
            writeRight[0] = pFileInfo.WriteRights;
            rv = ret;
        }
        return rv;
    }

    /**
     * Reads up to size bytes from offset 0 into data, which must have room for size bytes, and
     * returns the status.
     */
    public static long ReadFile(long hApplication,String fileName,long size,byte[] data) 
            throws DeviceException{
        long[] ulOutdata = new long[1];
        ulOutdata[0] = size;
        long rv=0;
            rv = smartapi.SKF_ReadFile(hApplication,fileName.getBytes(),0,
                                       size,
                                       data,
                                       ulOutdata);
        return rv;
    }

    /**
     * Appends the application's file names to the caller's list, using the same size query and
     * zero-separated parsing as listContainers but with a fixed 1024-byte buffer. An empty list
     * returns 0 without adding anything.
     */
    public static long EnumFile(long hApplication,List<String> data) 
            throws DeviceException{

        byte[] szFileList = new byte[1024];
        long[] pulSize = new long[2];
        long rv=0;
        // A null buffer asks only for the size. If this query fails, its status is returned and
        // data is left unchanged.
        rv = smartapi.SKF_EnumFiles(hApplication, null, pulSize);
        if(rv == 0x00000000)
        {
            rv = smartapi.SKF_EnumFiles(hApplication,  szFileList, pulSize);    

            // Two leading zero bytes mean no files, reported as success.
            if((szFileList[0] == 0) && (szFileList[1] == 0)) return 0x00;
            long nFileNameListLen = pulSize[0];
            int nameCount = 0;
            for (int i=0; i<(int)pulSize[0]; ++i) {
                if (szFileList[i]== 0) {
                    ++nameCount;
                    if (szFileList[i + 1] == 0) {
                        break;
                    }
                }
            }
            if(nameCount == 0) return 0;
            final int MAX_NAME_LEN = 64;
            byte[] szFileName = new byte[MAX_NAME_LEN];

            int index=0,start=0;
            for (int i=0; i<(int)nFileNameListLen; ++i) {
                if (szFileList[i] == 0) {
                    int len=i-start;
                    System.arraycopy( szFileList, start, szFileName, 0,len);
                    start=i+1;     
                    if (len != 0) {
                        data.add(new String(szFileName,0,len));  
                        ++index;
                    }
                    if (szFileList[i + 1] == 0) {
                        break;
                    }
                }
            }
        }
        return rv;
    }

    /**
     * Turns a key in the 132-byte layout read by Byte2ECCPublickeyBlob into a blob, then starts an
     * SM3 digest on the device with it and a fixed 16-byte ID argument. The hash handle goes into
     * hHash[0] for SM3DigestUpdate and SM3DigestFinal.
     */
    public static long SM3DigestInit(long hDev, byte[] bBlob, long[] hHash)
    {
        SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
        Byte2ECCPublickeyBlob(bBlob,blobKey);

        // The key blob and the 16-byte ID are passed with the digest start, so the device can mix
        // them into the hash; the bytes passed to SM3DigestUpdate are hashed after that.
        long rtn = smartapi.SKF_DigestInit(hDev, SGD_SM3, blobKey, "1234567812345678".getBytes(), 16, hHash);
        return rtn;
    }

    /**
     * May be called repeatedly between SM3DigestInit and SM3DigestFinal, with dataLen bytes of
     * bData each time.
     */
    public static long SM3DigestUpdate(long hHash, byte[] bData, long dataLen)
    {
        long rtn = smartapi.SKF_DigestUpdate(hHash, bData, dataLen);
        return rtn;
    }

    /**
     * The digest is written into bHash, and dataLen[0] passes its length between the caller and
     * the device.
     */
    public static long SM3DigestFinal(long hHash, byte[] bHash, long[] dataLen)
    {
        long rtn = smartapi.SKF_DigestFinal(hHash, bHash, dataLen);
        return rtn;
    }



    /**
     * The RSA branch puts a 15-byte fixed prefix before the inLen-byte hash and has the device
     * sign that block. The SM2 branch signs inData directly and DER-encodes r and s as a
     * two-INTEGER sequence. Device failures throw SignException, and an alg matching neither
     * branch returns null.
     */
    public static byte[] Sign(long hContainer, byte[] inData,
                              long inLen, String alg, int moduleLen)
                            throws DeviceException, SignException{
            byte[] signature = null;
            long rv = 0;
            long[] loutput = null;
            byte[] output = null;    
            if("RSA" == alg){
                final int MAX_LEN = 256;
                output = new byte[MAX_LEN];
                loutput = new long[2];
                loutput[0] = MAX_LEN;

                // SHA1 DigestInfo 前缀长度
                final int algidLen = 15; 
                // For a 20-byte hash the block sent to the device is 20 + 15 = 35 bytes.
                final int DerLength =(int)inLen + algidLen;
                byte[] derHash = new byte[128];
                for (int index = 0; index < 128; index++) 
                    derHash[index] = 0;

                int start = 0;
                derHash[start++]  = 0x30;
                derHash[start++]  = (byte) 0x21;
                derHash[start++]  = 0x30;
                derHash[start++]  = 0x09;
                derHash[start++]  = 0x06;
                derHash[start++]  = 0x05;
                derHash[start++]  = 0x2B;
                derHash[start++]  = 0x0E;
                derHash[start++]  = 0x03;
                derHash[start++]  = 0x02;
                derHash[start++]  = 0x1A;
                derHash[start++]  = 0x05;
                derHash[start++]  = 0x00;
                derHash[start++]  = 0x04;
                derHash[start++]  = 0x14;
                // derHash holds 128 bytes and the prefix takes 15, so inLen may be at most 113.
                System.arraycopy(inData, 0, derHash, start, (int)inLen);

                rv = smartapi.SKF_RSASignData(
                        hContainer, derHash,DerLength,output, loutput);
                Log.e("smart--SKF_RSASignData", Long.toHexString(rv));
                if (rv != 0) {

                    throw new SignException();
                }
                // The output buffer holds 256 bytes; the signature is trimmed to the length the
                // device reported in loutput[0].
                signature = new byte[(int) loutput[0]];
                System.arraycopy(output, 0, signature, 0, (int) loutput[0]);
                }
                else if ("SM2" == alg){
                // The device fills r and s in fixed-width arrays, and moduleLen picks how many
                // trailing bytes of each are kept.
                SmartCTCAPI.ECCSIGNATUREBLOB pEccSign = new SmartCTCAPI.ECCSIGNATUREBLOB();
                rv = smartapi.SKF_ECCSignData(hContainer, inData,inLen, pEccSign);
                Log.e("smart--SKF_ECCSignData",
                Long.toHexString(rv));
                if (rv != 0) {
                    throw new SignException();
                }
                byte[] rBytes = new byte[moduleLen];
                // Takes the last moduleLen bytes; with a 64-byte r and moduleLen 32, bytes 32 to
                // 63 are copied.
                System.arraycopy(pEccSign.r, pEccSign.r.length - moduleLen, rBytes, 0,moduleLen);

                byte[] sBytes = new byte[moduleLen];
                System.arraycopy(pEccSign.s, pEccSign.s.length - moduleLen, sBytes, 0,moduleLen);

                ASN1EncodableVector v = new ASN1EncodableVector();
                // The signum of 1 reads the bytes as unsigned, so an r or s whose top bit is set
                // still encodes as a positive INTEGER.
                v.add(new DERInteger(new BigInteger(1, rBytes)));
                v.add(new DERInteger(new BigInteger(1, sBytes)));
                signature = new DERSequence(v).getDEREncoded();

            }
                return signature;
    }

    /**
     * Passes straight to the device; as elsewhere in this class, a null bBlob asks only for the
     * length in lenBlob[0]. The alg argument is not used.
     */
    public static long ExportPublicKeyBlob(long hContainer,
                                           String alg,
                                           boolean signFlag,
                                           byte[] bBlob,
                                           long[] lenBlob)
            throws DeviceException {
            return smartapi.SKF_ExportPublicKey(hContainer, signFlag,
                    bBlob, lenBlob);
    }

    /**
     * Reads bytes 0 to 3 little-endian, byte 0 lowest. For example {0x00, 0x08, 0x00, 0x00} gives
     * 2048.
     */
    public static int byteToInt(byte[] bytes)
    {
        int value = bytes[0];
        value += bytes[1] << 8;
        value += bytes[2] << 16;
        value += bytes[3] << 24;
        return value; 
    }

    /**
     * Inverse of byteToInt, lowest byte first; 256 becomes {0x00, 0x01, 0x00, 0x00}.
     */
    public static byte[] intToByte(int sourceInt)
    {
     byte[] destByte = new byte[4];
     destByte[0] = (byte)(sourceInt & 0xff);
     destByte[1] = (byte)((sourceInt & 0xff00) >> 8);
     destByte[2] = (byte)((sourceInt & 0xff0000) >> 16);
     // The shift sign-extends negative values, but the cast keeps only the low 8 bits, so byte 3
     // is still the top byte of sourceInt.
     destByte[3] = (byte)((sourceInt & 0xff000000) >> 24);
     return destByte; 
    }

    /**
     * Works only when alg equals "SM2"; any other value returns -1 without a device call. The key
     * bytes use the 132-byte layout of Byte2ECCPublickeyBlob, and the result goes into the
     * caller's blobCipher. The lenBlob argument is not used.
     */
    public static long EccPublicEncrypt(
            long hDev,
            String alg,
            byte[] bBlob,
            long[] lenBlob,
            byte[] input,
            int inputLen,
            SmartCTCAPI.ECCCIPHERBLOB blobCipher)
            throws DeviceException {
        long rv=-1;
        // After the encrypt call the cipher blob's fields are logged in hex, so they are used here
        // even when the call failed.
        if ("SM2".equals(alg)){
            SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
            Byte2ECCPublickeyBlob(bBlob,blobKey);          

            rv = smartapi.SKF_ExtECCEncrypt(hDev, blobKey, input, inputLen, blobCipher);
            Log.d("smart--SKF_ExtECCEncrypt", Long.toHexString(rv));

            Log.d("ECCCIPHERBLOB.X", byte2hex(blobCipher.XCoordinate));
            Log.d("ECCCIPHERBLOB.Y", byte2hex(blobCipher.YCoordinate));
            Log.d("ECCCIPHERBLOB.HASH", byte2hex(blobCipher.HASH));


            Log.d("ECCCIPHERBLOB.CipherLen",Long.toHexString(blobCipher.CipherLen));
            Log.d("ECCCIPHERBLOB.Cipher", byte2hex(blobCipher.Cipher));
        }
        return rv;        
    }

    /**
     * Only alg "RSA" reaches the device; any other value returns -1 and leaves ouput and outputlen
     * unchanged.
     */
    public static long RSAPublicEncrypt(
            long hDev,
            String alg,
            SmartCTCAPI.RSAPUBLICKEYBLOB pubKeyBlob,
            byte[] input,
            int inputLen,
            byte[] ouput,
            long[] outputlen) throws DeviceException {

        long rv=-1;
        if("RSA".equals(alg)){
            rv = smartapi.SKF_ExtRSAPubKeyOperation(hDev,
                                                    pubKeyBlob,
                                                    input,
                                                    inputLen,
                                                    ouput,
                                                    outputlen);
            Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(rv));
        }
        return rv;        
    }

    /**
     * Logs the cipher blob's fields, then decrypts with the container's private key. The plaintext
     * goes into output and its length into outputLen[0].
     */
    public static long ECCPrivateDecrypt(
            long hContainer,
            SmartCTCAPI.ECCCIPHERBLOB blobCipher,
            byte[] output,
            long[] outputLen)throws DeviceException{

        long rtn;
        Log.d("ECCCIPHERBLOB.X", byte2hex(blobCipher.XCoordinate));
        Log.d("ECCCIPHERBLOB.Y", byte2hex(blobCipher.YCoordinate));
        Log.d("ECCCIPHERBLOB.HASH", byte2hex(blobCipher.HASH));
        Log.d("ECCCIPHERBLOB.CipherLen", Long.toHexString(blobCipher.CipherLen));
        Log.d("ECCCIPHERBLOB.Cipher", byte2hex(blobCipher.Cipher));
        // The key-spec argument 1 is the same one RSAPrivateDecrypt passes.
        rtn = smartapi.SKF_PrvKeyDecrypt(hContainer, 1, blobCipher, output, outputLen);
        Log.d("smart--SKF_PrvKeyDecrypt", Long.toHexString(rtn));
        return rtn;
    }

    /**
     * Decrypts inLen bytes with the container's RSA private key; the result length comes back in
     * outputLen[0].
     */
    public static long RSAPrivateDecrypt(
            long hContainer,
            byte[] input,
            long inputLen,
            byte[] output,
            long[] outputLen)throws DeviceException{

        long rtn = smartapi.SKF_RSADecrypt(hContainer, 1, input, inputLen, output, outputLen);
        Log.d("smart--SKF_PrvKeyDecrypt", Long.toHexString(rtn));
        return rtn;
    }



    public static int EncryptData(
            int algoId,
            byte[] key,
            int keyLen,
            int padding,
            byte[] iv,
            int ivLen,
            byte[] input,
            int inputLen,
            byte[] output,
            int[] outputLen) throws DeviceException{

        int rtn = 0;
        return rtn;
    }
    
        public static int DecryptData(
            int algoId,
            byte[] key,
            int keyLen,
            int padding,
            byte[] iv,
            int ivLen,
            byte[] input,
            int inputLen,
            byte[] output,
            int[] outputLen) throws DeviceException{

        int rtn = 0;
        return rtn;
    }



    /**
     * Loads key as a session key under ulAlgID. The handle goes into hSessionKey[0] and is used in
     * the order SymCipherInit, then SymCipherUpdate any number of times, then SymCipherFinal.
     */
    public static long SetSymmKey(long hDev,
                             byte[] key,
                             long ulAlgID,
                             long[] hSessionKey)
    {
        long rv = smartapi.SKF_SetSymmKey(hDev, key, ulAlgID, hSessionKey);
        return rv;
    }
        
    /**
     * Builds the block-cipher parameters from padding and iv, then starts encryption or decryption
     * on the session key according to the flag.
     */
    public static long SymCipherInit(long hSessionKey, long padding, byte[]iv, boolean encrypt){
        
        SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
        EncryptParam.PaddingType = padding;
        // iv.length is read here, so a null iv throws NullPointerException before any device call.
        System.arraycopy(iv, 0, EncryptParam.IV, 0, iv.length);
        EncryptParam.IVLen = iv.length;
        
        long rv;
        if (encrypt)
        {
            rv = smartapi.SKF_EncryptInit(hSessionKey, EncryptParam);
            Log.d("smart--SKF_EncryptInit", Long.toHexString(rv));
        }
        else
        {
            rv = smartapi.SKF_DecryptInit(hSessionKey, EncryptParam);
            Log.d("smart--SKF_EncryptInit", Long.toHexString(rv));
        }
        return rv;

    }   
    
    /**
     * The flag selects EncryptUpdate or DecryptUpdate on the same session handle. Output goes into
     * cipher and its length into cipherLen[0], in both directions.
     */
    public static long SymCipherUpdate(long hSessionKey, byte[] plain, long plainLen, byte[] cipher, long[] cipherLen, boolean encrypt){
        
        long rv;
        if (encrypt)
        {
            rv = smartapi.SKF_EncryptUpdate(hSessionKey, plain, plainLen, cipher, cipherLen);
            Log.d("smart--SKF_EncryptUpdate", Long.toHexString(rv));
        }
        else
        {
            rv = smartapi.SKF_DecryptUpdate(hSessionKey, plain, plainLen, cipher, cipherLen);
            Log.d("smart--SKF_DecryptUpdate", Long.toHexString(rv));
        }
        return rv;
    }

    /**
     * Ends the operation started by SymCipherInit, writing any remaining output into cipher and
     * its length into cipherLen[0].
     */
    public static long SymCipherFinal(long hSessionKey, byte[] cipher, long[] cipherLen, boolean encrypt){
        
        long rv;
        if (encrypt)
        {
            rv = smartapi.SKF_EncryptFinal(hSessionKey, cipher, cipherLen);
            Log.d("smart--SKF_EncryptFinal", Long.toHexString(rv));
        }
        else
        {
            rv = smartapi.SKF_DecryptFinal(hSessionKey, cipher, cipherLen);
            Log.d("smart--SKF_DecryptFinal", Long.toHexString(rv));
        }
        return rv;        
    }


    /**
     * Writes two uppercase hex digits per byte; {0x0A, 0xFF} becomes "0AFF". It is used only to
     * log cipher blob fields.
     */
    private static String byte2hex(byte[] b) {
        String hs = "";
        String stmp = "";
        for (int i = 0; i < b.length; i++) {
            stmp = Integer.toHexString(b[i] & 0XFF);
            // Masking with 0xFF keeps negative bytes positive, and values below 0x10 give one
            // digit, so a zero is added before them.
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
        }
        stmp = hs.toUpperCase();
        return stmp;
    }

    /**
     * Imports bCert into the container as the signing or other certificate according to signFlag,
     * and returns the status.
     */
    public static long ImportCertificate(long hContainer,boolean signFlag,
                                         byte[] bCert) {
        long rv = smartapi.SKF_ImportCertificate(hContainer,
                signFlag, bCert, bCert.length);
        Log.d("smart--SKF_ImportCertificate",
                Long.toHexString(rv));
        return rv;
    }


    /**
     * Builds a Java RSA public key from a device blob. Returns null if the RSA KeyFactory is
     * missing or the spec is rejected.
     */
    public static PublicKey rsa2publickey(SmartCTCAPI.RSAPUBLICKEYBLOB blobKey){
        BigInteger modulus = new BigInteger(1, blobKey.Modulus);
        // The exponent uses the signed constructor, so {0x00, 0x01, 0x00, 0x01} reads as 65537.
        BigInteger exponent = new BigInteger(blobKey.PublicExponent);
        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
            return publicKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Asks the device to generate a bitLen-bit RSA pair in the container. Failure throws
     * DeviceException; success converts the returned blob through rsa2publickey, which can still
     * return null.
     */
    public static PublicKey GenRSAKeyPair(long hContainer,long bitLen) throws DeviceException {

        SmartCTCAPI.RSAPUBLICKEYBLOB blobKey = new SmartCTCAPI.RSAPUBLICKEYBLOB();
            long rtn = smartapi.SKF_GenRSAKeyPair(hContainer,bitLen,blobKey);
            Log.d("smart--SKF_GenRSAKeyPair", Long.toHexString(rtn));
            if(rtn != 0) throw new DeviceException();
            return rsa2publickey(blobKey);
    }

    /**
     * Generates a key pair in the container. The bitLen and hDev arguments are not used. Returns
     * null on failure, otherwise the 132-byte public key layout that Byte2ECCPublickeyBlob reads,
     * so the result can go to SM3DigestInit or EccPublicEncrypt.
     */
    public static byte[] GenECCKeyPair(long hContainer,long bitLen,long hDev){

        SmartCTCAPI.ECCPUBLICKEYBLOB ECC_signPubBlob = new SmartCTCAPI.ECCPUBLICKEYBLOB();
        long rv = smartapi.SKF_GenECCKeyPair(hContainer, 0x00020100, ECC_signPubBlob);
        Log.d("smart--SKF_GenECCKeyPair",Long.toHexString(rv));
        if(rv != 0) return null;
        // Layout: bytes 0 to 3 hold the bit length little-endian, 4 to 67 the X coordinate and 68
        // to 131 the Y coordinate.
        byte[] pubkey = new byte[132];
        System.arraycopy(intToByte((int)ECC_signPubBlob.BitLen), 0, pubkey, 0, 4);
        System.arraycopy(ECC_signPubBlob.XCoordinate, 0, pubkey, 4, 64);
        System.arraycopy(ECC_signPubBlob.YCoordinate, 0, pubkey, 68, 64);
        return pubkey;
    }

    /**
     * Passes an already wrapped session key and encrypted key straight to the device, with lengths
     * taken from the arrays.
     */
    public static long ImportWrappedRSAKeyPair(long hContainer,long symAlg,byte[] wrappedKey,byte[] encrypedkey){
        long rv;
        rv = smartapi.SKF_ImportRSAKeyPair(hContainer, symAlg, wrappedKey, wrappedKey.length, encrypedkey, encrypedkey.length);
        Log.d("smart--SKF_ImportCertificate", Long.toHexString(rv));
        return rv;
    }

    /**
     * Imports a PKCS#8 RSA private key. It exports the container's signing public key and wraps a
     * fresh random 16-byte session key with it in a 128-byte padded block. It then encrypts the
     * inner private-key DER with that session key and imports both. Each step returns its status
     * at the first nonzero value.
     */
    public static long ImportRSAKeyPair(long hDev, long hContainer, byte[] privateKey){
            // getPrivateKey gives the key structure held inside the PrivateKeyInfo wrapper, and
            // its DER bytes are what gets encrypted.
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(privateKey);
            byte[] pkcs1privateKey = info.getPrivateKey().getDEREncoded();
            
            /*1.获取导入到设备的公钥*/
            long[] lenBlob = new long[2];
            // A null buffer returns only the blob length, which sizes the array for the second
            // call.
            long rv = smartapi.SKF_ExportPublicKey(hContainer, true, null, lenBlob);
            if(rv != 0) return rv;
            byte[] publicKeyBlob = new byte[(int)lenBlob[0]];
            rv = smartapi.SKF_ExportPublicKey(hContainer, true, publicKeyBlob, lenBlob);
            if(rv != 0) return rv;

            /*2.用设备公钥加密最终导入密钥的会话密钥*/
            SmartCTCAPI.RSAPUBLICKEYBLOB pbBlob[] = new SmartCTCAPI.RSAPUBLICKEYBLOB[1];
            Byte2RSAPublickeyBlob(publicKeyBlob, pbBlob);


            // A new session key is drawn from SecureRandom for each import.
            byte[] symKey = new byte[16];
            SecureRandom random = new SecureRandom();  
            random.nextBytes(symKey);  

            long[] ulCipher = new long[2];
            ulCipher[0] = 0;
            
            final int BER_LEN = 128;
            byte[] paddedSymKey = new byte[BER_LEN];
            // nextInt(255) + 1 gives values from 1 to 255, so no filler byte is zero, and the
            // single zero written below is the only separator.
            for(int index = 0;index < BER_LEN;index++)
            {
                paddedSymKey[index]=(byte) (random.nextInt(255) + 1);
            }
            // Block layout: byte 0 is 0, byte 1 is 2, nonzero filler up to index 110, a zero at
            // 128 - 17 = 111, and the key at indexes 112 to 127.
            paddedSymKey[0]=0;
            paddedSymKey[1]=2;    
            paddedSymKey[BER_LEN - 17] = 0;
            System.arraycopy(symKey, 0, paddedSymKey, BER_LEN - 17 + 1 , 16);

            // The output array is null, so this call only sets the wrapped length in ulCipher[0],
            // which sizes cipherSym.
            rv = smartapi.SKF_ExtRSAPubKeyOperation(hDev, pbBlob[0], symKey, 16, null, ulCipher);
            Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(rv));
            if(rv != 0) return rv;
            Log.e("smart--SKF_ExtRSAPubKeyOperation len is", Long.toHexString(ulCipher[0]));
            byte[] cipherSym = new byte[(int)ulCipher[0]];
            // The full 128-byte block goes through the device's raw public-key operation, and the
            // result is the wrapped session key.
            rv = smartapi.SKF_ExtRSAPubKeyOperation(hDev, pbBlob[0], paddedSymKey, BER_LEN, cipherSym, ulCipher);
            Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(rv));
            if(rv != 0) return rv;

            /*3.用传递过来的会话密钥加密导入的私钥*/
            long[] hImportSessionKey = new long[2];
            // The same algorithm id is given to SKF_ImportRSAKeyPair below, so the device can
            // decrypt the key with the session key wrapped above.
            rv = smartapi.SKF_SetSymmKey(hDev, symKey, 0x0401, hImportSessionKey);
            Log.e("smart--SKF_SetSymmKey", Long.toHexString(rv));
            if(rv != 0) return rv;
            SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
            EncryptParam.PaddingType = 1; 
            // Padding type 1 is set so the DER private key, whose length need not be a whole
            // number of blocks, can be encrypted.
            rv = smartapi.SKF_EncryptInit(hImportSessionKey[0], EncryptParam);
            Log.e("smart--SKF_EncryptInit", Long.toHexString(rv));
            if(rv != 0) return rv;
            byte[] cipherPrv = new byte[4096];
            long[] ulcipherPrv = new long[2];
            ulcipherPrv[0] = 4096;
            // ulcipherPrv[0] passes in the 4096-byte capacity, and the device replaces it with the
            // ciphertext length passed to the import.
            rv = smartapi.SKF_Encrypt(hImportSessionKey[0], pkcs1privateKey, pkcs1privateKey.length, cipherPrv, ulcipherPrv);
            Log.e("smart--SKF_Encrypt", Long.toHexString(rv));
            if(rv != 0) return rv;

            /*4.导入密钥对*/
            rv = smartapi.SKF_ImportRSAKeyPair(hContainer, 0x0401, cipherSym, ulCipher[0], cipherPrv, ulcipherPrv[0]);
            Log.e("smart--SKF_ImportRSAKeyPair", Long.toHexString(rv));
            if(rv != 0) return rv;
            return rv;
    }


    /**
     * Reads a little-endian AlgID from bytes 0 to 3 and BitLen from 4 to 7, a 256-byte modulus
     * from 8, and a 4-byte exponent from 264. The input therefore needs at least 268 bytes. The
     * new blob is stored in blobKey[0].
     */
    public static void Byte2RSAPublickeyBlob(byte[] publicKeyBlob ,
                                             SmartCTCAPI.RSAPUBLICKEYBLOB[] blobKey){
            blobKey[0] = new SmartCTCAPI.RSAPUBLICKEYBLOB();
            // byteToInt reads only the first four bytes, so the whole array can be passed for
            // AlgID.
            blobKey[0].AlgID = byteToInt(publicKeyBlob);
            byte tempByte[] = new byte[4];
            System.arraycopy(publicKeyBlob , 4, tempByte, 0, 4);
            blobKey[0].BitLen = byteToInt(tempByte);
            blobKey[0].Modulus = new byte[256];
            blobKey[0].PublicExponent = new byte[4];
            // The full 256-byte modulus field is copied whatever BitLen says, so a shorter key
            // keeps its padding in the field.
            System.arraycopy(publicKeyBlob , 8, blobKey[0].Modulus, 0, 256);
            System.arraycopy(publicKeyBlob , 264, blobKey[0].PublicExponent, 0, 4);
    }



    /**
     * Rebuilds the cipher blob from wappedSymKey, wraps it with the key's public part and the
     * encrypted private key in an envelope, and imports it into the container. cryptPubKey uses
     * the 132-byte layout of Byte2ECCPublickeyBlob.
     */
    public static long ImportWrappedECCKeyPair(long hContainer,long symAlg, byte[] wappedSymKey, byte[] encryptedPriKey,byte[] cryptPubKey){
        
            //把wappedSymKey从字节数组转换回结构体
            SmartCTCAPI.ECCCIPHERBLOB cipherBlob = new SmartCTCAPI.ECCCIPHERBLOB();
            cipherBlob.XCoordinate = new byte[64];
            // wappedSymKey layout: X at 0 to 63, Y at 64 to 127, HASH at 128 to 159, little-endian
            // CipherLen at 160 to 163, then the cipher from 164. With CipherLen 16 the array needs
            // 180 bytes.
            System.arraycopy(wappedSymKey, 0, cipherBlob.XCoordinate, 0, 64);
            cipherBlob.YCoordinate = new byte[64];
            System.arraycopy(wappedSymKey, 64, cipherBlob.YCoordinate, 0, 64);
            cipherBlob.HASH = new byte[32];
            System.arraycopy(wappedSymKey, 128, cipherBlob.HASH, 0, 32);
            byte bufTemp[] = new byte[4];
            // The ciphertext length is stored inside the array, so the cipher copy size comes from
            // the data.
            System.arraycopy(wappedSymKey, 160, bufTemp, 0, 4);
            cipherBlob.CipherLen = byteToInt(bufTemp);
            cipherBlob.Cipher = new byte[(int) cipherBlob.CipherLen];
            System.arraycopy(wappedSymKey, 164, cipherBlob.Cipher, 0, (int) cipherBlob.CipherLen);

            SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
            Byte2ECCPublickeyBlob(cryptPubKey,  blobKey);          


            // The envelope's version, 128-bit size and symAlg are set here; the same envelope
            // fields are filled in ImportECCKeyPair.
            SmartCTCAPI.ENVELOPEDKEYBLOB envelopedKey = new SmartCTCAPI.ENVELOPEDKEYBLOB();
            envelopedKey.Version = 1;
            envelopedKey.ulSymmAlgID = symAlg;
            envelopedKey.ulBits = 128;
            envelopedKey.cbEncryptedPriKey = encryptedPriKey;
            envelopedKey.PubKey = blobKey;
            envelopedKey.ECCCipherBlob = cipherBlob;
        
            long rv = smartapi.SKF_ImportECCKeyPair(hContainer,envelopedKey);
            Log.d("smart--SKF_ImportECCKeyPair", Long.toHexString(rv));

            return rv;        
    }


    /**
     * Exports the container's signing public key and encrypts a fresh random 16-byte session key
     * with it. It then encrypts the 64 private-key bytes with that session key and imports them in
     * an envelope with publickeyImport. Any nonzero status from the export, session key or encrypt
     * steps returns early.
     */
    public static long ImportECCKeyPair(long hDev, long hContainer, byte[] publickeyImport, byte[] privateKeyImport){
            
        long[] lenBlob = new long[2];
        // A size query with a null buffer, as in ImportRSAKeyPair.
        long rv = smartapi.SKF_ExportPublicKey(hContainer, true, null, lenBlob);
        if(rv != 0) return rv;
 
        byte[] bPublicKeyBlob = new byte[(int) lenBlob[0]];
        rv = smartapi.SKF_ExportPublicKey(hContainer, true, bPublicKeyBlob, lenBlob);
        if(rv != 0) return rv;
                        
        SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
        Byte2ECCPublickeyBlob(bPublicKeyBlob, blobKey);

        
        //初始化一个16byte长度的数组，存生成的会话密钥
        byte[] symKey = new byte[16];
        SecureRandom random = new SecureRandom();  
        random.nextBytes(symKey);  

        //用SKF_ExtECCEncrypt加密生成的会话密钥symKey，用设备内的公钥blobKey加密
         SmartCTCAPI.ECCCIPHERBLOB Ecc_cipherBlob = new SmartCTCAPI.ECCCIPHERBLOB();

         // The status of this step is logged, and the next assignment overwrites it, so it does
         // not decide the result.
         rv = smartapi.SKF_ExtECCEncrypt(hDev, blobKey, symKey, symKey.length, Ecc_cipherBlob);
         Log.e("smart--SKF_ExtECCEncrypt",Long.toHexString(rv));
         
         //设置设备内的会话密钥
        long[] hImportSessionKey = new long[2];

        // The algorithm id here matches envelopedKey.ulSymmAlgID below.
        rv = smartapi.SKF_SetSymmKey(hDev, symKey, 0x0401, hImportSessionKey);
        Log.e("smart--SKF_SetSymmKey", Long.toHexString(rv));
        if(rv != 0) return rv;
        SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
        EncryptParam.PaddingType = 1;
    
        //会话密钥加密准备开始
        rv = smartapi.SKF_EncryptInit(hImportSessionKey[0], EncryptParam);
        Log.e("smart--SKF_EncryptInit", Long.toHexString(rv));
        if(rv != 0) return rv;


        byte[] cipherPrv = new byte[1024];
        long[] ulcipherPrv = new long[2];
        ulcipherPrv[0] = 1024;
        SmartCTCAPI.ECCPRIVATEKEYBLOB priBlob = new SmartCTCAPI.ECCPRIVATEKEYBLOB();//要加密的明文

        // privateKeyImport layout: 4-byte little-endian bit length, then 64 key bytes at 4 to 67.
        // Only the key bytes are encrypted.
        priBlob.BitLen = byteToInt(privateKeyImport);
        priBlob.PrivateKey = new byte[64];
        System.arraycopy(privateKeyImport, 4, priBlob.PrivateKey, 0, 64);
        rv = smartapi.SKF_Encrypt(hImportSessionKey[0], priBlob.PrivateKey, priBlob.PrivateKey.length, cipherPrv, ulcipherPrv);
        Log.e("smart--SKF_Encrypt", Long.toHexString(rv));
        if(rv != 0) return rv;

        //导入密钥准备参数
        SmartCTCAPI.ECCPUBLICKEYBLOB blobKeyImport = new SmartCTCAPI.ECCPUBLICKEYBLOB();
        // The public key being imported uses the same 132-byte layout as the exported one.
        Byte2ECCPublickeyBlob(publickeyImport, blobKeyImport);

        

        SmartCTCAPI.ENVELOPEDKEYBLOB envelopedKey = new SmartCTCAPI.ENVELOPEDKEYBLOB();
        envelopedKey.Version = 1;
        envelopedKey.ulSymmAlgID = 0x0401;
        envelopedKey.ulBits = 128;
        // Only the ulcipherPrv[0] bytes the device reported go into the envelope, not the whole
        // 1024-byte buffer.
        envelopedKey.cbEncryptedPriKey = new byte[(int)ulcipherPrv[0]];
        System.arraycopy(cipherPrv, 0, envelopedKey.cbEncryptedPriKey, 0, (int)ulcipherPrv[0]);
        envelopedKey.PubKey = blobKeyImport;
        envelopedKey.ECCCipherBlob = Ecc_cipherBlob;
        
        rv = smartapi.SKF_ImportECCKeyPair(hContainer,envelopedKey);
        Log.d("smart--SKF_ImportECCKeyPair", Long.toHexString(rv));
    
        return rv;
 
    }

    /**
     * Reads the 132-byte layout written by GenECCKeyPair: little-endian BitLen at 0 to 3, X at 4
     * to 67, Y at 68 to 131. Shorter input throws from arraycopy.
     */
    public static void Byte2ECCPublickeyBlob(byte[] bPublicKeyBlob, SmartCTCAPI.ECCPUBLICKEYBLOB blobKey){

        blobKey.BitLen = byteToInt(bPublicKeyBlob);
        int bitLenBytes = (int) blobKey.BitLen;
        bitLenBytes = bitLenBytes/8;
        blobKey.XCoordinate = new byte[64];
        blobKey.YCoordinate = new byte[64];
        // All 64 bytes of each coordinate are copied whatever BitLen says.
        System.arraycopy(bPublicKeyBlob, 4 , blobKey.XCoordinate, 0, 64);
        System.arraycopy(bPublicKeyBlob, 68, blobKey.YCoordinate, 0, 64);
    }


    /**
     * Creates a named container in the application; the new handle goes into hContainer[0].
     */
    public static long CreateContainer(long hApp,String containerName,long[] hContainer){

        long rv = smartapi.SKF_CreateContainer(hApp, containerName.getBytes(), hContainer);
        Log.d("smart--SKF_CreateContainer",
                Long.toHexString(rv));
        return rv;
    }


    /**
     * Deletes a named container from the application.
     */
    public static long DeleteContainer(long hApp,String containerName){

        long rv = smartapi.SKF_DeleteContainer(hApp, containerName.getBytes());
        Log.d("smart--SKF_DeleteContainer",
                Long.toHexString(rv));
        return rv;
    }



    /**
     * Derives a 6-byte PIN from the serial number, verifies it as PIN type 0, and on success
     * unblocks the user PIN, setting it to initUserPassword. Format derives the PIN the same way,
     * so the two must stay in step.
     */
    public static long initPassword(long hApp, byte[] seriesNo,String initUserPassword){
        SHA1Digest sha1 = new SHA1Digest();
        sha1.update(seriesNo, 0, seriesNo.length);
        int len = sha1.getDigestSize();
        byte[] hash = new byte[len];
        sha1.doFinal(hash, 0);
        // SHA-1 gives 20 bytes, and Base64 turns them into 28 characters, the last of which is the
        // = padding.
        byte[] b64hash = Base64.encode(hash);
        byte[] soPin = new byte[6];
        // Takes characters 22 to 27 of the 28, including that trailing padding character.
        System.arraycopy(b64hash, b64hash.length-6,soPin, 0, 6);
        long[] pulRetryCount = new long[1];
        // Only a successful verify leads to the unblock; otherwise the verify status is returned.
        long rv = smartapi.SKF_VerifyPIN(hApp, 0, soPin, pulRetryCount);
        if(rv==0)
        {
            rv=smartapi.SKF_UnblockPIN(hApp, soPin,initUserPassword.getBytes(), pulRetryCount);
        }
        return rv;
    }

    /**
     * Derives the same 6-byte PIN as initPassword and a 16-byte auth key from the serial, then
     * authenticates to the device. It deletes appName, treating a missing application as fine, and
     * recreates it. The new handle goes into hApp[0], and every step before the delete returns its
     * status on failure.
     */
    public static long Format(long hDev, byte[] appName, long[] hApp, String label , byte[] serialNumber, long ulAlgId)

    {
        SHA1Digest sha1 = new SHA1Digest();
        sha1.update(serialNumber, 0, serialNumber.length);
        int len = sha1.getDigestSize();
        byte[] hash = new byte[len];
        sha1.doFinal(hash, 0);
        byte[] b64hash = Base64.encode(hash);
        byte[] soPin = new byte[6];
        System.arraycopy(b64hash, b64hash.length-6, soPin, 0, 6);

        byte[] bAuthCode = new byte[16];
        // The auth key is the first 16 of the 28 Base64 characters of the SHA-1 hash.
        System.arraycopy(b64hash, 0,bAuthCode, 0, 16);

        byte[] ucRandom = new byte[16];
        long[] hImportSessionKey = new long[2];

        SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();

        byte[] ucDevauth = new byte[16];
        long[] ulDevAuth = new long[2];
        ulDevAuth[0] = ucDevauth.length;

        // Only 8 random bytes are requested, so bytes 8 to 15 of ucRandom stay 0 when all 16 bytes
        // are encrypted below.
        long rv = smartapi.SKF_GenRandom(hDev, ucRandom, 8);
        Log.e("smart--SKF_GenRandom", Long.toHexString(rv));
        if(rv != 0 ) return rv;
        rv = smartapi.SKF_SetSymmKey(hDev, bAuthCode, ulAlgId, hImportSessionKey);
        Log.e("smart--SKF_SetSymmKey", Long.toHexString(rv));
        if(rv != 0 ) return rv;
        EncryptParam.PaddingType = 0;
        // Padding type 0 is used because the 16-byte input fills the output buffer, whose 16-byte
        // capacity is set in ulDevAuth[0].
        rv = smartapi.SKF_EncryptInit(hImportSessionKey[0], EncryptParam);
        Log.e("smart--SKF_EncryptInit", Long.toHexString(rv));
        if(rv != 0 ) return rv;

        rv = smartapi.SKF_Encrypt(hImportSessionKey[0], ucRandom, 16, ucDevauth, ulDevAuth);
        Log.e("smart--SKF_Encrypt", Long.toHexString(rv));
        if(rv != 0 ) return rv;
        // The device checks the encrypted value with its own key, so a different serial number or
        // algorithm id makes this step fail.
        rv = smartapi.SKF_DevAuth(hDev, ucDevauth, ulDevAuth[0]);
        Log.e("smart--SKF_DevAuth", Long.toHexString(rv));
        if(rv != 0 ) return rv;
        rv = smartapi.SKF_DeleteApplication(hDev, appName);
        Log.e("smart--SKF_DeleteApplication", Long.toHexString(rv));
        // 0x0A00002E: no such application yet, so there is nothing to delete
        if (rv == 0 || rv == 0x0A00002EL){
            // The application is recreated with the PIN derived above, the fixed user PIN "123456"
            // and the counts 10 and 16, and its handle goes into hApp[0].
            rv = smartapi.SKF_CreateApplication(hDev, appName, soPin, 6, "123456".getBytes(), 10, 16, hApp);
            Log.e("smart--SKF_CreateApplication", Long.toHexString(rv));
        }
        return rv;
    }

}
