package com.garvarel.interfacelib;

import android.graphics.Bitmap;

import android_serialport_api.SerialPort;
import android_serialport_api.sample.IDCard;

/**
 * Thin pass-through to SerialPort. Each instance creates its own port when the field is
 * initialised, and results are returned unchanged.
 */
public class IDCardReader {
	public SerialPort serialPort=new SerialPort();
    public String getModelName(){
    	return null;
    };

    /**
     * Initialize the device
     *
     * @return true: initialize success
     */
    public boolean initDevice(){
    	  // The port is always given a null context.
    	  return serialPort.InitIDCardDevice(null);
    };

    /**
     * Check if device ready
     *
     * @return true: device ready
     */
    public boolean isReady(){
    	// Always true; no hardware is queried.
    	return true;
    };

    /**
     * Read IDCard info
     *
     * @return IDCard info
     */
    public IDCard ReadCard(){
    	return serialPort.ReadCard();
    };

    /**
     * Get IDCard's Yinan base info
     *
     * @return Yinan base info
     */
    public String getIDbaseyinan(){
    	// Always null; SerialPort is not consulted.
    	return null;
    };

    /**
     * Get photo
     *
     * @return IDCard photo bitmap
     */
    public Bitmap getPhotoBmp(){
    	return serialPort.getPhotoBmp();
    };
    /**
     * FindIDCard maps to checkModuleStatus and SelectCard to checkCardReady, so names differ
     * between layers.
     */
    public boolean FindIDCard(){
    	return serialPort.checkModuleStatus();
    };
    public boolean SelectCard(){
    	return serialPort.checkCardReady();
    };
    public IDCard readCard(){
    	return serialPort.readIdCardData();
    };

    /**
     * Get IDCard base info
     *
     * @return base info result
     */
    public  int getIDbaseshenzhen(byte[] cardno){
    	return serialPort.getIDbaseshenzhen(cardno);
    };
    public  boolean lowreadmode(){
    	return serialPort.lowreadmode();
    };
    public String Softmodulenumber(){
    	return serialPort.Softmodulenumber();
    };
    public String Read_SFZ_PHYIDNumber(){
    	return serialPort.Read_SFZ_PHYIDNumber();
    };
    public String Read_ICSFZ_PHYIDNumber(){
    	return serialPort.Read_ICSFZ_PHYIDNumber();
    };
}
